// Stand-in for the Umeng feedback SDK's feedback screen (com.umeng.fb). It shows the app's own
// layout umeng_fb_send_feedback; Submit lets the listener add its data, then "sends" the text with
// the contact and remark maps by writing them to the Android log (tag "UMFeedbackService"), and
// closes.
package com.umeng.fb;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;

public class FeedbackActivity extends Activity {
    private EditText content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getResources().getIdentifier("umeng_fb_send_feedback", "layout",
                getPackageName()));
        content = (EditText) findViewById(viewId("umeng_fb_content"));
        Button submit = (Button) findViewById(viewId("umeng_fb_submit"));
        submit.setOnClickListener(v -> submit());
    }

    private int viewId(String name) {
        return getResources().getIdentifier(name, "id", getPackageName());
    }

    private void submit() {
        if (UMFeedbackService.listener != null) {
            UMFeedbackService.listener.onSubmitFB(this);
        }
        Log.i("UMFeedbackService", "feedback sent: content=" + content.getText()
                + " contact=" + UMFeedbackService.contactMap
                + " remark=" + UMFeedbackService.remarkMap);
        finish();
    }
}
