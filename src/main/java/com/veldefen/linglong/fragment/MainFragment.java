/*
 * Hosts the app's five-tab main screen, keeping a ViewPager and a RadioGroup in step through
 * setCurrentTab and onTabChecked, and mapping each page position to a tab fragment in
 * createTabFragment. When the views are set up, it starts background service actions, push-alias
 * binding, a delayed chat receive, push-setting sync and an optional hot-users screen. It also
 * registers one broadcast receiver and an EventBus subscription, both of which onDestroy removes.
 * The receiver updates the notification tab's badge and reacts to account, publish and guide
 * broadcasts, while onPageEvent turns FragmentStartRequest events into fragment navigation.
 * Lifecycle and result callbacks are forwarded by hand to child fragments picked by the current
 * page index.
 */
package com.veldefen.linglong.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.networkbench.agent.impl.NBSAppAgent;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.ChatApi;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.UmenApi;
import com.veldefen.linglong.api.UserApi;
import com.veldefen.linglong.event.FragmentStartRequest;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.UserInfo;
import com.veldefen.linglong.service.LinglongService;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.AppUtils2;
import com.veldefen.linglong.utils.PrefsStore;
import com.veldefen.linglong.utils.UserLogManager;
import com.tendcloud.tenddata.TCAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.yokeyword.fragmentation.anim.DefaultNoAnimator;
import me.yokeyword.fragmentation.anim.FragmentAnimator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;
import com.veldefen.linglong.utils.StringUtils;

public class MainFragment extends MainTabFragment2 implements ViewPager.OnPageChangeListener {
    private static final String TAG = MainFragment.class.getSimpleName();
    /**
     * The TAB_ constants are page positions, and createTabFragment, tabIdForPosition,
     * onPageSelected and onFragmentResult all use the same numbers; for example TAB_ME (4) is the
     * fifth page, the tab_me radio button and index 4 of the child fragment list.
     */
    public static final int TAB_COMMODITY = 0;
    public static final int TAB_HOME = 1;
    public static final int TAB_DISCOVER = 2;
    public static final int TAB_NOTIFICATION = 3;
    public static final int TAB_ME = 4;
    /**
     * Argument key for a URL that onResume opens once, on the first resume only.
     */
    public static final String ADVER_URL="ADVER_URL";



    /**
     * Only the length of this array is read, by getTabCount, so its order has no effect here; a
     * new tab also needs a constant and cases in createTabFragment and tabIdForPosition.
     */
    private static final int[] tabOrder = new int[]{
            TAB_COMMODITY,
            TAB_DISCOVER,
            TAB_HOME,
            TAB_NOTIFICATION,
            TAB_ME
    };
    /**
     * Bundle key under which onSaveInstanceState stores the current tab and onViewStateRestored
     * reads it back.
     */
    public static final String MAIN_SHOW_PAGE_KEY = "MAIN_SHOW_PAGE_KEY";
    private boolean guideShown;
    /**
     * Holds the most recently scheduled chat-receive runnable so that onDestroy can remove it from
     * taskHandler.
     */
    private Runnable receiveChatTask;
    /**
     * Set on the first onResume, so the advert URL is opened at most once for this fragment
     * instance.
     */
    private boolean advertShown;





    /**
     * Guarantees a non-null argument Bundle, which onResume reads ADVER_URL from without a null
     * check; a null args becomes an empty Bundle.
     */
    public static MainFragment newInstance(Bundle args) {
        if (args == null) {
            args = new Bundle();
        }

        MainFragment fragment = new MainFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(@android.support.annotation.Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Static call; the fetched profile is applied only if an account is valid when the
        // response arrives.
        loadUserInfo();

    }

    @Override
    protected FragmentAnimator onCreateFragmentAnimator() {
        // Fragments started from here open and close without animation.
        return new DefaultNoAnimator();
    }

    /**
     * Local broadcast actions that show and clear the unread indicator on the notification tab;
     * messageReceiver handles both.
     */
    public static final String ACTION_SET_MSG_ICON     = "ACTION_SET_MSG_ICON";
    public static final String ACTION_CLEAR_MSG_ICON     = "ACTION_CLEAR_MSG_ICON";

    /**
     * Notification tab button whose top drawable messageReceiver swaps between the plain icon and
     * the one with an indicator.
     */
    private TextView notificationTab;

    @Override
    protected void initViews(View view) {
        super.initViews(view);
        // Pairs with the unregister at the end of onDestroy; onPageEvent receives
        // FragmentStartRequest events only while this registration holds.
        EventBus.getDefault().register(this);
        viewPager.setOnPageChangeListener(this);

        // All five tab buttons are made visible here, whatever their state in the layout.
        view.findViewById(R.id.tab_home).setVisibility(View.VISIBLE);
        view.findViewById(R.id.tab_commodity).setVisibility(View.VISIBLE);
        view.findViewById(R.id.tab_discover).setVisibility(View.VISIBLE);
        view.findViewById(R.id.tab_me).setVisibility(View.VISIBLE);
        view.findViewById(R.id.tab_notification).setVisibility(View.VISIBLE);

        notificationTab = (TextView) view.findViewById(R.id.tab_notification);

        // Both service actions start only for a valid account, each as a separate start command to
        // LinglongService.
        if (Account.hasValidAccount()) {
            Intent intent = new Intent(activity, LinglongService.class);
            intent.setAction("ACTION_UPLOAD_PHONE");
            activity.startService(intent);
        }

        if (Account.hasValidAccount()) {
            Intent intent = new Intent(activity, LinglongService.class);
            intent.setAction("ACTION_UPLOAD_SALON_DRAFT");
            activity.startService(intent);
        }

        // The same receiver is registered once per action; a logged-out user still receives these
        // broadcasts, and the receiver checks the account itself where that matters.
        LocalBroadcastManager m = LocalBroadcastManager.getInstance(LinglongApplication.getInstance());
        m.registerReceiver(messageReceiver, new IntentFilter("ACTION_NEW_MESSAGE"));
        m.registerReceiver(messageReceiver, new IntentFilter("ACTION_ACCOUNT_CHANGED"));
        m.registerReceiver(messageReceiver, new IntentFilter("ACTION_NEW_SALON_PUBLISH"));
        m.registerReceiver(messageReceiver, new IntentFilter("ACTION_HOT_SALON_PAGE_MORE"));
        m.registerReceiver(messageReceiver, new IntentFilter(ACTION_SET_MSG_ICON));
        m.registerReceiver(messageReceiver, new IntentFilter(ACTION_CLEAR_MSG_ICON));

        LinglongApplication.getInstance().registerReceiver(messageReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        // The update check and the monitoring agent start each time the views are set up.
        com.umeng.update.UmengUpdateAgent.update(activity);
        NBSAppAgent.setLicenseKey("YOUR_NBS_LICENSE_KEY")
                .withLocationServiceEnabled(true)
                .start(activity);
        // Tags crash reports with the user id only when the current account is valid.
        if (Account.isValidAccount(Account.getAccount()))
            NBSAppAgent.setUserCrashMessage("用户ID", String.valueOf(Account.getAccount().getUserid()));

        // Alias binding is posted to run on the next loop, and chat receiving waits 5000 ms;
        // onDestroy removes setAliasTask and whichever runnable receiveChatTask then holds.
        taskHandler.post(setAliasTask);
        receiveChatTask = new Runnable() {
            @Override
            public void run() {
                ChatApi.receiverChat();
            }
        };
        taskHandler.postDelayed(receiveChatTask, 5000);

        if (Account.hasValidAccount()) {
            Intent i = new Intent("ACTION_QUERY_MESSAGE");
            i.setClass(activity, LinglongService.class);
            activity.startService(i);

            NotificationSettingsActivity.setupScrollListener();
        }

        syncPushSettings();

        // Arguments come from newInstance, which never leaves them null.
        if(getArguments()!=null){
            showHotUsersIfNew(getArguments());
        }

    }

    /**
     * Acts only when the isNewUser argument is true and an account is valid. It fetches hot users
     * and, if the response string is non-empty, opens HotUsersFragment with that raw string under
     * EXTRA_HOT_USERS; an empty response or an error opens nothing. It also schedules another chat
     * receive 5000 ms later and stores it in receiveChatTask.
     */
    private void showHotUsersIfNew(Bundle args){
        if(args.getBoolean("isNewUser",false) && Account.hasValidAccount()){
            UserApi.getHotUsers(new IResponseCallback<String>() {
                @Override
                public void onSuccess(String data) {
                    handleHotUsers(data);
                }

                public void handleHotUsers(String data){
                    if(!TextUtils.isEmpty(data)){
                        HotUsersFragment fragment=new HotUsersFragment();
                        Bundle arg=new Bundle();
                        arg.putString("EXTRA_HOT_USERS",data);
                        fragment.setArguments(arg);
                        postStartEvent(fragment);
                    }
                }

                @Override
                public void onError(String message, int code) {

                }
            });

            receiveChatTask = new Runnable() {
                @Override
                public void run() {
                    ChatApi.receiverChat();
                }
            };
            taskHandler.postDelayed(receiveChatTask, 5000);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current tab so that a recreated fragment returns to it.
        outState.putInt(MAIN_SHOW_PAGE_KEY, getCurrentTab());
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // When the key is absent, getInt falls back to 0, which is TAB_COMMODITY.
        if (savedInstanceState != null)
            setCurrentTab(savedInstanceState.getInt(MAIN_SHOW_PAGE_KEY));
    }

    /**
     * Created with the fragment, so it runs setAliasTask and the chat-receive runnables on the
     * looper of the thread that built the fragment.
     */
    private Handler taskHandler = new Handler();
    /**
     * Binds the JPush alias to the current user id.
     */
    private Runnable setAliasTask = new Runnable() {

        @Override
        public void run() {
            // A user id of 0 becomes the empty alias and any other id becomes its decimal text,
            // e.g. 1234 becomes "1234". A non-zero result code is only logged and never retried.
            int userid = Account.getAccount().getUserid();
            String userId = userid == 0 ? "" : String.valueOf(userid);
            JPushInterface.setAlias(LinglongApplication.getInstance(), userId, new TagAliasCallback() {

                @Override
                public void gotResult(int code, String alias, Set<String> tags) {
                    if (code != 0) {
                        Log.w("PUSH", "setAlias failed error=" + code + " msg=" + alias);
                    }
                }
            });
        }
    };

    /**
     * Fetches eight push settings as a JSON object keyed "0" to "7" and stores each under
     * pushSetting plus the same digit, so key "3" is saved as pushSetting3. A JSONException is
     * printed and skipped, and a request error is only logged; in both cases the stored values
     * stay as they were.
     */
    private void syncPushSettings() {
        UserApi.getPushSettingList(new IResponseCallback<String>() {
            @Override
            public void onSuccess(String data) {
                handlePushSettings(data);
            }

            public void handlePushSettings(String data) {
                try {
                    JSONObject jsonObject = NBSJSONObjectInstrumentation.init(data);
                    // All eight reads finish before any write. A missing or non-numeric key throws
                    // before the first putInt, so the stored settings are never partly updated.
                    int intSetting1=jsonObject.getInt("0");
                    int intSetting2=jsonObject.getInt("1");
                    int intSetting3=jsonObject.getInt("2");
                    int intSetting4=jsonObject.getInt("3");
                    int intSetting5=jsonObject.getInt("4");
                    int intSetting6=jsonObject.getInt("5");
                    int intSetting7=jsonObject.getInt("6");
                    int intSetting8=jsonObject.getInt("7");

                    PrefsStore.putInt(activity, "pushSetting0", intSetting1);
                    PrefsStore.putInt(activity, "pushSetting1", intSetting2);
                    PrefsStore.putInt(activity, "pushSetting2", intSetting3);
                    PrefsStore.putInt(activity, "pushSetting3", intSetting4);
                    PrefsStore.putInt(activity, "pushSetting4", intSetting5);
                    PrefsStore.putInt(activity, "pushSetting5", intSetting6);
                    PrefsStore.putInt(activity, "pushSetting6", intSetting7);
                    PrefsStore.putInt(activity, "pushSetting7", intSetting8);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String message, int code) {
                AppUtils.logDebug(TAG, "推送设置－－请求错误" + message);
            }
        });
    }


    @Override
    protected Fragment createTabFragment(int position) {
        // Returns null for any position outside 0 to 4.
        BaseFragment2 fragment = null;
        switch (position) {
            case TAB_HOME:
                fragment = new HomeFragment2();
                break;
            case TAB_NOTIFICATION:
                fragment = new MessageCategoryFragment();
                break;
            case TAB_ME:
                fragment = new MeFragment();
                break;
            case TAB_DISCOVER:
                fragment = new DiscoverFragment();
                break;
            case TAB_COMMODITY:
                fragment = new CommodityFragment();
                break;
        }

        return fragment;
    }


    @Override
    protected void setCurrentTab(int position) {
        // Also checks the matching radio button. If that leads back to onTabChecked, the same
        // position comes back here, and re-checking an already checked id fires nothing further,
        // which ends the cycle.
        super.setCurrentTab(position);

        getTabContainer().check(tabIdForPosition(position));
    }

    private int tabIdForPosition(int position) {
        // Stays -1 for an unknown position, and RadioGroup.check(-1) clears the selection.
        int tabId = -1;
        switch (position) {
            case TAB_COMMODITY:
                tabId = R.id.tab_commodity;
                break;
            case TAB_DISCOVER:
                tabId = R.id.tab_discover;
                break;
            case TAB_HOME:
                tabId = R.id.tab_home;
                break;
            case TAB_NOTIFICATION:
                tabId = R.id.tab_notification;
                break;
            case TAB_ME:
                tabId = R.id.tab_me;
                break;
        }
        return tabId;
    }

    @Override
    protected void onTabChecked(RadioGroup group, int checkedId) {
        // Maps a checked radio id back to its page position, the inverse of tabIdForPosition. The
        // discover and me tabs also report analytics events with the stored duiuuid and the
        // checked id as text.
        switch (checkedId) {
            case R.id.tab_commodity:
                setCurrentTab(TAB_COMMODITY);
                break;
            case R.id.tab_home:
                setCurrentTab(TAB_HOME);
                break;
            case R.id.tab_discover:
                setCurrentTab(TAB_DISCOVER);
                UmenApi.getUmenBuriedPointInfo(
                        PrefsStore.getString(LinglongApplication.getInstance(), "duiuuid", ""), "", "SalonsCategoryListEvent",
                        String.valueOf(checkedId), "0");
                com.umeng.analytics.MobclickAgent.onEvent(activity, "SalonsCategoryListEvent");
                break;
            case R.id.tab_notification:
                setCurrentTab(TAB_NOTIFICATION);
                break;
            case R.id.tab_me:
                setCurrentTab(TAB_ME);
                UmenApi.getUmenBuriedPointInfo(
                        PrefsStore.getString(LinglongApplication.getInstance(), "duiuuid", ""), "", "MinePageEvent",
                        String.valueOf(checkedId), "0");
                com.umeng.analytics.MobclickAgent.onEvent(activity, "PersonalPageEvent");
                break;
        }
    }

    /**
     * One receiver serves all seven filters: six local ones and the system's close-dialogs broadcast,
     * which only reaches a receiver registered with a Context. onDestroy unregisters it from both.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The indicator is shown only with a valid account and only when the notification tab
            // is not the current page.
            if ("ACTION_NEW_MESSAGE".equals(intent.getAction())||ACTION_SET_MSG_ICON.equals(intent.getAction())) {
                if (Account.hasValidAccount()) {
                    if(getCurrentTab()!=TAB_NOTIFICATION)
                        notificationTab.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.tab_notification_with_indicator), null, null);
                }
            } else if ("ACTION_ACCOUNT_CHANGED".equals(intent.getAction())) {
                // Re-runs the phone upload and the message query for the new account; the alias
                // task is posted whatever the account state.
                if (Account.hasValidAccount()) {
                    NotificationSettingsActivity.setupScrollListener();
                    Intent i = new Intent(activity, LinglongService.class);
                    i.setAction("ACTION_UPLOAD_PHONE");
                    activity.startService(i);

                    Intent ii = new Intent(activity, LinglongService.class);
                    ii.setAction("ACTION_QUERY_MESSAGE");
                    activity.startService(ii);
                }
                taskHandler.post(setAliasTask);
            } else if ("ACTION_NEW_SALON_PUBLISH".equals(intent.getAction())) {

                // A new publish brings the user to the home tab.
                if (getCurrentTab() != TAB_HOME) {
                    setCurrentTab(TAB_HOME);
                }
            } else if ("ACTION_HOT_SALON_PAGE_MORE".equals(intent.getAction())) {
                // Shows the search guide overlay unless the pref flag is already true; getView()
                // is null once the view is gone, so the check keeps this from touching a missing
                // view.
                if (!PrefsStore.getBoolean(activity, "pref_has_guide_main_search_shown", false) &&
                        getView() != null) {
                    getView().findViewById(R.id.guide_view_main).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.guide_salon_publish).setVisibility(View.GONE);
                    getView().findViewById(R.id.guide_main_search).setVisibility(View.VISIBLE);
                }
            }else if(ACTION_CLEAR_MSG_ICON.equals(intent.getAction()))
            {
                // Clears the indicator whatever the account state or the current tab.
                notificationTab.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.tab_notification), null, null);
            }else if(Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction()))
            {
                String action=intent.getAction();
                if(action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
                {
                    // The system sends reason homekey when the Home key closes system dialogs;
                    // only that case records a close event.
                    String reason=intent.getStringExtra("reason");
                    if(TextUtils.equals(reason,"homekey"))
                    {
                        UserLogManager.getInstance().record("close",null);
                    }
                }
            }
        }
    };

    @Override
    protected int getTabCount() {
        // Five tabs, the length of tabOrder.
        return tabOrder.length;
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }

    @Override
    public void onPageSelected(int i) {

        // Position 2, the discover tab, keeps this default name and leaves the application's page
        // name unchanged.
        String pageName = "首页";

        switch (i) {
            case 0: {
                pageName = "好货";
                LinglongApplication.getInstance().setPageName("好货页面");
                break;
            }
            case 1: {
                pageName = "关注";
                LinglongApplication.getInstance().setPageName("已登录状态关注页");
                break;
            }
            case 3: {
                pageName = "消息";
                LinglongApplication.getInstance().setPageName("消息页");
                break;
            }
            case 4: {
                pageName = "我的";
                LinglongApplication.getInstance().setPageName("我的个人页");
                break;

            }
        }


        // Each page change is logged with the tab name and a view label chosen by login state.
        Map<String, String> dataMap = new HashMap<String, String>();
        dataMap.put("tab_name", pageName);
        if (Account.hasValidAccount()) {
            UserLogManager.getInstance().recordWithView("tab_click", dataMap, "登录tabbar");
        } else {
            UserLogManager.getInstance().recordWithView("tab_click", dataMap, "未登录tabbar");
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }




    @Override
    public void onResume() {
        super.onResume();
        TCAgent.onResume(activity);
        // The first resume opens the advert URL from the arguments if it is not blank, then sets
        // the flag whether or not a URL was present. Later resumes refresh the application's page
        // name for the current page instead.
        if(!advertShown){
            String adverUrl=this.getArguments().getString(ADVER_URL);
            if(!StringUtils.isBlank(adverUrl)){
                AppUtils.openUrl(activity,adverUrl);
            }
            advertShown=true;
        }else {

            try
            {

                int currentPage = viewPager.getCurrentItem(); //得到当前ViewPager的view的位置
                switch (currentPage) {
                    case 0: {

                        LinglongApplication.getInstance().setPageName("好货页面");
                        break;
                    }
                    case 1: {
                        // On page 1 the first fragment in the child list is resumed by hand. If
                        // the list is empty or that fragment is not a SupportFragment, the
                        // exception is printed and ignored.
                        me.yokeyword.fragmentation.SupportFragment fragment = (me.yokeyword.fragmentation.SupportFragment) getChildFragmentManager().getFragments().get(0);
                        fragment.onResume();
                        break;
                    }

                    case 3: {
                        LinglongApplication.getInstance().setPageName("消息页");
                        break;
                    }
                    case 4: {
                        LinglongApplication.getInstance().setPageName("我的个人页");
                        break;

                    }
                }
            }catch (Exception e)
            {
                e.printStackTrace();

            }
        }

    }


    @Override
    public void onPause() {

        super.onPause();
        TCAgent.onPause(activity);
        try
        {

            int currentPage = viewPager.getCurrentItem(); //得到当前ViewPager的view的位置
            switch (currentPage) {

                // Only page 1 gets a manual pause, on the same first child fragment that onResume
                // resumes.
                case 1: {
                    me.yokeyword.fragmentation.SupportFragment fragment = (me.yokeyword.fragmentation.SupportFragment) getChildFragmentManager().getFragments().get(0);
                    fragment.onPause();
                    break;
                }
            }
        }catch (Exception e)
        {
            e.printStackTrace();

        }

    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
        super.onFragmentResult(requestCode, resultCode, data);
        // Forwards the result to the child fragment whose list index equals the current page, e.g.
        // on TAB_NOTIFICATION (3) it calls fragments.get(3); this depends on the child list being
        // in page order. Pages 1 and 2 receive nothing, and any exception is printed and ignored.
        try {
            int  currentPage = viewPager.getCurrentItem(); //得到当前ViewPager的view的位置
            List<Fragment> fragments = getChildFragmentManager().getFragments();
            switch (currentPage) {

                case TAB_COMMODITY: {

                    me.yokeyword.fragmentation.SupportFragment fragment = (me.yokeyword.fragmentation.SupportFragment) fragments.get(TAB_COMMODITY);
                    fragment.onFragmentResult(requestCode, resultCode, data);

                    break;
                }
                case TAB_NOTIFICATION: {
                    me.yokeyword.fragmentation.SupportFragment fragment = (me.yokeyword.fragmentation.SupportFragment) fragments.get(TAB_NOTIFICATION);
                    fragment.onFragmentResult(requestCode, resultCode, data);

                    break;

                }
                case TAB_ME: {
                    me.yokeyword.fragmentation.SupportFragment fragment = (me.yokeyword.fragmentation.SupportFragment) fragments.get(TAB_ME);
                    fragment.onFragmentResult(requestCode, resultCode, data);

                    break;

                }
            }
        }catch (Exception e)
        {
            e.printStackTrace();

        }
    }

    @Override
    public void onDestroy() {
        // Removes the receiver from both the local manager and the application context and cancels
        // pending handler work before the superclass teardown; the EventBus subscription is
        // released last.
        LocalBroadcastManager m = LocalBroadcastManager.getInstance(LinglongApplication.getInstance());
        m.unregisterReceiver(messageReceiver);
        LinglongApplication.getInstance().unregisterReceiver(messageReceiver);
        taskHandler.removeCallbacks(receiveChatTask);
        taskHandler.removeCallbacks(setAliasTask);
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    // update user info
    public static void loadUserInfo() {

        // Request errors are ignored. On success the account is updated only if it is still valid,
        // using the value from info.getUserInfo().
        UserApi.getMyInfo(new IResponseCallback<UserInfo>() {
            @Override
            public void onSuccess(UserInfo data) {
                handleUserInfo(data);
            }

            public void handleUserInfo(UserInfo info) {

                if (Account.hasValidAccount()) {
                    Account.getAccount().updateInfo(info.getUserInfo());
                }
            }

            @Override
            public void onError(String message, int code) {

            }
        });
    }

    @Subscribe
    public void onPageEvent(FragmentStartRequest event) {
        // Ignored while the activity is missing or finishing. requestCode -1000 means start
        // without a result: launchMode 2 uses startWithPop, 1 uses startFragment, and any other
        // mode does nothing. The empty else makes the next else pair with the outer if, so every
        // other request code starts for result from the top.
        if (activity != null && !activity.isFinishing()) {
            if (event.requestCode == -1000)
                if (event.launchMode == 2)
                    startWithPop(event.fragment);
                else if (event.launchMode == 1)
                    startFragment(event.fragment);
                else ;
            else {
                startForResultFromTop(event.fragment, event.requestCode);
            }
        }
    }

}
