/*
 * Adds, removes and reads a user's label subscriptions through three POST calls on the shared
 * Volley queue. Each method reads the token from the current account with no validity check, posts
 * a SignedStringRequest and returns before any response arrives. The listener parses the body into
 * BaseResponse and calls the optional callback. Code 0 goes to onSuccess. Code -10002 first
 * replaces the stored account with a new empty Account and then goes to onError. Every other code
 * goes to onError with the server description. Parse failures and network failures both reach
 * onError with -1, and unlike SpecialApi nothing is written to the error log.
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
import com.veldefen.linglong.model.GetSubscribeResponse;
import com.veldefen.linglong.request.SignedStringRequest;
import com.veldefen.linglong.utils.AppUtils;

import java.util.HashMap;

public class SubscribeLabesApi {
    private static final String TAG = SubscribeLabesApi.class.getSimpleName();

    /**
     * 增加订阅
     */
    public static void addSubscribeLabes(String value,final IResponseCallback<Object> callback){
        // The body carries token, value and app_id. The result type is Object, so onSuccess
        // receives whatever Gson builds for the result field, such as a map or null.
        HashMap<String, String> params = new HashMap<>();
        // Account.getAccount() is used without hasValidAccount(), so this method depends on an
        // account being set before it runs.
        params.put("token", Account.getAccount().getToken());
        params.put("value", value);
        params.put("app_id", "android");
        String url = AppUtils.buildUrl(AppUtils.getBaseUrl(),"subscribe/add");
        SignedStringRequest request = new SignedStringRequest(Request.Method.POST, url, params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String json) {
                        AppUtils.logDebug(TAG, json);
                        try {
                            Gson gson = new Gson();
                            BaseResponse<Object> response = gson.fromJson(json,
                                    new TypeToken<BaseResponse<Object>>() {
                                    }.getType());
                            // An empty body leaves response null and makes this line throw, which
                            // the catch turns into onError("", -1).
                            int errorCode = response.getErrorCode();
                            if (errorCode == 0) {
                                if (callback != null) {
                                    callback.onSuccess(response.getResult());
                                }
                            }else if(errorCode == -10002){
                                // Error -10002 replaces the stored account with a new empty
                                // Account and goes to onError.
                                Account.setAccount(new Account());
                                // The callback learns of the reset only through the error code,
                                // since -10002 is passed on unchanged.
                                if (callback != null) {
                                    callback.onError(response.getDescription(), errorCode);
                                }
                            } else {
                                if (callback != null) {
                                    callback.onError(response.getDescription(), errorCode);
                                }
                            }

                        } catch (Exception e) {
                            // Exceptions thrown inside the callback are caught here as well, so a
                            // throwing onSuccess is followed by onError with an empty message.
                            e.printStackTrace();
                            Log.e(TAG, "exception when parsing : " + json);
                            if (callback != null)
                                callback.onError("", -1);
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Network-level failures never touch the account; only a parsed -10002
                        // response does.
                        if (callback != null)
                            callback.onError("出现错误，请检查网络", -1);
                    }
                }
        );
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }
    /**
     * 删除订阅
     */
    public static void unAaddSubscribeLabes(String id,final IResponseCallback<Object> callback){
        // Removal sends an id under "id" instead of the value that addSubscribeLabes sends.
        // Otherwise the request and response handling match it, including the -10002 account
        // reset.
        HashMap<String, String> params = new HashMap<>();
        params.put("token", Account.getAccount().getToken());
        params.put("id", id);
        params.put("app_id", "android");
        String url = AppUtils.buildUrl(AppUtils.getBaseUrl(),"subscribe/unadd");
        SignedStringRequest request = new SignedStringRequest(Request.Method.POST, url, params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String json) {
                        AppUtils.logDebug(TAG, json);
                        try {
                            Gson gson = new Gson();
                            BaseResponse<Object> response = gson.fromJson(json,
                                    new TypeToken<BaseResponse<Object>>() {
                                    }.getType());
                            int errorCode = response.getErrorCode();
                            if (errorCode == 0) {
                                if (callback != null) {
                                    callback.onSuccess(response.getResult());
                                }
                            }else if(errorCode == -10002){
                                // The reset happens before onError, so the callback already sees
                                // the empty account when it runs.
                                Account.setAccount(new Account());
                                if (callback != null) {
                                    callback.onError(response.getDescription(), errorCode);
                                }
                            } else {
                                if (callback != null) {
                                    callback.onError(response.getDescription(), errorCode);
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "exception when parsing : " + json);
                            if (callback != null)
                                callback.onError("", -1);
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if (callback != null)
                            callback.onError("出现错误，请检查网络", -1);
                    }
                }
        );
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }
    /**获取订阅话题*/
    public static void getSubscribe(String cid,final IResponseCallback<GetSubscribeResponse> callback) {
        // Unlike the add and remove calls, this one sends no app_id, only the token and cid under
        // "id"; the result is parsed into GetSubscribeResponse.
        HashMap<String, String> params = new HashMap<>();
        params.put("token", Account.getAccount().getToken());
        params.put("id", cid);
        String url = AppUtils.buildUrl(AppUtils.getBaseUrl(),"subscribe/get");
        SignedStringRequest request = new SignedStringRequest(Request.Method.POST, url, params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String json) {
                        AppUtils.logDebug(TAG, json);
                        try {
                            Gson gson = new Gson();
                            BaseResponse<GetSubscribeResponse> response = gson.fromJson(json,
                                    new TypeToken<BaseResponse<GetSubscribeResponse>>() {
                                    }.getType());
                            int errorCode = response.getErrorCode();
                            if (errorCode == 0) {
                                if (callback != null) {
                                    callback.onSuccess(response.getResult());
                                }
                            }else if(errorCode == -10002){
                                // Same -10002 rule: the account is cleared and onError is
                                // called.
                                Account.setAccount(new Account());
                                if (callback != null) {
                                    callback.onError(response.getDescription(), errorCode);
                                }
                            } else {
                                if (callback != null) {
                                    callback.onError(response.getDescription(), errorCode);
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "exception when parsing : " + json);
                            if (callback != null)
                                callback.onError("", -1);
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if (callback != null)
                            callback.onError("出现错误，请检查网络", -1);
                    }
                }
        );
        // As with the other methods, this returns right after queuing, and results come only
        // through the callback.
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }
}
