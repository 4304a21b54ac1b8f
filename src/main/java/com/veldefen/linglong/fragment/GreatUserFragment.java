/*
 * Shows a ranked list of users, fetched from UserApi.getGreatUser in pages of 20, with
 * pull-to-refresh and load-more on scroll. The onLazyInitView and onRefresh paths request page 1,
 * and the scroll listener asks for the next page once the list rests near its end. userCallback
 * stores each response, replaces the list on page 1 or appends otherwise, then refreshes the
 * inline adapter. Each row shows a medal for the first three ranks, the user's counts, a follow
 * button and up to two salon cards. Tapping a salon card goes through openSalon, which logs
 * analytics and opens SalonDetailFragment with a shared ZoomAnimator.
 */
package com.veldefen.linglong.fragment;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.UmenApi;
import com.veldefen.linglong.api.UserApi;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.GreatUserInfo;
import com.veldefen.linglong.model.GreatUserResponse;
import com.veldefen.linglong.model.SalonCardSmail;
import com.veldefen.linglong.utils.ImageLoader;
import com.veldefen.linglong.utils.PrefsStore;
import com.veldefen.linglong.utils.ToastUtils;
import com.veldefen.linglong.utils.UserLogManager;
import com.veldefen.linglong.utils.ZoomAnimator;
import com.veldefen.linglong.widget.FriendButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GreatUserFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener{

    private SwipeRefreshLayout refreshLayout;
    private SwipeRefreshLayout emptyRefreshLayout;
    private ListView listView;
    /**
     * Holds the most recent successful page; loadMore reads its current page number. It is only
     * non-null after a success, which is also the only way rows can exist for the scroll listener
     * to reach the end.
     */
    private GreatUserResponse response;

    private List<GreatUserInfo> users = new ArrayList<>();
    /**
     * True while a request is in flight and cleared by both callback outcomes, so the scroll
     * listener starts no second page request until the first one answers.
     */
    private boolean loading;
    /**
     * Recomputed on every scroll callback and read when scrolling stops, to decide whether to
     * request the next page.
     */
    private boolean atListEnd;
    private ZoomAnimator salonAnimControl;
    /**
     * Indexed by row position for the first three rows only, so it needs at least three entries in
     * rank order.
     */
    private int[] medalIcons = {
            R.drawable.gold_medal,
            R.drawable.sliver_medal,
            R.drawable.copper_medal,
    };

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_great_user;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        // One animator serves every salon tap; openSalon rebinds it to the tapped image each time.
        salonAnimControl = new ZoomAnimator(activity);

        ((TextView) view.findViewById(R.id.tv_name)).setText("珑主榜");
        View ivBack = view.findViewById(R.id.iv_back);
        ivBack.setOnClickListener(this);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.list_wrapper);
        refreshLayout.setColorScheme(R.color.linglong_vi_color);
        refreshLayout.setOnRefreshListener(this);

        emptyRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout_emptyView);
        emptyRefreshLayout.setOnRefreshListener(this);
        // The refreshing state is set inside post so it runs after the view is attached, showing
        // the spinner during the first load.
        emptyRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                emptyRefreshLayout.setRefreshing(true);
            }
        });
        emptyRefreshLayout.setColorScheme(R.color.linglong_vi_color);

        listView = (ListView) view.findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        // While users is empty the list shows this refresh layout instead, so pull-to-refresh
        // still works before any rows exist.
        listView.setEmptyView(emptyRefreshLayout);
        listView.setOnScrollListener(new AbsListView.OnScrollListener(){

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Activity.isDestroyed exists only from API 17, hence the version check. On older
                // devices the Glide calls below run without this guard.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) {
                    return;
                }
                // Image requests are paused while the list moves and resumed when it settles, so
                // loads do not compete with scrolling.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    com.bumptech.glide.Glide.with(activity).resumeRequests();
                } else {
                    com.bumptech.glide.Glide.with(activity).pauseRequests();
                }
                // Paging starts only when scrolling has stopped, the last rows are visible and no
                // request is pending.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && atListEnd && !loading) {
                    loadMore();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Counts as the end when the last or next-to-last row is visible. For example,
                // with 20 rows, first visible 15 and 4 visible, 19 >= 19 gives true.
                atListEnd = totalItemCount > 0 && (firstVisibleItem + visibleItemCount) >= totalItemCount - 1;
            }
        });

    }

    @Override
    protected void loadMore() {
        // Requests current_page + 1 from the stored response. No total-page check is made here, so
        // the server's answer decides what is appended.
        loading = true;
        UserApi.getGreatUser(response.getPage().getCurrent_page() + 1,20,userCallback);
    }

    @Override
    protected void onLazyInitView(Bundle savedInstanceState) {
        super.onLazyInitView(savedInstanceState);
        // Runs the first page-1 load when the fragment is first shown.
        setupScrollListener();
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh from either refresh layout repeats the page-1 load, which clears the
        // list when it succeeds.
        setupScrollListener();
    }

    private void setupScrollListener() {
        // The loading flag blocks scroll paging until this page-1 request answers.
        loading = true;
        UserApi.getGreatUser(1, 20, userCallback);
    }


    private BaseAdapter adapter = new BaseAdapter(){
        @Override
        public int getCount() {
            return users.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0L;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every branch below must set or reset each view it touches.
            if (convertView == null){
                convertView = View.inflate(activity, R.layout.item_hot_rank, null);
            }
            final GreatUserInfo user = users.get(position);
            // The holder is cached in the row's tag, so view lookups happen once per inflated row.
            final GreatUserViewHolder holder = GreatUserViewHolder.obtain(convertView);

            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTrace.onClickEvent(v);
                    // The user's own avatar opens ProfileFragment; any other user opens
                    // UserProfileFragment with the id under "extra_user_id".
                    if (Account.isSelf(user.getId())) {
                        postEvent(new ProfileFragment());
                    } else {
                        UserProfileFragment fragment = new UserProfileFragment();
                        Bundle bundle = new Bundle();
                        bundle.putInt("extra_user_id", user.getId());
                        fragment.setArguments(bundle);
                        postEvent(fragment);
                    }
                }
            });

            // Ranks 0 to 2 get a medal drawable; other rows hide it so a recycled top-three row
            // does not keep its medal.
            if (position < 3) {
                holder.medalIcon.setVisibility(View.VISIBLE);
                holder.medalIcon.setImageResource(medalIcons[position]);
            } else {
                holder.medalIcon.setVisibility(View.GONE);
            }

            ImageLoader.loadThumbnail(activity, user.getHead_img(), holder.avatar);

            holder.nameView.setText(user.getName());
            holder.partakeCount.setText(String.valueOf(user.getPost_count()));
            holder.collectionCount.setText(String.valueOf(user.getFav_count()));
            holder.relationButton.setCurrentIdType(user.getId(), user.getFriend_type());

            // Only the first two salons are shown: the left box for index 0 and the right box for
            // index 1.
            if (user.getSalons() != null && !user.getSalons().isEmpty()) {
                holder.leftBox.setVisibility(View.VISIBLE);
                final SalonCardSmail salon = user.getSalons().get(0);
                holder.firstTitle.setText(salon.getTitle());
                ImageLoader.loadFullImage(activity, salon.getImg(), holder.leftIcon);
                holder.leftBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NBSEventTrace.onClickEvent(v);
                        openSalon(holder.leftIcon, salon.getId());
                    }
                });

                // With one salon the right box becomes INVISIBLE rather than GONE, keeping the
                // left box's width and position.
                if (user.getSalons().size() > 1) {
                    holder.rightBox.setVisibility(View.VISIBLE);
                    final SalonCardSmail secondSalon = user.getSalons().get(1);
                    ImageLoader.loadFullImage(activity, secondSalon.getImg(), holder.rightIcon);
                    holder.rightTitle.setText(secondSalon.getTitle());
                    holder.rightBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            NBSEventTrace.onClickEvent(v);
                            openSalon(holder.rightIcon, secondSalon.getId());
                        }
                    });
                } else {
                    holder.rightBox.setVisibility(View.INVISIBLE);
                }
            } else {
                // No salons: the title, image and click listeners are cleared so stale data from a
                // recycled row cannot show or be tapped.
                holder.firstTitle.setText("");
                holder.leftIcon.setImageDrawable(null);
                holder.leftBox.setOnClickListener(null);
                holder.leftBox.setVisibility(View.INVISIBLE);
                holder.rightBox.setOnClickListener(null);
                holder.rightBox.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }
    };

    private IResponseCallback< GreatUserResponse> userCallback = new IResponseCallback<GreatUserResponse>() {
        @Override
        public void onSuccess(GreatUserResponse response) {
            loading = false;
            // Both spinners are stopped because either layout may have started the request.
            refreshLayout.setRefreshing(false);
            emptyRefreshLayout.setRefreshing(false);
            listView.setVisibility(View.VISIBLE);
            GreatUserFragment.this.response = response;
            // A page-1 response, from the first load or a refresh, replaces the list; any other
            // page is appended.
            if (response.getPage().getCurrent_page() == 1) {
                users.clear();
            }
            users.addAll(response.getUsers());
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onError(String msg, int code) {
            loading = false;
            // Only the spinners and loading flag are reset; the list and stored response stay as
            // they were, so a later scroll can retry.
            emptyRefreshLayout.setRefreshing(false);
            refreshLayout.setRefreshing(false);
            ToastUtils.showShort(msg);
        }
    };

    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        switch (v.getId()){
            case R.id.iv_back:
                // The back arrow is the only view this listener is registered on.
                pop();
                break;
        }
    }

    public static class GreatUserViewHolder {
        public ImageView avatar;
        public ImageView leftIcon;
        public ImageView medalIcon;
        public ImageView rightIcon;
        public TextView nameView;
        public TextView firstTitle;
        public TextView rightTitle;
        public TextView partakeCount;
        public TextView collectionCount;
        public FriendButton relationButton;
        public View rightBox;
        public View leftBox;

        /**
         * Returns the holder stored in the view's tag, creating and storing one on first use of an
         * inflated row.
         */
        public static GreatUserViewHolder obtain(View convertedView) {
            GreatUserViewHolder viewHolder = (GreatUserViewHolder) convertedView.getTag();

            if (viewHolder == null) {
                viewHolder = new GreatUserViewHolder(convertedView);
                convertedView.setTag(viewHolder);
            }

            return viewHolder;
        }

        public GreatUserViewHolder(View convertedView) {
            avatar = (ImageView) convertedView.findViewById(R.id.iv_avatar);
            leftIcon = (ImageView) convertedView.findViewById(R.id.iv_left_icon);
            medalIcon = (ImageView) convertedView.findViewById(R.id.iv_medal_icon);
            rightIcon = (ImageView) convertedView.findViewById(R.id.iv_right_icon);
            nameView = (TextView) convertedView.findViewById(R.id.tv_name);
            firstTitle = (TextView) convertedView.findViewById(R.id.tv_first_title);
            rightTitle = (TextView) convertedView.findViewById(R.id.tv_right_title);
            partakeCount = (TextView) convertedView.findViewById(R.id.tv_partake_count);
            collectionCount = (TextView) convertedView.findViewById(R.id.tv_collection_count);
            relationButton = (FriendButton) convertedView.findViewById(R.id.relation_btn);
            rightBox = convertedView.findViewById(R.id.ll_right_box);
            leftBox = convertedView.findViewById(R.id.ll_left_box);
        }
    }

    private void openSalon(final ImageView imageView, int salon_id) {
        // The animator is rebound to the tapped image and captures its views before navigation, so
        // the detail screen can animate from that image.
        salonAnimControl.bindHost(new ZoomAnimator.Host() {
            @Override
            public ImageView getView() {
                return imageView;
            }
        });
        salonAnimControl.captureViews();

        HashMap<String,String> map = new HashMap<>();
        map.put("salon_id", String.valueOf(salon_id));
        // Records a salon_view event with the salon id and current page name.
        UserLogManager.getInstance().recordWithView("salon_view", map, LinglongApplication.getInstance().getPageName());

        // The buried-point call is the same for both branches except for the id: the "uuid"
        // preference without a valid account and "duiuuid" with one.
        if(!Account.hasValidAccount()){
            String uuid = PrefsStore.getString(LinglongApplication.getInstance(), "uuid", "");
            UmenApi.getUmenBuriedPointInfo(uuid,"LSAMAHotViewController","GotoSalonEvent",String.valueOf(salon_id),"0");
        }else {
            String uuid = PrefsStore.getString(LinglongApplication.getInstance(), "duiuuid", "");
            UmenApi.getUmenBuriedPointInfo(uuid,"LSAMAHotViewController","GotoSalonEvent",String.valueOf(salon_id),"0");
        }
        com.umeng.analytics.MobclickAgent.onEvent(activity, "GotoSalonEvent");

        SalonDetailFragment salonDetailFragment = new SalonDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("extra_salon_id",salon_id);
        // The bound animator is passed as a Serializable extra alongside the salon id.
        bundle.putSerializable("EXTRA_SALON_ANIM_CONTROL", salonAnimControl);
        salonDetailFragment.setArguments(bundle);
        postEvent(salonDetailFragment);
    }
}
