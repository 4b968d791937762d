// Stand-in for the WeChat open SDK's WXTextObject (not WeChat's code).
package com.tencent.mm.sdk.openapi;

public class WXTextObject {
    public String text;
}
