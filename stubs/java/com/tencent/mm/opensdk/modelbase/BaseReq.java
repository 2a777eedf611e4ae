// Stand-in for the WeChat Open SDK's BaseReq (com.tencent.mm.opensdk), which is not served: the
// base of the requests the app sends to WeChat.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
}
