// Stand-in for the WeChat open SDK's WXWebpageObject (not WeChat's code).
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject {
    public String webpageUrl;
}
