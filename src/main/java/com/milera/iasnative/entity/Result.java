package com.milera.iasnative.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Outcome of a recognition: status 0 on success, otherwise the code of the step that failed.
 */
public class Result {
    public int status;
    public JSONObject resultJson = new JSONObject();
    public Exam exam;

    public Result(int status, String msg) {
        this.status = status;
        try {
            resultJson.put("status", status);
            resultJson.put("msg", msg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
