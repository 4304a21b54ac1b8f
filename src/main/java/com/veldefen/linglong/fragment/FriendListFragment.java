/*
 * Lists one type of relationship for a user, taking the user id, type and title from the
 * arguments, and loads them through UserApi twenty per page. initView builds the title bar, an
 * empty view and a footer, then requests page 1. Stopping the scroll near the end of the list
 * calls loadMore, and returning from a profile requests page 1 again. Every answer goes through
 * relationCallback, which uses relationshipList, the last accepted page, to decide whether to
 * append, replace or drop it. Tapping a row opens that user's profile for a result, and page start
 * and end are reported to an analytics agent on resume and pause.
 */
package com.veldefen.linglong.fragment;

import android.graphics.Color;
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
import com.veldefen.linglong.api.UserApi;
import com.veldefen.linglong.model.RelationshipList;
import com.veldefen.linglong.model.UserInfoDetail;
import com.veldefen.linglong.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * 用户关系网
 */
public class FriendListFragment extends BaseFragment implements AdapterView.OnItemClickListener {
  /**
   * Marks the profile screen's result, so onFragmentResult knows to reload.
   */
  public static final int REQUEST_CODE_FRIEND_DETAIL = 1;

  /**
   * Also used as the key for the profile fragment's argument. A value of 0, or a missing argument,
   * selects the signed-in user's own list.
   */
  public static final String EXTRA_USER_ID = "extra_user_id";
  public static final String EXTRA_FRIEND_TYPE = "extra_friend_type";
  public static final String EXTRA_TITLE = "extra_user_title";
  private static final String TAG = FriendListFragment.class.getSimpleName();
  private ListView listView;

  private int friendType;
  private int userId;
  private RelationAdapter friendAdapter;
  private TextView footerText;
  private View loadingView;
  /**
   * Last accepted page, or null before the first success; loadMore and handleRelationshipList both
   * read its current and total page numbers.
   */
  private RelationshipList relationshipList;
  private boolean isAtListEnd;
  private IResponseCallback<RelationshipList> relationCallback = new IResponseCallback<RelationshipList>() {
    @Override
    public void onSuccess(RelationshipList response) {
      handleRelationshipList(response);
    }

    public void handleRelationshipList(RelationshipList newRelationshipList) {
      // With nothing held this is 2, so a first answer of page 1 takes the refresh branch. After
      // page 2 it is 3, so only page 3 is appended.
      int nextPage = (relationshipList == null ? 1 : relationshipList.getCurrent_page()) + 1;
      if (nextPage == newRelationshipList.getCurrent_page()) {
        // 追加下一页
        friendAdapter.addItems(newRelationshipList.getRelationList());
        // Both branches hide the footer text; only the loading row changes, and it is shown while
        // more pages remain.
        if (newRelationshipList.getCurrent_page() == newRelationshipList.getTotal_page()) {
          loadingView.setVisibility(View.GONE);
          footerText.setVisibility(View.GONE);
        } else {
          loadingView.setVisibility(View.VISIBLE);
          footerText.setVisibility(View.GONE);
        }
      } else if (newRelationshipList.getCurrent_page() == 1) {
        // 刷新的首页
        friendAdapter.setItems(newRelationshipList.getRelationList());
        if (newRelationshipList.getCurrent_page() == newRelationshipList.getTotal_page()) {
          loadingView.setVisibility(View.GONE);
          footerText.setVisibility(View.GONE);
        } else {
          loadingView.setVisibility(View.VISIBLE);
          footerText.setVisibility(View.GONE);
        }
      } else {
        // Any other page, such as a late page 4 while page 1 is held, is ignored, and the stored
        // page stays as it was.
        return;
      }
      relationshipList = newRelationshipList;
      friendAdapter.notifyDataSetChanged();
    }

    @Override
    public void onError(String errorMsg, int errorCode) {
      // An error leaves relationshipList and the adapter unchanged, so the next loadMore asks for
      // the same page.
      if (TextUtils.isEmpty(errorMsg)) {
        errorMsg = "未知错误";
      }
      ToastUtils.showShort(errorMsg);
    }
  };

  @Override
  protected int getLayoutId() {
    return R.layout.acitivity_friend_list;
  }

  @Override
  protected void initView(View view) {
    super.initView(view);
    Bundle arguments = getArguments();
    friendType = arguments.getInt(EXTRA_FRIEND_TYPE, 0);
    userId = arguments.getInt(EXTRA_USER_ID, 0);
    setupTitleBar(view);
    listView = (ListView) view.findViewById(R.id.friend_list);
    // Added to the list's parent at full size; setEmptyView shows it only while the adapter has no
    // items.
    View emptyView = activity.getLayoutInflater().inflate(R.layout.user_info_empty_layout, null, false);
    emptyView.setVisibility(View.GONE);
    ((ViewGroup) listView.getParent()).addView(emptyView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    listView.setEmptyView(emptyView);
    listView.setOnItemClickListener(this);
    listView.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && isAtListEnd) {
          loadMore();
          // table view is idle, and scrolled to end
        }
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // firstVisibleItem为可见的第一个Item，visibleItemCount为可见Item的数量
        isAtListEnd = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 1;
      }
    });
    View footerView = activity.getLayoutInflater().inflate(R.layout.footer_no_more_content, null);
    footerView.setBackgroundColor(Color.parseColor("#F2F2F2"));
    footerText = (TextView) footerView.findViewById(R.id.footer_text);
    loadingView = footerView.findViewById(R.id.loading);
    // Added as not selectable, so row clicks fall only on relationship items.
    listView.addFooterView(footerView, null, false);
    friendAdapter = new RelationAdapter(activity);
    listView.setAdapter(friendAdapter);

    // First request, for page 1 with 20 per page.
    requestRelationships(userId, friendType, "1", "20");
  }

  private void requestRelationships(int userId, int type, String page, String pageSize) {
    // A user id of 0 requests the signed-in account's own relationships; any other id requests
    // that user's.
    if (userId == 0) {
      UserApi.getMyRelationshipList(String.valueOf(type), page, pageSize, relationCallback);
    } else {
      UserApi.getRelationshipList(String.valueOf(userId), String.valueOf(type), page, pageSize, relationCallback);
    }
  }

  @Override
  protected void loadMore() {
    // Nothing is requested before the first page arrives, or once the last page is held, for
    // example page 5 of 5.
    if (relationshipList != null) {
      int page = relationshipList.getCurrent_page();
      if (page < relationshipList.getTotal_page()) {
        requestRelationships(userId, friendType, String.valueOf(page + 1), "20");
      }
    }
  }

  private void setupTitleBar(View rootView) {
    Toolbar titleBar = (Toolbar) rootView.findViewById(R.id.title);
    View titleBarView = activity.getLayoutInflater().inflate(R.layout.titlebar_general, null);
    // The toolbar's children are replaced by the general title bar layout, so the lookups below
    // find its views inside rootView.
    titleBar.removeAllViews();
    titleBar.addView(titleBarView, new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));

    ImageView leftBtn = (ImageView) rootView.findViewById(R.id.titlebar_left_img_btn);
    leftBtn.setImageResource(R.drawable.login_register_title_back);
    leftBtn.setVisibility(View.VISIBLE);
    leftBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        pop();
      }
    });

    TextView titleTextView = (TextView) rootView.findViewById(R.id.titlebar_title);
    titleTextView.setText(getArguments().getString(EXTRA_TITLE));
    titleTextView.setVisibility(View.VISIBLE);
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    // Reads from the list's own adapter, which also covers the footer, so the position maps
    // straight to a relationship item.
    UserInfoDetail item = (UserInfoDetail) listView.getAdapter().getItem(position);
    UserProfileFragment userProfileFragment = new UserProfileFragment();
    Bundle bundle = new Bundle();
    bundle.putInt(EXTRA_USER_ID, item.getId());
    userProfileFragment.setArguments(bundle);
    startForResult(userProfileFragment, REQUEST_CODE_FRIEND_DETAIL);
  }

  @Override
  public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
    super.onFragmentResult(requestCode, resultCode, data);
    // Reloads page 1 for any result code, so changes made on the profile screen show up here.
    if (requestCode == REQUEST_CODE_FRIEND_DETAIL) {
      // 刷新该好友列表
      requestRelationships(userId, friendType, "1", "20");
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Page name and activity are reported here and closed again in onPause.
    MobclickAgent.onPageStart("用户关系页");
    MobclickAgent.onResume(activity);
  }

  @Override
  public void onPause() {
    super.onPause();
    MobclickAgent.onPageEnd("用户关系页");
    MobclickAgent.onPause(activity);
  }
}
