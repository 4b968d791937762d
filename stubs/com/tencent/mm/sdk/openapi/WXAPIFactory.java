// Stand-in for the WeChat open SDK's WXAPIFactory (not WeChat's code): makes the IWXAPI that
// talks to WeChat through Intents for package com.tencent.mm.
package com.tencent.mm.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public final class WXAPIFactory {

    private static final String WECHAT_PACKAGE = "com.tencent.mm";
    private static final String ACTION_REGISTER = "com.tencent.mm.sdk.openapi.REGISTER";
    private static final String ACTION_SEND_REQ = "com.tencent.mm.sdk.openapi.SEND_REQ";
    private static final String ACTION_SEND_RESP = "com.tencent.mm.sdk.openapi.SEND_RESP";

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    /**
     * checkSignature is ignored here, whereas the WeChat SDK uses it to verify the installed
     * WeChat's signature before it talks to WeChat.
     */
    public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            private String id = appId;

            @Override
            public boolean registerApp(String appId) {
                id = appId;
                Intent intent = toWeChat(ACTION_REGISTER);
                context.sendBroadcast(intent);
                return true;
            }

            // There is no checkArgs step here, so a request whose message is null throws a
            // NullPointerException inside fields(), where the WeChat SDK's sendReq returns false
            // for arguments that fail its checks.
            @Override
            public boolean sendReq(SendMessageToWX.Req req) {
                Intent intent = toWeChat(ACTION_SEND_REQ);
                intent.putExtra("transaction", req.transaction);
                intent.putExtra("scene", req.scene);
                intent.putExtras(fields(req.message));
                return start(intent);
            }

            @Override
            public boolean sendResp(GetMessageFromWX.Resp resp) {
                Intent intent = toWeChat(ACTION_SEND_RESP);
                intent.putExtra("transaction", resp.transaction);
                intent.putExtras(fields(resp.message));
                return start(intent);
            }

            @Override
            public boolean openWXApp() {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(WECHAT_PACKAGE);
                return intent != null && start(intent);
            }

            private Intent toWeChat(String action) {
                Intent intent = new Intent(action);
                intent.setPackage(WECHAT_PACKAGE);
                intent.putExtra("appId", id);
                return intent;
            }

            private boolean start(Intent intent) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    return false;
                }
            }
        };
    }

    private static Bundle fields(WXMediaMessage msg) {
        Bundle b = new Bundle();
        b.putString("title", msg.title);
        b.putString("description", msg.description);
        b.putInt("thumbSize", msg.thumbData == null ? 0 : msg.thumbData.length);
        if (msg.mediaObject instanceof WXTextObject) {
            b.putString("kind", "text");
            b.putString("text", ((WXTextObject) msg.mediaObject).text);
        } else if (msg.mediaObject instanceof WXWebpageObject) {
            b.putString("kind", "webpage");
            b.putString("url", ((WXWebpageObject) msg.mediaObject).webpageUrl);
        }
        return b;
    }
}
