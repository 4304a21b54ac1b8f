/*
 * Shows one event post with its comment list and lets the user like, share, edit, delete or report
 * the post, and add, reply to or delete comments. loadData sends two requests: commentCallback
 * fills the comments list that commentAdapter draws below a list header, and postCallback stores
 * post and binds it into that header through setupScrollListener and renderContent. Most taps wait
 * until post has loaded. The row menu, the keyboard listener, the input box and publishComment
 * share the reply state in replyTarget, replyMode and draftReplies, so a half-typed reply is kept
 * for each comment while the keyboard is closed.
 */
package com.veldefen.linglong.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.LinglongConstants;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.ActivityApi;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.SalonApi;
import com.veldefen.linglong.event.FragmentStartRequest;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.ActivityCommentInfo;
import com.veldefen.linglong.model.ActivityCommentListResponse;
import com.veldefen.linglong.model.ActivityPostInfo;
import com.veldefen.linglong.model.ActivityPostResponse;
import com.veldefen.linglong.model.Content;
import com.veldefen.linglong.model.ShareContent;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.AppUtils2;
import com.veldefen.linglong.utils.ImageLoader;
import com.veldefen.linglong.utils.ImageViewer;
import com.veldefen.linglong.utils.KeyboardUtils;
import com.veldefen.linglong.utils.ShareMenu;
import com.veldefen.linglong.utils.ToastUtils;
import com.veldefen.linglong.widget.BottomPopupMenu;
import com.veldefen.linglong.widget.ConfirmDialog;
import com.veldefen.linglong.widget.FriendButton;
import com.veldefen.linglong.widget.TiledImageVIew;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import com.veldefen.linglong.utils.StringUtils;

public class ActivityDetailFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    public static final String KEY_ACTIVITY_POST_ID = "KEY_ACTIVITY_POST_ID";
    public static final String KEY_SINGLE_TEXT = "KEY_SINGLE_TEXT";
    public static final String KEY_ACTIVITY_INFO = "KEY_ACTIVITY_INFO";
    /**
     * Holds the same string as KEY_ACTIVITY_POST_ID, so initView reads activityId and postId from
     * the same argument.
     */
    public static final String KEY_ACTIVITY_ID = "KEY_ACTIVITY_POST_ID";

    /**
     * Labels of the comment row menu; onItemSelected switches on these exact strings, so changing
     * a label changes both the shown item and the case that handles it.
     */
    public static final String REPLY_TEXT = "回复";
    public static final String COPY_TEXT = "复制";
    public static final String DELETE_TEXT = "删除";

    /**
     * Labels of the top-right menu built in showMoreMenu; DELETE_STR has the same text as
     * DELETE_TEXT but belongs to a separate menu and switch.
     */
    public static final String EDIT_STR = "编辑";
    public static final String SHARE_STR = "分享";
    public static final String DELETE_STR = "删除";
    public static final String REPORT_STR = "举报";
    /**
     * loadData sends this id for both the comment list request and the post request.
     */
    private int activityId;
    private int postId;
    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private BottomPopupMenu moreMenuDialog;
    private List<ActivityCommentInfo> comments = new ArrayList<>();
    private LinearLayout contentLayout;
    private TextView titleView;
    private ActivityPostInfo post;
    /**
     * False only between picking reply from a row menu and the next keyboard close; while it is
     * false, closing the keyboard saves the typed text as a draft for replyTarget.
     */
    private boolean replyMode;
    /**
     * Indexed by the post's up state: 0 picks the unliked icon and any other value the liked one.
     */
    private int[] likeIcons = {R.drawable.like, R.drawable.liked};
    /**
     * Set while a like or unlike request is in flight; both the success and error paths of each
     * request clear it.
     */
    private boolean likePending;
    private EditText commentInput;
    /**
     * Receives each comment list page; it is a raw anonymous IResponseCallback, so results arrive
     * as Object and are cast.
     */
    private IResponseCallback<ActivityCommentListResponse> commentCallback = new IResponseCallback() {

        @Override
        public void onSuccess(Object result) {
            handleComments((ActivityCommentListResponse)result);
        }
        private void handleComments(ActivityCommentListResponse response) {
            // The spinner stops when the comment request finishes, whether it succeeds or fails.
            refreshLayout.setRefreshing(false);
            // Page 1 replaces the list, so a pull-to-refresh or a reload after posting adds no
            // duplicate rows; any other page is appended after the rows already held.
            if (response.getPage().getCurrent_page() == 1){
                comments.clear();
                comments.addAll(response.getList());
            }else{
                comments.addAll(response.getList());
            }

            commentAdapter.notifyDataSetChanged();
            commentResponse = response;
        }

        @Override
        public void onError(String msg,int status) {
            // On failure the list keeps its old rows and only the message is shown.
            refreshLayout.setRefreshing(false);
            ToastUtils.showShort(msg);
        }
    };
    /**
     * Receives the post; the error path changes nothing, so the header keeps what it showed
     * before.
     */
    private IResponseCallback<ActivityPostResponse> postCallback = new IResponseCallback() {
        @Override
        public void onSuccess(Object result) {
            handlePost((ActivityPostResponse)result);
        }

        /**
         * 设置内容
         */
        private void handlePost(ActivityPostResponse response) {
            post = response.getPost();
            // Rebinds the whole header each time the post arrives, so a reload after an edit or a
            // like refreshes it.
            setupScrollListener();
        }

        @Override
        public void onError(String msg,int status) {
        }
    };
    /**
     * Unsent reply text keyed by comment id: saved when the keyboard closes during a reply,
     * restored when it opens for the same comment, and removed once that reply is sent.
     */
    private Map<Integer,String> draftReplies = new HashMap<>();
    private FriendButton guanzYaoqBtn;
    private ShareMenu shareHelper;

    /**
     * Comment being replied to or deleted; null means the next comment goes to the post itself.
     */
    private ActivityCommentInfo replyTarget;

    /**
     * Draws one row per entry in comments; the post header is a list header, so it is not part of
     * this adapter's count.
     */
    private BaseAdapter commentAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return comments.size();
        }

        @Override
        public Object getItem(int position) {
            // getView reads comments directly by position instead of going through getItem.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled row views are reused, and CommentViewHolder caches their child views in the
            // tag, so each row view is searched only once.
            if (convertView == null){
                convertView = activity.getLayoutInflater().inflate(R.layout.item_activity_detail, null);
            }

            final ActivityCommentInfo comment = comments.get(position);

            CommentViewHolder holder = CommentViewHolder.getOrCreate(convertView);
            ImageLoader.loadThumbnail(activity, comment.getCreaterImg(), holder.avatar);
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTrace.onClickEvent(v);
                    openUserProfile(comment.getCreaterId());
                }
            });
            holder.nameText.setText(comment.getCreaterName());
            holder.timeText.setText(AppUtils2.formatTime(String.valueOf(comment.getCreateAt())));

            // The content field is JSON in either list or single-object form; the list form is
            // tried first and only its first item is shown, and any parse failure falls back to
            // the object form.
            String contentJson = comment.getContent();
            Content content;
            try{
                List<Content> contentList = gson.fromJson(contentJson, new TypeToken<List<Content>>(){}.getType());
                content = contentList.get(0);
            }catch (Exception e){
                content = gson.fromJson(contentJson, new TypeToken<Content>(){}.getType());
            }
            holder.commentText.setText(content.getText());

            // 回复

            if (comment.getTargetId() != 0 && comment.getTargetContent() != null){
                // The quoted line shows only when the comment has a nonzero target id and target
                // content; the quoted content is parsed with the same list-then-object fallback as
                // the comment itself.
                holder.replyText.setVisibility(View.VISIBLE);
                Content targetContent;
                try{
                    List<Content> targetContentList = gson.fromJson(comment.getTargetContent(), new TypeToken<List<Content>>(){}.getType());
                    targetContent = targetContentList.get(0);
                }catch (Exception e){
                    targetContent = gson.fromJson(comment.getTargetContent(), new TypeToken<Content>(){}.getType());
                }
                String text = "| " + comment.getTargetCreaterName() + ":  " + targetContent.getText();

                SpannableString str = new SpannableString(text);
                ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor ("#cccccc"));
                // The grey span starts at REPLY_TEXT.length(), which is 2, the length of the
                // two-character prefix, and covers the name plus one character: for the name "Ann"
                // the text is "| Ann:  hi" and indices 2 up to 6 cover "Ann:".
                str.setSpan(span, REPLY_TEXT.length(), REPLY_TEXT.length() + comment.getTargetCreaterName().length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                holder.replyText.setText(str);
            }else{
                holder.replyText.setVisibility(View.GONE);
            }

            // A row tap needs a login, then opens the shared bottom menu for that comment.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTrace.onClickEvent(v);
                    if (!AppUtils.checkLogin(activity)) return;
                    ArrayList<String> items = new ArrayList<String>();
                    // The menu holds one item: delete for the user's own comment, reply for anyone
                    // else's.
                    items.add(isSelf(comment.getCreaterId()) ? DELETE_TEXT : REPLY_TEXT);
                    // moreMenuDialog is shared by all rows, so each tap replaces its items and its
                    // listener.
                    moreMenuDialog.setItems(items);
                    moreMenuDialog.setOnItemSelectedListener(new BottomPopupMenu.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(String itemText) {
                            switch (itemText){
                                case REPLY_TEXT:
                                    showSoftInput(commentInput);
                                    // Cleared so that the keyboard listener saves this reply as a
                                    // draft when the keyboard closes.
                                    replyMode = false;
                                    break;
                                case DELETE_TEXT:
                                    confirmDeleteComment();
                                    break;
                                case COPY_TEXT:
                                    break;
                            }
                        }
                    });
                    moreMenuDialog.showAtBottom(rootView);
                    // Set after showing the menu but before the user can pick an item, so both the
                    // reply branch (through the keyboard listener's hint) and the delete branch
                    // see this row's comment.
                    replyTarget = comment;

                }
            });

            return convertView;
        }
    };

    @Override
    protected void initView(View v) {
        super.initView(v);
        // Full-screen viewer for content images; onBackPressedSupport closes it before leaving the
        // page.
        photoPicker = new ImageViewer(activity);

        Bundle bundle = getArguments();
        activityId = bundle.getInt(KEY_ACTIVITY_ID);
        postId = bundle.getInt(KEY_ACTIVITY_POST_ID);
        v.findViewById(R.id.ll_imgs).setVisibility(View.VISIBLE);
        ImageView rightIcon = (ImageView)v.findViewById(R.id.iv_right_1);
        rightIcon.setImageResource(R.drawable.ic_more);
        rightIcon.setVisibility(View.VISIBLE);
        rightIcon.setOnClickListener(this);
        gson = new Gson();
        shareHelper = new ShareMenu(activity);

        v.findViewById(R.id.iv_back).setOnClickListener(this);

        TextView title = (TextView)v.findViewById(R.id.tv_name);
        title.setText("详情");

        // rootView anchors both bottom menus, the share panel and the image viewer.
        rootView = v.findViewById(R.id.root_wrapper);

        refreshLayout = (SwipeRefreshLayout)v.findViewById(R.id.list_wrapper);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorScheme(R.color.linglong_vi_color);
        // Posted to the view's queue so the spinner is turned on after the layout is attached;
        // commentCallback turns it off.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });

        listView = (ListView)v.findViewById(R.id.list_view);

        // The post is shown in a list header, so it scrolls together with the comments;
        // setupScrollListener fills the header views found below.
        View headerView = activity.getLayoutInflater().inflate(R.layout.header_activity_detail, null);
        titleView = (TextView)headerView.findViewById(R.id.tv_activity_title);
        titleView.setVisibility(View.VISIBLE);

        avatarView = (ImageView)headerView.findViewById(R.id.hiv_avatar);
        likeIconView = (ImageView)headerView.findViewById(R.id.iv_post_like);
        nameView = (TextView)headerView.findViewById(R.id.tv_name);
        timeView = (TextView)headerView.findViewById(R.id.tv_time);
        likeCountView = (TextView)headerView.findViewById(R.id.tv_post_like);
        commentCountView = (TextView)headerView.findViewById(R.id.tv_post_comment);
        View likeBtn = headerView.findViewById(R.id.post_like);
        View shareBtn = headerView.findViewById(R.id.post_op_share);
        View commentBtn = headerView.findViewById(R.id.post_comment);
        contentLayout = (LinearLayout)headerView.findViewById(R.id.ll_content);
        headerView.findViewById(R.id.divider_view).setVisibility(View.GONE);
        headerView.findViewById(R.id.rl_relation).setVisibility(View.VISIBLE);
        guanzYaoqBtn = (FriendButton) headerView.findViewById(R.id.btn_guanz_yaoq);

        commentInput = (EditText)v.findViewById(R.id.et_send_comment);
        publishBar = v.findViewById(R.id.publish_comment_view);
        // The send bar, the avatar and the like, share and comment buttons all go to onClick,
        // which dispatches on the view id.
        publishBar.setOnClickListener(this);
        avatarView.setOnClickListener(this);
        likeBtn.setOnClickListener(this);
        shareBtn.setOnClickListener(this);
        commentBtn.setOnClickListener(this);

        // Added before setAdapter, which older Android versions require for list headers.
        listView.addHeaderView(headerView);
        listView.setAdapter(commentAdapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        v.findViewById(R.id.rl_bottom_comment).setOnClickListener(this);

        moreMenuDialog = new BottomPopupMenu(activity);

        // Drives the reply flow from keyboard show and hide events instead of from button taps.
        KeyboardUtils.observeKeyboard(activity, new KeyboardUtils.KeyboardChangeListener() {
            // Last state seen, so only a real change between shown and hidden does any work and
            // repeated callbacks with the same state are ignored.
            boolean keyboardVisible;
            @Override
            public void onKeyboardChanged(int keyboardHeight, boolean isVisible) {
                if (keyboardVisible != isVisible){
                    if (isVisible){
                        // When the keyboard opens for a reply, the hint names the target and a
                        // saved draft for that comment is restored; without a draft the box is
                        // emptied.
                        if (replyTarget != null){
                            commentInput.setHint(REPLY_TEXT + replyTarget.getCreaterName() + ": ");
                            if (draftReplies.containsKey(replyTarget.getId())){
                                commentInput.setText(draftReplies.get(replyTarget.getId()));
                            }else{
                                commentInput.setText("");
                            }
                        }

                    }else{
                        // When it closes, unsent reply text is stored under the target comment id,
                        // but only while replyMode is false, that is, after reply was picked from
                        // the row menu.
                        if (replyTarget != null && !replyMode){
                            draftReplies.put(replyTarget.getId(), commentInput.getText().toString());
                        }

                        // The box then goes back to the plain comment hint and empties;
                        // replyTarget stays set, so the send bar still sends to that comment until
                        // the input is tapped.
                        if (replyTarget != null){
                            commentInput.setHint("发表评论");
                            commentInput.setText("");
                            replyMode = true;
                        }
                    }
                    keyboardVisible = isVisible;
                }
            }
        });

        // Tapping the input starts a plain comment on the post: reply text is cleared first so it
        // is not sent to the post, then the target is dropped.
        commentInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                if (replyTarget != null) commentInput.setText("");
                replyTarget = null;
                commentInput.setHint("发表评论");
            }
        });


    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_activity_detail;
    }

    @Override
    protected void onLazyInitView(Bundle savedInstanceState) {
        super.onLazyInitView(savedInstanceState);
        // Data loads on the first lazy init rather than in initView, so views exist before the
        // callbacks touch them.
        loadData();
    }

    private Gson gson;
    private View rootView, publishBar;
    /**
     * Top-right menu, built on first opening and reused afterwards.
     */
    private BottomPopupMenu moreMenu;

    private ImageView avatarView;
    private TextView nameView;
    private TextView timeView;
    private TextView likeCountView;
    private ImageView likeIconView;
    private TextView commentCountView;
    private ActivityCommentListResponse commentResponse;

    /**
     * Binds the loaded post to the header views: like icon and counts, author, time, title,
     * content blocks and the relation button.
     */
    private void setupScrollListener(){
        likeIconView.setImageResource(post.getUpState() == 0 ? likeIcons[0] : likeIcons[1]);
        likeCountView.setText(String.valueOf(post.getUpCount()));
        commentCountView.setText(String.valueOf(post.getCommentCount()));

        //头部样板
        ImageLoader.loadThumbnail(activity, post.getCreaterImg(), avatarView);
        nameView.setText(post.getCreaterName());
        timeView.setText(AppUtils2.formatTime(String.valueOf(post.getCreateAt())));
        titleView.setText(post.getActivityTitle());
        titleView.setOnClickListener(this);

        renderContent(contentLayout, post.getContent());

        guanzYaoqBtn.setCurrentIdType((int) post.getCreaterId(),post.getFriend_type());

    }

    /**
     * Sends the text in the input as a comment; replyId is the target comment id, or -1 for a
     * comment on the post.
     */
    private void publishComment(int replyId) {
        if (!AppUtils.checkLogin(activity)) return;
        String contentStr = commentInput.getText().toString();
        // Blank text sends nothing and leaves replyTarget as it is.
        if (StringUtils.isBlank(contentStr)) return;
        Content content = new Content();
        content.setText(contentStr);

        // The activity id and post id come from the loaded post, not from the fragment arguments.
        ActivityApi.publishComment(content, post.getActivityId(), (int) post.getId(), replyId, new IResponseCallback() {
            @Override
            public void onSuccess(Object result) {
                // Any positive id counts as a reply; the sent reply's draft is dropped so it will
                // not be restored later.
                if (replyId > 0){
                    commentInput.setHint("发表评论");
                    if (draftReplies.containsKey(replyId)){
                        draftReplies.remove(replyId);
                    }
                }
                commentInput.setText("");
                ToastUtils.showShort("发表成功");
                // Reloads the first comment page and the post so the new comment and the counts
                // appear.
                loadData();
                replyTarget = null;
                //放弃该评论的内容;
            }

            @Override
            public void onError(String msg,int status) {
                // The target is cleared on failure as well, so the next send goes to the post; the
                // typed text stays in the box.
                replyTarget = null;
                ToastUtils.showShort(msg);
            }
        });
    }

    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        // Every branch except back and the comment button reads post, which is set only after
        // postCallback succeeds, so those taps are ignored until the post loads.
        if (post == null && v.getId() != R.id.iv_back && v.getId() != R.id.post_comment) return;
        switch (v.getId()){
            case R.id.iv_back:

                pop();
                break;
            case R.id.hiv_avatar:
                openUserProfile((int) post.getCreaterId());
                break;
            case R.id.publish_comment_view:
                publishComment(replyTarget == null ? -1 : replyTarget.getId());
                break;
            case R.id.tv_activity_title:
                openActivityInfo(v);
                break;
            case R.id.post_like:
                toggleLike(v);
                break;
            case R.id.post_comment:
                replyTarget = null;
                showSoftInput(commentInput);
                break;
            case R.id.post_op_share:
                sharePost(v);
                break;
            case R.id.iv_right_1:
                showMoreMenu();
                break;
        }
    }

    /**
     * The menu offers share plus edit and delete for the user's own post, or share plus report for
     * anyone else's.
     */
    private void showMoreMenu() {
        if (moreMenu == null){
            moreMenu = new BottomPopupMenu(activity);
            // Ownership is checked only when the menu is first built; later openings reuse the
            // same items.
            boolean isSelf = Account.isSelf((int)post.getCreaterId());
            ArrayList<String> moreMenus  = new ArrayList<String>();
            moreMenus.add(SHARE_STR);
            if (isSelf){
                moreMenus.add(EDIT_STR);
                moreMenus.add(DELETE_STR);
            }else{
                moreMenus.add(REPORT_STR);
            }
            moreMenu.setItems(moreMenus);
            moreMenu.setOnItemSelectedListener(new BottomPopupMenu.OnItemSelectedListener() {
                @Override
                public void onItemSelected(String item) {
                    switch (item){
                        case EDIT_STR:
                            ActivityEditorFragment fragment = new ActivityEditorFragment();
                            Bundle arg = new Bundle();
                            // imageUrl is the last image URL renderContent met; it stays null
                            // until a post with an image has been rendered.
                            arg.putString("KEY_IMG_URL", imageUrl);
                            arg.putInt("KEY_ACTIVITY_ID", (int) post.getId());
                            arg.putBoolean("KEY_ACTIVITY_IS_UPDATE", true);
                            fragment.setArguments(arg);
                            // The result comes back through onFragmentResult under REQUEST_EDIT.
                            startForResult(fragment, REQUEST_EDIT);
                            break;
                        case SHARE_STR:
                            sharePost(null);
                            break;
                        case DELETE_STR:
                            deletePost();
                            break;
                        case REPORT_STR:
                            reportPost();
                            break;
                    }
                }
            });
        }
        moreMenu.showAtBottom(rootView);
    }

    private static final int REQUEST_EDIT = 1;

    /** A saved edit reloads this post and is handed on, so the event page that opened it reloads too. */
    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
        super.onFragmentResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EDIT && resultCode == Activity.RESULT_OK) {
            loadData();
            setFragmentResult(Activity.RESULT_OK, null);
        }
    }

    /**
     * On success the page reports RESULT_OK to its opener and closes; on failure it stays open and
     * shows the message.
     */
    private void deletePost() {
        ActivityApi.deletePost((int) post.getId(), new IResponseCallback() {
            @Override
            public void onSuccess(Object result) {
                ToastUtils.showShort("删除成功");
                setFragmentResult(Activity.RESULT_OK, null);
                pop();
            }

            @Override
            public void onError(String msg,int status) {
                ToastUtils.showShort("" + msg);
            }
        });
    }

    private void reportPost(){
        if (!AppUtils.checkLogin(activity)) return;
        // The index of the chosen dialog row is turned into a reason key with reportReasons.keyAt,
        // and the post id is sent as both the first and the third argument.
        AppUtils.showReportDialog(activity, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SalonApi.reportSalon(String.valueOf(post.getId()),"4",String.valueOf(post.getId()), String.valueOf(LinglongConstants.reportReasons.keyAt(which)),new IResponseCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        Toast.makeText(activity,"举报成功！",Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(String msg,int status) {
                        if (msg!=null)
                            Toast.makeText(activity,msg,Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Opens the event page for the post's activity id through postEvent, not through the EventBus
     * call that openUserProfile uses.
     */
    private void openActivityInfo(View view) {
        ActivityDetailFragment2 fragment = new ActivityDetailFragment2();
        Bundle arg = new Bundle();
        arg.putInt("KEY_ACTIVITY_ID", post.getActivityId());
        fragment.setArguments(arg);
        postEvent(fragment);
    }

    /**
     * Shows nothing when buildPostShareContent returns null; otherwise the content gets a link tag
     * built from the post id and the panel opens over rootView.
     */
    private void sharePost(View view){
        ShareContent shareContent = shareHelper.buildPostShareContent(activity, post);
        if (shareContent != null){
            shareContent.source = 2;
            shareHelper.setLinkTag(AppUtils.buildPostLinkTag((int) post.getId()));
            shareHelper.show((ViewGroup) rootView, shareContent);
        }
    }
    /**
     * v is the like button, and the icon and count views are looked up inside it.
     */
    private void toggleLike(View v){
        ImageView icon = (ImageView) v.findViewById(R.id.iv_post_like);
        TextView countView = (TextView) v.findViewById(R.id.tv_post_like);
        // The count is read from the screen, not from post, so it starts from what was last shown.
        int count = Integer.parseInt(countView.getText().toString());
        // The direction comes from post.getUpState(), which changes only in the success callbacks.
        // Taps are ignored while a like request is pending.
        if (likePending) return;
        likePending = true;
        // The screen changes at once: with the count showing 5 and up state 0, it shows 6 and the
        // liked icon; on success post becomes 6 with up state 1, and on failure the icon goes back
        // and the count is reset from post, which is still 5.
        if (post.getUpState() == 0){
            likePost((int) post.getId());
            icon.setImageResource(likeIcons[1]);
            countView.setText(String.valueOf(count + 1));
        }else{
            unlikePost((int)post.getId());
            icon.setImageResource(likeIcons[0]);
            countView.setText(String.valueOf(count - 1));
        }
    }

    /**
     * Opens the user's own profile page for their own id and another user's profile page, with the
     * id as extra_user_id, for anyone else; both go through EventBus.
     */
    private void openUserProfile(int creatorId) {
        if (Account.isSelf(creatorId)){
            EventBus.getDefault().post(new FragmentStartRequest(ProfileFragment.newInstance()));
        }else{
            UserProfileFragment userProfileFragment = new UserProfileFragment();
            Bundle arg = new Bundle();
            arg.putInt("extra_user_id", creatorId);
            userProfileFragment.setArguments(arg);
            EventBus.getDefault().post(new FragmentStartRequest(userProfileFragment));
        }
    }

    @Override
    public void onRefresh() {
        loadData();
    }

    /**
     * Sends two independent requests whose callbacks may return in either order. The comment
     * request always asks for page 1, so commentCallback replaces the whole list, and only that
     * callback stops the spinner.
     */
    private void loadData() {
        ActivityApi.getCommentList(activityId, 1, 20, commentCallback);
        ActivityApi.getPostById(activityId, postCallback);
    }

    private boolean isSelf(int creatorId) {
        return Account.isSelf(creatorId);
    }

    /**
     * Does nothing without a target. The id is read from replyTarget when the dialog is confirmed,
     * and a successful delete reloads both the comments and the post so the counts update.
     */
    private void confirmDeleteComment(){
        if (replyTarget != null){
            ConfirmDialog.showConfirm(activity, "确认删除？", "取消", "确定", new ConfirmDialog.ConfirmCallback() {
                @Override
                public void onConfirm() {
                    ActivityApi.deleteComment(replyTarget.getId(), new IResponseCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            ToastUtils.showShort("删除成功");
                            loadData();
                        }

                        @Override
                        public void onError(String msg,int status) {
                            ToastUtils.showShort(msg);
                        }
                    });
                }
            });
        }
    }

    /**
     * On success the loaded post takes the new like state, so the next toggle goes the other way.
     */
    private void likePost(int postId) {
        ActivityApi.upPost(postId, new IResponseCallback() {
            @Override
            public void onSuccess(Object result) {
                post.setUpCount(post.getUpCount() + 1);
                post.setUpState(1);
                likePending = false;
            }

            @Override
            public void onError(String msg,int status) {
                ToastUtils.showShort(msg);
                // The error path restores the unliked icon and takes the count from post, which
                // still holds the value from before the tap.
                likeIconView.setImageResource(likeIcons[0]);
                likeCountView.setText(String.valueOf(post.getUpCount()));
                likePending = false;
            }
        });
    }

    /**
     * Mirror of likePost: success lowers the stored count and sets up state 0, and failure
     * restores the liked icon and the stored count.
     */
    private void unlikePost(int postId) {
        ActivityApi.delPost(postId, new IResponseCallback() {
            @Override
            public void onSuccess(Object result) {
                post.setUpCount(post.getUpCount() - 1);
                post.setUpState(0);
                likePending = false;
            }

            @Override
            public void onError(String msg,int status) {
                ToastUtils.showShort(msg);
                likeIconView.setImageResource(likeIcons[1]);
                likeCountView.setText(String.valueOf(post.getUpCount()));
                likePending = false;
            }
        });
    }

    private String imageUrl;

    /**
     * Rebuilds the header content from a JSON list of items, adding for each item an optional
     * image view and then an optional text view, in order.
     */
    private void renderContent(LinearLayout container, String json) {
        // Empty JSON returns before anything is cleared, so the header keeps whatever it showed
        // before.
        if (TextUtils.isEmpty(json)) return;
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Top margins are 0dp for the first item, 4dp for an image right after another image and
        // 8dp otherwise, and text also gets 16dp on each side; for items [image, image, text] the
        // images get 0 and 4dp and the text 8dp.
        int topMargin = AppUtils2.dpToPx(activity, 0);
        int topMargin2 = AppUtils2.dpToPx(activity, 4);
        int topMargin3 = AppUtils2.dpToPx(activity, 8);
        int textMargin = AppUtils2.dpToPx(activity, 16);
        View lastChild = null;
        // Clears views and image URLs from an earlier load so that each refresh starts from an empty header.
        container.removeAllViews();
        imageUrls.clear();
        Gson gson = new Gson();
        List<Content> contents = gson.fromJson(json, new TypeToken<List<Content>>(){}.getType());

        // Renders every content item in order.
        for (int j = 0; j < contents.size(); j++){
            Content content = contents.get(j);
            // 先渲染图片

            String imgUrl = content.getImage();
            // An image value of "0" is skipped, the same as an empty one.
            if (!TextUtils.isEmpty(imgUrl) && !"0".equals(imgUrl)){
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (j == 0){
                    params.setMargins(0, topMargin, 0, 0);
                }else if (j > 0 && lastChild instanceof ImageView){
                    params.setMargins(0, topMargin2, 0, 0);
                }else{
                    params.setMargins(0, topMargin3, 0, 0);
                }
                // Overwritten for each image, so it ends as the post's last image, which the edit
                // screen receives.
                imageUrl = imgUrl;
                TiledImageVIew imageView = new TiledImageVIew(activity);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setImageResource(R.drawable.default_salon_content_img);
                imageView.setOnClickListener(imageClickListener);
                imageUrls.add(imgUrl);
                // The view id is this image's index in imageUrls, and the click listener passes
                // that index to the viewer as the starting position. The list is cleared above and
                // only appended to here, so the id stays equal to the position of this URL.
                imageView.setId(imageUrls.size() - 1);
                lastChild = imageView;
                container.addView(lastChild, params);
                // The placeholder set above shows until the full image has loaded.
                ImageLoader.loadFullImage(activity, imgUrl, imageView);
            }

            // 渲染文本内容
            String text = content.getText();
            text = AppUtils.formatContentText(text);
            // Text that is empty after formatting adds no view.
            if (TextUtils.isEmpty(text)) continue;

            textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (j == 0){
                textParams.setMargins(textMargin, topMargin, textMargin, 0);
            }else{
                textParams.setMargins(textMargin, topMargin3, textMargin, 0);
            }
            TextView textView;
            // Inflated from a layout, then made selectable and long-clickable so the text can be
            // copied, with links made clickable through LinkMovementMethod.
            textView = (TextView) activity.getLayoutInflater().inflate(R.layout.item_activity_list_textview, null);
            lastChild = textView;
            textView.setLinkTextColor(getResources().getColorStateList(R.color.link_text_color));
            textView.setTextIsSelectable(true);
            textView.setMaxLines(Integer.MAX_VALUE);
            textView.setLongClickable(true);

            textView.setText(text);

            textView.setMovementMethod(LinkMovementMethod.getInstance());

            // The text is set again, then the links are added to it, so setText keeps them.
            textView.setText(text);
            AppUtils.applyContentLinks(textView, content);

            container.addView(lastChild, textParams);
        }


    }

    /**
     * Back first closes an open image viewer and only otherwise goes to the base fragment's
     * handling.
     */
    @Override
    public boolean onBackPressedSupport() {
        boolean handled = false;
        if (photoPicker.isShowing()){
            photoPicker.dismiss();
            handled = true;
        }else{
            handled = super.onBackPressedSupport();
        }

        return handled;
    }

    private ImageViewer photoPicker;
    private ArrayList<String> imageUrls = new ArrayList<>();
    /**
     * Opens the viewer on all of the post's images, starting at the index stored in the tapped
     * view's id.
     */
    private View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTrace.onClickEvent(v);
            photoPicker.showImages((ViewGroup)rootView, imageUrls, v.getId());
        }
    };

    /**
     * Holds the child views of one comment row.
     */
    private static class CommentViewHolder{
        public ImageView avatar;
        public TextView nameText;
        public TextView timeText;
        public TextView replyText;
        public TextView commentText;
        public CommentViewHolder(View view){
            avatar = (ImageView)view.findViewById(R.id.hiv_avatar);
            nameText = (TextView)view.findViewById(R.id.tv_name);
            timeText = (TextView)view.findViewById(R.id.tv_time);
            replyText = (TextView)view.findViewById(R.id.tv_reply);
            commentText = (TextView)view.findViewById(R.id.tv_comment);
        }
        /**
         * Reuses the holder kept in the view's tag and creates it on the first use of a row view.
         */
        public static CommentViewHolder getOrCreate(View view){
            CommentViewHolder holder = (CommentViewHolder) view.getTag();
            if (holder == null){
                holder = new CommentViewHolder(view);
                view.setTag(holder);
            }
            return holder;
        }
    }

}
