package com.veldefen.linglong.api;

/**
 * At most one method fires per request, and some paths fire neither.
 */
public interface IResponseCallback<T> {

    /**
     * @param result parsed object
     */
    void onSuccess(T result);

    /**
     * @param errorMessage error message
     * @param code    error code. -1 if unknown error.
     */
    void onError(String errorMessage, int code);

}
