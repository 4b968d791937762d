/*
 * Receives recognized text from RecognizerDialog; onEnd gets null on success, otherwise an error.
 */
package cn.gardario.usc;

import java.util.ArrayList;

public interface RecognizerDialogListener {

    public void onResults(ArrayList<RecognizerResult> results, boolean isLast);

    public void onEnd(SpeechError error);
}
