/*
 * Shows the signed-in user's profile page: a header with counts, avatar, medal and entry points
 * sits above a list of salon cards, and a swipe-down refresh reloads everything. On lazy init and
 * on each refresh it fires six independent requests: user info, recommended apps, draft count and
 * three salon lists of types 1, 2 and 3. Their callbacks write into shared fields and header
 * views, and the salon callbacks cache one card per type, so switching tabs only rebinds the
 * adapter. Local broadcasts, registered in initView and removed in onDestroy, refetch user info or
 * the draft count when other screens change them. initView must run before any callback, because
 * the callbacks write to views it looks up.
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
import com.veldefen.linglong.utils.PrefsStore;
import com.veldefen.linglong.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

/**
 * Acts as its own refresh listener and as the shared click handler for the header's avatar, edit,
 * follow, block and app-recommend views; the other header views get anonymous listeners.
 */
public class ProfileFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private static final String TAG = ProfileFragment.class.getSimpleName();
    /**
     * Creates the fragment with an empty argument bundle; nothing in this class reads the
     * arguments back.
     */
    public static ProfileFragment newInstance() {
        Bundle bundle = new Bundle();
        ProfileFragment fragment = new ProfileFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private TextView hotCount;
    private TextView likeCount;
    private TextView favCount;
    private SwipeRefreshLayout refreshLayout;
    private ImageView headImage;
    private ImageView genderImage;
    private TextView description;
    private TextView followingCount;
    private TextView followedCount;
    private TextView blockingCount;
    private TextView blockedCount;
    private TextView nameText;
    private TextView authorCount;
    private TextView favSalonCount;
    private TextView draftCount;
    private TextView involveCount;
    private TextView activityCount;
    /**
     * Shop entry, shown or hidden according to the invitation-code preference.
     */
    private LinearLayout orderContainer;
    private View divider;

    /**
     * Optional badge for the draft count; handleDraftCount skips it while it is null.
     */
    private TextView unreadBadge;
    /**
     * Last user-info response. It is null until the first response arrives, which is why the medal
     * and avatar clicks check it.
     */
    private UserInfo userInfo;

    /**
     * Cached results for salon types 1, 2 and 3, each built up by its own callback. Each stays
     * null until that type's first page arrives, and showTabSalons clears the list when the chosen
     * card is still null.
     */
    private BaseSalonCard salonCard1;
    private BaseSalonCard salonCard2;
    private BaseSalonCard salonCard3;
    private RadioGroup tabGroup;
    private SalonCardAdapter2 salonAdapter;

    /**
     * Request codes passed with the started fragments so that onFragmentResult can tell which
     * screen returned.
     */
    public static final int REQUEST_CODE_EDIT_INFO = 1;
    public static final int REQUEST_CODE_FRIEND_LIST=2;
    /**
     * Read once when the fragment is constructed and again on each account-change broadcast; every
     * salon-list request and the post-list screen use it.
     */
    private int userId = Account.getAccount().getUserid();

    private ImageView medalImage;

    /**
     * Handles the local broadcasts registered in registerReceivers; only the account-change,
     * user-update and draft-count actions lead to work here.
     */
    private BroadcastReceiver accountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ACTION_ACCOUNT_CHANGED".equals(action)) {
                // A change to a signed-out state is ignored, so the header keeps the previous
                // user's data. Only user info is refetched here, and the salon lists use the new
                // id from the next refresh.
                if (Account.hasValidAccount()) {
                    userId = Account.getAccount().getUserid();
                    fetchUserInfo();

                    // Reads the invitation-code preference with default 1, so a missing value
                    // shows the order entry on this path.
                    if (PrefsStore.getInt(activity, "pref_settings_invitation_code", 1) != 0) {
                        orderContainer.setVisibility(View.VISIBLE);
                    } else {
                        orderContainer.setVisibility(View.GONE);
                    }
                }
            } else if (ACTION_USER_UPDATE.equals(action)) {
                fetchUserInfo();
            }else if("ACTION_UPDATE_DRAFT_COUNT".equals(action)) {
                fetchDraftCount();
            }
        }
    };
    /**
     * Shown or hidden by the app-list response.
     */
    private View appRecommendEntry;


    /**
     * Action name that other screens can broadcast to make this page refetch user info.
     */
    public static final String ACTION_USER_UPDATE = "ACTION_USER_UPDATE";
    public static final String EXTRA_USER_ID = "EXTRA_USER_ID";

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_me_layout;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.list_wrapper);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorScheme(R.color.linglong_vi_color);

        ListView listView = (ListView) view.findViewById(R.id.me_detail_list);
        initTitleBar();

        // Makes the inflated header fill the list in both directions.
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.MATCH_PARENT);
        RelativeLayout header = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.me_list_header, null);
        header.setLayoutParams(lp);
        // The header is added before setAdapter because older Android releases reject
        // addHeaderView once an adapter is set. The whole profile header therefore scrolls
        // together with the salon cards.
        listView.addHeaderView(header);
        // Keeps the adapter in a field so showTabSalons can swap its cards later.
        listView.setAdapter(salonAdapter = new SalonCardAdapter2(activity, false));
        divider = header.findViewById(R.id.v_line);
        orderContainer = (LinearLayout) header.findViewById(R.id.me_order);
        // The invitation-code preference decides whether the shop entry shows; on this path a
        // missing value counts as 0 and hides it.
        if (PrefsStore.getInt("pref_settings_invitation_code", 0) == 0) {
            orderContainer.setVisibility(View.GONE);
        }else{
            orderContainer.setVisibility(View.VISIBLE);
        }
        orderContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click listener first reports the click to the tracing library and then does
                // its own work.
                NBSEventTrace.onClickEvent(v);
                openShop();
            }
        });
        nameText = (TextView) header.findViewById(R.id.tv_name);
        genderImage = (ImageView) header.findViewById(R.id.iv_gender);
        headImage = (ImageView) header.findViewById(R.id.me_head_img);
        headImage.setOnClickListener(this);
        ((ImageView) header.findViewById(R.id.me_edit_btn)).setOnClickListener(this);
        ((RelativeLayout) header.findViewById(R.id.me_edit_btn1)).setOnClickListener(this);
        description = (TextView) header.findViewById(R.id.me_description);
        followedCount = (TextView) header.findViewById(R.id.me_followed_number);
        header.findViewById(R.id.me_followed).setOnClickListener(this);
        followingCount = (TextView) header.findViewById(R.id.me_following_number);
        header.findViewById(R.id.me_following).setOnClickListener(this);
        blockedCount = (TextView) header.findViewById(R.id.me_blocked_number);
        header.findViewById(R.id.me_blocked).setOnClickListener(this);
        blockingCount = (TextView) header.findViewById(R.id.me_blocking_number);
        header.findViewById(R.id.me_blocking).setOnClickListener(this);

        authorCount = (TextView) header.findViewById(R.id.me_tab_author1_count);
        favSalonCount = (TextView) header.findViewById(R.id.me_tab_fav1_count);
        activityCount = (TextView) header.findViewById(R.id.me_tab_activity_count);
        involveCount = (TextView) header.findViewById(R.id.me_tab_involve1_count);

        medalImage = (ImageView) header.findViewById(R.id.iv_medal);
        medalImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                // There is no medal link before user info has loaded.
                if (userInfo == null) {
                    return;
                }
                HashMap<String ,String> params = new HashMap<>();
                params.put("token", Account.getAccount().getToken());
                // Uses the first medal, the same one bindUserInfo shows as the icon.
                params.put("id", ""+userInfo.getMedals().get(0).medal_id);
                params.put("p","android");
                openMedalH5(LinglongConstants.JOIN_ALWAYS_URL,params);
            }
        });
        header.findViewById(R.id.me_tab_fav1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                postEvent(new FavoriteSalonFragment());
            }
        });

        header.findViewById(R.id.me_tab_activity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                // Passes the current userId and a title to the post list, and starts it by posting
                // to EventBus directly instead of calling postEvent.
                MyPostListFragment post = new MyPostListFragment();
                Bundle bundle = new Bundle();
                bundle.putInt(EXTRA_USER_ID, userId);
                bundle.putString("me_tab_activity", "我的帖子");
                post.setArguments(bundle);
                EventBus.getDefault().post(new FragmentStartRequest(post));
            }
        });
        header.findViewById(R.id.me_tab_involve1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                postEvent(new DraftListFragment2());
            }
        });

        header.findViewById(R.id.me_tab_author1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                postEvent(new CreatedSalonFragment());
            }
        });

        View draftView = header.findViewById(R.id.draft_entry_container1);
        // Forced visible whatever the layout says. Clicking it records a tracking event and opens
        // the draft list.
        draftView.setVisibility(View.VISIBLE);
        draftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                //埋点
                String uuid = PrefsStore.getString(LinglongApplication.getInstance(), "duiuuid", "");
                UmenApi.getUmenBuriedPointInfo(uuid, "LSMineViewController", "GoToDraftPage", String.valueOf(v.getId()), "0");
                EventBus.getDefault().post(new FragmentStartRequest(new DraftListFragment()));
            }
        });
        ((TextView)header.findViewById(R.id.draft_entry_text1)).setVisibility(View.VISIBLE);
        draftCount = (TextView) header.findViewById(R.id.draft_entry_count1);

        tabGroup = (RadioGroup) header.findViewById(R.id.me_tab_container);

        // Starts on the favourites tab, which showTabSalons maps to the type 1 card. Checking it
        // before the listener is attached means this first check does not trigger a rebind.
        tabGroup.check(R.id.me_tab_fav);
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any tab change rebinds from the cached cards; no network request is made.
                showTabSalons();
            }
        });

        hotCount = (TextView) header.findViewById(R.id.user_hot_count);
        favCount = (TextView) header.findViewById(R.id.user_fav_count);
        likeCount = (TextView) header.findViewById(R.id.user_like_count);

        divider.setVisibility(View.VISIBLE);

        appRecommendEntry = header.findViewById(R.id.ll_app_recommend);
        appRecommendEntry.setOnClickListener(this);

        // Receivers are registered here and unregistered only in onDestroy, so they keep firing
        // for as long as the fragment exists.
        registerReceivers();
    }

    /**
     * Loads all data once, when the fragment is first shown; onRefresh repeats the same six
     * requests.
     */
    @Override
    protected void onLazyInitView(Bundle savedInstanceState) {
        super.onLazyInitView(savedInstanceState);

        // Posted so the spinner is set after the layout has run. Each callback clears it, so the
        // first response to arrive hides it.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });

        fetchUserInfo();
        fetchAppList();
        fetchDraftCount();    //获取草稿箱中数量
        // All three lists ask for page 1 with 20 items; types 1, 2 and 3 report to salonCallback1,
        // 2 and 3.
        requestSalonList(userId, 1, 1, 20, salonCallback1);
        requestSalonList(userId, 2, 1, 20, salonCallback2);
        requestSalonList(userId, 3, 1, 20,salonCallback3);
    }

    /**
     * Registers one receiver under six separate filters; the single unregisterReceiver call in
     * onDestroy removes all of them.
     */
    private void registerReceivers() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(LinglongApplication.getInstance());
        localBroadcastManager.registerReceiver(accountReceiver, new IntentFilter("ACTION_ACCOUNT_CHANGED"));
        localBroadcastManager.registerReceiver(accountReceiver, new IntentFilter("ACTION_SALON_CREATE_UPDATE"));
        localBroadcastManager.registerReceiver(accountReceiver, new IntentFilter(ACTION_USER_UPDATE));
        localBroadcastManager.registerReceiver(accountReceiver, new IntentFilter("ACTION_SALON_DELETED"));
        localBroadcastManager.registerReceiver(accountReceiver, new IntentFilter("ACTION_SALON_FAV_CHANGED"));
        localBroadcastManager.registerReceiver(accountReceiver,new IntentFilter("ACTION_UPDATE_DRAFT_COUNT"));
    }

    /**
     * Wires the title bar: back pops this fragment, and settings logs a tracking event and opens
     * the settings screen. It reads getView(), so the fragment's view must already exist.
     */
    private void initTitleBar() {
        View headerView = getView().findViewById(R.id.titlebar_me_titlebar);
        ImageView backButton = (ImageView)headerView.findViewById(R.id.titlebar_left_img_btn);
        backButton.setImageResource(R.drawable.login_register_title_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                 pop();
            }
        });
        backButton.setVisibility(View.VISIBLE);
        headerView.findViewById(R.id.titlebar_me_settings_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                //埋点
                String uuid = PrefsStore.getString(LinglongApplication.getInstance(), "duiuuid", "");
                UmenApi.getUmenBuriedPointInfo(uuid, "LSMineViewController", "showSettingInfo", String.valueOf(v.getId()), "0");
                EventBus.getDefault().post(new FragmentStartRequest(new SettingsFragment()));
            }
        });

        TextView titleText = (TextView) headerView.findViewById(R.id.titlebar_title_name);
        titleText.setText("个人资料");
    }

    /**
     * Opens a fixed shop page in the in-app browser and hands it the current userInfo, which is
     * null until the first user-info response.
     */
    private void openShop() {
        BrowserFragment browserFragment = new BrowserFragment();
        Bundle bundle = new Bundle();
        bundle.putString("signurl", "https://h5.koudaitong.com/v2/showcase/usercenter?alias=kecj5jqs");
        bundle.putSerializable("userInfo", userInfo);
        browserFragment.setArguments(bundle);
        postEvent(browserFragment);
    }

    /**
     * Builds urlPath?key=value&... from the map and then trims the trailing ampersand. Key order
     * follows HashMap iteration, not insertion: id=5 and p=android can give urlPath?id=5&p=android
     * or the reverse. An empty map leaves urlPath followed by a bare question mark.
     */
    private void openMedalH5( String urlPath,HashMap<String,String> params){
        StringBuilder builder = new StringBuilder();
        builder.append(urlPath).append("?");
        for(String key:params.keySet()){
            builder.append(key).append("=").append(params.get(key)).append("&");

        }
        String urlString = builder.toString();
        String newurl = urlString.endsWith("&")?urlString.substring(0,urlString.length()-1):urlString;
        Intent intent = new Intent();
        intent.setClass(LinglongApplication.getInstance(), MedalH5Activity.class);
        intent.putExtra(MedalH5Activity.EXTRA_HTML5_URL, newurl);
        startActivity(intent);
        // Replaces the default activity transition with a slide from the bottom; it must follow
        // startActivity to take effect.
        activity.overridePendingTransition(R.anim.fragment_slide_in_bottom, R.anim.fragment_slide_out_top);
    }

    /**
     * Converts every argument to a string for SalonApi; the callback passed in decides which
     * cached card the result updates.
     */
    private void requestSalonList(int userId, int type, int page, int pageSize, IResponseCallback callback) {
        SalonApi.getPersonalSalonList(String.valueOf(userId), String.valueOf(type), String.valueOf(page),
                String.valueOf(pageSize), callback);
    }

    /**
     * Copies userInfo into the header views. Callers set userInfo first, and it must hold a nested
     * user record.
     */
    private void bindUserInfo() {
        if (!TextUtils.isEmpty(userInfo.getUserInfo().getDescription())) {
            description.setVisibility(View.VISIBLE);
            description.setText(userInfo.getUserInfo().getDescription());
        } else {
            description.setVisibility(View.GONE);
        }

        followedCount.setText(String.valueOf(userInfo.getFollowed()));
        followingCount.setText(String.valueOf(userInfo.getFollow()));
        blockedCount.setText(String.valueOf(userInfo.getBlocked()));
        blockingCount.setText(String.valueOf(userInfo.getBlock()));

        nameText.setText(userInfo.getUserInfo().getName());

        // Gender is parsed from a string, and 0 is treated as 1 before indexing from zero. So "2"
        // picks genderIcons[1], while "0" and "1" both pick genderIcons[0]. A non-numeric value
        // throws NumberFormatException.
        int genderId = Integer.parseInt(userInfo.getUserInfo().getGender());
        genderId = genderId  == 0 ? 1:genderId;
        genderImage.setImageResource(LinglongConstants.genderIcons[genderId - 1]);

        String headUrl = userInfo.getUserInfo().getHead_img();
        if (!TextUtils.isEmpty(headUrl)) {
            // Relative paths get the image base URL plus a fixed image-processing query, while
            // values starting with http are loaded as given. The default head image shows while
            // Glide loads.
            if (!headUrl.startsWith("http")) {
                headUrl = AppUtils.getImageBaseUrl() + headUrl + "?imageView2/1/w/160";
            }
            Glide.with(activity).load(headUrl).placeholder(R.drawable.me_head_big).into(headImage);
        } else {
            headImage.setImageResource(R.drawable.me_head_big);
        }

        hotCount.setText(String.valueOf(userInfo.getUserInfo().getHot_count()));
        favCount.setText(String.valueOf(userInfo.getUserInfo().getFav_count()));
        likeCount.setText(String.valueOf(userInfo.getUserInfo().getUp_count()));

        ((RadioButton) tabGroup.getChildAt(0)).setText("我收藏的 " + userInfo.getUserInfo().getFav_salon_num());
        ((RadioButton) tabGroup.getChildAt(1)).setText("我参与的 " + userInfo.getUserInfo().getInv_salon_num());
        ((RadioButton) tabGroup.getChildAt(2)).setText("我发起的 " + userInfo.getUserInfo().getPub_salon_num());

        // The header shortcut counts repeat the salon totals used in the tab labels above, plus
        // the post count.
        involveCount.setText(String.valueOf(userInfo.getUserInfo().getInv_salon_num()));
        authorCount.setText(String.valueOf(userInfo.getUserInfo().getPub_salon_num()));
        favSalonCount.setText(String.valueOf(userInfo.getUserInfo().getFav_salon_num()));
        activityCount.setText(String.valueOf(userInfo.getUserInfo().getPost_activity_num()));

        // Only the first medal's thumbnail is shown; a null or empty medal list hides the icon.
        if(userInfo.getMedals()!=null&&userInfo.getMedals().size()>0){
            medalImage.setVisibility(View.VISIBLE);
            ImageLoader.loadThumbnail(activity,userInfo.getMedals().get(0).medal_surl,medalImage);

        }else{
            medalImage.setVisibility(View.GONE);
        }

    }

    /**
     * Shared handler for every view registered with this fragment as listener. The edit, follow
     * and block cases each send the UmenApi tracking event and the MobclickAgent event under the
     * same name.
     */
    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        switch (v.getId()) {
            case R.id.me_head_img:
                previewHeadImage();
                break;
            case R.id.me_edit_btn:
                openEditInfo();
                //埋点
                String uuid = PrefsStore.getString(LinglongApplication.getInstance(), "duiuuid", "");
                UmenApi.getUmenBuriedPointInfo(uuid, "LSMineViewController", "EditMyInfoEvent", String.valueOf(v.getId()), "0");
                MobclickAgent.onEvent(activity, "EditMyInfoEvent");
                break;
            case R.id.me_edit_btn1:
                openEditInfo();
                //埋点
                String uuid1 = PrefsStore.getString(LinglongApplication.getInstance(), "duiuuid", "");
                UmenApi.getUmenBuriedPointInfo(uuid1, "LSMineViewController", "EditMyInfoEvent", String.valueOf(v.getId()), "0");
                MobclickAgent.onEvent(activity, "EditMyInfoEvent");
                break;
            // Friend-list types used here: 2 for followers, 1 for following, 4 for who blocked me
            // and 3 for my block list, each with a matching title.
            case R.id.me_followed:
                //埋点
                String uuid2 = PrefsStore.getString(LinglongApplication.getInstance(), "duiuuid", "");
                UmenApi.getUmenBuriedPointInfo(uuid2, "LSMineViewController", "MyFollowersEvent", String.valueOf(v.getId()), "0");

                openFriendList(2, "关注我的");
                MobclickAgent.onEvent(activity,"MyFollowersEvent");
                break;
            case R.id.me_following:
                //埋点
                String uuid3 = PrefsStore.getString(LinglongApplication.getInstance(), "duiuuid", "");
                UmenApi.getUmenBuriedPointInfo(uuid3, "LSMineViewController", "FollowingsEvent", String.valueOf(v.getId()), "0");

                openFriendList(1, "我关注的");
                MobclickAgent.onEvent(activity,"FollowingsEvent");
                break;
            case R.id.me_blocked:
                //埋点
                String uuid4 = PrefsStore.getString(LinglongApplication.getInstance(), "duiuuid", "");
                UmenApi.getUmenBuriedPointInfo(uuid4, "LSMineViewController", "WhoBlacklistmeEvent", String.valueOf(v.getId()), "0");

                openFriendList(4, "拉黑我的");
                MobclickAgent.onEvent(activity,"WhoBlacklistmeEvent");
                break;
            case R.id.me_blocking:
                //埋点
                String uuid5 = PrefsStore.getString(LinglongApplication.getInstance(), "duiuuid", "");
                UmenApi.getUmenBuriedPointInfo(uuid5, "LSMineViewController", "MyBlacklistEvent", String.valueOf(v.getId()), "0");

                openFriendList(3, "我拉黑的");
                MobclickAgent.onEvent(activity,"MyBlacklistEvent");
                break;
            case R.id.ll_app_recommend:
                openAppsRecommend();
                break;
        }
    }

    private void openAppsRecommend() {
        startActivity(new Intent(activity,AppsRecommendActivity.class));
    }

    /**
     * Opens the full-size viewer on the raw head_img value, without the base-URL prefix that
     * bindUserInfo adds; does nothing before user info loads.
     */
    private void previewHeadImage() {
        if (userInfo!=null&&userInfo.getUserInfo()!=null) {

            Intent intent = new Intent();
            intent.setClass(activity, ImageViewerActivity.class);
            intent.putExtra("extra_url", userInfo.getUserInfo().getHead_img());
            activity.startActivity(intent);
        }
    }

    /**
     * Opens a friend list of the given type with user id 0, under REQUEST_CODE_FRIEND_LIST, so its
     * return refetches user info.
     */
    private void openFriendList(int userType, String title) {
        FriendListFragment friendListFragment = new FriendListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("extra_friend_type", userType);
        bundle.putInt("extra_user_id", 0);
        bundle.putString("extra_user_title", title);
        friendListFragment.setArguments(bundle);
        postEvent(friendListFragment, REQUEST_CODE_FRIEND_LIST);
    }

    private void openEditInfo() {
        postEvent(new EditAccountInfoFragment(), REQUEST_CODE_EDIT_INFO);
    }

    /**
     * An edit result refetches only on RESULT_OK and shows the spinner. A friend list refetches on
     * any result code, so follow and block counts are reread however the list closed. A draft-list
     * result refetches the count only on RESULT_OK.
     */
    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
        super.onFragmentResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_EDIT_INFO) {
            refreshLayout.setRefreshing(true);
            fetchUserInfo();
        }else if(REQUEST_CODE_FRIEND_LIST == requestCode){
            fetchUserInfo();
        }else if(resultCode == Activity.RESULT_OK&&requestCode==DraftListFragment.REQUEST_CODE_DRAFT_LIST){
            fetchDraftCount();
        }
    }

    /**
     * Each fetch only starts a request; the matching callback field handles the response.
     */
    private void fetchUserInfo() {
        UserApi.getMyInfo(userInfoCallback);
    }

    private void fetchDraftCount(){
        SalonDraftApi.getCount(draftCountCallback);
    }

    private void fetchAppList() {
        UserApi.getAppList(appRecommendCallback);
    }

    /**
     * Stops the spinner, stores the result and fills the header.
     */
    private IResponseCallback<UserInfo> userInfoCallback = new IResponseCallback<UserInfo>() {
        @Override
        public void onSuccess(UserInfo result) {
            handleUserInfo(result);
        }

        public void handleUserInfo(UserInfo result) {
            refreshLayout.setRefreshing(false);
            userInfo = result;

            // Seeds the account's cached profile only when it has none and an account is signed
            // in.
            if (Account.getAccount().getInfo() == null && Account.hasValidAccount()) {
                Account.getAccount().setInfo(userInfo.getUserInfo());
            }

            // userInfo is stored even when the host activity is gone, but views are bound only
            // while it is alive. isDestroyed exists from API 17, so older devices only check for
            // null.
            if (activity == null || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) && activity.isDestroyed()) {
                return;
            }
            bindUserInfo();
        }

        @Override
        public void onError(String errorMsg, int code) {
            refreshLayout.setRefreshing(false);
            // An empty error message is replaced with a generic one before the toast.
            if (TextUtils.isEmpty(errorMsg)) {
                errorMsg = "未知错误";
            }

            if (activity != null) {
                Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Shows the draft total on the entry: 5 shows 5, 99 shows 99, 100 or more shows N, and 0 or
     * less hides it. Nothing changes when no account is signed in.
     */
    public IResponseCallback<Integer> draftCountCallback = new IResponseCallback<Integer>() {
        @Override
        public void onSuccess(Integer result) {
            handleDraftCount(result);
        }

        public void handleDraftCount(Integer result){
            if (Account.hasValidAccount()) {
                // The badge is updated only when a view has been set for it.
                if (unreadBadge != null) {
                    if (result > 0) {
                        unreadBadge.setText(String.valueOf(result > 99 ? "N" : result));
                        unreadBadge.setVisibility(View.VISIBLE);
                    } else {
                        unreadBadge.setVisibility(View.GONE);
                    }
                }
                if (result > 0) {
                    draftCount.setText(String.valueOf(result > 99 ? "N" : result));
                    draftCount.setVisibility(View.VISIBLE);
                } else {
                    draftCount.setVisibility(View.GONE);
                }
            }
        }

        // Errors are ignored, leaving the last count shown.
        @Override
        public void onError(String errorMsg, int code) {

        }
    };

    /**
     * Callback for type 1, the favourites list; salonCallback2 and salonCallback3 repeat the same
     * logic for their own cards.
     */
    private IResponseCallback<BaseSalonCard> salonCallback1 = new IResponseCallback<BaseSalonCard>() {
        @Override
        public void onSuccess(BaseSalonCard result) {
            handleSalonList(result);
        }

        public void handleSalonList(BaseSalonCard result) {
            refreshLayout.setRefreshing(false);
            Page page = null;
            if (salonCard1 == null) {
                page = null;
            } else {
                page = salonCard1.getPage();
            }

            // Expects the page after the cached one: with page 2 cached, a page 3 result is
            // appended and its Page stored. A page 1 result replaces the card, and that is what
            // every request in this file asks for. With nothing cached the expected page is 2, so
            // page 1 still replaces. Any other page is dropped, but the list is rebound anyway.
            int currentPage = page == null ? 1 : page.getCurrent_page();
            ++currentPage;
            if (currentPage == result.getPage().getCurrent_page()) {
                salonCard1.getSalon().addAll(result.getSalon());
                salonCard1.setPage(result.getPage());
            } else if (result.getPage().getCurrent_page() == 1) {
                salonCard1 = result;
            }
            // Rebinds whichever tab is checked, even when this type is not on screen.
            showTabSalons();
        }

        @Override
        public void onError(String errorMsg, int code) {
            refreshLayout.setRefreshing(false);
            if (TextUtils.isEmpty(errorMsg)) {
                errorMsg = "未知错误";
            }

            if (activity != null) {
                Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Type 2 list, the authored salons; same paging rules as salonCallback1, applied to
     * salonCard2.
     */
    private IResponseCallback<BaseSalonCard> salonCallback2 = new IResponseCallback<BaseSalonCard>() {
        @Override
        public void onSuccess(BaseSalonCard result) {
            handleSalonList(result);
        }

        public void handleSalonList(BaseSalonCard result) {
            refreshLayout.setRefreshing(false);
            Page page = null;
            if (salonCard2 == null) {
                page = null;
            } else {
                page = salonCard2.getPage();
            }

            int currentPage = page == null ? 1 : page.getCurrent_page();
            ++currentPage;
            if (currentPage == result.getPage().getCurrent_page()) {
                salonCard2.getSalon().addAll(result.getSalon());
                salonCard2.setPage(result.getPage());
            } else if (result.getPage().getCurrent_page() == 1) {
                salonCard2 = result;
            }
            showTabSalons();
        }

        @Override
        public void onError(String errorMsg, int code) {
            refreshLayout.setRefreshing(false);
            if (TextUtils.isEmpty(errorMsg)) {
                errorMsg = "未知错误";
            }

            if (activity != null) {
                Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Type 3 list, the involved salons; same paging rules, but its errors go through ToastUtils
     * instead of a Toast.
     */
    private IResponseCallback<BaseSalonCard> salonCallback3 = new IResponseCallback<BaseSalonCard>() {
        @Override
        public void onSuccess(BaseSalonCard result) {
            handleSalonList(result);
        }

        public void handleSalonList(BaseSalonCard result) {
            refreshLayout.setRefreshing(false);
            Page page = null;
            if (salonCard3 == null) {
                page = null;
            } else {
                page = salonCard3.getPage();
            }

            int currentPage = page == null ? 1 : page.getCurrent_page();
            ++currentPage;
            if (currentPage == result.getPage().getCurrent_page()) {
                salonCard3.getSalon().addAll(result.getSalon());
                salonCard3.setPage(result.getPage());
            } else if (result.getPage().getCurrent_page() == 1) {
                salonCard3 = result;
            }
            showTabSalons();
        }

        @Override
        public void onError(String errorMsg, int code) {
            refreshLayout.setRefreshing(false);
            if (TextUtils.isEmpty(errorMsg)) {
                errorMsg = "未知错误";
            }

            if (activity != null) {
                ToastUtils.showShort(errorMsg);
            }
        }
    };

    /** Gives the list the salons of the checked tab: favourite (type 1), involved (3) or authored (2), in the group's order. */
    private void showTabSalons() {
        // Turns the checked button's id back into its position in the group, so the mapping
        // depends on the child order in the layout.
        int tab = tabGroup.indexOfChild(tabGroup.findViewById(tabGroup.getCheckedRadioButtonId()));
        BaseSalonCard card = tab == 0 ? salonCard1 : tab == 1 ? salonCard3 : salonCard2;
        // A type whose first page has not arrived yet shows an empty list.
        if (card == null) {
            salonAdapter.clearCards();
        } else {
            salonAdapter.setCards(card.getSalon());
            salonAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the app-recommend entry only when the response holds at least one app; an error only
     * logs, leaving the entry as it was.
     */
    public IResponseCallback<AppRecommend> appRecommendCallback = new IResponseCallback<AppRecommend>() {
        @Override
        public void onSuccess(AppRecommend result) {
            handleAppRecommend(result);
        }

        public void handleAppRecommend(AppRecommend result){
            if(result!=null&&result.apps!=null&&result.apps.size()>0){
                appRecommendEntry.setVisibility(View.VISIBLE);
            }else{
                appRecommendEntry.setVisibility(View.GONE);
            }
        }

        @Override
        public void onError(String errorMsg, int code) {
            AppUtils.logDebug(TAG,"应用推荐访问错误－－结果"+errorMsg);
        }
    };

    /**
     * Pull-to-refresh repeats the lazy-init requests with the current userId. The salon requests
     * ask for page 1, so each card is replaced rather than appended.
     */
    @Override
    public void onRefresh() {
        fetchUserInfo();
        fetchAppList();
        fetchDraftCount();    //获取草稿箱中数量
        requestSalonList(userId, 1, 1, 20, salonCallback1);
        requestSalonList(userId, 2, 1, 20, salonCallback2);
        requestSalonList(userId, 3, 1, 20,salonCallback3);
    }

    /**
     * Removes every filter registered for the receiver in registerReceivers.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(LinglongApplication.getInstance()).unregisterReceiver(accountReceiver);
    }

    /**
     * Page start and page end are paired under the same page name in onResume and onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("我的个人页");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("我的个人页");
    }

}
