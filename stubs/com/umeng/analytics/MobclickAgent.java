// Stand-in for the Umeng analytics SDK (com.umeng.analytics). Nothing is sent anywhere: each call
// is only written to the Android log under the tag "MobclickAgent".
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public static void onEvent(Context context, String eventId) {
        Log.i(TAG, "onEvent: " + eventId);
    }

    public static void onResume(Context context) {
        Log.i(TAG, "onResume: " + context.getClass().getName());
    }

    public static void onPause(Context context) {
        Log.i(TAG, "onPause: " + context.getClass().getName());
    }
}
