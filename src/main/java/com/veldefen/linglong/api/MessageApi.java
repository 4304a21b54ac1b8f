/*
 * Sends signed POST requests for the user's messages: paged or time-bounded fetches, marking
 * single or all messages read, and reading or changing notification settings. Each public method
 * follows the same sequence: build a form map with "app_id" set to "android" and usually the
 * stored account token, build the endpoint URL from AppUtils.getBaseUrl(), and add a
 * SignedStringRequest to the application's shared Volley queue. The response listener parses the
 * JSON envelope, with Gson for most calls and with JSONObject for getMessageConfig. An errorCode
 * of 0 is passed to callback.onSuccess; anything else goes to callback.onError. Some endpoints
 * also replace the stored Account when the code is -10002, and every callback call is skipped when
 * the callback is null.
 */
package com.veldefen.linglong.api;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.request.SignedStringRequest;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.BaseMessage;
import com.veldefen.linglong.model.BaseMessageV2;
import com.veldefen.linglong.model.BaseResponse;
import com.veldefen.linglong.utils.AppUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class MessageApi {
    /**
     * String codes from "0" to "7", one per constant; they are strings because the form parameters
     * sent by this class are all strings.
     */
    public static final String MESSAGE_CONFIG_LIKE = "1";
    public static final String MESSAGE_CONFIG_BLOCK_UNBLOCK = "3";
    public static final String MESSAGE_CONFIG_FAV = "5";
    public static final String MESSAGE_CONFIG_TAKE_PART = "4";
    public static final String MESSAGE_CONFIG_MY_FAV = "6";
    public static final String MESSAGE_CONFIG_COMMENT = "7";
    public static final String MESSAGE_CONFIG_ATTENTION = "2";
    public static final String MESSAGE_CONFIG_ALL = "0";

    /**
     * Integer setting values shared across kinds: several constants below are also 1, so a value
     * alone does not show which constant it came from.
     */
    public static final int MESSAGE_CONFIG_ALL_ON = 1;
    public static final int MESSAGE_CONFIG_OFF = 0;

    /**
     * The two LIKE values (1, 2) and the two MY_FAV values (3, 4) do not overlap.
     */
    public static final int MESSAGE_CONFIG_LIKE_ALL = 1;
    public static final int MESSAGE_CONFIG_LIKE_FOLLOWING = 2;

    public static final int MESSAGE_CONFIG_MY_FAV_ALL = 3;
    public static final int MESSAGE_CONFIG_MY_FAV_REPLY_ONLY = 4;

    public static final int MESSAGE_CONFIG_ATTENTION_ALL = 1;
    public static final int MESSAGE_CONFIG_BLOCK_UNBLOCK_ALL = 1;
    public static final int MESSAGE_CONFIG_COMMENT_ALL = 1;
    public static final int MESSAGE_CONFIG_TAKE_PART_ALL = 1;
    public static final int MESSAGE_CONFIG_FAV_ALL = 1;

    /**
     * Tag for AppUtils.logDebug and for Log.e when a response cannot be handled.
     */
    private static final String TAG = MessageApi.class.getSimpleName();

    /**
     * Fetches messages of one type, optionally bounded by start and end times, and delivers the
     * parsed BaseMessage result or an error through the callback.
     */
    public static void getMessage(final String type, final String startTime, final String endTime, final IResponseCallback<BaseMessage> callback) {
        HashMap<String, String> contentParams = new HashMap<String, String>();
        // The token is optional here: without a valid account the request is still sent, only
        // without a "token" field.
        if (Account.hasValidAccount()) {
            contentParams.put("token", Account.getAccount().getToken());
        }
        contentParams.put("type", type);
        // TextUtils.isEmpty treats null and "" the same, so either one leaves the bound out of the
        // request.
        if (!TextUtils.isEmpty(startTime)) {
            contentParams.put("start_time", startTime);
        }
        if (!TextUtils.isEmpty(endTime)) {
            contentParams.put("end_time", endTime);
        }
        contentParams.put("app_id", "android");

        // The base URL is read when the method is called, not when the response arrives.
        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "message/getMessage");
        AppUtils.logDebug(TAG, "url=" + url);

        // The request is signed and posted with the form map; exactly one of the two listeners
        // below runs for it.
        SignedStringRequest request = new SignedStringRequest(Request.Method.POST, url, contentParams,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppUtils.logDebug(TAG, response);
                        try {
                            // Stays null when parsing fails, which sends the flow to the
                            // network-error branch further down.
                            BaseResponse<BaseMessage> baseResponse = null;
                            Gson gson = new Gson();
                            // Gson failures are caught here so that malformed JSON reports the
                            // network-error text with -1 and not the outer catch's empty text; for
                            // example, a body of "abc" makes fromJson throw, baseResponse stays
                            // null, and onError(text, -1) follows.
                            try {
                                baseResponse = gson.fromJson(response, new com.google.gson.reflect.TypeToken<BaseResponse<BaseMessage>>() {
                                }.getType());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (baseResponse != null) {
                                int errorCode = baseResponse.getErrorCode();
                                // Zero is the only success code; the result passed on may be null
                                // if the envelope has no result field.
                                if (errorCode == 0) {
                                    if (callback != null) {
                                        callback.onSuccess(baseResponse.getResult());
                                    }
                                } else {
                                    // On -10002 the stored account is replaced by a freshly
                                    // constructed Account before the server's description and code
                                    // are reported, so later calls in this class that check
                                    // hasValidAccount see that new object.
                                    if (errorCode == -10002) {
                                        Account account = new Account();
                                        Account.setAccount(account);
                                        if (callback != null) {
                                            callback.onError(baseResponse.getDescription(), errorCode);
                                        }
                                    } else {
                                        if (callback != null) {
                                            callback.onError(baseResponse.getDescription(), errorCode);
                                        }
                                    }
                                }
                            } else {
                                if (callback != null) {
                                    callback.onError("出现错误，请检查网络", -1);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "exception when parsing : " + response);
                            if (callback != null) {
                                callback.onError("", -1);
                            }
                            // The URL and the raw body are joined with "--" into one error-log
                            // entry.
                            AppUtils.saveErrorLog(LinglongApplication.getInstance(), url
                                    + "--" + response);
                        }

                    }
                }, new Response.ErrorListener() {
            // Every Volley failure (timeout, no connection or an HTTP error status) is reduced to
            // the same text and -1; the VolleyError details are dropped.
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onError("出现错误，请检查网络", -1);
                }
            }
        });
        // Only queues the request; the method returns before either listener runs.
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Page-based variant of getMessage: page and size are always put in the map, with no empty
     * check, and the result is parsed as BaseMessageV2.
     */
    public static void getMessageV2(final String type, final String page, final String size, final IResponseCallback<BaseMessageV2> callback) {
        HashMap<String, String> contentParams = new HashMap<String, String>();
        if (Account.hasValidAccount()) {
            contentParams.put("token", Account.getAccount().getToken());
        }
        contentParams.put("type", type);
        contentParams.put("page", page);
        contentParams.put("size", size);
        contentParams.put("app_id", "android");

        // Posts to the v2 path of the message endpoint.
        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "message/getMessage/v2");
        AppUtils.logDebug(TAG, "url=" + url);

        SignedStringRequest request = new SignedStringRequest(Request.Method.POST, url, contentParams,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppUtils.logDebug(TAG, response);
                        try {
                            BaseResponse<BaseMessageV2> baseResponse = null;
                            Gson gson = new Gson();
                            try {
                                baseResponse = gson.fromJson(response, new com.google.gson.reflect.TypeToken<BaseResponse<BaseMessageV2>>() {
                                }.getType());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (baseResponse != null) {
                                int errorCode = baseResponse.getErrorCode();
                                if (errorCode == 0) {
                                    if (callback != null) {
                                        callback.onSuccess(baseResponse.getResult());
                                    }
                                } else {
                                    // Same -10002 handling as getMessage: the stored account is
                                    // reset before the error is reported.
                                    if (errorCode == -10002) {
                                        Account account = new Account();
                                        Account.setAccount(account);
                                        if (callback != null) {
                                            callback.onError(baseResponse.getDescription(), errorCode);
                                        }
                                    } else {
                                        if (callback != null) {
                                            callback.onError(baseResponse.getDescription(), errorCode);
                                        }
                                    }
                                }
                            } else {
                                if (callback != null) {
                                    callback.onError("出现错误，请检查网络", -1);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "exception when parsing : " + response);
                            if (callback != null) {
                                callback.onError("", -1);
                            }
                            AppUtils.saveErrorLog(LinglongApplication.getInstance(), url
                                    + "--" + response);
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
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Marks the given message ids as read; msgIds is sent unchanged as one "msgids" string, so any
     * joining of several ids is up to the caller.
     */
    public static void readMessage(final String msgIds, final IResponseCallback<Object> callback) {
        HashMap<String, String> contentParams = new HashMap<String, String>();
        // Unlike the fetch methods, the token is always put here, read straight from
        // Account.getAccount() with no hasValidAccount check, so an account is expected to be set
        // before this is called.
        contentParams.put("token", Account.getAccount().getToken());
        contentParams.put("msgids", msgIds);
        contentParams.put("app_id", "android");

        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "message/readMessage");
        AppUtils.logDebug(TAG, "url=" + url);

        SignedStringRequest request = new SignedStringRequest(Request.Method.POST, url, contentParams,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppUtils.logDebug(TAG, response);
                        try {
                            BaseResponse<Object> baseResponse = null;
                            Gson gson = new Gson();
                            try {
                                baseResponse = gson.fromJson(response, new com.google.gson.reflect.TypeToken<BaseResponse<Object>>() {
                                }.getType());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (baseResponse != null) {
                                int errorCode = baseResponse.getErrorCode();
                                if (errorCode == 0) {
                                    if (callback != null) {
                                        callback.onSuccess(baseResponse.getResult());
                                    }
                                } else {
                                    // There is no -10002 branch here: every nonzero code goes to
                                    // onError and the stored account is left as it is.
                                    if (callback != null) {
                                        callback.onError(baseResponse.getDescription(), errorCode);
                                    }
                                }
                            } else {
                                if (callback != null) {
                                    callback.onError("出现错误，请检查网络", -1);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "exception when parsing : " + response);
                            if (callback != null) {
                                callback.onError("", -1);
                            }
                            AppUtils.saveErrorLog(LinglongApplication.getInstance(), url
                                    + "--" + response);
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
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Reads the notification settings and hands the "result" field to the callback as a raw string
     * for the caller to parse.
     */
    public static void getMessageConfig(final IResponseCallback<String> callback) {
        HashMap<String, String> contentParams = new HashMap<String, String>();
        contentParams.put("token", Account.getAccount().getToken());
        contentParams.put("app_id", "android");

        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "message/getConfig");
        AppUtils.logDebug(TAG, "url=" + url);

        SignedStringRequest request = new SignedStringRequest(Request.Method.POST, url, contentParams,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppUtils.logDebug(TAG, response);
                        try {
                            // Parsed with JSONObject, not Gson, so the result can be returned as
                            // text without a model class.
                            JSONObject resultObj = NBSJSONObjectInstrumentation.init(response);
                            // All three keys are read before errorCode is checked, so an error
                            // reply without "result" throws JSONException and ends in onError("",
                            // -1) without the server's description.
                            int errorCode = resultObj.getInt("errorCode");
                            String description = resultObj.getString("description");
                            // getString converts a nested object or array to its JSON text, which
                            // is what onSuccess receives.
                            String jsStr = resultObj.getString("result");
                            if (errorCode == 0) {
                                if (callback != null) {
                                    callback.onSuccess(jsStr);
                                }
                            } else {
                                if (callback != null) {
                                    callback.onError(description, errorCode);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "exception when parsing : " + response);
                            if (callback != null) {
                                callback.onError("", -1);
                            }
                            AppUtils.saveErrorLog(LinglongApplication.getInstance(), url
                                    + "--" + response);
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
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Sends one setting change as a type and value pair, both as strings; the result is passed on
     * as an untyped Object.
     */
    public static void setMessageConfig(String type, String value, final IResponseCallback<Object> callback) {
        HashMap<String, String> contentParams = new HashMap<String, String>();
        // Token taken without a validity check, as in readMessage.
        contentParams.put("token", Account.getAccount().getToken());
        contentParams.put("type", type);
        contentParams.put("value", value);
        contentParams.put("app_id", "android");

        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "message/setConfig");
        AppUtils.logDebug(TAG, "url=" + url);

        SignedStringRequest request = new SignedStringRequest(Request.Method.POST, url, contentParams,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppUtils.logDebug(TAG, response);
                        try {
                            BaseResponse<Object> baseResponse = null;
                            Gson gson = new Gson();
                            try {
                                baseResponse = gson.fromJson(response, new com.google.gson.reflect.TypeToken<BaseResponse<Object>>() {
                                }.getType());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (baseResponse != null) {
                                int errorCode = baseResponse.getErrorCode();
                                if (errorCode == 0) {
                                    if (callback != null) {
                                        callback.onSuccess(baseResponse.getResult());
                                    }
                                } else {
                                    // Nonzero codes, -10002 included, are reported without
                                    // resetting the account.
                                    if (callback != null) {
                                        callback.onError(baseResponse.getDescription(), errorCode);
                                    }
                                }
                            } else {
                                if (callback != null) {
                                    callback.onError("出现错误，请检查网络", -1);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "exception when parsing : " + response);
                            if (callback != null) {
                                callback.onError("", -1);
                            }
                            AppUtils.saveErrorLog(LinglongApplication.getInstance(), url
                                    + "--" + response);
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
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Same as getMessageV2 except that it posts to the v3 path; the result is still parsed as
     * BaseMessageV2.
     */
    public static void getMessageV3(final String type, final String page, final String size, final IResponseCallback<BaseMessageV2> callback) {
        HashMap<String, String> contentParams = new HashMap<String, String>();
        if (Account.hasValidAccount()) {
            contentParams.put("token", Account.getAccount().getToken());
        }
        contentParams.put("type", type);
        contentParams.put("page", page);
        contentParams.put("size", size);
        contentParams.put("app_id", "android");

        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "message/getMessage/v3");
        AppUtils.logDebug(TAG, "url=" + url);

        SignedStringRequest request = new SignedStringRequest(Request.Method.POST, url, contentParams,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppUtils.logDebug(TAG, response);
                        try {
                            BaseResponse<BaseMessageV2> baseResponse = null;
                            Gson gson = new Gson();
                            try {
                                baseResponse = gson.fromJson(response, new com.google.gson.reflect.TypeToken<BaseResponse<BaseMessageV2>>() {
                                }.getType());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (baseResponse != null) {
                                int errorCode = baseResponse.getErrorCode();
                                if (errorCode == 0) {
                                    if (callback != null) {
                                        callback.onSuccess(baseResponse.getResult());
                                    }
                                } else {
                                    // Same account reset on -10002 as the other fetch methods.
                                    if (errorCode == -10002) {
                                        Account account = new Account();
                                        Account.setAccount(account);
                                        if (callback != null) {
                                            callback.onError(baseResponse.getDescription(), errorCode);
                                        }
                                    } else {
                                        if (callback != null) {
                                            callback.onError(baseResponse.getDescription(), errorCode);
                                        }
                                    }
                                }
                            } else {
                                if (callback != null) {
                                    callback.onError("出现错误，请检查网络", -1);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "exception when parsing : " + response);
                            if (callback != null) {
                                callback.onError("", -1);
                            }
                            AppUtils.saveErrorLog(LinglongApplication.getInstance(), url
                                    + "--" + response);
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
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }


    /**
     * Marks all messages of one type as read; the token is optional, as in the fetch methods.
     */
    public static void allMessageRead(final String type, final IResponseCallback<Object> callback) {
        final HashMap<String, String> contentParams = new HashMap<String, String>();
        if (Account.hasValidAccount()) {
            contentParams.put("token", Account.getAccount().getToken());
        }
        contentParams.put("type", type);
        contentParams.put("app_id", "android");
        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "message/readAllMessage");
        AppUtils.logDebug(TAG, "url=" + url);
        SignedStringRequest request = new SignedStringRequest(Request.Method.POST, url, contentParams,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppUtils.logDebug(TAG, response);
                        try {
                            BaseResponse<Object> baseResponse = null;
                            Gson gson = new Gson();
                            try {
                                baseResponse = gson.fromJson(response, new com.google.gson.reflect.TypeToken<BaseResponse<Object>>() {
                                }.getType());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (baseResponse != null) {
                                int errorCode = baseResponse.getErrorCode();
                                if (errorCode == 0) {
                                    if (callback != null) {
                                        callback.onSuccess(baseResponse.getResult());
                                    }
                                } else {
                                    // This is the only write call in the class that resets the
                                    // stored account on -10002.
                                    if (errorCode == -10002) {
                                        Account account = new Account();
                                        Account.setAccount(account);
                                        if (callback != null) {
                                            callback.onError(baseResponse.getDescription(), errorCode);
                                        }
                                    } else {
                                        if (callback != null) {
                                            callback.onError(baseResponse.getDescription(), errorCode);
                                        }
                                    }
                                }
                            } else {
                                if (callback != null) {
                                    callback.onError("出现错误，请检查网络", -1);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "exception when parsing : " + response);
                            if (callback != null) {
                                callback.onError("", -1);
                            }
                            AppUtils.saveErrorLog(LinglongApplication.getInstance(), url
                                    + "--" + response);
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures report the same fixed text and -1 as the other calls in this
                // class.
                if (callback != null) {
                    callback.onError("出现错误，请检查网络", -1);
                }
            }
        });
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }
}
