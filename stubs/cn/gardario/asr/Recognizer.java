/*
 * Stand-in for the speech SDK's engine: the recognizer the app uses. It drives the engine g and
 * passes its callbacks on as RecognizerListener's, and uploads the user's words to the
 * recognition server. Plain code written for this project, not the vendor's code.
 */
package cn.gardario.asr;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Every listener callback arrives on the main thread.
 */
public class Recognizer {

    private static final String TAG = "asr";

    private static final String VERSION = "1.0";

    /** getOptionValue id: the X-Request-Id of the last successful recognition. */
    private static final int OPTION_REQUEST_ID = 17;

    /** onEnd code when the microphone cannot be opened or read. */
    private static final int RECORDING_ERROR = -4;

    private final Context context;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final g engine;

    private RecognizerListener listener;

    private String appKey;

    private boolean keepAudio;

    /** keepAudio as it was at the last start2(). */
    private boolean sessionKeepsAudio;

    /** Whether the current session's text has already gone to onResult. */
    private boolean resultDelivered;

    public Recognizer(Context context) {
        this.context = context;
        engine = new g(context);
        Callbacks callbacks = new Callbacks();
        engine.a((b) callbacks);
        engine.a((c) callbacks);
        engine.setStartListener(callbacks);
    }

    /** Sets the app key sent with every request. */
    public void setUserData(String key) {
        appKey = key;
        engine.a(key);
    }

    public void setListener(RecognizerListener listener) {
        this.listener = listener;
    }

    /**
     * Uploads the user's words (key 1: contact names, key 2: app names) off the main thread;
     * reports onUploadUserData.
     */
    public void uploadWords(Map<Integer, List<String>> words) {
        StringBuilder body = new StringBuilder();
        if (words != null) {
            for (Map.Entry<Integer, List<String>> entry : words.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                for (String word : entry.getValue()) {
                    body.append(entry.getKey()).append('\t').append(word).append('\n');
                }
            }
        }
        final boolean networkConnected = g.isNetworkConnected(context);
        final String key = appKey;
        Thread upload = new Thread("asr-upload") {
            @Override
            public void run() {
                int error = networkConnected ? send(key, body.toString()) : -2;
                mainHandler.post(() -> {
                    if (listener != null) {
                        listener.onUploadUserData(error);
                    }
                });
            }
        };
        upload.setDaemon(true);
        upload.start();
    }

    /** Whether the recorded audio is passed to onRecordingStop; takes effect at the next start2(). */
    public void setKeepAudio(boolean keep) {
        keepAudio = keep;
    }

    public void start2() {
        sessionKeepsAudio = keepAudio;
        resultDelivered = false;
        engine.a();
    }

    public void stop() {
        engine.b();
    }

    public void cancel() {
        engine.c();
    }

    /** 17: the id of the last recognition request, or null; null for other ids. */
    public String getOptionValue(int id) {
        if (id == OPTION_REQUEST_ID) {
            return engine.requestId();
        }
        return null;
    }

    public String getVersion() {
        return VERSION;
    }

    /** POSTs the words to the server; returns 0 on reply 200, else -1. */
    private static int send(String key, String words) {
        try {
            HttpURLConnection connection = g.post("words", key, "text/plain; charset=UTF-8",
                    words.getBytes("UTF-8"));
            try {
                return connection.getResponseCode() == 200 ? 0 : -1;
            } finally {
                connection.disconnect();
            }
        } catch (IOException ex) {
            Log.w(TAG, "cannot upload the words", ex);
            return -1;
        }
    }

    /** Passes the engine's callbacks on to the listener. */
    private final class Callbacks implements b, c, Runnable {

        /** The microphone is recording. */
        @Override
        public void run() {
            if (listener != null) {
                listener.onRecordingStart();
            }
        }

        @Override
        public void onRecognitionCanceled() {
            if (listener != null) {
                listener.onCancel();
            }
        }

        @Override
        public void onRecognitionStopped() {
        }

        @Override
        public void onRecognitionResult(String result) {
            if (listener == null) {
                return;
            }
            if (result != null && !result.isEmpty() && !resultDelivered) {
                listener.onResult(result, true);
            }
            resultDelivered = false;
            listener.onEnd(0);
        }

        @Override
        public void onRecognitionPartial(e result) {
            if (listener != null) {
                listener.onResult(result.a, result.b);
                if (result.b) {
                    resultDelivered = true;
                }
            }
        }

        @Override
        public void onRecognitionError(int errorCode) {
            if (listener != null) {
                listener.onEnd(errorCode);
            }
        }

        @Override
        public void onRecognizeException() {
            if (listener != null) {
                listener.onEnd(-1);
            }
        }

        @Override
        public void onRecordingStop(List<byte[]> list) {
            if (sessionKeepsAudio && listener != null) {
                listener.onRecordingStop(new ArrayList<byte[]>(list));
            }
        }

        @Override
        public void onRecordingError() {
            if (listener != null) {
                listener.onEnd(RECORDING_ERROR);
            }
        }

        @Override
        public void onRecordException() {
            if (listener != null) {
                listener.onEnd(RECORDING_ERROR);
            }
        }

        @Override
        public void onUpdateVolume(double level) {
            if (listener != null) {
                listener.onUpdateVolumn(Math.round(level * g.VOLUME_LEVEL_STEP));
            }
        }

        @Override
        public void onVoiceActivity(boolean active) {
            if (!active && listener != null) {
                listener.onVADTimeout();
            }
        }

        @Override
        public void onVADTimeout() {
            if (listener != null) {
                listener.onVADTimeout();
            }
        }
    }
}
