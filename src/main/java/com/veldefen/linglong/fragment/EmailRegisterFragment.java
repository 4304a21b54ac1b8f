/*
 * Reads an address typed into et_email and, when tv_next is tapped, hands it on to the next
 * sign-up screen. Only emptiness is checked here; the address format is not. The phone and code
 * extras are filled with empty strings, so the next screen still finds all three values.
 */
package com.veldefen.linglong.fragment;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.R;
import com.veldefen.linglong.app.RegisterInfoActivity;
import com.veldefen.linglong.utils.ToastUtils;

/**
 * 输入邮箱页面: the e-mail sign-up form. The next step is RegisterInfoActivity, given the e-mail
 * with an empty phone and code.
 */
public class EmailRegisterFragment extends BaseFragment2 implements View.OnClickListener {

	private EditText emailEditor;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_regist_email;
	}

	@Override
	public void initViews(View view) {
		emailEditor = (EditText) view.findViewById(R.id.et_email);
		view.findViewById(R.id.tv_next).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		NBSEventTrace.onClickEvent(v);
		// Trimming first makes an entry of only spaces count as empty, which shows the toast and
		// keeps the user on this screen.
		String email = emailEditor.getText().toString().trim();
		if (TextUtils.isEmpty(email)) {
			ToastUtils.showShort("邮箱为空");
			return;
		}
		Intent intent = new Intent();
		intent.setClass(getActivity(), RegisterInfoActivity.class);
		// CLEAR_TOP closes any activities above a RegisterInfoActivity already in the task, so
		// that existing instance receives this intent instead of a second copy being stacked on
		// top.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		// Empty strings rather than absent extras mark that this sign-up carries no phone or code.
		intent.putExtra(RegisterInfoFragment.EXTRA_CODE, "");
		intent.putExtra(RegisterInfoFragment.EXTRA_PHONE, "");
		intent.putExtra(RegisterInfoFragment.EXTRA_EMAIL, email);
		startActivity(intent);
	}
}
