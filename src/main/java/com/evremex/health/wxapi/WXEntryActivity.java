package com.evremex.health.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * WeChat calls back this activity (the SDK's <package>.wxapi.WXEntryActivity convention) with the
 * result of the auth request. It hands the auth code and error code on as the
 * "wechat_auth_result" broadcast and closes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!WechatApiWrapper.getWxApi().handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (!WechatApiWrapper.getWxApi().handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            Intent intent = new Intent("wechat_auth_result");
            intent.putExtra("wechat_auth_code", ((SendAuth.Resp) resp).code);
            intent.putExtra("wechat_error_code", resp.errCode);
            WechatApiWrapper.sendLocal(intent);
        }
        finish();
    }
}
