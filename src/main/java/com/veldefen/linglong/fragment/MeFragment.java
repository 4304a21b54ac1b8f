/*
 * Shows the signed-in user's profile screen: a header with the profile, follow and block counts, a
 * medal, a draft count and shortcut rows, above a list of salon cards for one of three tabs. Six
 * asynchronous requests start together from refreshData (at view setup) and from onRefresh (on a
 * swipe or a broadcast). Each callback writes its own field, then updates the header or calls
 * showTabSalons, which shows the stored data for the checked tab. A local broadcast receiver is
 * registered during setup and removed in onDestroy, and it re-runs these requests when the
 * account, profile, drafts or salons change. Taps open other screens by posting
 * FragmentStartRequest events on EventBus, by base-class start helpers whose request codes come
 * back through onFragmentResult, or by starting activities.
 */
package com.veldefen.linglong.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.LinglongConstants;
import com.veldefen.linglong.R;
import com.veldefen.linglong.adapter.SalonCardAdapter2;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.SalonApi;
import com.veldefen.linglong.api.SalonDraftApi;
import com.veldefen.linglong.api.UmenApi;
import com.veldefen.linglong.api.UserApi;
import com.veldefen.linglong.app.AppsRecommendActivity;
import com.veldefen.linglong.app.ImageViewerActivity;
import com.veldefen.linglong.app.MedalH5Activity;
import com.veldefen.linglong.event.FragmentStartRequest;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.AppRecommend;
import com.veldefen.linglong.model.BaseSalonCard;
import com.veldefen.linglong.model.Medals;
import com.veldefen.linglong.model.Page;
import com.veldefen.linglong.model.UserInfo;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.ImageLoader;
import com.youzan.sdk.YouzanSDK;
import com.youzan.sdk.YouzanUser;
import com.youzan.sdk.http.engine.OnRegister;
import com.youzan.sdk.http.engine.QueryError;

import java.util.HashMap;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

/**
 * Serves as its own swipe-refresh listener and as the shared click listener for the header views
 * registered with this, dispatched by view id in onClick.
 */
public class MeFragment extends BaseFragment2 implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    private static final String TAG = MeFragment.class.getSimpleName();

    /**
     * Local broadcast action that makes the receiver reload only the profile; it is one of the six
     * actions registered in registerAccountReceiver.
     */
    public static final String ACTION_USER_UPDATE = "ACTION_USER_UPDATE";

    /**
     * Request codes sent with fragment starts; onFragmentResult matches them to decide what to
     * reload when that fragment returns.
     */
    public static final int REQUEST_CODE_EDIT_INFO = 1;
    public static final int REQUEST_CODE_FRIEND_LIST = 2;
    public static final String EXTRA_USER_ID = "EXTRA_USER_ID";

    /**
     * Type values sent to the personal salon list API. Each type is paired with its own callback,
     * and each callback fills its own stored card field.
     */
    private static final int REQUEST_SALON_LIST_MY_SALON = 2;
    private static final int REQUEST_SALON_LIST_FAV_SALON = 1;
    private static final int REQUEST_SALON_LIST_INVOLVE_SALON = 3;

    //views

    private SwipeRefreshLayout refreshLayout;
    private View dividerView;
    private TextView nameText;
    private TextView descriptionText;
    private TextView followingCountText;
    private TextView followedCountText;
    private TextView blockingCountText;
    private TextView blockedCountText;
    private TextView involveCountText;
    private TextView authorCountText;
    private TextView favTabCountText;
    private TextView activityCountText;
    private TextView hotCountText;
    private TextView likeCountText;
    private TextView favCountText;
    private TextView draftCountText;
    private TextView draftBadgeText;
    private ImageView headImage;
    private RadioGroup tabContainer;
    private SalonCardAdapter2 salonAdapter;
    private ImageView genderIcon;
    private ImageView medalIcon;
    private LinearLayout orderLayout;
    private View appRecommendLayout;

    //data
    private UserInfo userInfo;
    /**
     * Taken from the current account when the fragment object is created. It is replaced only when
     * an account-change broadcast arrives while a valid account exists.
     */
    private int userId = Account.getAccount().getUserid();
    /**
     * Latest loaded data per tab, null until that tab's first response. A first page replaces it
     * and the following page extends it.
     */
    private BaseSalonCard involveSalons;
    private BaseSalonCard authorSalons;
    private BaseSalonCard favSalons;
    /**
     * A single receiver serves all six registered actions and branches on the action string.
     */
    private BroadcastReceiver accountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_ACCOUNT_CHANGED".equals(intent.getAction())) {
                // An account change with no valid account is ignored, so the old profile and lists
                // stay on screen.
                if (Account.hasValidAccount()) {
                    // The new id must be stored before onRefresh, because the three salon list
                    // requests read userId.
                    userId = Account.getAccount().getUserid();
                    onRefresh();
                    // A nonzero invitation-code preference shows the shop order row. Here an unset
                    // preference reads as 1, so the row shows.
                    if( com.veldefen.linglong.utils.PrefsStore.getInt(activity, "pref_settings_invitation_code",1)!=0){
                        orderLayout.setVisibility(View.VISIBLE);
                    } else {
                        orderLayout.setVisibility(View.GONE);
                    }
                }
            } else if (ACTION_USER_UPDATE.equals(intent.getAction())) {
                requestUserInfo();
            } else if ("ACTION_UPDATE_DRAFT_COUNT".equals(intent.getAction())) {
                requestDraftCount();
            } else if ("ACTION_SALON_CREATE_UPDATE".equals(intent.getAction())
                    || "ACTION_SALON_DELETED".equals(intent.getAction())
                    || "ACTION_SALON_FAV_CHANGED".equals(intent.getAction())) {
                // Salon creation, deletion and favourite changes affect both the tab counts in the
                // profile and the lists, so everything is reloaded.
                onRefresh();
            }
        }
    };

    /**
     * The fragment is created with an empty argument bundle; nothing is read from it here.
     */
    public static MeFragment newInstance() {
        Bundle args = new Bundle();
        MeFragment fragment = new MeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_me_layout;
    }

    /**
     * Finds every header view, attaches listeners, registers the broadcast receiver and starts the
     * first load. refreshData runs last because its callbacks write to refreshLayout, the adapter
     * and the header views found above.
     */
    @Override
    protected void initViews(View rootView) {
        super.initViews(rootView);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.list_wrapper);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorScheme(R.color.linglong_vi_color);
        ListView meListView = (ListView)rootView.findViewById(R.id.me_detail_list);
        initTitleBar();
        AbsListView.LayoutParams listlayoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // The header is inflated with no parent and then given AbsListView layout params, the
        // params type a ListView header view uses.
        RelativeLayout header = (RelativeLayout)activity.getLayoutInflater().inflate(R.layout.me_list_header, null);
        header.setLayoutParams(listlayoutParams);
        meListView.addHeaderView(header);
        // The adapter field is assigned inline here. showTabSalons later fills it from whichever
        // card matches the checked tab.
        meListView.setAdapter(salonAdapter = new SalonCardAdapter2(activity, false));
        dividerView = header.findViewById(R.id.v_line);
        orderLayout = (LinearLayout)header.findViewById(R.id.me_order);
        // Here an unset invitation-code preference reads as 0, so the order row stays hidden until
        // the preference is set nonzero.
        if( com.veldefen.linglong.utils.PrefsStore.getInt("pref_settings_invitation_code",0)==0){
            orderLayout.setVisibility(View.GONE);
        }else {
            orderLayout.setVisibility(View.VISIBLE);
        }
        orderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens on tap until the profile has loaded, since every field sent
                // below comes from userInfo.
                if(userInfo!=null){
                    // The shop page opens first. The SDK user registration built from the profile
                    // fields below then runs asynchronously.
                    openShowcase();

                    YouzanUser youzanUser = new YouzanUser();
                    youzanUser.setUserId(String.valueOf(userInfo.getUserInfo().getId()));                   //用户id
                    youzanUser.setAvatar(userInfo.getUserInfo().getHead_img()); //用户头像
                    // An empty gender is left unset; any other gender must be a numeric string.
                    if (!TextUtils.isEmpty(userInfo.getUserInfo().getGender()))
                        youzanUser.setGender(Integer.parseInt(userInfo.getUserInfo().getGender()));                 //用户性别
                    youzanUser.setNickName(userInfo.getUserInfo().getTag_name());                 //用户昵称
                    youzanUser.setTelephone(userInfo.getUserInfo().getPhone());

                    youzanUser.setUserName(userInfo.getUserInfo().getName());        //姓名

                    // The registration result is only reported: a failure shows the SDK's message
                    // with a fixed suffix, and a success is only logged.
                    YouzanSDK.asyncRegisterUser(youzanUser, new OnRegister() {

                        @Override
                        public void onFailed(QueryError error) {
                            Toast.makeText(LinglongApplication.getInstance(), error.getMsg()+"链接有赞页面失败",
                                    Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onSuccess() {

                            AppUtils.logDebug(TAG,"链接成功了");

                        }
                    });
                }
            }
        });

        nameText = (TextView) header.findViewById(R.id.tv_name);
        genderIcon = (ImageView) header.findViewById(R.id.iv_gender);

        headImage = (ImageView) header.findViewById(R.id.me_head_img);
        headImage.setOnClickListener(this);
        ((ImageView) header.findViewById(R.id.me_edit_btn)).setOnClickListener(this);
        ((RelativeLayout) header.findViewById(R.id.me_edit_btn1)).setOnClickListener(this);
        descriptionText = (TextView) header.findViewById(R.id.me_description);
        followedCountText = (TextView) header.findViewById(R.id.me_followed_number);
        header.findViewById(R.id.me_followed).setOnClickListener(this);
        followingCountText = (TextView) header.findViewById(R.id.me_following_number);
        header.findViewById(R.id.me_following).setOnClickListener(this);
        blockedCountText = (TextView) header.findViewById(R.id.me_blocked_number);
        header.findViewById(R.id.me_blocked).setOnClickListener(this);
        blockingCountText = (TextView) header.findViewById(R.id.me_blocking_number);
        header.findViewById(R.id.me_blocking).setOnClickListener(this);
        authorCountText = (TextView) header.findViewById(R.id.me_tab_author1_count);
        favTabCountText = (TextView) header.findViewById(R.id.me_tab_fav1_count);
        involveCountText = (TextView) header.findViewById(R.id.me_tab_involve1_count);

        activityCountText = (TextView) header.findViewById(R.id.me_tab_activity_count);
        medalIcon = (ImageView) header.findViewById(R.id.iv_medal);
        medalIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap is ignored until the profile has loaded, because the page parameters
                // need the token and the first medal's id.
                if (userInfo == null) {
                    return;
                }
                HashMap<String, String> parms = new HashMap<String, String>();
                Account account = Account.getAccount();
                parms.put("token", account.getToken());
                parms.put("id",""+ userInfo.getMedals().get(0).medal_id);
                parms.put("p", "android");

                // openMedalH5 turns these three entries into the query string of the page URL.
                openMedalH5(LinglongConstants.JOIN_ALWAYS_URL, parms);
            }
        });
        header.findViewById(R.id.me_tab_activity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other tab rows, this screen is started by posting
                // FragmentStartRequest directly, with the user id and a title in its arguments.
                MyPostListFragment myPostListFragment =  new MyPostListFragment();
                Bundle bundle = new Bundle();
                bundle.putInt(EXTRA_USER_ID, userId);
                bundle.putString("me_tab_activity","我的帖子");
                myPostListFragment.setArguments(bundle);
                EventBus.getDefault().post(new FragmentStartRequest(myPostListFragment));
            }
        });
        header.findViewById(R.id.me_tab_fav1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // postStartEvent passes no request code, so returning from this screen reaches
                // none of the branches in onFragmentResult.
                postStartEvent(new FavoriteSalonFragment());
            }
        });
        header.findViewById(R.id.me_tab_involve1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postStartEvent(new DraftListFragment2());
            }
        });
        header.findViewById(R.id.me_tab_author1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postStartEvent(new CreatedSalonFragment());
            }
        });
        //草稿箱入口
        View draftEntryContainer = header.findViewById(R.id.draft_entry_container1);
        // The draft entry is shown unconditionally. Its count text is filled by
        // draftCountCallback.
        draftEntryContainer.setVisibility(View.VISIBLE);
        draftEntryContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tracking event is sent through UmenApi with the stored "duiuuid" preference
                // (empty when unset) before the draft list opens.
                UmenApi.getUmenBuriedPointInfo(com.veldefen.linglong.utils.PrefsStore.getString(LinglongApplication.getInstance(),"duiuuid",""),"LSMineViewController","GoToDraftPage",String.valueOf(v.getId()),"0");

                // The draft count here is refreshed by the ACTION_UPDATE_DRAFT_COUNT broadcast or
                // by a draft-list result in onFragmentResult.
                EventBus.getDefault().post(new FragmentStartRequest(new DraftListFragment()));
            }
        });
        TextView draftText = (TextView) header.findViewById(R.id.draft_entry_text1);
        draftText.setVisibility(View.VISIBLE);
        draftCountText=(TextView)header.findViewById(R.id.draft_entry_count1);


        tabContainer = (RadioGroup) header.findViewById(R.id.me_tab_container);
        // The tab is checked before the listener is attached, so this first check does not call
        // showTabSalons. The list fills when the salon callbacks call it.
        tabContainer.check(R.id.me_tab_fav);
        tabContainer.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                showTabSalons();
            }
        });


        hotCountText = (TextView) header.findViewById(R.id.user_hot_count);
        favCountText = (TextView) header.findViewById(R.id.user_fav_count);
        likeCountText = (TextView) header.findViewById(R.id.user_like_count);
        dividerView.setVisibility(View.VISIBLE);
        // Whether this row is shown is decided later by appRecommendCallback, from the app list
        // response.
        appRecommendLayout = header.findViewById(R.id.ll_app_recommend);
        appRecommendLayout.setOnClickListener(this);

        // The receiver is registered before the first load starts, so broadcasts sent while
        // loading still trigger reloads.
        registerAccountReceiver();
        refreshData();
    }

    /**
     * Runs the same six requests as onRefresh and also shows the spinner. Each request completes
     * on its own, and the user-info callbacks and each salon callback turn the spinner off, so
     * whichever of them finishes first hides it.
     */
    private void refreshData() {
        // Posted to the view's message queue so the spinner is turned on after initViews returns,
        // not during view setup.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });
        requestUserInfo();
        requestAppList();
        requestDraftCount();
        // Each list asks for page 1 with 20 items. In the callbacks a page-1 response replaces the
        // stored card for that tab.
        requestSalonList(userId, REQUEST_SALON_LIST_MY_SALON, 1, 20, authorSalonCallback);
        requestSalonList(userId, REQUEST_SALON_LIST_FAV_SALON, 1, 20, favSalonCallback);
        requestSalonList(userId, REQUEST_SALON_LIST_INVOLVE_SALON, 1, 20, involveSalonCallback);
    }

    /**
     * Each call registers the same receiver under another filter. The single unregisterReceiver
     * call in onDestroy removes all of these registrations.
     */
    private void registerAccountReceiver() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(LinglongApplication.getInstance());
        manager.registerReceiver(accountReceiver, new IntentFilter("ACTION_ACCOUNT_CHANGED"));
        manager.registerReceiver(accountReceiver, new IntentFilter("ACTION_SALON_CREATE_UPDATE"));
        manager.registerReceiver(accountReceiver, new IntentFilter(ACTION_USER_UPDATE));
        manager.registerReceiver(accountReceiver, new IntentFilter("ACTION_SALON_DELETED"));
        manager.registerReceiver(accountReceiver, new IntentFilter("ACTION_SALON_FAV_CHANGED"));
        manager.registerReceiver(accountReceiver, new IntentFilter("ACTION_UPDATE_DRAFT_COUNT"));
    }

    /**
     * Hides the title bar's left button, opens SettingsFragment from the settings button after a
     * tracking event, and sets a fixed title.
     */
    private void initTitleBar() {
        final View titlebarView = getView().findViewById(R.id.titlebar_me_titlebar);
        ImageView leftBtn = (ImageView) titlebarView.findViewById(R.id.titlebar_left_img_btn);
        leftBtn.setVisibility(View.GONE);
        titlebarView.findViewById(R.id.titlebar_me_settings_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UmenApi.getUmenBuriedPointInfo(com.veldefen.linglong.utils.PrefsStore.getString(LinglongApplication.getInstance(),"duiuuid",""),"LSMineViewController","showSettingInfo",String.valueOf(v.getId()),"0");

                EventBus.getDefault().post(new FragmentStartRequest(new SettingsFragment()));
            }
        });
        TextView titleText = (TextView) titlebarView.findViewById(R.id.titlebar_title_name);
        titleText.setText("个人资料");
    }

    /**
     * Opens a BrowserFragment, passing a fixed shop URL under "signurl" and the loaded profile
     * object under "userInfo".
     */
    private void openShowcase() {

        BrowserFragment browserFragment = new BrowserFragment();
        Bundle bundle = new Bundle();
        bundle.putString("signurl", "https://h5.koudaitong.com/v2/showcase/usercenter?alias=YOUR_SHOP_ALIAS");
        bundle.putSerializable("userInfo", userInfo);
        browserFragment.setArguments(bundle);
        postStartEvent(browserFragment);
    }

    /**
     * For example, the URL U with params {p: android} builds "U?p=android&", and the trailing "&"
     * is cut to give "U?p=android". Keys follow HashMap iteration order, not insertion order, and
     * values are appended as they are. An empty map leaves just "U?".
     */
    private void openMedalH5(String forwardUrl, HashMap<String, String> parms) {
        StringBuilder builder = new StringBuilder();
        builder.append(forwardUrl).append("?");
        Set<String> set = parms.keySet();
        for (String key : set) {
            builder.append(key).append("=").append(parms.get(key)).append("&");
        }
        String h5url = builder.toString();
        if (h5url.endsWith("&")) {
            h5url = h5url.substring(0, h5url.length() - 1);
        }
        Intent intent = new Intent();
        intent.setClass(LinglongApplication.getInstance(), MedalH5Activity.class);
        intent.putExtra(MedalH5Activity.EXTRA_HTML5_URL, h5url);
        startActivity(intent);
        // The slide transition is set right after startActivity so it applies to this launch.
        activity.overridePendingTransition(R.anim.fragment_slide_in_bottom, R.anim.fragment_slide_out_top);
    }

    /**
     * Every argument is sent as a string. The type values 1, 2 and 3 select favourite, authored
     * and involved salons.
     */
    private void requestSalonList(int userId, int type, int page, int num, IResponseCallback callback) {
        // The callback the caller passes decides which stored card field receives the response.
        SalonApi.getPersonalSalonList(String.valueOf(userId), String.valueOf(type), String.valueOf(page), String.valueOf(num), callback);
    }

    /** Gives the list the salons of the checked tab: favourite, involved or authored, in the group's order. */
    private void showTabSalons() {
        // Works from the checked button's position in the group rather than its id. Any index
        // other than 0 or 1, including -1 when nothing is found, falls through to the authored
        // list.
        int tab = tabContainer.indexOfChild(tabContainer.findViewById(tabContainer.getCheckedRadioButtonId()));
        BaseSalonCard card = tab == 0 ? favSalons : tab == 1 ? involveSalons : authorSalons;
        // A tab whose data has not loaded shows an empty list instead of the previous tab's cards.
        if (card == null) {
            salonAdapter.clearCards();
        } else {
            salonAdapter.setCards(card.getSalon());
            salonAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Fills the header from userInfo, so userInfo must be set first; handleUserInfo stores the
     * response just before calling this.
     */
    private void bindUserInfo() {
        if (TextUtils.isEmpty(userInfo.getUserInfo().getDescription())) {
            descriptionText.setVisibility(View.GONE);
        } else {
            descriptionText.setVisibility(View.VISIBLE);
            descriptionText.setText(userInfo.getUserInfo().getDescription());
        }
        followedCountText.setText(String.valueOf(userInfo.getFollowed()));
        followingCountText.setText(String.valueOf(userInfo.getFollow()));
        blockedCountText.setText(String.valueOf(userInfo.getBlocked()));
        blockingCountText.setText(String.valueOf(userInfo.getBlock()));
        nameText.setText(userInfo.getUserInfo().getName());
        // Gender 0 is treated as 1 before indexing the icon array. "0" and "1" both give index 0,
        // and "2" gives index 1.
        int gender = Integer.parseInt(userInfo.getUserInfo().getGender());
        if (gender == 0) {
            gender = 1;
        }
        genderIcon.setImageResource(LinglongConstants.genderIcons[gender - 1]);

        String headImageUrl = userInfo.getUserInfo().getHead_img();
        if (!TextUtils.isEmpty(headImageUrl)) {
            // A relative path gets the image base URL in front and a fixed resize suffix after it.
            // Values beginning with "http", which includes "https", are used as they are.
            if (!headImageUrl.startsWith("http")) {
                headImageUrl = AppUtils.getImageBaseUrl() + headImageUrl + "?imageView2/1/w/160";
            }
            // Glide shows the default head drawable until the remote image loads. An empty URL
            // shows the drawable directly.
            com.bumptech.glide.Glide.with(activity).load(headImageUrl).placeholder(R.drawable.me_head_big).into(headImage);
        } else {
            headImage.setImageResource(R.drawable.me_head_big);
        }
        hotCountText.setText(String.valueOf(userInfo.getUserInfo().getHot_count()));
        favCountText.setText(String.valueOf(userInfo.getUserInfo().getFav_count()));
        likeCountText.setText(String.valueOf(userInfo.getUserInfo().getUp_count()));
        ((RadioButton) tabContainer.getChildAt(0)).setText("我收藏的 " + userInfo.getUserInfo().getFav_salon_num());
        ((RadioButton) tabContainer.getChildAt(1)).setText("我参与的 " + userInfo.getUserInfo().getInv_salon_num());
        ((RadioButton) tabContainer.getChildAt(2)).setText("我发起的 " + userInfo.getUserInfo().getPub_salon_num());
        // The same three salon counts label the radio tabs above and also fill the header's tab
        // counters here.
        involveCountText.setText(String.valueOf(userInfo.getUserInfo().getInv_salon_num()));
        authorCountText.setText(String.valueOf(userInfo.getUserInfo().getPub_salon_num()));
        favTabCountText.setText(String.valueOf(userInfo.getUserInfo().getFav_salon_num()));
        activityCountText.setText(String.valueOf(userInfo.getUserInfo().getPost_activity_num()));

        // The icon shows the first medal's thumbnail. It is hidden when the medal list is null or
        // empty.
        if(userInfo.getMedals()!=null && userInfo.getMedals().size() > 0) {
            medalIcon.setVisibility(View.VISIBLE);
            ImageLoader.loadThumbnail(activity, userInfo.getMedals().get(0).medal_surl, medalIcon);
        }else{
            medalIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Both edit buttons open the edit screen and send the same tracking events. Each friend-list
     * entry sends its own tracking event and opens the list with its own type code.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.me_head_img:
                openHeadImage();
                break;
            case R.id.me_edit_btn:
                openEditInfo();
                UmenApi.getUmenBuriedPointInfo(com.veldefen.linglong.utils.PrefsStore.getString(LinglongApplication.getInstance(),"duiuuid",""),"LSMineViewController","EditMyInfoEvent",String.valueOf(v.getId()),"0");
                com.umeng.analytics.MobclickAgent.onEvent(activity,"EditMyInfoEvent");
                break;
                case R.id.me_edit_btn1:
                    openEditInfo();
                UmenApi.getUmenBuriedPointInfo(com.veldefen.linglong.utils.PrefsStore.getString(LinglongApplication.getInstance(),"duiuuid",""),"LSMineViewController","EditMyInfoEvent",String.valueOf(v.getId()),"0");
                com.umeng.analytics.MobclickAgent.onEvent(activity,"EditMyInfoEvent");
                    break;
            case R.id.me_followed:
                UmenApi.getUmenBuriedPointInfo(com.veldefen.linglong.utils.PrefsStore.getString(LinglongApplication.getInstance(),"duiuuid",""),"LSMineViewController","MyFollowersEvent",String.valueOf(v.getId()),"0");
                openFriendList(2, "关注我的");
                com.umeng.analytics.MobclickAgent.onEvent(activity,"MyFollowersEvent");
                break;
            case R.id.me_following:
                UmenApi.getUmenBuriedPointInfo(com.veldefen.linglong.utils.PrefsStore.getString(LinglongApplication.getInstance(),"duiuuid",""),"LSMineViewController","FollowingsEvent",String.valueOf(v.getId()),"0");
                openFriendList(1, "我关注的");
                com.umeng.analytics.MobclickAgent.onEvent(activity,"FollowingsEvent");
                break;
            case R.id.me_blocked:
                UmenApi.getUmenBuriedPointInfo(com.veldefen.linglong.utils.PrefsStore.getString(LinglongApplication.getInstance(),"duiuuid",""),"LSMineViewController","WhoBlacklistmeEvent",String.valueOf(v.getId()),"0");
                openFriendList(4, "拉黑我的");
                com.umeng.analytics.MobclickAgent.onEvent(activity,"WhoBlacklistmeEvent");
                break;
            case R.id.me_blocking:
                UmenApi.getUmenBuriedPointInfo(com.veldefen.linglong.utils.PrefsStore.getString(LinglongApplication.getInstance(),"duiuuid",""),"LSMineViewController","MyBlacklistEvent",String.valueOf(v.getId()),"0");
                openFriendList(3, "我拉黑的");
                com.umeng.analytics.MobclickAgent.onEvent(activity,"MyBlacklistEvent");
                break;
            case R.id.ll_app_recommend:
                openAppsRecommend();
                break;
        }
    }

    private void openAppsRecommend() {
        startActivity(new Intent(activity, AppsRecommendActivity.class));
    }

    private void openHeadImage() {
        if (null != userInfo && null != userInfo.getUserInfo()) {
            Intent intent = new Intent();
            intent.setClass(activity, ImageViewerActivity.class);
            intent.putExtra("extra_url", userInfo.getUserInfo().getHead_img());
            activity.startActivity(intent);
        }
    }

    /**
     * The user id argument is always 0. The fragment is started with REQUEST_CODE_FRIEND_LIST, so
     * the profile counts reload when it returns.
     */
    private void openFriendList(int type, String title) {
        FriendListFragment fragment = new FriendListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("extra_friend_type", type);
        bundle.putInt("extra_user_id", 0);
        bundle.putString("extra_user_title", title);
        fragment.setArguments(bundle);
        postStartEventWithCode(fragment, REQUEST_CODE_FRIEND_LIST);
    }

    private void openEditInfo() {
        // Started with REQUEST_CODE_EDIT_INFO, so a RESULT_OK return reloads the profile with the
        // spinner showing.
        postStartEventWithCode(new EditAccountInfoFragment(), REQUEST_CODE_EDIT_INFO);
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
        super.onFragmentResult(requestCode, resultCode, data);
        // An edit reloads the header only when it was confirmed, and shows the spinner while it
        // does.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_EDIT_INFO) {
            refreshLayout.setRefreshing(true);
            requestUserInfo();
        } else if (REQUEST_CODE_FRIEND_LIST == requestCode) {
            requestUserInfo();
        }else if (resultCode == Activity.RESULT_OK && requestCode == DraftListFragment.REQUEST_CODE_DRAFT_LIST) {
            requestDraftCount();
        }
    }

    private void requestUserInfo() {
        // Only starts the request. The result goes to userInfoCallback, which stores it and binds
        // the header.
        UserApi.getMyInfo(userInfoCallback);
    }

    private void requestDraftCount() {
        SalonDraftApi.getCount(draftCountCallback);
    }

    private void requestAppList() {
        UserApi.getAppList(appRecommendCallback);
    }

    /**
     * On error only the spinner stops, and the previously stored authored card stays in place.
     */
    private IResponseCallback<BaseSalonCard> authorSalonCallback = new IResponseCallback<BaseSalonCard>() {
        @Override
        public void onSuccess(BaseSalonCard response) {

            handleSalonPage(response);
        }

        @Override
        public void onError(String result, int errorType) {
            refreshLayout.setRefreshing(false);
        }

        public void handleSalonPage(BaseSalonCard response) {
            refreshLayout.setRefreshing(false);
            Page page = null;
            if (authorSalons == null) {
                page = null;
            } else {
                page = authorSalons.getPage();
            }
            // The expected next page is the stored current page plus one, or 2 when nothing is
            // stored. With page 1 stored, a response for page 2 is appended, a page-1 response
            // replaces the card, and page 3 is dropped, though the list is still redrawn.
            int parsePage = 1;
            if (page == null) {
                parsePage = 1;
            } else {
                parsePage = page.getCurrent_page();
            }
            // append when the next page arrives, replace when a first page arrives
            parsePage++;
            if (parsePage == response.getPage().getCurrent_page()) {
                authorSalons.getSalon().addAll(response.getSalon());
                authorSalons.setPage(response.getPage());
            } else if (response.getPage().getCurrent_page() == 1) {
                authorSalons = response;
            }
            // Redraws whichever tab is checked, which may be a tab other than the one this
            // response belongs to.
            showTabSalons();
        }
    };

    /**
     * Applies the same paging rules as authorSalonCallback, here to the favourite card.
     */
    private IResponseCallback<BaseSalonCard> favSalonCallback = new IResponseCallback<BaseSalonCard>() {
        @Override
        public void onSuccess(BaseSalonCard response) {
            handleSalonPage(response);
        }

        @Override
        public void onError(String result, int errorType) {
            refreshLayout.setRefreshing(false);
        }

        public void handleSalonPage(BaseSalonCard response) {
            refreshLayout.setRefreshing(false);
            Page page = null;
            if (favSalons == null) {
                page = null;
            } else {
                page = favSalons.getPage();
            }
            int parsePage = 1;
            if (page == null) {
                parsePage = 1;
            } else {
                parsePage = page.getCurrent_page();
            }

            parsePage++;
            if (parsePage == response.getPage().getCurrent_page()) {
                favSalons.getSalon().addAll(response.getSalon());
                favSalons.setPage(response.getPage());
            } else if (response.getPage().getCurrent_page() == 1) {
                favSalons = response;
            }
            showTabSalons();
        }
    };

    /**
     * Applies the same paging rules as authorSalonCallback, here to the involved card.
     */
    private IResponseCallback<BaseSalonCard> involveSalonCallback = new IResponseCallback<BaseSalonCard>() {
        @Override
        public void onSuccess(BaseSalonCard response) {
            handleSalonPage(response);
        }

        @Override
        public void onError(String result, int errorType) {
            refreshLayout.setRefreshing(false);
        }

        public void handleSalonPage(BaseSalonCard response) {
            refreshLayout.setRefreshing(false);
            Page page = null;
            if (involveSalons == null) {
                page = null;
            } else {
                page = involveSalons.getPage();
            }
            int parsePage = 1;
            if (page == null) {
                parsePage = 1;
            } else {
                parsePage = page.getCurrent_page();
            }
            parsePage++;
            if (parsePage == response.getPage().getCurrent_page()) {
                involveSalons.getSalon().addAll(response.getSalon());
                involveSalons.setPage(response.getPage());
            } else if (response.getPage().getCurrent_page() == 1) {
                involveSalons = response;
            }
            showTabSalons();
        }
    };

    /**
     * Errors are ignored, so the last draft count shown stays as it is.
     */
    public IResponseCallback<Integer> draftCountCallback = new IResponseCallback<Integer>() {
        @Override
        public void onSuccess(Integer response) {
            handleDraftCount(response);
        }

        @Override
        public void onError(String result, int errorType) {

        }

        public void handleDraftCount(Integer draftCount) {
            // The count is applied only while a valid account exists.
            if (Account.hasValidAccount()) {
                if (null != draftBadgeText){
                    // For example, 5 shows "5" and 150 shows "N", since anything above 99 becomes
                    // "N". Zero or a negative count hides the view.
                    if (draftCount > 0) {
                        draftBadgeText.setText(String.valueOf(draftCount > 99 ? "N" : draftCount));
                        draftBadgeText.setVisibility(View.VISIBLE);
                    } else {
                        draftBadgeText.setVisibility(View.GONE);
                    }
                }
                if (draftCount > 0){
                    draftCountText.setText(String.valueOf(draftCount > 99 ? "N" : draftCount));
                    draftCountText.setVisibility(View.VISIBLE);
                } else {
                    draftCountText.setVisibility(View.GONE);
                }
            }

        }
    };

    /**
     * The recommend row shows only when the response has a non-empty app list. A null response, a
     * null or empty list, or an error hides it.
     */
    public IResponseCallback<AppRecommend> appRecommendCallback = new IResponseCallback<AppRecommend>() {
        @Override
        public void onSuccess(AppRecommend response) {
            handleAppRecommend(response);
        }

        @Override
        public void onError(String result, int errorType) {
            AppUtils.logDebug(TAG,"应用推荐访问错误－－结果"+result);
            appRecommendLayout.setVisibility(View.GONE);
        }

        public void handleAppRecommend(AppRecommend appRecommend) {
            if (null != appRecommend && appRecommend.apps != null && appRecommend.apps.size() > 0) {
                appRecommendLayout.setVisibility(View.VISIBLE);
            } else {
                appRecommendLayout.setVisibility(View.GONE);
            }
        }
    };

    private IResponseCallback<UserInfo> userInfoCallback = new IResponseCallback<UserInfo>() {
        @Override
        public void onSuccess(UserInfo response) {
            handleUserInfo(response);
        }

        @Override
        public void onError(String result, int errorType) {
            refreshLayout.setRefreshing(false);
            // An empty error text is replaced by a fixed fallback message. The toast is skipped
            // when the activity is null.
            if (TextUtils.isEmpty(result)) {
                result = "未知错误";
            }
            if(activity != null) {
                Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
            }
        }

        public void handleUserInfo(UserInfo response) {
            refreshLayout.setRefreshing(false);
            userInfo = response;
            // The profile is copied into the account only if the account holds none yet and is
            // valid, so later loads do not overwrite it.
            if (Account.getAccount().getInfo() == null && Account.hasValidAccount()) {
                Account.getAccount().setInfo(userInfo.getUserInfo());
            }
            if(activity != null) {
                // Activity.isDestroyed exists only from API 17, so older versions bind whenever
                // the activity is non-null.
                if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !activity.isDestroyed()) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 )){
                    bindUserInfo();
                }
            }
        }
    };

    /**
     * Called by the swipe gesture and by the broadcast receiver. It does not turn on the spinner,
     * unlike refreshData.
     */
    @Override
    public void onRefresh() {
        requestUserInfo();
        requestAppList();
        requestDraftCount();
        requestSalonList(userId, REQUEST_SALON_LIST_MY_SALON, 1, 20, authorSalonCallback);
        requestSalonList(userId, REQUEST_SALON_LIST_FAV_SALON, 1, 20, favSalonCallback);
        requestSalonList(userId, REQUEST_SALON_LIST_INVOLVE_SALON, 1, 20, involveSalonCallback);
    }

    @Override
    public void onDestroy() {
        // Unregistering here pairs with the registration done in initViews. It removes this
        // receiver from all six action filters.
        super.onDestroy();
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(LinglongApplication.getInstance());
        manager.unregisterReceiver(accountReceiver);
    }
}
