/*
 * Shows a single, unpaged list of activity images in a RecyclerView inside a pull-to-refresh
 * layout, with a second refresh layout used as the empty state. initView wires the views and
 * starts the spinner, and onLazyInitView sends the first request. Pulling either layout calls
 * onRefresh, which sends the same request again. activitiesCallback receives every result, refills
 * the shared activities list and creates the adapter on the first non-empty response or notifies
 * it afterwards. Tapping an image logs a view event and posts a request to open that salon's
 * detail fragment.
 */
package com.veldefen.linglong.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.R;
import com.veldefen.linglong.adapter.BaseItemAdapter;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.SalonApi;
import com.veldefen.linglong.api.protocal.Request;
import com.veldefen.linglong.event.FragmentStartRequest;
import com.veldefen.linglong.model.LinglongActivity;
import com.veldefen.linglong.utils.ImageLoader;
import com.veldefen.linglong.utils.UserLogManager;
import com.veldefen.linglong.widget.ListDividerDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ActivityListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout emptyRefreshLayout;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private ActivityAdapter adapter;
    /**
     * Backing list for the adapter; each response clears and refills this same instance and then
     * notifies the adapter that was built with it.
     */
    private List<LinglongActivity> activities = new ArrayList<LinglongActivity>();

    @Override
    public int getLayoutId() {
        return R.layout.fragment_linglong_activitys;
    }

    @Override
    public void initView(View view) {
        super.initView(view);
        view.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                pop();
            }
        });
        ((TextView) view.findViewById(R.id.tv_name)).setText("活动");
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_list);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_wrapper);
        // The spinner start is posted so it runs after the layout pass; it covers the first load
        // and is stopped by whichever callback arrives.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });
        emptyRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_emptyView);
        // The empty-state layout starts hidden and is shown only by handleResponse, when a
        // response is null or holds no activities.
        emptyRefreshLayout.setVisibility(View.GONE);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        ListDividerDecoration decoration = new ListDividerDecoration(1);
        decoration.setDividerSize(16);
        decoration.setDividerColor(0xffe6e6e6);
        recyclerView.addItemDecoration(decoration);
        // Both layouts report to onRefresh, so pulling either the list or the empty view reloads.
        refreshLayout.setOnRefreshListener(this);
        emptyRefreshLayout.setOnRefreshListener(this);
        emptyRefreshLayout.setColorScheme(R.color.linglong_vi_color);
        refreshLayout.setColorScheme(R.color.linglong_vi_color);
    }

    @Override
    protected void onLazyInitView(Bundle arguments) {
        super.onLazyInitView(arguments);
        // setupScrollListener only sends the activity-list request, so the first load waits until
        // the base class reports lazy initialisation.
        setupScrollListener();
    }

    public void setupScrollListener() {
        // The same callback instance handles every response, including those started by
        // pull-to-refresh.
        SalonApi.getActivities(activitiesCallback);
    }

    private IResponseCallback<LinglongActivity.Activities> activitiesCallback = new IResponseCallback<LinglongActivity.Activities>() {
        @Override
        public void onSuccess(LinglongActivity.Activities activities) {
            handleResponse(activities);
        }

        // Both spinners are stopped and the list is made visible first; a null or empty response
        // then shows the empty view and hides the list, while the old items stay in the backing
        // list. Otherwise the list is replaced: a first response with 5 activities creates and
        // attaches the adapter, and a later one with 3 clears those 5, adds 3 and calls
        // notifyDataSetChanged.
        public void handleResponse(LinglongActivity.Activities activities) {
            refreshLayout.setRefreshing(false);
            emptyRefreshLayout.setRefreshing(false);
            emptyRefreshLayout.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);
            if (activities == null || activities.getActivities().size() <= 0) {
                emptyRefreshLayout.setVisibility(View.VISIBLE);
                refreshLayout.setVisibility(View.GONE);
            } else {
                ActivityListFragment.this.activities.clear();
                ActivityListFragment.this.activities.addAll(activities.getActivities());
                if (adapter == null) {
                    adapter = new ActivityAdapter(activity, ActivityListFragment.this.activities);
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onError(String error, int code) {
            refreshLayout.setRefreshing(false);
            emptyRefreshLayout.setRefreshing(false);
        }
    };

    @Override
    protected void onRequestFailed(Request request) {
        super.onRequestFailed(request);
        refreshLayout.setRefreshing(false);
        emptyRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
        setupScrollListener();
    }

    /**
     * 活动列表
     */
    private class ActivityAdapter extends BaseItemAdapter<LinglongActivity> {

        /**
         * Binds each LinglongActivity to an item_grass row whose only bound view is its image; the
         * list passed here is the fragment's shared activities list.
         */
        public ActivityAdapter(Context context, List<LinglongActivity> dataBean) {
            super(context, dataBean, R.layout.item_grass);
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType, View itemView) {
            return new ActivityViewHolder(itemView, this);
        }

        /**
         * A new click listener is set on every bind, so a recycled row opens the item it currently
         * shows rather than the one it was first bound to.
         */
        @Override
        public void bindViewHolder(BaseViewHolder h, final LinglongActivity item, int position,
                                     int viewType) {
            ActivityViewHolder holder = (ActivityViewHolder) h;
            holder.itemImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTrace.onClickEvent(v);
                    HashMap<String, String> map = new HashMap<String, String>();
                    // The salon id is logged as a string under salon_id, together with the
                    // application's current page name.
                    map.put("salon_id", String.valueOf(item.getSalonId()));

                    UserLogManager.getInstance().recordWithView("salon_view"
                            , map, LinglongApplication.getInstance().getPageName());

                    // The detail fragment receives the salon id as the int argument extra_salon_id
                    // and is posted as a FragmentStartRequest on the default EventBus instead of
                    // being started here.
                    SalonDetailFragment detailFragment = new SalonDetailFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("extra_salon_id", item.getSalonId());
                    detailFragment.setArguments(bundle);
                    EventBus.getDefault().post(new FragmentStartRequest(detailFragment));
                }
            });
            // The item's image is loaded into the holder's view on every bind.
            ImageLoader.loadFullImage(getContext(), item.getImg(), holder.itemImage);
        }

        private class ActivityViewHolder extends BaseViewHolder {
            public ImageView itemImage;

            public ActivityViewHolder(View itemView, BaseItemAdapter adapter) {
                super(itemView, adapter);
                itemImage = (ImageView) itemView.findViewById(R.id.iv_item);
            }

        }
    }

}
