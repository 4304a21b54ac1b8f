// Stand-in for the Youzan shop SDK: its WebViewClient, which takes over no link.
package com.youzan.sdk.web.plugin;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class YouzanWebClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }
}
