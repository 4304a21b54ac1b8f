/*
 * Runs end-to-end chat scenarios under Robolectric. Each test creates fresh users on the server,
 * signs in as one, drives the UI, then restarts as the other to check what arrived. The helpers
 * chain: startAs logs out, signs in and waits for the chat login, and openChat, conversations and
 * send act on what it returns. await advances the main looper clock every round, so delays the app
 * posts can elapse while a test waits. EMChatManager is global state, so a test that overrides its
 * transport resets it before continuing.
 */
package com.veldefen.linglong.EM.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.veldefen.linglong.EM.AccountManager;
import com.veldefen.linglong.EM.conversation.ConversationListFragment;
import com.veldefen.linglong.R;
import com.veldefen.linglong.TestSupport;
import com.veldefen.linglong.event.FragmentStartRequest;
import com.veldefen.linglong.fragment.MessageCategoryFragment;
import com.veldefen.linglong.fragment.UserProfileFragment;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;

import server.MessagesApi;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /** Waits as TestSupport.waitFor does, letting the clock run 100 ms a round (for posted delays). */
    public static void await(Callable<Boolean> condition) throws Exception {
        TestSupport.waitFor(() -> {
            // Without advancing the clock, callbacks posted with a delay never run, and a
            // condition that depends on them would never come true.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }

    /** Starts the app signed in as the user, as a log-out of the one before and a log-in leave it. */
    public static FragmentActivity startAs(StandInServer.User user) throws Exception {
        // Logging out first means the wait below reflects this sign-in, not a session left by an
        // earlier call.
        AccountManager.getInstance().logout(false, null);
        TestSupport.signIn(user);
        FragmentActivity main = TestSupport.start();
        // The chat login id is the user id prefixed with linglong_, so user 7 becomes linglong_7.
        // Conversations below are looked up by the same form.
        await(() -> ("linglong_" + user.id).equals(EMChatManager.getInstance().getCurrentUser()));
        return main;
    }

    /** Opens the peer's profile as a notification row's name does, taps chat, waits until sending is allowed. */
    public static ChatFragment2 openChat(FragmentActivity main, StandInServer.User peer) throws Exception {
        UserProfileFragment profile = new UserProfileFragment();
        Bundle args = new Bundle();
        args.putInt("extra_user_id", peer.id);
        profile.setArguments(args);
        // Posting the request leaves it to the app's subscriber to start the fragment; nothing
        // here adds it directly.
        EventBus.getDefault().post(new FragmentStartRequest(profile));
        // Waits for the private userInfo field to be filled, so the profile has loaded before its
        // chat button is tapped.
        await(() -> ReflectionHelpers.getField(profile, "userInfo") != null);
        profile.getView().findViewById(R.id.tv_chat).performClick();
        await(() -> TestSupport.topFragment(main) instanceof ChatFragment2);
        ChatFragment2 chat = (ChatFragment2) TestSupport.topFragment(main);
        // Read by reflection; the test does not type until the chat sets this private flag.
        await(() -> ReflectionHelpers.<Boolean>getField(chat, "canSendPrivate"));
        return chat;
    }

    static void send(ChatFragment2 chat, String text) {
        ((EditText) chat.getView().findViewById(R.id.et_sendmessage)).setText(text);
        // Only clicks. Sending finishes asynchronously, so callers wait on the conversation
        // themselves.
        chat.getView().findViewById(R.id.btn_send).performClick();
    }

    /** The message tab's private conversation list. */
    static ListView conversations(FragmentActivity main) throws Exception {
        main.findViewById(R.id.tab_notification).performClick();
        TestSupport.idle();
        // The list is reached through three fragment managers: the main fragment, its
        // message-category tab, then the fragment in fl_conversations. The one-element array lets
        // the lambda store the match, since a lambda can't assign a local.
        Fragment[] list = new Fragment[1];
        await(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof com.veldefen.linglong.fragment.MainFragment) {
                    for (Fragment tab : f.getChildFragmentManager().getFragments()) {
                        if (tab instanceof MessageCategoryFragment) {
                            list[0] = tab.getChildFragmentManager().findFragmentById(R.id.fl_conversations);
                        }
                    }
                }
            }
            // The view check matters because the fragment can be found before its view exists.
            return list[0] instanceof ConversationListFragment && list[0].getView() != null;
        });
        return (ListView) list[0].getView().findViewById(R.id.conversationListView);
    }

    @Test
    public void textSentByOneUserIsInTheOthersConversationsUnreadUntilOpened() throws Exception {
        StandInServer.User ann = TestSupport.newUser("13810000001", "安");
        StandInServer.User bo = TestSupport.newUser("13810000002", "博");
        ChatFragment2 chat = openChat(startAs(ann), bo);
        send(chat, "你好，博");
        EMConversation sent = EMChatManager.getInstance().getConversation("linglong_" + bo.id);
        // Waiting for SUCCESS as well as the count means the receiver's start below comes only
        // after the send completed.
        await(() -> sent.getMsgCount() == 1 && sent.getMessage(0).status == com.easemob.chat.EMMessage.Status.SUCCESS);

        FragmentActivity main = startAs(bo);
        ListView list = conversations(main);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // A null convertView makes the adapter build a fresh row, so the list need not be laid
        // out.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("1", ((TextView) row.findViewById(R.id.unread_msg_number)).getText().toString());
        assertEquals("你好，博", ((TextView) row.findViewById(R.id.message)).getText().toString());

        // Opening the conversation is what the zero unread count checked next depends on.
        list.performItemClick(row, 0, 0);
        await(() -> TestSupport.topFragment(main) instanceof ChatFragment2);
        EMConversation received = EMChatManager.getInstance().getConversation("linglong_" + ann.id);
        assertEquals(0, received.getUnreadMsgCount());
        assertEquals("你好，博", ((TextMessageBody) received.getLastMessage().getBody()).getMessage());

        // The chat asks the server for its peer's name (user/getheadimg) and keeps it: the list of the next start
        // and the chat opened from it name her.
        await(() -> ChatFragment2.chatUser != null && "安".equals(ChatFragment2.chatUser.nickname));
        FragmentActivity again = startAs(bo);
        ListView rows = conversations(again);
        await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        assertEquals("安", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.name)).getText().toString());
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        await(() -> TestSupport.topFragment(again) instanceof ChatFragment2);
        assertEquals("安", ((TextView) TestSupport.topFragment(again).getView().findViewById(R.id.title)).getText().toString());
    }

    static ListView messageRows(ChatFragment2 chat) {
        // The chat's message list wraps a ListView, and rows are built from its adapter.
        return ((com.veldefen.linglong.EM.widget.EaseChatMessageList) chat.getView().findViewById(R.id.message_list)).getListView();
    }

    /**
     * Clicks the positive button of the latest dialog. It throws if there is no dialog or the
     * latest one is not an AlertDialog.
     */
    static void confirm() {
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aFailedSendIsResentAndTheReceiverReportsIt() throws Exception {
        StandInServer.User ann = TestSupport.newUser("13810000011", "安");
        StandInServer.User bo = TestSupport.newUser("13810000012", "博");
        ChatFragment2 chat = openChat(startAs(ann), bo);
        // Every send fails with error 300 while this transport is set. Passing null afterwards
        // restores normal sending for the resend and for later tests.
        EMChatManager.setTransport((message, callback) -> callback.onError(300, "offline"));
        send(chat, "在吗");
        EMConversation sent = EMChatManager.getInstance().getConversation("linglong_" + bo.id);
        await(() -> sent.getMessage(0).status == EMMessage.Status.FAIL);
        EMChatManager.setTransport(null);
        ListView rows = messageRows(chat);
        // The status view marks a failed send. Tapping it asks for a resend, which confirm()
        // accepts.
        View failed = rows.getAdapter().getView(0, null, rows).findViewById(R.id.msg_status);
        assertEquals(View.VISIBLE, failed.getVisibility());
        failed.performClick();
        confirm();
        await(() -> sent.getMessage(0).status == EMMessage.Status.SUCCESS);
        // The count stays at 1 because the resend reuses the failed message rather than adding
        // another.
        assertEquals(1, sent.getAllMsgCount());

        FragmentActivity main = startAs(bo);
        ListView list = conversations(main);
        await(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        await(() -> TestSupport.topFragment(main) instanceof ChatFragment2);
        ListView received = messageRows((ChatFragment2) TestSupport.topFragment(main));
        // A long press on the received bubble leads to a report, which confirm() accepts, and the
        // app posts it to the server.
        received.getAdapter().getView(0, null, received).findViewById(R.id.bubble).performLongClick();
        confirm();
        // The latest report is matched by message id, so the receiver's copy must carry the
        // sender's id.
        await(() -> !MessagesApi.reports.isEmpty() && sent.getMessage(0).getMsgId().equals(
                MessagesApi.reports.get(MessagesApi.reports.size() - 1).get("message_id")));
        assertEquals("linglong_" + ann.id, MessagesApi.reports.get(MessagesApi.reports.size() - 1).get("reported_user"));
        assertEquals("在吗", MessagesApi.reports.get(MessagesApi.reports.size() - 1).get("message_text"));
    }

    @Test
    public void aPictureFromTheGalleryReachesThePeerThroughTheServer() throws Exception {
        StandInServer.User ann = TestSupport.newUser("13810000021", "安");
        StandInServer.User bo = TestSupport.newUser("13810000022", "博");
        FragmentActivity main = startAs(ann);
        ChatFragment2 chat = openChat(main, bo);
        chat.getView().findViewById(R.id.btn_gallery).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
        // The gallery button may start other activities for result first; they are skipped until
        // the pick intent.
        while (!android.content.Intent.ACTION_PICK.equals(gallery.intent.getAction())) {
            gallery = shadowOf(main).getNextStartedActivityForResult();
        }
        java.io.File photo = new java.io.File(main.getCacheDir(), "photo.png");
        // Seven bytes are written. The download length checked below must match, showing the file
        // went through unchanged.
        java.nio.file.Files.write(photo.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        shadowOf(main).receiveResult(gallery.intent, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(photo)));

        startAs(bo);
        EMConversation received = EMChatManager.getInstance().getConversation("linglong_" + ann.id);
        await(() -> received.getMsgCount() == 1);
        // The receiver gets the file from the body's remote URL, so the upload went through the
        // server.
        String url = ((com.easemob.chat.ImageMessageBody) received.getLastMessage().getBody()).getRemoteUrl();
        java.net.URLConnection download = new java.net.URL(url).openConnection();
        assertEquals(7, download.getContentLength());
    }

    @Test
    public void olderMessagesLoadPageByPageWhenPulledDown() throws Exception {
        StandInServer.User ann = TestSupport.newUser("13810000031", "安");
        StandInServer.User bo = TestSupport.newUser("13810000032", "博");
        ChatFragment2 chat = openChat(startAs(ann), bo);
        // Twenty-five messages exceed the 20 a reopened chat shows first, leaving 5 for one pull.
        for (int i = 1; i <= 25; i++) {
            send(chat, "第" + i + "条");
        }
        EMConversation sent = EMChatManager.getInstance().getConversation("linglong_" + bo.id);
        await(() -> sent.getAllMsgCount() == 25);

        FragmentActivity main = startAs(ann); // a new log-in keeps only the last message loaded
        ListView list = conversations(main);
        await(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        await(() -> TestSupport.topFragment(main) instanceof ChatFragment2);
        ChatFragment2 reopened = (ChatFragment2) TestSupport.topFragment(main);
        ListView rows = messageRows(reopened);
        // The first page holds 20 rows.
        assertEquals(20, rows.getAdapter().getCount());
        // The refresh listener is read from SwipeRefreshLayout's private mListener and called
        // directly, as a pull-down gesture would call it.
        android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(
                ((com.veldefen.linglong.EM.widget.EaseChatMessageList) reopened.getView().findViewById(R.id.message_list))
                        .getSwipeRefreshLayout(), "mListener");
        rows.setSelection(0); // scrolled up to the oldest loaded message
        TestSupport.idle();
        pull.onRefresh();
        // The five older messages are added at the top, so the oldest becomes item 0.
        await(() -> rows.getAdapter().getCount() == 25);
        assertEquals("第1条", ((TextMessageBody) ((EMMessage) rows.getAdapter().getItem(0)).getBody()).getMessage());
        pull.onRefresh();
        // A second pull finds nothing older. The clock runs for a second before the latest toast
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(reopened.getString(R.string.no_more_messages), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPrivateMessageTheServerSendsArrivesAfterTheMainScreenAsksForIt() throws Exception {
        StandInServer.User staff = TestSupport.newUser("13810000041", "小铃铛");
        StandInServer.User bo = TestSupport.newUser("13810000042", "博");
        // Queued on the server before the receiver signs in, so it can only arrive if the app
        // fetches it.
        MessagesApi.sendPrivate(staff.id, bo.id, "欢迎来到铃珑");
        startAs(bo);
        EMConversation welcome = EMChatManager.getInstance().getConversation("linglong_" + staff.id);
        // Nothing has arrived right after start. Idling for 5 seconds gives the main screen time
        // to ask for it.
        assertEquals(0, welcome.getMsgCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        await(() -> welcome.getMsgCount() == 1);
        assertEquals("欢迎来到铃珑", ((TextMessageBody) welcome.getLastMessage().getBody()).getMessage());
    }

    @Test
    public void chatLogsInAgainWhenAScreenResumesAfterTheConnectionWasLost() throws Exception {
        StandInServer.User ann = TestSupport.newUser("13810000051", "安");
        FragmentActivity main = startAs(ann);
        // Logging out only the chat client drops that connection while the app's own sign-in
        // stays.
        EMChatManager.getInstance().logout();
        android.app.Instrumentation system = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        // A pause and resume runs the activity's resume path, which has to log the chat client
        // back in for the wait below to pass.
        system.callActivityOnPause(main);
        system.callActivityOnResume(main);
        await(() -> ("linglong_" + ann.id).equals(EMChatManager.getInstance().getCurrentUser()));
    }
}
