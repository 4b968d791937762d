package cn.gardario.profession;

import android.content.Context;

import cn.gardario.asr.ErrorCodes;
import cn.gardario.asr.Recognizer;
import cn.gardario.asr.RecognizerListener;

import java.util.ArrayList;
import java.util.Map;

/**
 * Wraps a Recognizer and forwards its callbacks to a USCRecognizerListener.
 */
public class USCRecognizer implements RecognizerListener {
	private Recognizer recognizer;
	private USCRecognizerListener listener;
	/**
	 * Defaults to false, so recording data is neither kept nor forwarded unless this is enabled
	 * before start().
	 */
	private boolean isRecordingDataEnable = false;

	/**
	 * Note that: the userData parameter can be null in this interface.
	 * 
	 * @param context
	 *            the context.
	 * @param userData
	 *            the user data string, or null.
	 */
	public USCRecognizer(Context context, String userData) {
		recognizer = new Recognizer(context);
		// A null userData leaves the recognizer's user data unset rather than passing null
		// through.
		if (userData != null) {
			recognizer.setUserData(userData);
		}
		// Every Recognizer callback comes through the methods below, which drop events while no
		// USCRecognizerListener is set.
		recognizer.setListener(this);
	}

	/**
	 * Set user data.
	 * 
	 * @param appendedData
	 *            the data map.
	 */
	public void setUserData(Map appendedData) {
		recognizer.uploadWords(appendedData);
	}

	/**
	 * Set whether the recording data is kept and passed to the listener when
	 * the recording stops.
	 * 
	 * @param enable
	 *            the flag.
	 */
	public void setRecordingDataEnable(boolean enable) {
		isRecordingDataEnable = enable;
	}

	/**
	 * Set the listener.
	 * 
	 * @param listener
	 *            the listener.
	 */
	public void setListener(USCRecognizerListener listener) {
		this.listener = listener;
	}

	/**
	 * The recording data is only passed on when it has been enabled.
	 * 
	 * @see USCRecognizer#setRecordingDataEnable(boolean)
	 */
	@Override
	public void onRecordingStop(ArrayList recordingData) {
		// Data is dropped if forwarding is disabled or no listener is set, even when the
		// recognizer kept audio.
		if (isRecordingDataEnable && listener != null) {
			listener.onRecordingStop(recordingData);
		}
	}

	/**
	 * This method is the callback method. It is called when the recording
	 * starts.
	 */
	@Override
	public void onRecordingStart() {
		if (listener != null) {
			// The recording start is reported to the listener as the recognizer start.
			listener.onRecognizerStart();
		}
	}

	/**
	 * This method is the callback method. It is called when the VAD (Voice
	 * Active Detector) timeout is triggered.
	 */
	@Override
	public void onVADTimeout() {
		if (listener != null) {
			listener.onVADTimeout();
		}
	}

	/**
	 * This method is the callback method. When the recording amplitude is
	 * updating, this function will be called.
	 * 
	 * @param volume
	 *            the amplitude of the speech recording.
	 */
	@Override
	public void onUpdateVolumn(double volume) {
		if (listener != null) {
			listener.onUpdateVolumn(volume);
		}
	}

	/**
	 * This method is the callback method. After the recognizer is ended, this
	 * function will be called.
	 * 
	 * @param error
	 *            the ERROR code.
	 */
	@Override
	public void onEnd(int error) {
		if (listener != null) {
			// The raw int code is converted with ErrorCodes.errorOf before it reaches the
			// listener.
			listener.onEnd(ErrorCodes.errorOf(error));
		}
	}

	/**
	 * This method is the callback method. It is called when the recognizer is
	 * canceled.
	 */
	@Override
	public void onCancel() {
	}

	/**
	 * This method is the callback method.
	 * 
	 * @param text
	 *            the intermediate result or the final result.
	 * @param isLast
	 *            true if this is the final result, or false for the
	 *            intermediate result.
	 */
	@Override
	public void onResult(String text, boolean isLast) {
		if (listener != null) {
			listener.onResult(text, isLast);
		}
	}

	/**
	 * This method is the callback function. It is called when the upload of
	 * the user data is finished.
	 * 
	 * @param error
	 *            the ERROR code.
	 */
	@Override
	public void onUploadUserData(int error) {
		if (listener != null) {
			listener.onUploadUserData(ErrorCodes.errorOf(error));
		}
	}

	/**
	 * Stop the recognition.
	 */
	public void stop() {
		recognizer.stop();
	}

	/**
	 * Cancel the recognition.
	 */
	public void cancel() {
		recognizer.cancel();
	}

	/**
	 * Start the recognition.
	 */
	public void start() {
		// The flag reaches the recognizer only here. Changing it after start() affects forwarding
		// in onRecordingStop, but not whether audio is kept for the running session.
		recognizer.setKeepAudio(isRecordingDataEnable);
		recognizer.start2();
	}

	/**
	 * Get an option value of the recognizer.
	 * 
	 * @param id
	 *            the option id; 17 is the id of the last recognition request.
	 * @return the value, or null.
	 */
	public String getOptionValue(int id) {
		return recognizer.getOptionValue(id);
	}

	/**
	 * Get the version of the recognizer.
	 * 
	 * @return the version string.
	 */
	public String getVersion() {
		return recognizer.getVersion();
	}
}
