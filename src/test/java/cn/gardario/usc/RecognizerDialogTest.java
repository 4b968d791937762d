/*
 * Robolectric tests of RecognizerDialog with the fake server: showing the dialog starts a session,
 * results and the end go to the listener, and errors keep the dialog up with a message. Dialog
 * state is read from private fields through reflection: the status text, volume image, say-again
 * button and volume bitmaps as declared in d, and current of the dialog's recognizer as declared
 * in g. The tests expect current to be null when recording is over or never began.
 */
package cn.gardario.usc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.gardario.a.d;
import cn.gardario.asr.g;
import cn.gardario.wechatsime.TestSupport;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecognizerDialogTest {
    private final List<String> events = new ArrayList<>();
    private SpeechError error;
    private TestSupport.Server server;
    private Activity activity;
    private RecognizerDialog dialog;

    @Before
    public void setUp() throws Exception {
        server = new TestSupport.Server();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void open() {
        dialog = new RecognizerDialog(activity, "KEY");
        dialog.setListener(new RecognizerDialogListener() {
            public void onResults(ArrayList<RecognizerResult> results, boolean isLast) {
                events.add(results.size() + results.get(0).text + isLast);
            }

            public void onEnd(SpeechError e) {
                error = e;
                events.add("end");
            }
        });
        dialog.show();
    }

    /**
     * getDeclaredField sees only fields declared on the given class itself, not inherited ones, so
     * the declaring class is passed in. A lookup failure becomes an AssertionError, so the test
     * fails with the cause.
     */
    private static Object get(Class<?> c, Object o, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private Object ui(String name) {
        return get(d.class, dialog, name);
    }

    private String status() {
        return ((TextView) ui("statusText")).getText().toString();
    }

    private Bitmap image() {
        return ((BitmapDrawable) ((ImageView) ui("volumnImage")).getDrawable()).getBitmap();
    }

    private Object session() {
        return get(g.class, get(RecognizerDialog.class, dialog, "recognizer"), "current");
    }

    @Test
    public void resultReachesListenerAndClosesDialog() {
        server.answer("/asr", 200, "你好", null);
        TestSupport.feedSpeech(500);
        open();
        TestSupport.waitUntil(() -> events.contains("end"));
        // The listener gets one result in the list, with its text and isLast true, then end, and
        // success closes the dialog.
        assertEquals(Arrays.asList("1你好true", "end"), events);
        assertNull(error);
        assertFalse(dialog.isShowing());
        assertEquals("appkey=KEY", server.last("/asr").query);
    }

    @Test
    public void errorsEndWithTheirMessageAndKeepTheAlert() {
        server.answer("/asr", 500, "", null);
        TestSupport.feedSpeech(500);
        open();
        TestSupport.waitUntil(() -> events.contains("end"));
        assertEquals(Arrays.asList("end"), events);
        // After an error the dialog stays open and the say-again button is visible.
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, ((View) ui("sayAgainButton")).getVisibility());
        assertError(-1, "服务器连接错误");
        // Calling onRecognitionError directly checks each code's message, which must appear both
        // in the listener's SpeechError and in the status text. -5 shows the same message as -1.
        dialog.onRecognitionError(-8);
        assertError(-8, "服务器验证错误");
        dialog.onRecognitionError(-2);
        assertError(-2, "网络连接错误");
        dialog.onRecognitionError(-3);
        assertError(-3, "PCM编码错误");
        dialog.onRecognitionError(-5);
        assertError(-5, "服务器连接错误");
    }

    private void assertError(int code, String msg) {
        assertEquals(code, error.errorCode);
        assertEquals(msg, error.errorMsg);
        assertEquals(msg, status());
    }

    @Test
    public void noNetworkShowsAlertWithoutRecording() {
        // With no active network the dialog still opens and shows the message of code -2. It hides
        // say-again and never creates a session.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        open();
        assertTrue(dialog.isShowing());
        assertEquals("网络连接错误", status());
        assertEquals(View.GONE, ((View) ui("sayAgainButton")).getVisibility());
        assertNull(session());
    }

    @Test
    public void backStopsRecording() {
        TestSupport.feedSpeech(60000);
        open();
        List<?> bitmaps = (List<?>) ui("volumnBitmaps");
        // The test waits for the fourth volume image, so back arrives while recording is under
        // way. Back must both close the dialog and clear the session.
        TestSupport.waitUntil(() -> image() == bitmaps.get(3));
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
        assertNull(session());
    }

    @Test
    public void volumePicksOneOfFiveImages() {
        // The test runs offline so that no recording sends volume updates of its own during the
        // checks.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        open();
        List<?> bitmaps = (List<?>) ui("volumnBitmaps");
        // The values pair by index: -1 and 0.99 give image 0, 1 gives 1, 2 gives 2, 3 and 3.99
        // give 3, and 4 gives 4. The fraction is dropped, and values below 1 land on the first
        // image.
        double[] volumes = {-1, 0.99, 1, 2, 3, 3.99, 4};
        int[] images = {0, 0, 1, 2, 3, 3, 4};
        for (int i = 0; i < volumes.length; i++) {
            dialog.onUpdateVolume(volumes[i]);
            // assertSame requires the very bitmap objects held in volumnBitmaps, not equal copies.
            assertSame(bitmaps.get(images[i]), image());
        }
    }
}
