/*
 * Drives the main screen's message tab under Robolectric. It covers unread notifications seeded in
 * MessagesApi or produced by another user's requests, the category rows and the pages their items
 * open, pushed and opened push messages, and notification settings with log-out. Robolectric
 * records started services rather than running them, so queryMessages builds LinglongService and
 * calls its handler itself. The tests click a view and then poll with ChatTest.await until the
 * expected fragment or server state appears. Lookups go through MainFragment's child fragments and
 * TestSupport.topFragment.
 */
package com.veldefen.linglong.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.veldefen.linglong.EM.AccountManager;
import com.veldefen.linglong.EM.ui.ChatTest;
import com.veldefen.linglong.R;
import com.veldefen.linglong.adapter.MessageAdapter;
import com.veldefen.linglong.api.PostApi;
import com.veldefen.linglong.api.SalonApi;
import com.veldefen.linglong.api.UserApi;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.TestSupport;
import com.veldefen.linglong.app.MainLLActivity;
import com.veldefen.linglong.app.MainNotLoginActivity;
import com.veldefen.linglong.event.FragmentStartRequest;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.service.LinglongService;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import cn.jpush.android.api.JPushInterface;
import server.CoreApi;
import server.DiscoverApi;
import server.MessagesApi;
import server.PostsApi;
import server.SalonsApi;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MessageCategoryTest {



    /**
     * Returns the first child fragment of parent that is an instance of type, or null when none
     * is. A null entry from getFragments fails isInstance and is skipped.
     */
    static <T extends Fragment> T child(Fragment parent, Class<T> type) {
        for (Fragment f : parent.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    /**
     * Clicks the notification tab and waits until the MainFragment in fl_container holds a
     * MessageCategoryFragment whose view exists, so callers can read its rows at once. It assumes
     * fl_container holds a MainFragment.
     */
    static MessageCategoryFragment messageTab(FragmentActivity main) throws Exception {
        main.findViewById(R.id.tab_notification).performClick();
        MainFragment root = (MainFragment) main.getSupportFragmentManager().findFragmentById(R.id.fl_container);
        ChatTest.await(() -> child(root, MessageCategoryFragment.class) != null && child(root, MessageCategoryFragment.class).getView() != null);
        return child(root, MessageCategoryFragment.class);
    }

    /**
     * Index 1 of getCompoundDrawables is the top drawable, the order being left, top, right,
     * bottom. The method returns the resource id that drawable was created from, or 0 when the tab
     * has no top drawable.
     */
    static int drawableOf(TextView tab) {
        android.graphics.drawable.Drawable top = tab.getCompoundDrawables()[1];
        return top == null ? 0 : shadowOf(top).getCreatedFromResId();
    }

    /** Runs the message service's query the main screen asked for, as the system would; waits for the tab's red dot. */
    static void queryMessages(FragmentActivity main) throws Exception {
        // Each call pops one recorded service intent, and non-query starts are skipped. The main
        // screen must already have asked for a query, or the queue runs out and the null intent
        // fails on getAction.
        Intent query = shadowOf(main).getNextStartedService();
        while (!LinglongService.ACTION_QUERY_MESSAGE.equals(query.getAction())) {
            query = shadowOf(main).getNextStartedService();
        }
        // onHandleIntent is protected in IntentService, hence the reflective call. The service is
        // built and created first so it runs as a started service would.
        ReflectionHelpers.callInstanceMethod(Robolectric.buildIntentService(LinglongService.class, query).create().get(),
                "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, query));
        TextView tab = (TextView) main.findViewById(R.id.tab_notification);
        // The tab switching to its red-dot drawable shows the query reply was handled.
        ChatTest.await(() -> drawableOf(tab) == R.drawable.tab_notification_with_indicator);
    }

    /**
     * Two type-81 notifications for me are seeded under the number 2, and after the query the "关注"
     * row lists them. Opening one must show FriendListFragment and lower the unread count under 2
     * from 2 to 1. The category's right title button must then bring it to 0.
     */
    @Test
    public void unreadNotificationsMarkTheTabAndTheCategoryListsThemUntilAllAreRead() throws Exception {
        StandInServer.User me = TestSupport.newUser("13820000001", "甲");
        MessagesApi.notify(me.id, 2, StandInServer.map("type", 81, "name", "乙", "message", "关注了你", "title", "", "userId", 9));
        MessagesApi.notify(me.id, 2, StandInServer.map("type", 81, "name", "戊", "message", "关注了你", "title", "", "userId", 8));
        FragmentActivity main = ChatTest.startAs(me);
        queryMessages(main);

        MessageCategoryFragment messages = messageTab(main);
        ViewGroupRows rows = new ViewGroupRows(messages);
        rows.get("关注").performClick();
        ChatTest.await(() -> TestSupport.topFragment(main) instanceof CategoryNotificationFragment);
        CategoryNotificationFragment category = (CategoryNotificationFragment) TestSupport.topFragment(main);
        ListView list = (ListView) category.getView().findViewById(R.id.notification_list_view);
        ChatTest.await(() -> list.getAdapter().getCount() == 3); // two rows and the footer
        // Clicking the first row's title opens its page and marks that one notification read on
        // the server.
        list.getAdapter().getView(0, null, list).findViewById(R.id.message_title).performClick();
        ChatTest.await(() -> TestSupport.topFragment(main) instanceof FriendListFragment && MessagesApi.unread(me.id, 2) == 1);

        // Back must return to the same category instance, not a new one, so its title button acts
        // on the list just seen.
        main.onBackPressed();
        ChatTest.await(() -> TestSupport.topFragment(main) == category);
        category.getView().findViewById(R.id.titlebar_right_text_btn).performClick();
        ChatTest.await(() -> MessagesApi.unread(me.id, 2) == 0);
    }

    @Test
    public void aCategoryOpenedAfterTheSessionEndedStopsLoadingAndSaysSo() throws Exception {
        FragmentActivity main = ChatTest.startAs(TestSupport.newUser("13820000021", "庚"));
        MessageCategoryFragment messages = messageTab(main);
        TestSupport.server().signOut(Account.getAccount().getToken()); // the session ended
        new ViewGroupRows(messages).get("关注").performClick();
        ChatTest.await(() -> TestSupport.topFragment(main) instanceof CategoryNotificationFragment);
        SwipeRefreshLayout spinner = (SwipeRefreshLayout) TestSupport.topFragment(main).getView().findViewById(R.id.notification_list_wrapper);
        ChatTest.await(() -> !spinner.isRefreshing() && "请重新登录".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A request of the app whose reply the test doesn't read. */
    static <T> IResponseCallback<T> sent() {
        // Both callbacks do nothing. Tests that send requests this way wait on server state
        // instead of on replies.
        return new IResponseCallback<T>() {
            @Override
            public void onSuccess(T result) {
            }

            @Override
            public void onError(String message, int code) {
            }
        };
    }

    @Test
    public void whatAnotherUserDoesInTheAppReachesMyCategoriesAndEachRowOpensItsPage() throws Exception {
        StandInServer.User a = TestSupport.newUser("13820000011", "甲方");
        StandInServer.User b = TestSupport.newUser("13820000012", "乙方");
        SalonsApi.Salon mine = SalonsApi.newSalon(a.id, "甲的话题");
        PostsApi.Post myPost = PostsApi.addPost(mine.id, a.id, 1, 0, "[{\"text\":\"甲的参与\"}]");
        SalonsApi.Salon his = SalonsApi.newSalon(b.id, "乙的话题");
        his.favs.add(a.id);
        Map<String, Integer> settings = new java.util.HashMap<>();
        // Keys "0" to "7" start at 1; the two lines below override two of them.
        for (int i = 0; i < 8; i++) settings.put(String.valueOf(i), 1);
        settings.put("3", 0); // 拉黑与解除 off
        settings.put("6", 4); // 我收藏的: the owner's replies only
        CoreApi.messageConfig.put(a.id, settings);

        TestSupport.signIn(b); // B's actions, through the app's own requests
        UserApi.setRelationship(String.valueOf(a.id), "1", sent());
        SalonApi.actWithSalon(null, String.valueOf(mine.id), "1", sent());
        PostApi.publishPost(null, "1", String.valueOf(mine.id), "[{\"text\":\"乙来参与\"}]", sent());
        SalonApi.actWithSalon(null, String.valueOf(myPost.id), "3", sent());
        PostApi.publishComment(null, String.valueOf(myPost.id), "说得好", sent());
        PostApi.publishPost(null, "1", String.valueOf(his.id), "[{\"text\":\"自问\"}]", sent());
        // The unread counts of a under 2, 5, 4, 1 and 7 must add up to 5, and b's salon must hold
        // a post before its id is looked up.
        ChatTest.await(() -> MessagesApi.unread(a.id, 2) + MessagesApi.unread(a.id, 5) + MessagesApi.unread(a.id, 4)
                + MessagesApi.unread(a.id, 1) + MessagesApi.unread(a.id, 7) == 5
                && PostsApi.posts.values().stream().anyMatch(post -> post.salonId == his.id));
        // b's salon is new and its only post is the one published there above, so this is the
        // parent of b's reply below.
        int asked = PostsApi.posts.values().stream().filter(post -> post.salonId == his.id).findFirst().get().id;
        PostApi.publishPost(String.valueOf(asked), "2", String.valueOf(his.id), "[{\"text\":\"自答\"}]", sent());
        UserApi.setRelationship(String.valueOf(a.id), "3", sent());
        // Waits for the message under 6 and for DiscoverApi.blocks to list a under b after request
        // "3"; request "4" below must take a out again.
        ChatTest.await(() -> MessagesApi.unread(a.id, 6) == 1 && DiscoverApi.blocks.containsKey(b.id) && DiscoverApi.blocks.get(b.id).contains(a.id));
        UserApi.setRelationship(String.valueOf(a.id), "4", sent());
        ChatTest.await(() -> !DiscoverApi.blocks.get(b.id).contains(a.id));

        FragmentActivity main = ChatTest.startAs(a);
        queryMessages(main);
        ViewGroupRows rows = new ViewGroupRows(messageTab(main));
        // Each entry pairs a row label with the page its first item opens. null marks a row
        // expected to be empty, the one whose setting "3" is 0.
        Object[][] pages = {{"赞", SalonTakePartFragment.class}, {"关注", FriendListFragment.class},
                {"拉黑与解除", null}, {"参与", SalonTakePartFragment.class}, {"收藏", SalonDetailFragment.class},
                {"我收藏的", SalonTakePartFragment.class}, {"评论", CommentListFragment.class}};
        for (Object[] expected : pages) {
            rows.get((String) expected[0]).performClick();
            ChatTest.await(() -> TestSupport.topFragment(main) instanceof CategoryNotificationFragment);
            CategoryNotificationFragment category = (CategoryNotificationFragment) TestSupport.topFragment(main);
            // A non-null messages field shows the category finished loading, so the adapter count
            // below is final. The count is 1 for rows with a page and 0 for the null row.
            ChatTest.await(() -> ReflectionHelpers.getField(category, "messages") != null);
            MessageAdapter adapter = ReflectionHelpers.getField(category, "adapter");
            assertEquals(expected[0] + "", expected[1] == null ? 0 : 1, adapter.getCount());
            if (expected[1] != null) {
                ListView list = (ListView) category.getView().findViewById(R.id.notification_list_view);
                View row = list.getAdapter().getView(0, null, list);
                assertEquals("乙方", ((TextView) row.findViewById(R.id.message_owner_name)).getText().toString());
                row.findViewById(R.id.message_title).performClick();
                ChatTest.await(() -> ((Class<?>) expected[1]).isInstance(TestSupport.topFragment(main)));
                // The first back leaves the opened page and the second leaves the category, so
                // each loop starts again from the message tab.
                main.onBackPressed();
                ChatTest.await(() -> TestSupport.topFragment(main) == category);
            }
            main.onBackPressed();
            ChatTest.await(() -> TestSupport.topFragment(main) instanceof MainFragment);
        }
    }

    /** The category rows of the message tab by text. */
    static class ViewGroupRows {
        /**
         * The ll_categories container, found once when the helper is built; every get searches its
         * children.
         */
        final android.view.ViewGroup group;

        ViewGroupRows(MessageCategoryFragment tab) {
            group = (android.view.ViewGroup) tab.getView().findViewById(R.id.ll_categories);
        }

        /**
         * Returns the first child whose text starts with text, or null if none does. Prefix
         * matching lets "评论" find a row showing "评论 (2)". Every child is taken to be a TextView.
         */
        View get(String text) {
            for (int i = 0; i < group.getChildCount(); i++) {
                if (((TextView) group.getChildAt(i)).getText().toString().startsWith(text)) {
                    return group.getChildAt(i);
                }
            }
            return null;
        }
    }

    @Test
    public void pushedMessagesCountOnTheirCategoryAndAnOpenedPushShowsItsPage() throws Exception {
        StandInServer.User me = TestSupport.newUser("13820000002", "丙");
        FragmentActivity main = ChatTest.startAs(me);
        MessageCategoryFragment messages = messageTab(main);
        // The notification value is a JSON array written as a string inside the extra's JSON,
        // hence the double escaping.
        Intent push = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).addCategory("com.veldefen.linglong")
                .putExtra(JPushInterface.EXTRA_EXTRA, "{\"notification\":\"[{\\\"type\\\":7},{\\\"type\\\":7}]\"}");
        RuntimeEnvironment.getApplication().sendBroadcast(push);
        ChatTest.await(() -> "评论 (2)".equals(((TextView) new ViewGroupRows(messages).get("评论")).getText().toString()));

        Intent opened = new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).addCategory("com.veldefen.linglong")
                .putExtra(JPushInterface.EXTRA_EXTRA, "{\"url\":\"linglongsalon://opennotification?type=7\"}");
        RuntimeEnvironment.getApplication().sendBroadcast(opened);
        // Idling lets the receiver's work finish before the started intent is read from the
        // application.
        TestSupport.idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainLLActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(CategoryNotificationFragment.class, started.getSerializableExtra(MainLLActivity.TOP_PAGE));
        assertEquals("评论", started.getStringExtra("EXTRA_CATEGORY_NAME"));
    }

    @Test
    public void aPersonPushOpenedByAGuestOpensTheProfileOverTheGuestMainScreen() throws Exception {
        AccountManager.getInstance().logout(false, null);
        // The static sAccount is nulled before the new empty Account is set.
        ReflectionHelpers.setStaticField(com.veldefen.linglong.model.Account.class, "sAccount", null);
        com.veldefen.linglong.model.Account.setAccount(new com.veldefen.linglong.model.Account());
        TestSupport.start();
        Intent opened = new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).addCategory("com.veldefen.linglong")
                .putExtra(JPushInterface.EXTRA_EXTRA, "{\"url\":\"linglongsalon://openpersondetail?userId=3\"}");
        RuntimeEnvironment.getApplication().sendBroadcast(opened);
        TestSupport.idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainNotLoginActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(UserProfileFragment.class, started.getSerializableExtra(MainNotLoginActivity.TOP_PAGE));
    }

    @Test
    public void aliasSilentHoursSettingsAndLogOutFollowTheAccount() throws Exception {
        StandInServer.User me = TestSupport.newUser("13820000003", "丁");
        FragmentActivity main = ChatTest.startAs(me);
        ChatTest.await(() -> String.valueOf(me.id).equals(JPushInterface.getAlias()));
        ChatTest.await(MainFragmentTest::userInfoLoaded); // settings read the user's info

        EventBus.getDefault().post(new FragmentStartRequest(new SettingsFragment()));
        ChatTest.await(() -> TestSupport.topFragment(main) instanceof SettingsFragment);
        Fragment settings = TestSupport.topFragment(main);
        settings.getView().findViewById(R.id.settings_notification).performClick();
        ChatTest.await(() -> TestSupport.topFragment(main) instanceof NotificationSettingsActivity);
        View page = TestSupport.topFragment(main).getView();
        ((CompoundButton) page.findViewById(R.id.silent_switch)).toggle();
        assertArrayEquals(new int[]{0, 0, 10, 0}, JPushInterface.getSilenceTime());
        ((CompoundButton) page.findViewById(R.id.master_switch)).toggle();
        ChatTest.await(() -> CoreApi.messageConfig.get(me.id).get("0") == 0);
        // With key "0" at 0, notify must return 0 for a new type-3 message.
        assertEquals(0, MessagesApi.notify(me.id, 1, StandInServer.map("type", 3)));

        main.onBackPressed();
        ChatTest.await(() -> TestSupport.topFragment(main) instanceof SettingsFragment);
        settings.getView().findViewById(R.id.settings_logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ChatTest.await(() -> EMChatManager.getInstance().getCurrentUser() == null);
    }
}
