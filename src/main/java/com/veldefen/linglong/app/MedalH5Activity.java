/*
 * Shows a medal web page. initView reads the URL from the EXTRA_HTML5_URL extra, enables
 * JavaScript and loads the page into the WebView, dismissing the progress dialog once the page
 * finishes. The back button calls finish, which closes the activity with a slide-out-to-bottom
 * exit animation.
 */
package com.veldefen.linglong.app;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.BaseActivity;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.protocal.Request;
import com.veldefen.linglong.utils.AppUtils;

/**
 * 奖章H5页面
 */
public class MedalH5Activity extends BaseActivity {


    private static final String TAG = MedalH5Activity.class.getSimpleName();

    private WebView webView;

    @Override
    public int getLayoutId() {
        return R.layout.html5_fragment;
    }

    @Override
    public void initData() {

    }

    @Override
    public void initView() {
        webView = (WebView) findViewById(R.id.wb_html5);
        String url = (String) getIntent().getExtras().get(EXTRA_HTML5_URL);
        AppUtils.logDebug(TAG, "h5----url==" + url);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
        // Attaching a WebViewClient keeps link navigation inside this WebView, and its
        // onPageFinished hook dismisses the dialog when each page finishes.
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                dismissProgressDialog();
            }
        };
        webView.setWebViewClient(webViewClient);


        findViewById(R.id.fl_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                finish();
            }
        });
    }


    @Override
    public void onRequestSuccess(Request request) {

    }

    public static String EXTRA_HTML5_URL = "html5_url";
    public static String EXTRA_TITLE = "title";

    @Override
    public void finish() {
        super.finish();
        // 0 means no enter animation for the screen underneath; this runs on every finish,
        // including the one from the back button.
        overridePendingTransition(0, R.anim.fragment_slide_out_bottom);
    }
}
