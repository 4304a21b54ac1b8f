/*
 * Base screen for editing content that holds pictures: it lets the user pick an image from the
 * gallery or take a photo, saves the decoded picture to a new file, and inserts a copy scaled to
 * the editor width into contentEditor. The path of every saved file goes into tempFilePaths, and
 * confirming a discard deletes those files on a background thread before popping the screen.
 * Subclasses implement onPublish, which is reached through the title bar's right text button, and
 * they can wrap publishing in the spinner dialog. The camera writes to tempImageUri, which is
 * fixed once in onCreate, so every photo taken in one fragment instance targets the same file.
 */
package com.veldefen.linglong.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.R;
import com.veldefen.linglong.model.Content;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.BitmapUtils;
import com.veldefen.linglong.utils.ContentPublisher.PublishListener;
import com.veldefen.linglong.utils.ContentPublisher.UploadItem;
import com.veldefen.linglong.widget.ContentEditor;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public abstract class ContentEditFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = ContentEditFragment.class.getSimpleName();

    protected static final int REQUEST_CODE_TITLE_COVER = 1000;
    protected static final int REQUEST_CODE_CONTENT_IMG = 1001;

    /**
     * Appended on the main thread by onActivityResult and emptied by the worker thread that
     * deleteTempFiles starts.
     */
    protected ArrayList<String> tempFilePaths = new ArrayList<>();    // 记录生成的临时图片文件路径，用于删除缓存文件

    /**
     * Camera output target; a millisecond timestamp in the file name keeps fragment instances
     * apart, but repeated photos in one instance overwrite the same file.
     */
    protected Uri tempImageUri;

    /**
     * Set to true only after an image is inserted; nothing in this class resets it.
     */
    protected boolean contentChanged = false;

    /**
     * Screen width minus the editor's image padding, used both as the decode target and as the
     * scale width for inserted images.
     */
    protected int editorWidth;

    protected ContentEditor contentEditor;

    protected ArrayList<Content> contents = new ArrayList<>();

    protected PublishListener mediaPicker;

    protected ArrayList<UploadItem> pendingItems = new ArrayList<>();

    private ProgressDialog progressDialog;

    /**
     * Any earlier dialog is dismissed first, so at most one is held. The dialog cannot be
     * cancelled by the user. Exceptions from creating or showing it, such as a context that is no
     * longer showing, are printed and swallowed.
     */
    protected void showPublishingDialog(Context context) {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("发布中...");
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the last dialog created; the reference stays set afterwards, so a second call cancels
     * the same dialog again.
     */
    protected void dismissPublishingDialog() {
        if (progressDialog != null) {
            progressDialog.cancel();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int pad = (int) getResources().getDimension(R.dimen.editor_image_padding); // 减去编辑器图片的padding
        editorWidth = LinglongApplication.getInstance().getScreenWidth() - pad;
        File tmpPhotoFile = new File(BitmapUtils.getAppImageDirectory(), "linglongtemp" + new Date().getTime() + ".jpg");
        tempImageUri = Uri.fromFile(tmpPhotoFile);
    }

    /**
     * Empty hook that subclasses may override.
     */
    protected void onEditorReady(View view) {

    }

    /**
     * 放弃编辑的确认对话框
     */
    protected void showDiscardConfirmDialog() {
        new AlertDialog.Builder(activity)
                .setTitle("你确定要放弃编辑吗？")
                .setMessage("本次修改的所有内容都不会被保存。")
                .setNegativeButton("取消", null)
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletion is started before pop(), so cached images are cleaned up even
                        // though the screen goes away at once.
                        deleteTempFiles();
                        pop();
                    }
                })
                .show();
    }

    /**
     * Runs off the main thread. The finally block empties the list even when a delete throws, so
     * paths that failed are forgotten rather than retried.
     */
    protected void deleteTempFiles() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (String fp : tempFilePaths) {
                        File f = new File(fp);
                        if (f.exists()) {
                            f.delete();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    tempFilePaths.clear();
                }
            }
        }).start();
    }

    private static final String[] pickerOptions = {"相册", "拍照"};

    protected void showImagePicker(final int requestCode) {
        new AlertDialog.Builder(activity)
                .setItems(pickerOptions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 is the first entry in pickerOptions (gallery); any other index
                        // opens the camera.
                        if (which == 0) {
                            // 相册
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType("image/*");
                            startActivityForResult(intent, requestCode);
                        } else {
                            // 照相
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // With EXTRA_OUTPUT set, the camera writes into tempImageUri and the
                            // result Intent may carry no Uri; onActivityResult falls back to
                            // tempImageUri for that case.
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, tempImageUri);
                            AppUtils.logDebug(TAG, "mTmpUri1 == " + tempImageUri);
                            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                            startActivityForResult(intent, requestCode);
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .show();
    }

    @Override
    public void onClick(View view) {
        NBSEventTrace.onClickEvent(view);
        // Only the title bar's right text button is handled, and it triggers the subclass's
        // onPublish.
        switch (view.getId()) {
            case R.id.titlebar_right_text_btn:
                onPublish(view);
                break;
        }
    }

    /**
     * 发布內容，需要子类实现
     */
    protected abstract void onPublish(View view);

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri imageUri = null;
        super.onActivityResult(requestCode, resultCode, data);

        // Only content-image results are handled here. Any other request code, such as
        // REQUEST_CODE_TITLE_COVER, does nothing here and must be handled by a subclass after it
        // calls super.
        if (requestCode == REQUEST_CODE_CONTENT_IMG && resultCode == Activity.RESULT_OK) {
            Uri uri = (data == null || data.getData() == null) ? tempImageUri : data.getData();   // 照相时data会为null
            Bitmap scaledBitmap = null;

            try {
                Bitmap bitmap;
                // uri can be null here only if tempImageUri is null; then the thumbnail Bitmap in
                // the "data" extra is used instead.
                if (uri != null) {
                    bitmap = BitmapUtils.decodeSampledUri(activity, uri, editorWidth);
                } else {
                    bitmap = (Bitmap) data.getExtras().get("data");
                }

                // The scaled copy is what gets displayed, while the decoded bitmap is what gets
                // saved. A file name built from the bitmap's width and height keeps the saved file
                // distinct from the source.
                scaledBitmap = BitmapUtils.scaleBitmap(bitmap, editorWidth);

                if (bitmap != null) {
                    File cropFile = AppUtils.createImageFile(BitmapUtils.createImageFileName(bitmap.getWidth(), bitmap.getHeight()));
                    AppUtils.saveBitmap(bitmap, cropFile);
                    tempFilePaths.add(cropFile.getPath());
                    imageUri = Uri.fromFile(cropFile);
                } else {
                    // If decoding gave no bitmap, the editor is pointed at the source Uri, and no
                    // temp file is recorded.
                    imageUri = uri;
                }

            } catch (Exception e) {
                e.printStackTrace();
                scaledBitmap = null;
            }

            // Any exception above leaves scaledBitmap null, so every failure ends in the same
            // toast and contentChanged stays unchanged.
            if (scaledBitmap != null) {
                contentEditor.insertImage(scaledBitmap, imageUri.toString());
                contentChanged = true;
            } else {
                Toast.makeText(activity, "获取图片失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume and pause is reported to Umeng analytics with the hosting activity.
        com.umeng.analytics.MobclickAgent.onResume(activity);
    }

    @Override
    public void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPause(activity);
    }
}
