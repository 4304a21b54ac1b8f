/*
 * Hosts the app's five-tab main screen, supplying the fragments, the tab-to-radio-button mapping
 * and page-change analytics to a TabActivity base. onCreate overlays first-run guides tracked by
 * preference flags, starts LinglongService jobs when an account is valid, registers one local
 * broadcast receiver and posts a push-alias update. The receiver swaps the notification tab icon,
 * resets or refreshes state on account changes and reveals guide overlays; onDestroy unregisters
 * it. A static instance gives other code the live activity between onCreate and onDestroy.
 */
package com.veldefen.linglong.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.networkbench.agent.impl.NBSAppAgent;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.UserApi;
import com.veldefen.linglong.fragment.CreateFragment;
import com.veldefen.linglong.fragment.HomeFragment;
import com.veldefen.linglong.fragment.UnloggedFollowFragment;
import com.veldefen.linglong.fragment.NotLoginMeFragment;
import com.veldefen.linglong.fragment.NotLoginNotificationFragment;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.service.LinglongService;
import com.veldefen.linglong.utils.UserLogManager;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.AppUtils2;
import com.veldefen.linglong.utils.PrefsStore;
import com.veldefen.linglong.widget.MyViewPager;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.HashMap;
import java.util.Set;
import com.veldefen.linglong.utils.StringUtils;

public class Main2Activity extends TabActivity implements ViewPager.OnPageChangeListener {

    private FrameLayout contentWrapper;
    private static final String TAG = TabActivity.class.getSimpleName();
    /**
     * Only the length of this array is read, so it sets the tab count to five; the values
     * themselves are unused.
     */
    private static final int[] tabIds = new int[] {0, 1, 2, 3, 4};

    public static final int TAB_HOME = 0;
    public static final int TAB_DISCOVER = 1;
    public static final int TAB_CREATE = 2;

    public static final int TAB_NOTIFICATION = 3;
    public static final int TAB_ME = 4;

    private TextView notificationTab;

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null before creation and
     * after destruction.
     */
    private static Main2Activity instance = null;
    public static final String ALARM_ACTION = "com.veldefen.linglong.ALARM_ACTION";

    public static final String ACTION_SET_MSG_ICON = "ACTION_SET_MSG_ICON";
    public static final String ACTION_CLEAR_MSG_ICON = "ACTION_CLEAR_MSG_ICON";

    public static Main2Activity getInstance() {
        return instance;
    }

    // Guide page layouts; the adapter appends one blank page after them
    private static final int[] guideLayouts = new int[0];
    /**
     * Created only while the first-run guide has not been dismissed; it stays null otherwise.
     */
    private MyViewPager guideViewPager;
    /**
     * Guards the advert URL in onResume so it opens on the first resume only, not on every return
     * to the screen.
     */
    private boolean advertHandled;
    private Handler handler = new Handler();
    /**
     * Registers the push alias for the current account; a user id of 0 maps to an empty alias. It
     * is posted to the handler instead of being called directly, so it runs on the main looper
     * after the current work finishes.
     */
    private Runnable setAliasTask = new Runnable() {

            @Override
            public void run() {
                int userId = Account.getAccount().getUserid();
                String alias = userId == 0 ? "" : String.valueOf(userId);
                JPushInterface.setAlias(LinglongApplication.getInstance(), alias, new TagAliasCallback() {
                        @Override
                        public void gotResult(int resultCode, String alias, Set<String> set) {
                            // A non-zero result code means the alias was not set; it is only
                            // logged and not retried here.
                            if (resultCode != 0) {
                                Log.w("PUSH", "setAlias failed error=" + resultCode + " msg=" + alias);
                            }
                        }
                    });
            }

        };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // The listener is attached first so that every later page change reaches onPageSelected
        // and its analytics.
        viewPager.setOnPageChangeListener(this);
        contentWrapper  = (FrameLayout) findViewById(R.id.content_wrapper);
        // The guide pager is added on top of the content and removed once the user swipes past its
        // last page, which also sets the flag so it never returns. With guideLayouts empty, the
        // adapter reports one blank page, so a single swipe past it dismisses the overlay.
        if (!PrefsStore.getBoolean(this, "pref_has_guide_view_shown", false)) {
            guideViewPager = new MyViewPager(this);
            guideViewPager.setCallback(new MyViewPager.OverScrollListener() {
                    @Override
                    public void onSwipePastEnd() {
                        PrefsStore.putBoolean(Main2Activity.this, "pref_has_guide_view_shown", true);
                        contentWrapper.removeView(guideViewPager);
                    }
                });

            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
            
            guideViewPager.setAdapter(guideAdapter);
            contentWrapper.addView(guideViewPager, layoutParams);
        }

        boolean hasShownPublishGuide = PrefsStore.getBoolean(this, "pref_has_guide_main_publish_shown", false);
        boolean hasShownSearchGuide = PrefsStore.getBoolean(this, "pref_has_guide_main_search_shown", false);
        // The overlay is wired while either guide is unseen, but it is made visible here only for
        // a valid account; a logged-out user first sees it through ACTION_HOT_SALON_PAGE_MORE.
        if (!hasShownPublishGuide || !hasShownSearchGuide) {
            final View guideView = findViewById(R.id.guide_view_main);
            final View publishView = guideView.findViewById(R.id.guide_salon_publish);
            final View searchView = guideView.findViewById(R.id.guide_main_search);
            
            guideView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	NBSEventTrace.onClickEvent(v);
                        // The first tap after the search hint hides it, marks search as seen and
                        // shows the publish hint if logged in or closes the overlay if not. A
                        // later tap hides everything and marks publish as seen.
                        if (!PrefsStore.getBoolean(Main2Activity.this, "pref_has_guide_main_search_shown", false)) {
                            if (Account.hasValidAccount()) {
                                publishView.setVisibility(View.VISIBLE);
                            } else {
                                guideView.setVisibility(View.GONE);		
                            }
                            searchView.setVisibility(View.GONE);
                            PrefsStore.putBoolean(Main2Activity.this, "pref_has_guide_main_search_shown", true);
                        } else {
                            publishView.setVisibility(View.GONE);
                            searchView.setVisibility(View.GONE);
                            guideView.setVisibility(View.GONE);
                            PrefsStore.putBoolean(Main2Activity.this, "pref_has_guide_main_publish_shown", true);
                        }
                    }
                });
            if (Account.hasValidAccount()) {
                guideView.setVisibility(View.VISIBLE);
                publishView.setVisibility(View.VISIBLE);
                searchView.setVisibility(View.GONE);
            }
        }

        notificationTab = (TextView) findViewById(R.id.tab_notification);
        long lastUploadTime = PrefsStore.getLong(this, "pref_last_ul_time", 0L);
        // 7 * 24 * 3600 * 1000L is 604,800,000 ms, one week; the trailing L makes the product a
        // long. A missing timestamp defaults to 0, so the first run with an account always
        // uploads.
        if (Account.hasValidAccount() && System.currentTimeMillis() - lastUploadTime > 7 * 24 * 3600 * 1000L) {
            Intent service= new Intent(this, LinglongService.class);
            service.setAction("ACTION_UPLOAD_PHONE");
            startService(service);
        }

        if (Account.hasValidAccount()) {
            Intent service= new Intent(this, LinglongService.class);
            service.setAction("ACTION_UPLOAD_SALON_DRAFT");
            startService(service);
        }

		// One receiver is registered under five filters; the single unregisterReceiver call in
		// onDestroy drops all of them.
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(LinglongApplication.getInstance());
        manager.registerReceiver(messageReceiver, new IntentFilter("ACTION_NEW_MESSAGE"));
        manager.registerReceiver(messageReceiver, new IntentFilter("ACTION_ACCOUNT_CHANGED"));
        manager.registerReceiver(messageReceiver, new IntentFilter("ACTION_HOT_SALON_PAGE_MORE"));
        manager.registerReceiver(messageReceiver, new IntentFilter(ACTION_SET_MSG_ICON));
        manager.registerReceiver(messageReceiver, new IntentFilter(ACTION_CLEAR_MSG_ICON));
        UmengUpdateAgent.update(this);
        NBSAppAgent.setLicenseKey("YOUR_NBS_LICENSE_KEY").withLocationServiceEnabled(true).start(this);

        handler.post(setAliasTask);
		
        // For a valid account this queries messages and message settings at startup;
        // ACTION_ACCOUNT_CHANGED repeats the same steps after a later login.
        if (Account.hasValidAccount()) {
            Intent service = new Intent("ACTION_QUERY_MESSAGE");
            service.setClass(this, LinglongService.class);
            startService(service);
            NotificationSettingsActivity.fetchMessageConfig();
        }
    }

    @Override 
        protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents without extras are ignored; isNewUser defaults to false when the key is absent.
        Bundle args = intent.getExtras(); 
        if(args!=null){  
            boolean isNewUser = args.getBoolean("isNewUser");
            if(isNewUser&&Account.hasValidAccount())
                {
                    // A non-empty hot-users string only changes the pending transition animation;
                    // errors are silently dropped.
                    UserApi.getHotUsers(new IResponseCallback(){
                        @Override
                        public void onSuccess(Object result) {
                            String hotUsers = (String) result;
                            if(!TextUtils.isEmpty(hotUsers))
                                {
                                    Main2Activity.this.overridePendingTransition(R.anim.activity_in_from_bottom,R.anim.activity_keep_fade_out);
                                }
                        }
                        @Override
                        public void onError(String message, int error) {

                        }});


                }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        TCAgent.onResume(this);

        if (!advertHandled) {
            // Reads the original launch intent, not one delivered through onNewIntent, because
            // getIntent is not replaced here.
            String url = getIntent().getStringExtra("ADVER_URL");
            if (!StringUtils.isBlank(url)) {
                AppUtils.openUrl(this, url);
            }
            advertHandled = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        TCAgent.onPause(this);
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy so no broadcast reaches a view being torn down.
        LocalBroadcastManager.getInstance(LinglongApplication.getInstance()).unregisterReceiver(messageReceiver);
        super.onDestroy();
        instance = null;
    }

    @Override
    protected void onTabChecked(RadioGroup group, int checkedId) {
        switch (checkedId) {
        case R.id.tab_commodity:
            setCurrentTab(TAB_DISCOVER);
            break;
        case R.id.tab_home:
            setCurrentTab(TAB_HOME);
            break;
        case R.id.tab_discover:
            setCurrentTab(TAB_CREATE);
            break;
        case R.id.tab_notification:
            setCurrentTab(TAB_NOTIFICATION);
            break;
        case R.id.tab_me:
            setCurrentTab(TAB_ME);
            MobclickAgent.onEvent(this, "PersonalPageEvent");//统计进入个人主页的人数
            break;
        default:
            break;
        }
    }
        
    @Override
    protected void setCurrentTab(int index) {
        super.setCurrentTab(index);
        // Keeps the radio group in step when the tab changes from code, such as the reset to tab 0
        // on logout.
        getTabContainer().check(getTabIdForIndex(index));
    }

    private int getTabIdForIndex(int index) {
        // Unknown indexes return -1, which makes RadioGroup.check clear the selection.
        int id = -1;
        switch (index) {
        case 0:
            id = R.id.tab_home;
            break;
        case 1:
            id = R.id.tab_commodity;
            break;
        case 2:
            id = R.id.tab_discover;
            break;
        case 3:
            id = R.id.tab_notification;
            break;
        case 4:
            id = R.id.tab_me;
            break;
        default:
            break;
        }
        return id;
    }

    @Override
    protected int getTabCount() {
        return tabIds.length;
    }

    @Override
    protected Fragment createFragment(int index) {
        Fragment fragment = null;

        switch (index) {
        case 0:
            fragment = new HomeFragment();
            break;
        case 1:
            fragment = new UnloggedFollowFragment();
            break;
        case 2:
            fragment = new CreateFragment();
            break;
        case 3:
            fragment = new NotLoginNotificationFragment();
            break;
        case 4:
            fragment = new NotLoginMeFragment();
            break;
        default:

            break;
        }
        return fragment;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {

        // TAB_CREATE has no case, so selecting it logs under the default home label.
        String tab_name = "首页";
        switch (position) {
        case TAB_HOME:
            tab_name = "首页";
            break;
        case TAB_DISCOVER:
            tab_name = "关注";
            break;
        case TAB_NOTIFICATION:
            tab_name = "消息";
            break;
        case TAB_ME:
            tab_name = "我的";
            break;
        default:
            break;
        } 	
        AppUtils.logDebug(TAG, "tab_name==" + tab_name + "&&position==" + position);
        HashMap<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("tab_name", tab_name);
        // The same event is recorded under one of two view names, chosen by login state at the
        // time of the swipe.
        if (Account.hasValidAccount()) {
            UserLogManager.getInstance().recordWithView("tab_click", paramsMap, "登录tabbar");
        } else {
            UserLogManager.getInstance().recordWithView("tab_click", paramsMap, "未登录tabbar");
        }
    }


    @Override
    public void onPageScrollStateChanged(int state) {

    }
    /**
     * Pages come from guideLayouts followed by one extra blank View; getCount adds that page, and
     * swiping past it ends the guide.
     */
    private PagerAdapter guideAdapter = new PagerAdapter() {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view;
                if (position < guideLayouts.length) {
                    view = getLayoutInflater().inflate(guideLayouts[position], container, false);
                } else {
                    view = new View(Main2Activity.this);
                }
                container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object view) {
                container.removeView((View) view);
            }

            @Override
            public int getCount() {
                return guideLayouts.length + 1;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Pages are the views themselves, so identity comparison is enough for the pager
                // to match them.
                return view == object;
            }
        };

    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The unread marker is skipped when logged out or when the notification tab is
                // already showing.
                if ("ACTION_NEW_MESSAGE".equals(intent.getAction()) || ACTION_SET_MSG_ICON.equals(intent.getAction())) {
                    AppUtils.logDebug(TAG, "received new msg");
                    if (!Account.hasValidAccount() || getCurrentTab() == TAB_NOTIFICATION) {
                        return;
                    }
                    notificationTab.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.tab_notification_with_indicator), null, null);
                } else if ("ACTION_ACCOUNT_CHANGED".equals(intent.getAction())) {
					// On logout the icon is cleared, the home tab is selected and the stored
					// other-user records are deleted; on login, config, phone upload and message
					// query are started and the publish hint is shown if unseen.
					if(!Account.hasValidAccount()) {
						notificationTab.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.tab_notification), null, null);
						setCurrentTab(0);
						LinglongApplication.getInstance().getDaoSession().getOtherUserInfoDao().deleteAll();
					}else {
                        NotificationSettingsActivity.fetchMessageConfig();
                        Intent service= new Intent(Main2Activity.this, LinglongService.class);
                        service.setAction("ACTION_UPLOAD_PHONE");
                        startService(service);
                        Intent service2 = new Intent(Main2Activity.this, LinglongService.class);
                        service2.setAction("ACTION_QUERY_MESSAGE");
                        startService(service2);

                        boolean hasShownPublishGuide = PrefsStore.getBoolean(Main2Activity.this, "pref_has_guide_main_publish_shown", false);
                        boolean hasShownSearchGuide = PrefsStore.getBoolean(Main2Activity.this, "pref_has_guide_main_search_shown", false);
                        final View guideView = findViewById(R.id.guide_view_main);
                        final View publishView = guideView.findViewById(R.id.guide_salon_publish);
                        final View searchView = guideView.findViewById(R.id.guide_main_search);
                        if (!hasShownPublishGuide) {
                            guideView.setVisibility(View.VISIBLE);
                            publishView.setVisibility(View.VISIBLE);
                            searchView.setVisibility(View.GONE);
                        }

					}
                    // Runs for both logout and login so the push alias follows the account,
                    // becoming empty when the user id is 0.
                    handler.post(setAliasTask);
                } else if ("ACTION_HOT_SALON_PAGE_MORE".equals(intent.getAction())) {
                    // Shows the search hint once; after the search flag is set this broadcast
                    // changes nothing.
                    if (PrefsStore.getBoolean(Main2Activity.this, "pref_has_guide_main_search_shown", false)) {
                        return;
                    }
                    findViewById(R.id.guide_view_main).setVisibility(View.VISIBLE);
                    findViewById(R.id.guide_salon_publish).setVisibility(View.GONE);
                    findViewById(R.id.guide_main_search).setVisibility(View.VISIBLE);
                } else if (ACTION_CLEAR_MSG_ICON.equals(ACTION_CLEAR_MSG_ICON)) {
                    // Resets the notification tab to its plain drawable without the unread
                    // indicator.
                    notificationTab.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.tab_notification), null, null);
                }
            }
        };

}
