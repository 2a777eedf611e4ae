// Stands in for the app's REST server: accounts, sessions, users, images, record upload in pieces,
// the push-status queue, records' audio files, report pages and the update check, as a small HTTP
// server on 127.0.0.1 that keeps what it is given in memory (and in files under a temp folder) for
// the run. Replies use the app's envelope {result_code, result_msg, data} and its ErrorCode values.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class WxServer {
    private static final int OK = 10000;
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern EMAIL =
            Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
    private static final Pattern NAME = Pattern.compile("^[A-Za-z][A-Za-z0-9_]{3,19}$");
    private static final Pattern PASSWORD = Pattern.compile("^\\S{6,20}$");
    private static final String COOKIE = "wx_session";
    private static final long SESSION_MS = 7L * 24 * 3600 * 1000;
    private static final long CODE_MS = 10L * 60 * 1000;
    private static final String[] USER_KEYS = {"user_id", "account_id", "user_name", "age", "gender",
            "height", "weight", "is_married", "profession", "medical_history", "drug_use_status",
            "exercise_habit", "admission_diagnosis", "ecg_status"};
    /** USER_KEYS from index 8 are texts of at most 200 characters; too long gives 10311 + (index - 8). */
    private static final int FIRST_TEXT = 8;

    private final HttpServer http;
    private final ExecutorService executor;
    private final File dir;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private final Map<String, String> lastLinks = new HashMap<>();
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, File> images = new HashMap<>();
    private final Map<String, Rec> records = new LinkedHashMap<>();
    private final List<JsonObject> pushes = new ArrayList<>();
    private final JsonObject latest = new JsonObject();

    private static final class Account {
        String id, name, phone, email, unionId;
        int type;
        byte[] salt, hash;
        boolean active;

        JsonObject json() {
            JsonObject a = new JsonObject();
            a.addProperty("account_id", id);
            a.addProperty("account_type", type);
            a.addProperty("account_name", name);
            a.addProperty("phone_number", phone);
            a.addProperty("email", email);
            return a;
        }
    }

    private static final class Session {
        Account account;
        long expires;
        String deviceToken;
    }

    /** An SMS code, or an e-mail link token (activation when hash is null, else a new password). */
    private static final class Code {
        String value;
        Account account;
        long expires;
        byte[] salt, hash;
    }

    private static final class Rec {
        String id, userId, accountId;
        JsonObject description;
        char[] flags;
        File wav;
        String report;
    }

    private WxServer(int port) throws IOException {
        dir = Files.createTempDirectory("wxserver").toFile();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "wx-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        setLatestVersion(0, "0", "", "");
        http.start();
    }

    // ---- API for tests and the start command ----

    /** Starts on 127.0.0.1 (port 0 = a free port) and points the app at it (wxhealth.server.url). */
    public static WxServer start(int port) {
        try {
            WxServer server = new WxServer(port);
            System.setProperty("wxhealth.server.url", server.baseUrl());
            System.out.println("[WxServer] listening at " + server.baseUrl() + ", files in " + server.dir);
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        if (baseUrl().equals(System.getProperty("wxhealth.server.url"))) {
            System.clearProperty("wxhealth.server.url");
        }
        try {
            Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).map(p -> p.toFile()).forEach(File::delete);
        } catch (IOException ignored) {
            // the temp folder is left behind
        }
    }

    /** The last SMS code or e-mail link token sent to this phone number or e-mail address. */
    public synchronized String lastCode(String to) {
        return lastCodes.get(to);
    }

    /** The last link (activation or password confirmation) sent to this e-mail address. */
    public synchronized String lastLink(String email) {
        return lastLinks.get(email);
    }

    /** Activates the account of this e-mail address as its activation link would. */
    public synchronized boolean activate(String email) {
        Account a = find("email", email);
        if (a != null) {
            a.active = true;
        }
        return a != null;
    }

    /** The account with this name, phone number or e-mail (the sign-in data plus "active"), or null. */
    public synchronized JsonObject account(String key) {
        for (Account a : accounts.values()) {
            if (key.equals(a.name) || key.equals(a.phone) || key.equals(a.email)) {
                JsonObject json = a.json();
                json.addProperty("active", a.active);
                return json;
            }
        }
        return null;
    }

    public synchronized List<JsonObject> users(String accountId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject u : users.values()) {
            if (accountId.equals(u.get("account_id").getAsString())) {
                list.add(u.deepCopy());
            }
        }
        return list;
    }

    public synchronized File image(String imageId) {
        return images.get(imageId);
    }

    /** The record's piece mask, or null when no piece has arrived. */
    public synchronized String recordFlags(String recordId) {
        Rec rec = records.get(recordId);
        return rec == null ? null : new String(rec.flags);
    }

    /** The WAV made from the complete record, or null. */
    public synchronized File recordAudio(String recordId) {
        Rec rec = records.get(recordId);
        return rec == null ? null : rec.wav;
    }

    /** Every push queued for the account, acknowledged or not. */
    public synchronized List<JsonObject> pushQueue(String accountId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject p : pushes) {
            if (accountId.equals(p.get("account_id").getAsString())) {
                list.add(p.deepCopy());
            }
        }
        return list;
    }

    /** What the update check answers; versionCode 0 (the default) is never newer than the app. */
    public synchronized void setLatestVersion(int versionCode, String versionName, String changelog, String updateUrl) {
        latest.addProperty("version", String.valueOf(versionCode));
        latest.addProperty("versionShort", versionName);
        latest.addProperty("name", "app");
        latest.addProperty("changelog", changelog);
        latest.addProperty("updateUrl", updateUrl);
    }

    // ---- HTTP ----

    private static final class Reply {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        String cookie;
    }

    private static Reply env(int code, JsonObject data) {
        JsonObject env = new JsonObject();
        env.addProperty("result_code", code);
        env.addProperty("result_msg", code == OK ? "success" : "error " + code);
        if (data != null) {
            env.add("data", data);
        }
        return raw(200, "application/json; charset=utf-8", env.toString());
    }

    private static Reply env(int code) {
        return env(code, null);
    }

    private static Reply raw(int status, String type, String body) {
        return raw(status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply raw(int status, String type, byte[] body) {
        Reply r = new Reply();
        r.status = status;
        r.type = type;
        r.body = body;
        return r;
    }

    private static Reply html(int status, String title, String text) {
        return raw(status, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                + title + "</title></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>");
    }

    private static JsonObject obj(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static JsonObject obj(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req r = new Req(ex);
            synchronized (this) {
                reply = route(r);
            }
            System.out.println("[WxServer] " + r.method + " /" + r.path + " -> " + reply.status + " "
                    + (reply.type.startsWith("application/json") && reply.body.length < 300
                    ? new String(reply.body, StandardCharsets.UTF_8) : reply.type));
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = raw(500, "text/plain", String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        if (reply.cookie != null) {
            ex.getResponseHeaders().add("Set-Cookie", reply.cookie);
        }
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(Req r) {
        String p = r.path;
        switch (r.method + " " + p) {
            case "POST v2/account/phone": return register(r, "phone_number");
            case "POST v2/account/email": return register(r, "email");
            case "POST v2/account/verify/phone": return verifyPhone(r);
            case "GET v2/account/verify/phone/resend": return resendSms(r);
            case "GET v2/account/verify/email/resend": return resendEmail(r);
            case "GET v2/account/confirm": return confirmLink(r);
            case "GET v2/account/password/reset/phone": return requestResetSms(r);
            case "POST v2/account/password/reset/phone": return resetByPhone(r);
            case "POST v2/account/password/reset/email": return resetByEmail(r);
            case "POST v2/session/account_name": return signIn(r, "account_name", NAME, 10210, 10211);
            case "POST v2/session/phone": return signIn(r, "phone_number", PHONE, 10212, 10213);
            case "POST v2/session/email": return signIn(r, "email", EMAIL, 10214, 10215);
            case "POST v2/session/wechat": return signInWechat(r);
            case "PUT v2/session": return refresh(r);
            case "DELETE v2/session": return signOut(r);
            case "GET users": return listUsers(r);
            case "POST v2/user": return saveUser(r, null);
            case "POST v2/user/image": return uploadImage(r);
            case "POST v2/record/piece": return uploadPiece(r);
            case "GET v2/record/sync_status": return syncStatus(r);
            case "GET v2/record/audio_file_path": return audioPath(r);
            case "GET v2/push/status": return pushStatus(r);
            case "PUT v2/push/status": return ackPush(r);
            case "GET v2/app/latest": return raw(200, "application/json; charset=utf-8", latest.toString());
            case "GET report": return report(r);
            default: break;
        }
        String[] seg = p.split("/");
        if (p.startsWith("v2/user/") && seg.length == 3 && r.method.equals("PUT")) {
            return saveUser(r, seg[2]);
        } else if (p.startsWith("v2/user/") && seg.length == 3 && r.method.equals("DELETE")) {
            return deleteUser(r, seg[2]);
        } else if (p.matches("v2/session/[^/]+/verification_code") && r.method.equals("GET")) {
            return requestBindCode(seg[2]);
        } else if (p.startsWith("files/audio/") && p.endsWith(".wav") && r.method.equals("GET")) {
            Rec rec = records.get(p.substring("files/audio/".length(), p.length() - 4));
            if (rec != null && rec.wav != null) {
                try {
                    return raw(200, "audio/wav", Files.readAllBytes(rec.wav.toPath()));
                } catch (IOException e) {
                    return raw(500, "text/plain", String.valueOf(e));
                }
            }
        }
        return html(404, "Not found", "/" + RecordAnalysis.escape(p));
    }

    // ---- accounts ----

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private Account find(String field, String value) {
        for (Account a : accounts.values()) {
            String v = field.equals("account_name") ? a.name : field.equals("phone_number") ? a.phone : a.email;
            if (value != null && value.equalsIgnoreCase(v)) {
                return a;
            }
        }
        return null;
    }

    private static byte[] hash(String password, byte[] salt) {
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    /** 0 when the phone / e-mail is well formed, else the account group's code. */
    private static int checkContact(String field, String value) {
        if (field.equals("phone_number")) {
            return empty(value) ? 10105 : PHONE.matcher(value).matches() ? 0 : 10107;
        }
        return empty(value) ? 10121 : value.length() > 64 ? 10124 : EMAIL.matcher(value).matches() ? 0 : 10123;
    }

    private static int checkPassword(String password) {
        return empty(password) ? 10108 : PASSWORD.matcher(password).matches() ? 0 : 10109;
    }

    private Reply register(Req r, String field) {
        String name = r.f("account_name"), to = r.f(field), password = r.f("plain_password");
        int err = empty(r.f("register_from")) ? 10101 : empty(name) ? 10102
                : !NAME.matcher(name).matches() ? 10104 : checkContact(field, to);
        err = err != 0 ? err : checkPassword(password);
        err = err != 0 ? err : find("account_name", name) != null ? 10103
                : find(field, to) != null ? (field.equals("email") ? 10122 : 10106) : 0;
        if (err != 0) {
            return env(err);
        }
        Account a = new Account();
        a.id = token(8);
        a.name = name;
        a.type = field.equals("email") ? 2 : 1;
        if (a.type == 1) {
            a.phone = to;
        } else {
            a.email = to;
        }
        a.salt = new byte[16];
        random.nextBytes(a.salt);
        a.hash = hash(password, a.salt);
        accounts.put(a.id, a);
        if (a.type == 1) {
            sendSms("verify", a, to);
        } else {
            sendLink(a, null);
        }
        return env(OK, obj("account", a.json()));
    }

    private void sendSms(String purpose, Account a, String phone) {
        Code c = new Code();
        c.value = String.format("%06d", random.nextInt(1_000_000));
        c.account = a;
        c.expires = System.currentTimeMillis() + CODE_MS;
        codes.put(purpose + ":" + phone, c);
        lastCodes.put(phone, c.value);
        System.out.println("[WxServer] SMS to " + phone + ": your " + purpose + " code is " + c.value);
    }

    /** E-mails a link that activates the account (newPassword null) or sets the new password. */
    private void sendLink(Account a, String newPassword) {
        Code c = new Code();
        c.value = token(16);
        c.account = a;
        c.expires = System.currentTimeMillis() + CODE_MS * 6;
        if (newPassword != null) {
            c.salt = new byte[16];
            random.nextBytes(c.salt);
            c.hash = hash(newPassword, c.salt);
        }
        codes.put("link:" + c.value, c);
        String link = baseUrl() + "v2/account/confirm?token=" + c.value;
        lastCodes.put(a.email, c.value);
        lastLinks.put(a.email, link);
        System.out.println("[WxServer] e-mail to " + a.email + ": "
                + (newPassword == null ? "activate your account" : "confirm your new password") + " at " + link);
    }

    /** Checks and uses up a code; 0 on success, else missing / mismatch / none. */
    private int useCode(String key, String given, int missing, int mismatch, int none) {
        Code c = codes.get(key);
        if (empty(given)) {
            return missing;
        } else if (c == null || c.expires < System.currentTimeMillis()) {
            return none;
        } else if (!c.value.equals(given.trim())) {
            return mismatch;
        }
        codes.remove(key);
        return 0;
    }

    private Reply verifyPhone(Req r) {
        String phone = r.f("phone_number");
        int err = checkContact("phone_number", phone);
        Account a = find("phone_number", phone);
        err = err != 0 ? err : a == null ? 10114
                : useCode("verify:" + phone, r.f("verification_code"), 10111, 10112, 10113);
        if (err != 0) {
            return env(err);
        }
        a.active = true;
        return env(OK, obj("account", a.json()));
    }

    private Reply resendSms(Req r) {
        String phone = r.q("phone_number");
        int err = checkContact("phone_number", phone);
        Account a = find("phone_number", phone);
        if (err != 0 || a == null) {
            return env(err != 0 ? err : 10114);
        }
        sendSms("verify", a, phone);
        return env(OK);
    }

    private Reply resendEmail(Req r) {
        String email = r.q("email");
        int err = checkContact("email", email);
        Account a = find("email", email);
        if (err != 0 || a == null) {
            return env(err != 0 ? err : 10126);
        }
        if (!a.active) {
            sendLink(a, null);
        }
        return env(OK);
    }

    private Reply confirmLink(Req r) {
        Code c = codes.remove("link:" + r.q("token"));
        if (c == null || c.expires < System.currentTimeMillis()) {
            return html(404, "Link not valid", "This link is not valid or has expired.");
        }
        c.account.active = true;
        if (c.hash == null) {
            return html(200, "Account activated", "You can now sign in.");
        }
        c.account.salt = c.salt;
        c.account.hash = c.hash;
        return html(200, "Password changed", "You can now sign in with your new password.");
    }

    private Reply requestResetSms(Req r) {
        String phone = r.q("phone_number");
        int err = checkContact("phone_number", phone);
        Account a = find("phone_number", phone);
        if (err != 0 || a == null) {
            return env(err != 0 ? err : 10114);
        }
        sendSms("reset", a, phone);
        return env(OK);
    }

    private Reply resetByPhone(Req r) {
        String phone = r.f("phone_number"), password = r.f("plain_password");
        int err = checkContact("phone_number", phone);
        err = err != 0 ? err : checkPassword(password);
        Account a = find("phone_number", phone);
        err = err != 0 ? err : a == null ? 10114
                : useCode("reset:" + phone, r.f("verification_code"), 10111, 10112, 10113);
        if (err != 0) {
            return env(err);
        }
        a.salt = new byte[16];
        random.nextBytes(a.salt);
        a.hash = hash(password, a.salt);
        return env(OK);
    }

    private Reply resetByEmail(Req r) {
        String email = r.f("email"), password = r.f("plain_password");
        int err = checkContact("email", email);
        err = err != 0 ? err : checkPassword(password);
        Account a = find("email", email);
        if (err != 0 || a == null) {
            return env(err != 0 ? err : 10126);
        }
        sendLink(a, password);
        return env(OK);
    }

    // ---- sessions ----

    private Reply signIn(Req r, String field, Pattern format, int missing, int badFormat) {
        String key = r.f(field), password = r.f("plain_password");
        int err = empty(r.f("login_from")) ? 10201 : empty(key) ? missing
                : field.equals("email") && key.length() > 64 ? 10216
                : !format.matcher(key).matches() ? badFormat
                : empty(password) ? 10202 : !PASSWORD.matcher(password).matches() ? 10203 : 0;
        Account a = err != 0 ? null : find(field, key);
        err = err != 0 ? err : a == null ? 10204
                : !MessageDigest.isEqual(a.hash, hash(password, a.salt)) ? 10205 : !a.active ? 10221 : 0;
        return err != 0 ? env(err) : startSession(a, r.f("device_token"));
    }

    private Reply requestBindCode(String phone) {
        Account a = find("phone_number", phone);
        if (!PHONE.matcher(phone).matches() || a == null) {
            return env(a == null ? 10220 : 10213);
        }
        sendSms("bind", a, phone);
        return env(OK);
    }

    private Reply signInWechat(Req r) {
        String phone = r.f("phone_number");
        Account a = find("phone_number", phone);
        int err = empty(r.f("union_id")) ? 10206 : empty(phone) ? 10212
                : !PHONE.matcher(phone).matches() ? 10213 : a == null ? 10220
                : useCode("bind:" + phone, r.f("verification_code"), 10218, 10219, 10218);
        if (err != 0) {
            return env(err);
        }
        a.unionId = r.f("union_id");
        a.active = true;
        return startSession(a, r.f("device_token"));
    }

    private Reply startSession(Account a, String deviceToken) {
        Session s = new Session();
        s.account = a;
        s.deviceToken = deviceToken;
        String token = token(16);
        sessions.put(token, s);
        return withCookie(env(OK, obj("account", a.json())), token, s);
    }

    private static Reply withCookie(Reply reply, String token, Session s) {
        s.expires = System.currentTimeMillis() + SESSION_MS;
        reply.cookie = COOKIE + "=" + token + "; Path=/; Max-Age=" + SESSION_MS / 1000 + "; Expires="
                + DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(s.expires).atZone(ZoneOffset.UTC))
                + "; HttpOnly";
        return reply;
    }

    /** The signed-in account of the request's session cookie, or null. */
    private Account session(Req r) {
        Session s = sessions.get(r.token);
        if (s != null && s.expires < System.currentTimeMillis()) {
            sessions.remove(r.token);
            s = null;
        }
        return s == null ? null : s.account;
    }

    private Reply refresh(Req r) {
        if (session(r) == null) {
            return env(10207);
        }
        Session s = sessions.get(r.token);
        s.deviceToken = r.f("device_token");
        return withCookie(env(OK, obj("account", s.account.json())), r.token, s);
    }

    /** Without a valid session the answer is HTTP 403, which the app takes as "already signed out". */
    private Reply signOut(Req r) {
        if (session(r) == null) {
            return raw(403, "text/plain", "no session");
        }
        sessions.remove(r.token);
        Reply reply = env(OK);
        reply.cookie = COOKIE + "=; Path=/; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT";
        return reply;
    }

    // ---- users and images ----

    private Reply listUsers(Req r) {
        Account a = session(r);
        if (a == null || !a.id.equals(r.q("account_id"))) {
            return env(a == null ? 10207 : empty(r.q("account_id")) ? 10308 : 10207);
        }
        JsonArray list = new JsonArray();
        users(a.id).forEach(list::add);
        return list.size() == 0 ? env(10303) : env(OK, obj("users", list));
    }

    /** Adds (userId null) or replaces a user of the signed-in account; only the server's user keys are kept. */
    private Reply saveUser(Req r, String userId) {
        Account a = session(r);
        if (a == null) {
            return env(10207);
        }
        JsonObject old = userId == null ? null : users.get(userId);
        if (userId != null && (old == null || !a.id.equals(old.get("account_id").getAsString()))) {
            return env(10303);
        }
        if (empty(r.f("user"))) {
            return env(10301);
        }
        JsonObject user = new JsonObject();
        try {
            JsonObject given = JsonParser.parseString(r.f("user")).getAsJsonObject();
            for (String key : USER_KEYS) {
                if (given.has(key) && !given.get(key).isJsonNull()) {
                    user.add(key, given.get(key).getAsJsonPrimitive());
                }
            }
        } catch (RuntimeException e) {
            return env(10302);
        }
        if (userId != null) {
            user.addProperty("user_id", userId);
        }
        user.addProperty("account_id", a.id);
        String id = user.has("user_id") ? user.get("user_id").getAsString() : "";
        if (empty(id)) {
            return env(10307);
        } else if (!user.has("user_name") || empty(user.get("user_name").getAsString())) {
            return env(10309);
        } else if (userId == null && users.containsKey(id)) {
            return env(10306);
        }
        for (int i = FIRST_TEXT; i < USER_KEYS.length; i++) {
            if (user.has(USER_KEYS[i]) && user.get(USER_KEYS[i]).getAsString().length() > 200) {
                return env(10311 + i - FIRST_TEXT);
            }
        }
        users.put(id, user);
        return env(OK, obj("user", user.deepCopy()));
    }

    private Reply deleteUser(Req r, String userId) {
        Account a = session(r);
        JsonObject user = users.get(userId);
        if (a == null || user == null || !a.id.equals(user.get("account_id").getAsString())) {
            return env(a == null ? 10207 : 10303);
        }
        users.remove(userId);
        return env(OK);
    }

    private Reply uploadImage(Req r) {
        Account a = session(r);
        if (a == null) {
            return env(10207);
        }
        Part image = r.parts.get("image");
        JsonObject d = r.json("description");
        if (image == null || d == null || !d.has("image_id") || !d.has("user_id")) {
            return env(10304);
        }
        JsonObject user = users.get(d.get("user_id").getAsString());
        if (user == null || !a.id.equals(user.get("account_id").getAsString())) {
            return env(10303);
        }
        String id = d.get("image_id").getAsString();
        File file = new File(dir, "images/" + safe(id) + "-" + safe(String.valueOf(image.filename)));
        write(file, image.content);
        images.put(id, file);
        return env(OK, obj("image_id", id));
    }

    private static String safe(String name) {
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private static void write(File file, byte[] content) {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- records, push queue, reports ----

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static long num(JsonObject o, String key) {
        try {
            return o.get(key).getAsLong();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** Stores one piece of a record's zip; a complete record is joined and analysed at once. */
    private Reply uploadPiece(Req r) {
        Account a = session(r);
        if (a == null) {
            return env(10207);
        }
        JsonObject d = r.json("description");
        Part piece = r.parts.get("record_piece");
        String recordId = str(d, "record_id"), userId = str(d, "user_id");
        int index = (int) num(d, "index"), total = (int) num(d, "total");
        Rec rec = records.get(recordId);
        if (piece == null || empty(recordId) || empty(userId) || total <= 0 || index < 0 || index >= total
                || rec != null && !(a.id.equals(rec.accountId) && userId.equals(rec.userId))) {
            return env(10401);
        }
        JsonObject user = users.get(userId);
        if (user == null || !a.id.equals(user.get("account_id").getAsString())) {
            return env(10303);
        }
        if (rec == null) {
            rec = new Rec();
            rec.id = recordId;
            rec.userId = userId;
            rec.accountId = a.id;
            records.put(recordId, rec);
        }
        if (rec.flags == null || rec.flags.length != total) {
            rec.flags = "0".repeat(total).toCharArray();
        }
        write(new File(dir, "records/" + safe(recordId) + "/piece_" + index), piece.content);
        rec.flags[index] = '1';
        rec.description = d;
        if (rec.wav == null && !new String(rec.flags).contains("0")) {
            finish(rec);
        }
        return env(OK, obj("flags", new String(rec.flags)));
    }

    /** Joins the pieces into the record's zip, then makes its WAV, report page and pushes. */
    private void finish(Rec rec) {
        File zip = new File(dir, "records/" + safe(rec.id) + ".zip");
        try {
            try (FileOutputStream out = new FileOutputStream(zip)) {
                for (int i = 0; i < rec.flags.length; i++) {
                    out.write(Files.readAllBytes(new File(dir, "records/" + safe(rec.id) + "/piece_" + i).toPath()));
                }
            }
            RecordAnalysis analysis = RecordAnalysis.of(zip, rec.description.has("is_pcg_8k")
                    && rec.description.get("is_pcg_8k").getAsBoolean(), (int) num(rec.description, "sample_rate_pcg"));
            File wav = new File(dir, "audio/" + safe(rec.id) + ".wav");
            write(wav, analysis.wav());
            rec.wav = wav;
            String userName = str(users.get(rec.userId), "user_name");
            long time = num(rec.description, "collect_time");
            rec.report = analysis.reportHtml(rec.id, userName, time);
            System.out.println("[WxServer] record " + rec.id + " complete: " + analysis.suggestion());
            queuePush(rec, "feedback", analysis.feedback(), userName, time, analysis.suggestion());
            queuePush(rec, "report", obj("report_url", baseUrl() + "report?record_id=" + rec.id), userName, time,
                    "The report of the record is ready.");
        } catch (IOException | RuntimeException e) {
            System.out.println("[WxServer] record " + rec.id + " could not be analysed: " + e);
        }
    }

    /** Queues a push (push_status 1 = not yet received) whose extras carry the app's notification keys. */
    private void queuePush(Rec rec, String type, JsonObject content, String userName, long time, String message) {
        JsonObject extras = new JsonObject();
        extras.addProperty("user_id", rec.userId);
        extras.addProperty("account_id", rec.accountId);
        extras.addProperty("user_name", userName);
        extras.addProperty("record_id", rec.id);
        extras.addProperty("collect_time", time);
        extras.addProperty("notify_type", type);
        extras.addProperty("notify_content", content.toString());
        JsonObject push = new JsonObject();
        push.addProperty("user_id", rec.userId);
        push.addProperty("account_id", rec.accountId);
        push.addProperty("record_id", rec.id);
        push.addProperty("notify_type", type);
        push.addProperty("extras", extras.toString());
        push.addProperty("push_status", 1);
        push.addProperty("message", message);
        pushes.add(push);
    }

    private Reply syncStatus(Req r) {
        Account a = session(r);
        Rec rec = records.get(r.q("record_id"));
        if (a == null || rec == null || !a.id.equals(rec.accountId) || !rec.userId.equals(r.q("user_id"))) {
            return env(a == null ? 10207 : 10402);
        }
        return env(OK, obj("flags", new String(rec.flags)));
    }

    private Reply audioPath(Req r) {
        Account a = session(r);
        Rec rec = records.get(r.q("record_id"));
        if (a == null || rec == null || rec.wav == null || !a.id.equals(rec.accountId)) {
            return env(a == null ? 10207 : 10403);
        }
        return env(OK, obj("audio_file_path", baseUrl() + "files/audio/" + rec.id + ".wav"));
    }

    private Reply report(Req r) {
        Rec rec = records.get(r.q("record_id"));
        return rec == null || rec.report == null ? html(404, "No report", "There is no report for this record yet.")
                : raw(200, "text/html; charset=utf-8", rec.report);
    }

    /** The account's pushes not yet acknowledged as received; app_key is the account id. */
    private Reply pushStatus(Req r) {
        String accountId = r.q("app_key");
        if (empty(accountId)) {
            return env(10308);
        }
        JsonArray list = new JsonArray();
        for (JsonObject p : pushes) {
            if (accountId.equals(p.get("account_id").getAsString()) && p.get("push_status").getAsInt() < 2) {
                list.add(p.deepCopy());
            }
        }
        return env(OK, obj("to_push_list", list));
    }

    /** Acknowledgement: push_status 2 received, 3 read, for the record's (or the user's) push of that type. */
    private Reply ackPush(Req r) {
        Account a = session(r);
        if (a == null) {
            return env(10207);
        }
        String recordId = r.f("record_id"), userId = r.f("user_id"), type = r.f("notify_type");
        int status;
        try {
            status = Integer.parseInt(r.f("push_status"));
        } catch (RuntimeException e) {
            return env(10401);
        }
        boolean found = false;
        for (JsonObject p : pushes) {
            if (a.id.equals(p.get("account_id").getAsString()) && p.get("notify_type").getAsString().equalsIgnoreCase(type)
                    && (empty(recordId) ? p.get("user_id").getAsString().equals(userId)
                    : p.get("record_id").getAsString().equals(recordId))) {
                p.addProperty("push_status", Math.max(status, p.get("push_status").getAsInt()));
                found = true;
            }
        }
        return env(found ? OK : 10403);
    }

    // ---- requests ----

    private static final class Part {
        String filename;
        byte[] content;
    }

    private static final class Req {
        final String method, path, token;
        final Map<String, String> query, form;
        final Map<String, Part> parts = new HashMap<>();

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            query = decodeForm(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            form = type.startsWith("application/x-www-form-urlencoded")
                    ? decodeForm(new String(body, StandardCharsets.UTF_8)) : new HashMap<>();
            Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            if (type.startsWith("multipart/") && boundary.find()) {
                parseMultipart(body, boundary.group(1));
            }
            String t = null;
            for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
                for (String c : header.split(";")) {
                    if (c.trim().startsWith(COOKIE + "=")) {
                        t = c.trim().substring(COOKIE.length() + 1);
                    }
                }
            }
            token = t;
        }

        String f(String key) {
            return form.get(key);
        }

        String q(String key) {
            return query.get(key);
        }

        /** The named part as a JSON object, or null. */
        JsonObject json(String part) {
            try {
                return JsonParser.parseString(new String(parts.get(part).content, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                return null;
            }
        }

        private static Map<String, String> decodeForm(String s) {
            Map<String, String> map = new HashMap<>();
            for (String pair : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
                int eq = pair.indexOf('=');
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            return map;
        }

        private void parseMultipart(byte[] body, String boundary) {
            byte[] b = new byte[body.length + 2];
            b[0] = '\r';
            b[1] = '\n';
            System.arraycopy(body, 0, b, 2, body.length);
            byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            Pattern name = Pattern.compile("(?<![A-Za-z])name=\"([^\"]*)\""), file = Pattern.compile("filename=\"([^\"]*)\"");
            for (int pos = indexOf(b, delim, 0); pos >= 0; ) {
                int start = pos + delim.length + 2;
                int headEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start - 2);
                int next = headEnd < 0 ? -1 : indexOf(b, delim, headEnd + 4);
                if (start > b.length || b[start - 2] == '-' || next < 0) {
                    break;
                }
                String headers = new String(b, start, headEnd - start, StandardCharsets.UTF_8);
                Matcher n = name.matcher(headers), f = file.matcher(headers);
                if (n.find()) {
                    Part part = new Part();
                    part.filename = f.find() ? f.group(1) : null;
                    part.content = Arrays.copyOfRange(b, headEnd + 4, next);
                    parts.put(n.group(1), part);
                }
                pos = next;
            }
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }
}
