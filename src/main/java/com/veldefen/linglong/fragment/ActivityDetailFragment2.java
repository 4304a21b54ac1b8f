/*
 * Shows one activity's detail screen: a header with its image, title and JSON-described content
 * blocks, followed by a paged list of posts. loadData sends two independent requests, the first
 * page of posts into postListCallback and the activity info that bindActivityInfo renders. The
 * scroll listener records item heights in itemOffsets to estimate how far the list has scrolled,
 * restyles the title bar from that, pauses Glide while the list moves, and calls loadMore near the
 * end. Users can post text straight from the bottom edit box, or pick or shoot a photo that is
 * handed to ActivityEditorFragment. A successful result from that editor or from a post detail
 * reloads everything.
 */
package com.veldefen.linglong.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.R;
import com.veldefen.linglong.adapter.ActivityPostAdapter;
import com.veldefen.linglong.api.ActivityApi;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.model.ActivityInfo;
import com.veldefen.linglong.model.ActivityPostListResponse;
import com.veldefen.linglong.model.Content;
import com.veldefen.linglong.model.ShareContent;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.AppUtils2;
import com.veldefen.linglong.utils.BitmapUtils;
import com.veldefen.linglong.utils.ImageLoader;
import com.veldefen.linglong.utils.ImageViewer;
import com.veldefen.linglong.utils.ShareMenu;
import com.veldefen.linglong.utils.ToastUtils;
import com.veldefen.linglong.widget.BottomPopupMenu;
import com.veldefen.linglong.widget.CollapsibleTextView;
import com.veldefen.linglong.widget.TiledImageVIew;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import com.veldefen.linglong.utils.StringUtils;

public class ActivityDetailFragment2 extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

	/**
	 * Matched in onFragmentResult; its value 102 equals ActivityEditorFragment.REQUEST_TAKE_PHOTO,
	 * the code onActivityResult passes to postEvent, so an editor that finishes with RESULT_OK
	 * triggers a reload.
	 */
	private static final int REQUEST_OPEN_EDIT = 102;

	public static final String KEY_ACTIVITY_ID = "KEY_ACTIVITY_ID";

	/**
	 * Shared by the gallery and camera intents; onActivityResult tells them apart only by whether
	 * the returned intent carries data.
	 */
	private static final int REQUEST_TAKE_PHOTO = 101;

	private ImageView backButton;
	private SwipeRefreshLayout refreshLayout;
	private LinearLayout contentContainer;
	private ViewGroup wrapper;
	private View titleBar, iconWrapper, singleTextWrapper, bottomBar;
	private ListView listView;
	private View headerView;
	private ImageView headerBg;
	private TextView headerTitle;
	private EditText sendEdit;

	private ActivityPostAdapter adapter;
	/**
	 * Full-screen image viewer for content images; onBackPressedSupport closes it before letting
	 * back leave the fragment.
	 */
	private ImageViewer permissionHelper;
	private ColorStateList linkColor;
	private BottomPopupMenu moreMenu;
	private ShareMenu shareHelper;
	/**
	 * Screen width minus the editor padding, used as the target width when scaling content image
	 * heights.
	 */
	private int imageWidth;
	private int activityId;

	private ActivityInfo activityInfo;
	private ActivityPostListResponse postListResponse;

	/**
	 * Written on every onScroll and read only when scrolling goes idle, so a page is requested
	 * once the user stops near the bottom.
	 */
	private boolean atListEnd;
	/**
	 * Blocks a second page request while one is in flight; both callback branches clear it.
	 */
	private boolean loadingMore;
	/**
	 * Content image URLs in display order; each image view's id is its index here, which
	 * imageClickListener hands to the viewer.
	 */
	private ArrayList<String> imageUrls = new ArrayList<String>();

	private static final String[] photoOptions = {"相册", "拍照"};
	/**
	 * Replaced with a new timestamped file on each bottom-bar tap; it is the camera's output
	 * target and the fallback result URI.
	 */
	private Uri cameraUri;


	private View.OnClickListener imageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			NBSEventTrace.onClickEvent(v);
			// The view id is the image's index in imageUrls, assigned in renderContent.
			permissionHelper.showImages(wrapper, imageUrls, v.getId());
		}
	};

	private int firstVisiblePos;

	private IResponseCallback<ActivityPostListResponse> postListCallback = new IResponseCallback<ActivityPostListResponse>() {
		@Override
		public void onSuccess(ActivityPostListResponse response) {
			refreshLayout.setRefreshing(false);
			loadingMore = false;
			// Page 1 comes from loadData (first load, pull-to-refresh or reload after posting) and
			// replaces the list; later pages from loadMore are appended.
			if (response.getPage().getCurrent_page() == 1) {
				adapter.setPosts(response.getList());
			} else {
				adapter.appendPosts(response.getList());
			}
			adapter.notifyDataSetChanged();
			// Kept so loadMore can request current_page + 1.
			postListResponse = response;
		}

		@Override
		public void onError(String message, int code) {
			// On failure the list keeps its current posts; only the spinner and the in-flight flag
			// are reset.
			refreshLayout.setRefreshing(false);
			loadingMore = false;
		}
	};

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_label_activitys_detail;
	}

	@Override
	protected void initView(View view) {
		super.initView(view);
		wrapper = (ViewGroup) view.findViewById(R.id.wrapper);

		View moreButton = view.findViewById(R.id.iv_top_more);
		moreButton.setOnClickListener(this);

		linkColor = getResources().getColorStateList(R.color.link_text_color);
		// Bundle.getInt yields 0 when the key is absent, so the caller must pass KEY_ACTIVITY_ID.
		activityId = getArguments().getInt(KEY_ACTIVITY_ID);
		imageWidth = LinglongApplication.getInstance().getScreenWidth()
				- (int)getResources().getDimension(R.dimen.editor_image_padding);

		permissionHelper = new ImageViewer(activity);

		backButton = (ImageView) view.findViewById(R.id.iv_back);
		backButton.setOnClickListener(this);
		titleBar = view.findViewById(R.id.rl_title);

		singleTextWrapper = view.findViewById(R.id.rl_single_text_wrapper);
		bottomBar = view.findViewById(R.id.rl_bottom);

		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.list_wrapper);
		// Posted to the view's queue so the refresh indicator is turned on after the current
		// layout pass rather than during initView.
		refreshLayout.post(new Runnable() {
			@Override
			public void run() {
				refreshLayout.setRefreshing(true);
			}
		});
		refreshLayout.setColorScheme(R.color.linglong_vi_color);
		refreshLayout.setOnRefreshListener(this);

		listView = (ListView) view.findViewById(R.id.list_view);

		headerView = activity.getLayoutInflater().inflate(R.layout.header_activity_label, null);
		iconWrapper = headerView.findViewById(R.id.rl_icon);
		headerBg = (ImageView) headerView.findViewById(R.id.iv_activity_bg);
		headerTitle = (TextView) headerView.findViewById(R.id.tv_title);
		contentContainer = (LinearLayout) headerView.findViewById(R.id.salon_detail_content);

		sendEdit = (EditText) view.findViewById(R.id.et_send);

		View submitButton = view.findViewById(R.id.tv_submit);
		submitButton.setOnClickListener(this);

		// Added before setAdapter so the header becomes list position 0; itemOffsets entry 0
		// therefore records the header's height.
		listView.addHeaderView(headerView);
		adapter = new ActivityPostAdapter(activity);
		adapter.setParentFragment(this);
		adapter.setShareContainer(wrapper);
		listView.setAdapter(adapter);
		// The tag holds the title style as a Boolean: true means transparent bar with white back
		// icon; onScroll flips it so drawables are only reset when the style actually changes.
		backButton.setTag(true);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// Activity.isDestroyed exists only from API 17; on those versions Glide is not
					// resumed for a destroyed activity.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						if (activity.isDestroyed()) {
							return;
						}
					}
					com.bumptech.glide.Glide.with(activity).resumeRequests();
				} else {
					com.bumptech.glide.Glide.with(activity).pauseRequests();
				}

				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					if (atListEnd) {
						loadMore();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// True when the last visible position reaches the second-to-last item; e.g. first
				// 15, visible 5, total 21 gives 20 >= 20. The total includes the header.
				atListEnd = totalItemCount > 0 && firstVisibleItem + visibleItemCount  >= totalItemCount - 1;
				firstVisiblePos = firstVisibleItem;

				// Records the height and top of the first visible child under its position; append
				// replaces any earlier entry for that key.
				View c = view.getChildAt(0);
				if (null != c) {
					ItemOffset itemOffset = (ItemOffset) itemOffsets.get(firstVisibleItem);
					if (null == itemOffset) {
						itemOffset = new ItemOffset();
					}
					itemOffset.height = c.getHeight();
					itemOffset.top = c.getTop();
					itemOffsets.append(firstVisibleItem, itemOffset);
				}

				int titleHeight = iconWrapper.getHeight();
				int y = getScrollDistance();

				// switch the title bar style once the header icon has been scrolled past
				if (y >= 0) {
					if (y > 0 && y >= titleHeight) {
						if ((boolean) backButton.getTag()) {
							titleBar.setBackground(activity.getResources().getDrawable(R.drawable.title_seperator));
							backButton.setImageResource(R.drawable.login_register_title_back);
							backButton.setTag(false);
						}
					} else {
						if (!(boolean) backButton.getTag()) {
							backButton.setImageResource(R.drawable.title_back_white);
							titleBar.setBackground(null);
							backButton.setTag(true);
						}
					}
				}
			}

			// Sums recorded heights of all positions above the first visible one and subtracts its
			// top, which is negative when partly scrolled off; e.g. header 600 px, first visible 1
			// with top -50 gives 650. Positions never recorded count as 0, so the value is an
			// estimate.
			private int getScrollDistance() {
				int y = 0;
				for (int i = 0; i < firstVisiblePos; i++) {
					ItemOffset o = (ItemOffset) itemOffsets.get(i);
					if (null != o) {
						y += o.height;
					}
				}

				ItemOffset o = (ItemOffset) itemOffsets.get(firstVisiblePos);

				if (null == o) {
					o = new ItemOffset();
				}
				y -= o.top;
				return y;
			}

			// last seen height and top of a list item
			class ItemOffset {
				int height = 0;
				int top = 0;
			}
		});


		loadData();
	}

	/**
	 * Raw SparseArray from position to ItemOffset, hence the casts on every read.
	 */
	private SparseArray itemOffsets = new SparseArray(0);

	/**
	 * Parses the activity content as a JSON list of Content and rebuilds the header container,
	 * adding a CollapsibleTextView for each non-empty text and a TiledImageVIew for each image.
	 */
	private void renderContent(String text) {

		// An empty string returns before the container is cleared, so earlier views stay.
		if (TextUtils.isEmpty(text)) return;

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		int tMargin = AppUtils2.dpToPx(activity, 16);  // top margin of the first item
		int tMarginBetween = AppUtils2.dpToPx(activity, 4); // top margin of an image that follows an image
		int imgMarginBetween = AppUtils2.dpToPx(activity, 24); // top margin between other items
		int imgMarginTB = AppUtils2.dpToPx(activity, 16); // left and right margin
		// Clearing both together restarts image ids at 0, keeping ids aligned with imageUrls on
		// every reload.
		contentContainer.removeAllViews();
		imageUrls.clear();

		com.google.gson.Gson gson = new com.google.gson.Gson();
		Type type = new com.google.gson.reflect.TypeToken<List<Content>>(){}.getType();
		List<Content> contents = gson.fromJson(text, type);
		// Kind of the last view added: 0 none yet, 1 text, 2 image; it picks the gap above the
		// next image.
		int contentType = 0;

		for (int i = 0; i < contents.size(); i++) {
			Content content = contents.get(i);

			if (!TextUtils.isEmpty(AppUtils.formatContentText(content.getText()))) {
				params = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

				// The first content entry gets a 16 dp top margin, every later text 24 dp.
				if (i == 0) {
					params.setMargins(imgMarginTB, tMargin, imgMarginTB, 0);
				} else {
					params.setMargins(imgMarginTB, imgMarginBetween, imgMarginTB, 0);
				}
				CollapsibleTextView textView = new CollapsibleTextView(activity, null, content);
				contentContainer.addView(textView, params);
				contentType = 1;
			}

			String imgUrl = content.getImage();
			// A "0" image value is treated like no image.
			if (!TextUtils.isEmpty(imgUrl) && !"0".equals(imgUrl)) {
				int imageHeight = BitmapUtils.getScaledHeight(imgUrl, headerView.getWidth(), imageWidth);
				// A scaled height of 0 falls back to wrap_content.
				if (0 == imageHeight ) {
					imageHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
				}
				LinearLayout.LayoutParams imgParam = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, imageHeight);

				// Entry 0 gets 16 dp above; an image right after another image gets 4 dp; anything
				// else 24 dp. An entry with text and image sets contentType to 1 first, so its
				// image gets 24 dp unless it is entry 0.
				if (i == 0) {
					imgParam.setMargins(imgMarginTB, tMargin, imgMarginTB, 0);
				} else if (i > 0 && contentType == 2) {
					imgParam.setMargins(imgMarginTB, tMarginBetween, imgMarginTB, 0);
				} else {
					imgParam.setMargins(imgMarginTB, imgMarginBetween, imgMarginTB, 0);
				}

				TiledImageVIew imageVIew = new TiledImageVIew(activity);
				imageVIew.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// Placeholder drawable shows until ImageLoader finishes the full image.
				imageVIew.setImageResource(R.drawable.default_salon_content_img);
				imageVIew.setOnClickListener(imageClickListener);

				imageUrls.add(imgUrl);
				imageVIew.setId(imageUrls.size() - 1);

				contentContainer.addView(imageVIew, imgParam);

				contentType = 2;

				ImageLoader.loadFullImage(activity, imgUrl, imageVIew);
			}
		}
	}

	@Override
	protected void onLazyInitView(Bundle key) {
		super.onLazyInitView(key);
		// Requests both the post list and the activity info again when lazy init fires.
		loadData();
	}

	private void loadData() {
		// Always page 1 with 20 per page, so the callback replaces the list.
		ActivityApi.getDetailPostList(activityId, 1, 20, postListCallback);

		// The activity info is stored before binding; on error only a toast appears and the header
		// keeps its old contents.
		ActivityApi.getActivityById(activityId, new IResponseCallback<ActivityInfo>() {
			@Override
			public void onSuccess(ActivityInfo response) {
				activityInfo = response;
				bindActivityInfo();
			}

			@Override
			public void onError(String message, int code) {
				ToastUtils.showShort(message);
			}
		});
	}

	private void bindActivityInfo() {
		ImageLoader.loadFullImage(activity, activityInfo.getImg(), headerBg);
		headerTitle.setText(activityInfo.getTitle());
		renderContent(activityInfo.getContent());

		// Type 2 shows the bottom bar, whose click opens the image flow, with multi-content posts
		// in the adapter; type 1 shows the single-text input instead. Other types leave visibility
		// unchanged.
		if (activityInfo.getType() == 2) {
			bottomBar.setVisibility(View.VISIBLE);
			singleTextWrapper.setVisibility(View.GONE);
			bottomBar.setOnClickListener(this);
			adapter.setSingleText(false);
		} else if (activityInfo.getType() == 1) {
			bottomBar.setVisibility(View.GONE);
			singleTextWrapper.setVisibility(View.VISIBLE);
			adapter.setSingleText(true);
		}
	}

	@Override
	public void onRefresh() {
		loadData();
	}

	@Override
	public void onClick(View v) {
		NBSEventTrace.onClickEvent(v);
		switch (v.getId()) {
		case R.id.iv_back:
			pop();
			break;

		case R.id.iv_top_more:
			showMoreMenu();
			break;

		case R.id.tv_submit:
			publishText();
			break;

		case R.id.rl_bottom:
			onAddImageClick();
			break;
		}
	}

	/**
	 * The menu is built once and reused; its single item leads to share().
	 */
	private void showMoreMenu() {
		if (null == moreMenu) {
			moreMenu = new BottomPopupMenu(activity);
			ArrayList<String> items = new ArrayList<String>();
			items.add("分享");

			moreMenu.setItems(items);
			moreMenu.setOnItemSelectedListener(new BottomPopupMenu.OnItemSelectedListener() {
				@Override
				public void onItemSelected(String itemName) {
					switch (itemName) {
					case "分享":
						share();
						break;
					}
				}
			});
		}

		moreMenu.showAtBottom(wrapper);
	}

	private void publishText() {
		// When checkLogin returns false nothing is sent and the typed text stays.
		if (AppUtils.checkLogin(activity)) {
			final String text = sendEdit.getText().toString();

			if (StringUtils.isBlank(text)) {
				ToastUtils.showShort("内容为空");
				return;
			}

			showProgress("正在发布");

			ArrayList<Content> contents = new ArrayList<>();
			Content attr = new Content();
			attr.setText(text);
			contents.add(attr);

			// Posts one text-only Content to the loaded activity; on success the box is cleared
			// and the list reloads from page 1 with the spinner on.
			ActivityApi.publishPost(contents, activityInfo.getId(), new IResponseCallback<Object>() {
				@Override
				public void onSuccess(Object response) {
					dismissProgress();
					sendEdit.setText("");
					ToastUtils.showShort("发布成功");
					refreshLayout.post(new Runnable() {
						@Override
						public void run() {
							refreshLayout.setRefreshing(true);
						}
					});
					loadData();
				}

				@Override
				public void onError(String message, int code) {
					dismissProgress();
					ToastUtils.showShort(message);
				}
			});
		}
	}

	private void onAddImageClick() {
		if(AppUtils.checkLogin(activity)) {
			// The timestamp in the name gives each capture its own temp file.
			cameraUri = Uri.fromFile(new File(BitmapUtils.getAppImageDirectory(), "linglongtemp" + new Date().getTime() + ".jpg"));
			showImageSourceDialog(REQUEST_TAKE_PHOTO);
		}
	}

	/**
	 * Option index 0 opens a gallery picker; any other index starts the camera writing to
	 * cameraUri. Both report under the same request code.
	 */
	protected void showImageSourceDialog(final int requestCode) {
		new AlertDialog.Builder(activity).setItems(photoOptions, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					Intent intent = new Intent();
					/* 开启Pictures画面Type设定为image */
					intent.setType("image/*");
					/* 使用Intent.ACTION_GET_CONTENT这个Action */
					intent.setAction(Intent.ACTION_GET_CONTENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					/* 取得相片后返回本画面 */
					startActivityForResult(intent, requestCode);
				} else {
					//调用系统的拍照功能
					Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					//指定照片保存路径，每次拍照使用新的临时文件
					intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
					AppUtils.logDebug(tag, "mTmpUri1 == " + cameraUri);

					intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
					startActivityForResult(intent, requestCode);
				}
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}

	@Override
	protected void loadMore() {
		// Requests only when no page is loading, page info exists and pages remain; e.g. current 2
		// of 3 requests page 3.
		if (!loadingMore && null != getPage() && getPage().getCurrent_page() < getPage().getTotal_page()) {
			loadingMore = true;
			ActivityApi.getDetailPostList(activityInfo.getId(), postListResponse.getPage().getCurrent_page() + 1, 20, postListCallback);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
			// A gallery pick returns its URI in the intent; the camera writes to cameraUri and may
			// return no data, so cameraUri is the fallback.
			Uri imageUri = (null != intent && null != intent.getData())
					? intent.getData() : cameraUri;

			// The editor gets the image URI as a string and the activity id, and reports back
			// through onFragmentResult.
			ActivityEditorFragment editorFragment = new ActivityEditorFragment();
			Bundle args = new Bundle();
			args.putString(ActivityEditorFragment.KEY_IMG_URL, imageUri.toString());
			args.putInt(ActivityEditorFragment.KEY_ACTIVITY_ID, activityInfo.getId());
			editorFragment.setArguments(args);
			postEvent(editorFragment, ActivityEditorFragment.REQUEST_TAKE_PHOTO);
		}
	}

	@Override
	public void onFragmentResult(int requestCode, int resultCode, Bundle args) {
		super.onFragmentResult(requestCode, resultCode, args);
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_OPEN_EDIT || requestCode == ActivityPostAdapter.REQ_START_ACTIVITY_DETAIL) {
				loadData();
			}
		}
	}

	@Override
	public boolean onBackPressedSupport() {
		if (permissionHelper.isShowing()) {
			permissionHelper.dismiss();
			return true;
		}
		return super.onBackPressedSupport();
	}

	/**
	 * The share helper is created once; nothing is shown when the share content cannot be built
	 * for the current activity.
	 */
	private void share() {
		if (null == shareHelper) {
			shareHelper = new ShareMenu(activity);
		}
		final ShareContent shareContent = shareHelper.buildActivityShareContent(activity, activityInfo);
		if (null != shareContent) {
			shareContent.source = 3;
			shareHelper.setLinkTag(AppUtils.buildLinkTag(activityInfo.getId()));
			shareHelper.show(wrapper, shareContent);
		}
	}
}
