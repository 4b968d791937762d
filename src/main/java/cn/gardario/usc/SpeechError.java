/*
 * Error passed to onEnd, holding the numeric code and its message.
 */
package cn.gardario.usc;

public class SpeechError {
    public int errorCode;
    public String errorMsg;
}
