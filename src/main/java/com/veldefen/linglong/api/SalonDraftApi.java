/*
 * Client calls for salon drafts: saving, deleting, counting and paging drafts, plus fetching draft
 * times and the server time. Each method that sends a request builds a string parameter map and
 * creates a POST SignedStringRequest against an endpoint under AppUtils.getBaseUrl(). It adds the
 * request to the application's shared Volley queue, so it returns immediately and reports later
 * through an IResponseCallback. The listeners parse a BaseResponse envelope with Gson: 0 calls
 * onSuccess, -10002 first swaps in a new empty Account, and other codes or parse failures call
 * onError.
 */
package com.veldefen.linglong.api;

import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.BaseResponse;
import com.veldefen.linglong.model.DraftCount;
import com.veldefen.linglong.model.DraftTime;
import com.veldefen.linglong.model.SalonDraft;
import com.veldefen.linglong.model.ServerDate;
import com.veldefen.linglong.request.SignedStringRequest;
import com.veldefen.linglong.utils.AppUtils;

import java.util.HashMap;

public class SalonDraftApi {
    private static final String TAG = SalonDraftApi.class.getSimpleName();

    /**
     * Builds a parameter map from the draft fields and delegates to the map overload; null or
     * empty fields are left out, so only values that were set are sent. Assumes
     * Account.getAccount() returns an account, since its token is read here before the validity
     * check in the overload.
     */
    public static void save(String title, String content, String imgs, String video, String label_id, String id, final IResponseCallback<Object> callback) {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", Account.getAccount().getToken());
        params.put("app_id", "android");
        if (!TextUtils.isEmpty(title)) {
            params.put("title", title);
        }
        // A non-empty id is sent under draft_id; with no id the key is absent from the request.
        if (!TextUtils.isEmpty(id)) {
            params.put("draft_id", id);
        }
        if (!TextUtils.isEmpty(content)) {
            params.put("content", content);
        }
        if (!TextUtils.isEmpty(imgs)) {
            params.put("img", imgs);
        }
        if (!TextUtils.isEmpty(label_id)) {
            params.put("label_id", label_id);
        }
        // The video argument is sent under the key type, not video.
        if (!TextUtils.isEmpty(video)) {
            params.put("type", video);
        }
        // The overload puts token and app_id again, so the values placed above are simply set a
        // second time.
        save(params, callback);
    }

    /**
     * Sends an already-built parameter map to salondraft/save. The caller's map is modified in
     * place, with token and app_id added or overwritten before the request is created.
     */
    public static void save(HashMap<String, String> params, final IResponseCallback<Object> callback) {
        // Without a valid account no request is made, and the callback gets an empty message and
        // -10002 at once. This is the same code the server path uses, but the stored account is
        // not reset here.
        if (!Account.hasValidAccount()) {
            if (callback != null) {
                callback.onError("", -10002);
            }
        } else {
            // The token is put only after the validity check, overwriting any token a caller
            // already placed in the map.
            params.put("token", Account.getAccount().getToken());
            SignedStringRequest request;


            // app_id is fixed to android for every save, replacing any caller value.
            params.put("app_id", "android");
            final String finalUrl = AppUtils.buildUrl(AppUtils.getBaseUrl(), "salondraft/save");
            AppUtils.logDebug(TAG, "url=" + finalUrl);
            request = new SignedStringRequest(Request.Method.POST, finalUrl, params,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            AppUtils.logDebug(TAG, response);
                            try {
                                // Because the payload type is Object, Gson builds maps, lists and
                                // primitive wrappers for it.
                                BaseResponse<Object> result = new Gson().fromJson(
                                        response, new TypeToken<BaseResponse<Object>>() {
                                        }.getType());
                                int errorCode = result.getErrorCode();
                                if (errorCode == 0) {
                                    if (callback != null) {
                                        callback.onSuccess(result.getResult());
                                    }
                                } else if (errorCode == -10002) {
                                    // Besides reporting the error, code -10002 swaps in a new,
                                    // empty Account, which later calls then read through
                                    // Account.getAccount().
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
                                // Each parse failure appends the URL and the raw body, joined by
                                // "--", to the error log.
                                AppUtils.saveErrorLog(LinglongApplication.getInstance(), finalUrl + "--" + response);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network and HTTP failures reuse -1, so callers tell them apart from
                            // parse failures only by the message: the fixed network text here, an
                            // empty string there.
                            if (callback != null) {
                                callback.onError("出现错误，请检查网络", -1);
                            }
                        }
                    });

            // Nothing is sent until the request is queued; the method returns before any listener
            // runs.
            LinglongApplication.getInstance().getRequestQueue().add(request);
        }
    }

    /**
     * Deletes one draft by id on salondraft/delete. The token is read without a validity check,
     * and the id is put into the map as given.
     */
    public static void delete(String id, final IResponseCallback<Object> callback) {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", Account.getAccount().getToken());
        SignedStringRequest request;

        params.put("app_id", "android");
        params.put("id", id);
        // The URL is rebuilt on every call, so each request uses whatever AppUtils.getBaseUrl()
        // returns at call time.
        final String finalUrl = AppUtils.buildUrl(AppUtils.getBaseUrl(), "salondraft/delete");
        AppUtils.logDebug(TAG, "url=" + finalUrl);
        request = new SignedStringRequest(Request.Method.POST, finalUrl, params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppUtils.logDebug(TAG, response);
                        try {
                            // The delete payload is also parsed as Object and passed to onSuccess
                            // untouched.
                            BaseResponse<Object> result = new Gson().fromJson(
                                    response, new TypeToken<BaseResponse<Object>>() {
                                    }.getType());
                            int errorCode = result.getErrorCode();
                            if (errorCode == 0) {
                                if (callback != null) {
                                    callback.onSuccess(result.getResult());
                                }
                            } else if (errorCode == -10002) {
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
                            AppUtils.saveErrorLog(LinglongApplication.getInstance(), finalUrl + "--" + response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callback != null) {
                            callback.onError("出现错误，请检查网络", -1);
                        }
                    }
                });

        // The draft's removal is known to the caller only once onSuccess runs, after the queued
        // request completes.
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Asks salondraft/count for the number of drafts and unwraps it, so the callback receives a
     * plain Integer rather than the DraftCount object.
     */
    public static void getCount(final IResponseCallback<Integer> callback) {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", Account.getAccount().getToken());
        SignedStringRequest request;

        params.put("app_id", "android");
        final String finalUrl = AppUtils.buildUrl(AppUtils.getBaseUrl(), "salondraft/count");
        AppUtils.logDebug(TAG, "url=" + finalUrl);
        request = new SignedStringRequest(Request.Method.POST, finalUrl, params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppUtils.logDebug(TAG, response);
                        try {
                            // The envelope is parsed as DraftCount even though the callback is
                            // typed Integer; the conversion happens on success below.
                            BaseResponse<DraftCount> result = new Gson().fromJson(
                                    response, new TypeToken<BaseResponse<DraftCount>>() {
                                    }.getType());
                            int errorCode = result.getErrorCode();
                            if (errorCode == 0) {
                                if (callback != null) {
                                    // If the envelope has no result, getResult() is null and
                                    // getCount throws. The catch block then reports an empty
                                    // message with -1 instead of a success.
                                    callback.onSuccess(result.getResult().getCount());
                                }
                            } else if (errorCode == -10002) {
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
                            AppUtils.saveErrorLog(LinglongApplication.getInstance(), finalUrl + "--" + response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callback != null) {
                            callback.onError("出现错误，请检查网络", -1);
                        }
                    }
                });

        LinglongApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Requests one page of drafts from salondraft/list; page number and size are sent as the given
     * strings, and the whole BaseSalonDraft result goes to the callback.
     */
    public static void getDraftList(String pageNum, String pageSize, final IResponseCallback<SalonDraft.BaseSalonDraft> callback) {
        HashMap<String, String> params = new HashMap<String, String>();
        // Unlike getDraftTimes and getServerDate, this reads the token unconditionally, so a
        // stored account is required.
        params.put("token", Account.getAccount().getToken());
        params.put("app_id", "android");
        params.put("page", pageNum);
        params.put("size", pageSize);

        SignedStringRequest request;
        final String finalUrl = AppUtils.buildUrl(AppUtils.getBaseUrl(), "salondraft/list");
        AppUtils.logDebug(TAG, "url=" + finalUrl);
        request = new SignedStringRequest(Request.Method.POST, finalUrl, params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppUtils.logDebug(TAG, response);
                        try {
                            BaseResponse<SalonDraft.BaseSalonDraft> result = new Gson().fromJson(
                                    response, new TypeToken<BaseResponse<SalonDraft.BaseSalonDraft>>() {
                                    }.getType());
                            int errorCode = result.getErrorCode();
                            if (errorCode == 0) {
                                // The page object is forwarded as parsed, so an envelope without a
                                // result yields onSuccess(null) here, unlike getCount, which falls
                                // into onError.
                                if (callback != null) {
                                    callback.onSuccess(result.getResult());
                                }
                            } else if (errorCode == -10002) {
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
                            AppUtils.saveErrorLog(LinglongApplication.getInstance(), finalUrl + "--" + response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callback != null) {
                            callback.onError("出现错误，请检查网络", -1);
                        }
                    }
                });

        LinglongApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Fetches draft times from salondraft/drafttime and logs each outgoing parameter before the
     * request is built.
     */
    public static void getDraftTimes(final IResponseCallback<DraftTime> callback) {
        HashMap<String, String> params = new HashMap<String, String>();
        // The token is optional here: with no valid account the map stays empty and the request
        // goes out with no parameters.
        if (Account.hasValidAccount()) {
            params.put("token", Account.getAccount().getToken());
        }
        SignedStringRequest request;
        final String finalUrl = AppUtils.buildUrl(AppUtils.getBaseUrl(), "salondraft/drafttime");

        AppUtils.logDebug(TAG, "***所有草稿时间url=" + finalUrl);
        // Iterates the keys only for logging; the map itself is sent unchanged.
        for (String key : params.keySet()) {
            // the session token is masked so it never ends up in the log
            AppUtils.logDebug(TAG, "参数：key=" + key + "  value=" + ("token".equals(key) ? "***" : params.get(key)));
        }

        request = new SignedStringRequest(Request.Method.POST, finalUrl, params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppUtils.logDebug(TAG, "***所有草稿时间-返回结果=  " + response);
                        try {
                            // DraftTime is taken from the envelope via getResult() and passed on
                            // unchanged.
                            BaseResponse<DraftTime> result = new Gson().fromJson(
                                    response, new TypeToken<BaseResponse<DraftTime>>() {
                                    }.getType());
                            int errorCode = result.getErrorCode();
                            if (errorCode == 0) {
                                if (callback != null) {
                                    callback.onSuccess(result.getResult());
                                }
                            } else if (errorCode == -10002) {
                                // As in every listener of this class, -10002 resets the account
                                // before onError is called.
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
                            AppUtils.saveErrorLog(LinglongApplication.getInstance(), finalUrl + "--" + response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callback != null) {
                            callback.onError("出现错误，请检查网络", -1);
                        }
                    }
                });

        LinglongApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Reads the server's current time from util/systime, a path outside salondraft, but parses and
     * routes the response the same way as the draft calls.
     */
    public static void getServerDate(final IResponseCallback<ServerDate> callback) {
        HashMap<String, String> params = new HashMap<String, String>();
        // As in getDraftTimes, the token is added only for a valid account.
        if (Account.hasValidAccount()) {
            params.put("token", Account.getAccount().getToken());
        }
        SignedStringRequest request;
        final String finalUrl = AppUtils.buildUrl(AppUtils.getBaseUrl(), "util/systime");

        // Unlike getDraftTimes, only the URL is logged here, not the parameters.
        AppUtils.logDebug(TAG, "***获取服务器时间url=" + finalUrl);

        request = new SignedStringRequest(Request.Method.POST, finalUrl, params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppUtils.logDebug(TAG, "***获取服务器时间-返回结果=  " + response);
                        try {
                            BaseResponse<ServerDate> result = new Gson().fromJson(
                                    response, new TypeToken<BaseResponse<ServerDate>>() {
                                    }.getType());
                            int errorCode = result.getErrorCode();
                            if (errorCode == 0) {
                                if (callback != null) {
                                    // The ServerDate object is handed over as parsed; any
                                    // conversion into a local clock value is left to the callback.
                                    callback.onSuccess(result.getResult());
                                }
                            } else if (errorCode == -10002) {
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
                            AppUtils.saveErrorLog(LinglongApplication.getInstance(), finalUrl + "--" + response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callback != null) {
                            // A network failure again yields the fixed network-error message with
                            // -1.
                            callback.onError("出现错误，请检查网络", -1);
                        }
                    }
                });

        // The request goes on the same application-wide queue as the other calls, and this class
        // imposes no ordering between concurrent calls.
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }
}
