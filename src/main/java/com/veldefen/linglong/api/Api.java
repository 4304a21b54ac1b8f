/*
 * Posts RequestParams to one fixed endpoint and passes the parsed reply to an IResponseCallback
 * typed by T. The runtime Type handed to the constructor is the only thing that tells the parse
 * what T is, so getData depends on it. The callback may be null, and the request and any account
 * reset still happen without it.
 */
package com.veldefen.linglong.api;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.api.protocal.RequestParams;
import com.veldefen.linglong.request.SignedStringRequest;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.BaseResponse;
import com.veldefen.linglong.utils.AppUtils;

import java.lang.reflect.Type;

/**
 * Generic fetch against one fixed endpoint. The type argument names what the callback expects to
 * receive, and the constructor is given that same type.
 */
public class Api<T> {
    /**
     * Log lines appear under UtilApi's simple name, not this class's.
     */
    private static final String TAG = UtilApi.class.getSimpleName();

    /** T itself, which the parse needs at run time, as the type argument is erased. */
    private final Type resultType;

    /**
     * Nothing checks that resultType matches T; a mismatch shows up only when the caller uses the
     * result.
     */
    public Api(Type resultType) {
        this.resultType = resultType;
    }
    
    public void getData(RequestParams params, final IResponseCallback<T> callback) {
        // The endpoint is fixed, so every Api instance, whatever T is, queries the same path; the
        // params only vary the body.
        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "salon/queryHotSalon_v3f");
        SignedStringRequest signedStringRequest = new SignedStringRequest(Request.Method.POST, url,
            params, new Response.Listener<String>() {
                @Override
                public void onResponse(final String result) {
                    AppUtils.logDebug(TAG, "salon/queryHotSalon_v3f-返回结果=  " + result);
                    try {
                        Gson gson = new Gson();
                        // getParameterized builds BaseResponse<resultType> at run time, e.g. new
                        // Api<Foo>(Foo.class) parses into BaseResponse<Foo>.
                        Type type = TypeToken.getParameterized(BaseResponse.class, resultType).getType();
                        BaseResponse<T> baseResponse = gson.fromJson(result, type);
                        int errorCode = baseResponse.getErrorCode();
                        if (errorCode == 0) {
                            if (callback != null) {
                                callback.onSuccess(baseResponse.getResult());
                            }
                        } else if (errorCode == -10002) {
                            Account.setAccount(new Account());
                            if (callback != null) {
                                callback.onError(baseResponse.getDescription(), errorCode);
                            }
                        } else {
                            if (callback != null) {
                                callback.onError(baseResponse.getDescription(), errorCode);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "exception when parsing : " + result);
                        if (callback != null) {
                            // Here the callback is told before the error log is saved, the reverse
                            // of the order in ActivityApi.
                            callback.onError("", -1);
                        }
                        AppUtils.saveErrorLog(LinglongApplication.getInstance(), url + "--" + result);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (callback != null) {
                        callback.onError("出现错误，请检查网络", -1);
                    }
                }
            });
        LinglongApplication.getInstance().getRequestQueue().add(signedStringRequest);
    }
    
}
