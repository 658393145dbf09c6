/*
 * Outcome of a shop post: CODE_OK with the shop's message, or the shop's error code and message.
 */
package de.dravirix.app.services.result;

public class ServiceResult {
    public static final int CODE_OK = 0;
    private final int code;
    private final String msg;

    public ServiceResult(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
