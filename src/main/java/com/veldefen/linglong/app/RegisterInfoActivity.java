/*
 * Collects a nickname, password, gender and optional head picture for an account whose phone
 * number and code come from the launching Intent, then registers it and signs in to the chat
 * service. Typing in either editor re-runs updateSubmitButtonState, and the complete button or the
 * keyboard action calls doRegister, whose result comes back through registerCallback. On success,
 * handleRegisterSuccess starts two independent chains: the picture upload (token, upload, profile
 * update, broadcast) and loginEasemob, which opens MainLLActivity and finishes this screen. The
 * picture goes from showPickImageDialog through onActivityResult into a JPEG at imageUri, whose
 * path is kept in headImgPath for the later upload.
 */
package com.veldefen.linglong.app;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.BaseActivity;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.LinglongConstants;
import com.veldefen.linglong.R;
import com.veldefen.linglong.EM.AccountManager;
import com.veldefen.linglong.utils.NetworkUtils;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.QiniuApi;
import com.veldefen.linglong.api.UmenApi;
import com.veldefen.linglong.api.UserApi;
import com.veldefen.linglong.api.protocal.Request;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.QiniuToken;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.BitmapUtils;
import com.veldefen.linglong.utils.PrefsStore;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册+完善信息 第二步：完善信息Activity
 */
public class RegisterInfoActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemSelectedListener {
    private static final String TAG = RegisterInfoActivity.class.getSimpleName();

    /**
     * Both picker options use this request code, and onActivityResult only acts on results
     * carrying it.
     */
    private static final int REQUEST_CODE_USER_HEAD_IMG = 5000;

    /**
     * Order matters: showPickImageDialog opens the gallery for index 0 and the camera for any
     * other index.
     */
    private static final String[] pickOptions = {"相册", "拍照"};
    /**
     * The camera writes its full picture to this file, and saveBitmap later overwrites the same
     * file with the cropped square.
     */
    private Uri imageUri;

    /**
     * Keys the launching screen fills; doRegister reads all three, and phone and code go into the
     * registration request.
     */
    public static final String EXTRA_PHONE = "extra_phone";
    public static final String EXTRA_EMAIL = "extra_email";
    public static final String EXTRA_CODE = "extra_code";      // 验证码

    /**
     * Stays 0 until the spinner reports a selection; onItemSelected then replaces it, and
     * doRegister sends it as a decimal string.
     */
    private int gender = 0;

    private Spinner genderSpinner;
    private EditText nickNameEditor;
    private EditText pwdEditor;
    private TextView headImgMsg;
    private ImageView headImg;
    /**
     * Null until a picture is saved, and reset to null if saving fails; uploadHeadImage does
     * nothing while it is empty.
     */
    private String headImgPath;
    /**
     * Cached after the first successful fetch, so later uploads skip the token request.
     */
    private String qiniuToken;
    private Button completeButton;

    @Override
    public int getLayoutId() {
        return R.layout.activity_register_info;
    }

    @Override
    public void initView() {
        // The timestamp gives each activity instance its own temp file, and it is set here so the
        // camera intent always has a target.
        imageUri = Uri.fromFile(new File(BitmapUtils.getAppImageDirectory(),
                "linglongtemp" + new Date().getTime() + ".jpg"));

        initTitleBar();

        nickNameEditor = (EditText) findViewById(R.id.nick_name_editor);
        pwdEditor = (EditText) findViewById(R.id.pwd_editor);

        // The keyboard action bypasses the disabled button, so it repeats the same nickname and
        // password checks; it returns true in every case so the editor never runs its default
        // action.
        pwdEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                String nickname = nickNameEditor.getText().toString().trim();
                String pwd = pwdEditor.getText().toString().trim();
                if (nickname.length() == 0) {
                    Toast.makeText(RegisterInfoActivity.this, "请输入昵称", Toast.LENGTH_SHORT).show();
                    return true;
                }
                // Length is counted after trimming: " 12345 " has 5 characters and is rejected.
                if (pwd.length() < 6) {
                    Toast.makeText(RegisterInfoActivity.this, "密码不能少于6位", Toast.LENGTH_SHORT).show();
                    return true;
                }

                doRegister();
                return true;
            }
        });

        // Both watchers call the same check, so the button reflects both fields whichever one
        // changes.
        nickNameEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // 更改提交按钮的状态
                updateSubmitButtonState();
            }
        });

        pwdEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // 更改提交按钮的状态
                updateSubmitButtonState();
            }
        });

        genderSpinner = (Spinner) findViewById(R.id.btn_gender);
        // Spinner positions index LinglongConstants.genderIds in onItemSelected, so the item order
        // in gender_items must match that array.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.gender_items, R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(adapter);
        genderSpinner.setOnItemSelectedListener(this);

        // Its enabled state comes from the layout until the first text change calls
        // updateSubmitButtonState.
        completeButton = (Button) findViewById(R.id.btn_complete);

        View agreement = findViewById(R.id.btn_agreement);
        agreement.setOnClickListener(this);

        headImg = (ImageView) findViewById(R.id.register_head_img);
        headImg.setOnClickListener(this);

        headImgMsg = (TextView) findViewById(R.id.register_head_img_msg);
        headImgMsg.setOnClickListener(this);

        // Tapping the arrow icon opens the same list as tapping the spinner itself.
        findViewById(R.id.spinner_drop_down_ic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                genderSpinner.performClick();
            }
        });

        completeButton.setOnClickListener(this);
    }

    /**
     * 更新提交按钮的状态
     */
    private void updateSubmitButtonState() {
        String nickname = nickNameEditor.getText().toString().trim();
        String pwd = pwdEditor.getText().toString().trim();
        // Enabled only when the trimmed nickname is non-empty and the trimmed password has at
        // least 6 characters: nickname "a" with "12345" disables it, with "123456" enables it. The
        // 10-character nickname limit is checked only later, in doRegister.
        if (nickname.length() == 0) {
            completeButton.setEnabled(false);
            return;
        }
        if (pwd.length() < 6) {
            completeButton.setEnabled(false);
            return;
        }

        completeButton.setEnabled(true);
    }

    private void initTitleBar() {
        ImageView leftButton = (ImageView) findViewById(R.id.titlebar_left_img_btn);
        leftButton.setImageResource(R.drawable.login_register_title_back);
        leftButton.setVisibility(View.VISIBLE);
        // The back arrow just finishes this screen, discarding the entered data and any picked
        // picture.
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                finish();
            }
        });

        TextView titleView = (TextView) findViewById(R.id.titlebar_title);
        titleView.setText("注册");
        titleView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        // Both register ids record the event with the clicked view's id before registering; the
        // picture and its hint text both open the same picker.
        switch (v.getId()) {
            case R.id.btn_complete:
            case R.id.titlebar_right_text_btn:
                UmenApi.getUmenBuriedPointInfo(PrefsStore.getString(LinglongApplication.getInstance(), "uuid", ""),
                        "LSRecommendViewController", "FinalRegisterEvent", String.valueOf(v.getId()), "0");
                doRegister();
                break;
            case R.id.register_head_img:
            case R.id.register_head_img_msg:
                showPickImageDialog(REQUEST_CODE_USER_HEAD_IMG);
                break;
        }
    }

    /**
     * 用户注册
     */
    private void doRegister() {
        // The analytics event is recorded before validation, so attempts rejected for a long
        // nickname are still counted.
        MobclickAgent.onEvent(this, "FinalRegisterEvent");
        Intent intent = getIntent();
        String email = intent.getStringExtra(EXTRA_EMAIL);
        String phoneNumber = intent.getStringExtra(EXTRA_PHONE);
        String code = intent.getStringExtra(EXTRA_CODE);

        // No length check here; the 6-character minimum relies on updateSubmitButtonState and the
        // keyboard handler.
        String pwd = pwdEditor.getText().toString().trim();

        // 性别
        String sex = String.valueOf(gender);
        String nickname = nickNameEditor.getText().toString().trim();
        String uuid = PrefsStore.getString(this, "uuid", "");

        // An 11-character nickname is stopped here with a toast; the check comes before the
        // progress dialog, so no dialog is left open.
        if (nickname.length() > 10) {
            Toast.makeText(this, "昵称请不要超过10个字", Toast.LENGTH_SHORT).show();
            return;
        }

        // Dismissed in handleRegisterSuccess or handleRegisterError once registerCallback fires.
        showProgressDialogWithMessage("请稍后...");
        if (TextUtils.isEmpty(email)) {
            // The password is sent only after AppUtils.md5, never as typed. Phone registration
            // is sent only when no email extra was passed, and its result arrives in
            // registerCallback.
            UserApi.doRegisterPhone(phoneNumber, code, AppUtils.md5(pwd), nickname, sex, uuid, registerCallback);
        }
    }

    /**
     * 选择获取照片的方式
     */
    private void showPickImageDialog(final int code) {
        new AlertDialog.Builder(this).setItems(pickOptions, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    // GET_CONTENT with CATEGORY_OPENABLE returns a Uri that the ContentResolver
                    // can open as a stream, which decodeSampledBitmap needs.
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("image/*");
                    startActivityForResult(intent, code);
                } else {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // With EXTRA_OUTPUT the camera writes the full picture to imageUri, and its
                    // result intent may then be null or empty, a case onActivityResult handles.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    startActivityForResult(intent, code);
                }
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ContentResolver cr = getContentResolver();

        // Cancelled picks and other request codes are ignored, leaving any earlier picture in
        // place.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_USER_HEAD_IMG) {
            Bitmap bitmap = null;

            // A null result intent, or one with neither a Uri nor extras, is taken to mean the
            // camera wrote its picture to imageUri through EXTRA_OUTPUT. A gallery pick returns
            // its content Uri in data instead.
            Uri uri = data == null || (data.getData() == null && data.getExtras() == null)
                    ? imageUri : data.getData();
            try {
                if (uri != null) {
                    // Decoded at a reduced power-of-two scale whose sides stay at least 640 where
                    // the source allows, then cropped below.
                    bitmap = decodeSampledBitmap(cr, uri, 640);
                } else {
                    // Reached only when data is non-null, carries no Uri but has extras. In that
                    // case the small bitmap in the "data" extra is used.
                    Bundle bd = data.getExtras();
                    bitmap = (Bitmap) bd.get("data");
                }

                // extractThumbnail center-crops and scales to a 640 by 640 square and recycles the
                // source bitmap, so only the returned one may be used.
                int px = 640;
                bitmap = ThumbnailUtils.extractThumbnail(bitmap, px, px, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                // The square overwrites the file at imageUri; if saving fails, headImgPath becomes
                // null and the picture is shown but never uploaded.
                headImgPath = saveBitmap(bitmap);
            } catch (Exception e) {
                // Failures are only logged; the check below decides by whether a bitmap was
                // obtained before the failure.
                e.printStackTrace();
            }

            if (bitmap != null) {
                headImg.setImageBitmap(bitmap);
                headImgMsg.setVisibility(View.GONE);
            } else {
                Toast.makeText(this, "获取图片失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Two passes: the first decodes only the bounds, the second decodes pixels at the chosen
     * sample size. The stream is opened twice because the first pass consumes it.
     */
    private Bitmap decodeSampledBitmap(ContentResolver cr, Uri uri, int reqSize) throws IOException {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        InputStream in = cr.openInputStream(uri);
        try {
            BitmapFactory.decodeStream(in, null, opts);
        } finally {
            if (in != null) {
                in.close();
            }
        }
        opts.inSampleSize = 1;
        // The loop doubles the factor while halving again keeps both sides at least reqSize. For
        // 3000 by 4000 and 640: 1 becomes 2 (1500, 2000), then 4 (750, 1000); 8 would give 375, so
        // it stops at 4 and yields 750 by 1000. Smaller images, or a failed bounds decode leaving
        // negative sizes, keep factor 1.
        while (opts.outWidth / (opts.inSampleSize * 2) >= reqSize
                && opts.outHeight / (opts.inSampleSize * 2) >= reqSize) {
            opts.inSampleSize *= 2;
        }
        opts.inJustDecodeBounds = false;
        in = cr.openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, opts);
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Writes JPEG at quality 100 to imageUri's path and returns that path, or null if anything in
     * the write throws; an error while closing is only logged.
     */
    public String saveBitmap(Bitmap mBitmap) {
        String imageFilePath = imageUri.getPath();
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(imageFilePath);
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
        } catch (Exception e) {
            return null;
        } finally {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return imageFilePath;
    }

    /**
     * Routes UserApi's registration result to the two handlers below.
     */
    private IResponseCallback<Account> registerCallback = new IResponseCallback<Account>() {
        @Override
        public void onSuccess(Account data) {
            handleRegisterSuccess(data);
        }

        @Override
        public void onError(String message, int code) {
            handleRegisterError(message, code);
        }

    };

    /**
     * 处理注册成功后的结果
     */
    private void handleRegisterSuccess(Account data) {
        // Both follow-ups start without waiting on each other; loginEasemob may show a new
        // progress dialog of its own.
        dismissProgressDialog();

        uploadHeadImage();
        // The chat username is "linglong_" followed by the server's user id, e.g. id 123 gives
        // "linglong_123".
        loginEasemob("linglong_" + data.getUserid(), "EASEMOB_PASSWORD_PLACEHOLDER");
    }

    /**
     * 处理注册失败
     */
    private void handleRegisterError(String message, int code) {
        dismissProgressDialog();
        // The server's message is shown as given, and the entered data stays so the user can
        // retry.
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * A failed token fetch is only logged, so the picture is silently not uploaded; nothing
     * retries it.
     */
    private void uploadHeadImage() {
        if (!TextUtils.isEmpty(headImgPath)) {
            if (TextUtils.isEmpty(qiniuToken)) {
                QiniuApi.getQiniuToken(new IResponseCallback<QiniuToken>() {
                    @Override
                    public void onSuccess(QiniuToken data) {
                        handleQiniuToken(data);
                    }

                    @Override
                    public void onError(String message, int code) {
                        Log.e(TAG, "获取七牛token失败");
                    }
                });
            } else {
                uploadImageToQiniu();
            }
        }
    }

    private void handleQiniuToken(QiniuToken token) {
        qiniuToken = token.getToken();
        uploadImageToQiniu();
    }

    private void uploadImageToQiniu() {
        // The key argument is null, and the key reported back in the response JSON is what
        // updateUserHead receives.
        LinglongApplication.getInstance().getClient().put(headImgPath, null, qiniuToken, new UpCompletionHandler() {

            @Override
            public void complete(String s, ResponseInfo responseInfo, JSONObject jsonObject) {
                AppUtils.logDebug(TAG, "s=" + s + " responseInfo=" + responseInfo + " jsonObject=" + jsonObject);
                // Besides an OK response, status 614 is also accepted; in both cases only a
                // response body holding a "key" field leads to the profile update.
                if (responseInfo.isOK() || responseInfo.statusCode == 614) {
                    if (jsonObject != null) {
                        try {
                            String key = jsonObject.getString("key");
                            AppUtils.logDebug(TAG, "key=" + key);
                            updateUserHead(key);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }, null);
    }

    private void updateUserHead(String headUrl) {
        // Only the head field is non-null. On success a local ACTION_USER_UPDATE broadcast tells
        // listeners to refresh; errors are ignored.
        UserApi.updateUserInfo(null, null, null, headUrl, null, new IResponseCallback<Object>() {
            @Override
            public void onSuccess(Object data) {
                Intent i = new Intent("ACTION_USER_UPDATE");
                LocalBroadcastManager.getInstance(LinglongApplication.getInstance()).sendBroadcast(i);
            }

            @Override
            public void onError(String message, int code) {
            }
        });
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        ((TextView) view).setTextColor(Color.parseColor("#F85208"));
        // Maps the spinner position to the gender value that doRegister sends.
        gender = LinglongConstants.genderIds[position];
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    protected boolean shouldRegisterFinishReceiver() {
        return true;
    }

    @Override
    public void onRequestSuccess(Request request) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page name must match the one ended in onPause so the two calls pair up.
        MobclickAgent.onPageStart("注册完成信息输入");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("注册完成信息输入");
        MobclickAgent.onPause(this);
    }

    public void loginEasemob(final String username, final String password) {
        // The network check shows a toast; empty username or password return silently, leaving any
        // progress dialog as it was.
        if (!NetworkUtils.isNetworkConnected(this)) {
            Toast.makeText(this, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(username)) {
            return;
        }

        if (TextUtils.isEmpty(password)) {
            return;
        }

        // 调用sdk登陆方法登陆聊天服务器
        EMChatManager.getInstance().login(username, password, new EMCallBack() {

            @Override
            public void onSuccess() {
                // The username is recorded before groups and conversations are loaded into memory.
                AccountManager.getInstance().setCurrentUsername(username);

                EMGroupManager.getInstance().loadAllGroups();
                EMChatManager.getInstance().loadAllConversations();

                // Toast and dialog go through runOnUiThread; the navigation steps below run
                // directly in this callback.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(RegisterInfoActivity.this, "注册成功！", Toast.LENGTH_SHORT).show();
                        showProgressDialogWithMessage("正在登录...");
                    }
                });
                View currentFocus = getCurrentFocus();
                if (null != currentFocus) {
                    hideSoftInput(currentFocus.getWindowToken());
                }

                Intent log2mainIntent = new Intent();
                // MainLLActivity receives isNewUser so it can tell a fresh registration from an
                // ordinary login.
                log2mainIntent.putExtra("isNewUser", true);
                log2mainIntent.setClass(RegisterInfoActivity.this, MainLLActivity.class);
                startActivity(log2mainIntent);
                overridePendingTransition(0, R.anim.activity_out_to_bottom);
                LinglongApplication.getInstance().fetchLabels();
                // Finishing last lets the exit animation and the new activity start first.
                finish();
            }

            @Override
            public void onProgress(int progress, String status) {
            }

            @Override
            public void onError(final int code, final String message) {

                RegisterInfoActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // Registration has already succeeded on the server at this point, so the
                        // user sees only a login failure and stays on this screen.
                        dismissProgressDialog();
                        Toast.makeText(getApplicationContext(), getString(R.string.Login_failed) + message,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
}
