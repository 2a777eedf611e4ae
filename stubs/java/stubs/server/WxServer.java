// Stands in for the app's REST server: accounts, sessions, users, images, record upload in pieces,
// the push-status queue, records' audio files, report pages and the update check, as a small HTTP
// server on 127.0.0.1 that keeps what it is given in memory (and in files under a temp folder) for
// the run. Replies use the app's envelope {result_code, result_msg, data} and its ErrorCode values.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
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
    /** USER_KEYS from here on are texts of at most 200 characters; a longer one gives 10311 + (index - 8). */
    private static final int FIRST_TEXT = 8;

    private final HttpServer http;
    private final ExecutorService executor;
    private final File dir;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    /** SMS codes under "purpose:phone", e-mail link tokens under "link:token". */
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private final Map<String, String> lastLinks = new HashMap<>();
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, File> images = new HashMap<>();
    private final Map<String, Rec> records = new LinkedHashMap<>();
    private final List<JsonObject> pushes = new ArrayList<>();
    private JsonObject latest;
    private static final Gson GSON = new Gson();

    private static final class Account {
        String id, name, phone, email, unionId;
        int type; // 1 signed up by phone, 2 by e-mail
        byte[][] password;
        boolean active;

        JsonObject json() {
            return obj("account_id", id, "account_type", type, "account_name", name, "phone_number", phone, "email", email);
        }
    }

    private static final class Session {
        Account account;
        String deviceToken;
        long expires;
    }

    /** An SMS code, or an e-mail link token: activation when password is null, else a new password. */
    private static final class Code {
        String value;
        Account account;
        long expires;
        byte[][] password;
    }

    private static final class Rec {
        String id, userId, accountId, report;
        JsonObject description;
        char[] flags;
        File wav;
        int received;
    }

    /** Pieces still stored before the connection drops at a piece upload; -1 for no drop. */
    private int piecesBeforeDrop = -1;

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

    public int port() { return http.getAddress().getPort(); }
    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        if (baseUrl().equals(System.getProperty("wxhealth.server.url"))) System.clearProperty("wxhealth.server.url");
        try {
            Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
            // the temp folder stays
        }
    }

    /** The last SMS code, or e-mail link token, sent to this phone number or e-mail address. */
    public synchronized String lastCode(String to) { return lastCodes.get(to); }
    /** The last link (activation or new-password confirmation) e-mailed to this address. */
    public synchronized String lastLink(String email) { return lastLinks.get(email); }

    /** Activates the account of this e-mail address, as its activation link does. */
    public synchronized boolean activate(String email) {
        Account a = find("email", email);
        if (a != null) a.active = true;
        return a != null;
    }

    /** The account with this name, phone number or e-mail (as sign-in returns it, plus "active"), or null. */
    public synchronized JsonObject account(String key) {
        for (String field : new String[]{"account_name", "phone_number", "email"}) {
            Account a = find(field, key);
            if (a != null) {
                JsonObject json = a.json();
                json.addProperty("active", a.active);
                return json;
            }
        }
        return null;
    }

    public synchronized List<JsonObject> users(String accountId) { return ofAccount(users.values(), accountId, false); }
    public synchronized File image(String imageId) { return images.get(imageId); }

    /** The record's piece mask ('1' = piece stored), or null before its first piece. */
    public synchronized String recordFlags(String recordId) {
        Rec rec = records.get(recordId);
        return rec == null ? null : new String(rec.flags);
    }

    /** How many pieces of the record were stored, counting pieces sent again. */
    public synchronized int piecesReceived(String recordId) {
        Rec rec = records.get(recordId);
        return rec == null ? 0 : rec.received;
    }

    /** After the next n stored pieces, the connection drops at the following piece upload, once. */
    public synchronized void dropUploadAfter(int pieces) { piecesBeforeDrop = pieces; }

    /** The WAV made from the complete record, or null. */
    public synchronized File recordAudio(String recordId) {
        Rec rec = records.get(recordId);
        return rec == null ? null : rec.wav;
    }

    /** Every push queued for the account, acknowledged (push_status 2, 3) or not (1). */
    public synchronized List<JsonObject> pushQueue(String accountId) { return ofAccount(pushes, accountId, false); }

    /** What the update check answers; versionCode 0 (the default) is never newer than the app. */
    public synchronized void setLatestVersion(int versionCode, String versionName, String changelog, String updateUrl) {
        latest = obj("version", String.valueOf(versionCode), "versionShort", versionName, "name", "app",
                "changelog", changelog, "updateUrl", updateUrl);
    }

    private static List<JsonObject> ofAccount(Collection<JsonObject> all, String accountId, boolean unreceived) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject o : all) {
            if (o.get("account_id").getAsString().equals(accountId)
                    && !(unreceived && o.get("push_status").getAsInt() >= 2)) {
                list.add(o.deepCopy());
            }
        }
        return list;
    }

    // ---- HTTP ----

    private static final class Reply {
        int status;
        String type;
        byte[] body;
        String cookie;
    }

    private static Reply raw(int status, String type, String body) {
        Reply r = new Reply();
        r.status = status;
        r.type = type;
        r.body = body.getBytes(StandardCharsets.UTF_8);
        return r;
    }

    private static Reply env(int code, JsonObject data) {
        JsonObject env = new JsonObject();
        env.addProperty("result_code", code);
        env.addProperty("result_msg", code == OK ? "success" : "error " + code);
        if (data != null) env.add("data", data); // the app reads data as a JSON object, never as null
        return raw(200, "application/json; charset=utf-8", env.toString());
    }

    private static Reply env(int code) { return env(code, null); }

    private static Reply html(int status, String title, String text) {
        return raw(status, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                + title + "</title></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>");
    }

    /** A JSON object of key, value pairs; values are JSON elements, or anything Gson writes. */
    static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            o.add((String) pairs[i], pairs[i + 1] instanceof JsonElement ? (JsonElement) pairs[i + 1] : GSON.toJsonTree(pairs[i + 1]));
        }
        return o;
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req r = new Req(ex, COOKIE);
            synchronized (this) {
                reply = route(r);
            }
            String body = new String(reply.body, StandardCharsets.UTF_8);
            System.out.println("[WxServer] " + r.method + " /" + r.path + " -> " + reply.status + " "
                    + (reply.type.startsWith("application/json") && body.length() < 300 ? body : reply.type));
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = raw(500, "text/plain", String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        if (reply.cookie != null) ex.getResponseHeaders().add("Set-Cookie", reply.cookie);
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
            case "GET v2/account/verify/phone/resend": return resend(r.q("phone_number"), "phone_number");
            case "GET v2/account/verify/email/resend": return resend(r.q("email"), "email");
            case "GET v2/account/confirm": return confirmLink(r);
            case "GET v2/account/password/reset/phone": return requestResetSms(r);
            case "POST v2/account/password/reset/phone": return resetByPhone(r);
            case "POST v2/account/password/reset/email": return resetByEmail(r);
            case "POST v2/session/account_name": return signIn(r, "account_name", NAME, 10210, 10211);
            case "POST v2/session/phone": return signIn(r, "phone_number", PHONE, 10212, 10213);
            case "POST v2/session/email": return signIn(r, "email", EMAIL, 10214, 10215);
            case "POST v2/session/wechat": return signInWechat(r);
            case "DELETE v2/session": return signOut(r);
            case "GET v2/push/status": return r.q("app_key") == null ? env(10308) : env(OK,
                    obj("to_push_list", toArray(ofAccount(pushes, r.q("app_key"), true))));
            case "GET v2/app/latest": return raw(200, "application/json; charset=utf-8", latest.toString());
            case "GET report": return report(r.q("record_id"));
            default: break;
        }
        if (p.matches("v2/session/[^/]+/verification_code") && r.method.equals("GET")) {
            return requestBindCode(p.split("/")[2]);
        } else if (p.matches("files/audio/[^/]+\\.wav") && r.method.equals("GET")) {
            return audioFile(p.substring("files/audio/".length(), p.length() - 4));
        } else if (!p.equals("users") && !p.startsWith("v2/")) {
            return html(404, "Not found", "/" + RecordAnalysis.escape(p));
        }
        // the calls below need a signed-in session
        Account a = session(r);
        if (a == null) return env(10207);
        String[] seg = p.split("/");
        switch (r.method + " " + (p.startsWith("v2/user/") && seg.length == 3 && !seg[2].equals("image") ? "v2/user/ID" : p)) {
            case "PUT v2/session": return refresh(r, a);
            case "GET users": return listUsers(r, a);
            case "POST v2/user": return saveUser(r, a, null);
            case "PUT v2/user/ID": return saveUser(r, a, seg[2]);
            case "DELETE v2/user/ID": return deleteUser(a, seg[2]);
            case "POST v2/user/image": return uploadImage(r, a);
            case "POST v2/record/piece": return uploadPiece(r, a);
            case "GET v2/record/sync_status": return syncStatus(r, a);
            case "GET v2/record/audio_file_path": return audioPath(r, a);
            case "PUT v2/push/status": return ackPush(r, a);
            default: return html(404, "Not found", "/" + RecordAnalysis.escape(p));
        }
    }

    private static JsonArray toArray(List<JsonObject> list) {
        JsonArray array = new JsonArray();
        list.forEach(array::add);
        return array;
    }

    // ---- accounts ----

    private static boolean empty(String s) { return s == null || s.trim().isEmpty(); }

    private Account find(String field, String value) {
        for (Account a : accounts.values()) {
            String v = field.equals("account_name") ? a.name : field.equals("phone_number") ? a.phone : a.email;
            if (value != null && value.equalsIgnoreCase(v)) return a;
        }
        return null;
    }

    /** {salt, PBKDF2 hash of the password with that salt}. */
    private byte[][] salted(String password) {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        return new byte[][]{salt, hash(password, salt)};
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
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    /** 0 when the phone number / e-mail is well formed, else the account group's code. */
    private static int checkContact(String field, String value) {
        if (field.equals("phone_number")) return empty(value) ? 10105 : PHONE.matcher(value).matches() ? 0 : 10107;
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
        if (err != 0) return env(err);
        Account a = new Account();
        a.id = token(8);
        a.name = name;
        a.type = field.equals("email") ? 2 : 1;
        a.phone = a.type == 1 ? to : null;
        a.email = a.type == 2 ? to : null;
        a.password = salted(password);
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
        c.password = newPassword == null ? null : salted(newPassword);
        codes.put("link:" + c.value, c);
        String link = baseUrl() + "v2/account/confirm?token=" + c.value;
        lastCodes.put(a.email, c.value);
        lastLinks.put(a.email, link);
        System.out.println("[WxServer] e-mail to " + a.email + ": "
                + (newPassword == null ? "activate your account" : "confirm your new password") + " at " + link);
    }

    /** Checks and uses up a code: 0 on success, else the missing / mismatch / none code. */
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
        Account a = find("phone_number", phone);
        int err = checkContact("phone_number", phone);
        err = err != 0 ? err : a == null ? 10114
                : useCode("verify:" + phone, r.f("verification_code"), 10111, 10112, 10113);
        if (err != 0) return env(err);
        a.active = true;
        return env(OK, obj("account", a.json()));
    }

    /** Sends the sign-up SMS code again, or the activation link of a not yet active e-mail account. */
    private Reply resend(String to, String field) {
        Account a = find(field, to);
        int err = checkContact(field, to);
        if (err != 0 || a == null) {
            return env(err != 0 ? err : field.equals("email") ? 10126 : 10114);
        } else if (field.equals("phone_number")) {
            sendSms("verify", a, to);
        } else if (!a.active) {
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
        if (c.password == null) return html(200, "Account activated", "You can now sign in.");
        c.account.password = c.password;
        return html(200, "Password changed", "You can now sign in with your new password.");
    }

    private Reply requestResetSms(Req r) {
        String phone = r.q("phone_number");
        Account a = find("phone_number", phone);
        int err = checkContact("phone_number", phone);
        if (err != 0 || a == null) return env(err != 0 ? err : 10114);
        sendSms("reset", a, phone);
        return env(OK);
    }

    private Reply resetByPhone(Req r) {
        String phone = r.f("phone_number"), password = r.f("plain_password");
        Account a = find("phone_number", phone);
        int err = checkContact("phone_number", phone);
        err = err != 0 ? err : checkPassword(password);
        err = err != 0 ? err : a == null ? 10114
                : useCode("reset:" + phone, r.f("verification_code"), 10111, 10112, 10113);
        if (err == 0) a.password = salted(password);
        return env(err == 0 ? OK : err);
    }

    /** The new password takes effect when the e-mailed link is followed. */
    private Reply resetByEmail(Req r) {
        String email = r.f("email"), password = r.f("plain_password");
        Account a = find("email", email);
        int err = checkContact("email", email);
        err = err != 0 ? err : checkPassword(password);
        if (err != 0 || a == null) return env(err != 0 ? err : 10126);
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
                : !MessageDigest.isEqual(a.password[1], hash(password, a.password[0])) ? 10205 : !a.active ? 10221 : 0;
        return err != 0 ? env(err) : startSession(a, r.f("device_token"));
    }

    /** WeChat sign-in by the union id; a union id not yet bound is bound to a phone's account with the SMS bind code. */
    private Reply signInWechat(Req r) {
        String unionId = r.f("union_id"), phone = r.f("phone_number");
        Account a = null;
        for (Account x : accounts.values()) {
            if (!empty(unionId) && unionId.equals(x.unionId)) a = x;
        }
        if (empty(unionId) || a == null && empty(phone)) return env(empty(unionId) ? 10206 : 10217);
        if (a == null) {
            a = find("phone_number", phone);
            int err = a == null ? 10220 : useCode("bind:" + phone, r.f("verification_code"), 10218, 10219, 10218);
            if (err != 0) return env(err);
            a.unionId = unionId;
        }
        return startSession(a, r.f("device_token"));
    }

    private Reply requestBindCode(String phone) {
        Account a = find("phone_number", phone);
        if (!PHONE.matcher(phone).matches() || a == null) return env(a == null ? 10220 : 10213);
        sendSms("bind", a, phone);
        return env(OK);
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

    private Reply refresh(Req r, Account a) {
        Session s = sessions.get(r.token);
        s.deviceToken = r.f("device_token");
        return withCookie(env(OK, obj("account", a.json())), r.token, s);
    }

    /** Without a valid session the answer is HTTP 403, which the app takes as "already signed out". */
    private Reply signOut(Req r) {
        if (session(r) == null) return raw(403, "text/plain", "no session");
        sessions.remove(r.token);
        Reply reply = env(OK);
        reply.cookie = COOKIE + "=; Path=/; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT";
        return reply;
    }

    // ---- users and images ----

    private JsonObject userOf(Account a, String userId) {
        JsonObject user = users.get(userId);
        return user != null && a.id.equals(user.get("account_id").getAsString()) ? user : null;
    }

    private Reply listUsers(Req r, Account a) {
        if (!a.id.equals(r.q("account_id"))) return env(empty(r.q("account_id")) ? 10308 : 10207);
        List<JsonObject> list = ofAccount(users.values(), a.id, false);
        return list.isEmpty() ? env(10303) : env(OK, obj("users", toArray(list)));
    }

    /** Adds (userId null) or replaces a user of the account; only the server's user keys are kept. */
    private Reply saveUser(Req r, Account a, String userId) {
        if (userId != null && userOf(a, userId) == null) {
            return env(10303);
        } else if (empty(r.f("user"))) {
            return env(10301);
        }
        JsonObject user = new JsonObject();
        try {
            JsonObject given = JsonParser.parseString(r.f("user")).getAsJsonObject();
            for (String key : USER_KEYS) {
                if (given.has(key) && !given.get(key).isJsonNull()) user.add(key, given.get(key).getAsJsonPrimitive());
            }
        } catch (RuntimeException e) {
            return env(10302);
        }
        if (userId != null) user.addProperty("user_id", userId);
        user.addProperty("account_id", a.id);
        String id = user.has("user_id") ? user.get("user_id").getAsString() : "";
        int err = empty(id) ? 10307 : !user.has("user_name") || empty(user.get("user_name").getAsString()) ? 10309
                : userId == null && users.containsKey(id) ? 10306 : 0;
        for (int i = FIRST_TEXT; i < USER_KEYS.length && err == 0; i++) {
            if (user.has(USER_KEYS[i]) && user.get(USER_KEYS[i]).getAsString().length() > 200) {
                err = 10311 + i - FIRST_TEXT;
            }
        }
        if (err != 0) return env(err);
        users.put(id, user);
        return env(OK, obj("user", user.deepCopy()));
    }

    private Reply deleteUser(Account a, String userId) {
        if (userOf(a, userId) == null) return env(10303);
        users.remove(userId);
        return env(OK);
    }

    /** A medical image: the MedicalImage JSON in "description", the file in "image". */
    private Reply uploadImage(Req r, Account a) {
        Req.Part image = r.parts.get("image");
        JsonObject d = r.json("description");
        String id = str(d, "image_id"), userId = str(d, "user_id");
        if (image == null || empty(id) || empty(userId)) {
            return env(10304);
        } else if (userOf(a, userId) == null) {
            return env(10303);
        }
        File file = new File(dir, "images/" + safe(id) + "-" + safe(String.valueOf(image.filename)));
        write(file, image.content);
        images.put(id, file);
        return env(OK, obj("image_id", id));
    }

    private static String safe(String name) { return name.replaceAll("[^A-Za-z0-9._-]", "_"); }

    private static void write(File file, byte[] content) {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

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

    // ---- records, push queue, reports ----

    /** Stores one piece of a record's zip; a complete record is joined and analysed at once. */
    private Reply uploadPiece(Req r, Account a) {
        JsonObject d = r.json("description");
        Req.Part piece = r.parts.get("record_piece");
        String recordId = str(d, "record_id"), userId = str(d, "user_id");
        int index = (int) num(d, "index"), total = (int) num(d, "total");
        Rec rec = records.get(recordId);
        if (piecesBeforeDrop == 0) {
            piecesBeforeDrop = -1;
            return raw(503, "text/plain", "connection lost");
        } else if (piece == null || empty(recordId) || empty(userId) || total <= 0 || index < 0 || index >= total
                || rec != null && !(a.id.equals(rec.accountId) && userId.equals(rec.userId))) {
            return env(10401);
        } else if (userOf(a, userId) == null) {
            return env(10303);
        } else if (rec == null) {
            rec = new Rec();
            rec.id = recordId;
            rec.userId = userId;
            rec.accountId = a.id;
            records.put(recordId, rec);
        }
        if (rec.flags == null || rec.flags.length != total) rec.flags = "0".repeat(total).toCharArray();
        write(new File(dir, "records/" + safe(recordId) + "/piece_" + index), piece.content);
        rec.flags[index] = '1';
        rec.received++;
        if (piecesBeforeDrop > 0) piecesBeforeDrop--;
        rec.description = d;
        if (rec.wav == null && !new String(rec.flags).contains("0")) finish(rec);
        return env(OK, obj("flags", new String(rec.flags)));
    }

    /** Joins the pieces into the record's zip, then makes its WAV, its report page and its pushes. */
    private void finish(Rec rec) {
        File zip = new File(dir, "records/" + safe(rec.id) + ".zip");
        try {
            try (FileOutputStream out = new FileOutputStream(zip)) {
                for (int i = 0; i < rec.flags.length; i++) {
                    out.write(Files.readAllBytes(new File(dir, "records/" + safe(rec.id) + "/piece_" + i).toPath()));
                }
            }
            RecordAnalysis analysis = RecordAnalysis.of(zip, "true".equals(str(rec.description, "is_pcg_8k")),
                    (int) num(rec.description, "sample_rate_pcg"));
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

    /** Queues a push (push_status 1 = not yet received); its extras carry the app's notification keys. */
    private void queuePush(Rec rec, String type, JsonObject content, String userName, long time, String message) {
        JsonObject extras = obj("user_id", rec.userId, "account_id", rec.accountId, "user_name", userName,
                "record_id", rec.id, "collect_time", time, "notify_type", type, "notify_content", content.toString());
        pushes.add(obj("user_id", rec.userId, "account_id", rec.accountId, "record_id", rec.id, "notify_type", type,
                "extras", extras.toString(), "push_status", 1, "message", message));
    }

    private Reply syncStatus(Req r, Account a) {
        Rec rec = records.get(r.q("record_id"));
        if (rec == null || !a.id.equals(rec.accountId) || !rec.userId.equals(r.q("user_id"))) return env(10402);
        return env(OK, obj("flags", new String(rec.flags)));
    }

    private Reply audioPath(Req r, Account a) {
        Rec rec = records.get(r.q("record_id"));
        if (rec == null || rec.wav == null || !a.id.equals(rec.accountId)) return env(10403);
        return env(OK, obj("audio_file_path", baseUrl() + "files/audio/" + rec.id + ".wav"));
    }

    private Reply audioFile(String recordId) {
        Rec rec = records.get(recordId);
        if (rec == null || rec.wav == null) return html(404, "Not found", "No audio for this record.");
        Reply reply = raw(200, "audio/wav", "");
        try {
            reply.body = Files.readAllBytes(rec.wav.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return reply;
    }

    private Reply report(String recordId) {
        Rec rec = records.get(recordId);
        return rec == null || rec.report == null ? html(404, "No report", "There is no report for this record yet.")
                : raw(200, "text/html; charset=utf-8", rec.report);
    }

    /** Acknowledgement (push_status 2 received, 3 read) of the record's, or else the user's, push of that type. */
    private Reply ackPush(Req r, Account a) {
        String recordId = r.f("record_id"), userId = r.f("user_id"), type = r.f("notify_type");
        int status;
        try {
            status = Integer.parseInt(r.f("push_status"));
        } catch (RuntimeException e) {
            return env(10401);
        }
        boolean found = false;
        for (JsonObject p : pushes) {
            if (a.id.equals(str(p, "account_id")) && str(p, "notify_type").equalsIgnoreCase(type)
                    && (empty(recordId) ? str(p, "user_id").equals(userId) : str(p, "record_id").equals(recordId))) {
                p.addProperty("push_status", Math.max(status, p.get("push_status").getAsInt()));
                found = true;
            }
        }
        return env(found ? OK : 10403);
    }
}
