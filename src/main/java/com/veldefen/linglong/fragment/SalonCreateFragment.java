/*
 * Editor screen for creating or editing a salon topic. A topic has a title, an optional cover
 * picture, a rich body, a list of rules, a chat-or-ask type and a required label. The screen
 * starts empty and asks the server for the draft count, or it is filled from a SalonDraft passed
 * in the arguments. A shared contentChanged flag is set by text watchers, pickers, radio and label
 * changes and onEditorReady; it decides whether leaving the screen offers a save-as-draft dialog.
 * Saving fills a LocalSalonDraft and posts DraftTimeSyncTask; publishing fills, validates and
 * hands a SalonInfoNative map, body contents and upload items to ContentPublisher, whose listener
 * broadcasts, deletes the draft and navigates.
 */
package com.veldefen.linglong.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.SalonDraftApi;
import com.veldefen.linglong.api.UmenApi;
import com.veldefen.linglong.api.protocal.Request;
import com.veldefen.linglong.dao.LocalSalonDraft;
import com.veldefen.linglong.task.DraftTimeSyncTask;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.Content;
import com.veldefen.linglong.model.Label;
import com.veldefen.linglong.model.SalonDraft;
import com.veldefen.linglong.model.SalonInfoNative;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.AppUtils2;
import com.veldefen.linglong.utils.BitmapUtils;
import com.veldefen.linglong.utils.ContentPublisher;
import com.veldefen.linglong.utils.FileCleaner;
import com.veldefen.linglong.utils.KeyboardUtils;
import com.veldefen.linglong.utils.KeyboardVisibilityHelper;
import com.veldefen.linglong.utils.PrefsStore;
import com.veldefen.linglong.utils.SoftInputAdjuster;
import com.veldefen.linglong.utils.ToastUtils;
import com.veldefen.linglong.utils.UserLogManager;
import com.veldefen.linglong.widget.ContentEditor;
import com.veldefen.linglong.widget.SalonRulesLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import com.veldefen.linglong.utils.NetworkUtils;
import com.veldefen.linglong.utils.StringUtils;

public class SalonCreateFragment extends ContentEditFragment implements View.OnClickListener, AdapterView.OnItemClickListener{

    /**
     * Type codes shared with SalonDraft.getType() and sent as a string in the publish map;
     * QUESTION_ME also selects hints 2 and 3.
     */
    public static final int  QUESTION_ME = 0;
    /**
     * Default type for salonType, paired with hints 0 and 1.
     */
    public static final int  CHAT_TOGETHER =1;
    /**
     * Exact title value that, passed as EXTRA_SALON_TITLE, puts the page in edit mode; any other
     * title leaves it in create mode.
     */
    public static final String SALON_TITLE_EDIT = "编辑话题";
    public static final String EXTRA_SALON_TITLE = "EXTRA_SALON_TITLE";

    private static final String TAG = SalonCreateFragment.class.getSimpleName();
    /**
     * Prefix and suffix around the draft count shown in the draft entry, built in
     * draftCountCallback.
     */
    private static final String DRAFT_COUNT_INFO = "你草稿箱中还有";
    private static final String DRAFT_BONDS = "条话题";
    public static final String EXTRA_SALON_DRAFT = "extra_salon_draft";
    public static final String ACTION_SALON_CREATE_UPDATE = "ACTION_SALON_CREATE_UPDATE";
    public static final String ACTION_NEW_SALON_PUBLISH = "ACTION_NEW_SALON_PUBLISH";
    /**
     * Two hint pairs for the rules layout: indices 0 and 1 for chat topics, 2 and 3 for ask-me
     * topics.
     */
    public static final String[] HINTS={"告诉大家你希望聊什么？",
            "还可以再聊一些什么吗？",
            "你想让大家问你什么问题？",
            "还想让大家问更多问题吗？"
    };
    private ImageView addCoverButton;
    private ImageView deleteCoverButton;
    private ImageView changeCoverButton;
    private ImageView deleteDraftButton;

    private ImageView coverImage;
    private View addPictureButton;
    private View draftCountLayout;

    /**
     * Starts as CHAT_TOGETHER and changes only through the radio group or a loaded draft whose
     * type is QUESTION_ME.
     */
    private int salonType = CHAT_TOGETHER;
    /**
     * Chooses ContentPublisher's update action over the new action, and after success chooses pop
     * over the share page.
     */
    private boolean isEditMode;

    private EditText defaultEditor;
    private EditText titleEditor;
    private TextView draftCountText;
    private RadioButton chatRadio;
    private RadioButton askRadio;
    private SalonRulesLayout rulesLayout;
    private RadioGroup typeRadioGroup;
    /**
     * True while a cover is shown; the cover's path or URI string is then kept in coverImage's tag
     * and read back by fillDraft, validateInput and publish.
     */
    private boolean hasCover = false;

    /**
     * Reused buffer for the body when building a local draft; cleared before each fill so contents
     * from earlier saves are not repeated.
     */
    private ArrayList<Content> contentItems = new ArrayList<>();

    @Override
    public int getLayoutId() {
        return R.layout.activity_salon_creator_new;
    }

    /**
     * Body editor callbacks: any text edit marks the page changed, and focusing the body shows the
     * add-picture button that title and rules touches hide.
     */
    private ContentEditor.ContentCallback contentEditorListener = new ContentEditor.ContentCallback() {

        @Override
        public void onTextEdited() {
            contentChanged = true;
        }

        @Override
        public void onEditorFocused() {
            addPictureButton.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Draft passed in the arguments; null for a brand new topic, in which case draft id -1 is sent
     * and the draft count entry is loaded.
     */
    private SalonDraft draft;
    /**
     * Created lazily by fillDraft and reused on later fills, so every save or publish from this
     * page updates the same local entity.
     */
    private LocalSalonDraft draftEntity;
    /** Set once the page is saved as a draft: its local pictures must stay until the draft upload sends them. */
    private boolean draftSaved;


    /**
     * Finds views, then wires the label popup, listeners and title bar before loadArguments fills
     * fields from a draft. Listeners are attached first, so filling the fields fires the watchers.
     * The last line therefore clears contentChanged, so the filled-in values do not count as user
     * edits.
     */
    @Override
    public void initView(View view) {
        UserLogManager.getInstance().recordWithView("salon_create", null, "首页");
        draftCountLayout = view.findViewById(R.id.rl_draft);
        draftCountText = (TextView) view.findViewById(R.id.tv_draft_count);
        deleteDraftButton = (ImageView) view.findViewById(R.id.iv_delete_draft);
        addPictureButton = view.findViewById(R.id.salon_create_content_add_pic);
        contentEditor = (ContentEditor) view.findViewById(R.id.salon_content_editor);
        titleEditor = (EditText) view.findViewById(R.id.salon_create_title_editor);
        addCoverButton = (ImageView) view.findViewById(R.id.salon_create_add_cover_img);
        deleteCoverButton = (ImageView) view.findViewById(R.id.salon_create_delete_cover_img);
        changeCoverButton = (ImageView) view.findViewById(R.id.salon_create_change_cover_img);
        coverImage = (ImageView) view.findViewById(R.id.salon_create_salon_bg_img);
        labelText = (TextView) view.findViewById(R.id.tv_label);
        labelLayout = view.findViewById(R.id.ll_label);
        labelAnchor = view.findViewById(R.id.v_label);
        ScrollView scrollView = (ScrollView) view.findViewById(R.id.scroll_view);
        // Starts the form at its top.
        scrollView.smoothScrollTo(0,0);
        defaultEditor = (EditText) view.findViewById(R.id.default_editor);
        bottomControls = view.findViewById(R.id.bottom_controls);
        typeRadioGroup = (RadioGroup) view.findViewById(R.id.rg_check);
        chatRadio = (RadioButton) view.findViewById(R.id.rb_chat);
        askRadio = (RadioButton) view.findViewById(R.id.rb_ask);
        rulesLayout = (SalonRulesLayout) view.findViewById(R.id.srl_rules);
        rulesLayout.setHintText(HINTS[0], HINTS[1]);
        initLabelPopup();
        initListeners();
        initTitleBar();
        loadArguments();
        showEditGuide();
        contentChanged = false;
    }


    /**
     * Back button in the title bar: sends three analytics events, refreshes contentChanged through
     * onEditorReady, then either asks about saving a draft or deletes temp files and leaves.
     * Unlike the system back key it does not treat a non-empty title alone as a change.
     */
    private void initTitleBar() {

        ImageView titlebarLeft = (ImageView) getView().findViewById(R.id.titlebar_left_img_btn);
        titlebarLeft.setImageResource(R.drawable.login_register_title_back);
        titlebarLeft.setVisibility(View.VISIBLE);
        titlebarLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserLogManager.getInstance().recordWithView("salon_cancel", null, "沙龙发布");
                UmenApi.getUmenBuriedPointInfo(PrefsStore.getString(LinglongApplication.getInstance(), "uuid", ""), "LSTakePartDetailViewController", "CancelWriteQuestiontoAttendEvent", String.valueOf(v.getId()), "0");
                UmenApi.getUmenBuriedPointInfo(PrefsStore.getString(LinglongApplication.getInstance(), "uuid", ""), "LSTakePartDetailViewController", "CancelModifyAnswertoAttendEvent", String.valueOf(v.getId()), "0");
                UmenApi.getUmenBuriedPointInfo(PrefsStore.getString(LinglongApplication.getInstance(), "uuid", ""), "LSTakePartDetailViewController", "CancelWriteAnswerEvent", String.valueOf(v.getId()), "0");
                onEditorReady(v);
                if(contentChanged){
                    showDiscardConfirmDialog();
                }else {
                    deleteTempFiles();
                    pop();
                }

            }
        });
    }

    /**
     * Wires every click target to onClick and sets up the watchers and listeners that show or hide
     * the add-picture button, the bottom toolbar and the hints, and set contentChanged.
     */
    private void initListeners() {
        addPictureButton.setOnClickListener(this);
        getView().findViewById(R.id.salon_create_btn_close).setOnClickListener(this);

        titleEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Consumes only key events for Enter, so a hardware Enter does not reach the
                // title; IME actions with a null event fall through to the default handling.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    return true;
                }
                return false;
            }
        });
        addCoverButton.setOnClickListener(this);
        deleteCoverButton.setOnClickListener(this);
        changeCoverButton.setOnClickListener(this);
        draftCountLayout.setOnClickListener(this);
        deleteDraftButton.setOnClickListener(this);
        // Touching the body's default editor shows the add-picture button; returning false leaves
        // the touch to the editor so it still gets focus and the cursor.
        defaultEditor.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    addPictureButton.setVisibility(View.VISIBLE);
                }
                return false;
            }
        });

        // The content editor watches the default editor's text and reports edits through the
        // callback above.
        contentEditor.setChildTextWatcher(defaultEditor);
        contentEditor.setContentCallback(contentEditorListener);
        if (titleEditor.hasFocus()) {
            titleEditor.clearFocus();
        }
        // Touches in the rules area hide the add-picture button, as title touches do below, since
        // pictures only go into the body.
        rulesLayout.setOnclicked(new SalonRulesLayout.OnRuleTouchListener() {
            @Override
            public void onRuleTouch(MotionEvent event) {
                addPictureButton.setVisibility(View.GONE);
            }
        });

        titleEditor.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    addPictureButton.setVisibility(View.GONE);
                }
                return false;
            }
        });
        // Any title change marks the page changed, including text set from a draft, which
        // loadArguments and initView reset afterwards.
        titleEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Warns on every change once the trimmed title reaches 25 characters; for example,
                // exactly 25 characters shows the toast but still passes validateInput, which
                // rejects only more than 25 untrimmed characters.
                if (s.toString().trim().length() >= 25) {
                    ToastUtils.showShort("标题最多允许25个字");
                }
                contentChanged = true;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        final RelativeLayout rootLayout = (RelativeLayout) getView().findViewById(R.id.rl_root);
        // Keyboard visibility changes drive the bottom toolbar; the location and screen size read
        // here are only logged.
        KeyboardUtils.observeKeyboard(activity, new KeyboardUtils.KeyboardChangeListener() {
            @Override
            public void onKeyboardChanged(int softKeybardHeight, boolean visible) {
                int[] location = new int[2];
                rootLayout.getLocationOnScreen(location);
                int top = location[1];
                AppUtils.logDebug("fuck", "top==" + top);
                AppUtils.logDebug("fuck", "softKeybardHeight == " + softKeybardHeight + "    visible == " + visible);
                AppUtils2.getScreenSize(activity);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rootLayout.getLayoutParams();

                // the bottom toolbar is only shown while the soft keyboard is up
                if (visible) {
                    bottomControls.setVisibility(View.VISIBLE);
                }else {
                    bottomControls.setVisibility(View.GONE);
                }

            }
        });

        // Switching the type marks the page changed and swaps both the rules hints and hint text
        // to the matching pair from HINTS.
        typeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                SalonCreateFragment.this.contentChanged = true;
                switch (id) {
                    case R.id.rb_chat:
                        salonType = CHAT_TOGETHER;
                        rulesLayout.setHint(HINTS[0], HINTS[1]);
                        rulesLayout.setHintText(HINTS[0],HINTS[1]);
                        break;
                    case R.id.rb_ask:
                        salonType = QUESTION_ME;
                        rulesLayout.setHint(HINTS[2], HINTS[3]);
                        rulesLayout.setHintText(HINTS[2],HINTS[3]);
                        break;
                    default:
                        break;
                }
            }
        });
        getView().findViewById(R.id.ll_add_rules).setOnClickListener(SalonCreateFragment.this);
        labelText.setOnClickListener(this);
        labelLayout.setOnClickListener(this);
        getView().findViewById(R.id.tv_save_draft).setOnClickListener(this);
        getView().findViewById(R.id.tv_submit).setOnClickListener(this);
    }

    /**
     * Builds the label popup once: a grid over the application's labels, 168 dp wide, with a
     * transparent background; picks go to onItemClick.
     */
    private void initLabelPopup(){
        View contentView = activity.getLayoutInflater().inflate(R.layout.salon_create_label_popup, null);
        GridView gridView = (GridView) contentView.findViewById(R.id.label_grid);
        LabelAdapter labelAdapter = new LabelAdapter();
        gridView.setAdapter(labelAdapter);
        gridView.setOnItemClickListener(this);
        labelPopup = new PopupWindow(contentView, AppUtils2.dpToPx(activity, 168), ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable is set on the PopupWindow, here a fully transparent one, so the
        // rounded content layout shows through.
        labelPopup.setBackgroundDrawable(new ColorDrawable(0));
    }

    /**
     * The result arrives in draftCountCallback, which fills or hides the draft entry.
     */
    private void loadDraftCount() {
        SalonDraftApi.getCount(draftCountCallback);
    }

    /**
     * Shows the cover guide overlay only for a new topic. The preference flag is written only when
     * the guide itself is tapped, so the guide reappears on each new topic until then.
     */
    private void showEditGuide() {
        if (draft == null) {
            boolean shown = PrefsStore.getBoolean("pref_has_guide_salon_edit_cover_shown", false);
            final View guideView = getView().findViewById(R.id.guide_view_salon_editor);
            if (shown) {
                guideView.setVisibility(View.GONE);
            } else {
                guideView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PrefsStore.putBoolean("pref_has_guide_salon_edit_cover_shown", true);
                        guideView.setVisibility(View.GONE);
                    }
                });
                guideView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reads edit mode and the draft from the arguments and copies the draft into the views. The
     * copied values become the baselines that onEditorReady compares against. With no draft, it
     * requests the draft count instead.
     */
    private void loadArguments() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            String VIEW_TITLE = arguments.getString(EXTRA_SALON_TITLE);
            if (!TextUtils.isEmpty(VIEW_TITLE)) {
                if (VIEW_TITLE.equals(SALON_TITLE_EDIT)) {
                    isEditMode = true;
                }
            }
            draft = (SalonDraft) arguments.getSerializable(EXTRA_SALON_DRAFT);
        }
        // A loaded draft hides the draft entry, because the user is already editing one.
        if (draft != null) {
            // Baseline for onEditorReady; for a new topic it stays the empty string.
            originalContent = draft.getContent();
            hideDraftEntry();
            String cover = draft.getImg();
            // A blank or null cover string leaves the add-cover button shown and hasCover false.
            if (cover != null && !TextUtils.isEmpty(cover.trim())) {
                // Strings starting with "file" are local pictures and load as they are; any other
                // string is a server path and gets the image base URL prefixed. The tag keeps the
                // unprefixed string, so validateInput does not re-upload a server cover.
                if (cover.startsWith("file")) {
                    com.bumptech.glide.Glide.with(this)
                            .load(cover)
                            .placeholder(R.drawable.shape_ccc_bg)
                            .centerCrop()
                            .into(coverImage);
                } else {
                    com.bumptech.glide.Glide.with(this)
                            .load(AppUtils.getImageBaseUrl() + cover)
                            .placeholder(R.drawable.shape_ccc_bg)
                            .centerCrop()
                            .into(coverImage);
                }

                coverImage.setTag(cover);
                hasCover = true;
                addCoverButton.setVisibility(View.GONE);
                deleteCoverButton.setVisibility(View.VISIBLE);
                changeCoverButton.setVisibility(View.VISIBLE);
            }
            titleEditor.setText(draft.getTitle());

            contentEditor.setContent(draft.getContent());
            if (draft.getType() == QUESTION_ME) {
                salonType = QUESTION_ME;
                askRadio.setChecked(true);
            }
            // Rules are stored as a JSON array of strings; that exact string becomes
            // originalRules, the baseline onEditorReady compares regenerated JSON against.
            if (!StringUtils.isBlank(draft.getRules())) {
                originalRules = draft.getRules();
                com.google.gson.Gson gson = new com.google.gson.Gson();
                List<String> rules = gson.fromJson(originalRules, new com.google.gson.reflect.TypeToken<List<String>>() {
                }.getType());
                rulesLayout.setData(rules);
            }
            // Looks the draft's label up in the application's label list. If the last label is
            // reached with no match, the label is reset to -1 and the picker is shown again. With
            // an empty list, the draft's id is kept but nothing is displayed.
            labelId = draft.getLabel_id();
            List<Label> labels = LinglongApplication.getInstance().getLabels();
            for (int i = 0; i < labels.size(); i++) {
                Label label = labels.get(i);
                if (label.getId() == labelId) {
                    labelText.setText(label.getName());
                    labelText.setVisibility(View.VISIBLE);
                    labelLayout.setVisibility(View.GONE);
                    break;
                }
                if (i == labels.size() - 1){
                    labelId = -1;
                    labelText.setVisibility(View.GONE);
                    labelLayout.setVisibility(View.VISIBLE);
                }
            }
            // Filling title, body, radio and rules fired the change listeners; this makes a
            // just-opened draft count as unchanged.
            contentChanged = false;
        }else {
            loadDraftCount();
        }
    }

    /**
     * Routes every click registered in initListeners; the superclass sees each click first.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.salon_create_btn_close:
                InputMethodManager imm=(InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imm!=null) {
                    imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
                }
                break;
            // Adding or changing a cover both prepare a fresh timestamped temp file in the app
            // image directory for a camera capture and use request 1000, the only code this
            // class's onActivityResult handles. A body picture uses 1001.
            case R.id.salon_create_add_cover_img:
                tempImageUri = Uri.fromFile(new File(BitmapUtils.getAppImageDirectory(), "linglongtemp" + new Date().getTime() + ".jpg"));
                showImagePicker(1000);
                break;

            case R.id.salon_create_change_cover_img:
                tempImageUri = Uri.fromFile(new File(BitmapUtils.getAppImageDirectory(), "linglongtemp" + new Date().getTime() + ".jpg"));
                showImagePicker(1000);
                break;
            case R.id.salon_create_content_add_pic:
                tempImageUri = Uri.fromFile(new File(BitmapUtils.getAppImageDirectory(), "linglongtemp" + new Date().getTime() + ".jpg"));
                showImagePicker(1001);
                break;
            case R.id.salon_create_delete_cover_img:
                confirmDeleteCover();
                break;
            case R.id.iv_delete_draft:
                hideDraftEntry();
                break;
            case R.id.rl_draft:
                openDraftPage(v);
                break;
            case R.id.ll_add_rules:
                openRules();
                break;
            case R.id.tv_label:
                showLabelPopup(labelAnchor);
                break;
            case R.id.ll_label:
                showLabelPopup(labelAnchor);
                break;
            case R.id.tv_save_draft:
                saveDraft();
                break;
            case R.id.tv_submit:
                publish();
                break;
        }

    }

    /**
     * Saves without validateInput, so a draft can be kept with an empty title, no body or no
     * label.
     */
    private void saveDraft() {
        fillDraft();
        draftSaved = true;
        // The handler runs the task on a later pass of its looper, which is after pop below
        // has been called. The entity must be fully filled before it is posted.
        draftHandler.post(new DraftTimeSyncTask(activity, true, draftEntity));
        pop();
    }

    private void openRules() {
        rulesLayout.validateRules(null);
    }

    private void openDraftPage(View v) {

        UmenApi.getUmenBuriedPointInfo(PrefsStore.getString(LinglongApplication.getInstance(), "duiuuid", ""), "LSMineViewController", "GoToDraftPage", String.valueOf(v.getId()), "0");
        DraftListFragment fragment=new DraftListFragment();
        navigateTo(fragment);
    }

    private void hideDraftEntry() {
        draftCountLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onPublish(View button) {
    }

    /**
     * Records the edit or write analytics event, then checks the fields in order, stopping at the
     * first failure with a toast. The order is: title present, title at most 25 characters, body
     * text present, body at most 50000, at most 20 images, label chosen, network connected. Before
     * the label check it resets the upload and content lists and queues the cover for upload.
     */
    private boolean validateInput() {
        // A non-zero salon id means an already published topic is being edited.
        if (draft != null && draft.getSalonId() != 0) {
            com.umeng.analytics.MobclickAgent.onEvent(activity, "EditSalonEvent");
        } else {
            com.umeng.analytics.MobclickAgent.onEvent(activity, "WriteSalonEvent");
        }

        String title = titleEditor.getText().toString();
        if (TextUtils.isEmpty(title)) {
            Toast.makeText(activity, "请输入标题", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (title.length() > 25) {
            Toast.makeText(activity, "标题最多允许25个字", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (contentEditor.getTextCount() == 0) {
            Toast.makeText(activity, "请输入内容", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (contentEditor.getTextCount() > 50000) {
            Toast.makeText(activity, "内容过长", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (contentEditor.getImageCount() > 20) {
            Toast.makeText(activity, "你的图片超过20张，无法发起", Toast.LENGTH_SHORT).show();
            return false;
        }
        // Both lists are shared with the superclass and publish; they are cleared here so that
        // publish's collectContents starts from only the cover item.
        pendingItems.clear(); //需要上传的照片
        contents.clear(); //image／text混合
        if (hasCover) {
            String coverUri = (String) coverImage.getTag();
            if (Uri.parse(coverUri).isAbsolute()) {
                ContentPublisher.UploadItem coverItem = new ContentPublisher.UploadItem();
                coverItem.localPath = coverUri;
                coverItem.imageType = ContentPublisher.ImageType.TYPE_COVER;
                // Queued first, so the body pictures collected later in publish follow the cover.
                pendingItems.add(0, coverItem);
            }
        }
        if (labelId == -1) {
            Toast.makeText(activity, "请选择一个话题标签", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!NetworkUtils.isNetworkConnected(activity)) {
            Toast.makeText(activity, "请检查你的网络", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Every result goes to the superclass first; here only a successful cover pick or capture,
     * request 1000, is handled.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            handleImageResult(data);
            contentChanged = true;
        }
    }

    /**
     * Resolves the picked or captured picture, decodes it scaled to editorWidth and saves a copy
     * under a name built from its size. The copy's file URI becomes the cover tag, so
     * validateInput sees an absolute URI and uploads it.
     */
    private void handleImageResult(Intent data) {
        Uri resultUri = null;
        // A gallery pick returns its URI in the intent; a camera capture wrote to tempImageUri,
        // prepared in onClick, and may return no data.
        if (data != null && data.getData() != null) {
            resultUri = data.getData();
        }else {
            resultUri = tempImageUri;
        }
        Bitmap bitmap = null;
        try {
            if (resultUri != null) {
                bitmap = BitmapUtils.decodeSampledUri(activity, resultUri, editorWidth);
            }else {
                // Reached only when there is neither a returned URI nor a temp URI: the small
                // bitmap in the "data" extra is used.
                Bundle extras = data.getExtras();
                bitmap = (Bitmap) extras.get("data");
            }

            if (bitmap != null) {
                File resultFile = AppUtils.createImageFile(BitmapUtils.createImageFileName(bitmap.getWidth(), bitmap.getHeight()));
                AppUtils.saveBitmap(bitmap, resultFile);
                // Recorded in tempFilePaths so the temp files are removed when the page is
                // discarded.
                tempFilePaths.add(resultFile != null ? resultFile.getPath() : null);
                resultUri = Uri.fromFile(resultFile);
            }
        } catch (Exception e) {
            // On any decode or save failure, both are cleared, so the failure toast below is shown
            // and the old cover stays.
            resultUri = null;
            bitmap = null;
            e.printStackTrace();
        }
        if (bitmap != null) {
            coverImage.setImageBitmap(bitmap);
            coverImage.setTag(resultUri != null ? resultUri.toString() : null);
            AppUtils.logDebug(TAG, "cover url = " + resultUri);
            addCoverButton.setVisibility(View.GONE);
            deleteCoverButton.setVisibility(View.VISIBLE);
            changeCoverButton.setVisibility(View.VISIBLE);
            hasCover = true;
            contentChanged = true;
        } else {
            Toast.makeText(activity, "获取图片失败", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Asks before removing the cover. Confirming clears the tag and hasCover, restores the default
     * background and add button, and marks the page changed; cancelling does nothing.
     */
    private void confirmDeleteCover() {
        new AlertDialog.Builder(activity)
                .setTitle("是否要删除图片？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        coverImage.setTag(null);
                        coverImage.setImageResource(R.drawable.tag_header_bg);
                        addCoverButton.setVisibility(View.VISIBLE);
                        deleteCoverButton.setVisibility(View.GONE);
                        changeCoverButton.setVisibility(View.GONE);
                        hasCover = false;
                        contentChanged = true;
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }


    /**
     * @return boolean
     * 返回键主要用来做草稿保存
     */
    @Override
    public boolean onBackPressedSupport() {
        // Returns true when the save dialog is shown, so the activity does not also go back;
        // otherwise it returns the superclass result after temp files are deleted.
        boolean handled = true;
        // Brings contentChanged up to date with the rules and body before choosing.
        onEditorReady(getView());
        // A non-empty title alone counts as a change here, even for an unedited draft, so backing
        // out of a loaded draft with a title always asks about saving.
        if (!TextUtils.isEmpty(titleEditor.getText().toString())) {
            contentChanged = true;
        }
        if (contentChanged) {
            showDiscardConfirmDialog();
        } else {
            deleteTempFiles();
            UserLogManager.getInstance().recordWithView("salon_cancel", null, "沙龙发布");
            handled = super.onBackPressedSupport();          //没有任何改动
        }
        return handled;
    }

    /**
     * Baselines for change detection; both stay empty for a new topic and are filled in
     * loadArguments from a draft.
     */
    private String originalRules = "";
    private String originalContent = "";

    /**
     * Only ever sets contentChanged to true. With an empty or null rules list it checks nothing.
     * Otherwise rules JSON differing from originalRules marks a change. For example, a new topic
     * with rule "a" gives ["a"], which is not "", so the page is changed. Only when the rules
     * match is the body collected and its JSON compared with originalContent.
     */
    @Override
    protected void onEditorReady(View v) {
        List<String> rules = rulesLayout.getRules();
        if (rules != null && rules.size() > 0) {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            String rulesJson = gson.toJson(rules);
            if (!originalRules.equals(rulesJson)) {
                contentChanged = true;
            } else {
                // Refills the shared lists as a side effect; validateInput clears them again
                // before publishing.
                contents.clear();
                pendingItems.clear();
                contentEditor.collectContents(contents, pendingItems);
                String contentJson = Content.contents2Json(contents);
                if (!originalContent.equals(contentJson)) {
                    contentChanged = true;
                }
            }
        }
    }

    /**
     * Save runs saveDraft, which also leaves the page; "don't save" deletes temp files and leaves.
     * Cancelling the dialog keeps the user on the page.
     */
    @Override
    protected void showDiscardConfirmDialog() {
        new AlertDialog.Builder(activity)
                .setMessage("是否保存为草稿?")
                .setCancelable(true)
                .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveDraft();
                    }
                })
                .setNegativeButton("不保存", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteTempFiles();
                        pop();
                    }
                })
                .show();
    }

    /**
     * Copies the current page into draftEntity without validating; saveDraft persists it and
     * publish uses it so deleteDraftTask has an entity to delete.
     */
    private void fillDraft() {
        contentItems.clear();
        contentEditor.collectContents(contentItems, null);
        //需要存入本地草稿
        if (draftEntity == null) {
            // A new entity gets draft id -1 when there is no draft, marking it as a new draft.
            draftEntity = new LocalSalonDraft();
            draftEntity.setDraftId(draft == null ? -1 : draft.getDraftId());
        }
        draftEntity.setTitle(titleEditor.getText().toString());
        draftEntity.setContent(Content.contents2Json(contentItems));
        // An empty string, not null, is stored when there is no cover; otherwise the tag string,
        // which is a local URI or a server path.
        draftEntity.setImg(hasCover ? (String) coverImage.getTag() : "");
        draftEntity.setLabelId(labelId);
        //需要存在，否则是新的草稿
        if (draft != null && draft.getDraftId() > 0) {
            // Re-applied on each fill, so a reused entity keeps the server draft's id.
            draftEntity.setDraftId(draft.getDraftId());
        }
        //添加rules
        List<String> rules = rulesLayout.getRules();
        // Rules are written only when the list is non-empty; otherwise the entity's rules field is
        // not touched.
        if (rules != null && rules.size() > 0) {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            String rulesJson = gson.toJson(rules);
            draftEntity.setRules(rulesJson);
        }
        draftEntity.setType(salonType);
    }

    /**
     * Fills the local draft, validates, then shows the publishing dialog. It then builds the
     * publish request from the current views and hands it to ContentPublisher, whose listener
     * finishes the flow.
     */
    private void publish() {
        fillDraft();
        boolean isValid = validateInput();
        if (isValid) {            //真正开始发布

            showPublishingDialog(activity);

            // Appends body contents and body pictures after the cover item that validateInput left
            // in pendingItems.
            contentEditor.collectContents(contents, pendingItems);

            // A topic with no draft or a zero salon id is sent only with its draft id, -1 when
            // there is no draft. An existing topic also sends its salon and creator ids.
            SalonInfoNative salonInfo = new SalonInfoNative();
            salonInfo.title = titleEditor.getText().toString();
            salonInfo.img = hasCover ? (String) coverImage.getTag() : "";
            //需要存在，否则是新的沙龙
            if (draft == null || draft.getSalonId() == 0) {
                salonInfo.draft_id = String.valueOf(draft == null ? -1 : draft.getDraftId());
            } else {
                salonInfo.id = String.valueOf(draft.getSalonId());
                salonInfo.creater_id = String.valueOf(draft.getCreaterId());
                salonInfo.draft_id = String.valueOf(draft.getDraftId());
            }


            salonInfo.mContents = contents;
            salonInfo.mImages = pendingItems;
            salonInfo.label_id = String.valueOf(labelId);
            salonInfo.type = String.valueOf(salonType);

            //添加rules
            com.google.gson.Gson gson = new com.google.gson.Gson();
            // Rules are always sent as JSON here, even when the list is empty, unlike fillDraft.
            salonInfo.rulesJson = gson.toJson(rulesLayout.getRules());

            // Update versus new is chosen by isEditMode alone, while the id fields above follow
            // the draft's salon id.
            ContentPublisher publisher = new ContentPublisher(
                    ContentPublisher.PublishDestination.DESTINATION_PUBLISH,
                    ContentPublisher.PublishType.TYPE_SALON,
                    isEditMode ?
                            ContentPublisher.PublishAction.ACTION_UPDATE :
                            ContentPublisher.PublishAction.ACTION_NEW);
            if (draft != null && draft.getSalonId() != 0) {
                salonInfo.id = draft.getSalonId() + "";
            }

            publisher.setListener(publishCallback);
            publisher.publish(salonInfo.getMap(), salonInfo.mContents, salonInfo.mImages);

        }
    }

    /**
     * Does nothing for a null token.
     */
    protected void hideKeyboard(IBinder binder) {
        if (binder != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(binder, 0);
        }
    }

    @Override
    public void onRequestSuccess(Request request) {
    }

    /**
     * Blocks any pick once the body already has 20 images, covers included. validateInput's limit
     * is more than 20, so 20 passes but the 21st cannot be added.
     */
    @Override
    protected void showImagePicker(int selectRequest) {
        if (contentEditor.getImageCount() >= 20) {
            Toast.makeText(activity, "你的图片超过20张，无法发起", Toast.LENGTH_SHORT).show();
        } else {
            super.showImagePicker(selectRequest);
        }
    }

    /**
     * Fills or hides the draft entry from the server count; results are ignored when no account is
     * valid.
     */
    public IResponseCallback<Integer> draftCountCallback = new IResponseCallback<Integer>() {
        @Override
        public void onSuccess(Integer count) {
            if (!Account.hasValidAccount()) {
                return;
            }
            if (count > 0) {
                // Counts above 99 are shown as "N"; for example, 5 shows the prefix, 5, then the
                // suffix, while 150 shows the prefix, N, then the suffix.
                draftCountText.setText(DRAFT_COUNT_INFO + (count > 99 ? "N" : count) + DRAFT_BONDS);
                draftCountLayout.setVisibility(View.VISIBLE);
            } else {
                draftCountLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public void onError(String errorMessage, int errorCode) {
            draftCountLayout.setVisibility(View.GONE);
        }
    };

    /**
     * Created with the fragment, so posted tasks run on that thread's looper, after the current
     * click or callback returns.
     */
    private Handler draftHandler = new Handler();

    /**
     * Removes the local draft row through the DAO after a publish succeeds; a null entity is
     * skipped and errors are only printed.
     */
    private Runnable deleteDraftTask = new Runnable() {
        @Override
        public void run() {

            if (SalonCreateFragment.this.draftEntity != null) {
                try {
                    LinglongApplication.getInstance().getDaoSession().getLocalSalonDraftDao().delete(draftEntity);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Finishes a publish: on success it informs other screens, deletes the draft remotely and
     * locally, and navigates; on error it reports the failure and keeps the page.
     */
    private ContentPublisher.PublishListener publishCallback = new ContentPublisher.PublishListener() {
        @Override
        public void onPublishSuccess(String objectId) {

            dismissPublishingDialog();

            HashMap<String, String> args = new HashMap<String, String>();
            args.put("salon_id", objectId);
            UserLogManager.getInstance().recordWithView("salon_submit", args, "沙龙发布");

            // Three local broadcasts: topic created or updated, draft count changed and new topic
            // published; listeners elsewhere refresh from them.
            Intent intentFalg = new Intent(ACTION_SALON_CREATE_UPDATE);
            android.support.v4.content.LocalBroadcastManager localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(LinglongApplication.getInstance());
            localBroadcastManager.sendBroadcast(intentFalg);

            //更新草稿数量
            Intent DRAFT_COUNT_CHANGE_BROADCAST = new Intent("ACTION_UPDATE_DRAFT_COUNT");
            localBroadcastManager.sendBroadcast(DRAFT_COUNT_CHANGE_BROADCAST);

            Intent NEW_PUBLISH_BROADCAST = new Intent(ACTION_NEW_SALON_PUBLISH);
            localBroadcastManager.sendBroadcast(NEW_PUBLISH_BROADCAST);

            SalonCreateFragment.this.setFragmentResult(Activity.RESULT_OK, null);
            //草稿删除
            SalonDraftApi.delete(String.valueOf(draft == null ? -1 : draft.getDraftId()), null);
            draftHandler.post(deleteDraftTask);

            // A new topic replaces this page with the share page, passing the new salon id; an
            // edit broadcasts a detail refresh and pops back.
            if (!isEditMode) {
                Toast.makeText(LinglongApplication.getInstance(), "发布成功", Toast.LENGTH_SHORT).show();
                ShareSuccessFragment shareFragment = new ShareSuccessFragment();
                Bundle bundle = new Bundle();
                bundle.putString("KEY_SALON_ID", objectId);
                shareFragment.setArguments(bundle);
                startWithPop(shareFragment);
            } else {
                ToastUtils.showShort("修改成功");

                //更新话题详情
                Intent intent2 = new Intent("RECEIVER_UPDATE_SALON");
                localBroadcastManager.sendBroadcast(intent2);
                pop();
            }
        }

        @Override
        public void onUploadProgress() {

        }

        // Closes the progress dialog and keeps the page so the user can retry.
        @Override
        public void onPublishError(String errorMessage, int errorCode) {
            dismissPublishingDialog();

            // Error code -10002 logs the user out and hides the keyboard; any other error shows
            // the server message, or a default when it is null.
            if (errorCode == -10002) {
                ToastUtils.showShort("请重新登录");
                AppUtils.logout(activity);
                InputMethodManager imm=(InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imm!=null){
                    imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
                }
            } else {
                ToastUtils.showShort(errorMessage == null ? "发布失败" : errorMessage);
            }
        }

    };
    private PopupWindow labelPopup;
    private TextView labelText;
    /**
     * -1 means no label chosen, which validateInput rejects; it is set from a draft or from the
     * popup.
     */
    private int labelId = -1;
    private View labelLayout;
    /**
     * View the label popup is centred under, whichever of the two label views was tapped.
     */
    private View labelAnchor;
    /**
     * Bottom toolbar, shown only while the keyboard is visible.
     */
    private View bottomControls;

    /**
     * Closes the popup and applies the picked label. Picking the label already chosen changes
     * nothing and does not mark the page changed.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        labelPopup.dismiss();
        Label label = (Label) parent.getAdapter().getItem(position);
        if (label.getId() != labelId){
            labelId = label.getId();
            labelText.setText(label.getName());
            labelText.setVisibility(View.VISIBLE);
            labelLayout.setVisibility(View.GONE);
            contentChanged = true;
        }
    }

    private SoftInputAdjuster jobHandle;
    private KeyboardVisibilityHelper threadTracker;

    /**
     * Grid adapter over the application's label list, read once at construction; each cell is a
     * centred 16 sp text view with 4 dp padding.
     */
    private class LabelAdapter extends BaseAdapter {
        private List<Label> labels;
        private final int itemPadding;

        public LabelAdapter() {
            itemPadding = AppUtils2.dpToPx(activity, 4);
            labels = LinglongApplication.getInstance().getLabels();
        }

        @Override
        public int getCount() {
            return labels.size();
        }

        @Override
        public Object getItem(int position) {
            return labels.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids; onItemClick reads the Label object, not this id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell is reused as it is and only gets new text; styling is applied only
            // when a new view is created.
            TextView textView = (TextView) convertView;
            if (convertView == null){
                textView = new TextView(activity);
                textView.setTextSize(16);
                textView.setGravity(Gravity.CENTER);
                textView.setTextColor(getResources().getColor(R.color.linglong_vi_color));
                textView.setPadding(itemPadding,itemPadding,itemPadding,itemPadding);
            }
            textView.setText(labels.get(position).getName());
            return textView;
        }
    }

    /**
     * Opens the label popup as a focusable dropdown 8 dp below the anchor, centred horizontally on
     * it. The x offset is half the anchor width minus half the popup width; for example, a 400 px
     * anchor and a 504 px popup give 200 - 252 = -52 px.
     */
    private void showLabelPopup(View anchor){
        labelPopup.setFocusable(true);
        labelPopup.setOutsideTouchable(false);
        int anchorWidth = labelAnchor.getWidth();
        int popupWidth = labelPopup.getWidth();

        labelPopup.showAsDropDown(anchor, anchorWidth / 2 - popupWidth / 2, AppUtils2.dpToPx(activity, 8));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        releaseResources();
    }
    /**
     * Releases each helper only if it was set.
     */
    private void releaseResources(){
        if (jobHandle != null) {
            jobHandle.detach();
        }

        if (threadTracker != null) {
            threadTracker.unregister();
        }
    }
    /**
     * Passes the whole app image directory to FileCleaner, not only this page's temp files.
     */
    private void clearImageCache() {
        FileCleaner.clean(BitmapUtils.getAppImageDirectory());
    }

    /**
     * The image directory is cleaned when the fragment is destroyed, after any publish or discard
     * has left the page.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs when the salon was published or discarded; a saved draft's pictures wait for its upload.
        if (!draftSaved) {
            clearImageCache();
        }
    }

}
