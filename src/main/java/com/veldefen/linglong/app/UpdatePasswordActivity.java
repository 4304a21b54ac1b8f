/*
 * Runs the password-recovery screen. initView adds FindPasswordFragment under PHONE_TAG into
 * fl_content. switchFragment then moves between it and PasswordEditFragment under SET_PASSWORD_TAG
 * by hiding one and showing or adding the other. Whenever the soft keyboard shows, initTitleBar
 * shifts the icon and content upward.
 */
package com.veldefen.linglong.app;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.BaseActivity;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.protocal.Request;
import com.veldefen.linglong.fragment.FindPasswordFragment;
import com.veldefen.linglong.fragment.PasswordEditFragment;
import com.veldefen.linglong.utils.AppUtils2;
import com.veldefen.linglong.utils.KeyboardUtils;

public class UpdatePasswordActivity extends BaseActivity {

	private FragmentManager fragmentManager;
	private View iconView;
	private View titleView;
	private View contentView;
	private TextView nameView;
	public static final String PHONE_TAG = "phone";
	public static final String SET_PASSWORD_TAG = "setPassword";

	/**
	 * Created once per activity instance. switchFragment indexes them directly: 0 for the phone
	 * step and 1 for the new-password step.
	 */
	private Fragment[] fragments = new Fragment[] { new FindPasswordFragment(),
			new PasswordEditFragment() };

	@Override
	public int getLayoutId() {
		return R.layout.activity_update_password;
	}

	@Override
	public void initView() {
		iconView = findViewById(R.id.iv_icon);
		titleView = findViewById(R.id.title);
		nameView = (TextView) findViewById(R.id.tv_name);
		contentView = findViewById(R.id.fl_content);

		fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction().add(R.id.fl_content, fragments[0], PHONE_TAG).commit();

		initListeners();
		nameView.setText("找回密码");
	}

	private void initListeners() {
		KeyboardUtils.observeKeyboard(this, new KeyboardUtils.KeyboardChangeListener() {
			@Override
			public void onKeyboardChanged(int keyboardHeight, boolean isKeyboardShowing) {
				if (isKeyboardShowing) {
					initTitleBar();
				}
			}
		});

		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NBSEventTrace.onClickEvent(v);
				onBackPressed();
			}
		});
	}

	public void initTitleBar() {
		// Moves the icon up by its full height and sets the content top to the title height plus
		// 10 dp, converted to pixels by dpToPx.
		iconView.setTop(-iconView.getHeight());
		contentView.setTop(titleView.getHeight() + AppUtils2.dpToPx(this, 10));
	}

	@Override
	public void onRequestSuccess(Request request) {

	}

	public void switchFragment(String tag) {

		// 4097: fragment open transition
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// The first switch adds PasswordEditFragment; later switches only show it. Both go on the
		// back stack, so back or iv_back returns to the phone step. Any other tag, null included,
		// shows the phone step without a back-stack entry.
		if (SET_PASSWORD_TAG.equals(tag)) {
			if (fragmentManager.findFragmentByTag(tag) == null) {
				transaction.hide(fragments[0]).add(R.id.fl_content, fragments[1], SET_PASSWORD_TAG)
						.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null).commit();
			} else {
				transaction.hide(fragments[0]).show(fragments[1]).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
						.addToBackStack(null).commit();
			}
		} else {
			transaction.hide(fragments[1]).show(fragments[0]).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
					.commit();
		}
	}

	public FindPasswordFragment getPhoneFragment() {
		// Looks the fragment up by tag, so this returns whatever instance the manager holds under
		// PHONE_TAG, or null if none.
		return (FindPasswordFragment) fragmentManager.findFragmentByTag(PHONE_TAG);
	}
}
