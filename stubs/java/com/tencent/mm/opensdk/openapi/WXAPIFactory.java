// Stand-in for the WeChat Open SDK's WXAPIFactory (com.tencent.mm.opensdk), which is not served,
// and for the WeChat app behind it. There is no WeChat app here: this stand-in plays it. It keeps
// one WeChat user for the device (a union id made once and kept in its own preferences), approves
// a sign-in request for that user at once, gets an auth code for it from the OAuth stand-in
// (com.tencent.wechat.oauth.WechatOAuth), and answers the way WeChat does, by starting the app's
// <package>.wxapi.WXEntryActivity with the answer in the intent.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.wechat.oauth.WechatOAuth;

import java.util.UUID;

public class WXAPIFactory {

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new StandInApi(context.getApplicationContext(), appId);
    }

    private static final class StandInApi implements IWXAPI {
        private static final String EXTRA_TYPE = "wechat_stand_in_type";
        private static final String EXTRA_ERR_CODE = "wechat_stand_in_err_code";
        private static final String EXTRA_CODE = "wechat_stand_in_code";
        private static final String EXTRA_STATE = "wechat_stand_in_state";
        private static final String TYPE_SEND_AUTH = "send_auth";

        private final Context context;
        private String appId;
        private boolean registered;

        StandInApi(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            if (appId == null || appId.isEmpty()) {
                return false;
            }
            this.appId = appId;
            registered = true;
            return true;
        }

        /**
         * The stand-in is the WeChat app, so it is there once the app has registered with it.
         */
        @Override
        public boolean isWXAppInstalled() {
            return registered;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (!registered || !(req instanceof SendAuth.Req)) {
                return false;
            }
            SendAuth.Req authReq = (SendAuth.Req) req;
            Intent intent = new Intent();
            intent.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(EXTRA_TYPE, TYPE_SEND_AUTH);
            intent.putExtra(EXTRA_STATE, authReq.state);
            if (authReq.scope == null || authReq.scope.isEmpty()) {
                intent.putExtra(EXTRA_ERR_CODE, -3);
            } else {
                intent.putExtra(EXTRA_ERR_CODE, 0);
                intent.putExtra(EXTRA_CODE, WechatOAuth.issueCode(appId, userUnionId()));
            }
            context.startActivity(intent);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || !TYPE_SEND_AUTH.equals(intent.getStringExtra(EXTRA_TYPE))) {
                return false;
            }
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, -3);
            resp.code = intent.getStringExtra(EXTRA_CODE);
            resp.state = intent.getStringExtra(EXTRA_STATE);
            handler.onResp(resp);
            return true;
        }

        private String userUnionId() {
            SharedPreferences prefs = context.getSharedPreferences("wechat_stand_in", Context.MODE_PRIVATE);
            String unionId = prefs.getString("union_id", null);
            if (unionId == null) {
                unionId = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("union_id", unionId).apply();
            }
            return unionId;
        }
    }
}
