/*
 * Wraps a g instance in a dialog built on superclass d and listens to it through both callback
 * interfaces b and c. The constructor registers those callbacks and passes the app key. Only if a
 * network is available does it call a() and show the listening state. Dialog events (say begin,
 * say over, cancel, back) are forwarded to the recognizer's a(), b() and c(). Callbacks from the
 * recognizer update the dialog and pass text and errors to the optional RecognizerDialogListener.
 * That listener field is shared state: it is cleared on cancel and back, so later callbacks skip
 * it.
 */
package cn.gardario.usc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.gardario.a.d;
import cn.gardario.asr.b;
import cn.gardario.asr.c;
import cn.gardario.asr.e;
import cn.gardario.asr.g;

import java.util.ArrayList;
import java.util.List;

public final class RecognizerDialog extends d implements b, c {

    private static final String TAG = RecognizerDialog.class.getSimpleName();

    private Context context;

    private RecognizerDialogListener listener;

    private g recognizer;

    public RecognizerDialog(Context context, String appkey) {
        super(context);

        this.context = context;

        recognizer = new g(context);

        // The casts pick the a(b) and a(c) overloads, since this class implements both interfaces.
        recognizer.a((b) this);

        recognizer.a((c) this);

        recognizer.a(appkey);

        // With no usable network the dialog shows an alert with flag true and a() is never called.
        // Otherwise a() runs and the dialog switches to listening.
        if (isNetWorkConnceted()) {
            recognizer.a();
            setDialogListening();
        } else {
            setDialogAlert("网络连接错误", true);
        }
    }

    public void setEngine(String url, String key, String serviceType) {
        if (recognizer != null) {
        }
    }

    public void setSampleRate(Rate rate) {
    }

    public int getUpflowBytes(boolean wifi) {
        return 0;
    }

    public int getDownflowBytes(boolean wifi) {
        return 0;
    }

    public void setListener(RecognizerDialogListener listener) {
        this.listener = listener;
    }

    /**
     * True only when an active network exists and reports itself available; getActiveNetworkInfo
     * returns null when there is no default network.
     */
    private boolean isNetWorkConnceted() {
        ConnectivityManager conManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = conManager.getActiveNetworkInfo();
        if (activeNetInfo != null && activeNetInfo.isAvailable()) {
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Same teardown as onCancel: call c(), drop the listener so the null checks below skip any
        // later callback, then close the dialog.
        recognizer.c();
        listener = null;
        dismiss();
    }

    @Override
    public void onSayBegin() {
        super.onSayBegin();
        recognizer.a();
    }

    @Override
	public void onSayOver() {
		super.onSayOver();
		recognizer.b();
	}

    @Override
    public void onCancel() {
        super.onCancel();
        recognizer.c();
        listener = null;
        dismiss();
    }

    @Override
    public void onRecognitionCanceled() {
    }

    @Override
    public void onRecognitionStopped() {
    }

    @Override
    public void onRecognitionResult(String result) {
        // A null or empty result shows an alert and keeps the dialog open. The text itself reaches
        // the listener only through onRecognitionPartial.
        if (result == null || "".equals(result)) {
            setDialogAlert("没有听到声音", false);
        } else {
        	dismiss();
        }
    }

    @Override
    public void onRecognitionPartial(e result) {

        if (listener != null) {
            String rec_result = result.a;

            // Empty partial text is dropped without notifying the listener.
            if (null == rec_result || "".equals(rec_result)) {
                return;
            }
            ArrayList<RecognizerResult> rlist = new ArrayList<RecognizerResult>();
            RecognizerResult rr = new RecognizerResult();
            rr.text = result.a;
            rlist.add(rr);
            // The b flag becomes isLast. For example, a="hi" with b=true yields onResults([hi],
            // true) followed by onEnd(null), which marks a finish without error.
            listener.onResults(rlist, result.b);

            if (result.b) {
                listener.onEnd(null);
            }
        }
    }

    @Override
    public void onRecognitionError(int errorCode) {

        SpeechError sp_error = new SpeechError();
        sp_error.errorCode = errorCode;

        // error codes reported by the recognition engine
        switch (errorCode) {
            case -1 :
                sp_error.errorMsg = "服务器连接错误";
                break;
            case -8 :
                sp_error.errorMsg = "服务器验证错误";
                break;
            case -2 :
                sp_error.errorMsg = "网络连接错误";
                break;
            case -3 :
                sp_error.errorMsg = "PCM编码错误";
                break;
	        // Any other code, for example -5, gets the same message as -1.
	        default:
	            sp_error.errorMsg = "服务器连接错误";
	            break;
        }
        // The listener hears the error before the alert appears; the alert is still shown when no
        // listener is set.
        if (listener != null) {
            listener.onEnd(sp_error);
        }
        setDialogAlert(sp_error.errorMsg, false);
    }

    @Override
    public void onRecordingStop(List<byte[]> list) {

    }

    @Override
    public void onRecordingError() {
        setDialogAlert("启动录音失败", false);
    }

    @Override
    public void onRecordException() {
        setDialogAlert("录音异常", false);
    }

    @Override
    public void onRecognizeException() {
        setDialogAlert("识别异常", false);
    }

    @Override
    public void onUpdateVolume(double volume) {

        // volumnImage and volumnBitmaps are inherited from the superclass; the list needs at least
        // five entries.
        if (volumnImage != null) {
			
            // Whole-unit buckets: a volume below 1 uses index 0, 2.5 uses index 2, and anything at
            // or above 4 uses index 4.
            if (volume < 1) {
                volumnImage.setImageBitmap(volumnBitmaps.get(0));

            } else if (volume < 2) {
                volumnImage.setImageBitmap(volumnBitmaps.get(1));

            } else if (volume < 3) {
                volumnImage.setImageBitmap(volumnBitmaps.get(2));

            } else if (volume < 4) {

                volumnImage.setImageBitmap(volumnBitmaps.get(3));
            } else {

                volumnImage.setImageBitmap(volumnBitmaps.get(4));
            }
        }
    }

    @Override
    public void onVoiceActivity(boolean flag) {
        // The flag is ignored. Like onVADTimeout and onSayOver, this calls b() and then shows the
        // processing state.
        recognizer.b();
	    setDialogProcessing();
    }

    @Override
    public void onVADTimeout() {
        recognizer.b();
	    setDialogProcessing();
    }
}
