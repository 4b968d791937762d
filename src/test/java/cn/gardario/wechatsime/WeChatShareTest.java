/*
 * Robolectric tests that click share controls on the main screen and the settings guide and check
 * the Intent each click starts. click builds a fresh activity, clicks one view, checks whether the
 * activity is finishing and returns the next Intent it started. assertWebpage then checks a WeChat
 * send request for a webpage, and assertShareChooser checks a system chooser around a plain-text
 * send. The timeline and chat shares must close their screen, and the chooser shares must not.
 */
package cn.gardario.wechatsime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeChatShareTest {
    private static final String MAIN_URL = "http://www.voiceapp.example/download/";
    private static final String SETTINGS_URL = "http://www.vendor.example/products/app/";

    /**
     * setup() takes the activity through create, start and resume so the view exists before the
     * click. The returned Intent is the one recorded by Robolectric's shadow. It is null when
     * nothing was started, which makes the assert helpers fail with a NullPointerException.
     */
    private static Intent click(Class<? extends Activity> cls, int id, boolean closes) {
        Activity a = Robolectric.buildActivity(cls).setup().get();
        a.findViewById(id).performClick();
        assertEquals(closes, a.isFinishing());
        return shadowOf(a).getNextStartedActivity();
    }

    private static void assertWebpage(Intent req, String url, int scene, String title) {
        assertEquals("com.tencent.mm.sdk.openapi.SEND_REQ", req.getAction());
        assertEquals("com.tencent.mm", req.getPackage());
        assertEquals("YOUR_WECHAT_APP_ID", req.getStringExtra("appId"));
        assertEquals("webpage", req.getStringExtra("kind"));
        assertEquals(url, req.getStringExtra("url"));
        // Scene 1 is what the timeline buttons must send and 0 is what the chat button must send.
        // The default of -1 makes a missing extra fail.
        assertEquals(scene, req.getIntExtra("scene", -1));
        assertEquals(title, req.getStringExtra("title"));
        assertTrue(req.getStringExtra("description").contains("每分钟输入100"));
        assertTrue(req.getStringExtra("transaction").startsWith("webpage"));
        assertTrue(req.getIntExtra("thumbSize", 0) > 0);
    }

    private static void assertShareChooser(Intent chooser, String url) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("分享软件", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("下载地址:" + url));
    }

    @Test
    public void mainScreenSharesTheDownloadPageToTheTimelineAndCloses() {
        assertWebpage(click(AppMainNewActivity.class, R.id.wxTimeline_item, true), MAIN_URL, 1,
                "分享给你一个非常好用的微信工具");
    }

    @Test
    public void settingsShareToTheTimelineAndToAChat() {
        String title = "分享给你一个微信聊天利器！";
        assertWebpage(click(GuideSettingActivity.class, R.id.guide_setting_share_to_timeline_layout, true),
                SETTINGS_URL, 1, title);
        assertWebpage(click(GuideSettingActivity.class, R.id.guide_setting_share_to_weixin_layout, true),
                SETTINGS_URL, 0, title);
    }

    @Test
    public void shareSoftOffersAChooserWithTheDownloadAddress() {
        assertShareChooser(click(AppMainNewActivity.class, R.id.share_item, false), MAIN_URL);
        assertShareChooser(click(GuideSettingActivity.class, R.id.guide_setting_soft_layout, false),
                SETTINGS_URL);
    }
}
