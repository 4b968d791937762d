/*
 * Stand-in for the speech SDK's engine: the recognition callbacks of the engine g. Plain code
 * written for this project, not the vendor's code.
 */
package cn.gardario.asr;

/**
 * Recognition callbacks of g, all called on the main thread.
 */
public interface b {

    /** The session was canceled with g.c(); nothing else follows. */
    void onRecognitionCanceled();

    /** Recording has stopped and the audio has been handed on; recognition follows. */
    void onRecognitionStopped();

    /** The final result: the recognised text, or "" when no speech was heard. Ends the session. */
    void onRecognitionResult(String result);

    /** A piece of the recognised text; result.b is true for the last one. */
    void onRecognitionPartial(e result);

    /** Recognition failed with the given error code (-1 server, -2 network). Ends the session. */
    void onRecognitionError(int errorCode);

    /** The engine failed unexpectedly. Ends the session. */
    void onRecognizeException();
}
