/*
 * Builds and edits a post made of text and images inside one vertical layout. setContent parses a
 * JSON list into text fields and image views, and insertImage splits the focused text field around
 * a new image. collectContents walks the children in order to turn them back into Content items
 * and upload items. One shared TextWatcher enforces a total length limit over all text fields and
 * keeps the hint current. focusedView, set by each text field's focus listener, tells insertImage
 * where to split, and tapping an image offers to delete it and merges the text fields on either
 * side.
 */
package com.veldefen.linglong.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.LinglongConstants;
import com.veldefen.linglong.R;
import com.veldefen.linglong.model.Content;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.AppUtils2;
import com.veldefen.linglong.utils.ContentPublisher;
import com.veldefen.linglong.utils.ToastUtils;
import com.veldefen.linglong.utils.UserLogManager;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * Vertical stack that keeps text fields and images alternating. Images only ever sit between two
 * text fields, and the last child is a text field. Image deletion depends on that order.
 */
public class ContentEditor extends LinearLayout implements View.OnClickListener {
    private static final String TAG = ContentEditor.class.getSimpleName();
    private static final int TEXT_COLOR = Color.parseColor("#333333");
    private static final int TEXT_HINT_COLOR = Color.parseColor("#4D333333");
    /**
     * Set from 6 dp in init and used as the top and bottom padding of every text field; being
     * static, it holds the value from the last editor constructed.
     */
    private static int verticalPadding;
    /**
     * Shown only while the editor holds a single child; read from the styled attribute in the
     * three-argument constructor and empty otherwise.
     */
    private String hint = "";

    /**
     * Last text field that gained focus; insertImage splits this field, and appends instead when
     * it is null or no longer a child.
     */
    private View focusedView;
    /**
     * Incremented for each added image and decremented for each deletion; only setContent resets
     * it to zero.
     */
    private int imageCount;
    private ContentCallback contentCallback;

    /**
     * Receives focus notifications from taps and text-field focus, and an onTextEdited call after
     * every change in any watched field, including changes made by code.
     */
    public interface ContentCallback {
        void onEditorFocused();
        void onTextEdited();
    }

    public ContentEditor(Context context) {
        super(context);
        init();
    }

    public ContentEditor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ContentEditor, defStyle, 0);
        // Index 0 is the first attribute of the ContentEditor styleable; getString returns null
        // when it is not set.
        hint = a.getString(0);
        a.recycle();

        init();
    }

    public ContentEditor(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init();
    }

    private void init() {
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSEventTrace.onClickEvent(view);
                // Tapping empty space puts the cursor at the end of the last child. Nothing happens
                // when that child is not a text field.
                View lastChild = getChildAt(getChildCount() - 1);
                if (!(lastChild instanceof EditText)) {
                    return;
                }
                EditText editText = (EditText) lastChild;
                editText.setSelection(editText.getText().length());
                editText.requestFocus();
                ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                        .toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

                if (contentCallback != null) {
                    contentCallback.onEditorFocused();
                }
            }
        });
        verticalPadding = AppUtils2.dpToPx(getContext(), 6.0F);
    }

    public void setContentCallback(ContentCallback contentCallback) {
        this.contentCallback = contentCallback;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
    }

    /**
     * 添加文本编辑区，图片只能插入在文本编辑区中
     * @param text 文本内容
     * @param index -1 表示追加在最后，否则表示插入在指定位置
     */
    private EditText addTextField(String text, int index) {
        // Index follows addView rules: -1 appends, any other value inserts there and shifts later
        // children down. Every field shares textWatcher, so edits here rerun the limit check and
        // the hint update.
        EditText editText = new EditText(getContext());
        editText.setTextSize(16);
        editText.setTextColor(TEXT_COLOR);
        editText.setLineSpacing(4, 1);
        editText.setMinLines(1);
        editText.setHintTextColor(TEXT_HINT_COLOR);
        editText.setBackgroundDrawable(null);
        editText.setText(text);
        editText.setPadding(AppUtils2.dpToPx(getContext(), 16), verticalPadding,
                AppUtils2.dpToPx(getContext(), 16), verticalPadding);
        editText.addTextChangedListener(textWatcher);
        // Records this field as focusedView so a later insertImage splits it.
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    focusedView = view;
                    if (contentCallback != null) {
                        contentCallback.onEditorFocused();
                    }
                }
            }
        });

        addView(editText, index, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Runs after addView because the hint depends on the new child count.
        updateHint();
        return editText;
    }

    /**
     * 添加图片项
     * @param tag 路径
     * @param bitmap 图片bitmap, 如果为空将尝试从本地缓存中获取或者远程加载
     * @param index -1 表示追加在最后，否则表示插入在指定位置
     */
    private void addImageField(String tag, Bitmap bitmap, int index) {
        // The image source is resolved in order: the given bitmap, then the cached file
        // IMAGE_CACHE_DIR + tag + .jpg, then a network load for relative tags or a direct load for
        // tags starting with file; an absolute tag of any other scheme with no bitmap gets
        // setImageBitmap(null).
        TiledImageVIew imageView = new TiledImageVIew(getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Clicks go to this editor's onClick, which offers to delete the image.
        imageView.setOnClickListener(this);
        imageView.setPadding(AppUtils2.dpToPx(getContext(), 16), 0, AppUtils2.dpToPx(getContext(), 16), 0);
        imageView.setAdjustViewBounds(true);
        // The tag is the image's identity: collectContents reads it back as the image path, and
        // imageLoadCallback uses it to name the cached file.
        imageView.setTag(tag);
        if (bitmap == null) {
            bitmap = NBSBitmapFactoryInstrumentation.decodeFile(LinglongConstants.IMAGE_CACHE_DIR
                    + tag + ".jpg");
        }

        // Relative tags are resolved against the image base URL; the placeholder is shown while
        // the download runs, and a failure to start it is only printed.
        if (bitmap == null && Uri.parse(tag).isRelative()) {
            imageView.setImageResource(R.drawable.default_salon_content_img);
            try {
                com.bumptech.glide.Glide.with(getContext()).load(
                        AppUtils.getImageBaseUrl() + tag + "?imageView2/2/w/750").downloadOnly(
                        new TiledImageTarget(imageView, imageLoadCallback));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (tag.startsWith("file") && bitmap == null) {
            com.bumptech.glide.Glide.with(getContext()).load(tag).downloadOnly(new TiledImageTarget(imageView, imageLoadCallback));
        } else {
            imageView.setImageBitmap(bitmap);
        }

        addView(imageView, index, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        imageCount++;
        updateHint();
    }


    /**
     * Called with the downloaded file; copies it under the cache name derived from the view's tag,
     * and does nothing when the tag is empty.
     */
    private TiledImageTarget.LoadListener imageLoadCallback = new TiledImageTarget.LoadListener() {
        @Override
        public void onFileReady(File file, TiledImageVIew imageView) {
            String dataSource = (String) imageView.getTag();
            if (!TextUtils.isEmpty(dataSource)) {
                AppUtils.saveFile(file, AppUtils.getCacheName(dataSource));
            }
        }
    };

    /**
     * 通过接口数据设置图文内容
     * @param json 接口返回的json串
     */
    public void setContent(String json) {
        // Null, empty or [] input leaves the current children untouched; anything else replaces
        // them.
        if (!TextUtils.isEmpty(json) && !"[]".equals(json)) {
            removeAllViews();
            imageCount = 0;
            // Each parsed item is read for its text and image tag; when both are set, the text
            // wins and the tag is ignored.
            List<Content> contents = (List<Content>) new com.google.gson.Gson().fromJson(json,
                    new com.google.gson.reflect.TypeToken<List<Content>>() {}.getType());

            int size = contents.size();
            Content lastContent = null;
            for (int i = 0; i < size; i++) {
                Content content = contents.get(i);
                String tag = content.getImage();
                String text = content.getText();

                // Guarantees a leading text field when the list starts without text, so an image
                // is never the first child.
                if (i == 0 && TextUtils.isEmpty(text)) {
                    addTextField(null, 0);
                }
                if (!TextUtils.isEmpty(text)) {
                    addTextField(text, -1);
                } else if (!TextUtils.isEmpty(tag) && !"0".equals(tag)) {
                    // An empty text field goes before the image when the previous item had no
                    // text, keeping images apart, and a trailing field follows an image that is
                    // the last item. Example: image A, text x, image B gives field, A, field x, B,
                    // empty field.
                    if (lastContent != null && TextUtils.isEmpty(lastContent.getText())) {
                        addTextField(null, -1);
                    }
                    addImageField(tag, null, -1);
                    if (i == size - 1) {
                        addTextField(null, -1);
                    }
                }

                lastContent = content;
            }
        }
    }

    /**
     * 收集图文内容
     * @param contents 收集内容结果存放处
     * @param uploadItems 收集内容中的图片文件
     */
    public void collectContents(List<Content> contents, List<ContentPublisher.UploadItem> uploadItems) {
        // Null contents collects nothing. Children are read in display order, so the result keeps
        // the on-screen sequence, and empty text fields are dropped.
        if (contents != null) {
            int size = getChildCount();
            for (int i = 0; i < size; i++) {
                if (getChildAt(i) instanceof EditText) {
                    String text = ((EditText) getChildAt(i)).getText().toString();
                    if (!TextUtils.isEmpty(text)) {
                        Content content = new Content();
                        content.setText(text);
                        contents.add(content);
                    }
                }
                if (getChildAt(i) instanceof ImageView) {
                    String path = (String) ((ImageView) getChildAt(i)).getTag();
                    Content content = new Content();
                    content.setImage(path);
                    contents.add(content);
                    // Only absolute tags, such as local file URIs, become upload items;
                    // contentIndex points at the image entry just added, e.g. 1 when one text item
                    // precedes it. Relative tags are passed through as paths only.
                    if (Uri.parse(path).isAbsolute() && uploadItems != null) {
                        ContentPublisher.UploadItem item = new ContentPublisher.UploadItem();
                        item.localPath = path;
                        item.imageType = ContentPublisher.ImageType.TYPE_CONTENT;
                        item.contentIndex = contents.size() - 1;
                        uploadItems.add(item);
                    }
                }
            }
        }
    }

    /**
     * 获得文字总数
     */
    public int getTextCount() {
        // Sum of character counts across all text fields, the same total that the watcher compares
        // with its limit.
        int count = 0;
        int size = getChildCount();
        for (int i = 0; i < size; i++) {
            // Every text field is counted, wherever it sits.
            if (getChildAt(i) instanceof EditText) {
                count += ((EditText) getChildAt(i)).getText().length();
            }
        }
        return count;
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Any exception here is caught and recorded through UserLogManager, so it does not
            // propagate out of the text change.
            try {
                int textCount = 0;
                // Tracks the field that holds focus; the trim below is applied to it using the
                // changed sequence's start and count.
                EditText focusedEdit = null;
                int childCount = getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View child = getChildAt(i);
                    if (child instanceof EditText) {
                        EditText editText = (EditText) child;
                        textCount += editText.getText().toString().length();
                        if (editText.isFocused()) {
                            focusedEdit = editText;
                        }
                    }
                }
                // The limit is 50000 characters summed over all text fields. When it is passed,
                // the characters just inserted are removed from the focused field. Text after the
                // insertion point is kept. Example: fields total 49990, and 20 characters are
                // pasted at position 100. The total becomes 50010, so those 20 characters are
                // removed again.
                if (textCount > 50000) {
                    ToastUtils.showLong("内容过长");
                    if (focusedEdit != null) {
                        String changed = charSequence.toString();
                        // setText fires this watcher and onTextEdited again for the focused field.
                        focusedEdit.setText(changed.substring(0, start) + changed.substring(start + count));
                        focusedEdit.setSelection(start);
                    }
                }
                updateHint();
            } catch (Exception e) {
                e.printStackTrace();
                HashMap<String, String> eventMap = new HashMap<>();
                eventMap.put("exceptionInfo", e.toString());
                UserLogManager.getInstance().record("ContentEditor_onTextChanged_error", eventMap);

            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Runs after every change in any watched field, including setText calls made by this
            // class.
            if (contentCallback != null) {
                contentCallback.onTextEdited();
            }
        }
    };

    /**
     * Only the first text field ever gets the hint, and only while it is the sole child; once an
     * image is inserted there are three children and the hint is cleared.
     */
    private void updateHint() {
        EditText editText = null;
        int childSize = getChildCount();
        for (int i = 0; i < childSize; i++) {
            if (getChildAt(i) instanceof EditText) {
                editText = (EditText) getChildAt(i);
                break;
            }
        }
        if (getChildCount() == 1) {
            if (editText != null) {
                editText.setHint(hint);
            }
        } else {
            if (editText != null) {
                editText.setHint("");
            }
        }
    }

    public int getImageCount() {
        return imageCount;
    }

    @Override
    public void onClick(final View view) {
        NBSEventTrace.onClickEvent(view);
        // On confirm, the image's neighbours are joined: the following text field is appended to
        // the preceding one, with a newline unless the preceding one is empty, then the image and
        // that following field are removed together. Example: ab, image, cd becomes ab newline cd
        // in one field.
        new AlertDialog.Builder(getContext()).setMessage("删除这张图片？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                try {
                    // The casts rely on the alternating order; if a neighbour is missing or not a
                    // text field, the exception is thrown before any change and is logged.
                    int indexOfView = indexOfChild(view);
                    EditText editText1 = (EditText) getChildAt(indexOfView - 1);
                    EditText editText2 = (EditText) getChildAt(indexOfView + 1);
                    if (editText1.getText().length() == 0) {
                        editText1.append(editText2.getText().toString());
                    } else {
                        editText1.append("\n" + editText2.getText().toString());
                    }
                    removeViews(indexOfView, 2);
                    imageCount--;

                    updateHint();
                } catch (Exception e) {
                    e.printStackTrace();
                    HashMap<String, String> eventMap = new HashMap<>();
                    eventMap.put("exceptionInfo", e.toString());
                    UserLogManager.getInstance().record("ContentEditor_deletePic_error", eventMap);
                }
            }
        }).setNegativeButton("取消", null).show();
    }

    /**
     * 插入图片
     * @param bitmap 图片bitmap
     * @param tag 图片路径
     * @return 是否插入成功
     */
    public boolean insertImage(Bitmap bitmap, String tag) {
        // indexOfChild returns -1 when focusedView is null or has been removed, which routes to
        // the append branch.
        int focusIndex = indexOfChild(focusedView);
        if (focusedView != null && focusIndex != -1) {
            EditText text = (EditText) getChildAt(focusIndex);
            String full = text.getText().toString();
            // Splits at the selection start: with hello and the cursor at 2 in child 0, child 0
            // keeps he, the image goes to 1 and a new field with llo goes to 2, which takes focus.
            int cursor = text.getSelectionStart();
            String front = full.substring(0, cursor);
            String back = full.substring(cursor);

            text.setText(front);
            text.setSelection(text.getText().length());
            addImageField(tag, bitmap, focusIndex + 1);
            EditText back_tf = addTextField(back, focusIndex + 1 + 1);
            back_tf.requestFocus();
        } else {
            // Without a usable focused field, the image and a fresh empty field are appended,
            // keeping a text field last.
            addImageField(tag, bitmap, -1);
            addTextField(null, -1).requestFocus();
        }

        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                .toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        // Always returns true; no path reports failure.
        return true;
    }

    /**
     * Attaches the shared watcher to an outside field: its edits rerun the limit check and hint
     * update and fire onTextEdited, though its text counts toward the limit only if it is a child
     * of this editor.
     */
    public void setChildTextWatcher(EditText editText) {
        editText.addTextChangedListener(textWatcher);
    }
}
