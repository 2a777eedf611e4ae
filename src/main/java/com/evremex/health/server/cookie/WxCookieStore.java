package com.evremex.health.server.cookie;

import com.evremex.health.app.info.AccountPrefs;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Collections;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Keeps the server's session cookie in AccountPrefs (wx_cookie), encoded as text, so the session
 * outlives the process. A cookie counts as expired once its expiry time is reached
 * (expiresAt <= now): it is then no longer sent and the stored copy is cleared, which sends the
 * user back to sign-in. A cookie the server expires (sign-out) clears the stored copy too.
 */
public class WxCookieStore implements CookieJar {

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        AccountPrefs accountPrefs = AccountPrefs.getInstance();
        for (Cookie cookie : cookies) {
            if (isExpired(cookie)) {
                Cookie stored = decodeCookie(accountPrefs.getWxCookie());
                if (stored != null && stored.name().equals(cookie.name())) {
                    accountPrefs.setWxCookie("");
                }
            } else {
                accountPrefs.setWxCookie(encodeCookie(cookie));
            }
        }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        AccountPrefs accountPrefs = AccountPrefs.getInstance();
        Cookie cookie = decodeCookie(accountPrefs.getWxCookie());
        if (cookie == null) {
            return Collections.emptyList();
        }
        if (isExpired(cookie)) {
            accountPrefs.setWxCookie("");
            return Collections.emptyList();
        }
        if (!cookie.matches(url)) {
            return Collections.emptyList();
        }
        return Collections.singletonList(cookie);
    }

    private static boolean isExpired(Cookie cookie) {
        return cookie.expiresAt() <= System.currentTimeMillis();
    }

    public String encodeCookie(Cookie cookie) {
        JsonObject json = new JsonObject();
        json.addProperty("name", cookie.name());
        json.addProperty("value", cookie.value());
        json.addProperty("domain", cookie.domain());
        json.addProperty("path", cookie.path());
        json.addProperty("host_only", cookie.hostOnly());
        json.addProperty("persistent", cookie.persistent());
        json.addProperty("expires_at", cookie.expiresAt());
        json.addProperty("secure", cookie.secure());
        json.addProperty("http_only", cookie.httpOnly());
        return json.toString();
    }

    /**
     * Returns null when the text is empty or is not a cookie written by encodeCookie.
     */
    public Cookie decodeCookie(String encoded) {
        if (encoded == null || encoded.trim().isEmpty()) {
            return null;
        }
        try {
            JsonObject json = JsonParser.parseString(encoded).getAsJsonObject();
            Cookie.Builder builder = new Cookie.Builder()
                    .name(json.get("name").getAsString())
                    .value(json.get("value").getAsString())
                    .path(json.get("path").getAsString());
            String domain = json.get("domain").getAsString();
            if (json.get("host_only").getAsBoolean()) {
                builder.hostOnlyDomain(domain);
            } else {
                builder.domain(domain);
            }
            if (json.get("persistent").getAsBoolean()) {
                builder.expiresAt(json.get("expires_at").getAsLong());
            }
            if (json.get("secure").getAsBoolean()) {
                builder.secure();
            }
            if (json.get("http_only").getAsBoolean()) {
                builder.httpOnly();
            }
            return builder.build();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
