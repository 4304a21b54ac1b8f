/*
 * Runs the phone-number sign-up screen. The user asks for an SMS or voice code, the server checks
 * it, and on success a RegisterInfoFragment is posted carrying the phone and code. A WeChat path
 * goes through ShareLoginHelper. A status of "0" stores a partial account and moves to
 * BindPhoneFragment. Any other status stores the account, fetches the profile, requests a Qiniu
 * token and logs into Easemob chat, which opens MainLLActivity. This fragment's own handler drives
 * the resend countdown and the closeProgress message, and callbacks share the remainingSeconds and
 * userInfo fields.
 */
package com.veldefen.linglong.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.EM.AccountManager;
import com.veldefen.linglong.utils.NetworkUtils;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.QiniuApi;
import com.veldefen.linglong.api.UmenApi;
import com.veldefen.linglong.api.UserApi;
import com.veldefen.linglong.api.protocal.ApiType;
import com.veldefen.linglong.api.protocal.Request;
import com.veldefen.linglong.api.protocal.RequestParams;
import com.veldefen.linglong.app.MainLLActivity;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.CheckResponse;
import com.veldefen.linglong.model.QiniuToken;
import com.veldefen.linglong.model.UserInfo;
import com.veldefen.linglong.model.UserInfoForWeChat;
import com.veldefen.linglong.model.WeChatLoginResponse;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.AppUtils2;
import com.veldefen.linglong.utils.PrefsStore;
import com.veldefen.linglong.utils.ShareLoginHelper;
import com.veldefen.linglong.utils.ToastUtils;
import com.veldefen.linglong.utils.UserLogManager;
import com.veldefen.linglong.widget.ConfirmDialog;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.youzan.sdk.YouzanSDK;
import com.youzan.sdk.YouzanUser;
import com.youzan.sdk.http.engine.OnRegister;
import com.youzan.sdk.http.engine.QueryError;

import java.util.HashMap;
import com.veldefen.linglong.utils.StringUtils;

public class LoginActivity extends BaseFragment implements View.OnClickListener {
	/**
	 * Used only by the debug log in onActivityResult; it holds the UserApi class's simple name,
	 * not this class's.
	 */
	private static final String TAG = UserApi.class.getSimpleName();

	/**
	 * Length of the resend lockout; one second is taken off per delayed MSG_V_CODE_COUNTDOWN
	 * message.
	 */
	private static final int			COUNT_DOWN_SECONDS		= 60;
	private static final int			MSG_V_CODE_COUNTDOWN	= 1001;
	private View					voiceCodeButton;
	private TextView				sendCodeButton;
	private TextView				nextButton;

	private View					wechatLoginView;
	private ProgressBar				progressBar;

	private EditText				phoneEditText, codeEditText;
	private UserInfo		userInfo;

	/**
	 * Set to COUNT_DOWN_SECONDS when a code request succeeds and decremented only by the handler;
	 * the voice-code button appears once it reaches 40 or less.
	 */
	private int						remainingSeconds;
	/**
	 * @return the layout id of this activity to be shown
	 */
	@Override
	public int getLayoutId() {
		return R.layout.activity_login_or_register;
	}

	@Override
	public void initView(View view) {
		((TextView) view.findViewById(R.id.tv_name)).setText("欢迎注册");
		
		// The title bar's right-hand text acts as the "next" button; the watcher below enables it
		// only while the code field holds digits.
		nextButton = (TextView) view.findViewById(R.id.tv_right);
		nextButton.setText("下一步");
		nextButton.setOnClickListener(this);
		nextButton.setTextColor(getResources().getColor(R.color.linglong_vi_color));
		nextButton.setVisibility(View.VISIBLE);
		view.findViewById(R.id.iv_back).setOnClickListener(this);

		progressBar = (ProgressBar) view.findViewById(R.id.login_progress);

		phoneEditText = (EditText) view.findViewById(R.id.et_phone);
		sendCodeButton = (TextView) view.findViewById(R.id.tv_send_code);
		sendCodeButton.setOnClickListener(this);
		voiceCodeButton = view.findViewById(R.id.tv_voice_code);
		voiceCodeButton.setOnClickListener(this);
		codeEditText = (EditText) view.findViewById(R.id.et_code);
		codeEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String code = codeEditText.getText().toString().trim();

				// Works on the trimmed text: " 123 " enables the button, while "12a4" or an
				// all-space entry disables it.
				if (!TextUtils.isEmpty(code) && code.matches("[0-9]+")) {
					nextButton.setEnabled(true);
				} else {
					nextButton.setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		view.findViewById(R.id.has_account_login).setOnClickListener(this);
		wechatLoginView = view.findViewById(R.id.rl_use_wx_login);
		wechatLoginView.setOnClickListener(this);
	}
	
	/**
	 * Validates the trimmed phone with StringUtils.isPhoneNumber before any request; the send
	 * button is only locked inside onSuccess, so it stays tappable while a request is in flight.
	 */
	private void requestVerifyCode() {
		String phone = phoneEditText.getText().toString().trim();

		if (!StringUtils.isPhoneNumber(phone)) {
			ToastUtils.showShort("请输入正确的手机号");
		} else {
			IResponseCallback<Object> callback = new IResponseCallback<Object>() {
				@Override
				public void onSuccess(Object data) {
					remainingSeconds = COUNT_DOWN_SECONDS;
					sendCodeButton.setText(getString(R.string.btn_v_code_count_down, remainingSeconds));
					sendCodeButton.setEnabled(false);
					sendCodeButton.setTextColor(Color.parseColor("#999999"));
					// Clearing pending ticks first means a second successful request restarts the
					// count instead of running two chains that would each subtract a second.
					handler.removeMessages(MSG_V_CODE_COUNTDOWN);
					handler.sendEmptyMessageDelayed(MSG_V_CODE_COUNTDOWN, 1000);
				}

				@Override
				public void onError(String message, int errorCode) {
					ToastUtils.showShort(message);
					sendCodeButton.setEnabled(true);
					sendCodeButton.setTextColor(getResources().getColor(R.color.linglong_vi_color));
				}
			};

			UserApi.sendVerifyCode(phone, null, callback);
		}
	}

	public void onBackClick(View view) {
		pop();
	}

	/**
	 * Logs the click, then starts WeChat authorization; the trailing 2 is passed to the helper as
	 * is, and onWeChatUserInfo is left empty.
	 */
	public void loginWithWeChat() {
		UserLogManager.getInstance().recordSync("loginwechat_click", null);
		
		ShareLoginHelper.getInstance(activity).authorize(activity, SHARE_MEDIA.WEIXIN, new ShareLoginHelper.ShareLoginCallback() {

			@Override
			public void onWeChatUserInfo(UserInfoForWeChat userInfo) {
			}

			@Override
			public void onLoginResponse(WeChatLoginResponse loginResponse) {
				// Both outcomes dismiss the progress UI and log a login_status event with source
				// "wechat", differing only in status "success" or "fail".
				dismissProgress();
				HashMap<String, String> paramsMap = new HashMap<>();
				paramsMap.put("status", "success");
				paramsMap.put("source", "wechat");
				UserLogManager.getInstance().recordSync("login_status", paramsMap);
				handleWeChatLogin(loginResponse);
			}

			@Override
			public void onLoginError(String errorMessage, int errorCode) {
				dismissProgress();
				HashMap<String, String> paramsMap = new HashMap<>();
				paramsMap.put("status", "fail");
				paramsMap.put("source", "wechat");
				UserLogManager.getInstance().recordSync("login_status", paramsMap);
				ToastUtils.showShort(errorMessage);
			}
		},2);
	}

	public void onHasAccountLoginClick(View view) {
		UserLogManager.getInstance().recordSync("login", null);
		// Sends a Umeng point with the stored uuid, or "" if none is stored, and the clicked
		// view's id as a string, before posting LoginFragment.
		UmenApi.getUmenBuriedPointInfo(PrefsStore.getString(LinglongApplication.getInstance(), "uuid", ""), "LSAMANotLoginVC", "GoToLoginPage", view.getId() + "", "0");
		postEvent(new LoginFragment());
	}
	/*
	 *微信登录
	 * param:@result
	 */
	private void handleWeChatLogin(WeChatLoginResponse result) {
		// Status "0" saves the account without a validity check and sends the user to bind a
		// phone. Either branch stores "weixin_" plus the user id, e.g. "weixin_42", and
		// Integer.parseInt throws NumberFormatException on a non-numeric id.
		if (result.status.equals("0")) {
			PrefsStore.putString(LinglongApplication.getInstance(), "pref_account_user_account", "weixin_" + result.userid);
			Account account = new Account();
			account.setUserid(Integer.parseInt(result.userid));
			account.setToken(result.token);
			account.setOpenid(result.openid);
			account.setUuid(result.uuid);
			Account.setAccount(account);
			postEvent(new BindPhoneFragment());
		}else{
			// Every other status needs Account.isValidAccount to pass. The chat username is built
			// from the id, e.g. 42 gives "linglong_42", and the progress UI stays up until a
			// loginEasemob callback dismisses it.
			showProgress("正在登录...");
			PrefsStore.putString(LinglongApplication.getInstance(), "pref_account_user_account","weixin_"+result.userid);
			Account  account = new Account();
	        account.setUserid(Integer.parseInt(result.userid));
	        account.setToken(result.token);
	        account.setOpenid(result.openid);
			account.setUuid(result.uuid);
	        if (Account.isValidAccount(account)) {
	        	Account.setAccount(account);
	        	UserApi.getMyInfo(userInfoCallback);
	        	setupScrollListener();
	        	//聊天系统用户登录
	        	String username = "linglong_" + Account.getAccount().getUserid();
	        	String pwd = "<easemob_password>";
	        	loginEasemob(username,pwd);
	        } else {
	        	dismissProgress();
	        	ToastUtils.showShort(getString(R.string.Login_failed));
	        }
		}
	}
	/**
	 * Used twice, once after the WeChat account is stored and again after the Easemob login
	 * succeeds, so each success fetches the profile and registers the Youzan user again.
	 */
	private IResponseCallback<UserInfo> userInfoCallback = new IResponseCallback<UserInfo>() {
		@Override
		public void onSuccess(UserInfo data) {
			onUserInfo(data);
		}

		@Override
		public void onError(String message, int errorCode) {
			ToastUtils.showShort(message == null ? "获取用户信息失败" : message);
		}

		public void onUserInfo(UserInfo response) {
			userInfo = response;

			// An account that already has info keeps it, so a repeat fetch only refreshes the
			// userInfo field.
			if (Account.getAccount().getInfo() == null) {
				if (Account.hasValidAccount()) {
					Account.getAccount().setInfo(userInfo.getUserInfo());
				}
			}

			registerYouzanUser();
		}
	};
	
	/**
	 * Reads userInfo, so it must run after onUserInfo has assigned it. Gender is parsed only when
	 * non-empty, e.g. "1" gives 1; a non-numeric value would throw NumberFormatException.
	 */
	private void registerYouzanUser() {
		YouzanUser user = new YouzanUser();
		user.setUserId(String.valueOf(userInfo.getUserInfo().getId()));
		user.setAvatar(userInfo.getUserInfo().getHead_img());
		if (!TextUtils.isEmpty(userInfo.getUserInfo().getGender()))
			user.setGender(Integer.parseInt(userInfo.getUserInfo().getGender()));
		user.setNickName(userInfo.getUserInfo().getTag_name());
		user.setTelephone(userInfo.getUserInfo().getPhone());
		user.setUserName(userInfo.getUserInfo().getName());

		// Registration is asynchronous; success is ignored and failure only shows the SDK's error
		// message.
		YouzanSDK.asyncRegisterUser(user, new OnRegister() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onFailed(QueryError error) {
				ToastUtils.showShort(error.getMsg());
			}
		});
	}

	@Override
	public void onClick(View v) {
		NBSEventTrace.onClickEvent(v);
		
		switch (v.getId()) {
		case R.id.tv_send_code:
			requestVerifyCode();
			break;
		case R.id.tv_voice_code:
			// The dialog shows the untrimmed field text, while requestVoiceCode sends the trimmed
			// phone.
			String phone = phoneEditText.getText().toString().trim();
			if (StringUtils.isPhoneNumber(phone)) {
				ConfirmDialog.showConfirm(activity, "我们将免费电话告知验证码\n" + phoneEditText.getText().toString(), "取消", "确认", new ConfirmDialog.ConfirmCallback() {
					@Override
					public void onConfirm() {
						requestVoiceCode();
					}
				});
			} else {
				ToastUtils.showShort("请输入正确的手机号");
			}
			break;
		case R.id.rl_use_wx_login:
			// Disabling the WeChat entry for 5000 ms stops repeated taps from opening several
			// authorizations; the delayed runnable turns it back on.
			wechatLoginView.setEnabled(false);
			wechatLoginView.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (wechatLoginView != null) {
						wechatLoginView.setEnabled(true);
					}
				}
			}, 5000);
			loginWithWeChat();
			break;
		case R.id.has_account_login:
			UserLogManager.getInstance().recordSync("login_already_click", null);
			onHasAccountLoginClick(v);
			break;
		case R.id.iv_back:
			pop();
			break;
		case R.id.tv_right:
			verifyAndNext();
			break;
		default:
			break;
		}
	}
	

	/**
	 * The reply goes through sendRequest to onRequestSuccess, which is empty here, so a voice
	 * request starts no countdown.
	 */
	private void requestVoiceCode() {
		String phone = phoneEditText.getText().toString().trim();
		RequestParams params = new RequestParams();
		params.put("phone", phone);
		sendRequest(ApiType.SEND_VOICE_CODE, params);
	}

	private void verifyAndNext() {
		String phone = phoneEditText.getText().toString().trim();
		String code = codeEditText.getText().toString().trim();

		// The digit check is already enforced by the next button's enabled state, so this only
		// rejects empty fields.
		if (TextUtils.isEmpty(phone)) {
			ToastUtils.showShort("手机号为空");
		} else if (TextUtils.isEmpty(code)) {
			ToastUtils.showShort("验证码为空");
		} else {
			/** need check auth code */
			UserApi.checkAuthCode(phone, code, checkCallback);
		}
	}

	private IResponseCallback<CheckResponse> checkCallback = new IResponseCallback<CheckResponse>() {
		@Override
		public void onSuccess(CheckResponse data) {
			onCheckResponse(data);
		}

		@Override
		public void onError(String message, int errorCode) {
			ToastUtils.showShort(message == null ? "验证失败" : message);
		}

		// The response body is not read; phone and code are taken from the fields when the reply
		// arrives, under the keys "extra_code" and "extra_phone".
		public void onCheckResponse(CheckResponse response) {
			RegisterInfoFragment bs = new RegisterInfoFragment();
			Bundle bundle = new Bundle();
			bundle.putString("extra_code",codeEditText.getText().toString().trim());
			bundle.putString("extra_phone",phoneEditText.getText().toString().trim());
			bs.setArguments(bundle);
			postEvent(bs);
		}
	};

	@Override
	public void onRequestSuccess(Request request) {

	}
	/*
	 * 用户登录环信
	 */
	public void loginEasemob(final String username, final String pwd){
		 // Each failed precondition returns without a callback and without touching the progress
		 // UI; only the missing-network case shows a toast.
		 if (!NetworkUtils.isNetworkConnected(activity)) {
	            ToastUtils.showShort(R.string.network_isnot_available);
	            return;
	        }
	        if (TextUtils.isEmpty(username)) {
	            return;
	        }
	        if (TextUtils.isEmpty(pwd)) {
	            return;
	        }
	        EMChatManager.getInstance().login(username, pwd, new EMCallBack() {

	            @Override
	            public void onSuccess() {
	                // A null activity means the fragment is detached, so nothing is touched.
	                // Otherwise the order is: dismiss progress, finish, open MainLLActivity,
	                // record the username, load conversations, toast, then fetch the profile
	                // again.
	                if (activity == null) {
	                    return;
	                }
	                dismissProgress();
	                activity.finish();
	                startActivity(new Intent(activity, MainLLActivity.class));

	                AccountManager.getInstance().setCurrentUsername(username);
	                EMChatManager.getInstance().loadAllConversations();
	                activity.runOnUiThread(new Runnable() {
	                    @Override
	                    public void run() {
	                            showProgress(false);
	                            Toast.makeText(activity, R.string.login_success_toast, Toast.LENGTH_SHORT).show();

	                    }
	                });
					UserApi.getMyInfo(userInfoCallback);
	            }

	            @Override
	            public void onProgress(int progress, String status) {

	            }

	            @Override
	            public void onError(int code, final String message) {
	                if (activity == null) {
	                    return;
	                }
	                dismissProgress();
	    			// Also queues closeProgress to hide the spinner. The account stored in
	    			// handleWeChatLogin is then replaced with an empty Account, so no
	    			// half-logged-in state is kept.
	    			handler.sendEmptyMessage(closeProgress);
	                activity.runOnUiThread(new Runnable() {
	                    @Override
	                    public void run() {
	                        Toast.makeText(activity, getString(R.string.Login_failed) + message, Toast.LENGTH_SHORT).show();
	                    }
	                });
					Account.setAccount(new Account());
				}
	        });
	}
	
	/**
	 * Message code for hiding the progress bar; it must not collide with MSG_V_CODE_COUNTDOWN.
	 */
	public static final int closeProgress = 10;
	/**
	 * Each countdown tick decrements and then reposts itself after 1000 ms. From 60, the voice
	 * button appears at 40, and values below 10 get a "0" prefix, e.g. 9 is shown as "0" plus the
	 * formatted string. At 0 the done text is set, the button is re-enabled and true is returned
	 * without reposting.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override	
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_V_CODE_COUNTDOWN:
					remainingSeconds--;
					if (remainingSeconds <= 40 && voiceCodeButton.getVisibility() != View.VISIBLE) {
						voiceCodeButton.setVisibility(View.VISIBLE);
					}
					if (remainingSeconds == 0) {
						// The chain actually stops because this branch returns before the repost
						// below; this call clears the base fragment's handler, not this one.
						LoginActivity.super.handler.removeMessages(MSG_V_CODE_COUNTDOWN);
						sendCodeButton.setText(R.string.btn_v_code_count_down_done);
						sendCodeButton.setEnabled(true);

						return true;
					} else if (remainingSeconds < 10) {
						sendCodeButton.setText("0" + getString(R.string.btn_v_code_count_down, remainingSeconds));
					} else {
						sendCodeButton.setText(getString(R.string.btn_v_code_count_down, remainingSeconds));
					}

					handler.sendEmptyMessageDelayed(MSG_V_CODE_COUNTDOWN, 1000);
					break;
					case closeProgress:
						showProgress(false);
						break;
			}
			return false;
		}
	});

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public void showProgress(final boolean show) {

		// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
		// for very easy animations. If available, use these APIs to fade-in
		// the progress spinner.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			// Returns when detached, because getResources below needs the fragment attached to an
			// activity.
			if (activity == null)
				return;
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

			// Visibility is applied before the fade and again when it ends, so the final state
			// holds once the animation finishes.
			progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
			progressBar.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
				}
			});
		} else {
			// The ViewPropertyAnimator APIs are not available, so simply show
			// and hide the relevant UI components.

			progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onDestroy() {
		// Hides the spinner and clears countdown and closeProgress messages from the base
		// fragment's handler before the line below clears this fragment's countdown.
		showProgress(false);
		super.handler.removeMessages(MSG_V_CODE_COUNTDOWN);
		super.handler.removeMessages(closeProgress);
		// stop the verify code countdown of this fragment
		handler.removeMessages(MSG_V_CODE_COUNTDOWN);
		super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards the result to the share API so the WeChat authorization started in
		// loginWithWeChat can complete.
		super.onActivityResult(requestCode, resultCode, data);
		AppUtils.logDebug(TAG,"" + requestCode);
		ShareLoginHelper.getInstance(activity).getShareApi().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause below so Umeng can time the session.
		MobclickAgent.onResume(activity);

	}
	@Override
	public void onPause() {
		super.onPause();
		// Only the base handler is cleared here; this fragment's countdown keeps ticking while
		// paused.
		super.handler.removeMessages(MSG_V_CODE_COUNTDOWN);
		MobclickAgent.onPause(activity);

	}
	/**
	 * Requests a Qiniu token; both callbacks are empty, so nothing in this class uses the returned
	 * token.
	 */
	public static void setupScrollListener(){
		QiniuApi.getQiniuToken(new IResponseCallback<QiniuToken>() {
			@Override
			public void onSuccess(QiniuToken data) {
				onQiniuToken(data);
			}
			@Override
			public void onError(String message, int errorCode) {
				
			}
			public void onQiniuToken(QiniuToken response) {
			}
		});
	}
}
