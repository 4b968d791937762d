/*
 * Robolectric tests of the update check and feedback flows reached from the main, voice and
 * settings screens. Update checks read a properties text from umeng.update.url, which setUp points
 * at the local server. settle waits for the thread named UmengUpdateAgent to end and then delivers
 * its result on the main looper, where it shows a dialog titled with the new version or a toast.
 * Feedback is checked through the last message logged under the UMFeedbackService tag, and events
 * through the MobclickAgent tag.
 */
package cn.gardario.wechatsime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.fb.FeedbackActivity;
import com.umeng.fb.UMFeedbackService;
import com.umeng.update.UmengUpdateAgent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateFeedbackTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private TestSupport.Server server;

    @Before
    public void setUp() throws Exception {
        server = new TestSupport.Server();
        System.setProperty("umeng.update.url", server.url() + "/update");
        // These settings are static, so each test resets the listener, auto-popup and network
        // choices whatever an earlier test left.
        UmengUpdateAgent.setUpdateListener(null);
        UmengUpdateAgent.setUpdateAutoPopup(true);
        UmengUpdateAgent.setUpdateOnlyWifi(false);
        UMFeedbackService.setFeedBackListener(null);
        UMFeedbackService.setContactMap(null);
        UMFeedbackService.setRemarkMap(null);
    }

    @After
    public void tearDown() {
        server.close();
        System.clearProperty("umeng.update.url");
    }

    private static <T extends Activity> T start(Class<T> cls) {
        T a = Robolectric.buildActivity(cls).setup().get();
        // Settling here lets any update check started at launch finish before the test inspects
        // dialogs.
        settle();
        return a;
    }

    private static String version(int code) {
        // For example, version(2) gives versionCode=2 and versionName=2.0, shown in the dialog
        // title as 2.0.
        return "versionCode=" + code + "\nversionName=" + code + ".0\nnotes=识别更准确\n";
    }

    private void answer(int code) {
        server.answer("/update", 200, version(code), null);
    }

    /** Runs the update checks now under way until their results have reached the screens. */
    private static void settle() {
        // The first idle runs posted work that may start a check. The wait ends when no thread of
        // that name is alive, and the second idle delivers the result it posted.
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("UmengUpdateAgent")));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String check(Activity screen, int id) {
        screen.findViewById(id).performClick();
        settle();
        Toast toast = ShadowToast.getLatestToast();
        // The toast may carry its own TextView or plain text, and both give the shown string.
        return toast.getView() instanceof TextView ? ((TextView) toast.getView()).getText().toString()
                : ShadowToast.getTextOfLatestToast();
    }

    private static String dialogTitle(int index, Activity owner) {
        Dialog dialog = ShadowDialog.getShownDialogs().get(index);
        // The dialog's context wraps the screen, so comparing its base context checks which screen
        // showed it.
        assertSame(owner, ((ContextWrapper) dialog.getContext()).getBaseContext());
        return shadowOf(dialog).getTitle().toString();
    }

    private static void dropNetwork(Activity screen) {
        shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }

    @Test
    public void launchCheckShowsOneDialogOnlyForANewerVersion() {
        answer(1);
        start(AppMainNewActivity.class);
        // Version 1 brings no dialog; with version 2 each launched screen shows its own, kept in
        // launch order.
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        answer(2);
        AppMainNewActivity main = start(AppMainNewActivity.class);
        NewDialogUSCDemoActivity voice = start(NewDialogUSCDemoActivity.class);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals("发现新版本 2.0", dialogTitle(0, main));
        assertEquals("发现新版本 2.0", dialogTitle(1, voice));
    }

    @Test
    public void mainUpdateItemTellsEveryResult() {
        AppMainNewActivity main = start(AppMainNewActivity.class);
        answer(2);
        main.findViewById(R.id.update_item).performClick();
        settle();
        assertEquals("发现新版本 2.0", dialogTitle(0, main));
        answer(1);
        assertEquals("当前已是最新版本", check(main, R.id.update_item));
        // A 500 status is reported as a timeout even though the body names a newer version.
        server.answer("/update", 500, version(2), null);
        assertEquals("网络连接超时", check(main, R.id.update_item));
        dropNetwork(main);
        assertEquals("没有网络连接", check(main, R.id.update_item));
    }

    @Test
    public void settingsUpdateTellsEveryResultOnAnyNetwork() throws Exception {
        File answer = tmp.newFile("update.properties");
        // The file is still empty when the screen launches, so the first dialog comes from the
        // click below.
        System.setProperty("umeng.update.url", answer.toURI().toString());
        GuideSettingActivity settings = start(GuideSettingActivity.class);
        Files.write(answer.toPath(), version(2).getBytes(StandardCharsets.UTF_8));
        settings.findViewById(R.id.guide_setting_update_layout).performClick();
        settle();
        assertEquals("发现新版本 2.0", dialogTitle(0, settings));
        Files.write(answer.toPath(), version(1).getBytes(StandardCharsets.UTF_8));
        // Wifi-only is switched on, yet this item still reports up to date and timeout while a
        // network exists, and gives the wifi message only once the network is gone.
        UmengUpdateAgent.setUpdateOnlyWifi(true);
        assertEquals("当前已是最新版本", check(settings, R.id.guide_setting_update_layout));
        // Without the property the check fails, which this item reports as a timeout.
        System.clearProperty("umeng.update.url");
        assertEquals("网络连接超时", check(settings, R.id.guide_setting_update_layout));
        dropNetwork(settings);
        assertEquals("没有wifi连接,只在wifi下更新", check(settings, R.id.guide_setting_update_layout));
    }

    private static String submitFeedback(Activity screen, int item, int type) {
        screen.findViewById(item).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), started.getComponent().getClassName());
        // The started intent is passed on, so FeedbackActivity gets whatever extras the screen put
        // in it.
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, started).setup().get();
        ((Spinner) feedback.findViewById(R.id.feed_type)).setSelection(type);
        feedback.findViewById(R.id.umeng_fb_submit).performClick();
        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("UMFeedbackService");
        // The last message under the tag is the feedback just sent; earlier ones in the same test
        // stay in the log.
        return sent.get(sent.size() - 1).msg;
    }

    private static String lastEvent() {
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("MobclickAgent");
        return events.get(events.size() - 1).msg;
    }

    @Test
    public void mainFeedbackSendsTheTypeAsContact() {
        String sent = submitFeedback(start(AppMainNewActivity.class), R.id.feebback_item, 1);
        // Spinner position 1 is sent in the contact map under feed_name.
        assertTrue(sent, sent.contains("contact={feed_name=识别率很准确}"));
    }

    @Test
    public void settingsFeedbackSendsTheTypeAsRemarkWithItsEvent() {
        GuideSettingActivity settings = start(GuideSettingActivity.class);
        String sent = submitFeedback(settings, R.id.guide_setting_feedback_layout, 0);
        // Position 0 goes into the remark map instead, and each type logs its own event.
        assertTrue(sent, sent.contains("remark={反馈选项=无}"));
        assertEquals("onEvent: WXFeedBack", lastEvent());
        sent = submitFeedback(settings, R.id.guide_setting_feedback_layout, 1);
        assertTrue(sent, sent.contains("remark={反馈选项=识别率很准确}"));
        assertEquals("onEvent: WXFeedBackRecgCorrect", lastEvent());
    }
}
