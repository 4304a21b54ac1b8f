/*
 * Lets the user write a new post or reply in a salon, or edit an existing post, and then sends it
 * for publishing. initView reads the arguments, fills the views, loads rules, title and any
 * existing post, and installs the publish listener. A publish tap goes through validateInput,
 * collects the editor contents into the inherited contents and pendingItems lists, and hands them
 * to a ContentPublisher whose listener closes the screen on success. Leaving by the title-bar back
 * button or the system back key shares one rule: if contentChanged is set, ask before discarding;
 * otherwise delete temp files and pop.
 */
package com.veldefen.linglong.fragment;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.UmenApi;
import com.veldefen.linglong.model.Post;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.BitmapUtils;
import com.veldefen.linglong.utils.ContentPublisher;
import com.veldefen.linglong.utils.PrefsStore;
import com.veldefen.linglong.utils.UserLogManager;
import com.veldefen.linglong.widget.ContentEditor;
import com.veldefen.linglong.widget.SalonRuleHeader;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import com.veldefen.linglong.utils.NetworkUtils;

public class PostEditorFragment extends ContentEditFragment implements View.OnClickListener {
    private static final String TAG = PostEditorFragment.class.getSimpleName();

    public final static String EXTRA_POST_TYPE = "extra_post_type";
    public final static String EXTRA_SALON_ID = "extra_salon_id";
    public final static String EXTRA_REPLY_ID = "extra_reply_id";
    public final static String EXTRA_POST = "extra_post";
	public static final String EXTRA_RULES = "EXTRA_RULES";
	public static final String EXTRA_TITLE = "EXTRA_TITLE";

	/**
	 * Mode flags stored in editType; update mode is chosen only when loadPost finds a Post in the
	 * arguments.
	 */
	private static final int EDIT_TYPE_PUBLISH = 0;
    private static final int EDIT_TYPE_UPDATE = 1;

    private View bottomControls;
	private TextView titleView;

	private Post post;
    private int postType;
    private int salonId;
    private int replyId;
    private int editType = EDIT_TYPE_PUBLISH;

    /**
     * contentChanged is set on any edit and is never reset here, so clearing the editor still
     * leaves it true, and leaving still asks for discard confirmation.
     */
    private ContentEditor.ContentCallback contentCallback = new ContentEditor.ContentCallback() {
		@Override
		public void onTextEdited() {
			contentChanged = true;
		}

		@Override
		public void onEditorFocused() {
		}
	};

    @Override
    protected int getLayoutId() {
        return R.layout.activity_post_editor;
    }

	@Override
	protected void initView(final View contentView) {
		super.initView(contentView);

		// Runs before the arguments are parsed below, because it reads EXTRA_RULES straight from
		// the arguments Bundle.
		loadRules();
        View addPic = contentView.findViewById(R.id.post_create_content_add_pic);
        addPic.setOnClickListener(this);

        View ll_header = contentView.findViewById(R.id.ll_header);
		titleView = (TextView) contentView.findViewById(R.id.tv_salon_title);
        View closeBtn = contentView.findViewById(R.id.post_create_btn_close);
        closeBtn.setOnClickListener(this);

        contentEditor = (ContentEditor) contentView.findViewById(R.id.post_content_editor);
		contentEditor.setContentCallback(contentCallback);
		EditText editText = (EditText) contentView.findViewById(R.id.et_first);
		// Passes the first text field to the editor, presumably so edits in it also reach
		// contentCallback.
		contentEditor.setChildTextWatcher(editText);

		Bundle arguments = getArguments();
		if (arguments != null) {
			// postType defaults to 1 when the key is absent; type 2 hides the header here and
			// switches the title bar text in setupTitleBar.
			postType = arguments.getInt(EXTRA_POST_TYPE, 1);
            if (postType == 2) {
                ll_header.setVisibility(View.GONE);
            }
            salonId = arguments.getInt(EXTRA_SALON_ID, 0);
            replyId = arguments.getInt(EXTRA_REPLY_ID, 0);
		}

        ScrollView scrollView = (ScrollView) contentView.findViewById(R.id.scroll_view);
		scrollView.smoothScrollTo(0, 0);

		// Must run after postType is read above, because setupTitleBar chooses its title text from
		// it.
		setupTitleBar();
        // Needs contentEditor assigned above, since an existing post is written into it.
        loadPost();

        bottomControls = contentView.findViewById(R.id.bottom_controls);
        final RelativeLayout editorWrapper = (RelativeLayout) contentView.findViewById(R.id.post_editor_wrapper);
        // Show the bottom controls only while the soft keyboard takes up screen height
        editorWrapper.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                int heightDiff = editorWrapper.getRootView().getHeight() - editorWrapper.getHeight();
                // The threshold is 250 raw pixels, not dp: with a 1920 px root and an 1100 px
                // wrapper the difference is 820, so the controls show; with no keyboard the
                // difference is only the system bars, and they hide.
                if (heightDiff > 250) {
                    bottomControls.setVisibility(View.VISIBLE);
                } else {
                    bottomControls.setVisibility(View.GONE);
                }
            }
        });

        // Assigned to the inherited mediaPicker field, which onPublish passes to each new
        // ContentPublisher, so both outcomes of a publish end up here.
        mediaPicker = new ContentPublisher.PublishListener() {

            @Override
            public void onUploadProgress() {

            }

            @Override
            public void onPublishSuccess(String message) {
                // Temp image files are removed only after a successful publish; after an error
                // they stay so the user can retry.
                deleteTempFiles();
                Toast.makeText(activity, "发布成功", Toast.LENGTH_SHORT).show();
                dismissPublishingDialog();
                // Reports RESULT_OK to the fragment that opened this editor before this fragment
                // pops itself.
                setFragmentResult(Activity.RESULT_OK, null);
                pop();
            }

            @Override
            public void onPublishError(String error, int cause) {
                // A null error message falls back to a fixed failure toast.
                Toast.makeText(activity, error == null ? "发布失败" : error, Toast.LENGTH_SHORT).show();
                dismissPublishingDialog();
            }
        };
		showTitle();
    }

	private void loadRules() {
		Bundle bundle = getArguments();
		if (bundle != null) {
			String rules = (String) bundle.get(EXTRA_RULES);
			if (!TextUtils.isEmpty(rules)) {
				SalonRuleHeader srh_rule = (SalonRuleHeader) getView().findViewById(R.id.srh_rule);
				Gson gson = new Gson();
				// EXTRA_RULES holds a JSON array of strings; for example ["a","b"] gives a list of
				// two, the rule header is shown with both, and "[]" leaves the header in its
				// layout state.
				List<String> list = gson.fromJson(rules, new TypeToken<List<String>>() {}.getType());
				if (list != null && list.size() > 0) {
					srh_rule.setVisibility(View.VISIBLE);
					srh_rule.setData(list);
				}
			}
		}
	}

	private void showTitle(){
		Bundle arguments = getArguments();
		if(arguments != null){
			// A missing EXTRA_TITLE gives null, which is set on the view as is.
			String title = (String) arguments.get(EXTRA_TITLE);
			titleView.setText(title);
		}
	}

    private void loadPost() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            post = (Post) arguments.getSerializable(EXTRA_POST);
        }
        if (post != null) {
            // Having a Post switches the fragment to update mode, which later changes the publish
            // action and the params sent.
            editType = EDIT_TYPE_UPDATE;
            contentEditor.setContent(post.getContent());
        }
    }

    private void setupTitleBar() {
		final ImageView back = (ImageView) getView().findViewById(R.id.titlebar_left_img_btn);
		back.setImageResource(R.drawable.login_register_title_back);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSEventTrace.onClickEvent(v);
				//参与详情返回
				UmenApi.getUmenBuriedPointInfo(PrefsStore.getString(LinglongApplication.getInstance(), "uuid", ""), "LSTakePartDetailViewController", "CancelWriteQuestiontoAttendEvent", v.getId() + "", "0");
				UmenApi.getUmenBuriedPointInfo(PrefsStore.getString(LinglongApplication.getInstance(), "uuid", ""), "LSTakePartDetailViewController", "CancelModifyAnswertoAttendEvent", v.getId() + "", "0");
				UmenApi.getUmenBuriedPointInfo(PrefsStore.getString(LinglongApplication.getInstance(), "uuid", ""), "LSTakePartDetailViewController", "CancelWriteAnswerEvent", v.getId() + "", "0");
				// Hands the view to the inherited onEditorReady before deciding whether to confirm
				// a discard; the branch below matches onBackPressedSupport.
				onEditorReady(v);
				if (contentChanged) {
					showDiscardConfirmDialog();
				} else {
					deleteTempFiles();
					pop();
				}

			}
		});
		TextView title = (TextView) getView().findViewById(R.id.titlebar_title);
		if(postType == 2){
			title.setText("回应");
		}else{
			title.setText("参与话题");
		}
		title.setVisibility(View.VISIBLE);
		TextView right = (TextView) getView().findViewById(R.id.titlebar_right_text_btn);
		right.setVisibility(View.VISIBLE);
		right.setText("发布");
		right.setOnClickListener(this);
	}

    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        // The superclass sees every click first; the cases below handle only this fragment's own
        // buttons.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.post_create_content_add_pic:
                // Each add-picture tap points tempImageUri at a new file,
                // linglongtemp<millis>.jpg, in the app image directory, so two captures do not
                // overwrite each other.
                tempImageUri = Uri.fromFile(new File(BitmapUtils.getAppImageDirectory(), "linglongtemp" + new Date().getTime() + ".jpg"));
                // Goes through the override below, which may refuse once 20 images are present.
                showImagePicker(1001);
                break;
            case R.id.post_create_btn_close:
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
                }
                break;
        }
    }

    @Override
    protected void onPublish(View v) {
        if (!validateInput()) {
            return;
        }
		showPublishingDialog(activity);
        // Fills the inherited contents and pendingItems lists from the editor before they are
        // handed to the publisher.
        contentEditor.collectContents(contents, pendingItems);
        ContentPublisher publisher = new ContentPublisher(
                ContentPublisher.PublishDestination.DESTINATION_PUBLISH,
                ContentPublisher.PublishType.TYPE_POST,
                editType == EDIT_TYPE_PUBLISH ? ContentPublisher.PublishAction.ACTION_NEW : ContentPublisher.PublishAction.ACTION_UPDATE);
        publisher.setListener(mediaPicker);
        HashMap<String, String> params = new HashMap<String, String>();
        // An update sends only the post id; a new post sends type and salon_id, plus reply_id only
        // when nonzero, e.g. replyId 42, type 1, salon 7 gives {reply_id=42, type=1, salon_id=7}.
        if (editType == EDIT_TYPE_UPDATE) {
            params.put("id", String.valueOf(post.getId()));
        } else {
		    if (replyId != 0) {
                params.put("reply_id", String.valueOf(replyId));
            }
            params.put("type", String.valueOf(postType));
            params.put("salon_id", String.valueOf(salonId));
        }
        publisher.publish(params, contents, pendingItems);

		HashMap<String, String> infos = new HashMap<>();
		if(post != null){
			infos.put("comment_id", String.valueOf(post.getId()));
		}
		// Logged right after publish is called, not from the listener, so it does not depend on
		// the outcome; comment_id is present only when editing.
		UserLogManager.getInstance().recordSync("join_submit",infos);

    }

    /**
     * Sends an analytics event chosen by mode and replyId, then checks in order: more than 9
     * images, no text, no network. Only when all pass does it return true. Text is always
     * required, so 3 images and no text shows the "write some text" toast and returns false.
     */
    private boolean validateInput() {
        if (editType == EDIT_TYPE_PUBLISH) {
            if (replyId == 0) {
                UmenApi.getUmenBuriedPointInfo(PrefsStore.getString(LinglongApplication.getInstance(), "duiuuid", ""), "LSSalonDetailViewController", "WriteQuestiontoAttendEvent", "", "0");
                com.umeng.analytics.MobclickAgent.onEvent(activity, "WriteQuestiontoAttendEvent");
            } else {
                UmenApi.getUmenBuriedPointInfo(PrefsStore.getString(LinglongApplication.getInstance(), "duiuuid", ""), "LSSalonDetailViewController", "WriteAnswerEvent", "", "0");
                com.umeng.analytics.MobclickAgent.onEvent(activity, "WriteAnswerEvent");
            }
        } else {
            UmenApi.getUmenBuriedPointInfo(PrefsStore.getString(LinglongApplication.getInstance(), "duiuuid", ""), "LSSalonDetailViewController", "ModifyAnswertoAttendEvent", "", "0");
            com.umeng.analytics.MobclickAgent.onEvent(activity, "ModifyAnswertoAttendEvent");
        }
        if (contentEditor.getImageCount() > 9) {
            Toast.makeText(activity, "你的图片超过9张，无法发布", Toast.LENGTH_SHORT).show();
        } else if (contentEditor.getTextCount() == 0 ) {
            if (contentEditor.getImageCount() == 0) {
                Toast.makeText(activity, "请输入文字或者上传一张图片", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, "请写点文字吧", Toast.LENGTH_SHORT).show();
            }
        } else if (!NetworkUtils.isNetworkConnected(activity)) {
            Toast.makeText(activity, "请检查你的网络", Toast.LENGTH_SHORT).show();
        } else {
            return true;
        }
        return false;
    }

    @Override
    public boolean onBackPressedSupport() {
        if (contentChanged) {
            showDiscardConfirmDialog();
            // Returning true consumes the back press while the discard dialog is shown.
            return true;
        } else {
            deleteTempFiles();
            return super.onBackPressedSupport();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

	@Override
	protected void showImagePicker(int requestCode) {
        // Blocks opening the picker at 20 or more images, a higher limit than the 9-image limit
        // validateInput applies at publish time.
        if (contentEditor.getImageCount() >= 20) {
            Toast.makeText(activity, "你的图片超过20张，无法发起", Toast.LENGTH_SHORT).show();
        } else {
            super.showImagePicker(requestCode);
        }
	}
}
