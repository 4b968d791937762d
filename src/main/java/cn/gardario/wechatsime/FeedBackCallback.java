/*
 * On feedback submission, reads the label chosen in the submitting activity's feed_type spinner,
 * stores it in a remark map under one fixed key and hands that map to the feedback service. Five
 * known labels also send their own analytics event, and any other label sends none. The
 * constructor's activity is used only for analytics, the callback's activity only to find the
 * spinner, and onResetFB does nothing.
 */
package cn.gardario.wechatsime;

import android.app.Activity;
import android.widget.Spinner;

import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.UMFeedbackService;
import com.umeng.fb.util.FeedBackListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Puts the chosen feedback type into the feedback's remark map and records its analytics event.
 */
public class FeedBackCallback implements FeedBackListener {

    private final Activity context;

    public FeedBackCallback(Activity context) {
        this.context = context;
    }

    // Event ids depend on the exact spinner labels, so a change to the label strings silently
    // stops these events. The prompt entry is recorded as a fixed value instead of its label.
    public void onSubmitFB(Activity activity) {
        final Spinner feedName = (Spinner) activity
                .findViewById(R.id.feed_type);
        Map<String, String> remarkMap = new HashMap<String, String>();
        if (feedName.getSelectedItem().toString().equals("您感觉这个应用怎么样")) {
            remarkMap.put("反馈选项", "无");
        } else {
            remarkMap.put("反馈选项", feedName.getSelectedItem().toString());
        }
        // This chain is separate from the one above, so the prompt label gets its fixed remark and
        // no event.
        if (feedName.getSelectedItem().toString().equals("识别率很准确")) {
            MobclickAgent.onEvent(context,
                    "WXFeedBackRecgCorrect");
        } else if (feedName.getSelectedItem().toString()
                .equals("识别率有时不准确")) {
            MobclickAgent.onEvent(context,
                    "WXFBRecgCorrectLess");
        } else if (feedName.getSelectedItem().toString()
                .equals("识别率非常不准确")) {
            MobclickAgent.onEvent(context,
                    "WXFBRecgNotCorrect");
        } else if (feedName.getSelectedItem().toString().equals("不知道怎么用")) {
            MobclickAgent.onEvent(context,
                    "WXFBDontKnowHowTo");

        } else if (feedName.getSelectedItem().toString().equals("识别速度太慢")) {
            MobclickAgent.onEvent(context,
                    "WXFBTooSlow");
        }
        // A new map is built on each submission and passed through a static call, so each
        // submission hands over a map holding just its own selection.
        UMFeedbackService.setRemarkMap(remarkMap);
    }

    public void onResetFB(Activity activity,
            Map<String, String> messageMap, Map<String, String> remarkMap) {
    }
}
