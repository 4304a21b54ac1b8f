/*
 * Shows another user's profile page for a user id taken from the fragment arguments. loadUserInfo
 * sends one profile request and three salon-list requests. Their callbacks fill shared fields and
 * redraw the header and the list on their own schedules. The header inflated in initView holds
 * name, avatar, counts, medal, relation buttons and a tab group, and onTabChanged swaps the one
 * adapter's cards between the three cached salon results. Friend and block taps turn the current
 * relation code into an action for the server plus an expected relation held in fields, which the
 * success callback writes into userInfo, the buttons, the fragment result and a local broadcast.
 */
package com.veldefen.linglong.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.LinglongConstants;
import com.veldefen.linglong.R;
import com.veldefen.linglong.EM.AccountManager;
import com.veldefen.linglong.EM.ui.ChatFragment2;
import com.veldefen.linglong.adapter.SalonCardAdapter2;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.UserApi;
import com.veldefen.linglong.app.ImageViewerActivity;
import com.veldefen.linglong.app.MedalH5Activity;
import com.veldefen.linglong.event.FragmentStartRequest;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.BaseSalonCard;
import com.veldefen.linglong.model.EMUserInfo;
import com.veldefen.linglong.model.Medals;
import com.veldefen.linglong.model.UserInfo;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.ImageLoader;
import com.veldefen.linglong.utils.ToastUtils;
import com.veldefen.linglong.widget.RoundedCornerTransform;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import com.veldefen.linglong.utils.AppUtils2;
import com.veldefen.linglong.utils.NetworkUtils;

/**
 * Fragment for one user's profile; it is its own pull-to-refresh listener and the shared click
 * listener for the chat text, avatar, friend button, block text, followers and following views.
 */
public class UserProfileFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    /**
     * Argument key holding the profiled user's int id; it is also forwarded under this same key to
     * the friend list screen.
     */
    public static final String EXTRA_USER_ID = "extra_user_id";

    private static final String TAG = UserProfileFragment.class.getSimpleName();

    private static final int TAB_FAV = 0;
    private static final int TAB_INVOLVE = 1;
    private static final int TAB_AUTHOR = 2;

    /**
     * Request code passed to setFragmentResult after a relation change succeeds; the bundle
     * carries the action sent to the server under "relation", not the resulting relation code.
     */
    public static final int USER_RELATION_CHANGED = 30;



    private RelativeLayout headerView;
    private ImageView headImage;
    private TextView nameText;
    private ImageView genderIcon;
    private TextView descriptionText;
    private View friendButton;
    private TextView friendButtonText;
    private TextView blockButtonText;

    private TextView followedCount;
    private TextView followedTitle;
    private TextView followingCount;
    private TextView followingTitle;

    private SalonCardAdapter2 salonAdapter;

    /**
     * Cached salon responses for the three tabs; each stays null until its loadSalons call
     * succeeds, and while the checked tab's value is null onTabChanged clears the list.
     */
    private BaseSalonCard favSalon;
    private BaseSalonCard involveSalon;
    private BaseSalonCard authorSalon;

    private ListView detailList;

    private RadioGroup tabGroup;

    /**
     * Underline views for the tabs, filled in initView in the order fav, involve, author, which
     * must match the indexes 0, 1 and 2 that onTabChanged shows.
     */
    private ArrayList<View> tabIndicators = new ArrayList<View>() ;

    /**
     * Profile response; null until the first getUserInfo success and replaced on every refresh,
     * and every handler routed through onClick returns early while it is null.
     */
    private UserInfo userInfo;
    private int userId;
    /**
     * Relation code the buttons and userInfo switch to when the pending request succeeds; it is
     * set together with relationAction and read later in the success callback, so a second change
     * started before the first returns overwrites it.
     */
    private int pendingRelation;
    /**
     * Action code sent to the server; the handlers use 1 on the add and follow paths, 2 after the
     * unfollow dialog, 3 for blocking and 4 after the remove-from-blacklist dialog, and 0 means no
     * request is sent right away.
     */
    private int relationAction;

    private TextView hotCount;//热门说说
    private TextView favCount;// 收藏的说说
    private TextView likeCount; //赞过的说说
    private ImageView medalIcon;//奖章图标
    private TextView authorTabText;
    private TextView involveTabText;
    private TextView favTabText;
    private TextView activityText;
    private TextView authorTabCount;
    private TextView favTabCount;
    private TextView involveTabCount;
    private LinearLayout authorTab;
    private LinearLayout favTab;
    private LinearLayout involveTab;
    private TextView activityTabCount;
    private LinearLayout activityTab;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Forwards checked changes to onTabChanged; it is attached before tabGroup.check in initView,
     * so that first check already runs onTabChanged and shows indicator 0 over an empty list.
     */
    private RadioGroup.OnCheckedChangeListener tabCheckListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            onTabChanged(group, checkedId);
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_user_layout;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);

        // If the key is missing getInt returns 0, and every request below is then made for user id
        // 0.
        userId = getArguments().getInt(EXTRA_USER_ID);

        setupScrollListener();

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.list_wrapper);
        // The spinner is switched on through post, so it runs from the view's message queue after
        // this setup; userInfoCallback turns it off on both success and error.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorScheme(R.color.linglong_vi_color);
        detailList = (ListView) view.findViewById(R.id.user_detail_list);

        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
        // Inflated with a null parent, so layout params are set by hand; the header is added
        // before setAdapter because older ListView versions reject addHeaderView once an adapter
        // is set.
        headerView = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.user_list_header, null);
        headerView.setLayoutParams(params);
        detailList.addHeaderView(headerView);
        // One adapter serves all three tabs; onTabChanged replaces its cards instead of swapping
        // adapters.
        salonAdapter = new SalonCardAdapter2(activity, false);
        detailList.setAdapter(salonAdapter);

        authorTab =(LinearLayout)headerView.findViewById(R.id.me_tab_author1);
        // Each of the four header tabs opens its own list screen through a FragmentStartRequest on
        // the default EventBus, passing the user id under "EXTRA_USER_ID" and the tab's label
        // text. The label fields are assigned further down in initView and only hold the gendered
        // text after bindUserInfo has run.
        authorTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                PersonalSalonListFragment fragment = new PersonalSalonListFragment();
                Bundle arguments = new Bundle();
                arguments.putString("me_tab_author1", authorTabText.getText().toString());
                arguments.putInt("EXTRA_USER_ID", userId);
                fragment.setArguments(arguments);
                // Navigation is left to whichever EventBus subscriber handles
                // FragmentStartRequest; this fragment only posts the event.
                EventBus.getDefault().post(new FragmentStartRequest(fragment));
            }
        });

        involveTab =(LinearLayout)headerView.findViewById(R.id.me_tab_involve1);
        involveTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                DraftListFragment3 fragment = new DraftListFragment3();
                Bundle bundle = new Bundle();
                bundle.putInt("EXTRA_USER_ID", userId);
                bundle.putString("me_tab_author1", involveTabText.getText().toString());
                fragment.setArguments(bundle);
                EventBus.getDefault().post(new FragmentStartRequest(fragment));
            }
        });
        favTab=(LinearLayout)headerView.findViewById(R.id.me_tab_fav1);
        favTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                SalonListFragment2 fragment = new SalonListFragment2();
                Bundle bundle = new Bundle();
                bundle.putInt("EXTRA_USER_ID", userId);
                bundle.putString("me_tab_author1", favTabText.getText().toString());
                fragment.setArguments(bundle);
                EventBus.getDefault().post(new FragmentStartRequest(fragment));
            }
        });
        activityTab=(LinearLayout)headerView.findViewById(R.id.me_tab_activity);
        // The activity tab passes its label under "me_tab_activity", while the other three tabs
        // use "me_tab_author1".
        activityTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                MyPostListFragment fragment = new MyPostListFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("EXTRA_USER_ID", userId);
                bundle.putString("me_tab_activity", activityText.getText().toString());
                fragment.setArguments(bundle);
                EventBus.getDefault().post(new FragmentStartRequest(fragment));
            }
        });

        //发起的
        authorTabText=(TextView)headerView.findViewById(R.id.me_tv_author1);
       //参与的
        involveTabText=(TextView)headerView.findViewById(R.id.me_tv_involve1);
        //收藏的
        favTabText=(TextView)headerView.findViewById(R.id.me_tv_fav1);
        //发布的活动
        activityText=(TextView)headerView.findViewById(R.id.tv_activitys);
        //发起的
        authorTabCount = (TextView) headerView.findViewById(R.id.me_tab_author1_count);
        favTabCount=(TextView)headerView.findViewById(R.id.me_tab_fav1_count);
        involveTabCount=(TextView)headerView.findViewById(R.id.me_tab_involve1_count);
        activityTabCount=(TextView)headerView.findViewById(R.id.me_tab_activity_count);
        // The avatar, friend button, block text, followers area and following area all route to
        // this fragment's onClick, which ignores taps until the profile has loaded.
        headImage = (ImageView) headerView.findViewById(R.id.user_head_img);
        //head 绑定headimage
        headImage.setOnClickListener(this);
        friendButton = headerView.findViewById(R.id.user_friend_btn);
        friendButton.setOnClickListener(this);
        //更新属性关注好友黑名单
        friendButtonText = (TextView) headerView.findViewById(R.id.user_friend_btn_text);
        blockButtonText = (TextView) headerView.findViewById(R.id.user_block_btn_text);
        blockButtonText.setOnClickListener(this);
        descriptionText = (TextView) headerView.findViewById(R.id.me_description);

        followedCount = (TextView) headerView.findViewById(R.id.user_followed_number);
        followedTitle = (TextView) headerView.findViewById(R.id.user_followed_title);

        headerView.findViewById(R.id.user_followed).setOnClickListener(this);

        followingCount = (TextView) headerView.findViewById(R.id.user_following_number);
        followingTitle = (TextView) headerView.findViewById(R.id.user_following_title);

        headerView.findViewById(R.id.user_following).setOnClickListener(this);

        // Added in tab order so the list indexes line up with the three cases in onTabChanged.
        tabIndicators.add(headerView.findViewById(R.id.indicator_1));
        tabIndicators.add(headerView.findViewById(R.id.indicator_2));
        tabIndicators.add(headerView.findViewById(R.id.indicator_3));

        tabGroup = (RadioGroup) headerView.findViewById(R.id.user_tab_container);
        tabGroup.setOnCheckedChangeListener(tabCheckListener);
        // Checking the fav tab fires tabCheckListener at once, before any salon data exists, so
        // the list starts cleared with the first indicator shown.
        tabGroup.check(R.id.user_tab_fav);

        if (userId == 221) {
            headerView.findViewById(R.id.user_relationship).setVisibility(View.GONE);

        }
        hotCount = (TextView) headerView.findViewById(R.id.user_hot_count);
        favCount = (TextView) headerView.findViewById(R.id.user_fav_count);
        likeCount = (TextView) headerView.findViewById(R.id.user_like_count);
        nameText = (TextView) headerView.findViewById(R.id.tv_name);
        genderIcon = (ImageView) headerView.findViewById(R.id.iv_gender);

        // 获奖图标
        medalIcon = (ImageView) headerView.findViewById(R.id.iv_medal);
        // Does nothing until the profile has loaded or while offline; otherwise it takes the first
        // medal's id, the same medal whose thumbnail bindUserInfo shows, and opens the medal page
        // with the account token, that id and platform "android" as query parameters.
        medalIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                if (userInfo != null && NetworkUtils.isNetworkConnected(activity)) {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("token", Account.getAccount().getToken());
                    params.put("id", userInfo.getMedals().get(0).medal_id + "");
                    params.put("p", "android");
                    openH5Page(LinglongConstants.JOIN_ALWAYS_URL, params);
                }
            }
        });
    }

    @Override
    protected void onLazyInitView(Bundle savedInstanceState) {
        super.onLazyInitView(savedInstanceState);
        loadUserInfo();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Sets up the title bar: the title text, a visible back button that calls
     * onBackPressedSupport, a hidden settings button, and the chat text made visible and routed to
     * onClick. It reads through getView(), so the fragment's root view must already be available
     * when initView calls it.
     */
    private void setupScrollListener() {
        View titleBarView = getView().findViewById(R.id.titlebar_user_titlebar);
        View leftButton = titleBarView.findViewById(R.id.titlebar_left_img_btn);
        TextView chatView = (TextView) titleBarView.findViewById(R.id.titlebar_title_name);
       chatView.setText("个人资料");
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                onBackPressedSupport();
            }
        });
        leftButton.setVisibility(View.VISIBLE);
        titleBarView.findViewById(R.id.titlebar_me_settings_btn).setVisibility(View.GONE);


        TextView tvChat= (TextView) titleBarView.findViewById(R.id.tv_chat);
        tvChat.setVisibility(View.VISIBLE);
        tvChat.setOnClickListener(this);

    }

    /**
     * 打开H5页面的方法,参数userToken 和参数id，参数p -> h5页面
     */
    private void openH5Page(String url,HashMap<String,String>params){
        // Builds url?key=value&... in HashMap iteration order, which is unspecified, and appends
        // values as they are. The trailing ampersand is then trimmed: a URL U with {p=android}
        // gives U?p=android, while an empty map leaves U? because there is no ampersand to trim.
        StringBuilder sb = new StringBuilder();
        sb.append(url);
        sb.append("?");
        for(String key : params.keySet()){
            sb.append(key);
            sb.append("=");
            sb.append(params.get(key));
            sb.append("&");
        }

        String urlText = sb.toString();
        if(urlText.endsWith("&")){
            urlText = urlText.substring(0, urlText.length()-1);
        }

        // The explicit intent is built against the application context but started through the
        // fragment's own startActivity.
        Intent intent = new Intent();
        intent.setClass(LinglongApplication.getInstance(), MedalH5Activity.class);
        intent.putExtra(MedalH5Activity.EXTRA_HTML5_URL, urlText);
        startActivity(intent);
    }

    /**
     * Hides every indicator, then shows the one for checkedId and loads that tab's cached cards,
     * or clears the list if that tab's response has not arrived. An id matching none of the three
     * cases leaves all indicators hidden and the adapter untouched.
     */
    protected void onTabChanged(RadioGroup group, int checkedId) {
        for (int i = 0; i < tabIndicators.size(); i++) {
            tabIndicators.get(i).setVisibility(View.INVISIBLE);
        }

        switch (checkedId) {
            case R.id.user_tab_fav:
                if (favSalon != null) {
                    // notifyDataSetChanged follows setCards so the ListView redraws with the new
                    // list.
                    salonAdapter.setCards(favSalon.getSalon());
                    salonAdapter.notifyDataSetChanged();
                } else {
                    salonAdapter.clearCards();
                }
                tabIndicators.get(0).setVisibility(View.VISIBLE);
                break;
            case R.id.user_tab_involve:
                if (involveSalon != null) {
                    salonAdapter.setCards(involveSalon.getSalon());
                    salonAdapter.notifyDataSetChanged();
                } else {
                    salonAdapter.clearCards();
                }
                tabIndicators.get(1).setVisibility(View.VISIBLE);
                break;
            case R.id.user_tab_author:
                if (authorSalon != null) {
                    salonAdapter.setCards(authorSalon.getSalon());
                    salonAdapter.notifyDataSetChanged();
                } else {
                    salonAdapter.clearCards();
                }
                tabIndicators.get(2).setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Copies the loaded profile into every header view; it expects userInfo and its inner user
     * info to be non-null and the gender string to parse as an int, since Integer.parseInt throws
     * NumberFormatException otherwise.
     */
    private void bindUserInfo() {

        String headImageUrl = userInfo.getUserInfo().getHead_img();

        nameText.setText(userInfo.getUserInfo().getName());//名字
        //性别
        int gender = Integer.parseInt(userInfo.getUserInfo().getGender());
        // Gender codes become a zero-based index into genderIcons: gender 2 gives index 1, gender
        // 1 gives index 0, and 0 or negative values also use index 0; gender must not exceed
        // genderIcons.length.
        genderIcon.setImageResource(LinglongConstants.genderIcons[gender>0? gender-1:0]);


        // An absolute http URL loads as given, and anything else is treated as a path, prefixed
        // with the image base URL and followed by a fixed query suffix. Both branches round the
        // image with RoundedCornerTransform and show me_head_big while loading or on error, and an
        // empty value sets that drawable directly.
        if (!TextUtils.isEmpty(headImageUrl)) {
            if(headImageUrl.startsWith("http")){
                // 头图的处理
                Glide.with(activity)
                        .load(headImageUrl)
                        .transform(new RoundedCornerTransform(Glide.get(activity).getBitmapPool(),
                                100,
                                AppUtils2.dpToPx(activity, 2.0F)))
                        .placeholder(R.drawable.me_head_big)
                        .error(R.drawable.me_head_big)
                        .into(headImage);
            }else{
                Glide.with(activity)
                        .load(AppUtils.getImageBaseUrl() + headImageUrl  + "?imageView2/1/w/160")
                        .transform(new RoundedCornerTransform(Glide.get(activity).getBitmapPool(),
                                100,
                                AppUtils2.dpToPx(activity, 2.0F)))
                        .placeholder(R.drawable.me_head_big)
                        .error(R.drawable.me_head_big)
                        .into(headImage);
            }

        } else {
            headImage.setImageResource(R.drawable.me_head_big);
        }
        // The same gender value is parsed again to pick the pronoun for every label: 1 uses 她, 2
        // uses 他, and anything else uses Ta. The radio buttons are addressed by child index 0 fav,
        // 1 involve, 2 author. In the Ta branch the followed and following titles keep whatever
        // text they already had.
        int  mGender   = Integer.parseInt(userInfo.getUserInfo().getGender()); //获取性别 1 女2男
        if (mGender==1){//她
            followedTitle.setText("关注她的");
            followingTitle.setText("她关注的");
            ((RadioButton)tabGroup.getChildAt(0)).setText("她收藏的 "+userInfo.getUserInfo().getFav_salon_num());
            ((RadioButton)tabGroup.getChildAt(1)).setText("她参与的 "+userInfo.getUserInfo().getInv_salon_num());
            ((RadioButton)tabGroup.getChildAt(2)).setText("她发起的 "+userInfo.getUserInfo().getPub_salon_num());

            authorTabText.setText("她发起的");
            involveTabText.setText("她参与的");
            favTabText.setText("她收藏的");
            activityText.setText("她的帖子");


        }else if(mGender==2){//他
            followedTitle.setText("关注他的");
            followingTitle.setText("他关注的");
            ((RadioButton)tabGroup.getChildAt(0)).setText("他收藏的 "+userInfo.getUserInfo().getFav_salon_num());
            ((RadioButton)tabGroup.getChildAt(1)).setText("他参与的 " + userInfo.getUserInfo().getInv_salon_num());
            ((RadioButton)tabGroup.getChildAt(2)).setText("他发起的 "+userInfo.getUserInfo().getPub_salon_num());

            authorTabText.setText("他发起的");
            involveTabText.setText("他参与的");
            favTabText.setText("他收藏的");
            activityText.setText("他的帖子");

        }else{
            ((RadioButton)tabGroup.getChildAt(0)).setText("Ta收藏的 "+userInfo.getUserInfo().getFav_salon_num());
            ((RadioButton)tabGroup.getChildAt(1)).setText("Ta参与的 " + userInfo.getUserInfo().getInv_salon_num());
            ((RadioButton)tabGroup.getChildAt(2)).setText("Ta发起的 "+userInfo.getUserInfo().getPub_salon_num());

            authorTabText.setText("Ta发起的");
            involveTabText.setText("Ta参与的");
            favTabText.setText("Ta收藏的");
            activityText.setText("Ta的帖子");
        }

       //描述
        if (TextUtils.isEmpty(userInfo.getUserInfo().getDescription())) {
            // Visibility is set in both branches because a refresh can turn an empty description
            // into a filled one or back.
            descriptionText.setVisibility(View.GONE);

        } else {
            descriptionText.setVisibility(View.VISIBLE);
            descriptionText.setText(userInfo.getUserInfo().getDescription());

        }

        // getFollowed feeds the followers number and getFollow the following number.
        int followed = userInfo.getFollowed();
        int following = userInfo.getFollow();
        hotCount.setText(String.valueOf(userInfo.getUserInfo().getHot_count()));
        followedCount.setText(String.valueOf(followed));

        favCount.setText(String.valueOf(userInfo.getUserInfo().getFav_count()));
        followingCount.setText(String.valueOf(following));

        likeCount.setText(String.valueOf(userInfo.getUserInfo().getUp_count()));

        //他的 他发起的  他参与的
        authorTabCount.setText(String.valueOf(userInfo.getUserInfo().getPub_salon_num()));
        favTabCount.setText(String.valueOf(userInfo.getUserInfo().getFav_salon_num()));
        involveTabCount.setText(String.valueOf(userInfo.getUserInfo().getInv_salon_num()));

        //发起活动
        activityTabCount.setText(String.valueOf(userInfo.getUserInfo().getPost_activity_num()));

        // 只显示第一个奖章
        if (userInfo.getMedals() != null && userInfo.getMedals().size()>0) {
            ImageLoader.loadThumbnail(activity, userInfo.getMedals().get(0).medal_surl, medalIcon);
        } else {
            medalIcon.setVisibility(View.GONE);
        }

        // The buttons are drawn from the server's relation code here, and from pendingRelation
        // after each successful change.
        updateRelationButtons(userInfo.getRelation());
    }

    //关注 已关注 互相关注//加黑名单 已加黑名单 拉黑
    private void updateRelationButtons(int relation) {
        // Restyles the friend and block buttons for a relation code. Codes 0, 2 and 8 share the
        // orange add-friend look with a grey block text; 1 and 3 switch to the lansekuai
        // background, white text and the addfriendsuccess icon and differ only in wording; 4 and
        // 12 keep the add-friend look but give the block text the huisekuai background and darker
        // text. Any other code leaves both buttons as they were.
        switch (relation) {
            case 0: // 正常
                friendButton.setBackgroundResource(R.drawable.chengsekuang);
                blockButtonText.setBackgroundResource(R.drawable.huisekuang);
                friendButtonText.setText("  加好友");
                friendButtonText.setTextColor(Color.parseColor("#f85208"));
                friendButtonText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.addfriend,0,0,0);
                blockButtonText.setText("拉黑");
                blockButtonText.setTextColor(Color.parseColor("#999999"));

                break;
            case 1:  // 关注
                friendButton.setBackgroundResource(R.drawable.lansekuai);
                blockButtonText.setBackgroundResource(R.drawable.huisekuang);
                friendButtonText.setText("  已关注");
                friendButtonText.setTextColor(Color.parseColor("#FFFFFF"));
                friendButtonText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.addfriendsuccess,0,0,0);
                blockButtonText.setText("拉黑");
                blockButtonText.setTextColor(Color.parseColor("#999999"));

                break;
            case 2: //被关注
                friendButton.setBackgroundResource(R.drawable.chengsekuang);
                blockButtonText.setBackgroundResource(R.drawable.huisekuang);
                friendButtonText.setText("  加好友");
                friendButtonText.setTextColor(Color.parseColor("#f85208"));
                friendButtonText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.addfriend,0,0,0);
                blockButtonText.setText("拉黑");
                blockButtonText.setTextColor(Color.parseColor("#999999"));
                break;
            case 3: // 互相关注
                friendButton.setBackgroundResource(R.drawable.lansekuai);
                blockButtonText.setBackgroundResource(R.drawable.huisekuang);
                friendButtonText.setText("  互相关注");
                friendButtonText.setTextColor(Color.parseColor("#FFFFFF"));
                friendButtonText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.addfriendsuccess,0,0,0);
                blockButtonText.setText("拉黑");
                blockButtonText.setTextColor(Color.parseColor("#999999"));
                break;
            case 8:// 被对方拉黑
                friendButton.setBackgroundResource(R.drawable.chengsekuang);
                blockButtonText.setBackgroundResource(R.drawable.huisekuang);
                friendButtonText.setText("  加好友");
                friendButtonText.setTextColor(Color.parseColor("#f85208"));
                friendButtonText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.addfriend,0,0,0);
                blockButtonText.setText("拉黑");
                blockButtonText.setTextColor(Color.parseColor("#999999"));
                break;
            case 4: // 已拉黑
                friendButton.setBackgroundResource(R.drawable.chengsekuang);
                friendButtonText.setText("  加好友");
                friendButtonText.setTextColor(Color.parseColor("#f85208"));
                friendButtonText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.addfriend,0,0,0);
                blockButtonText.setBackgroundResource(R.drawable.huisekuai);
                blockButtonText.setText("已拉黑");
                blockButtonText.setTextColor(Color.parseColor("#666666"));
                break;
            case 12: // 互相拉黑
                friendButton.setBackgroundResource(R.drawable.chengsekuang);
                blockButtonText.setBackgroundResource(R.drawable.huisekuai);
                friendButtonText.setText("  加好友");
                friendButtonText.setTextColor(Color.parseColor("#f85208"));
                friendButtonText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.addfriend,0,0,0);
                blockButtonText.setText("相互拉黑");
                blockButtonText.setTextColor(Color.parseColor("#666666"));
                break;
        }
    }

    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        if (userInfo == null || userInfo.getUserInfo() == null) {
            return;
        }
        // Parsed before the switch, so a non-numeric gender throws for every click routed here,
        // including chat and avatar.
        int  mGender  = Integer.parseInt(userInfo.getUserInfo().getGender()); //获取性别 1 女2男
        switch (v.getId()) {
            //聊天
            case R.id.tv_chat:
                openChat();
                break;
            case R.id.user_friend_btn:
                handleFriendClick();
                break;
            case R.id.user_block_btn_text:
                handleBlockClick();
                break;
            case R.id.user_head_img:
                openHeadImage();
                break;
            case R.id.user_followed:
                // The followers list uses friend type 2 and the following list type 1, each titled
                // with the gender pronoun as in bindUserInfo; each tap also records an analytics
                // event.
                String txt = "关注Ta的";
                if (mGender==1){//她
                    txt = "关注她的";
                }else if(mGender==2){//他
                    txt = "关注他的";
                }
                openFriendList(2,txt);
                com.umeng.analytics.MobclickAgent.onEvent(activity, "AttentionHimEvent");
                break;
            case R.id.user_following:
                 String txt1 = "Ta关注的";
                if (mGender==1){//她
                    txt1 = "她关注的";
                }else if(mGender==2){//他
                    txt1 = "他关注的";
                }
                openFriendList(1,txt1);
                com.umeng.analytics.MobclickAgent.onEvent(activity, "OtherAttentionEvent");
                break;
        }
    }

    /**
     * 打开聊天
     */
    private void openChat(){
        // There are three outcomes. An invalid local account goes to login. A valid account whose
        // chat session is not logged in starts a chat login with "linglong_" plus the own user id
        // and only shows a toast, so the user has to tap again once connected. Otherwise a chat
        // screen opens for "linglong_" plus the profiled user's id, with their raw avatar value
        // and name.
        if (userInfo!=null){
            Account account = Account.getAccount();
            if (Account.isValidAccount(account)) {
                if (!AccountManager.getInstance().isLoggedIn()) {
                    // 补救方案
                    AccountManager.getInstance().login("linglong_" + Account.getAccount().getUserid(), "CHAT_PASSWORD_PLACEHOLDER");
                    ToastUtils.showShort("聊天服务器未连接...");
                }else {

                    EMUserInfo  bean = new EMUserInfo();
                    bean.hxid= "linglong_"+userInfo.getUserInfo().getId();
                    bean.avatar= userInfo.getUserInfo().getHead_img();
                    bean.nickname= userInfo.getUserInfo().getName();
                    ChatFragment2 chatFragment = new ChatFragment2();
                    Bundle  bundle = new Bundle();
                    bundle.putSerializable("easeuser_model",bean);
                    chatFragment.setArguments(bundle);
                    navigateTo(chatFragment);
                }
            } else {
                navigateTo(new LoginActivity());
            }

        }


    }

    /**
     * Maps the current relation to an action and the relation expected afterwards. Codes 0 and 2
     * send action 1 at once, expecting 1 and 3 respectively. Codes 1 and 3 confirm before
     * unfollowing (action 2, expecting 0), and 4 confirms before following (action 1, expecting
     * 1). Codes 8 and 12 only show a notice, and offline taps do nothing.
     */
    private void handleFriendClick() {
        // 1.检查网络
        if(NetworkUtils.isNetworkConnected(activity)) {
            // 2. 当前关系
            int relation = userInfo.getRelation();
            // 初始化 动作
            relationAction = 0;

            // Because relationAction was just reset to 0, the check after the switch fires only
            // for branches that set an action directly. Dialog branches set it inside their button
            // callback, after this method has returned, and send the request themselves.
            switch (relation) {
                case 0: // 正常
                    pendingRelation = 1;
                    relationAction = 1;
                    com.umeng.analytics.MobclickAgent.onEvent(activity, "AddFriendEvent");
                    break;
                case 1:  // 关注
                case 3: // 互相关注
                    new AlertDialog.Builder(activity).setMessage("不再关注此用户?").setNegativeButton("取消", null)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    relationAction = 2;
                                    pendingRelation = 0;
                                    requestRelationChange(relationAction);
                                }
                            }).show();
                    com.umeng.analytics.MobclickAgent.onEvent(activity, "UnfollowingEvent");
                    break;
                case 2: // 被关注
                    pendingRelation = 3;
                    relationAction = 1;
                    com.umeng.analytics.MobclickAgent.onEvent(activity, "AddFriendEvent");
                    break;
                case 4: // 已拉黑
                    new AlertDialog.Builder(activity).setMessage("关注此用户?").setNegativeButton("取消", null)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    relationAction = 1;
                                    pendingRelation = 1;
                                    requestRelationChange(relationAction);
                                }
                            }).show();
                    com.umeng.analytics.MobclickAgent.onEvent(activity, "AddFriendEvent");
                    break;
                case 8: // 您被加入了对方的黑名单
                    new AlertDialog.Builder(activity).setMessage("由于该用户的设置你无法加其为好友").setNegativeButton("我知道了", null).show();
                    com.umeng.analytics.MobclickAgent.onEvent(activity, "AddFriendEvent");
                    break;
                case 12: //相互拉黑
                    new AlertDialog.Builder(activity).setMessage("由于该用户的设置你无法加其为好友").setNegativeButton("我知道了", null).show();
                    com.umeng.analytics.MobclickAgent.onEvent(activity, "AddFriendEvent");
                    break;
            }
            // For example, relation 2 arrives here with action 1 and pendingRelation 3, and after
            // success the friend button shows the mutual-follow state.
            if(relationAction != 0) {
                requestRelationChange(relationAction);
            }
        }
    }
    // 处理拉黑
    private void handleBlockClick() {
        // 1. 检查网络
        if (NetworkUtils.isNetworkConnected(activity)) {
            // 2. 当前关系
            int relation = userInfo.getRelation();
            // 3.初始化
            relationAction = 0;
            // Codes 0 to 3 confirm before blocking (action 3, expecting 4), and 4 and 12 confirm
            // before unblocking (action 4, expecting 0). Any other code sends nothing.
            switch (relation) {
                case 0: // 正常
                case 1: // 关注
                case 2: // 被关注
                case 3: // 互相关注
                    new AlertDialog.Builder(activity).setMessage("将此用户拉黑?").setNegativeButton("取消", null)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // 加黑名单初始动作
                                    relationAction = 3;
                                    pendingRelation = 4;
                                    requestRelationChange(relationAction);
                                }
                            }).show();
                    com.umeng.analytics.MobclickAgent.onEvent(activity, "BlockEvent");
                    break;
                case 4: // 已拉黑
                case 12: // 互相拉黑
                    new AlertDialog.Builder(activity).setMessage("将其移出黑名单?").setNegativeButton("取消", null)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    relationAction = 4;
                                    pendingRelation = 0;
                                    requestRelationChange(relationAction);
                                }
                            }).show();
                    com.umeng.analytics.MobclickAgent.onEvent(activity, "CancelblacklistEvent");
                    break;
                case 8: // 被对方拉黑
                    // Blocking back from code 8 needs no dialog; the check after the switch sends
                    // action 3 and expects the mutual-block code 12.
                    relationAction = 3;
                    pendingRelation = 12; //相互拉黑
                    com.umeng.analytics.MobclickAgent.onEvent(activity, "BlockEvent");

                    break;
            }
            if (relationAction != 0) {
                requestRelationChange(relationAction); // 关系改变
            }
        }
    }

    // 关系改变交给 UserApi
    private void requestRelationChange(final int action) {
        // Both relation buttons stay disabled until the server answers, so they cannot start an
        // overlapping request; both callbacks re-enable them.
        friendButton.setEnabled(false);
        blockButtonText.setEnabled(false);
        UserApi.setRelationship(String.valueOf(userId), String.valueOf(action), new IResponseCallback<Object>() {
            @Override
            public void onSuccess(Object object) {
                friendButton.setEnabled(true);
                blockButtonText.setEnabled(true);
                // The expected code becomes the local relation, so the next tap on either button
                // branches from the new state without reloading the profile.
                userInfo.setRelation(pendingRelation);
                Bundle bundle = new Bundle();
                bundle.putInt("relation", action);
                setFragmentResult(USER_RELATION_CHANGED, bundle);
                updateRelationButtons(pendingRelation);

                // 广播：更新用户
                Intent updateIntent = new Intent("ACTION_USER_UPDATE");
                updateIntent.putExtra("EXTRA_USER_ID", userId);
                LocalBroadcastManager.getInstance(LinglongApplication.getInstance()).sendBroadcast(updateIntent);
            }

            @Override
            public void onError(String message, int errorCode) {
                friendButton.setEnabled(true);
                blockButtonText.setEnabled(true);
                Toast.makeText(LinglongApplication.getInstance(), message == null ? "未设置成功" : message, Toast.LENGTH_SHORT).show();
            }
        });
    }


    // friendType 好友类型 用户ID  标题
    private void openFriendList(int friendType, String title) {

        // Opens the friend list for userId; onClick passes type 1 for following and 2 for
        // followers, plus the gendered title.
        FriendListFragment fragment = new FriendListFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("extra_friend_type", friendType);
        arguments.putInt(EXTRA_USER_ID, userId);
        arguments.putString("extra_user_title", title);
        fragment.setArguments(arguments);
        navigateTo(fragment);
    }

    /**
     * One shared callback handles every profile request, whether from the first load or from a
     * refresh.
     */
    private IResponseCallback<UserInfo> userInfoCallback = new IResponseCallback<UserInfo>() {
        @Override
        public void onSuccess(UserInfo object) {
            handleUserInfo(object);
        }

        public void handleUserInfo(UserInfo userInfo) {
            // The spinner stops and the field is replaced before the destroyed check, so a late
            // response still updates userInfo even when binding is skipped. isDestroyed exists
            // only from API 17, so older devices always bind when an activity is attached.
            refreshLayout.setRefreshing(false);
            UserProfileFragment.this.userInfo = userInfo;
            if (activity != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) {
                    return;
                } else {
                    bindUserInfo();
                }
            }
        }

        @Override
        public void onError(String message, int errorCode) {
            // A null or empty message falls back to a generic text, and the toast is skipped when
            // the fragment has no activity.
            refreshLayout.setRefreshing(false);
            if (TextUtils.isEmpty(message)) {
                message = "未知错误";
            }

            if (activity != null) {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Sends four independent requests whose responses can come back in any order. Only the profile
     * callback stops the refresh spinner, and salon types 1, 2 and 3 fill the fav, author and
     * involve caches.
     */
    private void loadUserInfo() {
        UserApi.getUserInfo(String.valueOf(userId), userInfoCallback);
        loadSalons(1);
        loadSalons(2);
        loadSalons(3);
    }

    /** Fetches the user's salons of one kind (1 favourite, 2 authored, 3 involved) for its tab and shows the checked tab again. */
    private void loadSalons(final int type) {
        // The arguments "1" and "20" are the same on every call, and each result replaces the
        // cached card as a whole.
        com.veldefen.linglong.api.SalonApi.getPersonalSalonList(String.valueOf(userId), String.valueOf(type), "1", "20", new IResponseCallback<BaseSalonCard>() {
            @Override
            public void onSuccess(BaseSalonCard card) {
                if (type == 1) {
                    favSalon = card;
                } else if (type == 2) {
                    authorSalon = card;
                } else {
                    involveSalon = card;
                }
                // Re-applies the checked tab, so the list updates when its own data arrives; a
                // response for another tab just reloads the visible tab's cards.
                onTabChanged(tabGroup, tabGroup.getCheckedRadioButtonId());
            }

            @Override
            public void onError(String message, int errorCode) {
            }
        });
    }

    /**
     * Opens the image viewer with the raw head_img value under "extra_url"; it is reached only
     * through onClick, which has already checked userInfo.
     */
    private void openHeadImage() {
        Intent intent = new Intent();
        intent.setClass(activity, ImageViewerActivity.class);
        intent.putExtra("extra_url", userInfo.getUserInfo().getHead_img());
        activity.startActivity(intent);
    }

    @Override
    public void onRefresh() {
        loadUserInfo();
    }
}
