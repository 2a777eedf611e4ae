// Stand-in for the WeChat Open SDK's BaseResp (com.tencent.mm.opensdk), which is not served: the
// base of WeChat's answers; errCode 0 means success, -2 cancelled, -4 denied.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseResp {
    public int errCode;
}
