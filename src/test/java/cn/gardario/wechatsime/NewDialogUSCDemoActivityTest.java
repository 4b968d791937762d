/*
 * Robolectric tests of NewDialogUSCDemoActivity, each running a full recording round against the
 * local server and the generated microphone input from TestSupport. Every test builds the screen
 * with transaction tx1 and lets the recording run on background threads while waitUntil pumps the
 * main looper. It then clicks or presses a key at a chosen point and checks the buttons, the edit
 * box text or hint, and whether a SEND_RESP reply was started. The length of the fed tone decides
 * whether a recording ends by itself after speech or keeps going until the test acts.
 */
package cn.gardario.wechatsime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.tencent.mm.sdk.openapi.GetMessageFromWX;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NewDialogUSCDemoActivityTest {
    private TestSupport.Server server;
    private NewDialogUSCDemoActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new TestSupport.Server();
        // By default every /asr upload is answered as 你好 with request id r1, and 300 ms of tone
        // followed by silence lets a recording end by itself.
        server.answer("/asr", 200, "你好", "r1");
        TestSupport.feedSpeech(300);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void start() {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        // The transaction id is what every reply must echo back, as assertReply checks.
        Intent intent = new Intent().putExtra(GetMessageFromWX.TRANSACTION, "tx1");
        activity = Robolectric.buildActivity(NewDialogUSCDemoActivity.class, intent).setup().get();
    }

    private View view(int id) {
        return activity.findViewById(id);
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

    private void assertReply(String key, String value) {
        // getNextStartedActivity removes the intent it returns, so each reply can be asserted only
        // once, and a later null means nothing more was started.
        Intent reply = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mm.sdk.openapi.SEND_RESP", reply.getAction());
        assertEquals("tx1", reply.getStringExtra("transaction"));
        assertEquals(value, reply.getStringExtra(key));
        assertTrue(activity.isFinishing());
    }

    private void waitForVoice() {
        // The microphone image switching to the m7 drawable is the point these tests wait for
        // before acting in the middle of a recording.
        TestSupport.waitUntil(() -> shadowOf(view(R.id.micimg).getBackground()).getCreatedFromResId()
                == R.drawable.m7);
    }

    private void joinEditThreads() throws InterruptedException {
        // getAllStackTraces lists only live threads, so this waits for every edit thread still
        // running and then runs what they posted. Asserting "no reply" before this point could
        // pass too early.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof NewDialogUSCDemoActivity.MyEditThread) {
                t.join();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void listensAtOnceAndRepliesBySelfASecondLater() {
        start();
        TestSupport.waitUntil(() -> text().equals("你好"));
        // Right after the text appears the screen is still open; the reply follows later without
        // any click.
        assertFalse(activity.isFinishing());
        TestSupport.waitUntil(activity::isFinishing);
        assertReply("text", "你好");
    }

    @Test
    public void touchedBoxGetsTheResultAppendedAndWaitsForSend() {
        // A 30 s tone keeps the recording going until endBtn is clicked.
        TestSupport.feedSpeech(30000);
        start();
        edit().requestFocus();
        // Focusing and typing before the result arrives makes the result get appended after 早 and
        // holds the reply back until sendBtn is clicked.
        edit().setText("早");
        waitForVoice();
        view(R.id.endBtn).performClick();
        assertFalse(view(R.id.endBtn).isEnabled());
        assertTrue(shown(R.id.newloadimg));
        TestSupport.waitUntil(() -> shown(R.id.sendBtn));
        assertEquals("早你好", text());
        view(R.id.sendBtn).performClick();
        assertReply("text", "早你好");
    }

    @Test
    public void cancelDuringTheWaitGivesEditModeAndNoReply() throws Exception {
        start();
        TestSupport.waitUntil(() -> text().equals("你好"));
        view(R.id.cancleBtn).performClick();
        // Cancel closes the screen at once, yet the edit thread still finishes and shows sendBtn,
        // and no reply intent is started.
        assertTrue(activity.isFinishing());
        joinEditThreads();
        assertTrue(shown(R.id.sendBtn));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backWhileListeningStopsRecordingAndSendsNothing() throws Exception {
        // An hour of tone means the recording can end only through the back key.
        TestSupport.feedSpeech(3600000);
        start();
        waitForVoice();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        TestSupport.waitUntil(() -> text().equals("你好"));
        joinEditThreads();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void serverErrorThenRestartListensAgain() {
        server.answer("/asr", 500, "", null);
        start();
        TestSupport.waitUntil(() -> shown(R.id.restartBtn));
        assertEquals("好像网络不给力哦", edit().getHint().toString());

        // From here the microphone hears only silence, so the restarted round ends with the
        // no-sound hint.
        TestSupport.feedSpeech(0);
        view(R.id.restartBtn).performClick();
        assertTrue(shown(R.id.endBtn) && view(R.id.endBtn).isEnabled());
        TestSupport.waitUntil(() -> shown(R.id.restartBtn));
        assertEquals("没有听到声音", edit().getHint().toString());
    }

    @Test
    public void shareWhileListeningRepliesWithTheWebpageOnly() throws Exception {
        TestSupport.feedSpeech(30000);
        start();
        waitForVoice();
        view(R.id.settimg).performClick();
        assertReply("url", "http://www.voiceinput.example/products/share/");
        // The recognition result still arrives after the share reply but must not start a second
        // reply.
        TestSupport.waitUntil(() -> text().equals("你好"));
        joinEditThreads();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withoutNetworkShareIsOffAndTheNetworkButtonOpensWifiSettings() {
        Context app = RuntimeEnvironment.getApplication();
        // A null active network makes the screen treat the device as offline from the start.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        start();
        TestSupport.waitUntil(() -> shown(R.id.restartBtn) && !view(R.id.endBtn).isEnabled());
        assertFalse(view(R.id.settimg).isEnabled());
        assertEquals("好像网络不给力哦", edit().getHint().toString());
        view(R.id.netWorkBtn).performClick();
        assertEquals("android.settings.WIFI_SETTINGS",
                shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }
}
