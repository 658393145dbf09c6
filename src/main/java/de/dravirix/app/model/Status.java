/*
 * Immutable status of one shop answer; DataLoader also builds one from a bare HTTP code.
 */
package de.dravirix.app.model;

import org.json.JSONObject;

/**
 * The status part of a shop answer: code 0 is ok.
 */
public class Status {
    public static final int CODE_OK = 0;
    private final int code;
    private final String errorMsg;

    public Status(int code, String errorMsg) {
        this.code = code;
        this.errorMsg = errorMsg;
    }

    static Status fromJson(JSONObject status) {
        // A missing code reads as -1, which never equals CODE_OK; a missing errorMsg stays null.
        return new Status(status.optInt("code", -1), status.optString("errorMsg", null));
    }

    public int getCode() {
        return code;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
