// Stand-in for the WeChat open SDK's GetMessageFromWX (not WeChat's code): WeChat opens the
// voice screen with a request whose transaction rides in the launch extras under TRANSACTION.
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public final class GetMessageFromWX {

    public static final String TRANSACTION = "wx_transaction";

    public static class Req {
        public String transaction;

        public Req(Bundle bundle) {
            if (bundle != null) {
                transaction = bundle.getString(TRANSACTION);
            }
        }
    }

    public static class Resp {
        public String transaction;
        public WXMediaMessage message;
    }
}
