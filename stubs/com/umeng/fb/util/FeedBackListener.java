// Stand-in for the Umeng feedback SDK (com.umeng.fb): lets the app add its own data to a
// feedback. FeedbackActivity calls onSubmitFB(activity) when the user submits, before sending.
package com.umeng.fb.util;

import android.app.Activity;

import java.util.Map;

public interface FeedBackListener {
    void onSubmitFB(Activity activity);

    void onResetFB(Activity activity, Map<String, String> contactMap,
            Map<String, String> remarkMap);
}
