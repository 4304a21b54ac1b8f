/*
 * Shows a shop web page in an embedded browser after registering the current user with the shop
 * SDK. initView sets up the title bar and browser, then loadUserInfo picks a user from the
 * arguments or the logged-in account. registerYouzanUser runs only when a user is found, and its
 * success callback calls loadSignedUrl, so the first page load happens only after a successful
 * registration. The progress dialog opened in initView is closed by the first page-progress event,
 * by a registration failure, or when back leaves the fragment. Share data pushed by the page opens
 * the share menu. Back first closes that menu, then steps back in page history, then leaves.
 */
package com.veldefen.linglong.fragment;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.R;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.ShareContent;
import com.veldefen.linglong.model.UserInfo;
import com.veldefen.linglong.model.UserInfoDetail;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.AppUtils2;
import com.veldefen.linglong.utils.ShareMenu;
import com.veldefen.linglong.utils.ToastUtils;
import com.umeng.socialize.media.UMImage;
import com.youzan.sdk.YouzanSDK;
import com.youzan.sdk.YouzanUser;
import com.youzan.sdk.http.engine.OnRegister;
import com.youzan.sdk.http.engine.QueryError;
import com.youzan.sdk.model.goods.GoodsShareModel;
import com.youzan.sdk.web.bridge.IBridgeEnv;
import com.youzan.sdk.web.event.ShareDataEvent;
import com.youzan.sdk.web.plugin.YouzanBrowser;
import com.youzan.sdk.web.plugin.YouzanWebClient;
import com.veldefen.linglong.utils.StringUtils;

public class BrowserFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Argument key whose value initView reads into pageTitle.
     */
    public static final String KEY_TITLE = "KEY_TITLE";
    /**
     * Argument key for the URL that is loaded after registration succeeds and reloaded by the
     * reload button.
     */
    public static final String SIGN_URL = "signurl";
    private static final String TAG = BrowserFragment.class.getSimpleName();
    private TextView titleView;
    private YouzanBrowser webView;

    private UserInfoDetail userInfo;
    protected ShareMenu shareHelper;
	/**
	 * Stays null until loadSignedUrl runs after a successful registration; reloadPage loads it as
	 * it is.
	 */
	private String signUrl;
    private String pageTitle;
    protected RelativeLayout rootLayout;

    @Override
    protected int getLayoutId() {
        return R.layout.acitivty_webview_h5;
    }

    @Override
    public void initView(View v) {
        // Anchor view that share() passes to the share menu.
        rootLayout = (RelativeLayout) v.findViewById(R.id.browser_root);
        // The back handlers, share() and onActivityResult all use this menu.
        shareHelper = new ShareMenu(activity);
        initTitleBar(v);
        webView = (YouzanBrowser) v.findViewById(R.id.web_content);
        // The browser uses this client so the SDK handles links first, and phone and mail links
        // are then blocked.
        webView.setWebViewClient(new LinkInterceptClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // getArguments() must be non-null here; loadUserInfo and loadSignedUrl read the same
        // bundle later.
        pageTitle = getArguments().getString(KEY_TITLE);
        // The dialog stays up until the page reports progress, registration fails, or back leaves
        // the fragment.
        showProgress("正在载入...");
        loadUserInfo();

        // Called when the page pushes goods share data through the SDK bridge.
        webView.subscribe(new ShareDataEvent() {
            @Override
            public void call(IBridgeEnv iBridgeEnv, GoodsShareModel goodsShareModel) {
                String url = goodsShareModel.getImgUrl();
                if(url.contains("?")){
                    url = url.substring(0,url.indexOf("?"));
                }
                AppUtils.logDebug("fuck", url);
                share(goodsShareModel.getTitle(), url, goodsShareModel.getLink());
            }
        });
    }


    /**
     * Tries the serialized "userInfo" argument first and falls back to the logged-in account. With
     * neither, nothing registers, no page loads, and the progress dialog stays open.
     */
    private void loadUserInfo() {
        UserInfo userInfoWrapper = (UserInfo)getArguments().getSerializable("userInfo");
        if(userInfoWrapper!=null) {
            userInfo = userInfoWrapper.getUserInfo();
        }
        if(userInfo==null && AppUtils.checkLogin(activity)) {
            userInfo = Account.getAccount().getInfo();
        }
        if(userInfo!=null)
            registerYouzanUser();
    }
    /**
     * Copies the profile into an SDK user and registers it asynchronously. Success chains to
     * loadSignedUrl, and failure closes the progress dialog and toasts the SDK's message.
     */
    private void registerYouzanUser() {
        YouzanUser user = new YouzanUser();
        // The numeric id is sent as text, so 42 becomes "42".
        user.setUserId(String.valueOf(userInfo.getId()));
        user.setAvatar(userInfo.getHead_img());
        // Gender is set only when it is a numeric string. Anything else, including null, leaves
        // it unset.
        try {
            user.setGender(Integer.parseInt(userInfo.getGender()));
        } catch (NumberFormatException e) {
            AppUtils.logDebug(TAG, "gender not numeric");
        }
        user.setNickName(userInfo.getTag_name());
        user.setTelephone(userInfo.getPhone());
        user.setUserName(userInfo.getName());
        YouzanSDK.asyncRegisterUser(user, new OnRegister() {
            @Override
            public void onFailed(QueryError queryError) {
                dismissProgress();
                com.veldefen.linglong.utils.ToastUtils.showShort(queryError.getMsg());
            }

            @Override
            public void onSuccess() {
                loadSignedUrl();
            }
        });
    }

    /**
     * Wires the back, share, reload and close buttons. The back button follows the same order as
     * onBackPressedSupport.
     */
    protected void initTitleBar(View v) {
        ImageView backButton = (ImageView)v.findViewById(R.id.titlebar_left_img_btn);
        backButton.setImageResource(R.drawable.login_register_title_back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	NBSEventTrace.onClickEvent(v);
                // Closes an open share menu and stops there, so a single tap does not also
                // navigate.
                if(shareHelper.isShowing()) {
                    shareHelper.hide();
                    return;
                }
                if(webView.canGoBack()){
                    webView.goBack();
                }else
                    BrowserFragment.this.pop();
            }
        });

        titleView = (TextView)v.findViewById(R.id.titlebar_title);
        // Placeholder text that the chrome client set in loadUrl replaces once the page reports
        // progress.
        titleView.setText("Loading...");
        titleView.setTextColor(getResources().getColor(R.color.linglong_vi_color));
        titleView.setVisibility(View.VISIBLE);

        ImageView shareButton = (ImageView)v.findViewById(R.id.titlebar_right_img_btn);
        shareButton.setOnClickListener(this);
        shareButton.setImageResource(R.drawable.browser_share);
        shareButton.setVisibility(View.VISIBLE);

        ImageView reloadButton = (ImageView)v.findViewById(R.id.titlebar_right_img_btn_2);
        reloadButton.setOnClickListener(this);
        reloadButton.setImageResource(R.drawable.browser_refresh);
        reloadButton.setVisibility(View.VISIBLE);

        // Close leaves the fragment directly, whatever page history exists.
        View closeButton = v.findViewById(R.id.tv_close);
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	NBSEventTrace.onClickEvent(v);
                BrowserFragment.this.pop();
            }
        });
    }

	/**
	 * Runs only from the registration success callback. If the argument is null, nothing loads.
	 */
	private void loadSignedUrl() {
        signUrl = getArguments().getString(SIGN_URL);
        if(signUrl!=null)
            loadUrl(signUrl);
    }

    /**
     * Returns true when the menu or page history consumed the back press. Only when neither
     * applies is the dialog closed and the default back handling used.
     */
    @Override
    public boolean onBackPressedSupport() {
        if(shareHelper.isShowing()) {
            shareHelper.hide();
        } else if(webView.canGoBack())
            webView.goBack();
        else {
            dismissProgress();
            return super.onBackPressedSupport();
        }
        return true;
    }

    @Override
    public void onClick(View v) {
    	NBSEventTrace.onClickEvent(v);
        switch (v.getId()) {
            case R.id.titlebar_right_img_btn:
                // The share button asks the browser to share the page; the reload button reloads
                // the signed URL.
                webView.sharePage();
                break;
            case R.id.titlebar_right_img_btn_2:
                reloadPage();
                break;
            default:

                break;
        }
    }

	/**
	 * Does nothing for a missing browser or a null or empty URL. The chrome client is installed
	 * here, so title and progress changes begin with this load.
	 */
	private void loadUrl(String url) {
        if(webView==null || TextUtils.isEmpty(url)) {
            return;
        }
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Every progress update, even the first one at a low percentage, sets the fixed
                // title and closes the dialog; repeating this is harmless.
                titleView.setText("青禾好货");
                dismissProgress();
            }
        });
        webView.loadUrl(url);
    }

    private void reloadPage() {
        // Loads the signed start URL, not the page currently shown, so a reload returns to the
        // start page.
        webView.loadUrl(signUrl);
    }


    /**
     * title is the page title, url is the image address, and shareURL is the shared link. The
     * WeChat text is the title plus a fixed suffix, and the general text adds a space and the
     * link, so title "T" with link "L" gives "T(suffix) L".
     */
    protected void share(String title, String url, String shareURL) {
        ShareContent c = new ShareContent();
        c.title = title;
        c.shareURL = shareURL;
        c.contentWeChat = title+"(分享自@青禾)";
        c.content = c.contentWeChat + " "+shareURL;
        // A blank image address falls back to the bundled share icon.
        if(StringUtils.isBlank(url)) {
            c.imageShareIcon = new UMImage(activity, R.drawable.share_image_icon);

        } else
            c.imageShareIcon = new UMImage(activity, url);
        c.useTitleForWechatTimeLine = true;
        shareHelper.show(rootLayout, c);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results to the share menu, which is null until initView has run.
        if(shareHelper!=null) shareHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Lets the SDK decide first and returns true if it handled the link. Otherwise tel: and
     * mailto: links are blocked with a toast in any letter case, so "TEL:123" is caught too. Any
     * other link returns false, and the WebView loads it.
     */
    class LinkInterceptClient extends YouzanWebClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String link) {
            boolean intercept = super.shouldOverrideUrlLoading(view, link);
            if (intercept) return true;
            if (!TextUtils.isEmpty(link)) {
                if (link.toLowerCase().startsWith("tel:")) {
                    ToastUtils.showShort("禁止打电话");
                    return true;
                }
                if (link.toLowerCase().startsWith("mailto:")) {
                    ToastUtils.showShort("禁止发邮件");
                    return true;
                }
            }
            return false;
        }
    }

}
