/*
 * Runs one server call: the caller sets the api and params, then executeNetworkApi queues a signed
 * POST to the base URL plus the api's path. A reply is parsed into data with the api's response
 * class. An unparsable reply or a network error replaces data with a ResponseResult that has
 * errorCode −1 and a Chinese message. Every outcome ends in deliver, which calls hideLoading and
 * then onResponse with this object, unless cancelCallback was called first. The callback then
 * reads getData or isSuccess.
 */
package com.veldefen.linglong.api.protocal;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.request.SignedStringRequest;
import com.veldefen.linglong.utils.AppUtils;

/**
 * One call of an {@link ApiType}: a signed form POST to the API base + the type's path. The reply is parsed into
 * the type's response class and handed back on the main thread.
 */
public class Request {
    private static final String TAG = Request.class.getSimpleName();

    /**
     * Must be set before executeNetworkApi, which reads its path at once.
     */
    private ApiType api;
    private RequestParams params;
    private ResponseResult data;
    /**
     * Checked only in deliver; the network request itself still completes.
     */
    private boolean cancelled;

    public ApiType getApi() {
        return api;
    }

    public void setApi(ApiType api) {
        this.api = api;
    }

    public RequestParams getParams() {
        return params;
    }

    public void setParams(RequestParams params) {
        this.params = params;
    }

    public ResponseResult getData() {
        return data;
    }

    public boolean isSuccess() {
        // Any nonzero code fails, including the −1 set by fail.
        return data != null && data.getErrorCode() == 0;
    }

    /**
     * The callback is not called after this.
     */
    public void cancelCallback() {
        cancelled = true;
    }

    /**
     * -10002 (signed out) resets the account to a guest one, then the callback gets the error, as in the api classes.
     */
    public void executeNetworkApi(final OnApiDataReceivedCallback callback) {
        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), api.getPath());
        SignedStringRequest request = new SignedStringRequest(com.android.volley.Request.Method.POST, url, params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                        AppUtils.logDebug(TAG, api.getPath() + "-返回结果=  " + result);
                        try {
                            // Gson returns null for an empty reply, and malformed JSON is caught
                            // below; both end in the parse-error branch.
                            data = new Gson().fromJson(result, api.getResponseClass());
                        } catch (Exception e) {
                            e.printStackTrace();
                            data = null;
                        }
                        if (data == null) {
                            // Logs the URL and the raw reply before reporting the parse error.
                            AppUtils.saveErrorLog(LinglongApplication.getInstance(), url + "--" + result);
                            fail("数据解析错误");
                            deliver(callback);
                        } else {
                            // The guest account is set before delivery, so the callback already
                            // sees it.
                            if (data.getErrorCode() == -10002) {
                                Account.setAccount(new Account());
                            }
                            deliver(callback);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        fail("出现错误，请检查网络");
                        deliver(callback);
                    }
                });
        // Shown before the request is queued, so hideLoading in deliver always follows it unless
        // the callback was cancelled.
        callback.showLoading();
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }

    private void fail(String description) {
        // Replaces any partly parsed data with a fresh error envelope.
        data = new ResponseResult();
        data.setErrorCode(-1);
        data.setDescription(description);
    }

    private void deliver(OnApiDataReceivedCallback callback) {
        // A cancelled request gets neither hideLoading nor onResponse.
        if (cancelled) {
            return;
        }
        callback.hideLoading();
        callback.onResponse(this);
    }
}
