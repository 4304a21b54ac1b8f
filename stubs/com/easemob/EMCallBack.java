// Stand-in for the Easemob chat SDK: result callback of log-in and send.
package com.easemob;

public interface EMCallBack {

    void onSuccess();

    void onError(int code, String message);

    void onProgress(int progress, String status);
}
