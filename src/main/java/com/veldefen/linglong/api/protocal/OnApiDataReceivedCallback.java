package com.veldefen.linglong.api.protocal;

public interface OnApiDataReceivedCallback {

    /**
     * Called on the main thread once the request has its reply (or failed).
     */
    void onResponse(Request request);

    /**
     * Called when the request is sent.
     */
    default void showLoading() {
    }

    /**
     * Called when the reply arrives, before onResponse.
     */
    default void hideLoading() {
    }
}
