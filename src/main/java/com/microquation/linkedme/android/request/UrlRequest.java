package com.microquation.linkedme.android.request;

import android.content.Context;

import com.microquation.linkedme.android.util.ApiEndpoints;
import com.microquation.linkedme.android.util.DeviceInfo;

import org.json.JSONObject;

public class UrlRequest extends BaseRequest {

    private DeviceInfo deviceInfo;

    public UrlRequest(Context context) {
        super(context);
        deviceInfo = new DeviceInfo(context);
    }

    /**
     * This constructor leaves deviceInfo unset, so getDeviceInfo returns null.
     */
    public UrlRequest() {
    }

    public RequestResult buildRequest(JSONObject params) {
        // Sends params to the API base URL with "v1/url" appended, using the configured timeout.
        return request(params, apiConfig.getApiBaseUrl() + "v1/url",
                ApiEndpoints.Endpoint.GetURL.getPath(), apiConfig.getTimeout());
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }
}
