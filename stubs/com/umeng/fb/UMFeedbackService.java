// Stand-in for the Umeng feedback SDK (com.umeng.fb). It opens the feedback screen
// (FeedbackActivity) and holds the listener and the contact and remark maps that screen sends
// with the text. There is no feedback server: a sent feedback is only written to the Android log.
package com.umeng.fb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.umeng.fb.util.FeedBackListener;

import java.util.Map;

public class UMFeedbackService {
    static FeedBackListener listener;
    static Map<String, String> contactMap;
    static Map<String, String> remarkMap;

    public static void enableNewReplyNotification(Context context, NotificationType type) {
        // No-op: there is no reply server, so no replies can arrive.
    }

    public static void setGoBackButtonVisible() {
        // No-op: the feedback screen is the app's own layout, which has no SDK back button.
    }

    public static void openUmengFeedbackSDK(Context context) {
        Intent intent = new Intent(context, FeedbackActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void setFeedBackListener(FeedBackListener feedBackListener) {
        listener = feedBackListener;
    }

    public static void setContactMap(Map<String, String> contact) {
        contactMap = contact;
    }

    public static void setRemarkMap(Map<String, String> remark) {
        remarkMap = remark;
    }
}
