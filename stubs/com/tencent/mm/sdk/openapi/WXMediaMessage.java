// Stand-in for the WeChat open SDK's WXMediaMessage (not WeChat's code).
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
    public Object mediaObject;
    public String title;
    public String description;
    public byte[] thumbData;

    public WXMediaMessage(Object mediaObject) {
        this.mediaObject = mediaObject;
    }
}
