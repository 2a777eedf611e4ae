// Stands in for the app's REST server: one HTTP request to it, with its query, its form fields
// (application/x-www-form-urlencoded), its multipart parts and its session cookie.
package stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses one exchange in full in the constructor: the path with its leading slashes removed, the
 * query and any urlencoded form into maps, multipart parts keyed by their name header, and the
 * named cookie's value as token. When the cookie or a part name appears more than once, the last
 * one wins.
 */
final class Req {
    private static final Pattern NAME = Pattern.compile("(?<![A-Za-z])name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    static final class Part {
        String filename;
        byte[] content;
    }

    /** path has no leading '/'. token is the session cookie's value, or null. */
    final String method, path, token;
    final Map<String, String> query, form;
    final Map<String, Part> parts = new HashMap<>();

    Req(HttpExchange ex, String cookieName) throws IOException {
        method = ex.getRequestMethod();
        path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
        query = decodeForm(ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        form = type.startsWith("application/x-www-form-urlencoded")
                ? decodeForm(new String(body, StandardCharsets.UTF_8)) : new HashMap<>();
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (type.startsWith("multipart/") && boundary.find()) parseMultipart(body, boundary.group(1));
        String t = null;
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String c : header.split(";")) {
                if (c.trim().startsWith(cookieName + "=")) t = c.trim().substring(cookieName.length() + 1);
            }
        }
        token = t;
    }

    String f(String key) { return form.get(key); }

    String q(String key) { return query.get(key); }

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

    /** Parts are found between "CRLF--boundary" lines; a CRLF is put before the body so the first one matches too. */
    private void parseMultipart(byte[] body, String boundary) {
        byte[] b = new byte[body.length + 2];
        b[0] = '\r';
        b[1] = '\n';
        System.arraycopy(body, 0, b, 2, body.length);
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        // Each part runs from the end of its header block to the next delimiter. The loop stops at
        // the closing "--boundary--", or when no later header end or delimiter completes a part.
        for (int pos = indexOf(b, delim, 0); pos >= 0; ) {
            int start = pos + delim.length + 2; // after "--boundary" and its CRLF
            int headEnd = indexOf(b, blank, start - 2);
            int next = headEnd < 0 ? -1 : indexOf(b, delim, headEnd + 4);
            if (start > b.length || b[start - 2] == '-' || next < 0) {
                break; // "--boundary--" ends the body
            }
            String headers = new String(b, start, Math.max(0, headEnd - start), StandardCharsets.UTF_8);
            Matcher name = NAME.matcher(headers), file = FILENAME.matcher(headers);
            if (name.find()) {
                Part part = new Part();
                part.filename = file.find() ? file.group(1) : null;
                part.content = Arrays.copyOfRange(b, headEnd + 4, next);
                parts.put(name.group(1), part);
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
