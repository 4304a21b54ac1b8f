package com.microquation.linkedme.android.request;

public interface RequestCallback {
    /**
     * Receives the result of a completed request.
     */
    void onResponse(RequestResult result);
}
