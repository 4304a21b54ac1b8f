/*
 * Lets the signed-in user edit their avatar, nickname, introduction and gender, then saves them
 * through UserApi. initView fills the fields from the cached Account info, or closes the fragment
 * when there is none. Tapping the avatar offers gallery or camera. onActivityResult center-crops
 * the picture to 640x640, writes it as a JPEG to a per-instance temp file, stores that path in
 * headImgKey and clears headImgUploaded. Saving validates the text and asks for confirmation. It
 * then either sends the profile at once, or first fetches an upload token, uploads the file and
 * swaps headImgKey for the server key before sending. The gender field is shared between the
 * spinner callbacks and the update request.
 */
package com.veldefen.linglong.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.LinglongConstants;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.QiniuApi;
import com.veldefen.linglong.api.UserApi;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.QiniuToken;
import com.veldefen.linglong.model.UserInfoDetail;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.BitmapUtils;
import com.veldefen.linglong.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class EditAccountInfoFragment extends BaseFragment
        implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

    private CircleImageView headImageView;
    private EditText nameEditor;
    private EditText introEditor;
    /**
     * One file per fragment instance, named with the creation time in milliseconds. The camera
     * writes its photo here, and saveBitmapToFile later overwrites it with the cropped JPEG.
     */
    private Uri tempImageUri;
    private Spinner genderSpinner;
    /**
     * Set by the token callback in uploadHeadImage immediately before uploadImageFile reads it, so
     * it is only valid inside that chain.
     */
    private String qiniuToken;
    /**
     * Has three states: null when no image was picked, a local file path after onActivityResult,
     * and the server key after a successful upload. uploadUserInfo sends whatever it holds.
     */
    private String headImgKey;
    /**
     * Set to true only after an upload succeeds, so a repeated save reuses the server key instead
     * of uploading again. A new pick resets it to false.
     */
    private boolean headImgUploaded;
    /**
     * Holds a value from LinglongConstants.genderIds, not a spinner position. onItemSelected maps
     * between the two.
     */
    private int gender = 0;

    /**
     * Used both for starting the gallery or camera activity and for matching its result in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_USER_HEAD_IMG = 5000;
    /**
     * Dialog index 0 opens the gallery. Any other index opens the camera, as decided in
     * pickPhotoSource.
     */
    private static final String[] PHOTO_SOURCE_ITEMS = { "相册", "拍照" };


    @Override
    protected int getLayoutId() {
        return R.layout.activity_edit_account_info;
    }

    @Override
    protected void initView(View contentView) {
        super.initView(contentView);
        initTitleBar(contentView);

        tempImageUri = Uri.fromFile(new File(BitmapUtils.getAppImageDirectory(),
                "linglongtemp" + new Date().getTime() + ".jpg"));

        headImageView = (CircleImageView) contentView.findViewById(R.id.account_editor_head_img);
        headImageView.setOnClickListener(this);
        genderSpinner = ((Spinner) contentView.findViewById(R.id.btn_gender));
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                activity, R.array.gender_items,
                R.layout.simple_textview_item);
        adapter.setDropDownViewResource(R
                .layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(adapter);
        genderSpinner.setOnItemSelectedListener(this);

        nameEditor = (EditText) contentView.findViewById(R.id.account_name_editor);
        introEditor = (EditText) contentView.findViewById(R.id.account_intro_editor);
        contentView.findViewById(R.id.ll_gender).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                genderSpinner.performClick();
            }
        });


        // Without cached account info there is nothing to edit, so the fragment is popped instead
        // of showing empty fields.
        UserInfoDetail userInfo = Account.getAccount().getInfo();
        if (userInfo != null) {
            String headImgUrl = userInfo.getHead_img();
            if (!TextUtils.isEmpty(headImgUrl)) {
                // Full URLs are shown as they are. Anything else is treated as a key relative to
                // AppUtils.getImageBaseUrl() and gets the "imageView2/1/w/160" query appended.
                if (headImgUrl.startsWith("http")) {
                    ImageLoader.getInstance().displayImage(headImgUrl, headImageView);
                } else {
                    String url = AppUtils.getImageBaseUrl() + headImgUrl + "?imageView2/1/w/160";
                    ImageLoader.getInstance().displayImage(url, headImageView);
                }
            } else {
                headImageView.setImageResource(R.drawable.default_salon_card_head_img);
            }
            nameEditor.setText(userInfo.getName());
            introEditor.setText(userInfo.getDescription());
            introEditor.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            // The stored gender must be a numeric string. It is matched by value against genderIds
            // to find the spinner index. If no entry matches, the spinner keeps its default
            // selection, while gender keeps the parsed value.
            gender = Integer.parseInt(userInfo.getGender());
            for (int i = 0; i < LinglongConstants.genderIds.length; i++) {
                if (LinglongConstants.genderIds[i] == gender) {
                    genderSpinner.setSelection(i);
                    break;
                }
            }
        } else {
            pop();
        }

    }

    private void initTitleBar(View contentView) {
        ImageView leftImageButton = (ImageView) contentView.findViewById(R.id.titlebar_left_img_btn);
        leftImageButton.setImageResource(R.drawable.login_register_title_back);
        leftImageButton.setVisibility(View.VISIBLE);
        leftImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                pop();
            }
        });

        TextView titleView = (TextView)contentView.findViewById(R.id.titlebar_title);
        titleView.setText("编辑资料");
        titleView.setVisibility(View.VISIBLE);

        TextView rightTextBtn = (TextView)contentView.findViewById(R.id.titlebar_right_text_btn);
        rightTextBtn.setText("保存");
        rightTextBtn.setTextSize(14);
        rightTextBtn.setTextColor(getResources().getColor(R.color.linglong_vi_color));
        // The save button shares this fragment's onClick, which routes it by view id to
        // setupScrollListener.
        rightTextBtn.setOnClickListener(this);
        rightTextBtn.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        switch (v.getId()) {
            case R.id.account_editor_head_img:
                pickPhotoSource(REQUEST_CODE_USER_HEAD_IMG);
                break;
            case R.id.titlebar_right_text_btn:
                setupScrollListener();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("编辑个人资料");
        MobclickAgent.onResume(activity);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("编辑个人资料");
        MobclickAgent.onPause(activity);
    }

    /**
     * Validates before asking for confirmation. An empty nickname is rejected, and so is an
     * introduction longer than 25 chars. For example, a 26-char introduction shows the toast and
     * returns, while exactly 25 passes. length() counts UTF-16 units.
     */
    private void setupScrollListener() {
        String newName = nameEditor.getText().toString();
        if (TextUtils.isEmpty(newName)) {
            Toast.makeText(activity, "昵称不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        String description = introEditor.getText().toString();
        if (!TextUtils.isEmpty(description) && description.length() > 25) {
            ToastUtils.showShort("简介请不要超过25字");
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("更新资料?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // headImgKey is only non-null once a picked image was written to the temp
                        // file. Until that image is uploaded, the upload must finish before the
                        // profile update.
                        if (headImgKey == null || headImgUploaded) {
                            uploadUserInfo();
                        } else {
                            uploadHeadImage(headImgKey);
                        }
                    }
                }).setNegativeButton("取消", null).show();
    }

    private void uploadUserInfo() {
        String newName = nameEditor.getText().toString();
        String newIntro = introEditor.getText().toString();
        // headImgKey is null when no avatar was picked, so the avatar is sent as null. After an
        // upload it is the server key.
        UserApi.updateUserInfo(newName, String.valueOf(gender), newIntro, headImgKey, null, new IResponseCallback<Object>() {
            @Override
            public void onSuccess(Object o) {
                ToastUtils.showShort("更新成功");
                // Refreshes the cached account info, so other screens see the new profile.
                // RESULT_OK then goes to the caller before the fragment closes.
                UserApi.getUserInfoAfterLogin();
                setFragmentResult(Activity.RESULT_OK, null);
                pop();
            }

            @Override
            public void onError(String error, int code) {
                // The fragment stays open with the edits intact, so the user can tap save again.
                ToastUtils.showShort("更新失败");
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    private void pickPhotoSource(final int requestCode) {
        new AlertDialog.Builder(activity)
                .setItems(PHOTO_SOURCE_ITEMS, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            // The gallery returns the chosen image as a content URI in
                            // data.getData(), which onActivityResult prefers.
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType("image/*");
                            startActivityForResult(intent, requestCode);
                        } else {
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // The camera writes the full-size photo to tempImageUri. The result
                            // Intent usually carries no URI, so onActivityResult falls back to
                            // that file.
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, tempImageUri);
                            startActivityForResult(intent, requestCode);
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                }).show();
    }

    /**
     * The first step of the avatar upload fetches a token and only then uploads. A token failure
     * shows a toast and the profile is not sent.
     */
    private void uploadHeadImage(final String filePath) {
        QiniuApi.getQiniuToken(new IResponseCallback<QiniuToken>() {
            @Override
            public void onSuccess(QiniuToken qiniuToken) {
                EditAccountInfoFragment.this.qiniuToken = qiniuToken.getToken();
                uploadImageFile(filePath);
            }
            @Override
            public void onError(String error, int code) {
                ToastUtils.showShort("上传图片失败");
            }
        });
    }

    private void uploadImageFile(final String filePath) {
        // No object key is passed, so the key the server assigns is read from the response JSON.
        // The last argument passes no extra upload options.
        LinglongApplication.getInstance().getClient().put(filePath, null, qiniuToken, new UpCompletionHandler() {
            @Override
            public void complete(String s, ResponseInfo info, JSONObject jsonObject) {
                // 614: the file already exists on the server
                if (info.isOK() || info.statusCode == 614) {
                    // On success the server key replaces the local path in headImgKey before the
                    // profile update runs. If "key" is missing, the failure toast is shown and
                    // the profile is not sent.
                    String key = null;
                    if (jsonObject != null) {
                        try {
                            key = jsonObject.getString("key");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (key == null) {
                        ToastUtils.showShort("更新失败");
                        return;
                    }
                    // The server key replaces the local path, and headImgUploaded stops a later
                    // save from uploading again.
                    headImgKey = key;
                    headImgUploaded = true;
                    uploadUserInfo();
                } else {
                    ToastUtils.showShort("更新失败");
                }
            }
        }, null);
    }

    /**
     * Picks the image source and stores the result. resultCode is not checked, so a cancelled
     * camera falls through to decoding tempImageUri.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_USER_HEAD_IMG) {
            Bitmap bitmap = null;
            try {
                Bitmap original = null;
                Uri originalUri = null;
                // A URI in the result means the gallery was used. Otherwise the image is read from
                // the camera's output file.
                if (data != null && data.getData() != null) {
                    originalUri = data.getData();
                } else {
                    originalUri = tempImageUri;
                }
                if (originalUri != null) {
                    // Decodes with a size argument of 640 to limit memory before cropping.
                    original = BitmapUtils.decodeSampledUri(activity, originalUri, 640);
                } else {
                    original = (Bitmap) data.getExtras().get("data");
                }
                // Scales so the shorter side becomes 640, then center-crops to 640x640. For
                // example, 1280x960 becomes about 853x640 and loses about 106 px on each side.
                // OPTIONS_RECYCLE_INPUT recycles the decoded original.
                bitmap = ThumbnailUtils.extractThumbnail(original, 640, 640, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                // Can be null if writing fails. In that case a later save sends the profile
                // without an avatar.
                headImgKey = saveBitmapToFile(bitmap);
                headImgUploaded = false;

            } catch (Exception e) {
                e.printStackTrace();
            }
            if (bitmap != null) {
                headImageView.setImageBitmap(bitmap);
            } else {
                ToastUtils.showShort("获取图片失败");
            }
        }
    }

    /**
     * Overwrites the temp file with the bitmap as a JPEG at quality 100. Returns the file path, or
     * null if opening or writing fails. The stream is always closed, and close errors are ignored.
     */
    public String saveBitmapToFile(Bitmap bitmap) {
        String path = tempImageUri.getPath();
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
            return path;
        } catch (Exception e) {
            return null;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        ((TextView) view).setTextColor(Color.parseColor("#666666"));
        // The spinner position indexes genderIds directly, so R.array.gender_items must list the
        // same genders in the same order.
        gender = LinglongConstants.genderIds[position];
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

}
