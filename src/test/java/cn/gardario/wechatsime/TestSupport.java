/*
 * Shared fixtures for the Robolectric tests: an in-process HTTP server, generated microphone input
 * and a polling wait. Server records each request in arrival order and replies with whatever
 * answer was last set for its path. feedSpeech installs a tone as the audio source that
 * ShadowAudioRecord reads from. waitUntil polls a condition while running the main looper, so
 * background threads and posted work both make progress.
 */
package cn.gardario.wechatsime;

import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test helpers: a local server on this machine that plays the speech vendor's server, speech fed
 * through ShadowAudioRecord, and a wait that lets the main looper run.
 */
public class TestSupport {

    /** One request the server got. */
    public static class Request {
        public final String path;
        public final String query;
        public final byte[] body;

        Request(String path, String query, byte[] body) {
            this.path = path;
            this.query = query;
            this.body = body;
        }

        public String text() {
            return new String(body, java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** A local HTTP server on 127.0.0.1 that records requests and answers per path. */
    public static class Server {
        /**
         * A copy-on-write list, so the test thread can scan it in last while the server thread
         * appends.
         */
        public final List<Request> requests = new CopyOnWriteArrayList<Request>();
        /**
         * Each value is {status, body, request id or null}, as set by answer.
         */
        private final Map<String, Object[]> answers = new HashMap<String, Object[]>();
        private final HttpServer http;

        /** Starts it and points the speech stand-ins (usc.server) at it. */
        public Server() throws Exception {
            // Port 0 lets the system pick a free port, which url reads back; backlog 0 takes the
            // system default.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", exchange -> {
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                // The whole request body is read before answering and kept as raw bytes.
                for (int n; (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
                String path = exchange.getRequestURI().getPath();
                requests.add(new Request(path, exchange.getRequestURI().getRawQuery(), body.toByteArray()));
                // A path with no answer gets status 200 and an empty body with no request id.
                Object[] answer = answers.containsKey(path) ? answers.get(path) : new Object[] {200, "", null};
                if (answer[2] != null) {
                    exchange.getResponseHeaders().add("X-Request-Id", (String) answer[2]);
                }
                byte[] out = ((String) answer[1]).getBytes("UTF-8");
                // The exact byte count is sent as the length; a length of 0, as for an empty body,
                // makes HttpServer send the response chunked.
                exchange.sendResponseHeaders((Integer) answer[0], out.length);
                OutputStream os = exchange.getResponseBody();
                os.write(out);
                os.close();
            });
            http.start();
            System.setProperty("usc.server", url());
        }

        public String url() {
            return "http://127.0.0.1:" + http.getAddress().getPort();
        }

        /** The answer to requests for path: status, body and the X-Request-Id header (or null). */
        public void answer(String path, int status, String body, String requestId) {
            answers.put(path, new Object[] {status, body, requestId});
        }

        public Request last(String path) {
            // Scans from the newest end, so the latest request for the path wins; returns null
            // when none came.
            for (int i = requests.size() - 1; i >= 0; i--) {
                if (requests.get(i).path.equals(path)) {
                    return requests.get(i);
                }
            }
            return null;
        }

        public void close() {
            // stop(0) closes at once without waiting for exchanges still open.
            http.stop(0);
            System.clearProperty("usc.server");
        }
    }

    /**
     * The microphone hears a loud tone (volume about 73) for toneMs of audio, then silence. Each
     * 100 ms read takes 1 ms, so a long tone keeps the recording going while a test clicks.
     */
    public static void feedSpeech(final int toneMs) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // pos counts samples over the life of this source, not per recording, so once the tone
            // is used up every later recording hears silence until feedSpeech is called again.
            long pos;

            @Override
            public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    // An interrupted read returns 0 samples and leaves the buffer unchanged.
                    return 0;
                }
                for (int i = 0; i < size; i++, pos++) {
                    // At 16000 samples per second there are 16 samples per ms, so feedSpeech(300)
                    // gives 4800 samples of a 440 Hz sine with peak 6000 and then zeros; 16L keeps
                    // the product in long.
                    buf[off + i] = pos < toneMs * 16L
                            ? (short) (6000 * Math.sin(2 * Math.PI * 440 * pos / 16000.0)) : 0;
                }
                return size;
            }
        });
    }

    /** Lets the main looper and background threads run until cond holds (at most 10 s). */
    public static void waitUntil(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            // Gives up after 10000 ms by throwing an AssertionError. The condition is tested
            // first, so one that already holds returns without running the looper.
            if (System.currentTimeMillis() > end) {
                fail("condition not reached in time");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
