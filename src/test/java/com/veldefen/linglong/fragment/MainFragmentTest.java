package com.veldefen.linglong.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.R;
import com.veldefen.linglong.TestSupport;
import com.veldefen.linglong.event.FragmentStartRequest;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.service.LinglongService;
import com.veldefen.linglong.utils.PrefsStore;
import com.veldefen.linglong.utils.UserLogManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import cn.jpush.android.api.JPushInterface;
import server.CoreApi;
import server.DiscoverApi;
import server.MessagesApi;
import server.StandInServer;

/** The signed-in main screen (MainLLActivity, root MainFragment). */
@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {

    /**
     * The user is signed in before start, so TestSupport.start brings up the signed-in screen
     * rather than the guest one.
     */
    private static FragmentActivity startSignedIn(StandInServer.User user) throws Exception {
        TestSupport.signIn(user);
        return TestSupport.start();
    }

    /** The page the main pager shows at a tab position. */
    public static Fragment page(FragmentActivity main, int position) {
        // The pager's pages are children of the root fragment in fl_container. The pager adapter
        // tags each page "android:switcher:<pager id>:<position>", so position 3 gives a tag
        // ending in ":3". The result is null when that page has not been created.
        Fragment root = main.getSupportFragmentManager().findFragmentById(R.id.fl_container);
        return root.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position);
    }

    /** Runs the LinglongService intents the screens started, as the system would. */
    public static void runServices() {
        // Pulls started services until the queue is empty; intents for any other service are taken
        // off the queue and dropped, not run.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (LinglongService.class.getName().equals(intent.getComponent().getClassName())) {
                // A fresh service is built for each intent and handed that intent through
                // startCommand with flags 0 and start id 1.
                Robolectric.buildIntentService(LinglongService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    @Test
    public void signedInStartShowsFiveTabsAndLoadsTheUsersInfoAndSettings() throws Exception {
        StandInServer.User user = TestSupport.newUser("13900000101", "林一");
        // Eight push settings, all 1 except key 3, which is 0. After start, PrefsStore must show
        // pushSetting3 as 0 and pushSetting2 as 1.
        Map<String, Integer> push = new HashMap<>();
        for (int i = 0; i < 8; i++) {
            push.put(String.valueOf(i), i == 3 ? 0 : 1);
        }
        CoreApi.pushConfig.put(user.id, push);
        // The message config copies the push values with key 0 turned off, which the wait below
        // expects to appear as pref_notification_all = 0.
        Map<String, Integer> messages = new HashMap<>(push);
        messages.put("0", 0);
        CoreApi.messageConfig.put(user.id, messages);
        // The name is changed after newUser, so the wait only passes once the info fetched after
        // start carries the new name.
        user.name = "林一改";
        FragmentActivity main = startSignedIn(user);

        TestSupport.waitFor(() -> Account.getAccount().getInfo() != null && "林一改".equals(Account.getAccount().getInfo().getName()));
        TestSupport.waitFor(() -> PrefsStore.getInt("pushSetting3", -1) == 0 && PrefsStore.getInt("pushSetting2", -1) == 1);
        TestSupport.waitFor(() -> PrefsStore.getInt("pref_notification_all", -1) == 0);
        int[] tabs = {R.id.tab_commodity, R.id.tab_home, R.id.tab_discover, R.id.tab_notification, R.id.tab_me};
        Class<?>[] pages = {CommodityFragment.class, HomeFragment2.class, DiscoverFragment.class, MessageCategoryFragment.class, MeFragment.class};
        // Tabs are tapped from last to first. After each tap the pager position must equal the
        // tab's index, and the page there must be the expected class.
        for (int i = tabs.length - 1; i >= 0; i--) {
            main.findViewById(tabs[i]).performClick();
            TestSupport.idle();
            assertEquals(i, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
            assertEquals(pages[i], page(main, i).getClass());
        }
    }

    @Test
    public void unreadNotificationsLightTheMessageTabUntilItIsTouched() throws Exception {
        StandInServer.User user = TestSupport.newUser("13900000102", "林二");
        Map<String, Object> like = new HashMap<>();
        like.put("type", 1);
        like.put("name", "某人");
        like.put("message", "赞了你的沙龙");
        // One like notification (type 1) is queued for the user before start, so the first message
        // query finds it.
        MessagesApi.notify(user.id, 1, like);
        FragmentActivity main = startSignedIn(user);
        TextView tab = (TextView) main.findViewById(R.id.tab_notification);

        runServices(); // ACTION_QUERY_MESSAGE among them
        // While there are unread notifications, the tab's top compound drawable must be the
        // indicator icon, and the message page at position 3 must list one like.
        TestSupport.waitFor(() -> tab.getCompoundDrawables()[1] != null && shadowOf(tab.getCompoundDrawables()[1]).getCreatedFromResId() == R.drawable.tab_notification_with_indicator);
        TestSupport.waitFor(() -> hasText(page(main, 3).getView(), "赞 (1)"));

        // A raw down/up touch pair is dispatched rather than performClick, because the reset is
        // tied to touching the tab; afterwards the icon must be the plain one.
        long now = SystemClock.uptimeMillis();
        tab.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        tab.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(R.drawable.tab_notification, shadowOf(tab.getCompoundDrawables()[1]).getCreatedFromResId());
    }

    @Test
    public void pushAliasFollowsTheAccount() throws Exception {
        StandInServer.User user = TestSupport.newUser("13900000103", "林三");
        startSignedIn(user);
        // The push alias is the user id as a decimal string.
        TestSupport.waitFor(() -> String.valueOf(user.id).equals(JPushInterface.getAlias()));

        // The logout is announced with the account-changed local broadcast, and the alias must
        // then become the empty string.
        Account.logout();
        LocalBroadcastManager.getInstance(LinglongApplication.getInstance()).sendBroadcast(new Intent(Account.ACTION_ACCOUNT_CHANGED));
        TestSupport.waitFor(() -> "".equals(JPushInterface.getAlias()));
    }

    @Test
    public void publishingASalonSwitchesToTheHomeTab() throws Exception {
        FragmentActivity main = startSignedIn(TestSupport.newUser("13900000104", "林四"));
        // Moving to the me tab first makes the switch back to home show in the pager position.
        main.findViewById(R.id.tab_me).performClick();
        TestSupport.idle();

        // A new-salon broadcast must bring the pager to TAB_HOME and check the home radio button.
        LocalBroadcastManager.getInstance(LinglongApplication.getInstance()).sendBroadcast(new Intent("ACTION_NEW_SALON_PUBLISH"));
        TestSupport.idle();
        assertEquals(MainFragment.TAB_HOME, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
        assertTrue(((android.widget.RadioButton) main.findViewById(R.id.tab_home)).isChecked());
    }

    @Test
    public void startRequestsOpenPagesAndResultsReachTheCurrentTab() throws Exception {
        FragmentActivity main = startSignedIn(TestSupport.newUser("13900000105", "林五"));
        // One notification with an empty payload is queued, and the message tab is then expected
        // to list one like.
        MessagesApi.notify(Account.getAccount().getUserid(), 1, new HashMap<>());
        main.findViewById(R.id.tab_notification).performClick();
        runServices();
        Fragment messages = page(main, MainFragment.TAB_NOTIFICATION);
        TestSupport.waitFor(() -> hasText(messages.getView(), "赞 (1)"));

        // for a result: the message tab opens a category; its "all read" result comes back to the tab
        findText(messages.getView(), "赞 (1)").performClick();
        TestSupport.idle();
        CategoryNotificationFragment category = (CategoryNotificationFragment) TestSupport.topFragment(main);
        // The category page returns EXTRA_CATEGORY_CLEAN_ALL as its result and pops. The message
        // tab must then drop the count from its label and keep the bare text.
        category.setFragmentResult(CategoryNotificationFragment.EXTRA_CATEGORY_CLEAN_ALL, null);
        category.pop();
        TestSupport.idle();
        assertSame(MainFragment.class, TestSupport.topFragment(main).getClass());
        assertTrue(hasText(messages.getView(), "赞") && !hasText(messages.getView(), "赞 (1)"));

        // plain start, then start with pop: the second page takes the first one's place
        TestSupport.waitFor(MainFragmentTest::userInfoLoaded); // the settings page reads the user's info
        AboutFragment about = new AboutFragment();
        // A plain FragmentStartRequest posted on the default EventBus must push the fragment on
        // top of the main screen.
        EventBus.getDefault().post(new FragmentStartRequest(about));
        TestSupport.idle();
        assertSame(about, TestSupport.topFragment(main));
        SettingsFragment feedback = new SettingsFragment();
        // With NOT_REQUEST and START_WITH_POP the new fragment replaces the top one, so the about
        // page must be removed. Popping the settings page then returns straight to MainFragment.
        EventBus.getDefault().post(new FragmentStartRequest(feedback, FragmentStartRequest.NOT_REQUEST, FragmentStartRequest.START_WITH_POP));
        TestSupport.idle();
        assertSame(feedback, TestSupport.topFragment(main));
        assertFalse(about.isAdded());
        feedback.pop();
        TestSupport.idle();
        assertSame(MainFragment.class, TestSupport.topFragment(main).getClass());
    }

    @Test
    public void tabTapsAreCountedUnderTheDeviceUuidTheServerIssued() throws Exception {
        // A fixed ANDROID_ID makes the issued uuid predictable: the server answers with "dui-"
        // followed by this id, stored under duiuuid.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        FragmentActivity main = startSignedIn(TestSupport.newUser("13900000106", "林六"));
        TestSupport.waitFor(() -> !PrefsStore.getString("duiuuid", "").isEmpty());
        String uuid = PrefsStore.getString("duiuuid", "");
        assertEquals("dui-a1b2c3d4e5f60718", uuid);

        main.findViewById(R.id.tab_me).performClick();
        // The page name is checked right after the tap, with no idle, so it must be set
        // synchronously by the click.
        assertEquals("我的个人页", com.veldefen.linglong.LinglongApplication.getInstance().getPageName());
        main.findViewById(R.id.tab_discover).performClick();
        // Each tab tap must reach the server's statistics list under the issued uuid, with one
        // event name per tab.
        TestSupport.waitFor(() -> counted(uuid, "MinePageEvent") && counted(uuid, "SalonsCategoryListEvent"));
        TestSupport.waitFor(() -> log().contains("tab_click") && log().contains("登录tabbar"));
        // A close-system-dialogs broadcast with reason "homekey" is how the platform reports a
        // press of the home key.
        RuntimeEnvironment.getApplication().sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        TestSupport.waitFor(() -> log().contains("\"close\"")); // the home key is counted
    }

    /** The signed-in user's own info has arrived (a late reply of an earlier test's user may come first). */
    public static boolean userInfoLoaded() {
        // A null info counts as not loaded, and so does info whose id differs from the account's
        // user id.
        return Account.getAccount().getInfo() != null && Account.getAccount().getInfo().getId() == Account.getAccount().getUserid();
    }

    /** The user-behaviour log as written so far. */
    public static String log() throws Exception {
        StringBuilder all = new StringBuilder();
        // listFiles returns null when the directory does not exist yet, which the loop guard turns
        // into an empty log. Files are joined in listFiles order, which is unsorted, so callers
        // only test with contains.
        File[] files = new File(UserLogManager.filePath).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            all.append(new String(Files.readAllBytes(files[i].toPath()), StandardCharsets.UTF_8));
        }
        return all.toString();
    }

    /** The phone book the device gives: contact ids in raw_contacts, a name and a number per contact in data. */
    public static class PhoneBook extends TestSupport.QueryOnlyProvider {
        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
            if (uri.getPath().endsWith("raw_contacts")) {
                cursor.addRow(new Object[]{"1"});
                cursor.addRow(new Object[]{"2"});
            } else {
                cursor.addRow(new Object[]{"1".equals(args[0]) ? "老王" : "小李", "vnd.android.cursor.item/name"});
                cursor.addRow(new Object[]{"1".equals(args[0]) ? "13900000131" : "13900000132", "vnd.android.cursor.item/phone_v2"});
            }
            return cursor;
        }
    }

    @Test
    public void signedInStartUploadsThePhoneBookAndReadsWhetherOthersMayFindMe() throws Exception {
        StandInServer.User user = TestSupport.newUser("13900000130", "林通");
        // The user is put in DiscoverApi.hidden before start; the last wait expects the stored
        // isforbid preference to read "0".
        DiscoverApi.hidden.add(user.id);
        // Registers PhoneBook under the contacts authority, so the upload reads exactly two
        // contacts.
        Robolectric.setupContentProvider(PhoneBook.class, "com.android.contacts");
        startSignedIn(user);

        runServices(); // ACTION_UPLOAD_PHONE among them
        TestSupport.waitFor(() -> DiscoverApi.contacts.containsKey(user.id));
        // The upload keeps contact order: entry 0 has contact 1's name and entry 1 has contact 2's
        // number.
        assertEquals("老王", DiscoverApi.contacts.get(user.id).get(0).get("name"));
        assertEquals("13900000132", DiscoverApi.contacts.get(user.id).get(1).get("phone"));
        TestSupport.waitFor(() -> "0".equals(PrefsStore.getString(LinglongApplication.getInstance(), "isforbid", "")));
    }

    /**
     * Depth-first search for a TextView whose whole text equals the string, returning the first
     * match in child order or null. Only exact matches count, so "赞" and "赞 (1)" are told apart.
     */
    public static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static boolean hasText(View view, String text) {
        return findText(view, text) != null;
    }

    private static boolean counted(String uuid, String event) {
        // Holds the list's own lock while scanning, so the scan does not overlap writers that take
        // the same lock. A match needs both the uuid and the event name on one entry.
        synchronized (CoreApi.statistics) {
            for (Map<String, String> statistic : CoreApi.statistics) {
                if (uuid.equals(statistic.get("uuid")) && event.equals(statistic.get("event"))) {
                    return true;
                }
            }
        }
        return false;
    }
}
