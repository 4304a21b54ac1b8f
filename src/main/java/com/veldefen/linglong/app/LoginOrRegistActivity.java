/*
 * Entry screen that offers login with an existing account or with WeChat. Clicks arrive in
 * onClick. The account button posts a FragmentStartRequest for LoginFragment on the default
 * EventBus. The WeChat button authorizes through ShareLoginHelper, and onWeChatLoginSuccess stores
 * the returned user id and token in Account. A response with status "0" opens MainLLActivity with
 * isNewUser set. Any other status logs into the chat server, then opens MainLLActivity unless the
 * islog preference is true. onActivityResult forwards results to the share API that the
 * authorization uses.
 */
package com.veldefen.linglong.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.BaseActivity;
import com.veldefen.linglong.EM.AccountManager;
import com.veldefen.linglong.utils.NetworkUtils;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.UmenApi;
import com.veldefen.linglong.api.UserApi;
import com.veldefen.linglong.api.protocal.Request;
import com.veldefen.linglong.event.FragmentStartRequest;
import com.veldefen.linglong.fragment.LoginFragment;
import com.veldefen.linglong.fragment.RegisterWelcomeFragment;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.UserInfo;
import com.veldefen.linglong.model.UserInfoForWeChat;
import com.veldefen.linglong.model.WeChatLoginResponse;
import com.veldefen.linglong.utils.ToastUtils;
import com.veldefen.linglong.utils.UserLogManager;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.PrefsStore;
import com.veldefen.linglong.utils.ShareLoginHelper;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.youzan.sdk.YouzanSDK;
import com.youzan.sdk.YouzanUser;
import com.youzan.sdk.http.engine.OnRegister;
import com.youzan.sdk.http.engine.QueryError;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class LoginOrRegistActivity extends BaseActivity implements View.OnClickListener {


	private ProgressBar progressBar;
	/**
	 * Used only for the debug log in onActivityResult. Its value is the UserApi class name, not
	 * this activity's.
	 */
	private static final String TAG = UserApi.class.getSimpleName();
	/**
	 * uiHandler handles only this value. It is 10 here, not the 101 used by LoginActivity.
	 */
	public static final int closeProgress = 10;
	/**
	 * Filled by userInfoCallback and read by initTitleBar, which needs it and its inner info to be
	 * non-null.
	 */
	private UserInfo userInfo;

	private Handler uiHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case closeProgress:
					showProgress(false);
					break;
			}
			return false;
		}
	});

	/**
	 * On success it keeps the user info, copies it into Account when needed, then registers the
	 * user with Youzan through initTitleBar. Errors are ignored.
	 */
	private IResponseCallback<UserInfo> userInfoCallback = new IResponseCallback() {
		@Override
		public void onSuccess(Object data) {
			UserInfo userInfo = (UserInfo) data;
			handleUserInfo(userInfo);
		}

		public void handleUserInfo(UserInfo userInfo) {
			LoginOrRegistActivity.this.userInfo = userInfo;
			// Info is copied only when the account is valid and has none, so existing info is
			// never overwritten.
			if (Account.getAccount().getInfo() == null && Account.hasValidAccount()) {
				Account.getAccount().updateInfo(LoginOrRegistActivity.this.userInfo.getUserInfo());
			}
			initTitleBar();

		}

		@Override
		public void onError(String errorMsg, int code) {
		}
	};

	@Override
	public int getLayoutId() {
		return R.layout.activity_login_or_register;
	}

	@Override
	public void initView() {
		// Both buttons use this activity as their listener, so their clicks land in onClick.
		progressBar = (ProgressBar) this.findViewById(R.id.login_progress);
		this.findViewById(R.id.has_account_login).setOnClickListener(this);
		this.findViewById(R.id.rl_use_wx_login).setOnClickListener(this);
	}

	@Override
	protected boolean shouldRegisterFinishReceiver() {
		return true;
	}

	@Override
	public void initData() {
	}

	public void close(View v) {
		LoginOrRegistActivity.this.finish();
	}

	/**
	 * Records the click, then asks the default EventBus listeners to show RegisterWelcomeFragment.
	 */
	public void goToRegister() {	
		UserLogManager.getInstance().record("registerbtn_click", null);
		EventBus.getDefault()
				.post(new FragmentStartRequest(new RegisterWelcomeFragment()));
	}
	
	/**
	 * Both outcomes dismiss the progress dialog first and then record the result with source
	 * wechat. A success continues in onWeChatLoginSuccess, and an error shows its message in a
	 * short toast.
	 */
	public void loginWithWeChat() {
		UserLogManager.getInstance().record("loginwechat_click", null);
		ShareLoginHelper.getInstance(this).authorize(this, SHARE_MEDIA.WEIXIN, new ShareLoginHelper.ShareLoginCallback() {
			@Override
			public void onLoginResponse(WeChatLoginResponse response) {
				dismissProgressDialog();
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("status", "success");
				params.put("source", "wechat");
				UserLogManager.getInstance().record("login_status",params);
				onWeChatLoginSuccess(response);
			}

			@Override
			public void onLoginError(String message, int statusCode) {
				dismissProgressDialog();
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("status", "fail");
				params.put("source", "wechat");
				UserLogManager.getInstance().record("login_status",params);
				ToastUtils.showShort(message);
			}

			@Override
			public void onWeChatUserInfo(UserInfoForWeChat userInfoForWeChat) {

			}
		}, 2);
	}

	/**
	 * The clicked view's id is sent as one of the analytics fields, along with the stored uuid
	 * (empty when absent), before LoginFragment is requested over EventBus.
	 */
	public void login(View v) {
		UserLogManager.getInstance().record("login", null);
		UmenApi.getUmenBuriedPointInfo(PrefsStore.getString(LinglongApplication.getInstance(), "uuid", ""),
				"LSAMANotLoginVC", "GoToLoginPage", String.valueOf(v.getId()), "0");
		EventBus.getDefault()
				.post(new FragmentStartRequest(new LoginFragment()));
	}

	/**
	 * Integer.parseInt throws NumberFormatException when userid is not numeric, and a null status
	 * throws at the equals call. Status "0" takes the new-user route and skips the chat login. Any
	 * other value logs in to chat as linglong_ followed by the stored id, for example linglong_42.
	 */
	private void onWeChatLoginSuccess(WeChatLoginResponse rp) {
		Account account = Account.getAccount();
		// 保存账号信息
		account.setUserid(Integer.parseInt(rp.userid));
		account.setToken(rp.token);
		Account.setAccount(account);
		if (rp.status.equals("0")) {
			Intent intent = new Intent();
			intent.putExtra("isNewUser", true);
			intent.setClass(this, MainLLActivity.class);
			startActivity(intent);
			finish();
		} else {
			loginEasemob("linglong_"+Account.getAccount().getUserid(), "YOUR_EASEMOB_PASSWORD");
		}
	}

	/**
	 * Builds a YouzanUser from userInfo and registers it asynchronously. Only a failure is shown.
	 * An empty gender is left unset; any other non-numeric one makes Integer.parseInt throw.
	 */
	private void initTitleBar() {
		YouzanUser user = new YouzanUser();
		// getUserInfo() is dereferenced on every line, so the outer and inner objects must both be
		// present.
		user.setUserId(String.valueOf(userInfo.getUserInfo().getId()));
		user.setAvatar(userInfo.getUserInfo().getHead_img());
		if (!TextUtils.isEmpty(userInfo.getUserInfo().getGender()))
			user.setGender(Integer.parseInt(userInfo.getUserInfo().getGender()));
		user.setNickName(userInfo.getUserInfo().getTag_name());
		user.setTelephone(userInfo.getUserInfo().getPhone());
		user.setUserName(userInfo.getUserInfo().getName());
		YouzanSDK.asyncRegisterUser(user, new OnRegister() {
			@Override
			public void onFailed(QueryError queryError) {
				Toast.makeText(LoginOrRegistActivity.this, queryError.getMsg(), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess() {

			}
		});
	}

	@Override
	public void onClick(View v) {
		NBSEventTrace.onClickEvent(v);
		// Ids other than these two fall through and do nothing.
		switch (v.getId()) {
		case R.id.rl_use_wx_login:
			loginWithWeChat();
			break;
		case R.id.has_account_login:
			UserLogManager.getInstance().record("login_already_click", null);
			login(v);
			break;
		}
	}

	/**
	 * Unlike the version in LoginActivity, the offline case shows only the toast and sends no
	 * closeProgress message. An empty id or password returns silently.
	 */
	public void loginEasemob(String pUserId, String pPassword) {
		if (!NetworkUtils.isNetworkConnected(this)) {
			Toast.makeText(this, R.string.network_isnot_available,
					Toast.LENGTH_SHORT).show();
			return;
		}

		final String username = pUserId;
		final String password = pPassword;

		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
			return;
		}

		EMChatManager.getInstance().login(username, password, new EMCallBack() {

			@Override
			public void onSuccess() {
				AccountManager.getInstance().setCurrentUsername(username);
				EMChatManager.getInstance().loadAllConversations();
				LoginOrRegistActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showProgress(false);
						Toast.makeText(LoginOrRegistActivity.this,R.string.login_success_toast,Toast.LENGTH_SHORT).show();
					}
				});

				// islog defaults to false, so MainLLActivity opens unless the flag has been stored
				// as true. When it is true, the toast shows but this screen stays open.
				boolean islog = PrefsStore.getBoolean(LinglongApplication.getInstance(),"islog", false);
				if (!islog) {
					LoginOrRegistActivity.this.dismissProgressDialog();
					Intent intent = new Intent(LoginOrRegistActivity.this,MainLLActivity.class);
					LoginOrRegistActivity.this.startActivity(intent);
					LoginOrRegistActivity.this.finish();
				}

			}

			@Override
			public void onProgress(int progress, String status) {

			}

			@Override
			public void onError(int code, String message) {
				// The progress view is hidden through uiHandler and the toast goes through
				// runOnUiThread, so both run on the main thread.
				uiHandler.sendEmptyMessage(closeProgress);
				final String msg = message;
				LoginOrRegistActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(),LoginOrRegistActivity.this.getString(R.string.Login_failed) + msg, Toast.LENGTH_SHORT).show();
					}
				});
				// After a failed chat login the current account is replaced with a new Account
				// object, dropping the id and token stored in onWeChatLoginSuccess.
				Account.setAccount(new Account());
			}
		});

	}

	@Override
	public void finish() {
		super.finish();
		this.overridePendingTransition(0, R.anim.fragment_slide_out_bottom);
	}

	@Override
	public void onRequestSuccess(Request paramRequest) {

	}

	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public void showProgress(final boolean show) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(
					android.R.integer.config_shortAnimTime);

			progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
			progressBar.animate().setDuration(shortAnimTime)
					.alpha(show ? 1 : 0)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							progressBar.setVisibility(show ? View.VISIBLE
									: View.GONE);
						}
					});

		} else {
			progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is logged, then the result is handed to the share API so the
		// authorization started in loginWithWeChat can receive it.
		AppUtils.logDebug(TAG, "" + requestCode);
		ShareLoginHelper.getInstance(this).getShareApi().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause in onPause to report the session.
		com.umeng.analytics.MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		com.umeng.analytics.MobclickAgent.onPause(this);
	}
}
