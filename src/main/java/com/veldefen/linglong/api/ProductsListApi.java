/*
 * Fetches one page of commodities for a category from the commodity/list endpoint and delivers the
 * parsed result through a caller-supplied callback. The single static method builds the POST
 * parameters, wraps them with two listeners in a SignedStringRequest and queues it on the
 * application's shared Volley queue. It therefore returns at once and the outcome arrives later,
 * and a null callback is tolerated on every path.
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
import com.veldefen.linglong.model.CommodityResult;
import com.veldefen.linglong.request.SignedStringRequest;
import com.veldefen.linglong.utils.AppUtils;

import java.util.HashMap;

public class ProductsListApi {
    private static final String TAG = ProductsListApi.class.getSimpleName();

    /**
     * Page number and size are passed through as strings without checks, so their format is
     * whatever the caller supplies.
     */
    public static void getProductsList(String categoryId, String pageNum, String pageSize, final IResponseCallback<CommodityResult> callback) {
        HashMap<String, String> params = new HashMap<String, String>();
        // The token is sent only for a valid account, so the list can also be requested without
        // one.
        if (Account.hasValidAccount()) {
            params.put("token", Account.getAccount().getToken());
        }
        params.put("id", categoryId);
        params.put("page", pageNum);
        params.put("size", pageSize);
        params.put("app_id", "android");
        SignedStringRequest request;


        final String finalUrl = AppUtils.buildUrl(AppUtils.getBaseUrl(), "commodity/list");
        AppUtils.logDebug(TAG, "url=" + finalUrl);
        request = new SignedStringRequest(Request.Method.POST, finalUrl, params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppUtils.logDebug(TAG, response);
                        try {
                            // The anonymous TypeToken subclass keeps the generic argument, letting
                            // Gson build the nested result as CommodityResult rather than a map.
                            BaseResponse<CommodityResult> result = new Gson().fromJson(
                                    response, new TypeToken<BaseResponse<CommodityResult>>() {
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

        LinglongApplication.getInstance().getRequestQueue().add(request);
    }
}
