/*
 * Shows toasts through one shared Toast object, created lazily with the application context. A new
 * call replaces the text and duration of the current toast instead of stacking another one.
 */
package com.veldefen.linglong.utils;

import android.widget.Toast;

import com.veldefen.linglong.LinglongApplication;

public class ToastUtils {

	/**
	 * Reused by every method here until cancelAndShowShort drops it.
	 */
	private static Toast toast;


	public static void showShort(CharSequence text) {
		if (toast == null) {
			toast = Toast.makeText(LinglongApplication.getInstance(), text, Toast.LENGTH_SHORT);
		} else {
			// Duration is reset on reuse, because the shared toast may last have been shown with
			// LENGTH_LONG.
			toast.setText(text);
			toast.setDuration(Toast.LENGTH_SHORT);
		}
		toast.show();
	}

	/**
	 * 短时间显示Toast
	 * 
	 * @param resId
	 */
	public static void showShort(int resId) {
		// Exceptions here, such as an unknown resource id, are printed and the call shows nothing.
		try {
			if (toast == null) {
				toast = Toast.makeText(LinglongApplication.getInstance(), resId, Toast.LENGTH_SHORT);
			} else {
				toast.setText(resId);
				toast.setDuration(Toast.LENGTH_SHORT);
			}
			toast.show();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * 长时间显示Toast
	 *
	 * @param text
	 */
	public static void showLong(CharSequence text) {
		if (toast == null) {
			toast = Toast.makeText(LinglongApplication.getInstance(), text, Toast.LENGTH_LONG);
		} else {
			toast.setText(text);
			toast.setDuration(Toast.LENGTH_LONG);
		}
		toast.show();
	}

	/**
	 * 长时间显示Toast
	 *
	 * @param resId
	 */
	public static void showLong(int resId) {
		if (toast == null) {
			toast = Toast.makeText(LinglongApplication.getInstance(), resId, Toast.LENGTH_LONG);
		} else {
			toast.setText(resId);
			toast.setDuration(Toast.LENGTH_LONG);
		}
		toast.show();
	}

	/**
	 * 自定义显示Toast时间
	 *
	 * @param text
	 * @param duration
	 */
	public static void show(CharSequence text, int duration) {
		// duration is passed to Toast unchanged, so it is expected to be Toast.LENGTH_SHORT or
		// Toast.LENGTH_LONG.
		if (toast == null) {
			toast = Toast.makeText(LinglongApplication.getInstance(), text, duration);
		} else {
			toast.setText(text);
			toast.setDuration(duration);
		}
		toast.show();
	}

	/**
	 * 自定义显示Toast时间
	 *
	 * @param resId
	 * @param duration
	 */
	public static void show(int resId, int duration) {
		if (toast == null) {
			toast = Toast.makeText(LinglongApplication.getInstance(), resId, duration);
		} else {
			toast.setText(resId);
			toast.setDuration(duration);
		}
		toast.show();
	}

	public static void cancelToast() {
		// Hides the current toast but keeps the object, so the next show call reuses it.
		if (null != toast) toast.cancel();
	}

	public static void cancelAndShowShort(CharSequence text) {
		// Hides whatever is showing first, then shows the new text on a freshly created instance.
		cancelToast();
		// Dropping the reference means later calls also keep using the instance created here.
		toast = null;
		if (toast == null) {
			toast = Toast.makeText(LinglongApplication.getInstance(), text, Toast.LENGTH_SHORT);
		} else {
			toast.setText(text);
		}
		toast.show();
	}

}
