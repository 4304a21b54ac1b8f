/*
 * Builds a list of share targets once at construction, with the two WeChat entries only when that
 * app is installed, and shows them in a grid whose positions index that list directly. show stores
 * the content to share. Each tap records analytics events and then either copies the stored URL or
 * calls share. share rewrites the URL query and title per platform, and may first fetch a short
 * link asynchronously, before handing everything to the share SDK, whose outcome appears as
 * toasts. The builder methods turn salon, post or activity models into ShareContent. The salon
 * builder also stores its detail in a static field that the analytics in onItemClick read. The
 * host activity must forward onActivityResult so the SDK can finish a share.
 */
package com.veldefen.linglong.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.microquation.linkedme.android.indexing.LMUniversalObject;
import com.microquation.linkedme.android.util.LinkProperties;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.LinglongConstants;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.UmenApi;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.ActivityInfo;
import com.veldefen.linglong.model.ActivityPostInfo;
import com.veldefen.linglong.model.Content;
import com.veldefen.linglong.model.Salon;
import com.veldefen.linglong.model.SalonDetail;
import com.veldefen.linglong.model.ShareContent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Share panel inflated into a caller-supplied container. Each grid cell maps to one ShareItem. A
 * tap either copies the link or passes the menu's content to share, and then the panel closes.
 */
public class ShareMenu implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Tag for the debug log of the final URL in share.
     */
    private final static String TAG = ShareMenu.class.getSimpleName();

    public static final String SINA_APPID = "YOUR_SINA_APP_ID";
    public static final String SINA_APP_KEY = "YOUR_SINA_APP_KEY";

    public static final String WX_appID = "YOUR_WX_APP_ID";
    public static final String WX_appSecret = "YOUR_WX_APP_SECRET";

    public static final String QZONE_APPID = "YOUR_QZONE_APP_ID";
    public static final String QZONE_APP_KEY = "YOUR_QZONE_APP_KEY";

    /**
     * Fetched once in the constructor for the install check and exposed by getShareApi.
     * onActivityResult fetches the instance again from the context instead.
     */
    private final UMShareAPI shareApi;
    /**
     * Must be an Activity: isWeixinInstalled and share cast it. Because the constructor calls
     * isWeixinInstalled, any other Context fails with a ClassCastException during construction.
     */
    private Context context;
    private ViewGroup container;
    private View shareView;
    /**
     * Set by show and reused by every later tap. share edits it in place, so its URL and title
     * gather parameters across taps.
     */
    private ShareContent shareContent;
    /**
     * Grid position i is element i here for both the adapter and onItemClick, so the list order is
     * the on-screen order. With WeChat installed there are six entries, otherwise four, and copy
     * link is always last.
     */
    public List<ShareItem> shareItems = new ArrayList<>();
    /**
     * Static, so it is shared by every instance and holds whichever salon buildSalonShareContent
     * saw last. onItemClick reads it for salon_id even when the content being shared came from
     * another builder.
     */
    private static SalonDetail salonDetail;
    /**
     * When non-blank, share requests a short link carrying this value and shares only after that
     * request answers.
     */
    private String linkTag;

    /**
     * True only between a show with a non-null container and the next hide. It keeps hide from
     * calling removeView on a container that was never set.
     */
    private boolean showing = false;

    /**
     * When copyLink is true, the item copies the URL and its platform is never passed to share.
     */
    public static class ShareItem {

        String title;
        int iconRes;
        boolean copyLink;
        SHARE_MEDIA platform;

        public ShareItem(String title, int iconRes, boolean copyLink, SHARE_MEDIA platform) {
            this.title = title;
            this.iconRes = iconRes;
            this.copyLink = copyLink;
            this.platform = platform;
        }
    }

    /**
     * The list is fixed here, so the WeChat install check runs only once per menu.
     */
    public ShareMenu(Context context) {
        this.context = context;
        shareApi = UMShareAPI.get(context);
        initShareItems();
    }

    private void initShareItems() {
        if (isWeixinInstalled()) {
            shareItems.add(new ShareItem("微信好友", R.drawable.share_weixin, false, SHARE_MEDIA.WEIXIN));
            shareItems.add(new ShareItem("朋友圈", R.drawable.share_weixin_friend, false, SHARE_MEDIA.WEIXIN_CIRCLE));
        }
        shareItems.add(new ShareItem("新浪微博", R.drawable.share_weibo, false, SHARE_MEDIA.SINA));
        shareItems.add(new ShareItem("QQ空间", R.drawable.share_qzone, false, SHARE_MEDIA.QZONE));
        shareItems.add(new ShareItem("邮件", R.drawable.share_email, false, SHARE_MEDIA.EMAIL));
        shareItems.add(new ShareItem("复制链接", R.drawable.share_link, true, SHARE_MEDIA.GENERIC));
    }

    public boolean isWeixinInstalled() {
        return shareApi.isInstall((Activity) context, SHARE_MEDIA.WEIXIN);
    }

    /**
     * A null container leaves the call with no effect. Each call with a container inflates and
     * adds a new panel and replaces shareView, so hide removes only the most recent one; hide
     * before showing again.
     */
    public void show(ViewGroup container, ShareContent shareContent) {
        if (container != null) {
            // Inflated with attachToRoot false so that addView on the next lines attaches it
            // exactly once, using layout params generated for this container.
            shareView = LayoutInflater.from(context).inflate(R.layout.share_view_layout, container, false);
            this.container = container;
            this.container.addView(shareView);
            // Taps on the panel root reach onClick but match no case, so they do nothing.
            shareView.setOnClickListener(this);
            shareView.findViewById(R.id.share_view_close_btn).setOnClickListener(this);
            this.shareContent = shareContent;

            GridView grid = (GridView) shareView.findViewById(R.id.share_btns);
            grid.setOnItemClickListener(this);
            // A new adapter is created for each show. It reads shareItems directly, so it reflects
            // the list as it is when the cells are drawn.
            grid.setAdapter(new ShareAdapter(context));
            showing = true;
        }
    }

    /**
     * Read by later share calls only; a share already waiting for a short link is not affected.
     */
    public void setLinkTag(String linkTag) {
        this.linkTag = linkTag;
    }

    public void hide() {
        if (showing) {
            container.removeView(shareView);
            showing = false;
        }
    }

    public boolean isShowing() {
        return showing;
    }

    @Override
    public void onClick(View v) {
        // Passes the click to the instrumentation library before the id switch.
        NBSEventTrace.onClickEvent(v);
        switch (v.getId()) {
            case R.id.share_view_close_btn:
                hide();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // The position indexes shareItems directly, matching the adapter's getItem.
        ShareItem item = shareItems.get(position);
        if (item != null){
            // The analytics call sends the grid position, for example 5 with WeChat installed and
            // 3 without, and unlike the other events it ignores the source.
            if (item.copyLink) {
                copyShareUrl();
                UmenApi.getUmenBuriedPointInfo(PrefsStore.getString(LinglongApplication.getInstance(), "duiuuid", ""), "LSSalonDetailViewController", "CustomShareLink", String.valueOf(position), "0");
            } else {
                // Sources 0 and 1 both log a salon_share event carrying salon_id when a salon was
                // built, the fixed share_position more, and a platform name for four of the
                // platforms; email gets no platform name. Source 1 also adds join_id. Any other
                // source logs nothing here but still shares.
                if (shareContent.source == 0){
                    HashMap<String, String> stringStringHashMap = new HashMap<>();
                    if (salonDetail != null) {
                        // getSalon is expected to be non-null here, because buildSalonShareContent
                        // stores a detail only after checking its salon.
                        stringStringHashMap.put("salon_id", String.valueOf(salonDetail.getSalon().getId()));
                    }
                    stringStringHashMap.put("share_position", "more");
                    if (item.platform == SHARE_MEDIA.SINA) {
                        stringStringHashMap.put("share_platform", "新浪微博");
                    } else if (item.platform == SHARE_MEDIA.WEIXIN) {
                        stringStringHashMap.put("share_platform", "微信");
                    } else if (item.platform == SHARE_MEDIA.WEIXIN_CIRCLE) {
                        stringStringHashMap.put("share_platform", "微信朋友圈");
                    } else if (item.platform == SHARE_MEDIA.QZONE) {
                        stringStringHashMap.put("share_platform", "QQ空间");
                    }
                    UserLogManager.getInstance().recordSync("salon_share", stringStringHashMap);
                } else if (shareContent.source == 1){
                    HashMap<String, String> stringStringHashMap = new HashMap<>();
                    if (salonDetail != null) {
                        stringStringHashMap.put("salon_id", String.valueOf(salonDetail.getSalon().getId()));
                    }
                    stringStringHashMap.put("share_position", "more");
                    if (item.platform == SHARE_MEDIA.SINA) {
                        stringStringHashMap.put("share_platform", "新浪微博");
                    } else if (item.platform == SHARE_MEDIA.WEIXIN) {
                        stringStringHashMap.put("share_platform", "微信");
                    } else if (item.platform == SHARE_MEDIA.WEIXIN_CIRCLE) {
                        stringStringHashMap.put("share_platform", "微信朋友圈");
                    } else if (item.platform == SHARE_MEDIA.QZONE) {
                        stringStringHashMap.put("share_platform", "QQ空间");
                    }
                    // The string concatenation converts join_id to text, whatever its type.
                    stringStringHashMap.put("join_id", "" + shareContent.join_id);
                    UserLogManager.getInstance().recordSync("salon_share", stringStringHashMap);
                }
                // share edits the object it is given in place. Here that object is this menu's
                // own shareContent, so the added URL parameters and title text stay for later
                // taps.
                share(shareContent, item.platform);

                // These events send a fixed index per platform, 0 to 4, in the list order used
                // when WeChat is installed. The index does not change with the grid position, so
                // without WeChat Weibo still sends 2.
                if (item.platform == SHARE_MEDIA.WEIXIN) {
                    UmenApi.getUmenBuriedPointInfo(PrefsStore.getString(LinglongApplication.getInstance(), "duiuuid", ""), "LSSalonDetailViewController", "CustomShareWeixin", String.valueOf(0), "0");
                } else if (item.platform == SHARE_MEDIA.WEIXIN_CIRCLE) {
                    UmenApi.getUmenBuriedPointInfo(PrefsStore.getString(LinglongApplication.getInstance(), "duiuuid", ""), "LSSalonDetailViewController", "CustomShareWeiFriend", String.valueOf(1), "0");
                } else if (item.platform == SHARE_MEDIA.SINA) {
                    UmenApi.getUmenBuriedPointInfo(PrefsStore.getString(LinglongApplication.getInstance(), "duiuuid", ""), "LSSalonDetailViewController", "CustomShareWeiBo", String.valueOf(2), "0");
                } else if (item.platform == SHARE_MEDIA.QZONE) {
                    UmenApi.getUmenBuriedPointInfo(PrefsStore.getString(LinglongApplication.getInstance(), "duiuuid", ""), "LSSalonDetailViewController", "CustomShareQZone", String.valueOf(3), "0");
                } else if (item.platform == SHARE_MEDIA.EMAIL) {
                    UmenApi.getUmenBuriedPointInfo(PrefsStore.getString(LinglongApplication.getInstance(), "duiuuid", ""), "LSSalonDetailViewController", "CustomShareEmail", String.valueOf(4), "0");
                }
            }
            // Runs after every tap, including copy. With a link tag, share finishes in a later
            // callback, so the panel closes before the short link arrives.
            hide();
        }

    }

    private void copyShareUrl() {
        // The clipboard service is fetched from the Activity context on each copy.
        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies shareURL as it is stored. It carries share's parameters only if an earlier share
        // already changed this object.
        cmb.setPrimaryClip(ClipData.newPlainText("linglong", shareContent.shareURL));
        // Shown right after the clip is set, whether or not the URL was null.
        Toast.makeText(context, "复制成功", Toast.LENGTH_SHORT).show();
    }

    /**
     * Caches the two child views on each recycled grid cell so getView skips the findViewById
     * lookups.
     */
    private class ViewHolder {
        TextView titleView;
        ImageView imageView;
    }

    /**
     * Passed to every ShareAction. Each callback shows a toast built from the platform enum's text
     * and logs the same platform.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
            com.umeng.socialize.utils.Log.d("fuck", "platform" + platform);
            Toast.makeText(context, platform + " 分享成功啦", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            com.umeng.socialize.utils.Log.d("fuck", "platform" + platform);
            Toast.makeText(context, platform + " 分享失败啦", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            com.umeng.socialize.utils.Log.d("fuck", "platform" + platform);
            Toast.makeText(context, platform + " 分享取消了", Toast.LENGTH_SHORT).show();
        }

    };

    /**
     * Edits the given object in place and gives up with a toast when no URL can be found. The
     * steps run in a fixed order: fill in a missing URL, make sure it has a query, add the
     * platform's tracking parameters, optionally add a short link, then share. Each step appends
     * only when its marker is missing, so calling again on the same object does not duplicate
     * parameters. Parameters from an earlier platform do stay: Weibo and then WeChat leaves both
     * sets of utm parameters in the URL.
     */
    public void share(final ShareContent shareContent, final SHARE_MEDIA platform) {
        final UMImage thumb = new UMImage(context, R.drawable.ic_launcher);
        // A caller-supplied object without a URL borrows the one from the menu's stored content.
        if (shareContent.shareURL == null && this.shareContent != null)
            shareContent.shareURL = this.shareContent.shareURL;
        if (shareContent.shareURL == null) {
            ToastUtils.showShort("分享失败");
            return;
        } else {
            // Only the part before the first '#' is checked, so a '?' inside a fragment does not
            // count. Example: "/p#add_7" becomes "/p?l=1#add_7", and "/p?a=1" is left as it is.
            if (!shareContent.shareURL.split("#", -1)[0].contains("?")){
                shareContent.shareURL = appendToQuery(shareContent.shareURL, "?l=1");
            }

            if (platform == SHARE_MEDIA.SINA) {
                if (!shareContent.shareURL.contains("utm_source=and_weibo")) {
                    shareContent.shareURL = appendToQuery(shareContent.shareURL, "&utm_source=and_weibo&utm_medium=weibo&utm_campaign=freetraffic");
                }
                // The suffix is added once; a title that already ends with it is left unchanged.
                if (shareContent.title == null || !shareContent.title.endsWith("  (分享自r@玲珑App)  ")) {
                    shareContent.title = shareContent.title + "  (分享自r@玲珑App)  ";
                }
            } else if (platform == SHARE_MEDIA.WEIXIN || platform == SHARE_MEDIA.WEIXIN_CIRCLE) {
                if (!shareContent.shareURL.contains("utm_source=and_wechat")) {
                    shareContent.shareURL = appendToQuery(shareContent.shareURL, "&utm_source=and_wechat&utm_medium=weixin&utm_campaign=freetraffic");
                }
            }
            // Short-link path: sharing happens only inside the callback, so when the callback
            // fires the ShareAction uses whatever fields the object then holds.
            if (!StringUtils.isBlank(linkTag)){
                LinkProperties linkProperties = new LinkProperties();
                linkProperties.setChannel("android_App_share");
                linkProperties.setFeature("Share");
                // The tag is the user id when an account is valid, and otherwise the literal text
                // type.
                linkProperties.addTag(Account.hasValidAccount() ? String.valueOf(Account.getAccount().getUserid()) : "type");

                linkProperties.addControlParameter("linglongLinked", linkTag);
                LMUniversalObject lObject = new LMUniversalObject();
                lObject.generateShortUrl(context, linkProperties, new com.microquation.linkedme.android.callback.StringCallback() {
                    @Override
                    public void onResult(String s, com.microquation.linkedme.android.referral.ReferralResult referralResult) {
                        // Turns the fixed short-link prefix into an lm parameter, so prefix
                        // followed by abc becomes &lm=abc, inserted before any fragment. A string
                        // without that prefix is appended unchanged. The contains check keeps a
                        // second share from adding a second lm value.
                        s = s.replace("https://lkme.cc/LhC/","&lm=");
                        if (!shareContent.shareURL.contains("&lm=")) {
                            shareContent.shareURL = appendToQuery(shareContent.shareURL, s);
                        }
                        AppUtils.logDebug(TAG, "share_url==" + shareContent.shareURL);
                        new ShareAction((Activity) context).setPlatform(platform)
                                .withText(shareContent.content)
                                .withTitle(shareContent.title)
                                .withTargetUrl(shareContent.shareURL)
                                .withMedia(thumb)
                                .setListenerList(shareListener)
                                .share();
                    }
                });
            }else{
                AppUtils.logDebug(TAG, "share_url==" + shareContent.shareURL);
                new ShareAction((Activity) context).setPlatform(platform)
                        .withText(shareContent.content)
                        .withTitle(shareContent.title)
                        .withTargetUrl(shareContent.shareURL)
                        .withMedia(thumb)
                        .setListenerList(shareListener)
                        .share();
            }

        }
    }

    /**
     * Inserts params before the first '#' and keeps the fragment at the end. Example: "a?x=1#f"
     * with "&y=2" gives "a?x=1&y=2#f", and with no '#' the params are simply appended. Callers
     * supply the leading '?' or '&'.
     */
    private static String appendToQuery(String url, String params) {
        int hash = url.indexOf('#');
        return hash < 0 ? url + params : url.substring(0, hash) + params + url.substring(hash);
    }

    private class ShareAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;

        public ShareAdapter(Context context) {
            super();
            this.context = context;
            inflater = LayoutInflater.from(this.context);
        }

        @Override
        public int getCount() {
            return shareItems.size();
        }

        @Override
        public Object getItem(int i) {
            return shareItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The id is the position, matching the index onItemClick uses.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View rowView = view;
            // A new cell is built only when there is no recycled view to reuse. Recycled views
            // already carry the ViewHolder set here.
            if (rowView == null) {
                rowView = inflater.inflate(R.layout.share_view_item, viewGroup, false);
                ViewHolder holder = new ViewHolder();
                holder.titleView = (TextView) rowView.findViewById(R.id.share_item_title);
                holder.imageView = (ImageView) rowView.findViewById(R.id.share_item_image);
                rowView.setTag(holder);
            }
            ShareItem shareItem = shareItems.get(i);
            ViewHolder holder = (ViewHolder) rowView.getTag();
            holder.imageView.setImageResource(shareItem.iconRes);
            holder.titleView.setText(shareItem.title);
            return rowView;
        }
    }

    /**
     * The host activity must call this from its own onActivityResult so that share SDK flows which
     * open another activity can report back.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        UMShareAPI.get(context).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns null when the detail or its salon is null, and only then skips the static field.
     * Otherwise it first stores the detail in ShareMenu.salonDetail for later analytics, then
     * fills in the title, URL, image, summary and the texts for each channel.
     */
    public static ShareContent buildSalonShareContent(Context context, SalonDetail salonDetail, String postId, String salonParticipator, String creatorName) {
        ShareContent result = new ShareContent();
        if (salonDetail == null)
            return null;
        Salon salon = salonDetail.getSalon();
        if (salon == null)
            return null;
        ShareMenu.salonDetail = salonDetail;
        String sinaShareText = "";
        // There are three title cases. Both names empty gives the salon title alone. A non-empty
        // creatorName gives the creator and the participator, but creatorName is only tested for
        // emptiness: the name shown comes from salonDetail.getCreater(). Otherwise the
        // participator appears alone.
        if (TextUtils.isEmpty(salonParticipator) && TextUtils.isEmpty(creatorName)) {
            result.title = salon.getTitle();
            sinaShareText = salon.getTitle();

        } else {
            if (!(TextUtils.isEmpty(creatorName))) {
                String userName = salonDetail.getCreater().getName();
                result.title = userName + "和" + salonParticipator + "在玲珑发表了高见—《" + salon.getTitle() + "》";
                sinaShareText = userName + "和" + salonParticipator + "发表了高见—《" + salon.getTitle() + "》";
            } else {
                result.title = salonParticipator + "在玲珑发表了高见—《" + salon.getTitle() + "》";
                sinaShareText = salonParticipator + "发表了高见—《" + salon.getTitle() + "》";
            }
        }

        // Example: salon 12 with no postId gives "?salonid=12&type=1". With postId 7 it gives
        // "?salonid=12&type=2&qaid=7#add_7". That fragment is why share adds its parameters before
        // '#'.
        if (TextUtils.isEmpty(postId))
            result.shareURL = LinglongConstants.URL_SNS_SHARE + "?salonid=" + (salon.getId()) + "&type=1";
        else
            result.shareURL = LinglongConstants.URL_SNS_SHARE + "?salonid=" + (salon.getId()) + "&type=2&qaid=" + postId + "#add_" + postId;
        // The salon's own image wins. Once it is set, the loop's isBlank check skips the content
        // images.
        if (!StringUtils.isBlank(salon.getImg()))
            result.imageURL = AppUtils.getImageBaseUrl() + salon.getImg();
        List<Content> contents = new com.google.gson.Gson()
                .fromJson(salon.getContent(),
                        new com.google.gson.reflect.TypeToken<List<Content>>() {
                        }.getType());
        // Takes the first non-empty text, cut to 40 characters, and the first image that is not
        // blank and not "0". It stops once both are found. Example: a 55-character first text
        // keeps its first 40 characters; a 30-character text is kept whole.
        for (int x = 0; x < contents.size(); x++) {
            Content thecontent = contents.get(x);
            String text = thecontent.getText();
            if (!TextUtils.isEmpty(text) && TextUtils.isEmpty(result.content)) {
                if (text.length() < 40)
                    result.content = text;
                else
                    result.content = text.substring(0, 40);
            }
            String theimage = thecontent.getImage();
            if (!StringUtils.isBlank(theimage) && !"0".equals(theimage)
                    && StringUtils.isBlank(result.imageURL))
                result.imageURL = AppUtils.getImageBaseUrl() + theimage;
            if (result.content != null && result.content.length() > 0) {
                if (!StringUtils.isBlank(result.imageURL))
                    break;
            }
        }
        // These texts embed shareURL as built here, before share adds its query parameters.
        result.contentWeChat = result.content;
        result.useTitleForWechatTimeLine = true;
        result.sinaContent = sinaShareText + " (分享自@玲珑App） " + result.shareURL;
        result.smsContent = salon.getTitle() + " (分享自玲珑App） " + result.shareURL;
        result.emailContent = "我在玲珑分享了一个话题给你：\n" + salon.getTitle() + "\n" + result.content
                + "\n" + result.shareURL;
        result.emailTitle = "分享一个话题给你";
        // The share SDK image wraps a fixed drawable, not the salon image found above.
        result.imageShareIcon = new UMImage(context, R.drawable.share_image_icon);

        result.removeImageFromEmail = true;
        result.removeImageFromSMS = true;

        return result;
    }

    /**
     * An instance method, unlike the salon builder, and it never sets the static salonDetail. The
     * title is the creator name followed by a fixed suffix, and the URL is the share base plus the
     * post path and id.
     */
    public ShareContent buildPostShareContent(Context context, ActivityPostInfo activityPostInfo) {
        ShareContent result = new ShareContent();
        if (activityPostInfo == null)
            return null;

        result.title = activityPostInfo.getCreaterName() + "的帖子";
        result.shareURL = LinglongConstants.URL_SNS_SHARE + LinglongConstants.ACTIVITY_POST_SHARE
                + activityPostInfo.getId();
        List<Content> contents = new com.google.gson.Gson()
                .fromJson(activityPostInfo.getContent(),
                        new com.google.gson.reflect.TypeToken<List<Content>>() {
                        }.getType());
        // Uses the same rule as the salon builder: first text cut to 40 characters, first usable
        // image, stop once both are found.
        for (int x = 0; x < contents.size(); x++) {
            Content thecontent = contents.get(x);
            String text = thecontent.getText();
            if (!TextUtils.isEmpty(text) && TextUtils.isEmpty(result.content)) {
                if (text.length() < 40)
                    result.content = text;
                else
                    result.content = text.substring(0, 40);
            }
            String theimage = thecontent.getImage();
            if (!StringUtils.isBlank(theimage) && !"0".equals(theimage)
                    && StringUtils.isBlank(result.imageURL))
                result.imageURL = AppUtils.getImageBaseUrl() + theimage;
            if (result.content != null && result.content.length() > 0) {
                if (!StringUtils.isBlank(result.imageURL))
                    break;
            }
        }
        // Each channel text below uses the post summary where the salon builder uses the title.
        result.contentWeChat = result.content;
        result.useTitleForWechatTimeLine = true;
        result.sinaContent = result.content + " (分享自@玲珑） "
                + result.shareURL;
        result.smsContent = result.content + " (分享自玲珑） " + result.shareURL;
        result.emailContent = "我在玲珑分享了一个帖子给你：\n" + activityPostInfo.getActivityTitle() + "\n"
                + result.content + "\n" + result.shareURL;
        result.emailTitle = "分享一个帖子给你";
        result.imageShareIcon = new UMImage(context, R.drawable.share_image_icon);
        result.removeImageFromEmail = true;
        result.removeImageFromSMS = true;

        return result;
    }

    /**
     * Also never sets salonDetail. The image comes only from the activity itself before the loop,
     * so the loop looks for text alone and stops at the first non-empty text.
     */
    public ShareContent buildActivityShareContent(Context context, ActivityInfo activity) {
        ShareContent result = new ShareContent();
        if (activity == null)
            return null;

        result.title = activity.getTitle();
        result.shareURL = LinglongConstants.URL_SNS_SHARE + LinglongConstants.ACTIVITY_SHARE
                + (activity.getId());
        String theimage = activity.getImg();
        if (!StringUtils.isBlank(theimage) && !"0".equals(theimage)
                && StringUtils.isBlank(result.imageURL))
            result.imageURL = AppUtils.getImageBaseUrl() + theimage;
        List<Content> content = new com.google.gson.Gson()
                .fromJson(activity.getContent(),
                        new com.google.gson.reflect.TypeToken<List<Content>>() {
                        }.getType());
        // Example: a first text of 60 characters gives content made of its first 40 characters,
        // and the loop breaks right away.
        for (int x = 0; x < content.size(); x++) {
            Content thecontent = content.get(x);
            String text = thecontent.getText();
            if (!TextUtils.isEmpty(text) && TextUtils.isEmpty(result.content)) {
                if (text.length() < 40)
                    result.content = text;
                else
                    result.content = text.substring(0, 40);
            }
            if (result.content != null && result.content.length() > 0) {
                break;
            }
        }
        // As in the other builders, the channel texts embed the URL before share changes it.
        result.contentWeChat = result.content;
        result.useTitleForWechatTimeLine = true;
        result.sinaContent = result.content + " (分享自@玲珑App） "
                + result.shareURL;
        result.smsContent = result.content + " (分享自玲珑App） " + result.shareURL;
        result.emailContent = "我在玲珑分享了一个活动给你：\n" + activity.getTitle() + "\n"
                + result.content + "\n" + result.shareURL;
        result.emailTitle = "分享一个活动给你";
        result.imageShareIcon = new UMImage(context, R.drawable.share_image_icon);

        result.removeImageFromEmail = true;
        result.removeImageFromSMS = true;

        return result;
    }

    /**
     * The same instance fetched in the constructor, for callers that need the SDK directly.
     */
    public UMShareAPI getShareApi() {
        return shareApi;
    }
}
