/*
 * Sends analytics events and fetches a uuid, both as fire-and-forget POSTs on the shared queue
 * with no caller callback. getUmenBuriedPointInfo posts one event record to statistic/add and
 * ignores the reply, and Volley errors are only logged. get000UmenBuriedPointInfo posts a uuid,
 * plus the token when the account is valid, to user/getUuid. It then stores the uuid from the
 * returned Account in preferences under "duiuuid".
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
import com.veldefen.linglong.request.SignedStringRequest;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.PrefsStore;

import java.util.HashMap;

public class UmenApi {
    private static final String TAG = UmenApi.class.getSimpleName();

    public static void getUmenBuriedPointInfo(String uuid,String view,String event,String actionId,String periodTime) {
        HashMap<String, String> params = new HashMap<String, String>();

        // All five values are put as given, with no token or app_id and no null checks.
        params.put("uuid",uuid);
        params.put("view", view);
        params.put("event", event);
        params.put("actionId", actionId);
        params.put("periodTime", periodTime);

        String url = AppUtils.buildUrl(AppUtils.getBaseUrl(),"statistic/add");
        AppUtils.logDebug(TAG, "url=" + url);
        SignedStringRequest request = new SignedStringRequest(Request.Method.POST, url, params,
                new Response.Listener<String>() {

                    // The reply body is dropped, so a server-side rejection of the event goes
                    // unnoticed.
                    @Override
                    public void onResponse(String json) {

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        AppUtils.logDebug(TAG,volleyError.getMessage());
                    }
                }
        );
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }
    public static void get000UmenBuriedPointInfo(String uuid) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uuid",uuid);
        if (Account.hasValidAccount())
            params.put("token", Account.getAccount().getToken());

        String url = AppUtils.buildUrl(AppUtils.getBaseUrl(),"user/getUuid");
        AppUtils.logDebug(TAG, "url=" + url);
        SignedStringRequest request = new SignedStringRequest(Request.Method.POST, url, params,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String json) {
                        // The error code is not checked. If a response carries no result,
                        // getResult() is null and the chained getUuid() throws, so the catch logs
                        // and saves the body and nothing is stored.
                        try {
                            Gson gson = new Gson();
                            BaseResponse<Account> response = gson.fromJson(json,
                                    new TypeToken<BaseResponse<Account>>() {
                                    }.getType());

                            // A successful parse overwrites any uuid stored earlier under the same
                            // key.
                            PrefsStore.putString(LinglongApplication.getInstance(),"duiuuid",response.getResult().getUuid());
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "exception when parsing : " + json);
                            AppUtils.saveErrorLog(LinglongApplication.getInstance(),url + "--" + json);
                        }
                        }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                AppUtils.logDebug(TAG,volleyError.getMessage());
            }
        }
        );
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }
}
