/*
 * Shows the comments of a post as a paged, pull-to-refresh list, or a single comment alone when
 * EXTRA_IS_SINGLE_COMMENT is set. initView reads the arguments, builds the title bar and list, and
 * starts the first load. loadCommentsByPage, loadSingleComment and loadMore all deliver into the
 * shared commentCallback, which decides by page number whether to replace or append adapter data
 * and keeps the last received page in commentList. Idle scrolling near the end and footer taps
 * call loadMore; refreshes restart at page 1, and a RESULT_OK from the comment editor reloads page
 * 1. In list mode the user's relationship to the post is fetched alongside, so openCommentEditor
 * can refuse blocked users.
 */
package com.veldefen.linglong.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.R;
import com.veldefen.linglong.adapter.CommentAdapter;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.PostApi;
import com.veldefen.linglong.api.UmenApi;
import com.veldefen.linglong.api.UserApi;
import com.veldefen.linglong.event.FragmentStartRequest;
import com.veldefen.linglong.model.CommentList;
import com.veldefen.linglong.model.Relationship;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.PrefsStore;
import com.veldefen.linglong.utils.ToastUtils;
import com.veldefen.linglong.utils.UserLogManager;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

/**
 * 评论列表
 *
 */
public class CommentListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = CommentListFragment.class.getSimpleName();

    public static final String EXTRA_POST_ID = "extra_post_id";
    public static final String EXTRA_COMMENT_ID = "EXTRA_COMMENT_ID";
    public static final String EXTRA_SALON_ID = "extra_salon_id";
    public static final String EXTRA_IS_SINGLE_COMMENT = "EXTRA_IS_SINGLE_COMMENT";

    /**
     * Passed to postEvent when opening the editor and matched in onFragmentResult.
     */
    public static final int REQUEST_CODE_EDIT_COMMENT = 1;

    public static final int RESULT_CODE_DELETE_COMMENT = 20;

    private SwipeRefreshLayout swipeRefreshLayout, emptyViewRefreshLayout;

    private ListView commentListView;
    /**
     * Holds the paging data of the most recent response. It is null until the first reply arrives,
     * and loadMore does nothing while it is null.
     */
    private CommentList commentList;
    private CommentAdapter commentAdapter;

    private TextView footerText;
    private View loadingView;

    /**
     * relationshipType stays 0 until loadRelationship succeeds, so the editor is allowed before
     * that reply arrives.
     */
    private int postId, relationshipType;

    /**
     * canLoadMore is recomputed on every scroll callback and read when scrolling settles.
     */
    private boolean canLoadMore, singleCommentMode;

    public CommentListFragment() {
        singleCommentMode = false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_comment_list;
    }

    @Override
    protected void initView(View contentView) {
        super.initView(contentView);
        // Must be read before initTitleBar, which adds the "前往参与" button only in single-comment
        // mode.
        singleCommentMode = getArguments().getBoolean(EXTRA_IS_SINGLE_COMMENT, false);
        initTitleBar(contentView);
        postId = getArguments().getInt(EXTRA_POST_ID, 0);
        if (singleCommentMode) {
            contentView.findViewById(R.id.btn_add_comment).setVisibility(View.GONE);
        } else {
            contentView.findViewById(R.id.btn_add_comment).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTrace.onClickEvent(v);
                    UmenApi.getUmenBuriedPointInfo(PrefsStore.getString(LinglongApplication.getInstance(), "duiuuid", ""), "LSCommentListVC", "WriteComment", String.valueOf(v.getId()), "0");
                    openCommentEditor();
                }
            });
        }
        swipeRefreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.comment_list_wrapper);
        // Deferred to the view's message queue so the spinner is set once the layout is attached,
        // instead of during initView.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
            }
        });
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorScheme(R.color.linglong_vi_color);
        // The empty view has its own refresh layout with the same listener, so pull-to-refresh
        // still works when there are no comments. That is why every callback stops both spinners.
        emptyViewRefreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.swipeRefreshLayout_emptyView);
        emptyViewRefreshLayout.setOnRefreshListener(this);
        emptyViewRefreshLayout.setColorScheme(R.color.linglong_vi_color);

        commentListView = (ListView) contentView.findViewById(R.id.comment_list);
        commentAdapter = new CommentAdapter(activity);
        commentListView.setEmptyView(emptyViewRefreshLayout);
        // The footer holds the loading indicator and a text view. It is added before setAdapter,
        // which older ListView versions require for footers.
        View footerView = activity.getLayoutInflater().inflate(R.layout.footer_no_more_content, null);
        footerText = (TextView) footerView.findViewById(R.id.footer_text);
        loadingView = footerView.findViewById(R.id.loading);
        commentListView.addFooterView(footerView);
        commentListView.setAdapter(commentAdapter);
        commentListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && canLoadMore) {
                    loadMore();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // totalItemCount includes the footer. With 20 comments plus the footer (21), first
                // visible 12 and 8 visible gives 20 >= 20, so a load is allowed once scrolling
                // stops.
                canLoadMore = totalItemCount > 0 && (firstVisibleItem + visibleItemCount >= totalItemCount - 1);
            }
        });
        commentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                // Only the footer row has this id; taps on comment rows do nothing here.
                if (view.getId() == R.id.footer_wrapper) {
                    loadMore();
                }
            }
        });
        if (singleCommentMode) {
            // A missing comment id is sent as "0".
            loadSingleComment(getArguments().getInt(EXTRA_COMMENT_ID, 0));
        } else {
            loadRelationship();
            loadCommentsByPage("1");
        }
    }

    private void loadRelationship() {
        UserApi.getRelationship(String.valueOf(postId), new IResponseCallback<Relationship>() {
            @Override
            public void onSuccess(Relationship relationship) {
                handleRelationship(relationship);
            }

            @Override
            public void onError(String message, int code) {
            }

            public void handleRelationship(Relationship relationship) {
                // On error the type keeps its previous value.
                relationshipType = relationship.getType();
            }
        });
    }

    private void initTitleBar(View contentView) {
        ImageView back = (ImageView) contentView.findViewById(R.id.titlebar_left_img_btn);
        back.setImageResource(R.drawable.login_register_title_back);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                pop();
            }
        });

        TextView title = (TextView) contentView.findViewById(R.id.titlebar_title);
        title.setText("评论");
        title.setVisibility(View.VISIBLE);

        if (singleCommentMode) {
            TextView rightTextButton = (TextView) contentView.findViewById(R.id.titlebar_right_text_btn);
            rightTextButton.setText("前往参与");
            rightTextButton.setTextColor(getResources().getColor(R.color.linglong_vi_color));
            rightTextButton.setVisibility(View.VISIBLE);
            rightTextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTrace.onClickEvent(v);
                    SalonTakePartFragment fragment = new SalonTakePartFragment();
                    Bundle bundle = new Bundle();
                    // Forwards the salon id and passes this post id as SALON_TAKEPART_ID to the
                    // participation screen.
                    bundle.putInt("EXTRA_SALON_ID", getArguments().getInt(EXTRA_SALON_ID, 0));
                    bundle.putInt("SALON_TAKEPART_ID", postId);
                    fragment.setArguments(bundle);
                    // Opened through an EventBus FragmentStartRequest rather than postEvent, so no
                    // fragment result comes back here.
                    EventBus.getDefault().post(new FragmentStartRequest(fragment));

                    UmenApi.getUmenBuriedPointInfo(PrefsStore.getString(LinglongApplication.getInstance(), "duiuuid", ""), "LSCommentListVC", "GotoParticipationSecondaryPageEvent", String.valueOf(v.getId()), "0");
                    MobclickAgent.onEvent(activity, "GotoParticipationSecondaryPageEvent");
                }
            });
        }
    }

    @Override
    protected void loadMore() {
        if (null != commentList) {
            int currentPage = commentList.getCurrent_page();
            int totalPage = commentList.getTotal_page();
            // For example, current page 2 of 3 requests "3"; on the last page nothing is
            // requested.
            if (currentPage < totalPage) {
                loadCommentsByPage(String.valueOf(currentPage + 1));
            }
        }
    }

    private void loadCommentsByPage(String page) {
        // Page number and page size (20) are passed as strings.
        PostApi.queryCommentsByPostId(String.valueOf(postId), page, "20", commentCallback);
    }

    private void loadSingleComment(int commentId) {
        PostApi.queryCommentsById(String.valueOf(commentId), commentCallback);
    }

    private void openCommentEditor() {
        // If checkLogin returns false, nothing else happens in this method.
        if (AppUtils.checkLogin(activity)) {
            // 8 and 12 are the relationship types that block replying
            if (relationshipType != 8 && relationshipType != 12) {
                CommentEditorFragment fragment = new CommentEditorFragment();
                Bundle bundle = new Bundle();
                bundle.putInt(CommentEditorFragment.EXTRA_POST_ID, postId);
                fragment.setArguments(bundle);
                // Opened with a request code so the editor's RESULT_OK comes back through
                // onFragmentResult.
                postEvent(fragment, REQUEST_CODE_EDIT_COMMENT);
                HashMap<String, String> extras = new HashMap<String, String>();
                extras.put("join_id", String.valueOf(postId));
                UserLogManager.getInstance().recordWithView("comment_create", extras, "评论列表");
            } else {
                ToastUtils.showShort("哎呀，你被话题嘉宾拉黑，所以无法回复了！");
            }

        }
    }

    private IResponseCallback<CommentList.CommentWrapper> commentCallback = new IResponseCallback<CommentList.CommentWrapper>() {
        @Override
        public void onSuccess(CommentList.CommentWrapper commentWrapper) {
            handleCommentWrapper(commentWrapper);
        }

        @Override
        public void onError(String message, int code) {
            // Both spinners stop, and the list already shown is left unchanged.
            swipeRefreshLayout.setRefreshing(false);
            emptyViewRefreshLayout.setRefreshing(false);
            ToastUtils.showShort(TextUtils.isEmpty(message) ? "未知错误" : message);
        }

        public void handleCommentWrapper(CommentList.CommentWrapper commentWrapper) {
            swipeRefreshLayout.setRefreshing(false);
            emptyViewRefreshLayout.setRefreshing(false);
            CommentList comment = commentWrapper.getComment();
            // Expected next page is the stored page plus one, with a null commentList treated as
            // page 1. The first reply (page 1) therefore misses the first branch and is handled by
            // the page-1 branch, which replaces the list. Page 2 after page 1 gives 1 + 1 = 2 and
            // is appended. After a refresh from page 3, page 1 replaces the list.
            int currentPage = (null == commentList ? 1 : commentList.getCurrent_page()) + 1;
            if (currentPage == comment.getCurrent_page()) {
                commentAdapter.addComments(comment.getResults());
                // The loading footer stays visible while more pages remain and is hidden on the
                // last page. The footer text is hidden in every case.
                if (comment.getCurrent_page() == comment.getTotal_page()) {
                    loadingView.setVisibility(View.GONE);
                    footerText.setVisibility(View.GONE);
                } else {
                    loadingView.setVisibility(View.VISIBLE);
                    footerText.setVisibility(View.GONE);
                }
            } else if (comment.getCurrent_page() == 1) {
                commentAdapter.setComments(comment.getResults());
                if (comment.getCurrent_page() == comment.getTotal_page()) {
                    loadingView.setVisibility(View.GONE);
                    footerText.setVisibility(View.GONE);
                } else {
                    loadingView.setVisibility(View.VISIBLE);
                    footerText.setVisibility(View.GONE);
                }
            } else {
                // Reached when the reply is neither the expected next page nor page 1.
                // Single-comment mode shows it as the whole list with no footer.
                if (singleCommentMode) {
                    commentAdapter.setComments(comment.getResults());
                    loadingView.setVisibility(View.GONE);
                    footerText.setVisibility(View.GONE);
                }
            }
            // Stored in every branch, so the next expected page and loadMore's bounds come from
            // this response.
            commentList = comment;
            commentAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onRefresh() {
        if (singleCommentMode) {
            loadSingleComment(getArguments().getInt(EXTRA_COMMENT_ID, 0));
        } else {
            // A refresh in list mode also refetches the relationship, so a changed block state
            // takes effect.
            loadRelationship();
            loadCommentsByPage("1");
        }
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
        super.onFragmentResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_EDIT_COMMENT) {
                // The spinner is set by hand because this reload is not started by a pull gesture.
                // Page 1 replaces the list, so the new comment appears.
                swipeRefreshLayout.setRefreshing(true);
                loadCommentsByPage("1");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("评论列表");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("评论列表");
    }
}
