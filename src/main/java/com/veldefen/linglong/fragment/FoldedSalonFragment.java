/*
 * Shows a pull-to-refresh list of a salon's folded posts, fetched page by page through PostApi
 * using the salon id from the fragment arguments. initView wires up the list, two refresh layouts
 * and a footer, then requests page 1. Pull-to-refresh on either layout requests page 1 again, and
 * stopping near the end of the list calls loadMore for the next page. Every answer passes through
 * the shared postCallback, which compares it with postList, the last accepted page, and then
 * appends it, replaces the list or drops it. Adapter fold and delete events set the fragment
 * result, and image taps open a viewer.
 */
package com.veldefen.linglong.fragment;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.R;
import com.veldefen.linglong.adapter.PostListAdapter;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.PostApi;
import com.veldefen.linglong.model.PostList;
import com.veldefen.linglong.utils.ImageViewer;
import com.veldefen.linglong.utils.ShareMenu;
import com.veldefen.linglong.utils.ToastUtils;

public class FoldedSalonFragment extends BaseFragment
    implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
  /**
   * Read as an int argument; if it is missing it becomes 0 and is sent to PostApi as "0".
   */
  public static final String EXTRA_SALON_ID = "salon_id";
  /**
   * Read once in initView, defaulting to false; when true the adapter allows replies.
   */
  public static final String EXTRA_IS_OWNER = "EXTRA_IS_OWNER";

  private ListView listView;
  private ImageViewer errorHelper;
  private SwipeRefreshLayout refreshLayout;
  private SwipeRefreshLayout emptyRefreshLayout;
  private ShareMenu loadingHelper;
  private PostListAdapter postAdapter;
  private ViewGroup foldLayoutRoot;
  /**
   * Last accepted page, or null before the first success; its current and total page numbers
   * decide which branch handlePostList takes and whether loadMore requests anything.
   */
  private PostList postList;
  /**
   * Recomputed on every scroll callback and read only when scrolling stops, so the next page is
   * requested only after the list settles near its end.
   */
  private boolean isAtListEnd;
  private TextView footerText;
  private View loadingView;
  private IResponseCallback<PostList> postCallback = new IResponseCallback<PostList>() {
    @Override
    public void onSuccess(PostList response) {
      handlePostList(response);
    }

    public void handlePostList(PostList newPostList) {
      emptyRefreshLayout.setVisibility(View.GONE);
      refreshLayout.setVisibility(View.VISIBLE);
      refreshLayout.setRefreshing(false); // 请求完毕，停止刷新
      emptyRefreshLayout.setRefreshing(false);

      // The page that would extend the list. With no page held it is 2, so a first answer of page
      // 1 falls to the refresh branch; after page 3 it is 4.
      int nextPage = (postList == null ? 1 : postList.getCurrent_page()) + 1;
      if (nextPage == newPostList.getCurrent_page()) {
        // 追加下一页
        postAdapter.appendPosts(newPostList.getPost());
        // On the last page, for example page 4 of 4, the loading row is hidden and the footer text
        // is shown; otherwise the loading row stays visible for the next load.
        if (newPostList.getCurrent_page() == newPostList.getTotal_page()) {
          loadingView.setVisibility(View.GONE);
          footerText.setVisibility(View.VISIBLE);
        } else {
          loadingView.setVisibility(View.VISIBLE);
          footerText.setVisibility(View.GONE);
        }
      } else if (newPostList.getCurrent_page() == 1) {
        // 刷新的首页
        postAdapter.setPosts(newPostList.getPost());
        if (newPostList.getCurrent_page() == newPostList.getTotal_page()) {
          loadingView.setVisibility(View.GONE);
          footerText.setVisibility(View.VISIBLE);
        } else {
          loadingView.setVisibility(View.VISIBLE);
          footerText.setVisibility(View.GONE);
        }
      } else {
        // Any other page, such as an answer for page 5 while page 2 is held, is dropped without
        // touching postList or the adapter.
        return;
      }
      // Stored only after the adapter has the posts, so loadMore always asks for the page after
      // the one being shown.
      postList = newPostList;
      postAdapter.notifyDataSetChanged();
    }

    @Override
    public void onError(String errorMsg, int errorCode) {
      // The list and postList are left as they were, so another scroll to the end requests the
      // same page again.
      refreshLayout.setRefreshing(false); // 请求失败，也可以停止刷新
      emptyRefreshLayout.setRefreshing(false);
      if (TextUtils.isEmpty(errorMsg)) {
        errorMsg = "未知错误";
      }
      ToastUtils.showShort(errorMsg);
    }
  };

  @Override
  protected int getLayoutId() {
    return R.layout.fragment_fold_salon_layout;
  }

  @Override
  protected void initView(View view) {
    super.initView(view);
    foldLayoutRoot = (ViewGroup) view.findViewById(R.id.fold_layout_root);
    loadingHelper = new ShareMenu(activity);
    errorHelper = new ImageViewer(activity);
    view.findViewById(R.id.iv_back).setOnClickListener(this);
    ((TextView) view.findViewById(R.id.tv_name)).setText("被折叠的话题");
    listView = (ListView) view.findViewById(R.id.lv_fold);
    refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.hot_salon_list_wrapper);
    // Turns the spinner on once the view's message queue reaches this runnable; only postCallback
    // turns it off, when the page-1 request at the end of initView is answered.
    refreshLayout.post(new Runnable() {
      @Override
      public void run() {
        refreshLayout.setRefreshing(true); // 默认刷新一次
      }
    });

    refreshLayout.setOnRefreshListener(this); // 设置刷新事件触发监听器
    refreshLayout.setColorScheme(R.color.linglong_vi_color); // 设置刷新显示的颜色

    // 设置emptyLayout的刷新方式 和数据刷新一致
    emptyRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout_emptyView);
    emptyRefreshLayout.setOnRefreshListener(this);
    emptyRefreshLayout.setColorScheme(R.color.linglong_vi_color);

    View footView = activity.getLayoutInflater().inflate(R.layout.footer_no_more_content, null);
    footerText = (TextView) footView.findViewById(R.id.footer_text);
    loadingView = footView.findViewById(R.id.loading);
    listView.addFooterView(footView);

    postAdapter = new PostListAdapter(activity, true);
    // Requires arguments to be set before the view is built, because getArguments is not checked
    // for null.
    boolean isOwner = getArguments().getBoolean(EXTRA_IS_OWNER, false);
    postAdapter.setReplyEnabled(isOwner);
    postAdapter.setOnDataChangeListener(new PostListAdapter.OnDataChangeListener() {
      @Override
      public void onPostFolded(boolean isFold) {
        setFragmentResult(Activity.RESULT_OK, null);
      }

      @Override
      public void onPostDeleted() {
        setFragmentResult(Activity.RESULT_OK, null);
      }
    });
    postAdapter.setOnImageClickListener(new PostListAdapter.OnImageClickListener() {
      @Override
      public void onImageClick(String imageUrl) {
        errorHelper.showImage(foldLayoutRoot, imageUrl);
      }
    });
    listView.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Glide image loading is paused while the list moves and resumed when it is idle.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
          Glide.with(activity).resumeRequests();
        } else {
          Glide.with(activity).pauseRequests();
        }
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && isAtListEnd) {
          // table view is idle, and scrolled to end
          loadMore();
        }
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // firstVisibleItem为可见的第一个Item，visibleItemCount为可见Item的数量
        isAtListEnd = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 1;
      }
    });
    listView.setAdapter(postAdapter);

    setupScrollListener();
  }

  private void setupScrollListener() {
    // Issues the first request; its answer arrives in postCallback.
    requestPage(1);
  }

  @Override
  public void onClick(View view) {
    NBSEventTrace.onClickEvent(view);
    switch (view.getId()) {
      case R.id.iv_back:
        pop();
        break;
    }
  }

  @Override
  protected void loadMore() {
    // Nothing is requested before any page has arrived, or after the last one, for example at page
    // 3 of 3.
    if (postList != null) {
      int page = postList.getCurrent_page();
      if (page < postList.getTotal_page()) {
        requestPage(page + 1);
      }
    }
  }

  private void requestPage(int nextPage) {
    PostApi.queryFoldedPostsBySalonId(String.valueOf(getArguments().getInt(EXTRA_SALON_ID, 0)),
        String.valueOf(5),
        String.valueOf(nextPage),
        "20",
        postCallback);
  }

  @Override
  public void onRefresh() {
    // Same request as the first load; the answer replaces the list through the page-1 branch of
    // handlePostList.
    requestPage(1);
  }
}
