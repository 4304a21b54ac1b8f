/*
 * Shows a special-topic detail page in the inherited web view and adds share buttons to its title
 * bar. initTitleBar sets up a general share button and, only when webHelper.isWeixinInstalled is
 * true, two more buttons in slots 3 and 4. All of them stay hidden until onPageLoaded shows them.
 * onPageLoaded then runs the page's share() script inside alert, and onAlert parses that alert
 * text as JSON into shareContent, which share and shareVia pass to webHelper. A button tapped
 * before onAlert has filled shareContent shares the default ShareContent.
 */
package com.veldefen.linglong.fragment;

import android.text.TextUtils;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ImageView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.R;
import com.veldefen.linglong.model.ShareContent;
import com.veldefen.linglong.utils.AppUtils;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import org.json.JSONObject;

/**
 * 专题详情页
 */
public class TopicDetailFragment extends CommonWebFragment{
    private static final String TAG = TopicDetailFragment.class.getSimpleName();

    private ImageView wechatCircleButton;//分享到微信朋友圈
    private ImageView wechatFriendButton;//分享到微信朋友
    private ImageView shareButton;//分享到更多

    /**
     * Created once and filled in place by onAlert; it is never replaced, so each share reads the
     * latest parsed values.
     */
    private ShareContent shareContent = new ShareContent();

    @Override
    protected void initTitleBar(View viewRoot) {
        LinglongApplication.getInstance().setPageName("专题详情页");

        this.titleFixed = true;

        super.initTitleBar(viewRoot);

        shareButton = (ImageView) viewRoot.findViewById(R.id.titlebar_right_img_btn);
        shareButton.setOnClickListener(this);
        shareButton.setImageResource(R.drawable.browser_share);
        shareButton.setVisibility(View.GONE);//先隐藏, 页面加载完成后显示

        // The second right-hand slot is always hidden on this page.
        viewRoot.findViewById(R.id.titlebar_right_img_btn_2).setVisibility(View.GONE);

        //添加微信分享按钮
        if(webHelper.isWeixinInstalled()) {
            // Slots 3 and 4 stay null when the install check fails, which is why onPageLoaded
            // tests them before showing them.
            wechatCircleButton = (ImageView) viewRoot.findViewById(R.id.titlebar_right_img_btn_3);
            wechatCircleButton.setOnClickListener(this);
            wechatCircleButton.setImageResource(R.drawable.share_weixin_friend_small);

            wechatFriendButton = (ImageView) viewRoot.findViewById(R.id.titlebar_right_img_btn_4);
            wechatFriendButton.setOnClickListener(this);
            wechatFriendButton.setImageResource(R.drawable.share_weixin_small);
        }
    }

    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        // The parent handles its own ids first; the switch adds only the slot 3 and slot 4 ids and
        // ignores every other id.
        super.onClick(v);

        switch(v.getId()) {
            case R.id.titlebar_right_img_btn_3: {//微信朋友圈分享
                shareVia(SHARE_MEDIA.WEIXIN_CIRCLE);
                break;
            }
            case R.id.titlebar_right_img_btn_4: {//微信朋友分享
                shareVia(SHARE_MEDIA.WEIXIN);
                break;
            }
            default:
        }
    }

    @Override
    protected void share() {
        // Passes rootLayout and the current content to webHelper.show.
        if(shareContent != null)
            webHelper.show(rootLayout, shareContent);
    }

    private void shareVia(SHARE_MEDIA media) {
        if(shareContent != null)
            webHelper.share(shareContent, media);
    }

    @Override
    protected void onPageLoaded(WebView view, String url) {
        // The buttons appear once the page has loaded. The page is then asked, through
        // alert(share()), for the share data that arrives in onAlert.
        shareButton.setVisibility(View.VISIBLE);

        if(wechatCircleButton != null) {
            wechatCircleButton.setVisibility(View.VISIBLE);
        }

        if(wechatFriendButton != null) {
            wechatFriendButton.setVisibility(View.VISIBLE);
        }

        //向web请求分享title和图标以及分享文案, 分享url有可能会修改
        webView.loadUrl("javascript:alert(share())");
    }

    @Override
    protected void onAlert(WebView view, String url, String message, JsResult result) {
        AppUtils.logDebug(TAG, "JS----result=" + message);

        try {
            // optString gives an empty string for a missing key. Text that is not JSON throws, the
            // exception is printed, and shareContent keeps its earlier values.
            JSONObject jObj = NBSJSONObjectInstrumentation.init(message);
            String shareImage = jObj.optString("shareimage");
            String shareTitle = jObj.optString("sharetitle");
            String shareContent = jObj.optString("sharecontent");
            String shareURL = jObj.optString("shareurl");

            // The title gets a fixed suffix: a sharetitle of "Spring" becomes "Spring — 星河专题".
            // sinaContent, smsContent and emailContent are built from the raw title and shareURL.
            this.shareContent.title = shareTitle + " — 星河专题";
            this.shareContent.shareURL = shareURL;
            this.shareContent.content = shareContent;
            this.shareContent.contentWeChat = this.shareContent.content;
            this.shareContent.useTitleForWechatTimeLine = true; //朋友圈需要使用标题
            this.shareContent.sinaContent = shareTitle +" (分享自@星河） " + this.shareContent.shareURL;
            this.shareContent.smsContent = shareTitle + " (分享自星河） " + this.shareContent.shareURL;
            this.shareContent.emailContent = "我在星河分享了一个专题给你：\n" + shareTitle + "\n" + this.shareContent.content + "\n" + this.shareContent.shareURL;
            this.shareContent.emailTitle = "分享一个专题给你";
            // An empty shareimage keeps the imageURL from an earlier alert, or the default if
            // there was none.
            if(!TextUtils.isEmpty(shareImage))
                this.shareContent.imageURL = shareImage;
            // A local drawable icon is attached again on every successful parse.
            this.shareContent.imageShareIcon = new UMImage(activity, R.drawable.share_image_icon);
            this.shareContent.removeImageFromEmail = true; //如果有图，邮件纯文本
            this.shareContent.removeImageFromSMS = true;//如果有图，短信纯文本

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
