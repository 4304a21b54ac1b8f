/*
 * Hosts the main screen of five bottom tabs on the inherited viewPager and ties them to login
 * state, first-run guides, push and messaging. onCreate selects the home tab, shows guides gated
 * by stored flags, starts service actions for a logged-in account, registers one receiver for
 * local and system broadcasts, and posts a task that binds the push alias to the user id. Tab
 * choice flows from the radio buttons through onTabChecked to setCurrentTab, which also re-checks
 * the matching button, while the static currentPage tracks which fragment is marked user-visible.
 * Losing the account is handled in three places: onResume redirects to Main2Activity, a conflict
 * extra forces logout with a dialog, and ACTION_ACCOUNT_CHANGED resets the tabs. onDestroy undoes
 * the receiver registrations and the delayed chat task.
 */
package com.veldefen.linglong.app;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.easemob.util.EMLog;
import com.networkbench.agent.impl.NBSAppAgent;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.veldefen.linglong.EM.AccountManager;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.ChatApi;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.UmenApi;
import com.veldefen.linglong.api.UserApi;
import com.veldefen.linglong.fragment.BaseFragment2;
import com.veldefen.linglong.fragment.CreateFragment;
import com.veldefen.linglong.fragment.HomeFragment;
import com.veldefen.linglong.fragment.LoggedFollowFragment;
import com.veldefen.linglong.fragment.MessageCategoryFragment;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.service.LinglongService;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.AppUtils2;
import com.veldefen.linglong.utils.ShareLoginHelper;
import com.veldefen.linglong.utils.PrefsStore;
import com.veldefen.linglong.utils.ToastUtils;
import com.veldefen.linglong.utils.UserLogManager;
import com.veldefen.linglong.widget.MyViewPager;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.update.UmengUpdateAgent;
import com.youzan.sdk.YouzanSDK;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import com.veldefen.linglong.utils.StringUtils;

public class MainActivity extends TabActivity implements ViewPager.OnPageChangeListener {

    private static final String TAG = TabActivity.class.getSimpleName();
    public static final String ALARM_ACTION = "com.veldefen.linglong.ALARM_ACTION";
    /**
     * Static, so every instance shares it; setCurrentPage hides the previous page before storing
     * and showing a new one, and onResume and onPause toggle its visibility along with the
     * activity.
     */
    public static BaseFragment2 currentPage;
    /**
     * Launch-intent extra key; onResume opens a non-blank value once per instance, guarded by
     * adShown.
     */
    public static final String ADVER_URL = "ADVER_URL";
    /**
     * Holds the delayed chat task from handleNewUser so onDestroy can remove it from taskHandler;
     * only the most recently scheduled runnable is kept here.
     */
    private Runnable chatRunnable;

    /**
     * 顶层的tab页面.
     */
    public static final String TOP_PAGE = "top_page";

    /**
     * Pager positions, which do not match the radio ids by name: tabIdForPosition maps
     * TAB_DISCOVER to tab_commodity, TAB_CREATE to tab_discover and TAB_COMMODITY to tab_me.
     */
    public static final int TAB_HOME = 0;
    public static final int TAB_DISCOVER = 1;
    public static final int TAB_CREATE = 2;
    public static final int TAB_COMMODITY = 3;
    public static final int TAB_NOTIFICATION = 4;

    /**
     * Only its length is read, as the page count from getTabCount, giving five.
     */
    private static final int[] tabIndices = new int[] { TAB_HOME, TAB_DISCOVER, TAB_CREATE, TAB_COMMODITY, TAB_NOTIFICATION };
    /**
     * Layouts for the first-run guide pager; with the array empty, guideAdapter shows only its
     * single blank trailing page.
     */
    private static final int[] guideLayouts = new int[]{};

    private FrameLayout contentWrapper;
    private MyViewPager guidePager;
    private TextView notificationTab;

    public static final String ACTION_CLEAR_MSG_ICON = "ACTION_CLEAR_MSG_ICON";
    public static final String ACTION_SET_MSG_ICON = "ACTION_SET_MSG_ICON";

    /**
     * Time of the last back-key release that showed the exit toast; zero until the first such
     * release, and read by onKeyUp.
     */
    private long lastBackPressTime;
    /**
     * Per-instance flag so the advertising URL from the launch intent opens on the first onResume
     * only.
     */
    private boolean adShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Page changes reach onPageSelected, which sets analytics page names and logs tab clicks.
        viewPager.setOnPageChangeListener(this);
        // Finishes a live Main2Activity instance so it does not remain behind this activity; the
        // logout paths below start Main2Activity again.
        if(null!=Main2Activity.getInstance()&&!Main2Activity.getInstance().isFinishing()){
            Main2Activity.getInstance().finish();
        }
        // All five tab buttons are made visible whatever the layout declares.
        findViewById(R.id.tab_home).setVisibility(View.VISIBLE);
        findViewById(R.id.tab_discover).setVisibility(View.VISIBLE);
        findViewById(R.id.tab_commodity).setVisibility(View.VISIBLE);
        findViewById(R.id.tab_me).setVisibility(View.VISIBLE);
        findViewById(R.id.tab_notification).setVisibility(View.VISIBLE);

        // Starts on home; the override of setCurrentTab also checks the home radio button.
        setCurrentTab(TAB_HOME);

        // setup guide view
        contentWrapper = (FrameLayout) findViewById(R.id.content_wrapper);
        // The full-screen guide pager runs once: its flag is written only when the user swipes
        // past the end, which also removes the pager from contentWrapper. Until that happens it is
        // added again on every onCreate.
        if (!PrefsStore.getBoolean(this, "pref_has_guide_view_shown", false)) {
            guidePager = new MyViewPager(this);
            guidePager.setCallback(new MyViewPager.OverScrollListener() {
                @Override
                public void onSwipePastEnd() {
                    PrefsStore.putBoolean(MainActivity.this, "pref_has_guide_view_shown", true);
                    contentWrapper.removeView(guidePager);
                }
            });
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            guidePager.setAdapter(guideAdapter);
            contentWrapper.addView(guidePager, layoutParams);
        }

        // Two-step overlay guide, a search hint and a publish hint, each with its own stored flag;
        // the overlay is wired only while either flag is still false.
        boolean hasPublishGuideShown = PrefsStore.getBoolean(this, "pref_has_guide_main_publish_shown", false);
        boolean hasSearchGuideShown = PrefsStore.getBoolean(this, "pref_has_guide_main_search_shown", false);
        if (!hasPublishGuideShown || !hasSearchGuideShown) {
            final View guideViewMain = findViewById(R.id.guide_view_main);
            final View guideSalonPublish = guideViewMain.findViewById(R.id.guide_salon_publish);
            final View guideMainSearch = guideViewMain.findViewById(R.id.guide_main_search);
            // Each tap advances one step. For a logged-in user with both flags false, the first
            // tap hides the search hint, shows the publish hint and sets the search flag; the
            // second tap hides everything and sets the publish flag. A guest's first tap hides the
            // whole overlay after setting only the search flag.
            guideViewMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NBSEventTrace.onClickEvent(view);
                    if (!PrefsStore.getBoolean(MainActivity.this, "pref_has_guide_main_search_shown", false)) {
                        if(Account.hasValidAccount()){//非游客模式可见
                            guideSalonPublish.setVisibility(View.VISIBLE);
                        }else{//游客模式第一次跳掉
                            guideViewMain.setVisibility(View.GONE);
                        }
                        guideMainSearch.setVisibility(View.GONE);
                        PrefsStore.putBoolean(MainActivity.this, "pref_has_guide_main_search_shown", true);
                    } else {
                        guideSalonPublish.setVisibility(View.GONE);
                        guideMainSearch.setVisibility(View.GONE);
                        guideViewMain.setVisibility(View.GONE);
                        PrefsStore.putBoolean(MainActivity.this, "pref_has_guide_main_publish_shown", true);
                    }

                }
            });
            // Only a logged-in user is shown the overlay here, starting on the publish hint; the
            // search hint is shown later by the ACTION_HOT_SALON_PAGE_MORE broadcast.
            if (Account.hasValidAccount()) {
                guideViewMain.setVisibility(View.VISIBLE);
                guideSalonPublish.setVisibility(View.VISIBLE);
                guideMainSearch.setVisibility(View.GONE);
            }
        }

        notificationTab = (TextView) findViewById(R.id.tab_notification);
        // Both uploads need an account, so a guest starts neither service action; the receiver
        // repeats the phone upload after a later login.
        if (Account.hasValidAccount()) {
            Intent intent = new Intent(this, LinglongService.class);
            intent.setAction("ACTION_UPLOAD_PHONE");
            startService(intent);
        }

        if (Account.hasValidAccount()) {
            Intent intent = new Intent(this, LinglongService.class);
            intent.setAction("ACTION_UPLOAD_SALON_DRAFT");
            startService(intent);
        }

        // One receiver is registered under five filters on the application-wide manager, and with
        // this activity for the system's close-dialogs broadcast, which a local manager never gets.
        // onDestroy unregisters both, and without it the manager would keep holding this activity.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(LinglongApplication.getInstance());

        localBroadcastManager.registerReceiver(messageReceiver, new IntentFilter(
            "ACTION_NEW_MESSAGE"));

        localBroadcastManager.registerReceiver(messageReceiver, new IntentFilter("ACTION_ACCOUNT_CHANGED"));

        localBroadcastManager.registerReceiver(messageReceiver, new IntentFilter("ACTION_HOT_SALON_PAGE_MORE"));
        localBroadcastManager.registerReceiver(messageReceiver, new IntentFilter(ACTION_SET_MSG_ICON));
        localBroadcastManager.registerReceiver(messageReceiver, new IntentFilter(ACTION_CLEAR_MSG_ICON));
        registerReceiver(messageReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        UmengUpdateAgent.update(this);

        // Starts the performance agent; for a logged-in user the user id is then attached to crash
        // reports.
        NBSAppAgent.setLicenseKey("YOUR_NBS_LICENSE_KEY")
            .withLocationServiceEnabled(true).start(this);

        if (Account.isValidAccount(Account.getAccount())) {
            NBSAppAgent.setUserCrashMessage("用户ID", String.valueOf(Account.getAccount().getUserid()));
        }
        // Posted rather than run inline, so the alias is set on the main thread after onCreate
        // returns; the receiver posts it again on each account change.
        taskHandler.post(aliasRunnable);
        // A logged-in account also triggers a message query in the service and a fetch of message
        // settings.
        if (Account.hasValidAccount()) {
            Intent intent = new Intent("ACTION_QUERY_MESSAGE");
            intent.setClass(this, LinglongService.class);
            startService(intent);
            NotificationSettingsActivity.fetchMessageConfig();
        }
        // Push settings are fetched for guests as well; the conflict check reads the launch intent
        // only.
        loadPushSettings();
        checkConflict();

        // Launch extras may flag a new user; handleNewUser ignores them otherwise.
        if (getIntent().getExtras() != null) {
            handleNewUser(getIntent().getExtras());
        }
    }

    /**
     * Fetches server push settings and caches them as ints pushSetting0 to pushSetting7; request
     * errors are only logged.
     */
    private void loadPushSettings() {
        UserApi.getPushSettingList(new IResponseCallback() {
            @Override
            public void onSuccess(Object object) {
                parsePushSettings((String) object);
            }

            @Override
            public void onError(String message, int code) {
                AppUtils.logDebug(TAG, "推送设置－－请求错误" + message);

            }

            // All eight getInt calls run before any write, so a missing or non-numeric key throws
            // JSONException and none of the eight is stored. Example: a response whose keys "0" to
            // "7" hold 1,1,0,1,1,1,0,0 stores pushSetting0=1 through pushSetting7=0.
            public void parsePushSettings(String message) {
                try {
                    JSONObject jsonObject = NBSJSONObjectInstrumentation.init(message);
                    int setting0 = jsonObject.getInt("0");
                    int setting1 = jsonObject.getInt("1");
                    int setting2 = jsonObject.getInt("2");
                    int setting3 = jsonObject.getInt("3");
                    int setting4 = jsonObject.getInt("4");
                    int setting5 = jsonObject.getInt("5");
                    int setting6 = jsonObject.getInt("6");
                    int setting7 = jsonObject.getInt("7");
                    PrefsStore.putInt(MainActivity.this, "pushSetting0", setting0);
                    PrefsStore.putInt(MainActivity.this, "pushSetting1", setting1);
                    PrefsStore.putInt(MainActivity.this, "pushSetting2", setting2);
                    PrefsStore.putInt(MainActivity.this, "pushSetting3", setting3);
                    PrefsStore.putInt(MainActivity.this, "pushSetting4", setting4);
                    PrefsStore.putInt(MainActivity.this, "pushSetting5", setting5);
                    PrefsStore.putInt(MainActivity.this, "pushSetting6", setting6);
                    PrefsStore.putInt(MainActivity.this, "pushSetting7", setting7);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Acts only when isNewUser is true and an account is logged in: it fetches hot users for the
     * entry animation and schedules ChatApi.receiverChat 5000 ms later on taskHandler. It is
     * called from both onCreate and onNewIntent, so each qualifying intent schedules another chat
     * task.
     */
    private void handleNewUser(Bundle bundle) {

        if (bundle.getBoolean("isNewUser", false)) {
            if (Account.hasValidAccount()) {
                UserApi.getHotUsers(new IResponseCallback() {
                    @Override
                    public void onSuccess(Object object) {
                        final String message = (String) object;
                        showWelcomeTransition(message);

                    }

                    // Applies the slide-in transition only when the hot-user response is
                    // non-empty; the response content itself is not used here.
                    public void showWelcomeTransition(String message) {
                        if (!TextUtils.isEmpty(message)) {
                            overridePendingTransition(R.anim.activity_in_from_bottom,
                                    R.anim.activity_keep_fade_out);
                        }
                    }

                    @Override
                    public void onError(String message, int code) {
                    }
                });
                // 5秒后执行
                chatRunnable = new Runnable() {
                    @Override
                    public void run() {
                        ChatApi.receiverChat();
                    }
                };
                taskHandler.postDelayed(chatRunnable, 5000);
            }
        }
    }

    /**
     * Shows the forced-logout dialog when the launch intent carries conflict=true, at most once
     * per instance via conflictShown; onNewIntent calls showConflictDialog without this check.
     */
    private void checkConflict() {
        //判断账号是否在别处登录
        boolean isConflict = getIntent().getBooleanExtra("conflict", false);
        if (isConflict && !conflictShown) {
            showConflictDialog();
        }
    }

    private boolean conflictShown;

    /**
     * Logs out the chat account and clears the local one before any UI work, so the account is
     * gone even if no dialog appears. On API 17 and up a non-cancelable dialog waits for OK and
     * its dismissal redirects; on older versions a toast replaces the dialog and the redirect
     * happens at once.
     */
    private void showConflictDialog() {
        conflictShown = true;
        AccountManager.getInstance().logout(false, null);
        logoutAccount();
        String st = getResources().getString(R.string.Logoff_notification);
        // No dialog is attempted on a finishing activity, and any exception while building or
        // showing it is only logged.
        if (!this.isFinishing()) {
            try {
                // The builder lives in a field and is cleared by the OK button, so a second call
                // before OK reuses it and overwrites its title, message and listeners.
                if (conflictDialogBuilder == null) {
                    conflictDialogBuilder = new AlertDialog.Builder(MainActivity.this);
                }
                conflictDialogBuilder.setTitle(st);
                conflictDialogBuilder.setMessage(R.string.connect_conflict);
                conflictDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        conflictDialogBuilder = null;
                    }
                });
                // AlertDialog.Builder gained setOnDismissListener in API 17, which is why the
                // redirect-on-dismiss path is gated on that version.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    conflictDialogBuilder.setCancelable(false);
                    conflictDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            Intent intent = new Intent();
                            intent.setClass(getApplicationContext(), Main2Activity.class);
                            // CLEAR_TOP removes any activities above an existing Main2Activity in
                            // its task before it is shown, and this activity then finishes itself.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        }
                    });
                    AlertDialog alertDialog = conflictDialogBuilder.create();
                    alertDialog.show();
                } else {
                    ToastUtils.showLong("账户已在别处登录");
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), Main2Activity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            } catch (Exception e) {
                EMLog.e(TAG, "---------color conflictBuilder error" + e.getMessage());
            }
        }
    }

    private AlertDialog.Builder conflictDialogBuilder;

    /**
     * The stored account name is checked for the weixin prefix before it is blanked, so the WeChat
     * authorization is removed only for such names; afterwards the shop SDK session is ended and
     * the in-memory Account is replaced by a fresh one.
     */
    private void logoutAccount() {
        if (PrefsStore.getString(LinglongApplication.getInstance(), "pref_account_user_account", "").startsWith("weixin")) {
            ShareLoginHelper.getInstance(this).removeOauth(this, com.umeng.socialize.bean.SHARE_MEDIA.WEIXIN);
        }

        PrefsStore.putString(LinglongApplication.getInstance(), "pref_account_user_account", "");
        YouzanSDK.userLogout(this);
        Account.setAccount(new Account());

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();
        if (extras != null) {

            if (extras.getBoolean("isSetTop", false)) {
                // The Integer cast unboxes, so a missing TOP_PAGE extra throws
                // NullPointerException.
                selectTopPage(((Integer) intent.getExtras().get(TOP_PAGE)));
            }

            if (extras.getBoolean("conflict", false)) {
                showConflictDialog();
            }

            handleNewUser(extras);
        }
    }

    /**
     * Only home, TAB_COMMODITY and notification can be chosen from an intent; TAB_DISCOVER,
     * TAB_CREATE and unknown values leave the tab unchanged.
     */
    private void selectTopPage(int topPage) {
        switch (topPage) {
            case TAB_HOME:

                setCurrentTab(TAB_HOME);
                break;
            case TAB_COMMODITY:

                setCurrentTab(TAB_COMMODITY);
                break;
            case TAB_NOTIFICATION:

                setCurrentTab(TAB_NOTIFICATION);
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a valid account the user is sent to Main2Activity and this activity finishes;
        // finish() does not return, so the rest of onResume still runs this time.
        if (!Account.isValidAccount(Account.getAccount())) {
            Intent intent = new Intent(this, Main2Activity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        setCurrentPage(currentPage);
        com.umeng.analytics.MobclickAgent.onResume(this);
        // 声明Activity页面开始时调用, 注意: 屏幕方向变化时会被调用执行多次，请加以过滤判断
        TCAgent.onResume(this);
        if (currentPage != null) {
            currentPage.setUserVisible(true);
        }

        // The advertising URL is opened on the first resume only; adShown is set even when the
        // extra is blank, so it is never checked twice.
        if (!adShown) {
            String adverUrl = getIntent().getStringExtra(ADVER_URL);
            if (!StringUtils.isBlank(adverUrl)) {

                AppUtils.openUrl(this, adverUrl);
            }

            adShown = true;
        }
        // Restores the analytics page name for the current pager item; positions 0 and 2 leave it
        // unchanged.
        try {
            switch (viewPager.getCurrentItem()) {
                case 0:
                    break;
                case 1:
                    LinglongApplication.getInstance().setPageName("已登录状态关注页");
                    break;
                case 3:
                    LinglongApplication.getInstance().setPageName("好货页面");

                    break;
                case 4:
                    LinglongApplication.getInstance().setPageName("消息页");
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPause(this);
        // 声明Activity页面结束时调用, 注意: 屏幕方向变化时会被调用执行多次，请加以过滤判断
        TCAgent.onPause(this);
        if (currentPage != null) {
            currentPage.setUserVisible(false);
        }
    }

    @Override
    public void onDestroy() {
        unregisterMessageReceiver();
        taskHandler.removeCallbacks(chatRunnable);
        super.onDestroy();
    }

    @Override
    protected void onTabChecked(RadioGroup radioGroup, int viewId) {
        switch (viewId) {
            case R.id.tab_commodity:

                setCurrentTab(TAB_DISCOVER);
                break;
            case R.id.tab_home:

                setCurrentTab(TAB_HOME);
                break;
            case R.id.tab_discover:

                setCurrentTab(TAB_CREATE);
                String duiuudi = PrefsStore.getString(LinglongApplication.getInstance(), "duiuuid", "");
                UmenApi.getUmenBuriedPointInfo(duiuudi, "", "SalonsCategoryListEvent", String.valueOf(viewId), "0");
                com.umeng.analytics.MobclickAgent.onEvent(this, "SalonsCategoryListEvent");
                break;
            case R.id.tab_notification:

                setCurrentTab(TAB_NOTIFICATION);
                break;
            case R.id.tab_me:

                setCurrentTab(TAB_COMMODITY);
                String uuid = PrefsStore.getString(LinglongApplication.getInstance(), "duiuuid", "");
                UmenApi.getUmenBuriedPointInfo(uuid, "", "MinePageEvent", String.valueOf(viewId), "0");
                com.umeng.analytics.MobclickAgent.onEvent(this, "PersonalPageEvent");
                break;
        }
    }

    @Override
    protected void setCurrentTab(int position) {
        super.setCurrentTab(position);
        getTabContainer().check(tabIdForPosition(position));
    }

    /**
     * Returns -1 for any position outside 0 to 4, and RadioGroup.check(-1) clears the selection.
     */
    private int tabIdForPosition(int position) {
        switch (position) {
            case TAB_HOME:
                return R.id.tab_home;
            case TAB_DISCOVER:
                return R.id.tab_commodity;
            case TAB_CREATE:
                return R.id.tab_discover;
            case TAB_COMMODITY:
                return R.id.tab_me;
            case TAB_NOTIFICATION:
                return R.id.tab_notification;
        }
        return -1;
    }

    @Override
    protected int getTabCount() {
        return tabIndices.length;
    }

    @Override
    protected Fragment createFragment(int position) {

        BaseFragment2 fragment = null;
        switch (position) {
            case TAB_HOME:
                fragment = new HomeFragment();
                break;
            case TAB_DISCOVER:
                fragment = new LoggedFollowFragment();
                break;
            case TAB_CREATE:
                fragment = new CreateFragment();
                break;
            case TAB_COMMODITY:
            case TAB_NOTIFICATION:
                fragment = new MessageCategoryFragment();
                break;
        }

        return fragment;
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    /**
     * Uses the looper of the thread that constructs the activity, the main thread, so every posted
     * task runs there.
     */
    private Handler taskHandler = new Handler();
    /**
     * Binds the push alias to the current user id; id 0 becomes an empty alias rather than "0". A
     * nonzero error code from the SDK is only logged.
     */
    private Runnable aliasRunnable = new Runnable() {
        @Override
        public void run() {
            int id = Account.getAccount().getUserid();
            String uidStr = id == 0 ? "" : String.valueOf(id);

            JPushInterface.setAlias(LinglongApplication.getInstance(), uidStr,
                new TagAliasCallback() {
                    @Override
                    public void gotResult(int errorCode, String msg, Set<String> tags) {
                        if (errorCode != 0) {
                            Log.w("PUSH", "setAlias failed error=" + errorCode + " msg=" + msg);
                        }
                    }
                });
        }
    };

    @Override
    public void onPageSelected(int position) {
        //点击的tab名称
        String tabName = "首页";
        switch (position) {
            case 0:
                LinglongApplication.getInstance().setPageName("首页推荐");
                tabName = "首页";
                break;
            case 1:
                LinglongApplication.getInstance().setPageName("已登录状态关注页");
                tabName = "关注";
                break;
            case 3:
                tabName = "好货";
                LinglongApplication.getInstance().setPageName("好货页面");
                break;
            case 4:
                LinglongApplication.getInstance().setPageName("消息页");
                tabName = "消息";
                break;
        }
        AppUtils.logDebug(TAG, "tab_name==" + tabName + "&&position==" + position);
        final HashMap<String, String> map = new HashMap<>();
        map.put("tab_name", tabName);
        if (Account.hasValidAccount()) {

            UserLogManager.getInstance().recordWithView("tab_click", map, "登录tabbar");

        } else {

            UserLogManager.getInstance().recordWithView("tab_click", map, "未登录tabbar");
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }


    /**
     * Hides the old page before storing and showing the new one; a null on either side is skipped,
     * and any exception from the fragments is only printed. Passing the current page hides it and
     * then shows it again.
     */
    public static void setCurrentPage(BaseFragment2 page) {

        try {
            if (currentPage != null) {
                currentPage.setUserVisible(false);
            }
            currentPage = page;
            if (currentPage != null) {
                currentPage.setUserVisible(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors onCreate: one local-manager call removes the receiver under all five filters, and
     * the context registration for the close-dialogs broadcast is removed separately.
     */
    private void unregisterMessageReceiver() {
        LocalBroadcastManager.getInstance(LinglongApplication.getInstance()).unregisterReceiver(messageReceiver);
        unregisterReceiver(messageReceiver);
    }

    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // One receiver serves every registered action, so each branch tests the action string.
            if ("ACTION_NEW_MESSAGE".equals(intent.getAction())
                    || ACTION_SET_MSG_ICON.equals(intent.getAction())) {
                AppUtils.logDebug(TAG, "received new msg");

                // The unread indicator is added only for a logged-in user who is not already on
                // the notification tab; ACTION_CLEAR_MSG_ICON or a logout restores the plain icon.
                if (Account.hasValidAccount() && getCurrentTab() != TAB_NOTIFICATION) {
                    notificationTab.setCompoundDrawablesWithIntrinsicBounds(null,
                        getResources().getDrawable(R.drawable.tab_notification_with_indicator),
                        null, null);
                }

            } else if ("ACTION_HOT_SALON_PAGE_MORE".equals(intent.getAction())) {
                // Shows the search step of the overlay guide until a tap sets its flag.
                if (!PrefsStore.getBoolean(MainActivity.this, "pref_has_guide_main_search_shown",
                    false)) {
                    findViewById(R.id.guide_view_main).setVisibility(View.VISIBLE);
                    findViewById(R.id.guide_salon_publish).setVisibility(View.GONE);
                    findViewById(R.id.guide_main_search).setVisibility(View.VISIBLE);
                }

            } else if (ACTION_CLEAR_MSG_ICON.equals(intent.getAction())) {

                notificationTab.setCompoundDrawablesWithIntrinsicBounds(null,
                    getResources().getDrawable(R.drawable.tab_notification), null, null);

            } else if ("ACTION_ACCOUNT_CHANGED".equals(intent.getAction())) {
                // On logout the indicator is cleared, the home tab is selected and cached
                // other-user rows are deleted; on login the service actions from onCreate are
                // repeated and the publish hint is shown if it has not been seen.
                if (!Account.hasValidAccount()) {
                    notificationTab.setCompoundDrawablesWithIntrinsicBounds(null,
                            getResources().getDrawable(R.drawable.tab_notification), null, null);
                    setCurrentTab(TAB_HOME);

                    LinglongApplication.getInstance().getDaoSession().getOtherUserInfoDao().deleteAll();
                } else {
                    NotificationSettingsActivity.fetchMessageConfig();

                    // 登陆动作成功后，调用上传接口
                    Intent service = new Intent(MainActivity.this, LinglongService.class);
                    service.setAction("ACTION_UPLOAD_PHONE");
                    startService(service);

                    // 发送消息查询 action
                    service = new Intent(MainActivity.this, LinglongService.class);
                    service.setAction("ACTION_QUERY_MESSAGE");
                    startService(service);

                    boolean hasPublishGuideShown = PrefsStore.getBoolean(MainActivity.this,
                        "pref_has_guide_main_publish_shown", false);

                    View guideView = findViewById(R.id.guide_view_main);
                    View guideSalonPublish = guideView.findViewById(R.id.guide_salon_publish);
                    View guideMainSearch = guideView.findViewById(R.id.guide_main_search);
                    if (!hasPublishGuideShown) {
                        guideView.setVisibility(View.VISIBLE);
                        guideSalonPublish.setVisibility(View.VISIBLE);
                        guideMainSearch.setVisibility(View.GONE);
                    }
                }
                // Posted after either outcome so the push alias follows the account's current user
                // id.
                taskHandler.post(aliasRunnable);
            } else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
                if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                    //表示按了home键,程序到了后台
                    String reason = intent.getStringExtra("reason");
                    // Only the homekey reason is recorded as a close event; other reasons are
                    // ignored.
                    if (TextUtils.equals(reason, "homekey")) {
                        UserLogManager.getInstance().record("close", null);
                    }
                }
            }
        }
    };

    /**
     * Serves guideLayouts pages plus one blank trailing View: the count is length plus 1, so with
     * n layouts positions 0 to n-1 are inflated and position n is blank. With the array empty the
     * count is 1 and the guide is a single blank page.
     */
    private PagerAdapter guideAdapter = new PagerAdapter() {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view;
            if (position < guideLayouts.length) {
                view = getLayoutInflater().inflate(guideLayouts[position], container, false);
            } else {
                view = new View(MainActivity.this);
            }
            container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)); // add and set layout
                                                       // params!
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return guideLayouts.length + 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    };

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long currentTime = System.currentTimeMillis();
            if (lastBackPressTime != 0 && currentTime - lastBackPressTime <= 5000) {
                finish();
            } else {
                ToastUtils.show("再按一次退出" + getString(R.string.app_name), 0);
                lastBackPressTime = currentTime;
            }
        } else {
            return super.onKeyUp(keyCode, event);
        }
        return true;
    }
}
