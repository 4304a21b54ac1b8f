/*
 * Shows the users who favourited one salon, whose id comes from the fragment arguments, in a paged
 * list. initView builds the views and asks for page 1 with 20 rows, and the one callback either
 * replaces or appends rows based on the page number it reports. When the list stops scrolling near
 * its end, loadMore asks for the next page, as long as favUserList (the last response) says more
 * pages remain and isLoadingMore is false. Tapping a user opens a profile for result, and any
 * return from it reloads page 1.
 */
package com.veldefen.linglong.fragment;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.R;
import com.veldefen.linglong.adapter.RelationAdapter;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.SalonApi;
import com.veldefen.linglong.model.FavUserList;
import com.veldefen.linglong.model.UserInfoDetail;
import com.veldefen.linglong.utils.ToastUtils;

/**
 * Description:收藏该沙龙的用户列表
 */
public class FavUserListFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    public static final String EXTRA_FAV_SALON_ID = "EXTRA_FAV_SALON_ID";
    public static final String EXTRA_FAV_SALON_ID_COUNT = "EXTRA_FAV_SALON_ID_COUNT";
    public static final int REQUEST_CODE_FRIEND_DETAIL = 1;
    private ListView listView;
    private RelationAdapter adapter;
    private static final String TAG = FavUserListFragment.class.getSimpleName();
    /**
     * Set on every scroll callback: true when the last visible row is within one row of the end,
     * not whether the server has further pages.
     */
    private boolean hasMore;
    private int favSalonId;
    /**
     * Last response received; loadMore reads its current and total page from here. It stays null
     * until the first request succeeds, so no paging happens before then.
     */
    private FavUserList favUserList;
    /**
     * Blocks a second next-page request while one is in flight; both success and error clear it.
     */
    private boolean isLoadingMore;

    @Override
    protected int getLayoutId() {
        return R.layout.acitivity_friend_list;
    }


    @Override
    protected void initView(View view) {
        super.initView(view);
        Bundle bundle = getArguments();
        favSalonId = bundle.getInt(EXTRA_FAV_SALON_ID, 0);
        initTitleBar(view);
        listView = (ListView) view.findViewById(R.id.friend_list);
        View emptyView = activity.getLayoutInflater()
                .inflate(R.layout.user_info_empty_layout, null, false);
        // The empty view starts hidden and is added beside the list in the same parent, so
        // setEmptyView can show it when the adapter has no rows.
        emptyView.setVisibility(View.GONE);
        ViewGroup parent = (ViewGroup) listView.getParent();
        parent.addView(emptyView, new ViewGroup.LayoutParams(ViewGroup
                .LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        listView.setEmptyView(emptyView);

        listView.setOnItemClickListener(this);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE && hasMore) {
                    loadMore();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Example: with 20 rows, first visible 10 and 9 visible, 19 >= 19 gives true; a
                // total of 0 keeps it false for an empty list.
                hasMore = totalItemCount > 0 &&
                        (firstVisibleItem + visibleItemCount >= totalItemCount - 1);
            }
        });

        adapter = new RelationAdapter(activity);
        listView.setAdapter(adapter);
        requestFavList(favSalonId, "1", "20");
    }

    private void requestFavList(int favSalonId,String page,String pagesize) {
        SalonApi.getFavUserList(String.valueOf(favSalonId), page, pagesize, favListCallback);
    }

    private IResponseCallback<FavUserList> favListCallback = new IResponseCallback<FavUserList>() {
        @Override
        public void onSuccess(FavUserList result) {
            handleFavList(result);
        }

        @Override
        public void onError(String message, int errorCode) {
            isLoadingMore = false;
            ToastUtils.showShort(TextUtils.isEmpty(message) ? "未知错误" : message);
        }

        public void handleFavList(FavUserList favUserList) {
            FavUserListFragment.this.favUserList = favUserList;
            isLoadingMore = false;
            // Pages after the first are appended. Page 1, whether from the start or from a reload
            // after a profile returns, replaces all rows.
            if (favUserList.getCurrent_page() > 1) {
                adapter.addItems(favUserList.getResults());
            } else {
                adapter.setItems(favUserList.getResults());
            }
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void loadMore() {
        if (favUserList != null && !isLoadingMore) {
            int current = favUserList.getCurrent_page();
            int total = favUserList.getTotal_page();
            // Example: current 2 of total 3 requests page 3; at 3 of 3 nothing is sent.
            if (current < total) {
                current++;
                isLoadingMore = true;
                requestFavList(favSalonId, String.valueOf(current), "20");
            }
        }
    }

    private void initTitleBar(View view) {
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.title);
        View titleView = activity.getLayoutInflater().inflate(R.layout.titlebar_general, null);
        toolbar.removeAllViews();
        toolbar.addView(titleView, new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT,
                Toolbar.LayoutParams.MATCH_PARENT));

        ImageView leftImgBtn = (ImageView) view.findViewById(R.id.titlebar_left_img_btn);
        leftImgBtn.setImageResource(R.drawable.login_register_title_back);
        leftImgBtn.setVisibility(View.VISIBLE);
        leftImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                pop();
            }
        });

        TextView titleTxt = (TextView)
                view.findViewById(R.id.titlebar_title);
        // A missing count defaults to 0 and is formatted into the title string.
        int idCount = getArguments().getInt(EXTRA_FAV_SALON_ID_COUNT, 0);
        titleTxt.setText(getString(R.string.user_fav_list_title, idCount));
        titleTxt.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list has no header or footer, so the click position indexes the adapter directly.
        UserInfoDetail userInfoDetail = (UserInfoDetail) listView.getAdapter().getItem(position);
        UserProfileFragment frag = new UserProfileFragment();
        Bundle args = new Bundle();
        args.putInt("extra_user_id", userInfoDetail.getId());
        frag.setArguments(args);
        startForResult(frag, REQUEST_CODE_FRIEND_DETAIL);
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
        super.onFragmentResult(requestCode, resultCode, data);
        // Any return from the profile, whatever its resultCode, reloads page 1 and replaces the
        // rows.
        if(requestCode == REQUEST_CODE_FRIEND_DETAIL){
            requestFavList(favSalonId, "1", "20");
        }
    }
}
