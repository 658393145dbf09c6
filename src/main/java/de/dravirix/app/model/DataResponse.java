/*
 * Parses a shop answer into a status and data, neither of which is ever null.
 */
package de.dravirix.app.model;

import org.json.JSONObject;

/**
 * A shop answer: {"status": {"code": 0, "errorMsg": ...}, "data": {...}}.
 */
public class DataResponse {
    private final Status status;
    private final JSONObject data;

    public DataResponse(JSONObject body) {
        JSONObject status = body.optJSONObject("status");
        // A missing status becomes code -1, so isOk is false.
        this.status = status == null ? new Status(-1, "no status") : Status.fromJson(status);
        // Missing or non-object data becomes an empty object.
        this.data = body.optJSONObject("data") == null ? new JSONObject() : body.optJSONObject("data");
    }

    public boolean isOk() {
        return status.getCode() == Status.CODE_OK;
    }

    public Status getStatus() {
        return status;
    }

    public JSONObject getData() {
        return data;
    }
}
