/*
 * Final registration step. It collects a nickname, password, gender and optional avatar, then
 * registers the account using the phone and code passed in the fragment arguments. On success
 * registerCallback starts the avatar upload and the chat-server login. The upload fetches an
 * upload token if none is cached, puts the saved file, and sends the returned key to
 * updateUserInfo. Avatar selection runs through showPhotoPicker and onActivityResult, which writes
 * a 640x640 JPEG to the photoUri file and records its path in headImgPath for the later upload. A
 * successful login finishes the activity and starts MainLLActivity.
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
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.EM.AccountManager;
import com.veldefen.linglong.utils.NetworkUtils;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.LinglongConstants;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.QiniuApi;
import com.veldefen.linglong.api.UmenApi;
import com.veldefen.linglong.api.UserApi;
import com.veldefen.linglong.api.protocal.Request;
import com.veldefen.linglong.app.MainLLActivity;
import com.veldefen.linglong.event.FragmentStartRequest;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.QiniuToken;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.BitmapUtils;
import com.veldefen.linglong.utils.PrefsStore;
import com.veldefen.linglong.utils.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册-完善用户信息，上传头像，设置昵称，性别等
 * 
 */
public class RegisterInfoFragment extends BaseFragment2 implements
		OnClickListener, OnItemSelectedListener {
	private static final String TAG = RegisterInfoFragment.class
			.getSimpleName();

	/**
	 * One request code serves both the gallery and the camera; onActivityResult tells them apart
	 * by the returned Intent.
	 */
	private static final int REQUEST_CODE_USER_HEAD_IMG = 5000;

	/**
	 * Holds a value from LinglongConstants.genderIds chosen by the spinner, and is sent as a
	 * string in submitRegister.
	 */
	private int gender = 0;
	private Spinner genderSpinner;
	private EditText nickNameEditor;
	private EditText pwdEditor;
	private Button completeButton;
	private ImageView headImgView;

	/**
	 * Stays null until a picked photo is written to disk, and uploadHeadImg does nothing while it
	 * is empty.
	 */
	private String headImgPath;
	private TextView headImgMsgView;

	/**
	 * Index 0 opens the gallery and index 1 opens the camera, matching the which checks in
	 * showPhotoPicker.
	 */
	private static final String[] sourceOptions = { "相册", "拍照" };

	/**
	 * Target file for camera captures and also for saveBitmapToFile, so the cropped thumbnail
	 * overwrites the raw capture.
	 */
	private Uri photoUri;

	/** 七牛上传token. */
	private String qiniuToken;

	/**
	 * Argument keys read by submitRegister through getArguments. PhoneVerifyFragment puts the same
	 * keys on the Intent it starts.
	 */
	public static final String EXTRA_PHONE = "extra_phone";
	public static final String EXTRA_CODE = "extra_code";
	public static final String EXTRA_EMAIL = "extra_email";

	@Override
	public int getLayoutId() {
		return R.layout.activity_register_info;
	}

	@Override
	public void initViews(View rootView) {
		// The current time in milliseconds goes into the name, so each initViews call uses a fresh
		// temp file.
		photoUri = Uri.fromFile(new File(BitmapUtils.getAppImageDirectory(),
				"linglongtemp" + new Date().getTime() + ".jpg"));
		initTitleBar();

		rootView.findViewById(R.id.tv_agreement).setOnClickListener(this);

		nickNameEditor = (EditText) rootView
				.findViewById(R.id.nick_name_editor);
		pwdEditor = (EditText) rootView.findViewById(R.id.pwd_editor);
		// The keyboard action applies the same rules as updateSubmitState but reports which one
		// failed. It returns true in every case, so the action is always consumed.
		pwdEditor.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				String nickName = nickNameEditor.getText().toString().trim();
				String pwd = pwdEditor.getText().toString().trim();
				if (nickName.length() == 0) {
					ToastUtils.showShort("请输入昵称");
				} else {
					if (pwd.length() < 6) {
						ToastUtils.showShort("密码不能少于6位");
					} else {
						submitRegister();
					}
				}
				return true;
			}
		});
		// Both watchers recompute the complete button state after each edit.
		nickNameEditor.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateSubmitState();
			}
		});

		pwdEditor.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateSubmitState();
			}
		});
		genderSpinner = (Spinner) rootView.findViewById(R.id.btn_gender);
		// Spinner positions index into LinglongConstants.genderIds in onItemSelected, so the
		// resource array and that array must line up.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(activity, R.array.gender_items,
						R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		genderSpinner.setAdapter(adapter);
		genderSpinner.setOnItemSelectedListener(this);

		completeButton = (Button) rootView.findViewById(R.id.btn_complete);
		rootView.findViewById(R.id.btn_agreement).setOnClickListener(this);

		headImgView = (ImageView) rootView.findViewById(R.id.register_head_img);
		headImgView.setOnClickListener(this);

		headImgMsgView = (TextView) rootView
				.findViewById(R.id.register_head_img_msg);
		headImgMsgView.setOnClickListener(this);

		rootView.findViewById(R.id.spinner_drop_down_ic).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						NBSEventTrace.onClickEvent(v);
						genderSpinner.performClick();
					}
				});

		completeButton.setOnClickListener(this);
	}

	/**
	 * Enables submit only for a non-empty trimmed nickname and a trimmed password of at least 6
	 * characters: "abc" with "12345" stays disabled, and "abc" with "123456" enables it. The
	 * 10-character nickname limit is checked later in submitRegister.
	 */
	private void updateSubmitState() {
		String nickName = nickNameEditor.getText().toString().trim();
		String pwd = pwdEditor.getText().toString().trim();
		if (nickName.length() == 0 || pwd.length() < 6) {
			completeButton.setEnabled(false);
		} else {
			completeButton.setEnabled(true);
		}
	}

	private void initTitleBar() {
		ImageView leftImage = (ImageView) getView().findViewById(
				R.id.titlebar_left_img_btn);
		leftImage.setImageResource(R.drawable.login_register_title_back);
		leftImage.setVisibility(View.VISIBLE);
		leftImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSEventTrace.onClickEvent(v);
				pop();
			}
		});
		TextView titleView = (TextView) getView().findViewById(
				R.id.titlebar_title);
		titleView.setText("注册");
		titleView.setVisibility(View.VISIBLE);
	}

	/**
	 * Register response handler; both paths close the progress dialog opened by submitRegister.
	 */
	private IResponseCallback<Account> registerCallback = new IResponseCallback<Account>() {

		@Override
		public void onSuccess(Account object) {
			handleAccount(object);
		}

		public void handleAccount(Account account) {
			dismissProgressDialog();
			// The avatar upload and the chat login start side by side. The upload runs
			// asynchronously and does not depend on the login result.
			uploadHeadImg();
			// The chat username is "linglong_" plus the server user id, so user id 42 becomes
			// "linglong_42".
			loginEasemob("linglong_" + account.getUserid(), "PLACEHOLDER_EASEMOB_PASSWORD");
		}

		@Override
		public void onError(String msg, int code) {
			dismissProgressDialog();
			ToastUtils.showShort(msg);
		}
	};

	@Override
	public void onClick(View v) {
		NBSEventTrace.onClickEvent(v);
		switch (v.getId()) {
		case R.id.titlebar_right_text_btn:
		case R.id.btn_complete:

			// Records an analytics event with the clicked view id as a string before submitting.
			UmenApi.getUmenBuriedPointInfo(
					PrefsStore.getString(
							LinglongApplication.getInstance(), "uuid",
							""), "LSRecommendViewController",
					"FinalRegisterEvent", v.getId() + "", "0");
			submitRegister();
			break;
		// tv_agreement and btn_agreement open the same agreement page with the same arguments: the
		// first through postStartEvent, the second by posting a FragmentStartRequest on EventBus
		// directly.
		case R.id.tv_agreement:
			openAgreement();
			break;
		case R.id.register_head_img:
		case R.id.register_head_img_msg:
			showPhotoPicker(REQUEST_CODE_USER_HEAD_IMG);
			break;
		case R.id.btn_agreement:
			CommonWebFragment commonWeb = new CommonWebFragment();
			Bundle bundle = new Bundle();
			bundle.putString("KEY_URL",
					LinglongConstants.URL_AGREEMENT);
			bundle.putString("extra_title", "用户协议");
			commonWeb.setArguments(bundle);
			EventBus.getDefault().post(new FragmentStartRequest(commonWeb));
			break;
		}

	}

	private void openAgreement() {
		CommonWebFragment commonWeb = new CommonWebFragment();
		Bundle bundle = new Bundle();
		bundle.putString("KEY_URL",
				LinglongConstants.URL_AGREEMENT);
		bundle.putString("extra_title", "用户协议");
		commonWeb.setArguments(bundle);
		postStartEvent(commonWeb);
	}

	/**
	 * Needs arguments holding EXTRA_PHONE and EXTRA_CODE. A trimmed nickname over 10 characters is
	 * rejected with a toast before any progress dialog appears. The password length is not checked
	 * again here, since the button state and the editor action already guard it.
	 */
	private void submitRegister() {
		com.umeng.analytics.MobclickAgent.onEvent(activity, "FinalRegisterEvent");
		Bundle arguments = getArguments();
		String phone = arguments.getString(EXTRA_PHONE);
		String code = arguments.getString(EXTRA_CODE);
		String pword = pwdEditor.getText().toString().trim();
		String sex = String.valueOf(gender);
		String nickName = nickNameEditor.getText().toString().trim();
		String uuid = PrefsStore.getString("uuid", "");
		if (nickName.length() > 10) {
			Toast.makeText(activity, "昵称请不要超过10个字", Toast.LENGTH_SHORT)
					.show();
		} else {
			showProgressDialog("请稍后...");
			// The password is trimmed before AppUtils.md5, so leading and trailing spaces never
			// reach the server.
			UserApi.doRegisterPhone(phone, code, AppUtils.md5(pword), nickName,
					sex, uuid, registerCallback);
		}
	}

	private void showPhotoPicker(final int requestCode) {
		new AlertDialog.Builder(activity)
				.setItems(sourceOptions, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The gallery branch asks for any openable image. The camera branch has
						// the full image written to photoUri.
						if (which == 0) {
							Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
							intent.addCategory(Intent.CATEGORY_OPENABLE);
							intent.setType("image/*");
							startActivityForResult(intent, requestCode);
						} else {
							Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
							startActivityForResult(intent, requestCode);
						}
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled results and other request codes are ignored.
		if (resultCode == Activity.RESULT_OK
				&& requestCode == REQUEST_CODE_USER_HEAD_IMG) {
			Uri originalUri;
			// A null Intent, or one with neither a Uri nor extras, is taken to mean a camera
			// capture stored at photoUri.
			if (data == null || (data.getData() == null && data.getExtras() == null)) {
				originalUri = photoUri;
			} else {
				originalUri = data.getData();
			}

			Bitmap photo = null;
			try {
				Bitmap source;
				if (originalUri != null) {
					source = BitmapUtils.decodeSampledUri(activity, originalUri, 640);
				} else {
					// With no Uri, the bitmap is taken from the "data" extra.
					Bundle extras = data.getExtras();
					source = (Bitmap) extras.get("data");
				}

				// Centre-crops to a 640x640 square. OPTIONS_RECYCLE_INPUT lets the helper recycle
				// the source bitmap.
				photo = ThumbnailUtils.extractThumbnail(source, 640, 640,
						ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
				// If the write fails the path becomes null, so the preview still shows but
				// uploadHeadImg skips the upload.
				headImgPath = saveBitmapToFile(photo);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Any exception before photo is assigned leaves it null and leads to the failure
			// toast.
			if (photo != null) {
				headImgView.setImageBitmap(photo);
				headImgMsgView.setVisibility(View.GONE);
			} else {
				ToastUtils.showShort("获取图片失败");
			}
		}
	}

	/**
	 * Writes the bitmap as JPEG at quality 100 to photoUri's path, overwriting that file. It
	 * returns the path, or null on any exception, and always closes the stream in finally.
	 */
	public String saveBitmapToFile(Bitmap bitmap) {
		String path = photoUri.getPath();
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			return path;
		} catch (Exception e) {
			return null;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Does nothing without a saved image. The token is cached in qiniuToken, so a later call skips
	 * the fetch. A failed token fetch is only logged, and the avatar is then not uploaded.
	 */
	private void uploadHeadImg() {
		if (!TextUtils.isEmpty(headImgPath)) {
			if (TextUtils.isEmpty(qiniuToken)) {
				QiniuApi.getQiniuToken(new IResponseCallback<QiniuToken>() {
					@Override
					public void onSuccess(QiniuToken object) {
						handleToken(object);
					}

					public void handleToken(QiniuToken qiniuToken) {
						RegisterInfoFragment.this.qiniuToken = qiniuToken
								.getToken();
						doUploadImage();
					}

					@Override
					public void onError(String msg, int code) {
						Log.e(TAG, "获取七牛token失败");
					}
				});
			} else {
				doUploadImage();
			}
		}
	}

	private void doUploadImage() {
		// The key argument is null, so the server-assigned key is read from the response JSON.
		LinglongApplication.getInstance()
				.getClient()
				.put(headImgPath, null, qiniuToken,

						new com.qiniu.android.storage.UpCompletionHandler() {
							@Override
							public void complete(String s,
									com.qiniu.android.http.ResponseInfo responseInfo,
									JSONObject jsonObject) {
								AppUtils.logDebug(TAG, "s="
										+ s + " responseInfo="
										+ responseInfo + " jsonObject="
										+ jsonObject);
								// Status 614 is treated like success, but only when a JSON body is
								// present to supply the key.
								if ((responseInfo.isOK() || responseInfo.statusCode == 614)
										&& jsonObject != null) {
									try {
										String key = jsonObject.getString("key");
										AppUtils.logDebug(TAG, "key=" + key);
										updateHeadImgUrl(key);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}

						}, null);
	}

	/**
	 * Sends only the avatar key, with every other field null. Success broadcasts
	 * ACTION_USER_UPDATE through LocalBroadcastManager, and errors are ignored.
	 */
	private void updateHeadImgUrl(String headImgUrl) {
		UserApi.updateUserInfo(null, null, null, headImgUrl, null,
				new IResponseCallback<Object>() {
					@Override
					public void onSuccess(Object object) {
						Intent intent = new Intent("ACTION_USER_UPDATE");
						LocalBroadcastManager.getInstance(LinglongApplication.getInstance())
								.sendBroadcast(intent);
					}

					@Override
					public void onError(String msg, int code) {

					}
				});
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		((TextView) view).setTextColor(Color.parseColor("#F85208"));
		// The spinner position is used directly as an index, so genderIds needs at least as many
		// entries as the spinner has items.
		gender = LinglongConstants.genderIds[position];
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void onResume() {
		super.onResume();
		com.umeng.analytics.MobclickAgent.onPageStart("注册完成信息输入");
		com.umeng.analytics.MobclickAgent.onResume(activity);
	}

	@Override
	public void onSuccess(Request request) {

	}

	@Override
	public void onPause() {
		super.onPause();
		com.umeng.analytics.MobclickAgent.onPageEnd("注册完成信息输入");
		com.umeng.analytics.MobclickAgent.onPause(activity);
	}

	/**
	 * 登录环信服务器
	 */
	public void loginEasemob(final String account, final String password) {
		// Returns silently when the fragment has no activity. When offline it only shows a toast,
		// and an empty account or password does nothing.
		if (activity == null) {
			return;
		}

		if (!NetworkUtils.isNetworkConnected(activity)) {
			ToastUtils.showShort(R.string.network_isnot_available);
		} else if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {

			EMChatManager.getInstance().login(account, password, new EMCallBack() {
				@Override
				public void onSuccess() {
					LinglongApplication.getInstance().fetchLabels();
					// The activity is finished before the username is stored and groups and
					// conversations are loaded; MainLLActivity is started afterwards with
					// isNewUser set to true.
					activity.finish();
					AccountManager.getInstance().setCurrentUsername(account);
					EMGroupManager.getInstance().loadAllGroups();
					EMChatManager.getInstance().loadAllConversations();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(activity, "注册成功！",
									Toast.LENGTH_SHORT).show();
							showProgressDialog("正在登录...");
						}
					});
					hideSoftInput();
					Intent intent = new Intent();
					intent.putExtra("isNewUser", true);
					intent.setClass(activity, MainLLActivity.class);
					startActivity(intent);
				}

				@Override
				public void onProgress(int progress, String status) {

				}

				@Override
				public void onError(int code, final String message) {
					// Login failure closes the progress dialog and appends the server message to
					// the localized failure text.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dismissProgressDialog();
							Toast.makeText(
									activity,
									getString(R.string.Login_failed) + message,
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			});
		}
	}

}
