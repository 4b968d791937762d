/*
 * Stand-in for the speech SDK's recognition engine: records from the microphone with AudioRecord,
 * measures the volume, detects the end of speech by audio time, and sends the recorded audio to
 * the recognition server over HTTP. Plain code written for this project, not the vendor's code.
 */
package cn.gardario.asr;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The recognition engine. a() starts a session, b() stops it and recognises what was said, c()
 * cancels it. One session runs at a time: a start while one runs, and a stop or cancel while none
 * runs, are ignored. a(), b() and c() are called on the main thread, and every callback arrives
 * there too.
 *
 * <p>Recording runs on a background thread. It ends by itself when speech has been followed by
 * silence (c.onVoiceActivity(false)) or when no speech came in time (c.onVADTimeout()); the
 * listener then calls b(). All durations are counted in samples read, not on the clock.
 */
public class g {

    private static final String TAG = "asr";

    /** Recording format: 16 kHz, mono, 16-bit PCM. */
    private static final int SAMPLE_RATE = 16000;

    /** Samples read at a time: 100 ms of audio. One volume update is reported per read. */
    private static final int CHUNK_SAMPLES = SAMPLE_RATE / 10;

    /**
     * Volume scale: 20 * log10(rms of the samples), 0 for rms below 1, at most 100. A full-scale
     * 16-bit signal is about 90, a quiet room about 20 to 40, speech close to the microphone
     * about 55 to 75.
     */
    private static final int MAX_VOLUME = 100;

    /** A read whose volume is at or above this counts as speech. */
    private static final int SPEECH_VOLUME = 50;

    /** Silence after speech that ends the voice activity. */
    private static final int END_SILENCE_MS = 1000;

    /** Time from the start with no speech at all after which recording times out. */
    private static final int NO_SPEECH_TIMEOUT_MS = 5000;

    /**
     * c.onUpdateVolume gets the volume divided by this, so 0..100 becomes 0..5, one step per
     * image of the dialog's volume meter. Recognizer multiplies it back.
     */
    static final int VOLUME_LEVEL_STEP = 20;

    /** The recognition server, unless the system property usc.server names another. */
    private static final String DEFAULT_SERVER = "http://localhost:8790";

    private static final int CONNECT_TIMEOUT_MS = 5000;

    private static final int READ_TIMEOUT_MS = 15000;

    private static final int HTTP_OK = 200;

    private final Context context;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private b recognitionListener;

    private c recordingListener;

    private Runnable startListener;

    private String appKey;

    /** The running session, or null. Only touched on the main thread. */
    private Session current;

    /** The X-Request-Id of the last successful recognition, or null. */
    private volatile String requestId;

    public g(Context context) {
        this.context = context;
    }

    public void a(b listener) {
        recognitionListener = listener;
    }

    public void a(c listener) {
        recordingListener = listener;
    }

    /** Sets the app key sent with every request. */
    public void a(String key) {
        appKey = key;
    }

    /** For Recognizer: run once the microphone is open and recording, on the main thread. */
    void setStartListener(Runnable listener) {
        startListener = listener;
    }

    /** For Recognizer: the request id of the last successful recognition, or null. */
    String requestId() {
        return requestId;
    }

    /** Starts recording. */
    public void a() {
        if (current != null) {
            return;
        }
        current = new Session(appKey);
        current.start();
    }

    /** Stops recording and recognises what was recorded. */
    public void b() {
        if (current != null) {
            current.requestStop(isNetworkConnected(context));
        }
    }

    /** Stops recording with no result; reports onRecognitionCanceled. */
    public void c() {
        if (current == null) {
            return;
        }
        current.cancel();
        current = null;
        mainHandler.post(() -> {
            if (recognitionListener != null) {
                recognitionListener.onRecognitionCanceled();
            }
        });
    }

    /** True when there is an active, connected network. */
    static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * POSTs body to {@code <usc.server>/<path>?appkey=<key>} and returns the connection with the
     * request sent; the caller reads the reply and disconnects.
     */
    static HttpURLConnection post(String path, String key, String contentType, byte[] body)
            throws IOException {
        String base = System.getProperty("usc.server", DEFAULT_SERVER);
        URL url = new URL(base + "/" + path + "?appkey="
                + URLEncoder.encode(key == null ? "" : key, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        connection.setFixedLengthStreamingMode(body.length);
        OutputStream out = connection.getOutputStream();
        try {
            out.write(body);
        } finally {
            out.close();
        }
        return connection;
    }

    /** Opens and starts the microphone, or returns null when that fails. */
    private static AudioRecord openRecorder() {
        int minBytes = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        if (minBytes <= 0) {
            return null;
        }
        AudioRecord recorder;
        try {
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minBytes, 4 * CHUNK_SAMPLES));
        } catch (IllegalArgumentException | SecurityException ex) {
            Log.w(TAG, "cannot create AudioRecord", ex);
            return null;
        }
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            recorder.release();
            return null;
        }
        try {
            recorder.startRecording();
        } catch (IllegalStateException | SecurityException ex) {
            Log.w(TAG, "cannot start recording", ex);
            recorder.release();
            return null;
        }
        if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            recorder.release();
            return null;
        }
        return recorder;
    }

    /** The volume of count samples on the 0..100 scale described at MAX_VOLUME. */
    private static int volumeOf(short[] samples, int count) {
        double sum = 0;
        for (int i = 0; i < count; i++) {
            sum += (double) samples[i] * samples[i];
        }
        double rms = Math.sqrt(sum / count);
        if (rms < 1) {
            return 0;
        }
        return (int) Math.min(MAX_VOLUME, Math.round(20 * Math.log10(rms)));
    }

    private static int samplesOf(int millis) {
        return SAMPLE_RATE / 1000 * millis;
    }

    private static byte[] toLittleEndian(short[] samples, int count) {
        byte[] bytes = new byte[2 * count];
        for (int i = 0; i < count; i++) {
            bytes[2 * i] = (byte) samples[i];
            bytes[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        return bytes;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        try {
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    /** One start-to-end run: records, waits for b() or c(), then recognises. */
    private final class Session extends Thread {

        private final String key;

        private boolean stopRequested;

        private boolean canceled;

        private boolean networkConnected;

        Session(String key) {
            super("asr-session");
            setDaemon(true);
            this.key = key;
        }

        synchronized void requestStop(boolean networkConnected) {
            if (!stopRequested) {
                this.networkConnected = networkConnected;
                stopRequested = true;
                notifyAll();
            }
        }

        synchronized void cancel() {
            canceled = true;
            notifyAll();
        }

        private synchronized boolean isCanceled() {
            return canceled;
        }

        private synchronized boolean isStopRequested() {
            return stopRequested;
        }

        private synchronized boolean hasNetwork() {
            return networkConnected;
        }

        @Override
        public void run() {
            try {
                record();
            } catch (RuntimeException | InterruptedException ex) {
                Log.w(TAG, "recognition failed", ex);
                reportEnd(() -> {
                    if (recognitionListener != null) {
                        recognitionListener.onRecognizeException();
                    }
                });
            }
        }

        private void record() throws InterruptedException {
            AudioRecord recorder = openRecorder();
            if (recorder == null) {
                reportEnd(() -> {
                    if (recordingListener != null) {
                        recordingListener.onRecordingError();
                    }
                });
                return;
            }
            report(() -> {
                if (startListener != null) {
                    startListener.run();
                }
            });

            List<byte[]> audio = new ArrayList<byte[]>();
            boolean speechHeard = false;
            long samplesRead = 0;
            long lastSpeechEnd = 0;
            try {
                while (!isStopRequested() && !isCanceled()) {
                    // A new buffer for every read: the samples are kept, and a source that fills
                    // nothing leaves zeros rather than the previous read.
                    short[] samples = new short[CHUNK_SAMPLES];
                    int count = recorder.read(samples, 0, samples.length);
                    if (count < 0) {
                        Log.w(TAG, "AudioRecord.read returned " + count);
                        reportEnd(() -> {
                            if (recordingListener != null) {
                                recordingListener.onRecordException();
                            }
                        });
                        return;
                    }
                    if (count == 0) {
                        continue;
                    }
                    audio.add(toLittleEndian(samples, count));
                    samplesRead += count;
                    int volume = volumeOf(samples, count);
                    double level = (double) volume / VOLUME_LEVEL_STEP;
                    report(() -> {
                        if (recordingListener != null) {
                            recordingListener.onUpdateVolume(level);
                        }
                    });
                    if (volume >= SPEECH_VOLUME) {
                        speechHeard = true;
                        lastSpeechEnd = samplesRead;
                    }
                    if (!speechHeard && samplesRead >= samplesOf(NO_SPEECH_TIMEOUT_MS)) {
                        report(() -> {
                            if (recordingListener != null) {
                                recordingListener.onVADTimeout();
                            }
                        });
                        break;
                    }
                    if (speechHeard && samplesRead - lastSpeechEnd >= samplesOf(END_SILENCE_MS)) {
                        report(() -> {
                            if (recordingListener != null) {
                                recordingListener.onVoiceActivity(false);
                            }
                        });
                        break;
                    }
                }
            } finally {
                recorder.stop();
                recorder.release();
            }

            // Recording ended by itself: wait for the listener's b() or c().
            synchronized (this) {
                while (!stopRequested && !canceled) {
                    wait();
                }
            }
            if (isCanceled()) {
                return;
            }

            report(() -> {
                if (recordingListener != null) {
                    recordingListener.onRecordingStop(audio);
                }
                if (recognitionListener != null) {
                    recognitionListener.onRecognitionStopped();
                }
            });
            if (!speechHeard) {
                deliver("");
            } else if (!hasNetwork()) {
                fail(-2);
            } else {
                recognize(audio);
            }
        }

        /** Sends the audio to the server and reports its text, or -1 when that fails. */
        private void recognize(List<byte[]> audio) {
            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            for (byte[] buffer : audio) {
                pcm.write(buffer, 0, buffer.length);
            }
            String text;
            String id;
            try {
                HttpURLConnection connection = post("asr", key, "application/octet-stream",
                        pcm.toByteArray());
                try {
                    int status = connection.getResponseCode();
                    if (status != HTTP_OK) {
                        Log.w(TAG, "recognition server replied " + status);
                        fail(-1);
                        return;
                    }
                    id = connection.getHeaderField("X-Request-Id");
                    text = new String(readAll(connection.getInputStream()), "UTF-8");
                } finally {
                    connection.disconnect();
                }
            } catch (IOException ex) {
                Log.w(TAG, "cannot reach the recognition server", ex);
                fail(-1);
                return;
            }
            requestId = id;
            deliver(text);
        }

        /** Ends the session with the text as the last partial result, then the final result. */
        private void deliver(String text) {
            reportEnd(() -> {
                if (recognitionListener != null) {
                    if (!text.isEmpty()) {
                        e partial = new e();
                        partial.a = text;
                        partial.b = true;
                        recognitionListener.onRecognitionPartial(partial);
                    }
                    recognitionListener.onRecognitionResult(text);
                }
            });
        }

        private void fail(int errorCode) {
            reportEnd(() -> {
                if (recognitionListener != null) {
                    recognitionListener.onRecognitionError(errorCode);
                }
            });
        }

        /** Runs the callback on the main thread, unless the session is canceled by then. */
        private void report(Runnable callback) {
            mainHandler.post(() -> {
                if (!isCanceled()) {
                    callback.run();
                }
            });
        }

        /**
         * Like report, for the session's last callback: the engine is idle again before it
         * runs, so the callback may start a new session.
         */
        private void reportEnd(Runnable callback) {
            mainHandler.post(() -> {
                if (isCanceled()) {
                    return;
                }
                if (current == this) {
                    current = null;
                }
                callback.run();
            });
        }
    }
}
