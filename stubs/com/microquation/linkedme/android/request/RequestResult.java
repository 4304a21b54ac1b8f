// Stand-in for the LinkedME deep-link SDK: a request's status code and JSON reply.
package com.microquation.linkedme.android.request;

import org.json.JSONObject;

public class RequestResult {
    private final String tag;
    private final int statusCode;
    private final JSONObject object;

    public RequestResult(String tag, int statusCode, JSONObject object) {
        this.tag = tag;
        this.statusCode = statusCode;
        this.object = object;
    }

    public String getTag() {
        return tag;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public JSONObject getObject() {
        return object;
    }
}
