package cn.gardario.profession;

import cn.gardario.common.USCError;

import java.util.ArrayList;

/**
 * Callbacks of USCRecognizer, all called on the main thread.
 */
public interface USCRecognizerListener {

	/**
	 * The recording has started.
	 */
	public void onRecognizerStart();

	/**
	 * Speech has ended, or no speech was heard in time; the listener should stop the recognizer.
	 */
	public void onVADTimeout();

	/**
	 * The recording volume, from 0 to 100.
	 * 
	 * @param volume
	 *            the volume.
	 */
	public void onUpdateVolumn(double volume);

	/**
	 * The recognition has ended.
	 * 
	 * @param error
	 *            null on success, else the error.
	 */
	public void onEnd(USCError error);

	/**
	 * A recognition result.
	 * 
	 * @param result
	 *            the text.
	 * @param isLast
	 *            true for the final result.
	 */
	public void onResult(String result, boolean isLast);

	/**
	 * The upload of the user data has ended.
	 * 
	 * @param error
	 *            null on success, else the error.
	 */
	public void onUploadUserData(USCError error);

	/**
	 * The recorded audio, only when recording data is enabled.
	 * 
	 * @param recordingData
	 *            the byte[] buffers of 16 kHz mono 16-bit PCM.
	 */
	public void onRecordingStop(ArrayList recordingData);
}
