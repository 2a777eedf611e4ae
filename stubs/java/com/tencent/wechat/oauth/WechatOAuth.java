// Stand-in for WeChat's OAuth web service (the access-token and user-info calls an app makes with
// a WeChat auth code), which is not reachable here. It does the service's work in memory: auth
// codes are issued to an app for a WeChat user, each can be traded once for an access token with
// the user's open id for that app, and the token reads the user's union id and nickname.
package com.tencent.wechat.oauth;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class WechatOAuth {

    public static final class Token {
        public final String accessToken;
        public final String openId;

        Token(String accessToken, String openId) {
            this.accessToken = accessToken;
            this.openId = openId;
        }
    }

    public static final class UserInfo {
        public final String unionId;
        public final String nickname;

        UserInfo(String unionId, String nickname) {
            this.unionId = unionId;
            this.nickname = nickname;
        }
    }

    private static final class Grant {
        final String appId;
        final String unionId;

        Grant(String appId, String unionId) {
            this.appId = appId;
            this.unionId = unionId;
        }
    }

    private static final Map<String, Grant> codes = new HashMap<>();
    private static final Map<String, Grant> tokens = new HashMap<>();

    private WechatOAuth() {
    }

    /**
     * What WeChat does when its user approves the app's request: a fresh one-time code.
     */
    public static synchronized String issueCode(String appId, String unionId) {
        String code = UUID.randomUUID().toString().replace("-", "");
        codes.put(code, new Grant(appId, unionId));
        return code;
    }

    /**
     * Trades a code issued to this app for an access token. A code works once.
     */
    public static synchronized Token accessToken(String appId, String secret, String code) throws IOException {
        Grant grant = code == null ? null : codes.remove(code);
        if (grant == null) {
            throw new IOException("invalid code");
        }
        if (!grant.appId.equals(appId) || secret == null || secret.isEmpty()) {
            throw new IOException("invalid appid or secret");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, grant);
        return new Token(token, openId(grant));
    }

    public static synchronized UserInfo userInfo(String accessToken, String openId) throws IOException {
        Grant grant = accessToken == null ? null : tokens.get(accessToken);
        if (grant == null) {
            throw new IOException("invalid access token");
        }
        if (!openId(grant).equals(openId)) {
            throw new IOException("invalid openid");
        }
        return new UserInfo(grant.unionId, "wechat_" + grant.unionId.substring(0, 6));
    }

    /**
     * A user's open id differs per app; the union id is the same for all of them.
     */
    private static String openId(Grant grant) {
        return "o" + UUID.nameUUIDFromBytes((grant.appId + "/" + grant.unionId)
                .getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }
}
