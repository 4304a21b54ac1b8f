/*
 * Hosts the phone and email registration forms as child fragments in R.id.fl_content and switches
 * between them through the tv_regist_way link. The phone form is added at start under TAG_PHONE,
 * and the email form is added on the first switch. After that both forms stay attached and are
 * swapped with hide and show, while isPhoneMode records which one is visible. When the keyboard
 * appears, setupScrollListener adjusts the top edges of the icon, the link and the content.
 */
package com.veldefen.linglong.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.R;
import com.veldefen.linglong.utils.AppUtils2;
import com.veldefen.linglong.utils.KeyboardUtils;
import com.veldefen.linglong.utils.KeyboardUtils.KeyboardChangeListener;

/**
 * 注册fragment，可在手机注册和邮箱注册之间切换
 * 
 */
public class RegisterPhoneFragment extends BaseFragment implements
		OnClickListener {

	private static final String TAG = RegisterPhoneFragment.class
			.getSimpleName();
	private static final String TAG_PHONE = "phone";
	private static final String TAG_EMAIL = "email";
	private TextView registWayView;
	private boolean isPhoneMode = true; // 是否是手机注册模式
	/**
	 * Both children are built with this fragment: index 0 is the phone form and index 1 the email
	 * form, which is the order onClick relies on.
	 */
	private Fragment fragments[] = { new PhoneVerifyFragment(),
			new EmailRegisterFragment() };
	private View iconView;
	private View contentView;
	private FragmentManager childFragmentManager;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_regist_phone;
	}

	@Override
	public void initView(View view) {
		childFragmentManager = getChildFragmentManager();

		// 默认显示第一个
		childFragmentManager.beginTransaction().add(R.id.fl_content, fragments[0], TAG_PHONE)
				.commit();

		registWayView = (TextView) view.findViewById(R.id.tv_regist_way);
		iconView = view.findViewById(R.id.iv_icon);
		contentView = view.findViewById(R.id.fl_content);
		registWayView.setOnClickListener(this);

		observeKeyboard();
	}

	private void observeKeyboard() {
		KeyboardUtils.observeKeyboard(activity,
				new KeyboardChangeListener() {

					@Override
					public void onKeyboardChanged(int keyboardHeight,
							boolean isVisible) {
						if (isVisible) {
							setupScrollListener();
						}
					}
				});
	}

	@Override
	public void onClick(View v) {
		NBSEventTrace.onClickEvent(v);
		switch (v.getId()) {
		case R.id.tv_regist_way:
			FragmentTransaction ft = childFragmentManager.beginTransaction();
			// 如果是手机注册模式
			if (isPhoneMode) {
				// The tag lookup ensures the email form is added only on the first switch; later
				// switches show the existing instance.
				if (childFragmentManager.findFragmentByTag(TAG_EMAIL) == null) {
					ft.hide(fragments[0])
							.add(R.id.fl_content, fragments[1], TAG_EMAIL)
							.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
							.commit();
					registWayView.setText("用手机注册");
				} else {
					ft.hide(fragments[0]).show(fragments[1])
							.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
							.commit();
					registWayView.setText("用手机注册");
				}
			} else {
				ft.hide(fragments[1]).show(fragments[0])
						.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
				registWayView.setText("用邮箱注册");
			}
			// The mode flips after whichever branch committed, so the next click goes the other
			// way.
			isPhoneMode = !isPhoneMode;
			break;

		default:
			break;
		}
	}

	/**
	 * Sets top edges directly: the icon and the link to minus their own height, and the content to
	 * 10dp. Only the top edge changes and the bottoms stay put, so each view's height changes too.
	 * A later layout pass can undo these values.
	 */
	public void setupScrollListener() {

		iconView.setTop(-iconView.getHeight());

		registWayView.setTop(-registWayView.getHeight());

		contentView.setTop(AppUtils2.dpToPx(activity, 10));
	}
}
