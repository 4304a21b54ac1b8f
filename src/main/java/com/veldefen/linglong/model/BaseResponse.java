package com.veldefen.linglong.model;

/**
 * Envelope of every server reply: {"errorCode":int,"description":String,"result":T}. 0 = ok, -10002 = signed out.
 */
public class BaseResponse<T> {
    private int errorCode;
    private String description;
    private T result;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }
}
