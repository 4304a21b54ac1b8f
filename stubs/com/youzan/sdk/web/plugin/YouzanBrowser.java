// Stand-in for the Youzan shop SDK: its browser, a plain WebView; sharePage() hands the current page to the subscribers.
package com.youzan.sdk.web.plugin;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.youzan.sdk.model.goods.GoodsShareModel;
import com.youzan.sdk.web.bridge.IBridgeEnv;
import com.youzan.sdk.web.event.ShareDataEvent;

import java.util.ArrayList;
import java.util.List;

public class YouzanBrowser extends WebView implements IBridgeEnv {
    private final List<ShareDataEvent> shareEvents = new ArrayList<ShareDataEvent>();

    public YouzanBrowser(Context context) {
        super(context);
    }

    public YouzanBrowser(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YouzanBrowser(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private android.webkit.WebChromeClient chromeClient;

    @Override
    public void setWebChromeClient(android.webkit.WebChromeClient client) {
        chromeClient = client;
        super.setWebChromeClient(client);
    }

    /** Loads the page and reports its progress (done) to the chrome client, as the shop page does once it loads. */
    @Override
    public void loadUrl(String url) {
        super.loadUrl(url);
        post(new Runnable() {
            @Override
            public void run() {
                if (chromeClient != null) {
                    chromeClient.onProgressChanged(YouzanBrowser.this, 100);
                }
            }
        });
    }

    public void subscribe(ShareDataEvent event) {
        if (event != null) {
            shareEvents.add(event);
        }
    }

    /** Calls the subscribed share events with the current page's title and URL (no image). */
    public void sharePage() {
        String title = getTitle();
        String url = getUrl();
        GoodsShareModel data = new GoodsShareModel(title == null ? "" : title, url == null ? "" : url, "");
        for (ShareDataEvent event : new ArrayList<ShareDataEvent>(shareEvents)) {
            event.call(this, data);
        }
    }
}
