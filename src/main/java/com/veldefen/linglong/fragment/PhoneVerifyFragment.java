/*
 * Collects a phone number, asks the server to send a verification code, runs a 60-second resend
 * countdown on the send button, and opens RegisterInfoActivity once the server accepts the phone
 * and code. Clicks are routed through onClick. The send button calls initScrollListener, which
 * fires the request and arms the countdown. The next button calls verifyPhoneCode, whose result
 * arrives in checkCodeCallback. The countdown field is shared by initScrollListener, the handler
 * and the pause/resume pair, and the handler reposts itself one second at a time until the count
 * reaches zero.
 */
package com.veldefen.linglong.fragment;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.UserApi;
import com.veldefen.linglong.app.RegisterInfoActivity;
import com.veldefen.linglong.model.CheckResponse;
import com.veldefen.linglong.utils.AppUtils2;
import com.veldefen.linglong.utils.KeyboardUtils;
import com.veldefen.linglong.utils.KeyboardUtils.KeyboardChangeListener;
import com.veldefen.linglong.utils.ToastUtils;

/**
 * 输入手机号页面，发送验证码及验证
 * 
 */
public class PhoneVerifyFragment extends BaseFragment2 implements
		OnClickListener {
	/**
	 * Message id for countdown ticks, so removeMessages can drop pending ticks without touching
	 * other messages on the handler.
	 */
	private static final int MSG_V_CODE_COUNTDOWN = 1001;
	private static final int COUNT_DOWN_SECONDS = 60;

	/**
	 * Seconds left before the send button is usable again; 0 means no countdown is running, which
	 * is what onResume tests before restarting the ticks.
	 */
	private int countDown;
	private EditText phoneEditor;
	private TextView sendCodeButton;
	private EditText codeEditor;
	private View nextButton;
	private View codeContainer;

	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that builds the
	 * fragment, so handleMessage runs on that thread.
	 */
	private Handler countDownHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_V_CODE_COUNTDOWN:
				// The count is decremented before it is shown: starting at 60, the first tick
				// shows 59 and the sixtieth tick reaches 0 and restores the button.
				countDown--;
				if (countDown == 0) {
					// Drops any tick still queued, so the reset label and enabled state are not
					// overwritten by a stray decrement.
					countDownHandler.removeMessages(MSG_V_CODE_COUNTDOWN);
					sendCodeButton.setText(R.string.btn_v_code_count_down_done);
					sendCodeButton.setEnabled(true);
				} else {
					sendCodeButton.setText(getString(
							R.string.btn_v_code_count_down, countDown));
					// Only this branch reposts, so the tick chain ends by itself when the count
					// reaches zero.
					countDownHandler.sendEmptyMessageDelayed(
							MSG_V_CODE_COUNTDOWN, 1000);
				}
				break;

			default:
				super.handleMessage(msg);
			}
		}
	};

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_regist_phone_xq;
	}

	@Override
	public void initViews(View view) {

		phoneEditor = (EditText) view.findViewById(R.id.et_phone);
		sendCodeButton = (TextView) view.findViewById(R.id.tv_send_code);
		sendCodeButton.setOnClickListener(this);

		codeEditor = (EditText) view.findViewById(R.id.et_code);
		nextButton = view.findViewById(R.id.tv_next);
		codeContainer = view.findViewById(R.id.ll_box2);
		nextButton.setOnClickListener(this);
		// While the keyboard is visible, the next button is placed 10dp below the bottom of the
		// code container with its height kept. layout() moves it without changing layout params,
		// so a later layout pass can put it back.
		KeyboardUtils.observeKeyboard(getActivity(),
				new KeyboardChangeListener() {

					@Override
					public void onKeyboardChanged(int keyboardHeight,
							boolean isVisible) {

						if (isVisible) {
							nextButton.layout(
									nextButton.getLeft(),
									codeContainer.getBottom()
											+ AppUtils2.dpToPx(getActivity(),
													10),
									nextButton.getRight(),
									codeContainer.getBottom()
											+ AppUtils2.dpToPx(getActivity(),
													10)
											+ nextButton.getHeight());
						}
					}
				});
		codeEditor.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String code = codeEditor.getText().toString().trim();
				// Next is enabled only for a non-empty trimmed code made of ASCII digits: "1234"
				// enables it, while "12a4" or "   " disables it.
				if (TextUtils.isEmpty(code) || !code.matches("[0-9]+")) {
					nextButton.setEnabled(false);
				} else {
					nextButton.setEnabled(true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Sends a code for the trimmed phone number, or shows a toast if the number is empty. The
	 * countdown starts at once without waiting for the response, so a failed request still locks
	 * the button for 60 seconds. Success is ignored and errors are shown as a toast.
	 */
	private void initScrollListener() {
		String phone = phoneEditor.getText().toString().trim();
		if (TextUtils.isEmpty(phone)) {
			ToastUtils.showShort("手机号为空");
		} else {
			UserApi.sendVerifyCode(phone, null, new IResponseCallback<Object>() {

				@Override
				public void onSuccess(Object object) {

				}

				@Override
				public void onError(String msg, int code) {
					ToastUtils.showShort(msg);
				}
			});
			countDown = COUNT_DOWN_SECONDS;
			sendCodeButton.setText(getString(R.string.btn_v_code_count_down,
					countDown));
			sendCodeButton.setEnabled(false);
			// Clearing pending ticks first keeps a single chain running; two chains would
			// decrement the same counter twice per second.
			countDownHandler.removeMessages(MSG_V_CODE_COUNTDOWN);
			countDownHandler.sendEmptyMessageDelayed(MSG_V_CODE_COUNTDOWN, 1000);
		}
	}

	/**
	 * Handles the result of checkAuthCode. Success opens the registration info screen without
	 * reading the response body, and failure shows the server message, or a generic text when the
	 * message is null.
	 */
	private IResponseCallback<CheckResponse> checkCodeCallback = new IResponseCallback<CheckResponse>() {

		@Override
		public void onSuccess(CheckResponse checkResponse) {
			handleCheckResponse(checkResponse);
		}
		
		public void handleCheckResponse(CheckResponse checkResponse) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), RegisterInfoActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			// Phone and code are read from the editors again when the response arrives, so edits
			// made while the request was in flight are what get passed on.
			intent.putExtra(RegisterInfoFragment.EXTRA_CODE, codeEditor.getText().toString().trim());
			intent.putExtra(RegisterInfoFragment.EXTRA_PHONE, phoneEditor.getText().toString().trim());
			// The phone path always passes an empty email.
			intent.putExtra(RegisterInfoFragment.EXTRA_EMAIL, "");
			startActivity(intent);
		}

		@Override
		public void onError(String msg, int code) {
			ToastUtils.showShort(msg == null ? "验证失败" : msg);
		}
	};

	@Override
	public void onClick(View v) {
		NBSEventTrace.onClickEvent(v);
		switch (v.getId()) {
		case R.id.tv_send_code:
			initScrollListener();
			break;

		case R.id.tv_next:

			verifyPhoneCode();
			break;

		default:
			break;
		}
	}

	/**
	 * Checks the phone first and then the code, so only the first empty field is reported, and the
	 * request goes out only when both are present.
	 */
	private void verifyPhoneCode() {
		String phone = phoneEditor.getText().toString().trim();
		// 这是验证码
		String pwd = codeEditor.getText().toString().trim();
		if (TextUtils.isEmpty(phone)) {
			ToastUtils.showShort("手机号为空");
		} else if (TextUtils.isEmpty(pwd)) {
			ToastUtils.showShort("验证码为空");
		} else {
			UserApi.checkAuthCode(phone, pwd,
					checkCodeCallback);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pending ticks are dropped while paused; onResume restarts a countdown still in progress.
		countDownHandler.removeMessages(MSG_V_CODE_COUNTDOWN);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restarts the tick chain paused in onPause, resuming from the stored count rather than
		// from 60.
		if (countDown > 0) {
			countDownHandler.removeMessages(MSG_V_CODE_COUNTDOWN);
			countDownHandler.sendEmptyMessageDelayed(MSG_V_CODE_COUNTDOWN, 1000);
		}
	}
}
