/*
 * Fetches app settings for the running version and keeps only the invitation code, which it stores
 * as an int preference. There is no callback: a nonzero error code and a network failure are both
 * ignored, and a parse failure only prints the stack trace and saves the URL and body to the error
 * log.
 */
package com.veldefen.linglong.api;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.model.BaseResponse;
import com.veldefen.linglong.model.Settings;
import com.veldefen.linglong.request.SignedStringRequest;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.PrefsStore;

import java.util.HashMap;

public class UtilApi {
    private static final String TAG = UtilApi.class.getSimpleName();

    public static void getSettings() {
        HashMap<String, String> params = new HashMap<String, String>();

        // The version name is the only parameter; no token or app_id is sent.
        params.put("version", LinglongApplication.getInstance().getVersionName());

        String url = AppUtils.buildUrl(AppUtils.getBaseUrl(),"util/setting");
        AppUtils.logDebug(TAG, "url=" + url);
        SignedStringRequest request = new SignedStringRequest(Request.Method.POST, url, params,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String json) {
                        AppUtils.logDebug(TAG, json);
                        try {
                            Gson gson = new Gson();
                            BaseResponse<Settings> response = gson.fromJson(json,
                                    new TypeToken<BaseResponse<Settings>>() {
                                    }.getType());

                            int errorCode = response.getErrorCode();
                            if (errorCode == 0) {
                                // If the result is null, this call throws and the catch saves the
                                // error log, so the preference is not written.
                                int code = response.getResult().getInvitationCode();
                                PrefsStore.putInt(LinglongApplication.getInstance(), "pref_settings_invitation_code", code);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            AppUtils.saveErrorLog(LinglongApplication.getInstance(),url + "--" + json);
                        }
                    }
                },
                new Response.ErrorListener() {
                    // Network failures leave any previously stored invitation code untouched.
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                    }
                }
        );
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }
}
