/*
 * Builds and refreshes the list of chat conversations shown to the signed-in user. initViews
 * registers with the event bus, finds the list view, registers a receiver for the new-message
 * broadcast and does the first load. Later reloads come from that broadcast, from contact-update
 * events, from onResume and from the fragment becoming visible. Each load or reload fills the
 * shared conversations list from the chat SDK's conversations and the locally stored user records,
 * then has the list view show that same list. onDestroy undoes both registrations made in
 * initViews.
 */
package com.veldefen.linglong.EM.conversation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.veldefen.linglong.EM.AccountManager;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.R;
import com.veldefen.linglong.dao.OtherUserInfo;
import com.veldefen.linglong.event.NoopEvent;
import com.veldefen.linglong.fragment.BaseFragment2;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.ConversationPageDate;
import com.veldefen.linglong.widget.NotScrollConversationListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 会话列表界面fragment
 */

public class BaseConversationListFragment extends BaseFragment2 {

    /**
     * This is the list handed to the list view in init; reloads clear and refill this same object
     * and then only call refresh.
     */
    protected List<ConversationPageDate> conversations = new ArrayList<>();
    protected NotScrollConversationListView listView;

    /**
     * Mirrors the last value passed to onHiddenChanged, so onResume can skip reloading while the
     * fragment is hidden.
     */
    protected boolean hidden;
    /**
     * When true, showing the fragment does not reload, and the flag is written into the saved
     * instance state.
     */
    protected boolean conflict;
    private BroadcastReceiver newMsgReceiver;

    @Override
    protected int getLayoutId() {
        return R.layout.ease_fragment_conversation_list;
    }

    /**
     * Registers a receiver that reloads the whole list on every new-message broadcast; it runs
     * after listView is assigned, since a reload calls listView.refresh.
     */
    private void initScrollListener() {
        newMsgReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reloadConversations();
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("easemob.has.new.msg");
        activity.registerReceiver(newMsgReceiver, intentFilter);
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);
        EventBus.getDefault().register(this);

        listView = (NotScrollConversationListView) getView().findViewById(R.id.conversationListView);

        initScrollListener();

        loadConversations();
    }

    /**
     * Without a valid account nothing is loaded and the list view is never initialised; otherwise
     * the built entries are appended to the current contents before the list goes to the list
     * view.
     */
    protected void loadConversations() {
        if (!Account.isValidAccount(Account.getAccount())) {
            return;
        }
        conversations.addAll(buildConversationList());
        listView.init(conversations);
    }

    /**
     * Logs in to chat with the same prefixed user id that buildConversationList treats as the
     * current user; does nothing without a valid account.
     */
    protected void loginChat() {
        if (!Account.isValidAccount(Account.getAccount())) {
            return;
        }
        AccountManager.getInstance()
                .login("linglong_" + Account.getAccount().getUserid(), "<password>");
    }

    /**
     * Rebuilds the list from scratch and then tells the list view to redraw; reached from the
     * broadcast receiver, the event bus, onResume and visibility changes.
     */
    public void reloadConversations() {
        conversations.clear();
        conversations.addAll(buildConversationList());
        listView.refresh();
    }

    /**
     * The result's order comes from the stored user records: conversations with a matching record
     * come first in record order, and the rest are inserted before the last entry in hashtable key
     * order.
     */
    protected List<ConversationPageDate> buildConversationList() {
        // Chat ids are the app user id with a fixed prefix; a conversation is kept only if its
        // first stored message was sent from or to this id and it has at least one message.
        String currentHxid = "linglong_" + Account.getAccount().getUserid();
        Hashtable<String, EMConversation> conversationHashtable = EMChatManager.getInstance().getAllConversations();
        List<OtherUserInfo> otherUserInfos = LinglongApplication.getInstance().getDaoSession().getOtherUserInfoDao().loadAll();

        List<Pair<Long, EMConversation>> sortList = new ArrayList<Pair<Long, EMConversation>>();
        // Holding the hashtable's own lock keeps its synchronized methods from changing it while
        // the values are iterated.
        synchronized (conversationHashtable) {
            for (EMConversation conversation : conversationHashtable.values()) {
                if (conversation.getMsgCount() > 0) {
                    EMMessage emMessage = conversation.getMessage(0);
                    String from = emMessage.getFrom();
                    String to = emMessage.getTo();
                    if (currentHxid.equals(from) || currentHxid.equals(to)) {
                        if (conversation.getAllMessages().size() != 0) {
                            sortList.add(new Pair<>(conversation.getLastMessage()
                                    .getMsgTime(), conversation));
                        }
                    }
                }
            }
        }
        try {
            // A failure while sorting is only logged, so the build goes on with the list unsorted.
            sortByLastMessageTime(sortList);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Keyed by the conversation's user name, so if two conversations share a name only the
        // later one in sortList is kept.
        Hashtable<String, EMConversation> buildHashTable = new Hashtable<>();
        List<ConversationPageDate> conversationList = new ArrayList<>();
        for (Pair<Long, EMConversation> sortItem : sortList) {
            buildHashTable.put(sortItem.second.getUserName(), sortItem.second);
        }

        // Each matched record yields a filled entry flagged isInitDate and is removed from the
        // table, so whatever remains afterwards has no stored record.
        for (int i = 0; i < otherUserInfos.size(); i++) {
            if (buildHashTable.containsKey(otherUserInfos.get(i).getUserId())) {
                ConversationPageDate conversation = new ConversationPageDate();
                conversation.emConversation = buildHashTable.get(otherUserInfos.get(i).getUserId());
                conversation.avatra = otherUserInfos.get(i).getAvatar();
                conversation.hxid = otherUserInfos.get(i).getUserId();
                conversation.nickname = otherUserInfos.get(i).getNickname();
                conversation.isInitDate = true;
                conversationList.add(conversation);
                buildHashTable.remove(otherUserInfos.get(i).getUserId());
            }
        }

        // conversations without stored user info are inserted before the last entry
        if (!buildHashTable.isEmpty()) {
            for (String key : buildHashTable.keySet()) {
                ConversationPageDate conversation = new ConversationPageDate();
                conversation.emConversation = buildHashTable.get(key);
                conversation.avatra = "";
                conversation.hxid = key;
                conversation.nickname = "";
                conversation.isInitDate = false;
                // Each goes before the last entry, e.g. [A, B] becomes [A, X, B]; into an empty list
                // it simply goes in.
                conversationList.add(Math.max(0, conversationList.size() - 1), conversation);
            }
        }

        return conversationList;
    }

    /**
     * sort conversations according time stamp of last message, newest first
     */
    private void sortByLastMessageTime(List<Pair<Long, EMConversation>> conversationList) {
        // Example: last-message times 100 and 200 give compare = 1, so the conversation at 200
        // sorts first; equal times return 0 and keep their relative order, since Collections.sort
        // is stable.
        Collections.sort(conversationList,new Comparator() {

            @Override
            public int compare(Object o1, Object o2) {
                return compareTimes((Pair<Long, EMConversation>) o1, (Pair<Long, EMConversation>) o2);
            }

            public int compareTimes(Pair<Long, EMConversation> con1, Pair<Long, EMConversation> con2) {
                long time1 = con1.first;
                long time2 = con2.first;
                if (time1 == time2) {
                    return 0;
                }
                return time2 > time1 ? 1 : -1;
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        this.hidden = hidden;
        if (!hidden && !conflict) {
            reloadConversations();
        }
    }

    @Override
    public void onResume() {
        // Reloads on every resume while visible; this path does not check conflict.
        super.onResume();

        if (!hidden) {
            reloadConversations();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the receiver registered in initScrollListener and the event-bus registration
        // in initViews.
        activity.unregisterReceiver(newMsgReceiver);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key is written only when conflict is true, never as false.
        if (conflict) {
            outState.putBoolean("isConflict", true);
        }
    }

    @Subscribe
    public void onContactUpdated(NoopEvent event) {
        reloadConversations();
    }

    public interface ConversationCallback {
        public void onConversationSelected(EMConversation emConversation);
    }

}
