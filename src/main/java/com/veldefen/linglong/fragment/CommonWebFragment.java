/*
 * Hosts a WebView for the URL passed under KEY_URL, with a title bar offering back, share and
 * reload. initViews builds the title bar, shows a progress dialog, loads the URL and installs both
 * clients. The chrome client takes the page title when no title argument was given and confirms
 * JavaScript alerts after the onAlert hook. The web client intercepts every navigation: links with
 * the linglongsalon scheme are dispatched by host to native fragments, and any other link loads in
 * the same WebView and becomes the current url, which reload and share use. Subclasses can hook
 * onAlert and onPageLoaded, override initTitleBar or share, and set titleFixed to keep their own
 * title.
 */
package com.veldefen.linglong.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.LinglongConstants;
import com.veldefen.linglong.R;
import com.veldefen.linglong.event.FragmentStartRequest;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.ShareContent;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.ShareMenu;
import com.veldefen.linglong.utils.UserLogManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class CommonWebFragment extends BaseFragment2 implements View.OnClickListener
{
    public static final String KEY_URL = "KEY_URL";
    public static final String EXTRA_TITLE = "extra_title";

    private static final String TAG = CommonWebFragment.class.getSimpleName();

    protected WebView webView;
    /**
     * While true, page titles never replace the title bar text.
     */
    protected boolean titleFixed = false;
    protected RelativeLayout rootLayout;
    private TextView titleView;

    /**
     * URL of the page currently shown; updated on in-page navigations and read by reload, share
     * and the find-password check.
     */
    private String url;
    /**
     * Share menu; besides sharing, it consumes back presses while open and receives activity
     * results.
     */
    protected ShareMenu webHelper;

    @Override
    public int getLayoutId()
    {
        return R.layout.activity_commen_web;
    }

    /**
     * Hook run before the alert is confirmed automatically; the default does nothing.
     */
    protected void onAlert(WebView view, String url, String message, JsResult result){

    }

    /**
     * Hook run on each page finish before the source script and dialog dismissal.
     */
    protected void onPageLoaded(WebView view, String url){
    }

    protected void initTitleBar(View root){
        ImageView backBtn = (ImageView)root.findViewById(R.id.titlebar_left_img_btn);
        backBtn.setImageResource(R.drawable.browser_exit);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSEventTrace.onClickEvent(view);
                pop();
            }
        });
        titleView = (TextView) root.findViewById(R.id.titlebar_title);
        String title = getArguments().getString(EXTRA_TITLE);
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);

        ImageView shareBtn = (ImageView)root.findViewById(R.id.titlebar_right_img_btn);
        shareBtn.setOnClickListener(this);
        shareBtn.setImageResource(R.drawable.browser_share);
        shareBtn.setVisibility(View.VISIBLE);

        ImageView refreshButton = (ImageView)root.findViewById(R.id.titlebar_right_img_btn_2);
        refreshButton.setOnClickListener(this);
        refreshButton.setImageResource(R.drawable.browser_refresh);
        refreshButton.setVisibility(View.VISIBLE);

        // The null check lets fragments without a title argument skip this; for this one title
        // value the back icon is hidden and a text button pops instead.
        if (title != null && title.equals("专题")) {
            backBtn.setVisibility(View.GONE);

            TextView finish_tv = (TextView) root.findViewById(R.id.tv_finish);
            finish_tv.setVisibility(View.VISIBLE);
            finish_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NBSEventTrace.onClickEvent(view);
                    pop();
                }
            });

        }
    }

    @Override
    public void initViews(View root)
    {
        rootLayout = (RelativeLayout) root.findViewById(R.id.browser_root);
        webHelper = new ShareMenu(activity);

        initTitleBar(root);

        Bundle arguments = getArguments();
        url = arguments.getString(KEY_URL);

        webView = (WebView)root.findViewById(R.id.web_content);
        // Dismissed in onPageFinished.
        showProgressDialog("正在加载...");

        WebChromeClient webChromeClient = new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, final String title) {
                super.onReceivedTitle(view, title);
                // The page title is used only when titleFixed is false and no title argument was
                // supplied; the update is posted to the UI thread before touching the view.
                if (!titleFixed) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Bundle arguments = getArguments();
                            String dispTitle = arguments.getString(EXTRA_TITLE);
                            if (TextUtils.isEmpty(dispTitle)) {
                                titleView.setText(title);
                            }
                        }
                    });
                }
            }


            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

                onAlert(view, url, message, result);
                // Confirming and returning true completes the alert without any dialog, so the
                // page's alert call returns at once.
                result.confirm();
                return true;
            }
        };
        webView.loadUrl(url);
        webView.getSettings().setJavaScriptEnabled(true);
        // Exposes HtmlSourceReceiver to page scripts as window.local_obj, which the script
        // injected in onPageFinished calls.
        webView.addJavascriptInterface(new HtmlSourceReceiver(), "local_obj");

        webView.setWebViewClient(new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                AppUtils.logDebug(TAG, "url = " + url);
                // The field holds the page originally opened while the parameter is the new link,
                // so reaching the close URL from the find-password page pops the fragment.
                if (LinglongConstants.URL_FIND_PWD.equals(CommonWebFragment.this.url)
                        && LinglongConstants.URL_FIND_PWD_CLOSE.equals(url)) {
                    pop();
                } else {
                    Uri uri = Uri.parse(url);
                    // Scheme and host are lowercased, so app links match regardless of case.
                    if ("linglongsalon".equals(uri.getScheme().toLowerCase())) {
                        String host = uri.getHost().toLowerCase();
                        // Integer.parseInt throws NumberFormatException for missing or non-numeric
                        // ids, so a bad app link prints a stack trace and opens nothing.
                        try {
                        if ("opensalon".equals(host)) {
                            String salonIdStr = uri.getQueryParameter("salonId");
                            int salonId = Integer.parseInt(salonIdStr);
                            {// 用户行为记录
                                HashMap<String, String> argValues = new HashMap<>();
                                argValues.put("salon_id", String.valueOf(salonId));
                                UserLogManager.getInstance().recordWithView("salon_view", argValues, LinglongApplication.getInstance().getPageName());
                            }
                            com.umeng.analytics.MobclickAgent.onEvent(activity,"GotoSalonEvent");
                            SalonDetailFragment salonDetailFragment = new SalonDetailFragment();
                            Bundle args = new Bundle();
                            args.putInt("extra_salon_id", salonId);
                            salonDetailFragment.setArguments(args);

                            postStartEvent(salonDetailFragment);

                        } else if ("opentakepart".equals(host)) {
                            // Both ids are required; either one missing aborts the whole link.
                            String salonIdStr = uri.getQueryParameter("salonId");
                            String takeIdStr = uri.getQueryParameter("takeId");
                            int salonId = Integer.parseInt(salonIdStr);
                            int takeId = Integer.parseInt(takeIdStr);
                            SalonTakePartFragment partFragment = new SalonTakePartFragment();
                            Bundle args = new Bundle();
                            args.putInt("EXTRA_SALON_ID",salonId);
                            args.putInt("SALON_TAKEPART_ID",takeId);
                            partFragment.setArguments(args);
                            postStartEvent(partFragment);
                            com.umeng.analytics.MobclickAgent.onEvent(activity,"GotoParticipationSecondaryPageEvent");


                        } else if ("openpersondetail".equals(host)) {
                            String userIdStr = uri.getQueryParameter("userId");
                            int userId = Integer.parseInt(userIdStr);
                            // The current user's own id opens ProfileFragment without arguments;
                            // any other id opens UserProfileFragment for that user.
                            if(Account.isSelf(userId)){
                                ProfileFragment profileFragment = new ProfileFragment();
                                postStartEvent(profileFragment);
                            }else {
                                UserProfileFragment profileFragment = new UserProfileFragment();
                                Bundle args = new Bundle();
                                args.putInt("extra_user_id", userId);
                                profileFragment.setArguments(args);
                                postStartEvent(profileFragment);
                            }
                            com.umeng.analytics.MobclickAgent.onEvent(activity,"PersonalPageEvent");
                        } else if ("openspecial".equals(host)) {
                            // The specialId query value is passed on as EXTRA_LABEL_ID.
                            String labelIdStr = uri.getQueryParameter("specialId");
                            int salonId = Integer.parseInt(labelIdStr);
                            SpecialListFragment specialListFragment = new SpecialListFragment();
                            Bundle args = new Bundle();
                            args.putInt("EXTRA_LABEL_ID", salonId);
                            specialListFragment.setArguments(args);
                            postStartEvent(specialListFragment);

                        } else if ("openwebview".equals(host)) {
                            String webUrl = uri.getQueryParameter("webUrl");
                            // Loads the target inside this WebView and records it, so reload and
                            // share use it.
                            view.loadUrl(webUrl);
                            CommonWebFragment.this.url = webUrl;
                            com.umeng.analytics.MobclickAgent.onEvent(activity,"LinkClickEvent");
                        } else if ("showgooddetail".equals(host)) {
                            String webUrl = uri.getQueryParameter("goodUrl");
                            // Without goodUrl the link is consumed and nothing opens.
                            if (webUrl == null) {
                                return true;
                            }
                            try {
                                // getQueryParameter has already decoded the value once, so this
                                // second decode expects goodUrl to carry an encoded URL.
                                String signUrl = URLDecoder.decode(webUrl, "UTF-8");
                                BrowserFragment fragment = new BrowserFragment();
                                Bundle bundle = new Bundle();
                                bundle.putString("signurl", signUrl);
                                fragment.setArguments(bundle);
                                postStartEvent(fragment);

                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                        }else if("openactivity".equals(host)){
                            String labelIdStr = uri.getQueryParameter("activityid");
                            ActivityDetailFragment2 activityFragment = new ActivityDetailFragment2();
                            Bundle args = new Bundle();
                            args.putInt("KEY_ACTIVITY_ID", Integer.parseInt(labelIdStr));
                            activityFragment.setArguments(args);
                            // These two hosts post FragmentStartRequest on the default EventBus
                            // directly instead of calling postStartEvent.
                            EventBus.getDefault().post(new FragmentStartRequest(activityFragment));
                        }else if("openactivitypost".equals(host)){
                            String labelIdStr = uri.getQueryParameter("postid");
                            ActivityDetailFragment activityDetailFragment = new ActivityDetailFragment();
                            Bundle args = new Bundle();
                            args.putInt("KEY_ACTIVITY_POST_ID", Integer.parseInt(labelIdStr));
                            activityDetailFragment.setArguments(args);
                            EventBus.getDefault().post(new FragmentStartRequest(activityDetailFragment));
                        }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Ordinary links stay in this WebView and become the current url.
                        view.loadUrl(url);
                        CommonWebFragment.this.url = url;
                    }
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                onPageLoaded(view, url);


                    // After every page finish, injects a script that sends the document's html
                    // inner content, wrapped in head tags, to showSource, which prints it to
                    // standard output.
                    view.loadUrl("javascript:window.local_obj.showSource('<head>'+" +
                            "document.getElementsByTagName('html')[0].innerHTML+'</head>');");

                // Runs on every page finish, including later navigations, not only the first load.
                dismissProgressDialog();

            }


        });
        webView.setWebChromeClient(webChromeClient);


    }

    @Override
    public boolean onBackPressedSupport() {
        // Back presses close the share menu first, then step back through web history, and only
        // then leave the fragment.
        if (webHelper.isShowing()) {
            webHelper.hide();
            return true;

        }
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onBackPressedSupport();
    }

    /**
     * Receiver for the injected script; only methods annotated with JavascriptInterface can be
     * called from the page.
     */
    final class HtmlSourceReceiver {
        @JavascriptInterface
        public void showSource(String html){
            System.out.println("====>html="+html);
        }
    }

    @Override
    public void onClick(View view) {
        NBSEventTrace.onClickEvent(view);
        switch (view.getId()) {
            case R.id.titlebar_right_img_btn_2:
                reload();
                break;
            case R.id.titlebar_right_img_btn:
                share();
                break;
        }
    }

    /**
     * Loads the tracked url field, so after in-page navigation it reloads the latest page rather
     * than the starting one.
     */
    private void reload() {
        webView.loadUrl(url);
    }

    protected void share() {
        ShareContent content = new ShareContent();
        // Example: title "Spring sale" gives the share text "Spring sale", a space and then the
        // current url.
        content.title = titleView.getText().toString();
        content.shareURL = url;
        content.contentWeChat = titleView.getText().toString();
        content.content = content.contentWeChat+" "+content.shareURL;
        content.imageShareIcon = new com.umeng.socialize.media.UMImage(activity, R.drawable.share_image_icon);
        content.useTitleForWechatTimeLine = true;

        webHelper.setLinkTag(AppUtils.getLinkTag(url));
        webHelper.show(rootLayout,content);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // webHelper exists only after initViews has run, so a result arriving earlier is ignored.
        if(webHelper != null) {
            webHelper.onActivityResult(requestCode, resultCode, data);
        }
    }
}
