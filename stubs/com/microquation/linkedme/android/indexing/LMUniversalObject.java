// Stand-in for the LinkedME deep-link SDK: the shared content; its link is built locally and handed
// to the callback on the main thread.
package com.microquation.linkedme.android.indexing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.microquation.linkedme.android.callback.StringCallback;
import com.microquation.linkedme.android.request.RequestResult;
import com.microquation.linkedme.android.request.UrlRequest;
import com.microquation.linkedme.android.util.LinkProperties;

public class LMUniversalObject {

    public void generateShortUrl(Context context, LinkProperties properties, final StringCallback callback) {
        RequestResult result = new UrlRequest(context).buildRequest(properties.toParams());
        final String url = result.getObject().optString("url");
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(url, null);
            }
        });
    }
}
