/*
 * Lets the user write a comment on a post, optionally as a reply to another comment, and publish
 * it through PostApi. initView reads the post and reply ids from the fragment arguments. The send
 * button in the title bar runs validateAndSubmit, which checks the trimmed length and then calls
 * submitComment; the request's result arrives in publishCallback. On success the fragment reports
 * RESULT_OK to its opener through setFragmentResult, logs the submission and pops; on failure it
 * stays open so the text can be sent again. The close button only records analytics and hides the
 * soft keyboard.
 */
package com.veldefen.linglong.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.PostApi;
import com.veldefen.linglong.api.UmenApi;
import com.veldefen.linglong.api.protocal.Request;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.PrefsStore;
import com.veldefen.linglong.utils.ToastUtils;
import com.veldefen.linglong.utils.UserLogManager;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * 评论编辑
 *
 */
public class CommentEditorFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = CommentEditorFragment.class.getSimpleName();

    /**
     * Argument keys read in initView; a missing value reads as 0.
     */
    public static final String EXTRA_REPLY_ID = "extra_reply_id";
    public static final String EXTRA_POST_ID = "extra_post_id";

    /**
     * 0 means "none". A replyId of 0 is sent as a null reply parameter, which makes a top-level
     * comment.
     */
    private int replyId, postId;

    private EditText commentInput;

    private ProgressDialog progressDialog;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_comment_editor;
    }

    @Override
    protected void initView(View contentView) {
        super.initView(contentView);
        contentView.findViewById(R.id.comment_create_btn_close).setOnClickListener(this);
        commentInput = (EditText) contentView.findViewById(R.id.comment_content_editor);
        // getArguments must be non-null, so the fragment has to be created with a Bundle.
        // CommentListFragment sets only EXTRA_POST_ID, so replyId stays 0 when opened from there.
        replyId = getArguments().getInt(EXTRA_REPLY_ID, 0);
        postId = getArguments().getInt(EXTRA_POST_ID, 0);
        final ScrollView scroll = (ScrollView) contentView.findViewById(R.id.scroll_view);
        scroll.smoothScrollTo(0, 0);
        initTitleBar(contentView);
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
        title.setText("写评论");
        title.setVisibility(View.VISIBLE);

        ImageView rightImageButton = (ImageView) contentView.findViewById(R.id.titlebar_right_img_btn);
        rightImageButton.setImageResource(R.drawable.ic_send);
        // The send button shares this fragment's onClick, which dispatches on the view id.
        rightImageButton.setOnClickListener(this);
        rightImageButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        switch (v.getId()) {
            case R.id.comment_create_btn_close:
                // The stored "duiuuid" preference identifies the device for the tracking call,
                // with "" used when it is absent.
                UmenApi.getUmenBuriedPointInfo(PrefsStore.getString(LinglongApplication.getInstance(), "duiuuid", ""), "LSCommentListVC", "CancelMakeCommentEvent", String.valueOf(v.getId()), "0");

                // getSystemService can return null, hence the check before hiding the keyboard
                // through the decor view's window token.
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
                }
                break;
            case R.id.titlebar_right_img_btn:
                UmenApi.getUmenBuriedPointInfo(PrefsStore.getString(LinglongApplication.getInstance(), "duiuuid", ""), "LSCommentListVC", "MakeCommentEvent", String.valueOf(v.getId()), "0");
                validateAndSubmit();
                // Runs after validateAndSubmit returns, so this event also counts taps that
                // validation rejected.
                MobclickAgent.onEvent(activity, "MakeCommentEvent");
                break;
        }
    }

    private void validateAndSubmit() {
        AppUtils.logDebug(TAG, "content=" + commentInput.getText().toString());
        // Trimming makes whitespace-only input count as empty. The text sent is untrimmed, so "
        // hi " passes with length 2 and is published with its spaces.
        if (commentInput.getText().toString().trim().length() == 0) {
            ToastUtils.showShort("请输入文字");
            return;
        }
        // The 500-character limit is measured on the trimmed text.
        if (commentInput.getText().toString().trim().length() > 500) {
            ToastUtils.showShort("请不要超过500字");
            return;
        }
        submitComment();
    }

    private void submitComment() {
        showProgress();
        // The progress indicator shown here is dismissed in both branches of publishCallback.
        PostApi.publishComment(replyId == 0 ? null : String.valueOf(replyId), String.valueOf(postId), commentInput.getText().toString(), publishCallback);
    }

    /**
     * Created with the fragment, so the same callback instance serves every submit attempt.
     */
    private IResponseCallback<Object> publishCallback = new IResponseCallback<Object>() {
        @Override
        public void onSuccess(Object result) {
            ToastUtils.showShort("发布成功");
            dismissProgress();
            // Set before pop so the opener receives RESULT_OK. CommentListFragment reacts by
            // reloading page 1.
            setFragmentResult(Activity.RESULT_OK, null);
            HashMap<String, String> extras = new HashMap<>();
            extras.put("join_id", String.valueOf(postId));
            UserLogManager.getInstance().recordWithView("comment_submit", extras, "评论发表");
            pop();
        }

        @Override
        public void onError(String message, int code) {
            // The server message is ignored here; the user always sees the same failure text.
            ToastUtils.showShort("发布失败");
            dismissProgress();
        }
    };

    private void cancelProgressDialog() {
        if (null != progressDialog) {
            progressDialog.cancel();
        }
    }

    @Override
    public void onRequestSuccess(Request request) {
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("评论发表");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("评论发表");
    }
}
