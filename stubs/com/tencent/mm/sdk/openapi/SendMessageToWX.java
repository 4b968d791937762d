// Stand-in for the WeChat open SDK's SendMessageToWX (not WeChat's code).
package com.tencent.mm.sdk.openapi;

public final class SendMessageToWX {

    public static class Req {
        /** A chat is 0. */
        public static final int WXSceneTimeline = 1;

        public String transaction;
        public WXMediaMessage message;
        public int scene;
    }
}
