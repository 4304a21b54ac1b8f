/*
 * Shows a horizontal strip of activities from the activity API, adding a "show all" entry when the
 * result is large enough. A tap opens an activity detail or the full activity list. On each attach
 * it installs a new TopicAdapter and requests the list. The callback refills the shared topics
 * list, appends the sentinel entry, toggles visibility and notifies the adapter. Binding branches
 * on the sentinel id -1, then sets horizontal margins by position so the first and last cards get
 * a wider outer edge.
 */
package com.veldefen.linglong.component;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.ActivityApi;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.event.FragmentStartRequest;
import com.veldefen.linglong.fragment.ActivityDetailFragment2;
import com.veldefen.linglong.fragment.ActivityListFragment2;
import com.veldefen.linglong.model.ActivityInfo;
import com.veldefen.linglong.model.ActivityListResponse;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.AppUtils2;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class DiscoverTopicsMain extends RecyclerView {
    private List<ActivityInfo> topics = new ArrayList<ActivityInfo>();
    private TopicAdapter adapter;
    /**
     * Base horizontal spacing in pixels: 8 dp converted by AppUtils2.dpToPx. The outer edges of
     * the strip use twice this.
     */
    private int padding;

    public DiscoverTopicsMain(Context context) {
        super(context);
        initLayout();
    }

    public DiscoverTopicsMain(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    private void initLayout() {
        padding = AppUtils2.dpToPx(getContext(), 8);

        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        setLayoutManager(manager);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The adapter is created before the request so the callback has an adapter to notify.
        adapter = new TopicAdapter(getContext());
        setAdapter(adapter);

        loadTopics();
    }

    public void loadTopics() {
        // Requests with the arguments "1" and "6"; applyList compares the result size against the
        // same 6.
        ActivityApi.getList("1", "6", topicsCallback);
    }

    private IResponseCallback<ActivityListResponse> topicsCallback = new IResponseCallback<ActivityListResponse>() {
        @Override
        public void onSuccess(ActivityListResponse data) {
            applyList(data);
        }

        @Override
        public void onError(String message, int code) {

        }

        public void applyList(ActivityListResponse data) {
            topics.clear();
            // The previous list is cleared first, so each response replaces the strip's contents.
            topics.addAll(data.getList());

            // an entry with id -1 stands for the trailing "show all" item
            if (topics.size() >= 6) {
                // Only a result of at least 6 entries gets the sentinel, e.g. 6 activities become
                // 7 cards with the last showing all; 5 activities get none.
                ActivityInfo all = new ActivityInfo();
                all.setId(-1);
                topics.add(all);
            }

            // An empty result hides the whole strip. The sentinel is never added to an empty list,
            // so size 0 means there are no activities.
            if (topics.size() < 1) {
                setVisibility(GONE);
            } else {
                setVisibility(VISIBLE);
            }
            adapter.notifyDataSetChanged();
        }
    };

    private class TopicAdapter extends RecyclerView.Adapter<TopicAdapter.TopicViewHolder> {
        private LayoutInflater inflater;
        private Context context;
        public TopicAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return topics.size();
        }

        @Override
        public TopicViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            return createTopicHolder(parent, position);
        }

        @Override
        public void onBindViewHolder(TopicViewHolder holder, int position) {
            bindTopic(holder, position);
        }

        class TopicViewHolder extends RecyclerView.ViewHolder {
            View wrapper;

            ImageView image;
            TextView title;

            public TopicViewHolder(View itemView) {
                super(itemView);
            }
        }

        public TopicViewHolder createTopicHolder(ViewGroup parent, int position) {
            View root = inflater.inflate(R.layout.discover_top_layout, parent, false);
            TopicViewHolder holder = new TopicViewHolder(root);

            holder.image = (ImageView) root.findViewById(R.id.iv_bg_img);
            holder.title = (TextView) root.findViewById(R.id.tv_title);
            holder.wrapper = root.findViewById(R.id.wrapper);

            return holder;
        }

        public void bindTopic(TopicViewHolder holder, int position) {
            final ActivityInfo item = topics.get(position);
            // Real activities show their title and image and open ActivityDetailFragment2 with
            // their id. The sentinel gets a fixed centered label, a more-indicator and a local
            // icon, and opens ActivityListFragment2.
            if (item.getId() != -1) {
                holder.title.setText(item.getTitle());
                // Clearing the drawables undoes the indicator that a recycled sentinel holder may
                // have set.
                holder.title.setCompoundDrawables(null, null, null, null);
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(
                        new StringBuilder(AppUtils.getImageBaseUrl())
                                .append(item.getImg())
                                .append("?imageView2/2/w/750").toString(), holder.image);
                holder.wrapper.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        NBSEventTrace.onClickEvent(v);
                        ActivityDetailFragment2 fragment = new ActivityDetailFragment2();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("KEY_ACTIVITY_ID", item.getId());
                        fragment.setArguments(bundle);
                        EventBus.getDefault().post(new FragmentStartRequest(fragment));
                    }
                });
            } else {
                holder.title.setText("查看全部");
                holder.title.setGravity(Gravity.CENTER);
                holder.title.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getResources().getDrawable(R.drawable.list_item_indicator_more), null);
                holder.image.setImageResource(R.drawable.all_activity_icon);
                holder.wrapper.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NBSEventTrace.onClickEvent(v);
                        ActivityListFragment2 fragment = new ActivityListFragment2();

                        EventBus.getDefault().post(new FragmentStartRequest(fragment));
                    }
                });
            }
            // The cast requires the wrapper's layout params to be FrameLayout params, i.e. the
            // wrapper sits inside a FrameLayout in the item layout.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.wrapper.getLayoutParams();
            int count = getItemCount();
            // With padding p and 7 items, position 0 gets left 2p and right p, position 6 gets
            // left p and right 2p, and the rest get p on both sides. A single item matches only
            // the first branch.
            if (position == 0) {
                params.setMargins(2 * padding, 0, padding, 0);
            } else if(position == --count) {
                params.setMargins(padding, 0, 2 * padding, 0);
            } else {
                params.setMargins(padding, 0, padding, 0);
            }
        }
    }
}
