/*
 * Adds tapping and long-press deletion to the base conversation list. After the base class loads
 * the list, loadConversations registers the list view for a context menu and sets a click
 * listener. A tap either starts the chat login, warns about chatting with oneself, or opens a chat
 * fragment for that conversation. Opening a chat and deleting one both end with a full reload of
 * the list.
 */
package com.veldefen.linglong.EM.conversation;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.easemob.chat.EMChatManager;
import com.veldefen.linglong.EM.AccountManager;
import com.veldefen.linglong.EM.db.ConversationDeleter;
import com.veldefen.linglong.EM.ui.ChatFragment2;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.R;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.ConversationPageDate;
import com.veldefen.linglong.model.EMUserInfo;
import com.veldefen.linglong.utils.ToastUtils;

public class ConversationListFragment extends BaseConversationListFragment {

    @Override
    protected void loadConversations() {
        super.loadConversations();
        registerForContextMenu(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // When chat is not logged in but an app account exists, the tap only starts a
                // login and opens nothing, so the user has to tap again.
                if (!AccountManager.getInstance().isLoggedIn() && Account.hasValidAccount()) {
                    AccountManager.getInstance()
                            .login("linglong_" + Account.getAccount().getUserid(), "<password>");
                    return;
                }
                ConversationPageDate conversationPageDate = listView.getItem(position);

                // Tapping a conversation whose user name is the current chat user shows a toast
                // instead of opening a chat.
                if (conversationPageDate.emConversation
                        .getUserName().equals(
                                EMChatManager.getInstance().getCurrentUser())) {
                    ToastUtils.showShort(R.string.Cant_chat_with_yourself);
                } else {
                    // 进入聊天页面
                    ConversationPageDate pageDate = conversations.get(position);
                    // The chat fragment gets the entry's chat id under userId and a serialized
                    // EMUserInfo with nickname, avatar and chat id under easeuser_model; entries
                    // without a stored record carry an empty nickname and avatar.
                    ChatFragment2 chatFragment = new ChatFragment2();
                    Bundle bundle = new Bundle();
                    bundle.putString("userId", conversationPageDate.hxid);
                    EMUserInfo userInfo = new EMUserInfo();
                    userInfo.nickname = pageDate.nickname;
                    userInfo.avatar = pageDate.avatra;
                    userInfo.hxid = pageDate.hxid;
                    bundle.putSerializable("easeuser_model", userInfo);
                    chatFragment.setArguments(bundle);
                    startFragment(chatFragment);
                    // Sends the local broadcast ACTION_CLEAR_MSG_ICON, then reloads the list.
                    LocalBroadcastManager.getInstance(LinglongApplication.getInstance()).sendBroadcast(new Intent("ACTION_CLEAR_MSG_ICON"));
                    reloadConversations();
                }

            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        getActivity().getMenuInflater().inflate(R.menu.em_delete_message, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Deletes in two places, first the conversation in the chat SDK by user name and group
        // flag, then local data through ConversationDeleter with the same user name, and reloads
        // afterwards.
        if (item.getItemId() == R.id.delete_conversation) {
            AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            ConversationPageDate tobeDeleteCons = listView.getItem(adapterMenuInfo.position);
            // 删除此会话
            EMChatManager.getInstance().deleteConversation(tobeDeleteCons.emConversation.getUserName(), tobeDeleteCons.emConversation.isGroup(), false);
            new ConversationDeleter(activity).delete(tobeDeleteCons.emConversation.getUserName());
            reloadConversations();
        }
        // Returns true for every item, so a selection is consumed even when it is not the delete
        // item.
        return true;
    }
}
