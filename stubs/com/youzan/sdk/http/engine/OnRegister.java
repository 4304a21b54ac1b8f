// Stand-in for the Youzan shop SDK: result of registering the shop user.
package com.youzan.sdk.http.engine;

public interface OnRegister {
    void onSuccess();

    void onFailed(QueryError error);
}
