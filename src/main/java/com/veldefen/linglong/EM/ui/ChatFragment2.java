/*
 * Runs a one-to-one or group chat screen on the Easemob chat SDK: it loads the stored
 * conversation, sends text, location and image messages, and reacts to incoming SDK events. The
 * peer comes in through the fragment arguments and is kept in the static chatUser, which most
 * methods read and which is cleared when the view is destroyed. When the view is built, it first
 * loads and shows local messages, then after a short delay asks the app's servers for the peer's
 * profile, relation and chat limit. Those replies set the flags (canSendPrivate, canChat,
 * limitMsg) that gate every later send. An optional ChatActions host can take over avatar,
 * long-press, tap and row-rendering behaviour; without one, built-in defaults apply.
 */
package com.veldefen.linglong.EM.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.util.PathUtil;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.EM.Dispatcher;
import com.veldefen.linglong.EM.domain.LocationInfo;
import com.veldefen.linglong.EM.util.NetworkUtils;
import com.veldefen.linglong.EM.widget.ChatBottomMenu;
import com.veldefen.linglong.EM.widget.ConfirmDialog;
import com.veldefen.linglong.EM.widget.EaseChatInputMenu;
import com.veldefen.linglong.EM.widget.EaseChatMessageList;
import com.veldefen.linglong.EM.widget.EaseTitleBar;
import com.veldefen.linglong.EM.widget.chatrow.ChatRowProvider;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.R;
import com.veldefen.linglong.app.PreviewImage;
import com.veldefen.linglong.api.ChatApi;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.UserApi;
import com.veldefen.linglong.dao.OtherUserInfo;
import com.veldefen.linglong.dao.OtherUserInfoDao;
import com.veldefen.linglong.fragment.BaseFragment;
import com.veldefen.linglong.image.ImageBDInfo;
import com.veldefen.linglong.image.ImageInfo;
import com.veldefen.linglong.model.ChatLimit;
import com.veldefen.linglong.model.EMUserInfo;
import com.veldefen.linglong.model.UserInfo;
import com.veldefen.linglong.model.UserPortInfoResponse;
import com.veldefen.linglong.utils.AppUtils2;
import com.veldefen.linglong.utils.ToastUtils;
import com.veldefen.linglong.utils.UserLogManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChatFragment2 extends BaseFragment implements EMEventListener {

	protected static final String TAG = "EaseChatFragment";
	/**
	 * Request codes that onActivityResult uses to tell which picker returned.
	 */
	protected static final int REQUEST_CODE_MAP = 1;
	protected static final int REQUEST_CODE_CAMERA = 2;
	protected static final int REQUEST_CODE_LOCAL = 3;

	/**
	 * Request code for the user-info page; its reply is handled in onFragmentResult with result
	 * code 30.
	 */
	protected static final int REQ_START_OTHER_USERINFO = 20;

	protected Bundle arguments;
	protected int chatType;

	protected ListView listView;
	protected SwipeRefreshLayout refreshLayout;

	protected EMConversation conversation;
	protected File cameraFile;

	private TextView notFriendView;

	protected EaseChatInputMenu inputMenu;

	/**
	 * Static, so it is shared by every instance and readable from the anonymous callbacks;
	 * onDestroyView sets it to null, which is why the server callbacks check it before use.
	 */
	public static EMUserInfo chatUser;

	protected InputMethodManager inputMethodManager;
	protected ClipboardManager clipboardManager;

	protected EaseChatMessageList messageList;
	protected EMMessage selectedMessage;

	protected EaseTitleBar titleBar;
	protected ChatActions chatActions;

	protected Handler handler2 = new Handler();

	protected boolean isMessageListInited;
	protected boolean isLoadingMore;
	protected boolean hasMoreMessages = true;
	/**
	 * Starts false and is set only by the relation reply, so sendMessage refuses everything until
	 * that reply arrives.
	 */
	protected boolean canSendPrivate;
	/**
	 * Number of messages loaded per page, both on first open and on each pull-to-refresh.
	 */
	protected int pageSize = 20;

	/**
	 * Message shown instead of sending when canChat is false; it is filled from the chat limit
	 * reply.
	 */
	private String limitMsg;
	/**
	 * Together with limitApplied this makes ChatApi.setLimit run at most once per fragment
	 * instance, on the first successful send from text or from a picker result.
	 */
	private boolean limitChecked = false;
	private boolean limitApplied = false;
	/**
	 * True until the chat limit reply reports isallow == 1, so sends are allowed while that reply
	 * is still pending.
	 */
	private boolean canChat = true;
	@Override
	protected int getLayoutId() {
		return R.layout.ease_fragment_chat;
	}

	@Deprecated
	@Override
	protected void initView(View view) {
		super.initView(view);
		arguments = getArguments();
		// Any chatType other than 1 is treated as a group chat, which shows sender nicknames and
		// uses the group loaders.
		chatType = arguments.getInt("chatType", 1);
		chatUser = (EMUserInfo) arguments.get("easeuser_model");
		
		messageList = (EaseChatMessageList) getView().findViewById(R.id.message_list);
		if (chatType != 1) {
			messageList.setShowUserNick(true);
		}
		listView = messageList.getListView();

		titleBar = (EaseTitleBar) getView().findViewById(R.id.title_bar);

		inputMenu = (EaseChatInputMenu) getView().findViewById(R.id.input_menu);
		ChatBottomMenu bottomMenu = new ChatBottomMenu(activity);
		inputMenu.setCustomPrimaryMenu(bottomMenu);
		// The custom primary menu must be set before init so that the input menu is built around
		// it.
		inputMenu.init(null);
		inputMenu.setChatInputMenuListener(new EaseChatInputMenu.ChatInputMenuListener() {
			@Override
			public void onSendMessage(String text) {
				if (canChat) {
					sendText(text);

					// report the first sent message to the chat limit service only once
					if (!limitApplied) {
						if (!limitChecked) {
							// The server id is the second underscore-separated part of the chat
							// id, so an id such as a_42 yields 42; an id without an underscore
							// would throw here.
							ChatApi.setLimit(chatUser.hxid
									.split("_")[1]);
							limitApplied = true;
						}
						limitChecked = true;
					}
				} else {
					com.veldefen.linglong.widget.ConfirmDialog.showMessage(activity, limitMsg);
				}

				// A log entry is recorded only when sending was allowed; canChat is read again
				// after sendText, which does not change it.
				if(canChat && chatUser != null) {
					HashMap<String, String> log = new HashMap<String, String>();
					log.put("receiver_id", chatUser.hxid.split("_")[1]);
					UserLogManager.getInstance().record("message_send", log);
				}
			}
			@Override
			public boolean onMenuTouch(View v, MotionEvent event) {
				return false;
			}
			@Override
			public void onCameraClick() {
				openCamera();
			}
			@Override
			public void onGalleryClick() {
				openGallery();
			}
			@Override
			public void onLocationSelected(LocationInfo locInfo) {
				sendLocation(locInfo.getLatitude(),locInfo.getLongitude());
			}
		});

		refreshLayout = messageList.getSwipeRefreshLayout();
		refreshLayout.setColorSchemeResources(R.color.holo_blue_bright, R.color.holo_green_light,
				R.color.holo_orange_light, R.color.holo_red_light);

		inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// Keeps the soft keyboard closed when the chat opens.
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		notFriendView = (TextView) getView().findViewById(R.id.tv_not_friend);

		setupScrollListener();

		initTitleBarListeners();
	}

	/**
	 * Sets the title, loads messages from the local store and wires the list and pull-to-refresh,
	 * then schedules the three server lookups for the peer.
	 */
	private void setupScrollListener() {
		// 初始化ui
		if (chatType == 1 && !TextUtils.isEmpty(chatUser.nickname)) {
			titleBar.setTitle(chatUser.nickname);
		}
		loadMessages();
		initMessageList();
		initRefresh();

		// 加载ui
		refreshLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshLayout.setRefreshing(true);
				UserApi.getUserAvatraAndNick(chatUser.hxid.split("_")[1], new IResponseCallback() {
					@Override
					public void onSuccess(Object result) {
						handleUserPortInfo((UserPortInfoResponse)result);
					}

					@Override
					public void onError(String error, int code) {
						refreshLayout.setRefreshing(false);
					}

					public void handleUserPortInfo(UserPortInfoResponse userPortInfoResponse) {
						refreshLayout.setRefreshing(false);

						// The reply can arrive after onDestroyView has cleared chatUser, so the
						// profile is not stored then.
						if (chatUser == null) {
							return;
						}
						chatUser.avatar = userPortInfoResponse.user.head_img;
						chatUser.nickname = userPortInfoResponse.user.name;

						OtherUserInfoDao otherUserInfoDao = LinglongApplication.getInstance().getDaoSession().getOtherUserInfoDao();
						OtherUserInfo otherUserInfo = new OtherUserInfo();
						otherUserInfo.setAvatar(chatUser.avatar);
						otherUserInfo.setUserId(chatUser.hxid);
						otherUserInfo.setNickname(chatUser.nickname);
						// Caches the fresh avatar and nickname locally under the chat id,
						// replacing any older row for the same user.
						otherUserInfoDao.insertOrReplace(otherUserInfo);

						// Sets the title bar listeners again after the profile has been updated;
						// the new listeners replace the old ones.
						initTitleBarListeners();

					}
				});

				UserApi.getUserInfo(chatUser.hxid.split("_")[1], new IResponseCallback() {
					@Override
					public void onSuccess(Object result) {
						handleRelation((UserInfo)result);
					}

					@Override
					public void onError(String error, int code) {

					}

					public void handleRelation(UserInfo userInfo) {
						// Relation values 1 and 3 hide the not-friend banner; any other value
						// shows it with the peer's nickname.
						if (1 == userInfo.getRelation() || 3 == userInfo.getRelation()) {
							notFriendView.setVisibility(View.GONE);
						} else if (chatUser != null) {
							notFriendView.setVisibility(View.VISIBLE);
							notFriendView.setText(chatUser.nickname + AppUtils2.getAppString(R.string.chat_not_friend_report));
						}

						// Relation values 12 and 8 block sending; every other value allows it.
						if (12 == userInfo.getRelation() || 8 == userInfo.getRelation()) {
							canSendPrivate = false;
						} else {
							canSendPrivate = true;
						}
					}
				});

				ChatApi.getLimit(chatUser.hxid.split("_")[1], new IResponseCallback() {
					@Override
					public void onSuccess(Object result) {
						handleLimit((ChatLimit) result);
					}

					@Override
					public void onError(String error, int code) {

					}

					public void handleLimit(ChatLimit chatLimit) {
						// Only isallow == 1 disables sending; any other value leaves canChat
						// unchanged.
						if (1 == chatLimit.isallow) {
							canChat = false;
							limitMsg = chatLimit.msg;
						}
					}
				});
			}
		}, 60);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		chatUser = null;
	}

	protected void initTitleBarListeners() {
		// The left button closes the chat; the right button offers to clear history, but only in a
		// one-to-one chat.
		titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSEventTrace.onClickEvent(v);
				pop();
			}
		});

		titleBar.setRightLayoutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSEventTrace.onClickEvent(v);
				if (chatType == 1) {
					clearAllChats();
				}
			}
		});
	}

	/**
	 * Makes sure that at least one page is in memory. For example, with pageSize 20, 5 messages in
	 * memory and 100 stored, it loads the 15 messages older than the first one held. When nothing
	 * is in memory, msgId stays null and the SDK is asked to load from the newest end.
	 */
	protected void loadMessages(){
		conversation = EMChatManager.getInstance().getConversation(chatUser.hxid);
		// Opening the chat marks everything as read, including messages loaded later.
		conversation.markAllMessagesAsRead();
		final List<EMMessage> msgs = conversation.getAllMessages();
		int msgCount = msgs != null ? msgs.size() : 0;
		if (msgCount < conversation.getAllMsgCount() && msgCount < pageSize) {
			String msgId = null;
			if (msgs != null && msgs.size() > 0) {
				msgId = msgs.get(0).getMsgId();
			}
			if (chatType == 1) {
				conversation.loadMoreMsgFromDB(msgId, pageSize - msgCount);
			} else {
				conversation.loadMoreGroupMsgFromDB(msgId, pageSize - msgCount);
			}
		}
	}

	protected void initMessageList(){
		// A host's row provider, if there is one, must be set before this runs, because it is read
		// only here.
		messageList.init(
				chatUser.hxid,
				chatType,
				chatActions != null ? chatActions.getCustomRowProvider() : null
		);
		initMessageItemListener();
		messageList.getListView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the list closes the keyboard and the extended menu; returning false
				// lets the list still scroll and take clicks.
				NBSEventTrace.onTouchEvent(v, event);
				hideKeyboard();
				inputMenu.hideExtendMenu();
				return false;
			}
		});
		isMessageListInited = true;
	}

	protected void initMessageItemListener(){
		messageList.setItemClickListener(new EaseChatMessageList.MessageListItemClickListener() {
			@Override
			public void onAvatarClick(String username) {
				if(chatActions != null) {
					chatActions.onAvatarClick(username);
				}
			}
			@Override
			public boolean onMessageLongClick(final EMMessage message) {
				// Without a host's hook a long press on the peer's message offers to report it.
				if (chatActions == null && !message.getFrom().equals(EMChatManager.getInstance().getCurrentUser())) {
					new ConfirmDialog(activity, null, "举报这条消息？", null, new ConfirmDialog.ConfirmDialogCallback() {
						@Override
						public void onResult(boolean confirmed, Bundle bundle) {
							if (confirmed) {
								ChatApi.report(message, "1");
							}
						}
					}, true).show();
					return true;
				}
				return chatActions != null && chatActions.onMessageLongPress(message);
			}
			@Override
			public void onResendClick(final EMMessage message) {
				// Resending asks for confirmation first and then goes through resendMessage, which
				// does not check the send flags.
				new ConfirmDialog(activity, R.string.resend, R.string.confirm_resend, null, new ConfirmDialog.ConfirmDialogCallback() {
					@Override
					public void onResult(boolean confirmed, Bundle bundle) {
						if(confirmed) {
							resendMessage(message);
						}
					}
				}, true).show();
			}

            @Override
            public void onMessageClick(EMMessage emMessage) {
				selectedMessage = emMessage;
                if(chatActions != null){
					chatActions.onMessageSelected(emMessage);
				} else if (emMessage.getBody() instanceof ImageMessageBody) {
					// Without a host's hook a tap on an image opens it full screen, grown from the screen's centre.
					ImageMessageBody body = (ImageMessageBody) emMessage.getBody();
					ImageInfo image = new ImageInfo();
					// Prefers the local file when it still exists on disk and falls back to the
					// remote URL otherwise.
					image.url = body.getLocalUrl() != null && new File(body.getLocalUrl()).exists()
							? "file://" + body.getLocalUrl() : body.getRemoteUrl();
					image.width = image.height = AppUtils2.dpToPx(activity, 160);
					ImageBDInfo thumb = new ImageBDInfo();
					thumb.x = activity.getResources().getDisplayMetrics().widthPixels / 2f;
					thumb.y = activity.getResources().getDisplayMetrics().heightPixels / 2f;
					ArrayList<ImageInfo> data = new ArrayList<ImageInfo>();
					data.add(image);
					startActivity(new Intent(activity, PreviewImage.class).putExtra("index", 0)
							.putExtra("data", data).putExtra("bdinfo", thumb));
				}
            }
        });
	}

	/**
	 * Pulling down loads the next older page after a 600 ms delay. A load is made only when the
	 * list is scrolled to the top and more history is expected; otherwise a no-more-messages toast
	 * is shown.
	 */
	protected void initRefresh(){
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (listView.getFirstVisiblePosition() == 0
								&& !isLoadingMore
								&& hasMoreMessages) {
							List<EMMessage> messages;
							try {
								if (chatType == 1) {
									// Loads pageSize messages older than the oldest one now shown,
									// so the list must hold at least one item; an empty list
									// throws and ends the refresh.
									messages = conversation.loadMoreMsgFromDB(messageList.getItem(0).getMsgId(), pageSize);
								} else {
									messages = conversation.loadMoreGroupMsgFromDB(messageList.getItem(0).getMsgId(), pageSize);
								}
							} catch (Exception e1) {
								refreshLayout.setRefreshing(false);
								return;
							}
							if (messages.size() > 0) {
								// Seeks to the last newly loaded row so that the view stays where
								// the user was. For example, 12 messages returned seeks to index
								// 11, and because 12 is below pageSize, no further pages are
								// tried.
								messageList.refreshSeekTo(messages.size() - 1);
								if (messages.size() != pageSize) {
									hasMoreMessages = false;
								}
							} else {
								hasMoreMessages = false;
							}

							isLoadingMore = false;
						} else {
							Toast.makeText(activity, getResources().getString(R.string.no_more_messages), Toast.LENGTH_SHORT).show();
						}
						// The spinner is stopped on every path except the exception path, which
						// stops it itself.
						refreshLayout.setRefreshing(false);
					}
				}, 600);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled pickers are ignored. When chat is limited, the picked image is dropped and the
		// limit message is shown instead.
		if (resultCode == Activity.RESULT_OK) {
			if (canChat) {
				if (requestCode == REQUEST_CODE_CAMERA) { // 发送照片
					// cameraFile was set by openCamera before the camera launched; the image is
					// sent only if the camera actually wrote the file.
					if (cameraFile != null && cameraFile.exists())
						sendImage(cameraFile.getAbsolutePath());
				} else if (requestCode == REQUEST_CODE_LOCAL) { // 发送本地图片
					if (data != null) {
						Uri selectedImage = data.getData();
						if (selectedImage != null) {
							sendImageFromUri(selectedImage);
						}
					}
				}

				// Runs after either picker result, following the same once-per-instance rule as
				// text sends.
				if (!limitApplied) {
					if (!limitChecked) {
						ChatApi.setLimit(chatUser.hxid
								.split("_")[1]);
						limitApplied = true;
					}
					limitChecked = true;
				}
			}else{
				com.veldefen.linglong.widget.ConfirmDialog.showMessage(activity, limitMsg);
			}
		}
	}

	@Override
	public void onFragmentResult(int i, int j, Bundle bundle) {
		super.onFragmentResult(i, j, bundle);

		// The user-info page reports a possibly changed relation with result code 30, which
		// updates the banner by the same 1 and 3 rule as handleRelation.
		if (i == REQ_START_OTHER_USERINFO && j == 30) {
			int relation = bundle.getInt("relation");
			if (1 == relation || 3 == relation) {
				notFriendView.setVisibility(View.GONE);
			} else {
				notFriendView.setVisibility(View.VISIBLE);
				notFriendView.setText(chatUser.nickname + AppUtils2.getAppString(R.string.chat_not_friend_report));
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes on return so that messages received while the chat was in the background
		// appear.
		if(isMessageListInited) {
			messageList.refresh();
		}

		// Paired with popActivity in onStop, so the dispatcher tracks this activity only while the
		// chat is visible.
		Dispatcher.getInstance().pushActivity(activity);

		// Subscribes to new, offline, delivered and read events, and only while resumed to
		// stopped; onEvent handles exactly these four.
		EMChatManager.getInstance().registerEventListener(this,
				new EMNotifierEvent.Event[] {
						EMNotifierEvent.Event.EventNewMessage,
						EMNotifierEvent.Event.EventOfflineMessage,
						EMNotifierEvent.Event.EventDeliveryAck,
						EMNotifierEvent.Event.EventReadAck
				});
	}

	@Override
	public void onStop() {
		super.onStop();
		EMChatManager.getInstance().unregisterEventListener(this);

		Dispatcher.getInstance().popActivity(activity);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onEvent(EMNotifierEvent event) {
		switch (event.getEvent()) {
		case EventNewMessage: {
			EMMessage message = (EMMessage) event.getData();
			String username = null;
			// group message
			if (message.getChatType() == EMMessage.ChatType.GroupChat || message.getChatType() == EMMessage.ChatType.ChatRoom) {
				username = message.getTo();
			} else {
				// single chat message
				username = message.getFrom();
			}
			// if the message is for current conversation
			if (username.equals(chatUser.hxid)) {
				// A message for the open chat is shown at once with only a vibration and tone.
				// Messages for other chats go to the notifier's normal new-message handling.
				messageList.refreshSelectLast();
				Dispatcher.getInstance().getNotifier().vibrateAndPlayTone(message);
			} else{
				Dispatcher.getInstance().getNotifier().onNewMessage(message);
			}
			break;
		}
		case EventDeliveryAck: {
			// Delivery, read and offline events change only message status or add stored messages,
			// so a plain refresh without scrolling is enough.
			messageList.refresh();
			break;
		}
		case EventReadAck: {
			messageList.refresh();
			break;
		}
		case EventOfflineMessage:	
			messageList.refresh();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onBackPressedSupport() {
		// Always consumes the back press. The input menu gets the first chance to close its own
		// panels, and the screen closes only when the menu reports that it had nothing to close.
		if (inputMenu.onBackPressed()) {
			pop();
		}
		return true;
	}

	protected void sendText(String content){
		EMMessage message = EMMessage.createTxtSendMessage(content, chatUser.hxid);
		sendMessage(message);
		// Also saves the text to the app's own server under the chat id; this runs even when
		// sendMessage refused the message.
		ChatApi.saveChat(content, chatUser.hxid);
	}

	protected void sendLocation(String lat,String lng){
		EMMessage message = NetworkUtils.createLocationMessage(chatUser.hxid,lat,lng);
		sendMessage(message);
	}

	protected void sendImage(String imagePath){
		EMMessage message = EMMessage.createImageSendMessage(imagePath, true, chatUser.hxid);
		ImageMessageBody body = new ImageMessageBody(new File(imagePath));
		body.setSendOriginalImage(true);
		sendMessage(message);
	}

	/**
	 * Common send path for text, location and images. A null message or a blocked peer stops here;
	 * an offline network only shows a toast and the send still goes ahead.
	 */
	protected void sendMessage(EMMessage message){
		if(message == null){
			return;
		}

		// canSendPrivate starts false and only getUserInfo sets it, so sends are blocked until
		// that reply arrives; the check applies with or without a network.
		if(!canSendPrivate) {
			ToastUtils.showShort("由于对方的设置，无法给对方发送私信");
			return;
		}
		if(!com.veldefen.linglong.utils.NetworkUtils.isNetworkConnected(activity)) {
			ToastUtils.showShort("网络不可用");
		}

		if(chatActions != null) {
			chatActions.onMessageResend(message);
		}

		EMChatManager.getInstance().sendMessage(message, null);
		// Scrolls to the new last row so that the sent message is visible.
		messageList.refreshSelectLast();
	}

	public void resendMessage(EMMessage message){
		// Setting the status back to CREATE makes the SDK send the same message again, and refresh
		// redraws its status icon.
		message.status = EMMessage.Status.CREATE;
		EMChatManager.getInstance().sendMessage(message, null);
		messageList.refresh();
	}

	protected void sendImageFromUri(Uri uri){
		// Asks the media provider for the file path behind the chosen image.
		String[] filePathColumn = { MediaStore.Images.Media.DATA };
		Cursor cursor = activity.getContentResolver().query(uri, filePathColumn, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			String filePath = cursor.getString(columnIndex);
			cursor.close();
			// Besides a real null, the text null is also treated as a missing path.
			if (filePath == null || filePath.equals("null")) {
				Toast toast = Toast.makeText(activity, R.string.cant_find_pictures, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				return;
			}
			sendImage(filePath);
		}else{
			// When the provider query returns no cursor, the URI's own path is used as a plain
			// file path.
			File file = new File(uri.getPath());
			if (!file.exists()) {
				Toast toast = Toast.makeText(activity, R.string.cant_find_pictures, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				return;
			}
			sendImage(file.getAbsolutePath());
		}
	}

	protected void openCamera(){
		if (!NetworkUtils.isSdCardAvailable()) {
            Toast.makeText(activity, R.string.sd_card_does_not_exist, Toast.LENGTH_SHORT).show();
		}else{
			// The file name is the current user id plus the current time in milliseconds, so each
			// capture gets a new file; its folder is created before the camera writes into it.
			cameraFile = new File(PathUtil.getInstance().getImagePath(), EMChatManager.getInstance().getCurrentUser() + System.currentTimeMillis() + ".jpg");
			cameraFile.getParentFile().mkdirs();
			startActivityForResult(
					new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile)),
					REQUEST_CODE_CAMERA);
		}
	}

	protected void openGallery(){
		Intent intent = null;
		// Below KitKat the generic content picker is used; from KitKat on, the system image picker
		// is used. Both results come back as REQUEST_CODE_LOCAL.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
		} else {
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		}
		startActivityForResult(intent, REQUEST_CODE_LOCAL);
	}

	protected void clearAllChats(){
		String st1 = getResources().getString(R.string.Whether_to_empty_all_chats);
		new ConfirmDialog(activity, null, st1, null, new ConfirmDialog.ConfirmDialogCallback() {
			@Override
			public void onResult(boolean confirmed, Bundle bundle) {
				if(confirmed) {
					// After the user confirms, the whole local conversation is cleared and the
					// screen closes.
					EMChatManager.getInstance().clearConversation(chatUser.hxid);
					messageList.refresh();
					pop();
				}
			}
		}, true).show();
	}

	protected void hideKeyboard(){
		// Hides the keyboard only when something holds focus, since its window token is needed.
		if (activity.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (activity.getCurrentFocus() != null)
				inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Hooks for a host screen. When none is set, long press offers to report the peer's messages,
	 * a tap on an image opens a preview, and the default row provider is used.
	 */
	public interface ChatActions{
        void onMessageResend(EMMessage message);
		void onAvatarClick(String username);
		boolean onItemMenuClick(int menuId, View view);
		boolean onMessageLongPress(EMMessage message);
		void onLayoutChanged();
        void onMessageSelected(EMMessage message);
		ChatRowProvider getCustomRowProvider();
	}

	/**
	 * Must be called before the view is built for getCustomRowProvider to take effect; the other
	 * hooks are read each time an event happens.
	 */
	public void setChatActions(ChatActions chatActions){
		this.chatActions = chatActions;
	}
}
