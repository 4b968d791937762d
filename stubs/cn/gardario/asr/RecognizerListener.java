/*
 * Stand-in for the speech SDK's engine: the callbacks of Recognizer. Plain code written for this
 * project, not the vendor's code.
 */
package cn.gardario.asr;

import java.util.ArrayList;

/**
 * Callbacks of Recognizer, all called on the main thread.
 */
public interface RecognizerListener {

    /** The microphone is open and recording. */
    void onRecordingStart();

    /** The volume of the last 100 ms of audio, from 0 to 100. */
    void onUpdateVolumn(double volume);

    /** Speech has ended, or no speech was heard in time; the listener should call stop(). */
    void onVADTimeout();

    /** Recognised text; isLast is true for the final piece. */
    void onResult(String text, boolean isLast);

    /** The session has ended: 0 on success (with or without a result), else an error code. */
    void onEnd(int error);

    /** The session was canceled. */
    void onCancel();

    /** The recorded audio (byte[] buffers of 16 kHz mono 16-bit little-endian PCM), only with keep-audio on. */
    void onRecordingStop(ArrayList recordingData);

    /** The upload of the user words has ended: 0 on success, else an error code. */
    void onUploadUserData(int error);
}
