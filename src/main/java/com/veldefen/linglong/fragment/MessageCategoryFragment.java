/*
 * Builds one clickable row per entry of categoryNames and adds the conversation list below them
 * only once. newCounts holds an unread count per category, and setNewCount stores it and writes it
 * into that category's row. A count rises by one on each ACTION_NEW_MESSAGE local broadcast. It
 * drops to zero on a MESSAGE_COUNT_CLEAN broadcast, or when the category page returns the
 * clean-all result code. The receiver is registered at the end of initViews and removed in
 * onDestroy, and setNewCount ignores ids whose rows were not built.
 */
package com.veldefen.linglong.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.EM.conversation.ConversationListFragment;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.R;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Message tab of a signed-in user: one row per notification category, each opening its
 * CategoryNotificationFragment, followed by the private chat conversations. A category row shows
 * how many new messages were pushed for it until they are all marked read.
 */
public class MessageCategoryFragment extends BaseFragment2 {

    /**
     * Category id (the message type sent to message/getMessage/v3 and carried by pushes) to the
     * name shown in the row and in the category page's title.
     */
    public static final Map<Integer, String> categoryNames = new LinkedHashMap<>();

    static {
        // LinkedHashMap keeps insertion order, so the rows appear in id order 1 to 7.
        categoryNames.put(1, "赞");
        categoryNames.put(2, "关注");
        categoryNames.put(3, "拉黑与解除");
        categoryNames.put(4, "参与");
        categoryNames.put(5, "收藏");
        categoryNames.put(6, "我收藏的");
        categoryNames.put(7, "评论");
    }

    /**
     * A missing id reads as 0, so the first new message for category 7 makes its count 1.
     */
    private final SparseIntArray newCounts = new SparseIntArray();
    /**
     * Filled by initViews. Its contents decide which ids setNewCount will accept.
     */
    private final SparseArray<TextView> rows = new SparseArray<>();

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_NEW_MESSAGE".equals(intent.getAction())) {
                // A missing extra_type gives 0, which has no row, so that message is dropped.
                // Example: two broadcasts with type 2 leave the row reading 关注 (2).
                int type = intent.getIntExtra("extra_type", 0);
                setNewCount(type, newCounts.get(type) + 1);
            } else if ("MESSAGE_COUNT_CLEAN".equals(intent.getAction())) {
                // Clears the count whatever its previous value, and the row goes back to the bare
                // name.
                setNewCount(intent.getIntExtra("MESSAGE_COUNT_CLEAN_TYPE", 0), 0);
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_message_category;
    }

    @Override
    protected void initViews(View rootView) {
        super.initViews(rootView);
        setTitle("消息");
        setBackVisibility(View.GONE);

        ViewGroup categoryList = (ViewGroup) rootView.findViewById(R.id.ll_categories);
        // The entry is final so that each row's anonymous listener captures its own category.
        for (final Map.Entry<Integer, String> category : categoryNames.entrySet()) {
            TextView row = (TextView) activity.getLayoutInflater()
                    .inflate(R.layout.item_activity_list_textview, categoryList, false);
            row.setText(category.getValue());
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTrace.onClickEvent(v);
                    openCategory(category.getKey(), category.getValue());
                }
            });
            categoryList.addView(row);
            rows.put(category.getKey(), row);
        }

        // On a rebuild the child fragment manager may already hold the list, and this check stops
        // a second one from being added.
        if (getChildFragmentManager().findFragmentById(R.id.fl_conversations) == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.fl_conversations, new ConversationListFragment()).commit();
        }

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(LinglongApplication.getInstance());
        // The one receiver is registered under two filters;
        // LocalBroadcastManager.unregisterReceiver in onDestroy removes both at once.
        broadcastManager.registerReceiver(receiver, new IntentFilter("ACTION_NEW_MESSAGE"));
        broadcastManager.registerReceiver(receiver, new IntentFilter("MESSAGE_COUNT_CLEAN"));
    }

    /**
     * The category id is the request code, so a mark-all-read result names the category it clears.
     */
    private void openCategory(int categoryId, String name) {
        CategoryNotificationFragment fragment = new CategoryNotificationFragment();
        Bundle args = new Bundle();
        args.putInt(CategoryNotificationFragment.EXTRA_CATEGORY_ID, categoryId);
        args.putString(CategoryNotificationFragment.EXTRA_CATEGORY_NAME, name);
        fragment.setArguments(args);
        postStartEventWithCode(fragment, categoryId);
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
        super.onFragmentResult(requestCode, resultCode, data);
        // requestCode carries the category id set in openCategory, so only that category's count
        // is cleared.
        if (resultCode == CategoryNotificationFragment.EXTRA_CATEGORY_CLEAN_ALL) {
            setNewCount(requestCode, 0);
        }
    }

    private void setNewCount(int categoryId, int count) {
        TextView row = rows.get(categoryId);
        if (row == null) {
            return;
        }
        // The count is stored only after the row check, so newCounts never holds ids that have no
        // row.
        newCounts.put(categoryId, count);
        String name = categoryNames.get(categoryId);
        // Example: count 3 for id 7 shows 评论 (3); count 0 shows just 评论.
        row.setText(count > 0 ? name + " (" + count + ")" : name);
    }

    @Override
    public void onDestroy() {
        // Unregistering here stops later broadcasts from reaching setNewCount once the fragment is
        // being destroyed.
        LocalBroadcastManager.getInstance(LinglongApplication.getInstance()).unregisterReceiver(receiver);
        super.onDestroy();
    }
}
