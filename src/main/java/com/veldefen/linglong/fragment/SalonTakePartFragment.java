/*
 * Shows one salon participation post and its replies under a header naming the salon, and lets the
 * user share the post, report the salon or open the full salon page. initView builds the list,
 * header and title bar, then initArguments starts loadSalonDetail, and that request's success
 * callback calls loadPostList, so the post list is fetched after the salon detail arrives.
 * Pull-to-refresh runs the same chain again. The salonDetail and postList fields are filled only
 * by the two callbacks and are read later by the share paths. Back presses close the share menu or
 * image viewer before leaving the screen.
 */
package com.veldefen.linglong.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.LinglongConstants;
import com.veldefen.linglong.R;
import com.veldefen.linglong.adapter.PostListAdapter;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.PostApi;
import com.veldefen.linglong.api.SalonApi;
import com.veldefen.linglong.event.FragmentStartRequest;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.Content;
import com.veldefen.linglong.model.Post;
import com.veldefen.linglong.model.PostList;
import com.veldefen.linglong.model.Salon;
import com.veldefen.linglong.model.SalonDetail;
import com.veldefen.linglong.model.ShareContent;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.ImageViewer;
import com.veldefen.linglong.utils.ShareMenu;
import com.veldefen.linglong.utils.ToastUtils;
import com.veldefen.linglong.utils.UserLogManager;

import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Acts as its own refresh, click and post-action listener, so the same instance is registered with
 * the refresh layout, the title-bar buttons, the header and the post adapter.
 */
public class SalonTakePartFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, PostListAdapter.OnPostActionListener {

    /**
     * Argument key for the post id. initArguments reads it with a default of 0, and
     * sharePostOnPlatform looks for the post with this id in the loaded list.
     */
    public static final String SALON_TAKEPART_ID = "SALON_TAKEPART_ID";
    public static final String SALON_ID = "EXTRA_SALON_ID";

    private static final String TAG = SalonTakePartFragment.class.getSimpleName();

    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private TextView titleView;
    private ImageView rightButton;
    private ImageView weChatButton;
    private ImageView weChatFriendButton;

    private TextView headerTitle;
    private View headerRoot;
    private View headerView;

    private ViewGroup rootView;

    private int salonId;
    private int takePartId;
    /**
     * Both stay null until their callbacks succeed, and each reload overwrites them.
     */
    private SalonDetail salonDetail;
    private PostList postList;
    private PostListAdapter postAdapter;

    private ShareMenu shareHelper;
    private ImageViewer dialogHelper;


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_salon_takepart;
    }

    @Override
    protected void initView(View v) {
        super.initView(v);

        dialogHelper = new ImageViewer(activity);
        initSalonViews(v);
        // Must be created before initTitleBar, which asks shareHelper whether Weixin is installed.
        shareHelper = new ShareMenu(activity);

        initTitleBar(v);

        // Runs last because it starts the network load, whose callbacks use refreshLayout,
        // postAdapter and titleView, all created above.
        initArguments();

    }

    private void initTitleBar(View v) {
        ViewGroup titleHost = v.findViewById(R.id.title_view);
        // Inflated with no parent; its layout params are supplied when it is added to titleHost
        // below.
        View titleView = activity.getLayoutInflater().inflate(R.layout.titlebar_general, null);
        titleHost.removeAllViews();
        titleHost.addView(titleView, new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.MATCH_PARENT));

        ImageView leftButton = v.findViewById(R.id.titlebar_left_img_btn);
        leftButton.setImageResource(R.drawable.login_register_title_back);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                pop();
            }
        });

        this.titleView = v.findViewById(R.id.titlebar_title);
        this.titleView.setText("");

        // titleView here is the local inflated bar declared above, which shadows the field, so the
        // buttons are looked up inside that bar.
        rightButton = titleView.findViewById(R.id.titlebar_right_img_btn);
        rightButton.setOnClickListener(this);
        rightButton.setImageResource(R.drawable.share_more);

        // When Weixin is absent the two Weixin button fields stay null, and bindSalonDetail
        // repeats this check before touching them.
        if (shareHelper.isWeixinInstalled()) {
            // 微信朋友圈
            weChatFriendButton = titleView.findViewById(R.id.titlebar_right_img_btn_2);
            weChatFriendButton.setOnClickListener(this);
            weChatFriendButton.setImageResource(R.drawable.share_weixin_friend_small);

            // 微信好友
            weChatButton = titleView.findViewById(R.id.titlebar_right_img_btn_3);
            weChatButton.setOnClickListener(this);
            weChatButton.setImageResource(R.drawable.share_weixin_small);
        }
    }

    private void initSalonViews(View v) {
        rootView = v.findViewById(R.id.salon_takepart_root);
        refreshLayout = v.findViewById(R.id.salon_detail_post_list_wrapper);
        // The spinner starts on at once because initArguments begins loading right away. Either
        // callback's success or error turns it off.
        refreshLayout.setRefreshing(true);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorScheme(R.color.linglong_vi_color);

        listView = v.findViewById(R.id.salon_detail_post_list);

        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
        headerView = activity.getLayoutInflater().inflate(R.layout.salon_take_part_header, null);
        headerView.setLayoutParams(params);

        headerTitle = headerView.findViewById(R.id.tv_header_title);
        headerRoot = headerView.findViewById(R.id.rl_header_root);
        headerRoot.setOnClickListener(this);

        // On older Android releases a ListView only accepts header views added before setAdapter,
        // so this step comes first.
        listView.addHeaderView(headerView);

        postAdapter = new PostListAdapter(activity, false);
        postAdapter.setOnImageClickListener(new PostListAdapter.OnImageClickListener() {
            @Override
            public void onImageClick(String url) {
                dialogHelper.showImage(rootView, url);
            }
        });
        postAdapter.setOnPostActionListener(this);

        listView.setAdapter(postAdapter);
    }

    private void initArguments() {
        Bundle bundle = getArguments();
        // Requires arguments to be set on the fragment. A missing key gives 0, and openSalon
        // ignores a salonId of 0.
        salonId = bundle.getInt(SALON_ID, 0);
        takePartId = bundle.getInt(SALON_TAKEPART_ID, 0);

        loadSalonDetail();
    }

    /**
     * Handles the salon detail response by loading the post list, storing the detail, enabling
     * replies for the salon's creator and filling the title bar and header.
     */
    private IResponseCallback<SalonDetail> salonDetailCallback = new IResponseCallback<SalonDetail>() {
        @Override
        public void onSuccess(SalonDetail response) {
            handleSalonDetail(response);
        }

        private void handleSalonDetail(SalonDetail salonDetail) {
            // Starts the post list request before binding, so the list still loads if binding
            // throws below.
            loadPostList();
            refreshLayout.setRefreshing(false);

            SalonTakePartFragment.this.salonDetail = salonDetail;
            // Replies are enabled only when the logged-in account's user id equals the salon's
            // creator id.
            boolean isMineSalon = SalonTakePartFragment.this.salonDetail.getSalon().getCreaterId() ==
                    Account.getAccount().getUserid();

            postAdapter.setReplyEnabled(isMineSalon);

            // A failure while binding only prints the stack trace. By this point the spinner is
            // already off and the post list has been requested.
            try {
                bindSalonDetail();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onError(String message, int code) {
            refreshLayout.setRefreshing(false);
            // A null or empty error message is replaced by a fixed fallback text.
            ToastUtils.showShort(TextUtils.isEmpty(message) ? "未知错误" : message);
        }
    };

    /**
     * Stores the post list response and hands its posts to the adapter, replacing whatever it
     * showed before.
     */
    private IResponseCallback<PostList> postListCallback = new IResponseCallback<PostList>() {
        @Override
        public void onSuccess(PostList response) {
            handlePostList(response);
        }

        private void handlePostList(PostList postList) {
            refreshLayout.setRefreshing(false);

            SalonTakePartFragment.this.postList = postList;

            postAdapter.setPosts(SalonTakePartFragment.this.postList.getPost());
            postAdapter.notifyDataSetChanged();
        }

        @Override
        public void onError(String message, int code) {
            refreshLayout.setRefreshing(false);
            ToastUtils.showShort(TextUtils.isEmpty(message) ? "未知错误" : message);
        }
    };

    private void loadSalonDetail() {
        SalonApi.getSalonDetail(String.valueOf(salonId), salonDetailCallback);
    }

    private void loadPostList() {
        // The post list is queried by takePartId, not salonId, and its replies come back with it.
        PostApi.queryPostWithReplyById(String.valueOf(takePartId), postListCallback);
    }

    private void bindSalonDetail() {
        salonDetail
                .getCreater();
        final Salon salon = salonDetail.getSalon();
        // The title stays empty from initTitleBar until this point, then shows the label mapped
        // from the salon's type.
        titleView.setText(LinglongConstants.chatStyleLabels.get(salon.getType()));

        // The share buttons are made visible only after the salon detail is bound.
        // buildShareContent reads that detail.
        rightButton.setVisibility(View.VISIBLE);
        if (shareHelper.isWeixinInstalled()) {
            weChatFriendButton.setVisibility(View.VISIBLE);
            weChatButton.setVisibility(View.VISIBLE);
        }

        headerTitle.setText(salon.getTitle());
    }

    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        switch (v.getId()) {
            case R.id.btn_report:
                reportSalon();
                break;
            case R.id.titlebar_right_img_btn:
                // A null platform opens the share menu. A given platform shares straight to it.
                sharePostOnPlatform(null);
                break;
            case R.id.titlebar_right_img_btn_2:
                sharePostOnPlatform(com.umeng.socialize.bean.SHARE_MEDIA.WEIXIN_CIRCLE);
                break;
            case R.id.titlebar_right_img_btn_3:
                sharePostOnPlatform(com.umeng.socialize.bean.SHARE_MEDIA.WEIXIN);
                break;
            case R.id.rl_header_root:
                openSalon();
                break;
            default:
                break;
        }
    }


    /**
     * Scans the loaded posts for the one whose id equals takePartId and shares it. It does nothing
     * if the list is not loaded yet or no post matches. For post types 0 and 1, answerName is
     * null. Other types pass the placeholder text so that buildShareContent picks its two-name
     * title. With a platform given, all text arguments are null, so the salon-level title and the
     * type=1 URL are used. Example: a type 2 post with id 57 that matches, shown in the dialog,
     * gives buildShareContent("57", its creator name, "answerName").
     */
    private void sharePostOnPlatform(com.umeng.socialize.bean.SHARE_MEDIA share_media) {
        if (postList == null) {
            return;
        }
        List<Post> posts =
                postList.getPost();
        for (int i = 0; i < posts.size(); i++) {
            Post post = posts.get(i);
            if (post != null && post.getId() == takePartId) {
                int postType = post.getType();
                String answerName = "answerName";
                if (postType == 1 || postType == 0)
                    answerName = null;
                if (share_media == null)
                    showShareDialog(String.valueOf(post.getId()), post.getCreaterName(), answerName);
                else {
                    shareWithPlatform(null, null, null, share_media);
                }
                // Only the first matching post is shared.
                break;
            }
        }
    }

    /**
     * Does nothing while salonId is 0. Otherwise it logs a salon view and builds a
     * SalonDetailFragment with the id under "extra_salon_id". It posts that fragment as a
     * FragmentStartRequest on the default EventBus instead of starting it directly.
     */
    private void openSalon() {
        if (this.salonId != 0) {
            HashMap<String, String> map = new HashMap<>();
            map.put("salon_id", String.valueOf(this.salonId));
            UserLogManager.getInstance().recordWithView("salon_view", map,
                    LinglongApplication.getInstance().getPageName());

            SalonDetailFragment fragment = new SalonDetailFragment();
            Bundle arguments = new Bundle();
            arguments.putInt("extra_salon_id", this.salonId);
            fragment.setArguments(arguments);

            FragmentStartRequest startRequest = new FragmentStartRequest(fragment);
            EventBus.getDefault().post(startRequest);

            com.umeng.analytics.MobclickAgent.onEvent(activity, "GotoSalonEvent");
        }
    }

    /**
     * Requires a logged-in user. checkLogin returning false stops here.
     */
    private void reportSalon() {
        if (!AppUtils.checkLogin(activity)) {
            return;
        }

        AppUtils.showReportDialog(activity, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The chosen dialog index is mapped to a report reason id through keyAt, so the
                // dialog entries must be in the same order as reportReasons.
                int id = LinglongConstants.reportReasons.keyAt(which);
                SalonApi.reportSalon(String.valueOf(salonId), "1", String.valueOf(salonId),
                        String.valueOf(id), new IResponseCallback<Object>() {
                            @Override
                            public void onSuccess(Object response) {
                                ToastUtils.showShort("举报成功！");
                            }

                            @Override
                            public void onError(String message, int code) {
                                // An error without a message is not shown to the user.
                                if (message != null) {
                                    ToastUtils.showShort(message);
                                }
                            }
                        });
            }
        });
    }

    /**
     * Shares directly to one platform, tagging the link with salonId and takePartId.
     */
    private void shareWithPlatform(String postId, String creatorName, String answerName,
            com.umeng.socialize.bean.SHARE_MEDIA share_media) {
        ShareContent shareContent = buildShareContent(postId, creatorName, answerName);
        if (shareContent != null) {
            shareHelper.setLinkTag(AppUtils.buildLinkTag(salonId, takePartId));
            shareHelper.share(shareContent, share_media);
        }
    }

    /**
     * Same content as shareWithPlatform, but shown in the share menu anchored to rootView.
     */
    private void showShareDialog(String postId, String creatorName, String answerName) {
        ShareContent shareContent = buildShareContent(postId, creatorName, answerName);
        if (shareContent != null) {
            shareHelper.setLinkTag(AppUtils.buildLinkTag(salonId, takePartId));
            shareHelper.show(rootView, shareContent);
        }
    }

    /**
     * Builds the title from three cases. With the second and third arguments both empty, it uses
     * the salon title plus a suffix. With answerName set, it combines the salon creator's name
     * with the second argument. Otherwise it uses the second argument alone. Callers pass a
     * creator name as answerId. An empty postId gives a URL with type=1. A postId gives type=3
     * plus qaid. Example: salon id 12 and postId "57" give URL_SNS_SHARE +
     * "?salonid=12&type=3&qaid=57".
     */
    private ShareContent buildShareContent(String postId, String answerId, String answerName) {
        ShareContent shareContent = new ShareContent();

        // salonDetail must already be loaded, since it is read without a null check.
        Salon salon = salonDetail.getSalon();
        String title = null;
        if (TextUtils.isEmpty(answerId) && TextUtils.isEmpty(answerName)) {
            shareContent.title = salon.getTitle() + " - 玲珑";
            title = salon.getTitle();
        } else if (!TextUtils.isEmpty(answerName)) {
            String creatorName = salonDetail.getCreater().getName();
            shareContent.title = creatorName + "和" + answerId + "在玲珑发表了高见—《" +
                    salon.getTitle() + "》";
            title = creatorName + "和" + answerId + "发表了高见—《" + salon.getTitle() + "》";
        } else {
            shareContent.title = answerId + "在玲珑发表了高见—《" + salon.getTitle() + "》";
            title = answerId + "发表了高见—《" + salon.getTitle() + "》";
        }

        if (TextUtils.isEmpty(postId)) {
            shareContent.shareURL = LinglongConstants.URL_SNS_SHARE + "?salonid=" + salon.getId() + "&type=1";
        } else {
            shareContent.shareURL = LinglongConstants.URL_SNS_SHARE + "?salonid=" +
                    salon.getId() + "&type=3&qaid=" + postId;
        }

        shareContent.imageURL = AppUtils.getImageBaseUrl() + salon.getImg();

        // the salon body is a JSON list of text/image blocks; take the first text as the summary
        List<Content> contents = new com.google.gson.Gson().fromJson(salon.getContent(),
                new com.google.gson.reflect.TypeToken<List<Content>>() {
                }.getType());
        // Takes the first non-empty text block as the summary. It stops as soon as both the
        // summary and the image URL are non-empty.
        for (int i = 0; i < contents.size(); i++) {
            Content content = contents.get(i);
            String text = content.getText();
            if (!TextUtils.isEmpty(text) && TextUtils.isEmpty(shareContent.content)) {
                // Texts of 40 characters or more are cut to their first 40. A 55-character text
                // keeps characters 0 to 39.
                if (text.length() < 40) {
                    shareContent.content = text;
                } else {
                    shareContent.content = text.substring(0, 40);
                }
            } else {
                shareContent.content = "";
            }
            String imageUrl = content.getImage();
            // A block image is used only while imageURL is still empty, and a value of "0" is
            // skipped.
            if (!TextUtils.isEmpty(imageUrl) && !"0".equals(imageUrl) && TextUtils.isEmpty(shareContent
                    .imageURL)) {
                shareContent.imageURL = AppUtils.getImageBaseUrl() + imageUrl;
            }
            if (shareContent.content.length() > 0 && shareContent.imageURL.length() > 0) {
                break;
            }
        }

        // Weixin reuses the summary. The Sina text uses the case-specific title plus the URL,
        // while SMS and email use the plain salon title and carry no image.
        shareContent.contentWeChat = shareContent.content;
        shareContent.useTitleForWechatTimeLine = true;
        shareContent.sinaContent = title + " (分享自@玲珑）" + " " + shareContent.shareURL;
        shareContent.smsContent = salon.getTitle() + " (分享自玲珑）" + " " + shareContent.shareURL;
        shareContent.emailContent = "我在玲珑分享了一个话题给你：\n" + salon.getTitle() + "\n" +
                shareContent.content + "\n" + shareContent.shareURL;
        shareContent.emailTitle = "分享一个话题给你";
        shareContent.imageShareIcon = new com.umeng.socialize.media.UMImage(activity, R.drawable.share_image_icon);
        shareContent.removeImageFromEmail = true;
        shareContent.removeImageFromSMS = true;

        return shareContent;
    }

    @Override
    public void onRefresh() {
        loadSalonDetail();
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
        super.onFragmentResult(requestCode, resultCode, data);

        // Request code 2 with an OK result reloads only the post list. Request code 4 refreshes
        // the adapter whatever the result code.
        if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            refreshLayout.setRefreshing(true);
            loadPostList();
        } else if (requestCode == 4 &&
                postAdapter != null) {
            postAdapter.refreshPost();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (shareHelper != null) {
            // Forwarded so the share helper receives results of the screens it opened.
            shareHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onBackPressedSupport() {
        // Each open overlay consumes the back press, the share menu first, so the fragment is
        // popped only when neither is showing.
        if (shareHelper.isShowing()) {
            shareHelper.hide();
            return true;
        } else if (dialogHelper.isShowing()) {
            dialogHelper.dismiss();
            return true;
        }

        return super.onBackPressedSupport();
    }

    @Override
    public void onPostAction(View view, Post post) {
        sharePost(post);
    }

    /**
     * Types 1 and 3 share the post's own id. Type 2 shares its reply_id with the placeholder third
     * name, and other types share nothing. The share log is recorded in every case and reads
     * salonDetail, so it needs the detail to be loaded.
     */
    private void sharePost(Post post) {
        int type = post.getType();

        if (type == 1 || type == 3) {
            sharePostContent(String.valueOf(post.getId()), post.getCreaterName(), null);
        } else if (type == 2) {
            sharePostContent(String.valueOf(post.getReply_id()), post.getCreaterName(),
                    "answerName");
        }

        HashMap<String, String> map = new HashMap<>();
        map.put("salon_id", String.valueOf(salonDetail.getSalon().getId()));
        map.put("join_id", String.valueOf(post.getId()));
        UserLogManager.getInstance().recordWithView("join_share", map, "沙龙详情");
    }

    /**
     * Callers here pass String.valueOf of an int, so parseInt gets a decimal number. The link tag
     * uses this post id rather than takePartId, unlike the title-bar share paths.
     */
    public void sharePostContent(String postId, String postUserName, String pagerName) {
        ShareContent content = ShareMenu.buildSalonShareContent(activity, salonDetail,
                postId, postUserName, pagerName);
        if (content != null) {
            content.source = 1;
            content.join_id = Integer.parseInt(postId);
            shareHelper.setLinkTag(AppUtils.buildLinkTag(salonId, Integer.parseInt(postId)));
            shareHelper.show(rootView, content);
        }
    }


}
