/*
 * Shows a user's follow state as an icon and changes that state on click through UserApi.
 * setCurrentIdType binds the button to a user and a relationship code, and a click sends a follow
 * or unfollow request. The shared response callback updates the icon, notifies the listener and
 * broadcasts ACTION_USER_UPDATE. pendingUserId and pendingType record what the button showed when
 * the request was sent, so a late response is applied only if the button still shows that user.
 */
package com.veldefen.linglong.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.UmenApi;
import com.veldefen.linglong.api.UserApi;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.PrefsStore;
import com.veldefen.linglong.utils.ToastUtils;
import com.veldefen.linglong.utils.AppUtils2;

public class FriendButton extends ImageView implements View.OnClickListener {
	private static final String TAG = FriendButton.class.getSimpleName();
	/**
	 * <table width=300>
	 * <tr><td>取值</td><td>定义</td><td>备注</td></tr>
	 * <tr><td>0</td><td>无关系</td><td></td></tr>
	 * <tr><td>1</td><td>已关注</td><td></td></tr>
	 * <tr><td>2</td><td>被关注</td><td></td></tr>
	 * <tr><td>3</td><td>互相关注</td><td></td></tr>
	 * <tr><td>4</td><td>黑名单</td><td></td></tr>
	 */
	private int currentType;
	private int userId;

	private RelationListener listener;
	/**
	 * Snapshot taken when a request is sent; onSuccess compares pendingUserId with userId and
	 * derives the new code from pendingType.
	 */
	private int pendingUserId;
	private int pendingType;
	private Context context;

	public FriendButton(Context context) {
		super(context);
		this.context = context;
		setOnClickListener(this);
	}

	public FriendButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setOnClickListener(this);
	}

	public FriendButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		setOnClickListener(this);
	}

	@Override
    public void onClick(View v) {
		NBSEventTrace.onClickEvent(v);
	    onFollowClicked();
	}

	private void onFollowClicked() {
		// Nothing happens when AppUtils2.isActivityAlive reports the context as no longer alive.
		if (AppUtils2.isActivityAlive(context)) {
			switch (currentType) {
			// Codes 0 and 2 send relationship value 1 at once; codes 1 and 3 ask for confirmation
			// and send value 2 only on OK. Any other code, such as 4, does nothing.
			case 0:
			case 2:
				UserApi.setRelationship(String.valueOf(userId), String.valueOf(1), responseCallback);
				pendingUserId = userId;
				pendingType = currentType;
				AppUtils.logDebug(TAG, "关注用户成功");
				UmenApi.getUmenBuriedPointInfo(
						PrefsStore.getString(LinglongApplication.getInstance(),
								"duiuuid", ""),
						"LSAMAHotViewController",
						"AddFriendEvent",
						String.valueOf(userId), "0");
				com.umeng.analytics.MobclickAgent.onEvent(context, "AddFriendEvent");
				break;
			case 1:
			case 3:
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage("不再关注此用户").setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						UserApi.setRelationship(String.valueOf(userId), String.valueOf(2), responseCallback);
						pendingUserId = userId;
						pendingType = currentType;
					}
				}).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}
				}).show();
				// These analytics events are recorded when the dialog opens, before the user
				// chooses.
				UmenApi.getUmenBuriedPointInfo(
						PrefsStore.getString(LinglongApplication.getInstance(),
								"duiuuid", ""),
						"LSAMAHotViewController",
						"UnfollowingEvent",
						String.valueOf(userId), "0");
				com.umeng.analytics.MobclickAgent.onEvent(context, "UnfollowingEvent");
				break;
			default:
				break;
			}
		}
	}
	
	public int getCurrentType() {
		return currentType;
	}

	@Override
    public int getId() {
		return userId;
	}
	
	public void setCurrentIdType(int id, int type) {
		// The signed-in user's own button is hidden, and its previous id and type are kept.
		if (Account.isSelf(id)) {
			setVisibility(View.GONE);
			return ;
		}
		setVisibility(View.VISIBLE);
		currentType = type;
		userId = id;
		// 8 shares the add icon with 0 and 2, and 12 shares the blocked icon with 4; any other
		// unlisted code leaves the current icon in place.
		switch (currentType) {
		case 0:
		case 2:
		case 8:
			this.setImageResource(R.drawable.btn_friend_add);
			break;
		case 1:
			this.setImageResource(R.drawable.btn_friend_added);
			break;
		case 3:
			this.setImageResource(R.drawable.btn_friend_both);
			break;
		case 4:
		case 12:
			this.setImageResource(R.drawable.btn_friend_blocked);
			break;
		default:
			break;
		}
	}

	public void setListener(RelationListener listener) {
		this.listener = listener;
	}

	private IResponseCallback<Object> responseCallback = new IResponseCallback<Object>() {
		
		@Override
		public void onSuccess(Object response) {
			// Maps the old code to the new one: 0 to 1, 1 to 0, 2 to 3, 3 to 2. Other pending
			// codes leave currentType unchanged but still notify the listener and broadcast.
			if (pendingUserId == userId) {
				switch (pendingType) {
				case 0:
                    currentType = 1;
					setImageResource(R.drawable.btn_friend_added);
					AppUtils.logDebug(TAG, "现在是已关注状态");
					ToastUtils.showShort("关注成功");
					break;
				case 1:
                    currentType = 0;
					setImageResource(R.drawable.btn_friend_add);
					AppUtils.logDebug(TAG, "现在是还没有关注状态");
					ToastUtils.showShort("取消关注成功");
					break;
				case 2:
					currentType = 3;
					setImageResource(R.drawable.btn_friend_both);
					AppUtils.logDebug(TAG, "现在是互相关注状态");
					ToastUtils.showShort("关注成功");
					break;
				case 3:
					currentType = 2;
					setImageResource(R.drawable.btn_friend_add);
					AppUtils.logDebug(TAG, "现在是还没有关注状态");
					ToastUtils.showShort("取消关注成功");
					break;
				default:
					break;
				}
				if (listener != null) {
					listener.onRelationChanged(pendingUserId, currentType);
				}
				ToastUtils.showShort("设置成功");
				Intent intent = new Intent("ACTION_USER_UPDATE");
				android.support.v4.content.LocalBroadcastManager.getInstance(LinglongApplication.getInstance()).sendBroadcast(intent);
			}
		}

		@Override
		public void onError(String e, int code) {
			// Errors only show a message; currentType and the icon stay as they were.
			ToastUtils.showShort(TextUtils.isEmpty(e) ? "未知错误" : e);
		}
	};

	public interface RelationListener {
		void onRelationChanged(int userId, int newType);
	}
}
