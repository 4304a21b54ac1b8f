/*
 * Fetches tags of a given type with one POST to tag/getTag and hands the parsed Tag.Tags result to
 * an optional callback. Unlike the other API classes, it sends no token and has no catch-all: only
 * JsonParseException is caught during parsing. A null response, from a malformed or empty body, is
 * reported with the same network-error message a Volley failure gets. Code 0 yields onSuccess,
 * -10002 clears the stored account before onError, and any other code yields onError with the
 * server description.
 */
package com.veldefen.linglong.api;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.BaseResponse;
import com.veldefen.linglong.model.Tag;
import com.veldefen.linglong.request.SignedStringRequest;
import com.veldefen.linglong.utils.AppUtils;

import java.util.HashMap;

public class TagApi {
    private static final String TAG = TagApi.class.getSimpleName();

    public static void getTags(String type, final IResponseCallback<Tag.Tags> callback) {


        HashMap<String, String> params = new HashMap<String, String>();

        // type is put as given, with no null check.
        params.put("type", type);
        params.put("app_id", "android");

        String url = AppUtils.buildUrl(AppUtils.getBaseUrl(),"tag/getTag");

        AppUtils.logDebug(TAG, "url=" + url);
        SignedStringRequest request = new SignedStringRequest(Request.Method.POST, url, params,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String json) {
                        AppUtils.logDebug(TAG, json);
                        Gson gson = new Gson();
                        BaseResponse<Tag.Tags> response;
                        try {
                            response = gson.fromJson(json,
                                    new TypeToken<BaseResponse<Tag.Tags>>() {
                                    }.getType());
                        } catch (JsonParseException e) {
                            // Setting null folds a malformed body into the same path as an empty
                            // body, for which Gson itself returns null.
                            response = null;
                        }
                        if (response == null) {
                            if (callback != null) {
                                callback.onError("出现错误，请检查网络", -1);
                            }
                            // The early return keeps getErrorCode() from running on null;
                            // exceptions thrown after this point, including from the callback, are
                            // not caught in this method.
                            return;
                        }
                        int errorCode = response.getErrorCode();
                        if (errorCode == 0) {
                            if (callback != null) {
                                callback.onSuccess(response.getResult());
                            }
                        }else if(errorCode == -10002){
                            // -10002 replaces the stored account with a new empty Account and
                            // goes to onError, as every other non-zero code does.
                            Account.setAccount(new Account());
                            if (callback != null) {
                                callback.onError(response.getDescription(), errorCode);
                            }
                        } else {
                            if (callback != null) {
                                callback.onError(response.getDescription(), errorCode);
                            }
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
}
