/*
 * Robolectric tests of USCRecognizer against a local fake server from TestSupport. Each test
 * scripts the server's answer, feeds speech of a given length, starts the recognizer and waits for
 * a listener event. The listener appends every callback to events, so the order assertions check
 * the whole callback sequence. It also calls stop from onVADTimeout, and error and data hold the
 * last values seen.
 */
package cn.gardario.profession;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import cn.gardario.common.USCError;
import cn.gardario.wechatsime.TestSupport;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class USCRecognizerTest {
    private final List<String> events = new ArrayList<>();
    private final List<Double> volumes = new ArrayList<>();
    private USCError error;
    private ArrayList<byte[]> data;
    private TestSupport.Server server;
    private USCRecognizer rec;

    @Before
    public void setUp() throws Exception {
        server = new TestSupport.Server();
        rec = new USCRecognizer(RuntimeEnvironment.getApplication(), "KEY");
        rec.setListener(new USCRecognizerListener() {
            public void onRecognizerStart() {
                events.add("start");
            }

            public void onVADTimeout() {
                events.add("vad");
                rec.stop();
            }

            public void onUpdateVolumn(double volume) {
                volumes.add(volume);
            }

            public void onEnd(USCError e) {
                error = e;
                events.add("end");
            }

            public void onResult(String result, boolean isLast) {
                events.add(result + isLast);
            }

            public void onUploadUserData(USCError e) {
                error = e;
                events.add("upload");
            }

            @SuppressWarnings("unchecked")
            public void onRecordingStop(ArrayList recordingData) {
                data = recordingData;
                events.add("data");
            }
        });
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void run(String last) {
        TestSupport.waitUntil(() -> events.contains(last));
    }

    @Test
    public void speechIsRecognizedByTheServer() {
        server.answer("/asr", 200, "你好", "r1");
        TestSupport.feedSpeech(500);
        rec.setRecordingDataEnable(true);
        rec.start();
        run("end");
        // Recording data reaches the listener before the result, and the only result is the final
        // one.
        assertEquals(Arrays.asList("start", "vad", "data", "你好true", "end"), events);
        assertNull(error);
        // There are five readings of 73.0 while speech lasts, then ten readings of 0.0.
        List<Double> expected = new ArrayList<>(Collections.nCopies(5, 73.0));
        expected.addAll(Collections.nCopies(10, 0.0));
        assertEquals(expected, volumes);
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        data.forEach(b -> pcm.write(b, 0, b.length));
        // 48000 bytes of 16 kHz mono 16-bit PCM, at 32000 bytes per second, is 1.5 s of audio.
        assertEquals(48000, pcm.size());
        // The request body is exactly the recorded buffers joined together, and the key from the
        // constructor goes in the query.
        assertArrayEquals(pcm.toByteArray(), server.last("/asr").body);
        assertEquals("appkey=KEY", server.last("/asr").query);
        // Option 17 reads back the value given as the fourth argument of the fake answer.
        assertEquals("r1", rec.getOptionValue(17));
    }

    @Test
    public void failuresEndWithUSCErrorAndNoRecordingData() {
        // A 500 reply ends with code -1 and no result event.
        server.answer("/asr", 500, "", null);
        TestSupport.feedSpeech(500);
        rec.start();
        run("end");
        assertEquals(Arrays.asList("start", "vad", "end"), events);
        assertEquals(-1, error.code);
        // With no active network the session still starts and times out, but it ends with -2 and
        // sends nothing, as the single recorded request shows.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        events.clear();
        TestSupport.feedSpeech(500);
        rec.start();
        run("end");
        assertEquals(Arrays.asList("start", "vad", "end"), events);
        assertEquals(-2, error.code);
        assertEquals(1, server.requests.size());
    }

    @Test
    public void cancelAndSilenceSendNothing() {
        TestSupport.feedSpeech(60000);
        rec.start();
        // The test waits until a speech reading arrives, so cancel hits a session that is
        // recording.
        TestSupport.waitUntil(() -> volumes.contains(73.0));
        rec.cancel();
        TestSupport.feedSpeech(0);
        rec.start();
        run("end");
        // The cancelled session produces no end event. The silent session ends with no error, and
        // neither session sends a request.
        assertEquals(Arrays.asList("start", "start", "vad", "end"), events);
        assertNull(error);
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void userWordsAreUploaded() {
        Map<Integer, List<String>> words = new HashMap<>();
        words.put(1, Arrays.asList("张三", "李四"));
        words.put(2, Arrays.asList("微信"));
        rec.setUserData(words);
        run("upload");
        assertNull(error);
        assertEquals("appkey=KEY", server.last("/words").query);
        // The body has one line per word, with key and word split by a tab and each line ending in
        // a newline. Key 1's words come before key 2's, each in list order.
        assertEquals("1\t张三\n1\t李四\n2\t微信\n", server.last("/words").text());
        // A failing upload reports code -1 through onUploadUserData.
        server.answer("/words", 500, "", null);
        events.clear();
        rec.setUserData(words);
        run("upload");
        assertEquals(-1, error.code);
    }
}
