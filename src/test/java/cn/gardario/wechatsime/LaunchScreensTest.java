/*
 * Robolectric tests of the app's navigation. Each test starts an activity, triggers a click, key
 * or broadcast, then checks which activity was started next, whether the screen finished, the
 * first-run preference and the WeChat register broadcast. clickTarget both clicks and reads the
 * started activity. Each read takes that intent off Robolectric's queue, so a later read sees the
 * next one.
 */
package cn.gardario.wechatsime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class LaunchScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static <T extends Activity> T start(Class<T> cls) {
        // setup drives the activity through create, start and resume, so anything done in those
        // steps has already run.
        return Robolectric.buildActivity(cls).setup().get();
    }

    private static String clickTarget(Activity a, int id) {
        // An id of 0 means no click, for screens that start another activity on their own while
        // being set up.
        if (id != 0) {
            a.findViewById(id).performClick();
        }
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    private static void assertClosesOnBack(Class<? extends Activity> cls) {
        Activity a = start(cls);
        // onKeyDown is called directly with a back key-down event rather than going through the
        // window.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
    }

    private void assertLastRegistered() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the most recent broadcast is checked, so earlier broadcasts sent by the app don't
        // matter.
        Intent reg = sent.get(sent.size() - 1);
        assertEquals("com.tencent.mm.sdk.openapi.REGISTER", reg.getAction());
        assertEquals("YOUR_WECHAT_APP_ID", reg.getStringExtra("appId"));
    }

    @Test
    public void firstLaunchShowsTheGuideAndLaterLaunchesTheMainScreen() {
        MainGuideActivity first = start(MainGuideActivity.class);
        // The first launch goes to the guide by itself, stores first as false in the prefs file
        // and registers with WeChat. The preference lasts within the test, so the second launch
        // goes to the main screen.
        assertEquals(GuideActivity.class.getName(), clickTarget(first, 0));
        assertTrue(first.isFinishing());
        assertFalse(app.getSharedPreferences("prefs", 0).getBoolean("first", true));
        assertLastRegistered();
        MainGuideActivity later = start(MainGuideActivity.class);
        assertEquals(AppMainNewActivity.class.getName(), clickTarget(later, 0));
        assertTrue(later.isFinishing());
    }

    @Test
    public void guideButtonLeadsOnToTheMainScreen() {
        GuideActivity guide = start(GuideActivity.class);
        assertEquals(AppMainNewActivity.class.getName(), clickTarget(guide, R.id.btn));
        assertTrue(guide.isFinishing());
    }

    @Test
    public void helpOpensFromTheMainScreenAndCloses() {
        AppMainNewActivity main = start(AppMainNewActivity.class);
        assertEquals(AppHelpNewActivity.class.getName(), clickTarget(main, R.id.tv_help));
        AppHelpNewActivity help = start(AppHelpNewActivity.class);
        help.findViewById(R.id.helpnew_btn_leftTop).performClick();
        assertTrue(help.isFinishing());
        assertClosesOnBack(AppHelpNewActivity.class);
    }

    @Test
    public void aboutShowsTheVersionAndCloses() {
        AppAboutActivity about = start(AppAboutActivity.class);
        assertEquals("当前版本:1.0", ((TextView) about.findViewById(R.id.version_tv)).getText().toString());
        about.findViewById(R.id.about_btn_leftTop).performClick();
        assertTrue(about.isFinishing());
        assertClosesOnBack(AppAboutActivity.class);
    }

    @Test
    public void goToWeChatOpensWeChatAndCloses() throws Exception {
        // A launcher activity is added for the WeChat package so the package manager can resolve a
        // launch for it when the main screen opens WeChat.
        ComponentName wx = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(wx);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(wx, filter);
        AppMainNewActivity main = start(AppMainNewActivity.class);
        assertEquals(wx.getClassName(), clickTarget(main, R.id.tv_gotowx));
        assertTrue(main.isFinishing());
    }

    @Test
    public void weChatRefreshRegistersTheApp() {
        int before = shadowOf(app).getBroadcastIntents().size();
        app.sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
        // Idling the main looper delivers the broadcast to receivers. before + 2 counts the test's
        // own broadcast plus the single register broadcast sent in response.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 2, shadowOf(app).getBroadcastIntents().size());
        assertLastRegistered();
    }

    @Test
    public void settingsBackReturnsToTheMainScreenAndAboutOpensAbout() {
        GuideSettingActivity settings = start(GuideSettingActivity.class);
        assertEquals(AppAboutActivity.class.getName(), clickTarget(settings, R.id.guide_setting_about_layout));
        // About opens on top and leaves settings running, while back starts the main screen and
        // finishes settings.
        assertFalse(settings.isFinishing());
        assertEquals(AppMainNewActivity.class.getName(), clickTarget(settings, R.id.guide_setting_back_layout));
        assertTrue(settings.isFinishing());
    }
}
