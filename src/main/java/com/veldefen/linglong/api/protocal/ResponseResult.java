package com.veldefen.linglong.api.protocal;

/**
 * Envelope of a reply to a {@link Request}: {"errorCode":int,"description":String}. Subclasses add the
 * public result field their ApiType returns.
 */
public class ResponseResult {
    private int errorCode;
    private String description;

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
}
