// Stand-in for the WeChat open SDK's IWXAPI (not WeChat's code): each call hands WeChat
// (package com.tencent.mm) an Intent that carries the app id and what was sent.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

    boolean registerApp(String appId);

    boolean sendReq(SendMessageToWX.Req req);

    boolean sendResp(GetMessageFromWX.Resp resp);

    boolean openWXApp();
}
