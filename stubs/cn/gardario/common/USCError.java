/*
 * Stand-in for the speech SDK's error type: the engine's error code and its message. Plain code
 * written for this project, not the vendor's code.
 */
package cn.gardario.common;

/**
 * An error reported by the recognizer: code is the engine's code (never 0), msg its message.
 */
public class USCError {
    public int code;
    public String msg;

    public USCError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
