package com.veldefen.linglong.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.veldefen.linglong.EM.AccountManager;
import com.veldefen.linglong.EM.ui.ChatTest;
import com.veldefen.linglong.R;
import com.veldefen.linglong.TestSupport;
import com.veldefen.linglong.app.MainLLActivity;
import com.veldefen.linglong.app.MainNotLoginActivity;
import com.veldefen.linglong.event.FragmentStartRequest;
import com.veldefen.linglong.service.LinglongService;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import cn.jpush.android.api.JPushInterface;
import server.CoreApi;
import server.MessagesApi;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MessageCategoryTest {



    static <T extends Fragment> T child(Fragment parent, Class<T> type) {
        for (Fragment f : parent.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    static MessageCategoryFragment messageTab(FragmentActivity main) throws Exception {
        main.findViewById(R.id.tab_notification).performClick();
        MainFragment root = (MainFragment) main.getSupportFragmentManager().findFragmentById(R.id.fl_container);
        ChatTest.await(() -> child(root, MessageCategoryFragment.class) != null && child(root, MessageCategoryFragment.class).getView() != null);
        return child(root, MessageCategoryFragment.class);
    }

    static int drawableOf(TextView tab) {
        android.graphics.drawable.Drawable top = tab.getCompoundDrawables()[1];
        return top == null ? 0 : shadowOf(top).getCreatedFromResId();
    }

    @Test
    public void unreadNotificationsMarkTheTabAndTheCategoryListsThemUntilAllAreRead() throws Exception {
        StandInServer.User me = TestSupport.newUser("13820000001", "甲");
        MessagesApi.notify(me.id, 2, StandInServer.map("type", 81, "name", "乙", "message", "关注了你", "title", "", "userId", 9));
        MessagesApi.notify(me.id, 2, StandInServer.map("type", 81, "name", "戊", "message", "关注了你", "title", "", "userId", 8));
        FragmentActivity main = ChatTest.startAs(me);
        // The main screen asks the message service for unread messages, as the system would run it.
        Intent query = shadowOf(main).getNextStartedService();
        while (!LinglongService.ACTION_QUERY_MESSAGE.equals(query.getAction())) {
            query = shadowOf(main).getNextStartedService();
        }
        ReflectionHelpers.callInstanceMethod(Robolectric.buildIntentService(LinglongService.class, query).create().get(),
                "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, query));
        TextView tab = (TextView) main.findViewById(R.id.tab_notification);
        ChatTest.await(() -> drawableOf(tab) == R.drawable.tab_notification_with_indicator);

        MessageCategoryFragment messages = messageTab(main);
        ViewGroupRows rows = new ViewGroupRows(messages);
        rows.get("关注").performClick();
        ChatTest.await(() -> TestSupport.topFragment(main) instanceof CategoryNotificationFragment);
        CategoryNotificationFragment category = (CategoryNotificationFragment) TestSupport.topFragment(main);
        ListView list = (ListView) category.getView().findViewById(R.id.notification_list_view);
        ChatTest.await(() -> list.getAdapter().getCount() == 3); // two rows and the footer
        list.getAdapter().getView(0, null, list).findViewById(R.id.message_title).performClick();
        ChatTest.await(() -> TestSupport.topFragment(main) instanceof FriendListFragment && MessagesApi.unread(me.id, 2) == 1);

        main.onBackPressed();
        ChatTest.await(() -> TestSupport.topFragment(main) == category);
        category.getView().findViewById(R.id.titlebar_right_text_btn).performClick();
        ChatTest.await(() -> MessagesApi.unread(me.id, 2) == 0);
    }

    /** The category rows of the message tab by text. */
    static class ViewGroupRows {
        final android.view.ViewGroup group;

        ViewGroupRows(MessageCategoryFragment tab) {
            group = (android.view.ViewGroup) tab.getView().findViewById(R.id.ll_categories);
        }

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
        Intent push = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).addCategory("com.veldefen.linglong")
                .putExtra(JPushInterface.EXTRA_EXTRA, "{\"notification\":\"[{\\\"type\\\":7},{\\\"type\\\":7}]\"}");
        RuntimeEnvironment.getApplication().sendBroadcast(push);
        ChatTest.await(() -> "评论 (2)".equals(((TextView) new ViewGroupRows(messages).get("评论")).getText().toString()));

        Intent opened = new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).addCategory("com.veldefen.linglong")
                .putExtra(JPushInterface.EXTRA_EXTRA, "{\"url\":\"linglongsalon://opennotification?type=7\"}");
        RuntimeEnvironment.getApplication().sendBroadcast(opened);
        TestSupport.idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainLLActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(CategoryNotificationFragment.class, started.getSerializableExtra(MainLLActivity.TOP_PAGE));
        assertEquals("评论", started.getStringExtra("EXTRA_CATEGORY_NAME"));
    }

    @Test
    public void aPersonPushOpenedByAGuestOpensTheProfileOverTheGuestMainScreen() throws Exception {
        AccountManager.getInstance().logout(false, null);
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
        assertEquals(0, MessagesApi.notify(me.id, 1, StandInServer.map("type", 3)));

        main.onBackPressed();
        ChatTest.await(() -> TestSupport.topFragment(main) instanceof SettingsFragment);
        settings.getView().findViewById(R.id.settings_logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ChatTest.await(() -> EMChatManager.getInstance().getCurrentUser() == null);
    }
}
