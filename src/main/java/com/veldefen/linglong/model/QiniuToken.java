/*
 * Holds two String tokens, token and log_token, each with a plain getter and setter and no checks
 * on their values.
 */
package com.veldefen.linglong.model;

public class QiniuToken {
    private String log_token;
    private String token;

    public String getLog_token() {
        return log_token;
    }

    public void setLog_token(String log_token) {
        this.log_token = log_token;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

}
