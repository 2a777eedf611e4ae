package com.evremex.health.wxapi;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evremex.health.WxHealthApp;
import com.evremex.health.app.info.AccountPrefs;
import com.evremex.health.app.info.DevicePrefs;
import com.evremex.health.event.SimpleTextHolder;
import com.evremex.health.server.ApiService;
import com.evremex.health.server.ErrorCode;
import com.evremex.health.server.RetrofitClient;
import com.evremex.health.server.entity.LoginResponseData;
import com.evremex.health.server.entity.ResponseAccount;
import com.evremex.health.util.AppLogger;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.wechat.oauth.WechatOAuth;

import java.io.IOException;

import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;

/**
 * WeChat sign-in in steps, each answered by an app-internal broadcast that AccountSignInActivity
 * listens for: the auth request (answered through WXEntryActivity with "wechat_auth_result"), the
 * access token ("wechat_access_token_result"), the account info ("wechat_user_info_result"), and
 * finally the sign-in to the app server with the union id, answered by a SimpleTextHolder event.
 */
public class WechatApiWrapper {

    private static final String TAG = "WechatApiWrapper";
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    private static final String APP_SECRET = "YOUR_WECHAT_APP_SECRET";

    private static WechatApiWrapper instance;
    private static IWXAPI api;

    private WechatApiWrapper() {
    }

    public static synchronized WechatApiWrapper getInstance() {
        if (instance == null) {
            instance = new WechatApiWrapper();
        }
        return instance;
    }

    static synchronized IWXAPI getWxApi() {
        if (api == null) {
            api = WXAPIFactory.createWXAPI(WxHealthApp.getAppContext(), APP_ID, true);
            api.registerApp(APP_ID);
        }
        return api;
    }

    public static boolean isWechatInstalled() {
        return getWxApi().isWXAppInstalled();
    }

    /**
     * Asks WeChat to authorise the sign-in; WeChat answers through WXEntryActivity.
     */
    public static void requestWechatLogin() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wxhealth_login";
        getWxApi().sendReq(req);
    }

    /**
     * Trades the auth code for an access token; an empty token in the broadcast means it failed.
     */
    public void requestAccessToken() {
        final String code = WechatCredentials.authCode;
        new Thread(() -> {
            String token = "";
            try {
                WechatOAuth.Token result = WechatOAuth.accessToken(APP_ID, APP_SECRET, code);
                WechatCredentials.accessToken = result.accessToken;
                WechatCredentials.openId = result.openId;
                token = result.accessToken;
            } catch (IOException e) {
                AppLogger.errorTag(TAG, "requestAccessToken: " + e.getMessage());
            }
            Intent intent = new Intent("wechat_access_token_result");
            intent.putExtra("wechat_access_token", token);
            sendLocal(intent);
        }).start();
    }

    /**
     * Reads the WeChat user's union id and nickname with the access token.
     */
    public void fetchAccountInfo() {
        final String accessToken = WechatCredentials.accessToken;
        final String openId = WechatCredentials.openId;
        new Thread(() -> {
            Intent intent = new Intent("wechat_user_info_result");
            try {
                WechatOAuth.UserInfo userInfo = WechatOAuth.userInfo(accessToken, openId);
                WechatCredentials.unionId = userInfo.unionId;
                intent.putExtra("wechat_union_id", userInfo.unionId);
                intent.putExtra("wechat_nickname", userInfo.nickname);
            } catch (IOException e) {
                AppLogger.errorTag(TAG, "fetchAccountInfo: " + e.getMessage());
            }
            sendLocal(intent);
        }).start();
    }

    /**
     * Signs in to the app server with the union id; phone and code bind a phone on the second try.
     * On success the account is stored as the password sign-in stores it.
     */
    public void loginInBackground(String phone, String code) {
        Log.d(TAG, "loginInBackground() called with: phone = [" + phone + "]");
        ApiService apiService = RetrofitClient.getInstance().create(ApiService.class);
        apiService.loginByWechat(DevicePrefs.getInstance().getJiguangPushRegistrationId(),
                WechatCredentials.unionId, phone, code)
                .subscribeOn(Schedulers.io())
                .subscribe(response -> {
                    String result;
                    switch (response.getResultCode()) {
                        case ErrorCode.ERROR_SUCCESS:
                            LoginResponseData data = new Gson().fromJson(response.getData(), LoginResponseData.class);
                            ResponseAccount account = data.getAccount();
                            AccountPrefs accountPrefs = AccountPrefs.getInstance();
                            accountPrefs.setAccountId(account.getAccountId());
                            accountPrefs.setAccountType(account.getAccountType());
                            accountPrefs.setAccountName(account.getAccountName());
                            accountPrefs.setAccountPhoneNumber(account.getPhoneNumber());
                            accountPrefs.setAccountEmailAddress(account.getEmail());
                            result = "success";
                            break;
                        case ErrorCode.ERROR_SESSION_ACCOUNT_DOES_NOT_BIND_PHONE_NUMBER:
                            result = "phone has not been bond";
                            break;
                        case ErrorCode.ERROR_SESSION_ACCOUNT_VERIFICATION_CODE_NOT_EXIST:
                            result = "phone has no verify code";
                            break;
                        case ErrorCode.ERROR_SESSION_ACCOUNT_VERIFICATION_CODE_MISMATCH:
                            result = "verify code is not correct";
                            break;
                        default:
                            result = "failed";
                            break;
                    }
                    EventBus.getDefault().post(new SimpleTextHolder(result));
                }, throwable -> {
                    AppLogger.errorTag(TAG, "loginInBackground: " + Log.getStackTraceString(throwable));
                    EventBus.getDefault().post(new SimpleTextHolder("failed"));
                });
    }

    /**
     * Sent to this app only, matching the not-exported receiver of the sign-in screen.
     */
    static void sendLocal(Intent intent) {
        Context context = WxHealthApp.getAppContext();
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
