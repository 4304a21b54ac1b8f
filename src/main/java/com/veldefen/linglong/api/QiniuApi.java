/*
 * Obtains an upload token from the user/getQiNiuToken endpoint, stores the token string in
 * preferences and passes the full QiniuToken to a callback. One static method builds the request
 * and queues it on the shared Volley queue, returning before any response arrives. The success
 * listener decodes the envelope and routes on its error code, and network failures go to the error
 * listener.
 */
package com.veldefen.linglong.api;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.BaseResponse;
import com.veldefen.linglong.model.QiniuToken;
import com.veldefen.linglong.request.SignedStringRequest;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.PrefsStore;

import java.util.HashMap;

public class QiniuApi {
    private static final String TAG = QiniuApi.class.getSimpleName();

    public static void getQiniuToken(final IResponseCallback<QiniuToken> callback) {
        HashMap<String, String> params = new HashMap<String, String>();
        // The session token is included only when the stored account passes isValidAccount;
        // otherwise the request is sent with an empty parameter map.
        if (Account.isValidAccount(Account.getAccount())) {
            params.put("token", Account.getAccount().getToken());
        }
        SignedStringRequest request;


        final String finalUrl = AppUtils.buildUrl(AppUtils.getBaseUrl(), "user/getQiNiuToken");
        AppUtils.logDebug(TAG, "url=" + finalUrl);
        request = new SignedStringRequest(Request.Method.POST, finalUrl, params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppUtils.logDebug(TAG, response);
                        try {
                            BaseResponse<QiniuToken> result = new Gson().fromJson(
                                    response, new TypeToken<BaseResponse<QiniuToken>>() {
                                    }.getType());
                            int errorCode = result.getErrorCode();
                            if (errorCode == 0) {
                                // If the envelope carries no result, qiniuToken is null and the
                                // getToken call below throws. The catch block then reports an
                                // empty message and -1 without storing anything.
                                QiniuToken qiniuToken = result.getResult();
                                // The token is written under pref_qiniu_token before the callback
                                // runs, so it is kept even when callback is null; a later success
                                // overwrites it.
                                PrefsStore.putString(LinglongApplication.getInstance()
                                        , "pref_qiniu_token"
                                        , qiniuToken.getToken());
                                if (callback != null) {
                                    callback.onSuccess(qiniuToken);
                                }
                            } else if (errorCode == -10002) {
                                // A -10002 response also replaces the stored account with a new,
                                // empty Account, and nothing is written to preferences.
                                Account.setAccount(new Account());
                                if (callback != null) {
                                    callback.onError(result.getDescription(), errorCode);
                                }
                            } else {
                                if (callback != null) {
                                    callback.onError(result.getDescription(), errorCode);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "exception when parsing : " + response);
                            if (callback != null) {
                                callback.onError("", -1);
                            }
                            // The URL and the raw response are joined with "--" into one error-log
                            // entry.
                            AppUtils.saveErrorLog(LinglongApplication.getInstance(), finalUrl + "--" + response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Transport failures use the same code, -1, as parse failures; only the
                        // message differs.
                        if (callback != null) {
                            callback.onError("出现错误，请检查网络", -1);
                        }
                    }
                });

        LinglongApplication.getInstance().getRequestQueue().add(request);
    }
}
