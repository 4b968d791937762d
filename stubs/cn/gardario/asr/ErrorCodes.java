/*
 * Stand-in for the speech SDK's engine: turns the engine's int error codes into USCError objects.
 * Plain code written for this project, not the vendor's code.
 */
package cn.gardario.asr;

import cn.gardario.common.USCError;

/**
 * The messages are those of RecognizerDialog's table.
 */
public final class ErrorCodes {

    /**
     * Returns null for 0 (success), else a USCError with the code and its message; codes that
     * have no message of their own get the server connection message.
     */
    public static USCError errorOf(int code) {
        if (code == 0) {
            return null;
        }
        String msg;
        switch (code) {
            case -2:
                msg = "网络连接错误";
                break;
            case -3:
                msg = "PCM编码错误";
                break;
            case -8:
                msg = "服务器验证错误";
                break;
            default:
                msg = "服务器连接错误";
                break;
        }
        return new USCError(code, msg);
    }
}
