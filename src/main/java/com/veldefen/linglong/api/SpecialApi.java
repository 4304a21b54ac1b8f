/*
 * Fetches special-topic data from the server: a single item by id, lists filtered by label, paged
 * lists and hot labels. Each public method builds a POST parameter map and adds the token only
 * when Account reports a valid account. It wraps the map in a SignedStringRequest for a path under
 * AppUtils.getBaseUrl(), queues it on the application's shared RequestQueue and returns at once.
 * The response listener later parses the body with Gson into BaseResponse of the method's result
 * type and routes it to the optional callback: error code 0 gives onSuccess with the result, and
 * any other code gives onError with the server description. Parse failures and network failures
 * both reach onError with code -1, and parse failures also write the URL and raw body to the error
 * log.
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
import com.veldefen.linglong.model.HotLabelResponse;
import com.veldefen.linglong.model.SingleSpecial;
import com.veldefen.linglong.model.SpecialByLabel;
import com.veldefen.linglong.model.SpecialByPage;
import com.veldefen.linglong.request.SignedStringRequest;
import com.veldefen.linglong.utils.AppUtils;

import java.util.HashMap;

public class SpecialApi {
    /**
     * Log tag used by every method's debug and error output; it is taken from the class name, so
     * renaming the class changes the tag.
     */
    private static final String TAG = SpecialApi.class.getSimpleName();

    /**
     * Requests one special by id; id is put into the map unchecked, so a null id is not skipped
     * the way the label methods skip a null label.
     */
    public static void getSingleSpecial(String id, final IResponseCallback<SingleSpecial> callback) {
        HashMap<String, String> params = new HashMap<String, String>();

        // The token is optional here: without a valid account the request is still sent, just
        // without the token key.
        if (Account.hasValidAccount())
            params.put("token", Account.getAccount().getToken());
        params.put("app_id", "android");
        params.put("id", id);

        // url is final so the anonymous listener can include it in the saved error-log entry.
        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(),"special/get");
        AppUtils.logDebug(TAG, "url=" + url);
        SignedStringRequest request = new SignedStringRequest(Request.Method.POST, url, params,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String json) {
                        AppUtils.logDebug(TAG, json);
                        try {
                            Gson gson = new Gson();
                            // The anonymous TypeToken subclass keeps the generic argument at
                            // runtime, so Gson builds a SingleSpecial result rather than a generic
                            // map.
                            BaseResponse<SingleSpecial> response = gson.fromJson(json,
                                    new TypeToken<BaseResponse<SingleSpecial>>() {
                                    }.getType());

                            // For an empty body Gson returns null, so this call throws a
                            // NullPointerException; the catch below then reports it as a parse
                            // failure.
                            int errorCode = response.getErrorCode();
                            // Only 0 counts as success; unlike the subscribe and tag APIs, no
                            // error code here resets the stored account.
                            if (errorCode == 0) {
                                if (callback != null) {
                                    callback.onSuccess(response.getResult());
                                }
                            } else {
                                if (callback != null) {
                                    callback.onError(response.getDescription(), errorCode);
                                }
                            }

                        } catch (Exception e) {
                            // The try block also wraps the callback calls, so an exception thrown
                            // from onSuccess ends up here and is followed by onError with an empty
                            // message and -1.
                            e.printStackTrace();
                            Log.e(TAG, "exception when parsing : " + json);
                            if (callback != null)
                                callback.onError("", -1);
                            // The saved entry joins the URL and the raw body with "--", and it is
                            // written only after the callback has already been notified.
                            AppUtils.saveErrorLog(LinglongApplication.getInstance(),url + "--" + json);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Every Volley failure, such as a timeout or an HTTP error status, gets
                        // the same fixed network-error message and -1, so a caller cannot tell it
                        // from a parse failure by the code alone.
                        if (callback != null)
                            callback.onError("出现错误，请检查网络", -1);
                    }
                }
        );
        // Queuing is the last step: the method returns before any response exists, and the
        // callback runs later from the listener.
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Same flow as getSingleSpecial but against special/getByLabel; a null label is left out of
     * the map, so no label key is sent at all.
     */
    public static void getSpecialsByLabel(String label, final IResponseCallback<SpecialByLabel> callback) {
        HashMap<String, String> params = new HashMap<String, String>();

        if (Account.hasValidAccount())
            params.put("token", Account.getAccount().getToken());
        params.put("app_id", "android");
        if (label != null)
            params.put("label", label);

        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(),"special/getByLabel");
        AppUtils.logDebug(TAG, "专题url=" + url);
        SignedStringRequest request = new SignedStringRequest(Request.Method.POST, url, params,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String json) {
                        AppUtils.logDebug(TAG, json);
                        try {
                            Gson gson = new Gson();
                            BaseResponse<SpecialByLabel> response = gson.fromJson(json,
                                    new TypeToken<BaseResponse<SpecialByLabel>>() {
                                    }.getType());

                            int errorCode = response.getErrorCode();
                            if (errorCode == 0) {
                                if (callback != null) {
                                    callback.onSuccess(response.getResult());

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
                            AppUtils.saveErrorLog(LinglongApplication.getInstance(),url + "--" + json);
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
    /**
     * Identical to getSpecialsByLabel except for the special/getMLabel path; both parse the result
     * into SpecialByLabel.
     */
    public static void getMainSpecialsByLabel(String label, final IResponseCallback<SpecialByLabel> callback) {
               HashMap<String, String> params = new HashMap<String, String>();

        if (Account.hasValidAccount())
            params.put("token", Account.getAccount().getToken());
        params.put("app_id", "android");
        if (label != null)
            params.put("label", label);

        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(),"special/getMLabel");
        AppUtils.logDebug(TAG, "专题url=" + url);
        SignedStringRequest request = new SignedStringRequest(Request.Method.POST, url, params,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String json) {
                        AppUtils.logDebug(TAG, json);
                        try {
                            Gson gson = new Gson();
                            BaseResponse<SpecialByLabel> response = gson.fromJson(json,
                                    new TypeToken<BaseResponse<SpecialByLabel>>() {
                                    }.getType());

                            int errorCode = response.getErrorCode();
                            if (errorCode == 0) {
                                if (callback != null) {
                                    callback.onSuccess(response.getResult());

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
                            AppUtils.saveErrorLog(LinglongApplication.getInstance(),url + "--" + json);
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
    /**
     * flag picks the endpoint: true uses special/getByPage and false uses special/getByMPage. page
     * and size are strings passed through unchanged, so page "1" and size "20" are sent as-is with
     * no range check.
     */
    public static void getSpecialsByPage(String page, String size, String label, final IResponseCallback<SpecialByPage> callback,boolean flag) {
        HashMap<String, String> params = new HashMap<String, String>();

        if (Account.hasValidAccount())
            params.put("token", Account.getAccount().getToken());
        params.put("app_id", "android");
        // Unlike the label methods, label, page and size are all put without null checks.
        params.put("label", label);
        params.put("page", page);
        params.put("size", size);
        String url;
        if (flag) {
            url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "special/getByPage");
        }else {
            url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "special/getByMPage");
        }
        // url is assigned on two branches, so it is not effectively final; this final copy is what
        // the anonymous listener can capture.
        final String finalUrl = url;
        AppUtils.logDebug(TAG, "url=" + finalUrl);
        SignedStringRequest request = new SignedStringRequest(Request.Method.POST, finalUrl, params,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String json) {
                        AppUtils.logDebug(TAG, json);
                        try {
                            Gson gson = new Gson();
                            BaseResponse<SpecialByPage> response = gson.fromJson(json,
                                    new TypeToken<BaseResponse<SpecialByPage>>() {
                                    }.getType());

                            int errorCode = response.getErrorCode();
                            if (errorCode == 0) {
                                if (callback != null) {
                                    callback.onSuccess(response.getResult());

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
                            AppUtils.saveErrorLog(LinglongApplication.getInstance(),finalUrl + "--" + json);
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

    /**
     * Requests hot labels from salon/hotLabels. Only the optional token is sent, with no app_id
     * key, unlike the other methods in this class.
     */
    public static void getHotLabels(final IResponseCallback<HotLabelResponse> callback) {
        HashMap<String, String> params = new HashMap<String, String>();

        if (Account.hasValidAccount())
            params.put("token", Account.getAccount().getToken());

        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(),"salon/hotLabels");
        AppUtils.logDebug(TAG, "url=" + url);
        SignedStringRequest request = new SignedStringRequest(Request.Method.POST, url, params,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String json) {
                        AppUtils.logDebug(TAG, json);
                        try {
                            Gson gson = new Gson();
                            BaseResponse<HotLabelResponse> response = gson.fromJson(json,
                                    new TypeToken<BaseResponse<HotLabelResponse>>() {
                                    }.getType());

                            int errorCode = response.getErrorCode();
                            if (errorCode == 0) {
                                if (callback != null) {
                                    callback.onSuccess(response.getResult());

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
                            AppUtils.saveErrorLog(LinglongApplication.getInstance(),url + "--" + json);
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
