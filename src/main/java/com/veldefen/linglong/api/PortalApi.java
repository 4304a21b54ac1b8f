/*
 * Asks the portal's get_server endpoint which API and picture servers to use, and writes the
 * answers into the static AppUtils.baseUrl and AppUtils.pictureUrl. Both overloads send the same
 * signed POST with the platform, app version, test flag and, when an account is valid, the user
 * id. The no-argument form ignores network failures and stores the client IP and server timestamp
 * in PrefsStore. The callback form passes those two values to UserLogManager.saveAsync and then
 * reports the parsed JSONObject or an error to the caller.
 */
package com.veldefen.linglong.api;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.LinglongConstants;
import com.veldefen.linglong.request.SignedStringRequest;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.PrefsStore;
import com.veldefen.linglong.utils.UserLogManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PortalApi {

    private static final String TAG = PortalApi.class.getSimpleName();

    /**
     * Runs without a callback: success only updates static fields and preferences, and failures
     * leave them as they were.
     */
    public static void request() {
        HashMap<String, String> contentParams = new HashMap<String, String>();
        contentParams.put("platform", "android");
        contentParams.put("versionId", LinglongApplication.getInstance().getVersionName());
        if (Account.hasValidAccount()) {
            contentParams.put("userId", String.valueOf(Account.getAccount().getUserid()));
        }
        contentParams.put("test", LinglongConstants.IS_TEST);
        // The portal host comes from LinglongConstants.PORTAL and is always reached over plain
        // http; null is passed as the path part.
        final String url = AppUtils.buildUrl("http://" + LinglongConstants.PORTAL + "/get_server", null);
        AppUtils.logDebug(TAG, "url=" + url);

        SignedStringRequest request = new SignedStringRequest(Request.Method.POST, url, contentParams,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppUtils.logDebug(TAG, response);
                        try {
                            JSONObject object = NBSJSONObjectInstrumentation.init(response);
                            // getString throws if the key is missing, and nothing after the
                            // failing read is applied.
                            String serverIp = object.getString("serverIp");
                            String nowTime = object.getString("pictureServer");
                            if (!TextUtils.isEmpty(serverIp)) {
                                if (!serverIp.startsWith("http")) {
                                    AppUtils.baseUrl = "http://" + serverIp + "/linglong/api/";
                                } else {
                                    AppUtils.baseUrl = serverIp + "/linglong/api/";
                                }
                            }
                            // An empty picture server value keeps the previous pictureUrl; a
                            // non-empty one always gets an http scheme, with no check for one
                            // already present.
                            if (!TextUtils.isEmpty(nowTime)) {
                                AppUtils.pictureUrl = "http://" + nowTime + "/";
                            }
                            // These keys are read after baseUrl is updated, so a reply missing
                            // "clientIp" still changes the base URL but writes neither preference.
                            PrefsStore.putString("KEY_CLIENT_IP", object.getString("clientIp"));
                            PrefsStore.putString("KEY_SERVE_TIME", object.getString("serverTimestamp"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            AppUtils.saveErrorLog(LinglongApplication.getInstance(), url
                                    + "--" + response);
                        }

                    }
                }, new Response.ErrorListener() {
            // Network errors are ignored; baseUrl and pictureUrl keep their earlier values.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * The callback must not be null, since both listeners call it directly; its raw type lets
     * onSuccess receive the whole parsed JSONObject.
     */
    public static void request(final IResponseCallback callback) {
        HashMap<String, String> contentParams = new HashMap<String, String>();
        contentParams.put("platform", "android");
        contentParams.put("versionId", LinglongApplication.getInstance().getVersionName());
        if (Account.hasValidAccount()) {
            contentParams.put("userId", String.valueOf(Account.getAccount().getUserid()));
        }
        contentParams.put("test", LinglongConstants.IS_TEST);
        final String url = AppUtils.buildUrl("http://" + LinglongConstants.PORTAL + "/get_server", null);
        AppUtils.logDebug(TAG, "url=" + url);

        SignedStringRequest request = new SignedStringRequest(Request.Method.POST, url, contentParams,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppUtils.logDebug(TAG, response);
                        try {
                            JSONObject object = NBSJSONObjectInstrumentation.init(response);
                            String serverIp = object.getString("serverIp");
                            String nowTime = object.getString("pictureServer");
                            if (!TextUtils.isEmpty(serverIp)) {
                                if (!serverIp.startsWith("http")) {
                                    AppUtils.baseUrl = "http://" + serverIp + "/linglong/api/";
                                } else {
                                    AppUtils.baseUrl = serverIp + "/linglong/api/";
                                }
                            }
                            if (!TextUtils.isEmpty(nowTime)) {
                                AppUtils.pictureUrl = "http://" + nowTime + "/";
                            }
                            String clientIp = object.getString("clientIp");
                            String ms = object.getString("serverTimestamp");
                            // Here the client IP and server timestamp go to UserLogManager and not
                            // to PrefsStore as in the other overload.
                            UserLogManager.getInstance().saveAsync(clientIp, ms);
                            // Called after the static URLs are updated, so the caller already sees
                            // the new servers.
                            callback.onSuccess(object);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            AppUtils.saveErrorLog(LinglongApplication.getInstance(), url
                                    + "--" + response);
                            // A missing key or an unparsable body is reported with a fixed text
                            // and -1.
                            callback.onError("未知错误", -1);
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures reach the caller with the same fixed text used in MessageApi.
                callback.onError("出现错误，请检查网络", -1);
            }
        });
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }
}
