/*
 * Shows one salon topic (label) page: a title bar with back and post buttons, an optional message
 * banner, the label's picture, name and description, a subscribe toggle, and three swipeable tabs
 * of salon lists filtered by this topic. Arguments are read first in initView and then drive the
 * pager, the title bar and the label lookup. The subscription state is fetched lazily and only
 * flips the two buttons; user taps flip them at once and send a request, then flip them back if
 * the request fails. The pull-to-refresh spinner is turned off and on by FlagEvent posts received
 * while the page is resumed.
 */
package com.veldefen.linglong.fragment;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.SubscribeLabesApi;
import com.veldefen.linglong.api.UmenApi;
import com.veldefen.linglong.event.FlagEvent;
import com.veldefen.linglong.event.FragmentStartRequest;
import com.veldefen.linglong.model.GetSubscribeResponse;
import com.veldefen.linglong.model.Label;
import com.veldefen.linglong.model.SalonDraft;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.ImageLoader;
import com.veldefen.linglong.utils.PrefsStore;
import com.veldefen.linglong.utils.ToastUtils;
import com.veldefen.linglong.widget.MyTabLayout;
import com.veldefen.linglong.widget.NestedScrollSwipeRefreshLayout;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Acts as the refresh listener for the swipe layout and as the click listener for both subscribe
 * buttons.
 */
public class SalonCategoryFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,View.OnClickListener{
    private final static String TAG = SalonCategoryFragment.class.getSimpleName();
    public static final String EXTRA_TOPIC = "EXTRA_TOPIC";
    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    public static final String EXTRA_TOPIC_ID = "EXTRA_TOPIC_ID";


    /**
     * Tab positions; each also selects the list filter in getItem, which is the position plus one.
     */
    public static final int TAB_SALON_CATEGORY_HOT = 0;
    public static final int TAB_SALON_CATEGORY_LATEST = 1;
    public static final int TAB_SALON_CATEGORY_KOL = 2;

    /**
     * Its length is the page count returned by getCount, so it must stay the same length as
     * tabTitles and tabIcons.
     */
    private final static int[] tabTypes = {
            TAB_SALON_CATEGORY_HOT, TAB_SALON_CATEGORY_LATEST, TAB_SALON_CATEGORY_KOL};

    private final static String[] tabTitles = {
            " 推荐",
            " 最新",
            " 达人"};

    /**
     * Loaded once when the class is initialised, so the application instance must already exist by
     * then.
     */
    private final static Drawable[] tabIcons = {
            LinglongApplication.getInstance().getResources().getDrawable(R.drawable.tab_ic_thhot),
            LinglongApplication.getInstance().getResources().getDrawable(R.drawable.tab_ic_newlatest),
            LinglongApplication.getInstance().getResources().getDrawable(R.drawable.tab_ic_kol)
    };

    /**
     * Shows its spinner from the start of initView until a FlagEvent with a false flag arrives.
     */
    public NestedScrollSwipeRefreshLayout swipeRefreshLayout;

    /**
     * Kept as a string for the APIs, but parsed with Integer.parseInt elsewhere, so it must be a
     * decimal integer or those calls throw.
     */
    private  String topicId;
    private String topicName;
    private String message;

    private ViewPager viewPager;
    private CategoryPagerAdapter pagerAdapter;
    private Button subscribeButton;//定义加关注按钮
    private Button subscribedButton;//定义已经关注按钮
    /**
     * Stays null when no application label has the topic id.
     */
    private Label label;

    @Override
    public int getLayoutId() {
        return R.layout.activity_salon_category_layout;
    }

    @Override
    public void initView(View root) {
        swipeRefreshLayout = (NestedScrollSwipeRefreshLayout) root.findViewById(R.id.hot_salon_list_wrapper);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorScheme(R.color.linglong_vi_color);
        // Posted so the spinner is switched on after the layout has been attached and measured.
        swipeRefreshLayout.post(new Runnable(){
            public void run(){
                swipeRefreshLayout.setRefreshing(true);
            }
        });
        // Must run before anything below, since the banner, pager pages, title and label lookup
        // all read the argument fields.
        readArguments();

        Toolbar toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        View titlebar_root =  activity.getLayoutInflater().inflate(R.layout.titlebar_general,null);
        titlebar_root.findViewById(R.id. titlebar_right_text_btn).setVisibility(View.VISIBLE);
        titlebar_root.setBackgroundColor(Color.WHITE);
        // Clears the toolbar so it holds only the inflated general title bar.
        toolbar.removeAllViews();
        toolbar.addView(titlebar_root,new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.MATCH_PARENT));
        TextView msgBanner = (TextView) root.findViewById(R.id.msg_banner);
        String msg = message;
        // A null or empty message hides the banner.
        if (TextUtils.isEmpty(msg))
            msgBanner.setVisibility(View.GONE);
        else {
            msgBanner.setText(msg);
            msgBanner.setVisibility(View.VISIBLE);
        }

        viewPager = (ViewPager) root.findViewById(R.id.pager);
        pagerAdapter = new CategoryPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        MyTabLayout tabLayout = (MyTabLayout) root.findViewById(R.id.tabs);
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP)
            tabLayout.setBackgroundResource(R.drawable.title_seperator);
        tabLayout.setTabTextColors(getResources().getColorStateList(R.color.tab_layout_text_bg));
        // Icons are given in the same order as the page positions, so tab 0 gets the hot icon.
        tabLayout.setupWithViewPager(viewPager,tabIcons);

        // Called after the title bar is added to the toolbar, because the title view is looked up
        // through the toolbar.
        setupTitleBar(root, toolbar);

        titlebar_root.findViewById(R.id.titlebar_right_text_btn).setOnClickListener(new View.OnClickListener() {//发表按钮
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                //这里判断是否登录
                if (AppUtils.checkLogin(activity)){
                    UmenApi.getUmenBuriedPointInfo(PrefsStore.getString(LinglongApplication.getInstance(),"duiuuid",""), "LSSearchSalonTagVC", "WriteSalonEvent", String.valueOf(v.getId()), "0");
                    SalonDraft salonDraft = new SalonDraft();
                    // The new draft is tied to this topic, and the topic name is passed to the
                    // create screen with it.
                    salonDraft.setLabel_id(Integer.parseInt(topicId));
                    SalonCreateFragment salonCreateFragment = new SalonCreateFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("extra_salon_draft",salonDraft);
                    bundle.putString("biaoqian",topicName);
                    salonCreateFragment.setArguments(bundle);
                    // The create screen is handed off through the event bus instead of being
                    // started here.
                    EventBus.getDefault().post(new FragmentStartRequest(salonCreateFragment));
                }
            }
        });
        subscribeButton = (Button) root.findViewById(R.id.btn_subscribe);
        subscribedButton = (Button) root.findViewById(R.id.btn_subscribed);

        ImageView image_view = (ImageView) root.findViewById(R.id.iv_label);
        TextView des_textview = (TextView) root.findViewById(R.id.tv_description);
        TextView label_name_textview = (TextView) root.findViewById(R.id.tv_label);

        //这里填入数据
        List<Label> labels = LinglongApplication.getInstance().getLabels();
        // Linear search in which the first label whose id matches wins; for example, topic id "12"
        // stops at the first label with id 12.
        for (int i = 0; i < labels.size(); i++){
            if(labels.get(i).getId() == Integer.parseInt(topicId) ){
                 label = labels.get(i);
                break;
            }
        }
        // Without a match the picture, name and description keep whatever the layout sets.
        if (label != null) {
            ImageLoader.loadThumbnail(activity,label.getImage_selected_url(),image_view);
            des_textview.setText(label.getDes());//设置话题描述
            label_name_textview.setText(label.getName());//设置话题名字
        }
        subscribeButton.setOnClickListener(this);
        subscribedButton.setOnClickListener(this);
    }


    private void readArguments() {
        Bundle args = getArguments();
        if (args != null){
            topicId = args.getString(EXTRA_TOPIC_ID);
            topicName = args.getString(EXTRA_TOPIC);
            message = args.getString(EXTRA_MESSAGE);
        }
    }
    /**
     * The server result only sets the buttons (sendRequest false), so loading the state never
     * sends a subscribe or unsubscribe request back.
     */
    private void loadSubscribeState(){
        //这里请求数据 当前页面的情况
        SubscribeLabesApi.getSubscribe(topicId, new IResponseCallback() {
            @Override
            public void onSuccess(Object response) {
                handleResponse((GetSubscribeResponse) response);
            }
            public void handleResponse(GetSubscribeResponse response){
                // A status of 0 means not subscribed; any other value shows the subscribed button.
                if (response.subscribestatus == 0){
                    unsubscribe(false);
                }else {
                    subscribe(false);
                }
            }
            @Override
            public void onError(String errmsg, int errcode) {
                //操作失败处理
                ToastUtils.showShort(errmsg);
            }
        });

    }
    /**
     * Fills the title with the topic name and makes the back arrow pop this fragment.
     */
    private void setupTitleBar(View root, Toolbar toolbar) {
        TextView title = (TextView) toolbar.findViewById(R.id.titlebar_title);
        title.setText(topicName);
        title.setVisibility(View.VISIBLE);
        ImageView backButton = (ImageView) root.findViewById(R.id.titlebar_left_img_btn);
        backButton.setImageResource(R.drawable.login_register_title_back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                pop();
            }
        });
    }
    @Override
    protected void onLazyInitView(Bundle savedInstanceState) {
        super.onLazyInitView(savedInstanceState);
        // Fetched on lazy init, not in initView, so the network call is made only when the page is
        // actually set up lazily.
        loadSubscribeState();//请求关注状态
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(activity);
        LinglongApplication.getInstance().setPageName("沙龙标签详情页");

        // Registered only while resumed, so FlagEvent posts change the spinner only while the page
        // is in the foreground.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(activity);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        // Both buttons call toggleSubscribe, which picks the action from the button that is
        // visible, not from the button that was clicked.
        switch (v.getId()){
            case R.id.btn_subscribe :
                //这里判断是否登录
                if (AppUtils.checkLogin(activity))
                    toggleSubscribe();
                break;
            case R.id.btn_subscribed :
                if (AppUtils.checkLogin(activity))
                    toggleSubscribe();
                //再次点击将取消关注
                break;
        }
    }
    private void toggleSubscribe(){
        // A visible subscribe button means the page currently shows not-subscribed, so the tap
        // subscribes.
        if (subscribeButton.getVisibility() == View.VISIBLE){
            subscribe(true);
        }else {
            unsubscribe(true);
        }
    }
    /**
     * Updates the buttons at once and, when sendRequest is true, confirms with the server; the
     * same calls with false only reflect the state loaded from the server.
     */
    private void subscribe(boolean sendRequest){

        subscribeButton.setVisibility(View.GONE);
        subscribedButton.setVisibility(View.VISIBLE);

        // 发送关注页面信息
        if (sendRequest){
            SubscribeLabesApi.addSubscribeLabes(topicId, new IResponseCallback<Object>() {
                @Override
                public void onSuccess(Object response) {
                    ToastUtils.showLong("订阅成功\n你会在 首页－关注 看到\n此标签推荐的话题");
                }

                @Override
                public void onError(String errmsg, int errcode) {
                    //操作失败处理
                    ToastUtils.showShort(errmsg);
                    // Puts the not-subscribed buttons back when the server refuses, so the screen
                    // matches the server again.
                    subscribeButton.setVisibility(View.VISIBLE);
                    subscribedButton.setVisibility(View.GONE);
                }
            });
        }

    }
    /**
     * Mirror of subscribe: shows the subscribe button at once and, when asked, sends the
     * unsubscribe request.
     */
    private void unsubscribe(boolean sendRequest){

        subscribeButton.setVisibility(View.VISIBLE);
        subscribedButton.setVisibility(View.GONE);

        // 发送取消关注页面信息
        if (sendRequest){

            SubscribeLabesApi.unAaddSubscribeLabes(topicId, new IResponseCallback<Object>() {
                @Override
                public void onSuccess(Object response) {
                    ToastUtils.showShort("取消订阅成功");
                }

                @Override
                public void onError(String errmsg, int errcode) {
                    //操作失败处理
                    ToastUtils.showShort(errmsg);
                    // Puts the subscribed state back after a failed unsubscribe.
                    subscribeButton.setVisibility(View.GONE);
                    subscribedButton.setVisibility(View.VISIBLE);

                }
            });
        }
    }

    /**
     * Passes the pull-to-refresh to the visible page, found through the adapter's position map,
     * which instantiateItem fills.
     */
    @Override
    public void onRefresh() {
            ((SalonListFragment) pagerAdapter.fragments.get(viewPager.getCurrentItem())).initScrollListener();
    }

    @Subscribe
    public void onRefreshEvent(FlagEvent event) {
        // A true flag shows the spinner and a false flag hides it.
        swipeRefreshLayout.setRefreshing(event.flag);
    }
    /**
     * Builds one SalonListFragment per tab and keeps live pages reachable by position for
     * onRefresh.
     */
    public class CategoryPagerAdapter extends FragmentPagerAdapter {
        /**
         * Holds only pages that are currently attached, keyed by position; entries are added in
         * instantiateItem and removed in destroyItem.
         */
        public HashMap<Integer, android.support.v4.app.Fragment> fragments = new HashMap <>();
        public CategoryPagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass may hand back a fragment the FragmentManager already holds without
            // calling getItem, so recording it here covers both new and restored pages.
            SalonListFragment fragment = (SalonListFragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }
        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            SalonListFragment f = null;
            // The filter is position plus one: position 0 (hot) gets 1, position 1 (latest) gets
            // 2, position 2 (kol) gets 3; positions outside 0 to 2 return null, but getCount keeps
            // them from being asked.
            switch (position){
                case 0:
                    f = new SalonListFragment();
                    f.setFilter(1, topicId,topicName);
                    break;
                case 1:
                    f = new SalonListFragment();
                    f.setFilter(2, topicId,topicName);
                    break;
                case 2:
                    f = new SalonListFragment();
                    f.setFilter(3, topicId,topicName);
                    break;
                default:
                    break;
            }
            return f;
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Dropped so onRefresh never reaches a page that is no longer attached.
            fragments.remove(position);
        }
        @Override
        public long getItemId(int position) {
            // The position is used as the id, so each tab keeps the same fragment tag in the
            // FragmentManager.
            return position;
        }
        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
        @Override
        public int getCount() {
            return tabTypes.length;
        }
    }
}
