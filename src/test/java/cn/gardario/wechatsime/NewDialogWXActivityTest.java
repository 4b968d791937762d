/*
 * Robolectric tests of NewDialogWXActivity, the voice input screen that answers a WeChat request.
 * They cover recognition, automatic sending, settings, errors, lifecycle and the uploads the
 * screen makes to the server. Each test starts the screen with transaction tx1 through an
 * ActivityController. It advances the main looper clock with idle for delayed work and uses
 * TestSupport.waitUntil while recording and edit threads run. Results are read from the edit box,
 * button visibility and backgrounds, the intents the screen started and the form bodies the local
 * server recorded.
 */
package cn.gardario.wechatsime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tencent.mm.sdk.openapi.GetMessageFromWX;

import java.net.URLDecoder;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewDialogWXActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private TestSupport.Server server;
    private NewDialogWXActivity activity;
    /**
     * Kept so a test can drive lifecycle steps such as pause and stop after setup.
     */
    private ActivityController<NewDialogWXActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = new TestSupport.Server();
        TestSupport.feedSpeech(0);
    }

    @After
    public void tearDown() {
        server.close();
        // Only some tests set this property; clearing it keeps a later test from checking for
        // updates against a closed server.
        System.clearProperty("umeng.update.url");
    }

    private void start() {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        Intent intent = new Intent().putExtra(GetMessageFromWX.TRANSACTION, "tx1");
        controller = Robolectric.buildActivity(NewDialogWXActivity.class, intent).setup();
        activity = controller.get();
    }

    private void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task that falls due; idle(0) runs
        // only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
    }

    private boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    private EditText edit() {
        return (EditText) view(R.id.newedtext);
    }

    private String text() {
        return edit().getText().toString();
    }

    private String hint() {
        return String.valueOf(edit().getHint());
    }

    private int background(int id) {
        // The resource id that the view's current background drawable was created from, used to
        // tell which image a view shows.
        return shadowOf(view(id).getBackground()).getCreatedFromResId();
    }

    private void waitForVoice() {
        TestSupport.waitUntil(() -> background(R.id.micimg) == R.drawable.l7);
    }

    /**
     * Runs one recording whose 300 ms of tone is recognised as answer and returns once the box
     * holds it. Each call builds a new activity and replaces the fields.
     */
    private void listen(String answer) {
        server.answer("/asr", 200, answer, "r1");
        TestSupport.feedSpeech(300);
        start();
        // Lets work that the screen posted with a delay during setup run before the wait for text.
        idle(300);
        TestSupport.waitUntil(() -> text().equals(answer));
    }

    private Intent next() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private void assertReply(String key, String value) {
        Intent reply = next();
        assertEquals("com.tencent.mm.sdk.openapi.SEND_RESP", reply.getAction());
        assertEquals("tx1", reply.getStringExtra("transaction"));
        assertEquals(value, reply.getStringExtra(key));
        assertTrue(activity.isFinishing());
    }

    private Map<String, String> form(String path) throws Exception {
        TestSupport.waitUntil(() -> server.last(path) != null);
        Map<String, String> params = new HashMap<>();
        // Splits the urlencoded body on & and at the first =, decoding values (not keys) as UTF-8
        // with + as a space. Every pair must hold an =, and a repeated key keeps its last value.
        for (String pair : server.last(path).text().split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
        }
        return params;
    }

    private void joinEditThreads() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof NewDialogWXActivity.MyEditThread) {
                t.join();
            }
        }
        idle(0);
    }

    @Test
    public void spokenTextGoesBackToWeChatAndItsRequestIdsToTheServer() throws Exception {
        server.answer("/asr", 200, "你好", "r1");
        TestSupport.feedSpeech(30000);
        start();
        idle(300);
        waitForVoice();
        click(R.id.endBtn);
        TestSupport.waitUntil(() -> shown(R.id.sendBtn));
        assertEquals("你好", text());
        assertEquals("您可以点击麦克风继续说话哦",
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        // After the first result the first flag is stored as false, and the single toast counted
        // below shows the hint toast appears only once.
        assertFalse(activity.getSharedPreferences("prefs", 0).getBoolean("first", true));

        server.answer("/asr", 200, "我说", "r2");
        TestSupport.feedSpeech(300);
        // With the cursor at the start, the second result 我说 is inserted before 你好 rather than
        // appended, giving 我说你好.
        edit().setSelection(0);
        click(R.id.micimg);
        TestSupport.waitUntil(() -> shown(R.id.sendBtn));
        assertEquals("我说你好", text());
        assertEquals(1, ShadowToast.shownToastCount());

        click(R.id.sendBtn);
        assertReply("text", "我说你好");
        Map<String, String> upload = form("/asrtext");
        // The upload joins the request ids of both recordings with a comma, in recording order.
        assertEquals("r1,r2", upload.get("uscid"));
        assertEquals("YOUR_USC_APP_KEY", upload.get("appkey"));
        assertEquals("我说你好", upload.get("value"));
    }

    @Test
    public void autoSendFromSettingsRepliesBySelfWithSmileCodes() throws Exception {
        start();
        idle(300);
        // Opens settings, switches automatic sending on and turns on smile codes; both are stored
        // immediately.
        click(R.id.settimg);
        click(R.id.autosend_item_image);
        click(R.id.use_smile_char_btn);
        assertEquals("on", Constants.loadAutoSendFlag(app));
        assertEquals(1, Constants.getIntFromSP(app, "USE_SMILE_CHAR"));

        server.answer("/asr", 200, "我微笑了", "r1");
        TestSupport.feedSpeech(300);
        click(R.id.settimg2);
        // Returning from settings starts listening only after 1500 ms, as the settings test below
        // pins down.
        idle(1500);
        TestSupport.waitUntil(() -> text().equals("我微笑了"));
        assertFalse(activity.isFinishing());
        TestSupport.waitUntil(activity::isFinishing);
        // The reply and the upload carry the text with the / code inserted, while the box keeps
        // the plain result.
        assertReply("text", "我/微笑了");
        assertEquals("我/微笑了", form("/asrtext").get("value"));
    }

    @Test
    public void autoSendHoldsBackWhenTheBoxIsTouchedClearedOrCancelPressed() throws Exception {
        Constants.saveAutoSendFlag(app, "on");
        // Each listen builds a new screen, so the three rounds below are separate screens that
        // share saved preferences, the server and the microphone source.
        listen("你好");
        edit().requestFocus();
        // Touching the box after the result holds the automatic reply back; joining the edit
        // threads makes sure it had its chance to be sent.
        joinEditThreads();
        assertTrue(shown(R.id.sendBtn));
        assertFalse(activity.isFinishing());

        listen("你好");
        click(R.id.cancleBtn);
        assertTrue(activity.isFinishing());
        joinEditThreads();
        assertNull(next());

        listen("你好");
        TestSupport.waitUntil(() -> shown(R.id.delete_context));
        click(R.id.delete_context);
        joinEditThreads();
        assertNull(next());
        // The microphone's tone was used up by the last round, so the restarted recording hears
        // only silence and ends with the no-talk hint.
        click(R.id.restartBtn);
        TestSupport.waitUntil(() -> shown(R.id.restartBtn));
        assertEquals(app.getString(R.string.app_noTalk), hint());
        joinEditThreads();
        assertNull(next());
    }

    @Test
    public void homeWhileListeningStopsRecordingAndGivesTheRingerBack() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        TestSupport.feedSpeech(3600000);
        start();
        idle(300);
        waitForVoice();
        // The ringer is silent while recording, and stopping the screen must restore normal mode.
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        controller.pause().stop();
        assertTrue(activity.isFinishing());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        // The recording thread named asr-session must end once the screen stops.
        TestSupport.waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.isAlive() && t.getName().equals("asr-session")));
    }

    @Test
    public void serverErrorAndSilenceOfferRestart() throws Exception {
        server.answer("/asr", 500, "", null);
        TestSupport.feedSpeech(30000);
        start();
        idle(300);
        waitForVoice();
        click(R.id.micimg);
        TestSupport.waitUntil(() -> shown(R.id.restartBtn));
        assertEquals(app.getString(R.string.app_errorNetwork), hint());
        // The failed recognition is also reported to /asrerror with error code -1.
        assertEquals("-1", form("/asrerror").get("error_code"));

        TestSupport.feedSpeech(0);
        click(R.id.restartBtn);
        // Restart hides the button at once; it comes back when the silent round ends.
        assertFalse(shown(R.id.restartBtn));
        TestSupport.waitUntil(() -> shown(R.id.restartBtn));
        assertEquals(app.getString(R.string.app_noTalk), hint());

        click(R.id.netWorkBtn);
        assertEquals("android.settings.WIFI_SETTINGS", next().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutNetworkRestartIsOfferedAndBackClosesWithoutReply() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        TestSupport.feedSpeech(60000);
        start();
        idle(300);
        TestSupport.waitUntil(() -> shown(R.id.restartBtn));
        assertEquals(app.getString(R.string.app_errorNetwork), hint());
        // Offline, the microphone image stays visible while endBtn is hidden, and back then closes
        // the screen without a reply.
        assertTrue(shown(R.id.micimg));
        assertFalse(shown(R.id.endBtn));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertNull(next());
    }

    @Test
    public void emptyBoxIsNotSentAndDeleteClearsTheBox() {
        listen("你好");
        edit().setText("");
        click(R.id.sendBtn);
        // An empty box is not replied to; the screen goes back to the restart state instead.
        assertEquals(app.getString(R.string.app_noTalk), hint());
        assertTrue(shown(R.id.restartBtn));
        assertFalse(shown(R.id.sendBtn));

        edit().setText("嗯嗯");
        click(R.id.delete_context);
        assertEquals("", text());
        assertEquals(app.getString(R.string.delete_context), hint());
        assertFalse(shown(R.id.delete_context));
    }

    @Test
    public void settingsViewKeepsTheTextAndTurnsBackWithNewerWeChat() {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.versionCode = 254;
        shadowOf(app.getPackageManager()).installPackage(weChat);
        server.answer("/asr", 200, "你好", "r1");
        TestSupport.feedSpeech(30000);
        start();
        idle(300);
        // With a WeChat package of version code 254 installed, the cancel button uses
        // newok_selector.
        assertEquals(R.drawable.newok_selector, background(R.id.cancleBtn));
        waitForVoice();
        click(R.id.settimg);
        // Settings replace the content view, so mainview is no longer found.
        assertNull(view(R.id.mainview));
        click(R.id.settimg2);
        // Listening resumes exactly 1500 ms after leaving settings: at 1499 ms endBtn is still
        // hidden, and one millisecond later it shows.
        idle(1499);
        assertFalse(shown(R.id.endBtn));
        idle(1);
        assertTrue(shown(R.id.endBtn));
        waitForVoice();
        click(R.id.endBtn);
        TestSupport.waitUntil(() -> shown(R.id.sendBtn));

        click(R.id.settimg);
        // Leaving settings after a finished result keeps the text and the send state instead of
        // starting a new recording.
        click(R.id.settimg2);
        assertEquals("你好", text());
        assertTrue(shown(R.id.sendBtn));
        assertEquals(R.drawable.newok_selector, background(R.id.cancleBtn));

        click(R.id.settimg);
        click(R.id.start_plug_activity);
        assertEquals(AppMainNewActivity.class.getName(), next().getComponent().getClassName());
        click(R.id.share_item_sett);
        assertReply("url", "http://www.vendor.example/products/app/");
    }

    @Test
    public void contactAndAppNamesReachTheServerAndAreKeptForTheNextStart() {
        // The contacts cursor has one row, every string column of which is the same name; close
        // does nothing.
        shadowOf(app.getContentResolver()).setCursor(ContactsContract.Contacts.CONTENT_URI, new BaseCursor() {
            private int row = -1;

            @Override
            public boolean moveToNext() {
                // row starts at -1, so the first call moves to row 0 and returns true and the
                // second returns false.
                return ++row < 1;
            }

            @Override
            public String getString(int column) {
                return "张三";
            }

            @Override
            public void close() {
            }
        });
        start();
        TestSupport.waitUntil(() -> server.last("/words") != null);
        // Each line of the /words upload is a code, a tab and a name: the contact carries code 1
        // and the app's own label code 2.
        assertTrue(server.last("/words").text().startsWith("1\t张三\n"));
        assertTrue(server.last("/words").text().contains("2\t语音输入\n"));

        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.example.maps";
        maps.applicationInfo = new ApplicationInfo();
        maps.applicationInfo.packageName = maps.packageName;
        maps.applicationInfo.nonLocalizedLabel = "地图";
        shadowOf(app.getPackageManager()).installPackage(maps);
        // Clearing the recorded requests makes last return only the upload from the second start.
        server.requests.clear();
        start();
        TestSupport.waitUntil(() -> server.last("/words") != null);
        assertTrue(server.last("/words").text().startsWith("1\t张三\n"));
        assertTrue(server.last("/words").text().contains("2\t语音输入\n"));
        // The app installed in between is missing from the second upload, so the list gathered at
        // the first start is sent again.
        assertFalse(server.last("/words").text().contains("地图"));
    }

    @Test
    public void launchShowsTheUpdateDialogWhenANewerVersionExists() {
        server.answer("/update", 200, "versionCode=2\nversionName=2.0\n", null);
        // Points the update check at the local server; tearDown clears it again.
        System.setProperty("umeng.update.url", server.url() + "/update");
        start();
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("发现新版本 2.0",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
