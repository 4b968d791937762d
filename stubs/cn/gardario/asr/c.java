/*
 * Stand-in for the speech SDK's engine: the recording callbacks of the engine g. Plain code
 * written for this project, not the vendor's code.
 */
package cn.gardario.asr;

import java.util.List;

/**
 * Recording callbacks of g, all called on the main thread.
 */
public interface c {

    /** Recording has stopped; list holds the recorded audio, 16 kHz mono 16-bit little-endian PCM. */
    void onRecordingStop(List<byte[]> list);

    /** The microphone could not be opened. Ends the session. */
    void onRecordingError();

    /** Reading from the microphone failed. Ends the session. */
    void onRecordException();

    /** The volume of the last 100 ms of audio, from 0 to 5 (see g.VOLUME_LEVEL_STEP). */
    void onUpdateVolume(double volume);

    /** Called with false when speech has been followed by silence; the listener should stop. */
    void onVoiceActivity(boolean flag);

    /** No speech was heard in time; the listener should stop. */
    void onVADTimeout();
}
