// Stand-in for the LinkedME deep-link SDK: request base; no service is called, the link is built locally
// as LINK_BASE + the URL-encoded query of the parameters, and returned as {"url": link}.
package com.microquation.linkedme.android.request;

import android.content.Context;
import android.net.Uri;

import com.microquation.linkedme.android.LinkedMe;
import com.microquation.linkedme.android.util.ApiConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class BaseRequest {
    protected final ApiConfig apiConfig = new ApiConfig();

    public BaseRequest(Context context) {
    }

    public BaseRequest() {
    }

    protected RequestResult request(JSONObject params, String url, String tag, int timeout) {
        StringBuilder query = new StringBuilder();
        if (params != null) {
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (query.length() > 0) query.append('&');
                query.append(Uri.encode(key)).append('=').append(Uri.encode(params.optString(key)));
            }
        }
        JSONObject reply = new JSONObject();
        try {
            reply.put("url", LinkedMe.LINK_BASE + Uri.encode(query.toString()));
        } catch (JSONException ignored) {
            // the key is not null
        }
        return new RequestResult(tag, 200, reply);
    }
}
