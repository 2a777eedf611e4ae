package com.evremex.health.wxapi;

/**
 * What the WeChat sign-in has obtained so far: the auth code from WeChat, then the OAuth access
 * token with the user's open id, then the user's union id, which the app server signs in with.
 */
public class WechatCredentials {
    public static String authCode;
    public static String accessToken;
    public static String openId;
    public static String unionId;
}
