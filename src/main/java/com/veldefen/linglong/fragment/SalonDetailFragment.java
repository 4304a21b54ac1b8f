/*
 * Shows one salon in detail: a header with the creator, title, rules, rich content blocks, linked
 * commodities and up to two related salons, above a paged post list that can be sorted hot or
 * latest and filtered. Loading starts at once, or after an optional zoom enter animation. The
 * detail response triggers the commodity and relation requests, and the commodity response binds
 * the header, while two post callbacks keep separate hot and latest page lists. The animCancelled
 * and tempLoadingDone flags, set by the animation listener, make late detail, commodity and
 * relation responses drop their results. A scroll listener derives the header offset to fade the
 * title bar, slide the bottom menu and swap the count labels.
 */
package com.veldefen.linglong.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.LinglongConstants;
import com.veldefen.linglong.R;
import com.veldefen.linglong.adapter.PostListAdapter;
import com.veldefen.linglong.listener.ZoomTargetHost;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.PostApi;
import com.veldefen.linglong.api.ProductsListApi;
import com.veldefen.linglong.api.SalonApi;
import com.veldefen.linglong.api.UmenApi;
import com.veldefen.linglong.api.UserApi;
import com.veldefen.linglong.app.MedalH5Activity;
import com.veldefen.linglong.event.FragmentStartRequest;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.ActLikeResponse;
import com.veldefen.linglong.model.Audio;
import com.veldefen.linglong.model.Commodity;
import com.veldefen.linglong.model.CommodityResult;
import com.veldefen.linglong.model.Content;
import com.veldefen.linglong.model.PermissionResponse;
import com.veldefen.linglong.model.Post;
import com.veldefen.linglong.model.PostList;
import com.veldefen.linglong.model.RelationSalonResponse;
import com.veldefen.linglong.model.Salon;
import com.veldefen.linglong.model.SalonDetail;
import com.veldefen.linglong.model.ShareContent;
import com.veldefen.linglong.model.UserInfoDetail;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.AppUtils2;
import com.veldefen.linglong.utils.AudioPlayer;
import com.veldefen.linglong.utils.BitmapUtils;
import com.veldefen.linglong.utils.ImageLoader;
import com.veldefen.linglong.utils.ImageViewer;
import com.veldefen.linglong.utils.PrefsStore;
import com.veldefen.linglong.utils.ShareMenu;
import com.veldefen.linglong.utils.ToastUtils;
import com.veldefen.linglong.utils.UserLogManager;
import com.veldefen.linglong.utils.ZoomAnimator;
import com.veldefen.linglong.widget.ConfirmDialog;
import com.veldefen.linglong.widget.MusicPlayerView;
import com.veldefen.linglong.widget.PermissionDialog;
import com.veldefen.linglong.widget.TiledImageTarget;
import com.veldefen.linglong.widget.TiledImageVIew;
import com.umeng.socialize.UMShareAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.yokeyword.fragmentation.anim.DefaultNoAnimator;
import me.yokeyword.fragmentation.anim.FragmentAnimator;

import org.greenrobot.eventbus.EventBus;

/**
 * 话题详情页
 */
public class SalonDetailFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
		PopupWindow.OnDismissListener, RadioGroup.OnCheckedChangeListener, PostListAdapter.OnPostActionListener {
	private static final String TAG = SalonDetailFragment.class.getSimpleName();
	/**
	 * -40 dp converted to pixels once, when the class loads, using the application context.
	 * updateGuide applies it as translationX to move the share guide left when the creator also
	 * has a delete button.
	 */
	private static final int sGuideRightOffset = AppUtils2.dpToPx(LinglongApplication.getInstance(), -40);
	/**
	 * These labels are both the text of the more-menu items and the switch keys in showMoreMenu,
	 * which maps the tapped index back to its label. Each label must therefore be distinct.
	 */
	private static final String SHARE_STR = "分享";
	private static final String COLLECTION_STR = "收藏";
	private static final String CANCEL_COLLECTION_STR = "取消收藏";
	private static final String EDIT_STR = "编辑";
	private static final String REPORT_STR = "举报";
	private static final String DELETE_STR = "删除话题";
	/**
	 * Key of the salon id argument. readSalonId falls back to 0 when it is missing, and openSalon
	 * sets it when opening a related salon.
	 */
	public static final String EXTRA_SALON_ID = "extra_salon_id";
	/**
	 * Key of an optional ZoomAnimator argument. onSaveInstanceState removes it, so a fragment
	 * recreated from these arguments takes the no-animation path in initView.
	 */
	public static final String EXTRA_SALON_ANIM_CONTROL = "EXTRA_SALON_ANIM_CONTROL";
	/**
	 * Request codes handed to postEvent or startForResult. onFragmentResult reloads the detail for
	 * an edit, the latest posts plus the detail for a take-part, all data for the folded list, and
	 * refreshes a post for a comment.
	 */
	public static final int REQUEST_CODE_EDIT_SALON = 1;
	public static final int REQUEST_CODE_TAKE_PART = 2;
	public static final int REQUEST_CODE_FOLDED_POST = 3;
	public static final int REQUEST_CODE_COMMENT = 4;
	public static final int REQUEST_CODE_Fold=5;
	private TextView browseBottom, collectionBottom;
	private int salonId;
	/**
	 * Null until the first detail response arrives. Most click handlers and the adapter's fold
	 * listener dereference it without a check.
	 */
	private SalonDetail salonDetail;
	/**
	 * Accumulated pages for each sort mode. current_page records the last page merged, which
	 * loadMore and the page checks in the post callbacks rely on.
	 */
	private PostList hotPostList;
	private PostList latestPostList;
	/**
	 * Recomputed in onScroll once the header is bound. When scrolling goes idle with this set,
	 * loadMore asks for the next page.
	 */
	private boolean atListEnd;
	private PostListAdapter postAdapter;
	private ViewGroup rootView;
	/**
	 * 0 selects the hot list and 1 the latest list. The value is sent as the sort parameter and
	 * decides which cached list the adapter shows.
	 */
	private int sortMode = 0;
	/**
	 * Defaults to 5, which onCheckedChanged maps to the "all" option; 6 and 3 come from the other
	 * two options. onDismiss copies pendingFilter into this field.
	 */
	private int filterMode = 5;
	private PopupWindow filterPopup;
	private TextView filterButton;
	private View myFriendsOption;
	private ImageView backButton, collectionBottomIcon;
	private ListView postListView;
	private LinearLayout contentLayout;
	private LinearLayout headerView;
	private SwipeRefreshLayout refreshLayout;
	private RadioButton latestRadio;
	private ImageView headerAvatar, headerUserAvatar;
	private TextView salonTitle, salonType, headerName, headerTime, collectionCount, browseCount, collectionBottomCount,
			headerUserName, headerUserSign;
	private AudioPlayer audioPlayer;
	private LinearLayout commodityList;
	ColorStateList linkTextColor;
	private View commodityTopLine;
	private TextView showMoreCommodity;
	private ImageView relationButton;
	private ShareMenu shareHelper;
	private ImageViewer imageViewer;
	/**
	 * Content image URLs in display order. Each TiledImageVIew's view id equals its index here,
	 * which menuClickListener and photoCallback use to find the URL.
	 */
	private ArrayList<String> imageUrls = new ArrayList<>();
	private View footerView;
	private TextView footerText, foldMsg;
	/**
	 * Set at the end of bindSalonDetail. The scroll listener does nothing until then, because it
	 * reads header views and salonDetail.
	 */
	private boolean headerLoaded;
	private float[] screenSize;
	/**
	 * Set when the exit animation starts. From then on the detail, commodity and relation
	 * callbacks and the enter-end handler drop their work, so nothing is bound into a closing
	 * page.
	 */
	private boolean tempLoadingDone;
	private ImageView animCenter, animTop, animBottom, loadingImage;
	private ZoomAnimator animControl;
	/**
	 * Set when the enter animation is cancelled. It turns loadSalonData into a no-op and makes the
	 * same callbacks return early.
	 */
	private boolean animCancelled;

	private int contentWidth;
	private List<Commodity> commodities = new ArrayList<>();
	/**
	 * Keyed by adapter position. Each entry holds the last height and top seen for the child that
	 * was first visible at that position, and computeScrollOffset sums these entries.
	 */
	private SparseArray itemInfoCache = new SparseArray<>(0);
	/**
	 * Both maps are keyed by content index. audioMap keeps each Audio's playing flag across
	 * rebinds, and musicPlayerMap lets one player reset the others.
	 */
	private HashMap<Integer, Audio> audioMap = new HashMap<>();
	private HashMap<Integer, MusicPlayerView> musicPlayerMap = new HashMap<>();
	private View tempLoadingView, titleBar;
	private View titleAlphaMask;
	private View showCommodityBtn;
	private View animBox;
	private View showCommodityBottom;
	private View bottomMenu;
	private View shareBottom;
	private View takePartBottom;
	private ImageView salonBgImage;
	private View relationRoot;
	private View emptyView;
	private View footerLoading;
	/**
	 * Result of the products-list request made in initView. It is kept apart from the commodities
	 * list and decides only where showCommodityList navigates.
	 */
	private CommodityResult commodityResult;
	public static final String SIGN_URL="kdt.items.inventory.get";
	/**
	 * 0 means no option has been picked yet, and onDismiss then changes nothing.
	 */
	private int pendingFilter;
	/**
	 * confirmDeleteSalon broadcasts ACTION_SALON_DELETED after a delete, and the favorite
	 * callbacks broadcast ACTION_SALON_FAV_CHANGED, both through the application-wide
	 * LocalBroadcastManager.
	 */
	public static final String ACTION_SALON_DELETED = "ACTION_SALON_DELETED";
	public static final String ACTION_SALON_FAV_CHANGED = "ACTION_SALON_FAV_CHANGED";
	public static final String RECEIVER_ADD_COMMEND = "RECEIVER_ADD_COMMEND";
	public static final String RECEIVER_DELETE_COMMEND = "RECEIVER_DELETE_COMMEND";
	public static final String RECEIVER_UPDATE_SALON = "RECEIVER_UPDATE_SALON";

	private View guideShare, guideEdit, guideTakePart, guideDetail;

	/**
	 * Opens the image viewer on all content images, starting at the tapped one. Its view id works
	 * as the index into imageUrls.
	 */
	private View.OnClickListener menuClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			NBSEventTrace.onClickEvent(v);
			imageViewer.showImages(rootView, imageUrls, v.getId());
		}
	};
	/**
	 * Runs when a content image file finishes downloading. The file is saved under its cache name
	 * only when the current user created the salon.
	 */
	private TiledImageTarget.LoadListener photoCallback = new TiledImageTarget.LoadListener() {

		@Override
		public void onFileReady(File file, TiledImageVIew image) {
			if (salonDetail.getSalon().getCreaterId() == Account.getAccount().getUserid()) {
				AppUtils.saveFile(file, AppUtils.getCacheName(imageUrls.get(image.getId())));
			}
		}

	};
	/**
	 * Registered in initView and unregistered in onDestroy. On a post deletion it shows the
	 * spinner and reloads only the salon detail, which updates the fold count; the post pages are
	 * left as they are.
	 */
	private BroadcastReceiver postDeletedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("ACTION_POST_DELETED".equals(intent.getAction())) {
				refreshLayout.setRefreshing(true);
				SalonApi.getSalonDetail(String.valueOf(salonId), salonDetailCallback);
			}
		}
	};

	/**
	 * Answers the commodity-relation request that handleSalonDetail starts. Its success path is
	 * what binds the whole header and then the guides, so the header appears only once this
	 * request succeeds.
	 */
	private IResponseCallback<CommodityResult> commodityCallback = new IResponseCallback<CommodityResult>() {

		@Override
		public void onSuccess(CommodityResult result) {
			handleCommodityResult(result);
		}

		@Override
		public void onError(String message, int code) {
			if (activity != null) {
				ToastUtils.showShort(message);
			}
		}

		void handleCommodityResult(CommodityResult result) {
			if (activity != null) {
				// Skipped after the enter animation is cancelled or the exit animation begins, so
				// a late response cannot rebind a page that is leaving.
				if (!animCancelled && !tempLoadingDone) {
					commodities = result.getCommodity();
					bindSalonDetail();
					updateGuide();
				}
			}

		}
	};

	/**
	 * Fills the related-salon block from the relation request. An error hides the block; an empty
	 * or null list leaves it as the layout had it.
	 */
	private IResponseCallback<RelationSalonResponse> relationCallback = new IResponseCallback<RelationSalonResponse>() {

		@Override
		public void onSuccess(RelationSalonResponse rsr) {
			handleRelationResponse(rsr);
		}

		@Override
		public void onError(String message, int code) {
			if (activity != null) {
				relationRoot.setVisibility(View.GONE);
			}
		}

		void handleRelationResponse(RelationSalonResponse rsr) {
			if (activity != null) {
				if (animCancelled || tempLoadingDone) {
					return;
				}
				if (rsr != null && null != rsr.getRelatesalons() && rsr.getRelatesalons().size() > 0) {
					// The first related salon always fills box 1. Tapping it opens that salon
					// through openSalon.
					final Salon salon1 = rsr.getRelatesalons().get(0);
					relationRoot.setVisibility(View.VISIBLE);
					headerView.findViewById(R.id.v_salon_relation_top_line).setVisibility(View.VISIBLE);
					TextView titleTv = (TextView) relationRoot.findViewById(R.id.tv_salon_relation_title_1);
					TextView nameTv = (TextView) relationRoot.findViewById(R.id.tv_salon_relation_name_1);
					TextView tiaoTv = (TextView) relationRoot.findViewById(R.id.tv_salon_relation_takepart_count_1);
					titleTv.setText(salon1.getTitle());
					nameTv.setText(salon1.getCreater_name());
					tiaoTv.setText(salon1.getInvolve_count() + "条参与");
					relationRoot.findViewById(R.id.rl_salon_relation_box1).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							NBSEventTrace.onClickEvent(v);
							openSalon(salon1.getId());
						}
					});

					// Box 2 is shown only when the server returns at least two salons; any further
					// entries are ignored.
					if (rsr.getRelatesalons().size() > 1) {
						final Salon salon2 = rsr.getRelatesalons().get(1);
						View rlBox2 = relationRoot.findViewById(R.id.rl_salon_relation_box2);
						rlBox2.setVisibility(View.VISIBLE);
						TextView titleTv2 = (TextView) relationRoot.findViewById(R.id.tv_salon_relation_title_2);
						TextView nameTv2 = (TextView) relationRoot.findViewById(R.id.tv_salon_relation_name_2);
						TextView tiaoTv2 = (TextView) relationRoot
								.findViewById(R.id.tv_salon_relation_takepart_count_2);
						titleTv2.setText(salon2.getTitle());
						nameTv2.setText(salon2.getCreater_name());
						tiaoTv2.setText(salon2.getInvolve_count() + "条参与");
						relationRoot.findViewById(R.id.rl_salon_relation_box2).setOnClickListener(
								new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										NBSEventTrace.onClickEvent(v);
										openSalon(salon2.getId());

									}
								});
					}
				}
			}
		}
	};

	/**
	 * Handles the detail request made by loadSalonData, onFragmentResult and postDeletedReceiver.
	 * Success stores the detail and starts the commodity and relation requests.
	 */
	private IResponseCallback<SalonDetail> salonDetailCallback = new IResponseCallback<SalonDetail>() {

		@Override
		public void onSuccess(SalonDetail salonDetail) {
			handleSalonDetail(salonDetail);
		}

		@Override
		public void onError(String message, int code) {
			refreshLayout.setRefreshing(false);
			message = TextUtils.isEmpty(message) ? "未知错误" : message;
			ToastUtils.showShort(message);
		}

		void handleSalonDetail(SalonDetail salonDetail) {
			if (activity != null) {
				if (animCancelled || tempLoadingDone) {
					return;
				}
				refreshLayout.setRefreshing(false);
				// Stored before the two follow-up requests start, because their handlers read
				// salonDetail in bindSalonDetail and updateGuide.
				SalonDetailFragment.this.salonDetail = salonDetail;

				// 有人折叠了此话题下的回复
				int foldCount = SalonDetailFragment.this.salonDetail.getFold_count();
				// Example: a fold count of 3 shows the footer message with 3 filled in; 0 hides
				// it.
				if (foldCount > 0) {
					foldMsg.setText(activity.getString(R.string.salon_detail_footer_fold_text, foldCount));
					foldMsg.setVisibility(View.VISIBLE);
				} else {
					foldMsg.setVisibility(View.GONE);
				}

				// Only the salon's creator may reply to posts in the adapter.
				boolean isOwner = salonDetail.getSalon().getCreaterId() == Account.getAccount().getUserid();
				postAdapter.setReplyEnabled(isOwner);

				// 获取话题是否关联商品
				SalonApi.getCommodityRelation(String.valueOf(salonId), commodityCallback);

				// 获取相关联的话题
				SalonApi.getSalonRelation(String.valueOf(salonId), relationCallback);
			}
		}

	};

	/**
	 * Handles every hot-sort page, from loadSalonData, loadMore, onCheckedChanged and onDismiss.
	 */
	private IResponseCallback<PostList> hotPostsCallback = new IResponseCallback<PostList>() {

		@Override
		public void onSuccess(PostList postList) {
			handleHotPosts(postList);
		}

		@Override
		public void onError(String message, int code) {
			refreshLayout.setRefreshing(false);

			message = TextUtils.isEmpty(message) ? "未知错误" : message;
			Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
		}

		void handleHotPosts(PostList postList) {
			refreshLayout.setRefreshing(false);
			// A page merges only when it is exactly one after the stored page, and replaces the
			// list only when it is page 1. Example: with page 2 stored, page 3 is appended, page 1
			// replaces the list, and page 5 is dropped. With nothing stored, page 1 replaces
			// because 1 + 1 != 1.
			int currentPage = hotPostList == null ? 1 : hotPostList.getCurrent_page();
			boolean canMerge = currentPage + 1 == postList.getCurrent_page();
			boolean canReplace = postList.getCurrent_page() == 1;
			if (canMerge) {
				// mergePosts trims posts already present at the tail, so an overlapping page does
				// not show duplicates.
				List<Post> posts = mergePosts(hotPostList, postList.getPost());
				hotPostList.getPost().addAll(posts);
				hotPostList.setCurrent_page(postList.getCurrent_page());
			} else if (canReplace) {
				hotPostList = postList;
			}
			// The data is always kept, but the adapter shows it only while hot is the active sort.
			// Otherwise onCheckedChanged shows it later without another request.
			if (sortMode == 0) {
				postAdapter.setPosts(hotPostList != null ? hotPostList.getPost() : null);
				postAdapter.notifyDataSetChanged();
				if (postAdapter.getCount() > 0) {
					emptyView.setVisibility(View.GONE);
				} else {
					emptyView.setVisibility(View.VISIBLE);
				}
			}
		}

	};
	/**
	 * Mirrors hotPostsCallback for the latest sort. It updates the adapter only when sortMode is
	 * 1.
	 */
	private IResponseCallback<PostList> latestPostsCallback = new IResponseCallback<PostList>() {

		@Override
		public void onSuccess(PostList postList) {
			handleLatestPosts(postList);
		}

		@Override
		public void onError(String message, int code) {
			refreshLayout.setRefreshing(false);
			message = TextUtils.isEmpty(message) ? "未知错误" : message;
			ToastUtils.showShort(message);
		}

		void handleLatestPosts(PostList postList) {
			refreshLayout.setRefreshing(false);
			int currentPage = latestPostList == null ? 1 : latestPostList.getCurrent_page();
			boolean canMerge = currentPage + 1 == postList.getCurrent_page();
			boolean canReplace = postList.getCurrent_page() == 1;
			if (canMerge) {
				List<Post> posts = mergePosts(latestPostList, postList.getPost());
				latestPostList.getPost().addAll(posts);
				latestPostList.setCurrent_page(postList.getCurrent_page());
			} else if (canReplace) {
				latestPostList = postList;
			}
			if (sortMode == 1) {
				postAdapter.setPosts(latestPostList != null ? latestPostList.getPost() : null);
				postAdapter.notifyDataSetChanged();
				if (postAdapter.getCount() > 0) {
					emptyView.setVisibility(View.GONE);
				} else {
					emptyView.setVisibility(View.VISIBLE);
				}
			}
		}

	};

	/**
	 * First visible adapter position from the last onScroll. computeScrollOffset sums the cached
	 * heights of all positions before it.
	 */
	private int scrollPosition = 0;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_salon_detail;
	}

	@Override
	protected void initView(View rootView) {
		super.initView(rootView);
		screenSize = AppUtils2.getScreenSize(activity);

		initAnimViews(rootView);
		linkTextColor = getResources().getColorStateList(R.color.link_text_color);
		shareHelper = new ShareMenu(activity);
		imageViewer = new ImageViewer(activity);
		readSalonId();
		initBackButton(rootView);
		initViews(rootView);
		// Screen width minus editor_image_padding on both sides. bindContents passes it to
		// getScaledHeight.
		contentWidth = LinglongApplication.getInstance().getScreenWidth()
				- (int) getResources().getDimension(R.dimen.editor_image_padding) * 2;

		// init filter popup
		View root = activity.getLayoutInflater().inflate(R.layout.salon_detail_filter_popup, null);
		myFriendsOption = root.findViewById(R.id.my_friends);
		root.findViewById(R.id.filter_confirm).setOnClickListener(this);
		RadioGroup filterGroup = (RadioGroup) root.findViewById(R.id.filter_group);
		filterGroup.setOnCheckedChangeListener(this);
		filterPopup = new PopupWindow(root, AppUtils2.dpToPx(activity, 192), ViewGroup.LayoutParams.WRAP_CONTENT);
		filterPopup.setOnDismissListener(this);

		// 获取话题商品列表
		loadProductsList();
		LocalBroadcastManager.getInstance(LinglongApplication.getInstance()).registerReceiver(postDeletedReceiver,
				new IntentFilter("ACTION_POST_DELETED"));
	}

	/**
	 * With no animator in the arguments the animation box is hidden and initViews loads at once.
	 * Otherwise the listener below drives when loading starts and when the fragment pops.
	 */
	private void initAnimViews(View rootView) {
		salonBgImage = (ImageView) rootView.findViewById(R.id.salon_detail_salon_bg_img);
		animBox = rootView.findViewById(R.id.rl_anim_box);
		tempLoadingView = rootView.findViewById(R.id.temp_loading_view);
		loadingImage = (ImageView) rootView.findViewById(R.id.iv_temp_loading_view);
		animControl = (ZoomAnimator) getArguments().getSerializable(EXTRA_SALON_ANIM_CONTROL);
		if (animControl == null) {
			animBox.setVisibility(View.GONE);
		} else {
			animTop = (ImageView) rootView.findViewById(R.id.iv_anim_top);
			animCenter = (ImageView) rootView.findViewById(R.id.iv_center_view);
			animBottom = (ImageView) rootView.findViewById(R.id.iv_anim_bottom);
			// The zoomed center image is made square, sized by screenSize[0].
			int h = (int) AppUtils2.getScreenSize(activity)[0];
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(h, h);
			animCenter.setLayoutParams(lp);
			animControl.setListener(new ZoomTargetHost() {

				@Override
				public View getTopView() {
					return animTop;
				}

				@Override
				public View getBottomView() {
					return animBottom;
				}

				@Override
				public ImageView getItemView() {
					return animCenter;
				}

				public View getSourceView() {
					return null;
				}

				@Override
				public void onEnterAnimationStart() {
					animBox.setVisibility(View.VISIBLE);
				}

				// The drawing cache bitmap belongs to animCenter and goes away when the cache is
				// disabled, so a mutable copy is kept as the page background. After that the
				// content views are shown and loading starts. Any failure while copying is only
				// printed, and loading still starts.
				@Override
				public void onEnterAnimationEnd() {
					if (!animCancelled && !tempLoadingDone) {
						try {
							animCenter.setDrawingCacheEnabled(true);
							Bitmap originalBitmap = animCenter.getDrawingCache();
							Bitmap copyBitmap = originalBitmap.copy(originalBitmap.getConfig(), true);
							salonBgImage.setImageBitmap(copyBitmap);
							animCenter.setDrawingCacheEnabled(false);
						} catch (Exception e) {
							e.printStackTrace();
						}
						salonBgImage.setVisibility(View.VISIBLE);
						tempLoadingView.setVisibility(View.VISIBLE);
						refreshLayout.setVisibility(View.VISIBLE);
						takePartBottom.setVisibility(View.VISIBLE);
						loadSalonData();
					}
				}

				@Override
				public void onExitAnimationStart() {
					// Set before anything else so that responses still in flight are dropped while
					// the page animates out.
					tempLoadingDone = true;
					tempLoadingView.setVisibility(View.GONE);
					animBox.setVisibility(View.VISIBLE);
				}

				@Override
				public void onExitAnimationEnd() {
					// Popping happens only here once an animator is attached; the back button,
					// back key and delete success all start the exit animation instead.
					pop();
				}

				@Override
				public void onEnterAnimationCancel() {
					animCancelled = true;
				}
			});
			animControl.startEnterAnimation();
		}
	}

	private void initBackButton(View rootView) {
		backButton = (ImageView) rootView.findViewById(R.id.iv_back);
		backButton.setOnClickListener(this);
	}

	private void initViews(View rootView) {
		audioPlayer = new AudioPlayer();
		titleBar = rootView.findViewById(R.id.rl_title);
		titleAlphaMask = rootView.findViewById(R.id.v_alpha_control);
		showCommodityBtn = rootView.findViewById(R.id.iv_show_commodity_btn);
		bottomMenu = rootView.findViewById(R.id.rl_bottom_menu);
		showCommodityBtn.setOnClickListener(this);
		browseBottom = (TextView) rootView.findViewById(R.id.tv_bottom_brose);
		collectionBottom = (TextView) rootView.findViewById(R.id.tv_bottom_collection);
		showCommodityBottom = rootView.findViewById(R.id.iv_bottom_showcommodity);
		showCommodityBottom.setOnClickListener(this);
		collectionBottomIcon = (ImageView) rootView.findViewById(R.id.iv_collection_bottom_menu);
		this.rootView = (ViewGroup) rootView.findViewById(R.id.salon_detail_root);
		refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.salon_detail_post_list_wrapper);
		// Posted so that the spinner is set after the layout has been measured. Calling
		// setRefreshing directly during view setup may not show the indicator.
		refreshLayout.post(new Runnable() {

			@Override
			public void run() {
				refreshLayout.setRefreshing(true);
			}
		});
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setColorScheme(R.color.linglong_vi_color);
		postListView = (ListView) rootView.findViewById(R.id.salon_detail_post_list);
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.MATCH_PARENT);
		shareBottom = rootView.findViewById(R.id.ll_share_bottom);
		shareBottom.setOnClickListener(this);
		rootView.findViewById(R.id.iv_top_more).setOnClickListener(this);
		headerView = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.salon_detail_header, null);
		headerView.setLayoutParams(lp);

		relationRoot = headerView.findViewById(R.id.ll_salon_relation_root_box);
		headerAvatar = (ImageView) headerView.findViewById(R.id.hiv_header_avatar);
		headerAvatar.setOnClickListener(this);
		View headerTop = headerView.findViewById(R.id.rl_details_header_top_content);
		ViewGroup.LayoutParams layoutParams = headerTop.getLayoutParams();
		int statuBarHeight = AppUtils2.getStatusBarHeight(activity);
		// The top area of the header fills what remains of the screen below the status bar and
		// above a square of screenSize[0]. Example: screenSize 1080 and 1920 with a 75 px status
		// bar give 1920 - 75 - 1080 = 765 px.
		layoutParams.height = (int) (screenSize[1] - statuBarHeight - (screenSize[0]));
		headerTop.setLayoutParams(layoutParams);
		headerUserAvatar = (ImageView) headerView.findViewById(R.id.hiv_header_userdetail_avatar);
		headerUserAvatar.setOnClickListener(this);
		headerUserName = (TextView) headerView.findViewById(R.id.tv_header_userdetail_name);
		headerUserSign = (TextView) headerView.findViewById(R.id.tv_header_userdetail_sign);
		headerTime = (TextView) headerView.findViewById(R.id.tv_header_time);
		relationButton = (ImageView) headerView.findViewById(R.id.iv_userdetail_relation_btn);
		relationButton.setOnClickListener(this);
		headerName = (TextView) headerView.findViewById(R.id.tv_header_name);
		salonTitle = (TextView) headerView.findViewById(R.id.tv_salon_title);
		salonTitle.setLineSpacing(AppUtils2.dpToPx(activity, 2), 1);
		salonType = (TextView) headerView.findViewById(R.id.tv_salon_type);
		collectionCount = (TextView) headerView.findViewById(R.id.tv_collection_count);
		browseCount = (TextView) headerView.findViewById(R.id.tv_brose_count);
		contentLayout = (LinearLayout) headerView.findViewById(R.id.salon_detail_content);
		commodityList = (LinearLayout) headerView.findViewById(R.id.ll_salon_detail_commodity_list);
		showMoreCommodity = (TextView) headerView.findViewById(R.id.tv_show_more_commodity);
		commodityTopLine = headerView.findViewById(R.id.v_commodity_top_line);
		filterButton = (TextView) headerView.findViewById(R.id.filter);
		filterButton.setOnClickListener(this);
		// The header and footer are added before setAdapter, which older ListView versions require
		// for header and footer views.
		postListView.addHeaderView(headerView);
		postListView.setFocusable(true);

		footerView = activity.getLayoutInflater().inflate(R.layout.common_list_footer, null);
		footerText = (TextView) footerView.findViewById(R.id.footer_text);
		footerText.setVisibility(View.GONE);
		footerLoading = footerView.findViewById(R.id.loading);
		footerLoading.setVisibility(View.GONE);

		// The fold message and the empty view live in the footer, so they stay below the posts and
		// scroll with them.
		foldMsg = (TextView) footerView.findViewById(R.id.salon_detail_footer_fold_msg);
		foldMsg.setOnClickListener(this);
		emptyView = footerView.findViewById(R.id.empty_view);
		postListView.addFooterView(footerView);
		postAdapter = new PostListAdapter(activity, false);
		postAdapter.setOnImageClickListener(new PostListAdapter.OnImageClickListener() {

			@Override
			public void onImageClick(String url) {
				imageViewer.showImage(SalonDetailFragment.this.rootView, url);
			}
		});
		postAdapter.setOnPostActionListener(this);

		postAdapter.setOnDataChangeListener(new PostListAdapter.OnDataChangeListener() {

			@Override
			public void onPostFolded(boolean changed) {
				// Adds one to the stored fold count on every fold event. Example: a count of 2
				// becomes 3, and the footer text is updated to 3. The empty view is shown if the
				// fold left no posts.
				int foldCount = SalonDetailFragment.this.salonDetail.getFold_count() + 1;
				SalonDetailFragment.this.salonDetail.setFold_count(foldCount);
				if (foldCount > 0) {
					foldMsg.setText(activity.getString(R.string.salon_detail_footer_fold_text, foldCount));
					foldMsg.setVisibility(View.VISIBLE);
					if (postAdapter.getCount() == 0) {
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void onPostDeleted() {
				if (postAdapter.getCount() == 0) {
					emptyView.setVisibility(View.VISIBLE);
				}
			}
		});
		postListView.setAdapter(postAdapter);
		// Drives the collapsing title bar, the sliding bottom menu and the swap between header and
		// bottom count labels from a pixel scroll offset, and triggers paging.
		postListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			// Height and top of the child that was first visible at a given position, stored in
			// itemInfoCache.
			class ItemInfo {
				int height = 0;
				int top = 0;
			}

			private int lastTop;
			private int stickyOffset;
			// 49 dp in pixels. The bottom menu slides and the commodity button fades between one
			// and two times this offset.
			private int thresholdPx = AppUtils2.dpToPx(activity, 49);

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
					// Image loads are paused while the list moves and resumed when it settles.
					// isDestroyed exists only from API 17, so older versions skip that check.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						if (activity.isDestroyed()) {
							return;
						}
					}
					com.bumptech.glide.Glide.with(activity).resumeRequests();
				} else {
					com.bumptech.glide.Glide.with(activity).pauseRequests();
				}
				if (scrollState == SCROLL_STATE_IDLE && atListEnd) {
					loadMore();
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int visibleItem, int visibleCount, int totalCount) {
				if (headerLoaded) {
					final int first = visibleItem;
					// True when the visible range reaches one item short of the total, which
					// counts the footer. Example: first 10 with 5 visible out of 16 gives 15 >=
					// 15.
					atListEnd = totalCount > 0 && first + visibleCount >= totalCount - 1;
					scrollPosition = visibleItem;
					final View firstChild = absListView.getChildAt(0);
					if (null != firstChild) {
						// The first visible child's height and top are recorded under its
						// position, and each later pass overwrites them.
						ItemInfo itemInfo = (ItemInfo) itemInfoCache.get(visibleItem);
						if (itemInfo == null) {
							itemInfo = new ItemInfo();
						}
						itemInfo.height = firstChild.getHeight();
						itemInfo.top = firstChild.getTop();
						itemInfoCache.append(visibleItem, itemInfo);

					}
					// 滚动值
					final int top = computeScrollOffset();
					// 计算偏移量
					final int offset = top - lastTop;
					// 标题栏切换阈值
					int stickThreshold = salonBgImage.getHeight() - AppUtils2.dpToPx(activity, 56);
					// When the offset passes the sticky threshold (background image height minus
					// 56 dp) the title bar becomes opaque with a dark back icon. Below it the bar
					// stays translucent, with a mask that darkens as the list scrolls.
					if (top > 0) {
						refreshLayout.setEnabled(false);
						if (top >= stickThreshold) {
							titleBar.setBackground(activity.getResources().getDrawable(R.drawable.title_seperator));
							backButton.setImageResource(R.drawable.login_register_title_back);
						}
						// 标题色渐显
						else {
							backButton.setImageResource(R.drawable.title_back_white);
							// 根据偏移量动态计算透明度0-255
							titleBar.setBackground(activity.getResources().getDrawable(
									R.drawable.shape_shadow_trans_gray2));
							// Example: threshold 500 and top 250 give percent of about 0.50, so
							// alpha is about 255 * 0.50 / 1.2 = 106. The divisor caps alpha near
							// 212 just below the threshold.
							float percent = (stickThreshold - top + 0.5f) / (stickThreshold + 0.5f);
							float percent2 = 255 * (1 - percent) / 1.2f;
							int alpha = (int) percent2;
							titleAlphaMask.setBackgroundColor(Color.argb(alpha, 50, 50, 50));
						}
						// Between one and two thresholds the bottom menu's bottom margin follows
						// the scroll delta. It is clamped to 0 when scrolling down and to
						// -thresholdPx when scrolling up, so it slides between hidden and shown.
						if (top >= thresholdPx && top <= thresholdPx * 2) {
							// bottomMenu渐显
							RelativeLayout.LayoutParams shareLp = (RelativeLayout.LayoutParams) bottomMenu
									.getLayoutParams();

							shareLp.setMargins(
									0,
									0,
									0,
									offset > 0 ? Math.min(0, shareLp.bottomMargin + offset) : Math.max(-thresholdPx,
											shareLp.bottomMargin + offset));
							bottomMenu.setLayoutParams(shareLp);

							// 根据偏移量动态控制显示商品按钮
							if (isCommodityEnabled()) {
								// The alpha runs from about 1 at top = thresholdPx to 0 at twice
								// that. Example: with thresholdPx 147, top 147 gives 1 -
								// 0.5/147.5, about 0.997, and top 294 gives 0.
								float percent = (top - thresholdPx + 0.5f) / (thresholdPx + 0.5f);
								float percent2 = 1 - percent;
								showCommodityBtn.setAlpha(percent2);
								if (percent2 <= 0 && showCommodityBtn.getVisibility() == View.VISIBLE) {
									showCommodityBtn.setVisibility(View.GONE);
								} else {
									showCommodityBtn.setVisibility(View.VISIBLE);
								}
							}
						}
						// Past twice the threshold the menu snaps fully into view and the floating
						// commodity button is hidden, covering fast scrolls that skip the fading
						// range.
						if (top > thresholdPx * 2) {
							if (showCommodityBtn.getVisibility() != View.GONE) {
								showCommodityBtn.setVisibility(View.GONE);
							}
							RelativeLayout.LayoutParams shareLp = (RelativeLayout.LayoutParams) bottomMenu
									.getLayoutParams();
							if (shareLp.bottomMargin != 0) {
								shareLp.bottomMargin = 0;
								bottomMenu.setLayoutParams(shareLp);
							}
						}
						// Below the threshold the menu is pushed down by thresholdPx, out of view,
						// and the commodity button is restored to full opacity when commodities
						// are enabled.
						if (top < thresholdPx) {
							// bottomMenu渐隐
							if (isCommodityEnabled()
									&& (showCommodityBtn.getVisibility() != View.VISIBLE || showCommodityBtn
											.getAlpha() != 1)) {
								showCommodityBtn.setVisibility(View.VISIBLE);
								showCommodityBtn.setAlpha(1f);
							}
							RelativeLayout.LayoutParams shareLp = (RelativeLayout.LayoutParams) bottomMenu
									.getLayoutParams();
							if (shareLp.bottomMargin != -thresholdPx) {
								shareLp.bottomMargin = -thresholdPx;
								bottomMenu.setLayoutParams(shareLp);
							}
						}
					} else {
						// Pull-to-refresh works only at the very top, so a downward drag inside
						// the list does not start a refresh.
						refreshLayout.setEnabled(true);
					}

					// On-screen positions of the header's collection count and the bottom
					// collection label decide which of the two pairs of count labels is shown.
					int[] bottomMenuLTrb = new int[2];
					int[] headerText = new int[2];
					collectionCount.getLocationOnScreen(headerText);
					collectionBottom.getLocationOnScreen(bottomMenuLTrb);

					// Until the swap offset is recorded, or while above it, the bottom count
					// labels rise by twice the scroll delta, with a floor of 16 dp, so they appear
					// to travel toward the header counts.
					if (stickyOffset == 0 || top < stickyOffset) {
						RelativeLayout.LayoutParams btmMgLp = (RelativeLayout.LayoutParams) collectionBottom
								.getLayoutParams();
						int btmMargin = Math.max(btmMgLp.bottomMargin + 2 * offset,
								AppUtils2.dpToPx(activity, 16));
						btmMgLp.setMargins(btmMgLp.leftMargin, 0, 0, btmMargin);
						collectionBottom.setLayoutParams(btmMgLp);

						RelativeLayout.LayoutParams bottomMgLp = (RelativeLayout.LayoutParams) browseBottom
								.getLayoutParams();
						bottomMgLp.setMargins(bottomMgLp.leftMargin, 0, 0, btmMargin);
						browseBottom.setLayoutParams(bottomMgLp);
					}

					// At the top the margins are reset to 16 dp and the bottom labels are shown in
					// place of the header counts.
					if (top <= 0) {
						RelativeLayout.LayoutParams btmMgLp = (RelativeLayout.LayoutParams) collectionBottom
								.getLayoutParams();
						btmMgLp.setMargins(btmMgLp.leftMargin, 0, 0, AppUtils2.dpToPx(activity, 16));
						collectionBottom.setLayoutParams(btmMgLp);

						RelativeLayout.LayoutParams bottomMgLp = (RelativeLayout.LayoutParams) browseBottom
								.getLayoutParams();
						bottomMgLp.setMargins(bottomMgLp.leftMargin, 0, 0, AppUtils2.dpToPx(activity, 16));
						browseBottom.setLayoutParams(bottomMgLp);

						collectionBottom.setVisibility(View.VISIBLE);
						browseBottom.setVisibility(View.VISIBLE);
						browseCount.setVisibility(View.INVISIBLE);
						collectionCount.setVisibility(View.INVISIBLE);
					} else if (bottomMenuLTrb[1] > headerText[1]) {
						if (!(collectionBottom.getVisibility() == View.VISIBLE && browseBottom.getVisibility() == View.VISIBLE
								&& collectionCount.getVisibility() == View.INVISIBLE && browseCount.getVisibility() == View.INVISIBLE)) {
							browseBottom.setVisibility(View.VISIBLE);
							collectionBottom.setVisibility(View.VISIBLE);
							collectionCount.setVisibility(View.INVISIBLE);
							browseCount.setVisibility(View.INVISIBLE);
						}
					} else {

						if (!(collectionBottom.getVisibility() == View.INVISIBLE
								&& browseBottom.getVisibility() == View.INVISIBLE
								&& collectionCount.getVisibility() == View.VISIBLE && browseCount.getVisibility() == View.VISIBLE)) {
							collectionBottom.setVisibility(View.INVISIBLE);
							browseBottom.setVisibility(View.INVISIBLE);
							collectionCount.setVisibility(View.VISIBLE);
							browseCount.setVisibility(View.VISIBLE);
						}
						// Only the first offset at which the swap happens is stored. Later passes
						// compare against it to stop moving the bottom labels.
						if (stickyOffset == 0) {
							stickyOffset = top;
						}
					}

					lastTop = top;
				}
			}

			// Adds the cached heights of every position before the first visible one and subtracts
			// that child's top. Example: heights 800 and 300 at positions 0 and 1, with position 2
			// at top -50, give 1100 + 50 = 1150. Positions never cached count as 0.
			private int computeScrollOffset() {
				int nextItemsHeight = 0;
				for (int i = 0; i < scrollPosition; i++) {
					ItemInfo itemInfo = (ItemInfo) itemInfoCache.get(i);
					if (itemInfo != null) {
						nextItemsHeight += itemInfo.height;
					}
				}
				ItemInfo itemInfo = (ItemInfo) itemInfoCache.get(scrollPosition);
				itemInfo = itemInfo == null ? new ItemInfo() : itemInfo;
				return nextItemsHeight - itemInfo.top;
			}
		});
		takePartBottom = rootView.findViewById(R.id.ll_takepart_bottom);
		collectionBottomCount = (TextView) rootView.findViewById(R.id.tv_collection_bottom_count);
		rootView.findViewById(R.id.ll_collection_bottom).setOnClickListener(this);
		takePartBottom.setOnClickListener(this);

		// 初始化引导提示相关视图
		guideShare = rootView.findViewById(R.id.guide_salon_share);
		guideEdit = rootView.findViewById(R.id.guide_salon_edit);
		guideTakePart = rootView.findViewById(R.id.guide_salon_take_part);
		guideDetail = rootView.findViewById(R.id.guide_view_detail);
		// Tapping the guide overlay saves the guide now on screen as shown, then updateGuide moves
		// on to the next one.
		guideDetail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NBSEventTrace.onClickEvent(v);
				if (guideShare.isShown()) {
					PrefsStore.putBoolean(activity, "pref_has_guide_salon_share_shown", true);
				} else if (guideEdit.isShown()) {
					PrefsStore.putBoolean(activity, "pref_has_guide_salon_edit_shown", true);
				} else if (guideTakePart.isShown()) {
					PrefsStore.putBoolean(activity, "pref_has_guide_salon_take_part_shown", true);
				}
				updateGuide();
			}
		});

		// init radio group
		RadioGroup sortGroup = (RadioGroup) this.rootView.findViewById(R.id.sort_group);
		latestRadio = (RadioButton) this.rootView.findViewById(R.id.latest);
		sortGroup.setOnCheckedChangeListener(this);
		// Without an animator, the content is shown and loading starts here. With one,
		// onEnterAnimationEnd does the same later.
		if (animControl == null) {
			salonBgImage.setVisibility(View.VISIBLE);
			tempLoadingView.setVisibility(View.VISIBLE);
			refreshLayout.setVisibility(View.VISIBLE);
			takePartBottom.setVisibility(View.VISIBLE);
			loadSalonData();
		}
		com.bumptech.glide.Glide.with(activity).load(Integer.valueOf(R.drawable.salon_loading)).asGif()
				.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.SOURCE).into(loadingImage);
	}

	/**
	 * Shows at most one guide, in this order: share, then edit (creator only), then take part
	 * (logged-in only). When none applies, the overlay is hidden. The flags persist in PrefsStore,
	 * so each guide appears until tapped once.
	 */
	private void updateGuide() {
		boolean hasGuideShareShown = PrefsStore.getBoolean("pref_has_guide_salon_share_shown", false);
		boolean hasGuideEditShown = PrefsStore.getBoolean("pref_has_guide_salon_edit_shown", false);
		boolean hasGuideTakePartShown = PrefsStore.getBoolean("pref_has_guide_salon_take_part_shown", false);
		boolean isCreater = salonDetail != null && salonDetail.getSalon().getCreaterId() == Account.getAccount().getUserid();

		if (!hasGuideShareShown) {
			// When the creator also gets a delete button, the share guide is shifted by
			// sGuideRightOffset.
			if (salonDetail != null && salonDetail.getSalon().getCreaterId() == Account.getAccount().getUserid() && salonDetail.getDel_btn() != 0) {
				guideShare.setTranslationX(sGuideRightOffset);
			}
			guideShare.setVisibility(View.VISIBLE);
			guideEdit.setVisibility(View.GONE);
			guideTakePart.setVisibility(View.GONE);
			guideDetail.setVisibility(View.VISIBLE);
		} else if (!hasGuideEditShown && isCreater) {
			guideShare.setVisibility(View.GONE);
			guideEdit.setVisibility(View.VISIBLE);
			guideTakePart.setVisibility(View.GONE);
			guideDetail.setVisibility(View.VISIBLE);
		} else if (!hasGuideTakePartShown && Account.hasValidAccount()) {
			guideShare.setVisibility(View.GONE);
			guideEdit.setVisibility(View.GONE);
			guideTakePart.setVisibility(View.VISIBLE);
			guideDetail.setVisibility(View.VISIBLE);
		} else {
			guideDetail.setVisibility(View.GONE);
		}
	}

	private void readSalonId() {
		salonId = getArguments().getInt(EXTRA_SALON_ID, 0);
	}

	@Override
	protected void onLazyInitView(Bundle savedInstanceState) {
		super.onLazyInitView(savedInstanceState);
	}

	@Override
	protected void loadMore() {
		int currentPage;
		int totalPage;
		if (sortMode == 0) {
			if (hotPostList == null) {
				return;
			}
			currentPage = hotPostList.getCurrent_page();
			totalPage = hotPostList.getTotal_page();
		} else {
			if (latestPostList == null) {
				return;
			}
			currentPage = latestPostList.getCurrent_page();
			totalPage = latestPostList.getTotal_page();
		}
		if (currentPage < totalPage) {
			loadPosts(filterMode, sortMode, currentPage + 1, sortMode == 0 ? hotPostsCallback : latestPostsCallback);
		}
	}

	/**
	 * Loads the detail and page 1 of the active sort. Page 1 always replaces the cached list in
	 * the post callbacks, so this also serves as a full refresh.
	 */
	private void loadSalonData() {
		if (!animCancelled) {
			SalonApi.getSalonDetail(String.valueOf(salonId), salonDetailCallback);
			loadPosts(filterMode, sortMode, 1, sortMode == 1 ? latestPostsCallback : hotPostsCallback);
		}
	}

	/**
	 * The page size is fixed at 20, the same window that mergePosts searches for overlap.
	 */
	private void loadPosts(int filterMode, int sortMode, int page, IResponseCallback<PostList> responseCallback) {
		PostApi.getPostsBySalonId(String.valueOf(salonId), String.valueOf(filterMode), String.valueOf(sortMode),
				String.valueOf(page), "20",
				responseCallback);
	}

	/**
	 * Runs from the commodity callback once the detail is stored. It fills every header view,
	 * rebuilds rules, content and commodities, and finally hides the loading and animation views
	 * and sets headerLoaded so scrolling starts working.
	 */
	private void bindSalonDetail() {
		if (activity != null) {
			// bind data
			final UserInfoDetail creater = salonDetail.getCreater();
			final Salon salon = salonDetail.getSalon();
			headerName.setText(creater.getName());
			salonTitle.setText(salon.getTitle());
			collectionCount.setText(AppUtils.formatCount(salon.getFavCount()) + "个收藏");
			browseCount.setText(AppUtils.formatCount(salon.getPv_count()) + "次浏览");
			if (isCommodityEnabled()) {
				showCommodityBtn.setVisibility(View.VISIBLE);
				showCommodityBottom.setVisibility(View.VISIBLE);
			} else {
				showCommodityBtn.setVisibility(View.GONE);
				showCommodityBottom.setVisibility(View.GONE);
			}
			collectionBottom.setText(AppUtils.formatCount(salon.getFavCount()) + "个收藏");
			collectionBottomCount.setText(AppUtils.formatCount(salon.getFavCount()) + "个收藏");
			browseBottom.setText(AppUtils.formatCount(salon.getPv_count()) + "次浏览");
			headerTime.setText(AppUtils2.formatTime(salonDetail.getSalon().getUpdateAt() + ""));

			// Set relation status
			if (Account.isSelf(creater.getId())) {
				relationButton.setImageResource(R.drawable.edit_salon);
			} else {
				updateRelationIcon(Integer.parseInt(creater.getFriend_type()));
			}

			// Rules are a JSON array of strings. Each becomes its own TextView, with 12 dp between
			// entries, and the container is cleared first so a rebind does not duplicate them.
			String rules = salon.getRules();
			if (!AppUtils2.isEmpty(rules)) {
				com.google.gson.Gson gson = new com.google.gson.Gson();
				List<String> resultList = (List<String>) gson.fromJson(rules, new com.google.gson.reflect.TypeToken<List<String>>() {
				}.getType());
				if (resultList != null && resultList.size() > 0) {
					headerView.findViewById(R.id.v_rules_line).setVisibility(View.VISIBLE);
					headerView.findViewById(R.id.ll_rules_text_describe).setVisibility(View.VISIBLE);
					LinearLayout linearRuleLy = (LinearLayout) headerView.findViewById(R.id.ll_rules_contents);
					linearRuleLy.removeAllViews();
					linearRuleLy.setVisibility(View.VISIBLE);
					for (int i = 0; i < resultList.size(); i++) {
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						TextView tv = new TextView(activity);
						tv.setText(resultList.get(i));
						tv.setLineSpacing(AppUtils2.dpToPx(activity, 2), 1);
						tv.setTextColor(Color.parseColor("#333333"));
						tv.setTextSize(14);
						if (i != 0) {
							lp.setMargins(0, AppUtils2.dpToPx(activity, 12), 0, 0);
						}
						tv.setLayoutParams(lp);
						linearRuleLy.addView(tv);
					}
				}
			}
			bindContents(salon.getContent());
			bindCommodities();
			if (salon.getIs_focus() == 1) {
				collectionBottomIcon.setImageResource(R.drawable.collectioned);
				collectionBottomCount.setTextColor(getResources().getColor(R.color.linglong_vi_color));
			} else {
				collectionBottomIcon.setImageResource(R.drawable.collection_pre);
				collectionBottomCount.setTextColor(Color.parseColor("#333333"));
			}
			String headUrl = creater.getHead_img();
			ImageLoader.loadThumbnail(activity, headUrl, headerAvatar);
			ImageLoader.loadThumbnail(activity, headUrl, headerUserAvatar);
			String salonbgUrl = salon.getImg();

			// The background image is loaded only without an animator. With one, the bitmap copied
			// at the end of the enter animation stays.
			if (!AppUtils2.isEmpty(salonbgUrl) && animControl == null) {
				ImageLoader.loadFullWithPlaceholderAndError(activity, salonbgUrl, salonBgImage,
						R.drawable.salon_error_bg, R.drawable.salon_loading_bg);
			}
			headerUserName.setText(creater.getName());
			if (!AppUtils2.isEmpty(creater.getDescription())) {
				headerUserSign.setText(creater.getDescription());
			} else {
				headerUserSign.setVisibility(View.GONE);
			}
			salonType.setText(AppUtils.formatLabel(salon.getLabel(), "  "));
			salonType.setVisibility(View.VISIBLE);
			salonType.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					NBSEventTrace.onClickEvent(arg0);
					SalonCategoryFragment mFragment = new SalonCategoryFragment();
					Bundle mBundle = new Bundle();
					mBundle.putString("EXTRA_TOPIC", salon.getLabel());
					mBundle.putString("EXTRA_TOPIC_ID", String.valueOf(salon.getLabel_id()));
					mFragment.setArguments(mBundle);

					postEvent(mFragment);
				}
			});
			// The bottom count labels start visible and the header counts start GONE. The scroll
			// listener toggles them between VISIBLE and INVISIBLE afterwards.
			browseBottom.setVisibility(View.VISIBLE);
			collectionBottom.setVisibility(View.VISIBLE);
			browseCount.setVisibility(View.GONE);
			collectionCount.setVisibility(View.GONE);
			tempLoadingView.setVisibility(View.GONE);
			animBox.setVisibility(View.GONE);
			this.headerLoaded = true;
		}
	}

	/**
	 * The first two commodities are shown inline, with the old price struck through. Any further
	 * ones wait behind the show-more button, which showMoreCommodities handles.
	 */
	private void bindCommodities() {
		commodityList.removeAllViews();

		if (commodities.size() > 0) {
			showMoreCommodity.setVisibility(View.GONE);
			View view = View.inflate(activity, R.layout.item_salon_detail_commodity, null);
			view.findViewById(R.id.tv_description).setVisibility(View.VISIBLE);
			final Commodity commodity = commodities.get(0);
			ImageLoader.loadFullImage(activity, commodity.getImg(), (ImageView) view.findViewById(R.id.iv_commodity_icon));
			((TextView) view.findViewById(R.id.tv_commodity_title)).setText(commodity.getTitle());
			((TextView) view.findViewById(R.id.tv_commodity_price)).setText(commodity.getPrice() + " 元");
			TextView discountPriceTv = ((TextView) view.findViewById(R.id.tv_commodity_discount_price));
			discountPriceTv.getPaint().setFlags(discountPriceTv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			discountPriceTv.setText(commodity.getOld_price() + " 元");
			commodityList.addView(view);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NBSEventTrace.onClickEvent(v);
					openCommodity(commodity);
				}
			});
			if (commodities.size() > 1) {
				view = View.inflate(activity, R.layout.item_salon_detail_commodity, null);
				final Commodity commodity2 = commodities.get(1);
				ImageLoader.loadFullImage(activity, commodity2.getImg(), (ImageView) view.findViewById(R.id.iv_commodity_icon));
				((TextView) view.findViewById(R.id.tv_commodity_title)).setText(commodity2.getTitle());
				((TextView) view.findViewById(R.id.tv_commodity_price)).setText(commodity2.getPrice() + " 元");
				discountPriceTv = ((TextView) view.findViewById(R.id.tv_commodity_discount_price));
				discountPriceTv.getPaint().setFlags(discountPriceTv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				discountPriceTv.setText(commodity2.getOld_price() + " 元");
				commodityList.addView(view);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						NBSEventTrace.onClickEvent(v);
						openCommodity(commodity2);
					}
				});
			}
			// With three or more commodities the show-more button appears. It hides itself once
			// tapped, so the rest are appended only once.
			if (commodities.size() > 2) {
				showMoreCommodity.setVisibility(View.VISIBLE);
				showMoreCommodity.setOnClickListener(this);
			}
		} else {
			showMoreCommodity.setVisibility(View.GONE);
			commodityTopLine.setVisibility(View.GONE);
		}
	}

	/**
	 * The content is a JSON list of parts, and each part may add a text block, an image and an
	 * audio player, in that order. The first block gets a 16 dp top margin, an image right after
	 * an image 4 dp, and everything else 24 dp.
	 */
	private void bindContents(String content) {
		if (!TextUtils.isEmpty(content)) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			int textTopMargin = AppUtils2.dpToPx(activity, 16);
			int imageTopMargin = AppUtils2.dpToPx(activity, 4);
			int contentTopMargin = AppUtils2.dpToPx(activity, 24);
			int contentSideMargin = AppUtils2.dpToPx(activity, 16);
			View lastView = null;
			contentLayout.removeAllViews();
			// Cleared with the views so image ids restart at 0 and keep matching their indexes.
			imageUrls.clear();
			com.google.gson.Gson gson = new com.google.gson.Gson();
			List<Content> contentList = (List<Content>) gson.fromJson(content, new com.google.gson.reflect.TypeToken<List<Content>>() {
			}.getType());

			for (int i = 0; i < contentList.size(); ++i) {
				Content contentPart = contentList.get(i);

				String text = AppUtils.formatContentText(contentPart.getText());
				if (!TextUtils.isEmpty(text)) {
					if (i == 0) {
						lp.setMargins(contentSideMargin, textTopMargin, contentSideMargin, 0);
					} else {
						lp.setMargins(contentSideMargin, contentTopMargin, contentSideMargin, 0);
					}

					TextView textView = new TextView(activity);
					lastView = textView;
					textView.setLinksClickable(true);
					textView.setTextColor(Color.parseColor("#333333"));
					textView.setTextSize(16);
					textView.setLineSpacing(AppUtils2.dpToPx(activity, 12), 1);
					textView.setLinkTextColor(linkTextColor);
					textView.setTextIsSelectable(true);
					textView.setLongClickable(true);
					textView.setText(text);
					textView.setMovementMethod(LinkMovementMethod.getInstance());

					AppUtils.applyContentLinks(textView, contentPart);
					contentLayout.addView(lastView, lp);
				}
				String imgUrl = contentPart.getImage();
				// An image value of "0" means no image. A height of 0 from getScaledHeight falls
				// back to wrap content.
				if (!TextUtils.isEmpty(imgUrl) && !"0".equals(imgUrl)) {
					// The block is sized up front from the URL and widths so the list does not
					// jump when the image arrives.
					int blockHeight = BitmapUtils.getScaledHeight(imgUrl, headerView.getWidth(), contentWidth);
					if (blockHeight == 0) {
						blockHeight = LinearLayout.LayoutParams.WRAP_CONTENT;
					}
					LinearLayout.LayoutParams imageLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							blockHeight);
					if (i == 0) {
						imageLp.setMargins(contentSideMargin, textTopMargin, contentSideMargin, 0);
					} else if (i > 0 && lastView instanceof ImageView) {
						imageLp.setMargins(contentSideMargin, imageTopMargin, contentSideMargin, 0);
					} else {
						imageLp.setMargins(contentSideMargin, contentTopMargin, contentSideMargin, 0);
					}
					final TiledImageVIew imageView = new TiledImageVIew(activity);
					lastView = imageView;
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					imageView.setImageResource(R.drawable.default_salon_content_img);
					imageView.setOnClickListener(menuClickListener);
					imageUrls.add(imgUrl);
					imageView.setId(imageUrls.size() - 1);
					contentLayout.addView(lastView, imageLp);
					try {
						// The file is downloaded at width 750 into a TiledImageTarget, which fills
						// the view and calls photoCallback. A failure here leaves the placeholder.
						com.bumptech.glide.Glide.with(activity)
								.load(AppUtils.getImageBaseUrl() + imgUrl + "?imageView2/2/w/750")
								.downloadOnly(new TiledImageTarget(imageView, photoCallback));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if (null != contentPart.getAudio()) {
					final Audio audio = contentPart.getAudio();
					// The content index is the audio id and the key in both maps. An existing
					// entry is kept, so its playing flag survives a rebind and sets the initial
					// icon below.
					audio.setId(i);
					if (audioMap.containsKey(audio.getId())) {

					} else {
						audioMap.put(audio.getId(), audio);
					}

					final MusicPlayerView musicPlayerView = new MusicPlayerView(activity);
					// 根据播放状态初始化声音按钮
					musicPlayerView.setIv_audio_icon(audioMap.get(i).isPlaying() ? 2 : 1);

					musicPlayerView.setData(audio, new MusicPlayerView.PlaybackListener() {
						// Every registered player except the one that changed is reset to stopped.
						// The changed one plays on status 2 and pauses otherwise, so at most one
						// player runs at a time.
						@Override
						public void onPlayStateChanged(Audio audioParam, int status) {
							int childCount = contentLayout.getChildCount();
							for (int key : musicPlayerMap.keySet()) {
								MusicPlayerView musicPlayerView2 = musicPlayerMap.get(key);
								if (musicPlayerView2.getAudioId() != audioParam.getId()) {
									audioMap.get(key).setIsPlaying(false);
									musicPlayerView2.setIv_audio_icon(1);
									musicPlayerView2.stopProgress();
								} else {
									if (status == 2) {
										if (audioPlayer.isPaused()
												&& audioPlayer.getDurationSec() == audioParam.getId()) {
											audioParam.setIsPlaying(true);
											audioPlayer.play();
										} else {
											audioPlayer.load(audioParam.getFilename(), audioParam.getId());
										}
										musicPlayerView2.startProgress();
										musicPlayerView2.setIv_audio_icon(2);
									} else {
										audioParam.setIsPlaying(false);
										audioPlayer.pause();
										musicPlayerView2.setIv_audio_icon(1);
										musicPlayerView2.stopProgress();
									}
								}
							}
						}

						@Override
						public String getProgressText() {
							return audioPlayer.getRemainingTimeText();
						}
					});
					// The shared text params get the audio margins: 16 dp on the sides and 20 dp
					// on top.
					lp.setMargins(AppUtils2.dpToPx(activity, 16), AppUtils2.dpToPx(activity, 20),
							AppUtils2.dpToPx(activity, 16), 0);
					musicPlayerMap.put(audio.getId(), musicPlayerView);
					contentLayout.addView(musicPlayerView, lp);
				}

			}
		}
	}

	@Override
	public void onClick(View v) {
		NBSEventTrace.onClickEvent(v);
		switch (v.getId()) {
			case R.id.iv_show_commodity_btn:
				showCommodityList();
				break;
			case R.id.ll_takepart_bottom:
				onTakePartClick(v);
				break;
			case R.id.ll_collection_bottom:
				toggleCollect();
				break;
			case R.id.ll_share_bottom:
				shareSalon(null, null, null);
				break;
			case R.id.iv_bottom_showcommodity:
				showCommodityList();
				break;
			case R.id.iv_back:
				// With an animation attached, leaving goes through the exit animation;
				// onExitAnimEnd then calls pop.
				if (animControl != null && animControl.getListener() != null) {
					animControl.startExitAnimation();
				} else {
					pop();
				}
				break;
			case R.id.iv_top_more:
				showMoreMenu();
				break;
			case R.id.salon_detail_footer_fold_msg:
				openFoldList();
				break;
			case R.id.footer_text:
				loadMore();
				break;
			case R.id.filter_confirm:
				filterPopup.dismiss();
				break;
			case R.id.hiv_header_avatar: {
				openCreaterProfile();

				break;
			}
			case R.id.hiv_header_userdetail_avatar: {
				openCreaterProfile();
				break;
			}
			case R.id.iv_userdetail_relation_btn: {
				onRelationClick();
				break;
			}
			case R.id.tv_show_more_commodity: {
				showMoreCommodities();
				break;
			}
			case R.id.filter:
				showFilterPopup();
				break;
			case R.id.salon_detail_creater_head:
				openCreaterProfile();
				break;
			case R.id.iv_shopping:
				showCommodityList();
				break;
			default:
				break;
		}
	}

	/**
	 * Requires login. The creator goes to editing. For others, friend_type selects the request: 1
	 * and 3 send relation 2; 0, 2 and 4 send relation 1; 8 and 12 only show a message. Any other
	 * value does nothing.
	 */
	private void onRelationClick() {
		if (!AppUtils.checkLogin(activity)) {
			return;
		}
		if (Account.isSelf(salonDetail.getCreater().getId())) {
			editSalon();
		} else {

			switch (Integer.parseInt(salonDetail.getCreater().getFriend_type())) {
				case 0:
					setFriendRelation(1);
					break;
				case 1:
					setFriendRelation(2);
					break;
				case 2:
					setFriendRelation(1);
					break;
				case 3: {
					setFriendRelation(2);
					com.umeng.analytics.MobclickAgent.onEvent(activity, "UnfollowingEvent");

				}
				break;
				case 4: {
					setFriendRelation(1);
					com.umeng.analytics.MobclickAgent.onEvent(activity, "AddFriendEvent");

				}
				break;
				case 8: {
					ConfirmDialog.showMessage(activity, "由于该用户的设置你无法加其为好友");
					com.umeng.analytics.MobclickAgent.onEvent(activity, "AddFriendEvent");
				}
				break;
				case 12:
					ConfirmDialog.showMessage(activity, "由于该用户的设置你无法加其为好友");
					com.umeng.analytics.MobclickAgent.onEvent(activity, "AddFriendEvent");
					break;
				default:
					break;
			}
		}
	}

	/**
	 * On success the new type is stored on the creator, so the next tap in onRelationClick and the
	 * icon both follow it. A failure only shows a toast.
	 */
	private void setFriendRelation(final int type) {
		UserApi.setRelationship(String.valueOf(salonDetail.getCreater().getId()), String.valueOf(type),
				new IResponseCallback<Object>() {
					@Override
					public void onSuccess(Object param) {
						salonDetail.getCreater().setFriend_type(String.valueOf(type));
						updateRelationIcon(type);
						ToastUtils.showShort("设置成功");
					}

					@Override
					public void onError(String message, int code) {
						ToastUtils.showShort("未设置成功");
					}
				});
	}

	/**
	 * Maps each friend_type to its icon. Values not listed leave the current icon unchanged.
	 */
	private void updateRelationIcon(int len) {
		switch (len) {
			case 0:
				relationButton.setImageResource(R.drawable.detail_attention_pre);
				break;
			case 1:
				relationButton.setImageResource(R.drawable.detail_attentioned);
				break;
			case 2:
				relationButton.setImageResource(R.drawable.detail_attention_pre);
				break;
			case 3:
				relationButton.setImageResource(R.drawable.detail_attention_both);
				break;
			case 4:
				relationButton.setImageResource(R.drawable.detail_attention_pre);
				break;
			case 8:
				relationButton.setImageResource(R.drawable.detail_attention_pre);
				break;
			case 12:
				relationButton.setImageResource(R.drawable.detail_block_both);
				break;
			default:
				break;
		}
	}

	/**
	 * After the login check and a log event, the server decides whether posting is allowed. A
	 * post_auth of 1 opens the editor; anything else shows a limit dialog. An error from that
	 * check is ignored silently.
	 */
	private void onTakePartClick(View v) {
		if (AppUtils.checkLogin(activity)) {

			// 友盟埋点
			String duiuuid = PrefsStore.getString(LinglongApplication.getInstance(), "duiuuid", "");
			UmenApi.getUmenBuriedPointInfo(duiuuid, "LSSalonDetailViewController", "WriteDisscuss", String.valueOf(v.getId()),
					"0"
			);
			// 验证参与数量
			SalonApi.getPermission(new IResponseCallback<PermissionResponse>() {
				@Override
				public void onSuccess(PermissionResponse permissionResponse) {
					if (Integer.parseInt(permissionResponse.post_auth) == 1) {
						takePart();
					} else {
						new PermissionDialog(activity, false, true, "抱歉！一天只能参与\n3次话题，您已达到上限", null,
								"知道了", new PermissionDialog.PermissionCallback() {
							@Override
							public void onConfirm() {

							}

							@Override
							public void onCancel() {
								// The dialog's cancel button opens an H5 page with the user's
								// token, an id of 1 and the platform name.
								HashMap<String, String> params = new HashMap<String, String>();
								params.put("token", Account.getAccount().getToken());
								params.put("id", "1");
								params.put("p", "android");
								openH5Page(LinglongConstants.JOIN_ALWAYS_URL, params);
							}
						}).show();
					}
				}

				@Override
				public void onError(String message, int code) {

				}
			});
		}
	}

	/**
	 * For logged-in users, a single loaded commodity opens its URL directly and more than one
	 * opens the product list. Nothing happens if the list has not loaded. Logged-out users always
	 * get the product list.
	 */
	private void showCommodityList() {
		if (Account.hasValidAccount()) {
			if (commodityResult != null && commodityResult.getCommodity() != null) {
				if (commodityResult.getCommodity().size() == 1) {
					BrowserFragment mFragment = new BrowserFragment();
					Bundle mBundle = new Bundle();
					mBundle.putString("signurl", commodityResult.getCommodity().get(0).getUrl());
					mFragment.setArguments(mBundle);
					postEvent(mFragment);
				} else {
					ProductListFragment mFragment = new ProductListFragment();
					Bundle mBundle = new Bundle();
					mBundle.putInt("salonId", salonDetail.getSalon().getId());
					mFragment.setArguments(mBundle);
					postEvent(mFragment);
				}
			}
		} else {
			ProductListFragment mFragment = new ProductListFragment();
			Bundle mBundle = new Bundle();
			mBundle.putInt("salonId", salonDetail.getSalon().getId());
			mFragment.setArguments(mBundle);
			postEvent(mFragment);
		}
	}

	/**
	 * Appends the third commodity onward below the two shown inline, then hides the button.
	 */
	private void showMoreCommodities() {
		showMoreCommodity.setVisibility(View.GONE);
		for (int i = 2; i < commodities.size(); i++) {
			View view = View.inflate(activity, R.layout.item_salon_detail_commodity, null);
			final Commodity commodity = commodities.get(i);
			ImageLoader.loadFullImage(activity, commodity.getImg(), (ImageView) view.findViewById(R.id.iv_commodity_icon));
			((TextView) view.findViewById(R.id.tv_commodity_title)).setText(commodity.getTitle());
			((TextView) view.findViewById(R.id.tv_commodity_price)).setText(commodity.getPrice() + " 元");
			TextView discountPriceTv = ((TextView) view.findViewById(R.id.tv_commodity_discount_price));
			discountPriceTv.getPaint().setFlags(discountPriceTv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			discountPriceTv.setText(commodity.getOld_price() + " 元");
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NBSEventTrace.onClickEvent(v);
					openCommodity(commodity);
				}
			});
			commodityList.addView(view);
		}
	}

	/**
	 * Joins the parameters as key=value pairs separated by &, trimming the trailing one. Example:
	 * base?token=t&id=1&p=android, in HashMap iteration order rather than insertion order.
	 */
	private void openH5Page(String baseUrl, HashMap<String, String> map) {

		StringBuilder sb = new StringBuilder();
		sb.append(baseUrl);
		sb.append("?");
		for (String key : map.keySet()) {
			sb.append(key);
			sb.append("=");
			sb.append(map.get(key));
			sb.append("&");
		}
		String url = sb.toString();
		if (url.endsWith("&")) {
			url = url.substring(0, url.length() - 1);
		}
		Intent intent = new Intent();
		intent.setClass(LinglongApplication.getInstance(), MedalH5Activity.class);
		intent.putExtra(MedalH5Activity.EXTRA_HTML5_URL, url);
		startActivity(intent);
	}

	/**
	 * The "my friends" option only makes sense with an account, so it is hidden for logged-out
	 * users.
	 */
	private void showFilterPopup() {
		if (Account.hasValidAccount()) {
			myFriendsOption.setVisibility(View.VISIBLE);
		} else {
			myFriendsOption.setVisibility(View.GONE);
		}
		filterPopup.setFocusable(true);
		filterPopup.setOutsideTouchable(false);
		filterPopup.setBackgroundDrawable(new ColorDrawable(0));
		filterPopup.showAsDropDown(filterButton);
	}

	@Override
	public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
		super.onFragmentResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_EDIT_SALON) {
			refreshLayout.setRefreshing(true);
			SalonApi.getSalonDetail(String.valueOf(salonId), salonDetailCallback);
		} else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_TAKE_PART) {
			refreshLayout.setRefreshing(true);
			// After taking part, page 1 of the latest list is requested and the latest radio is
			// checked. That check runs onCheckedChanged, which sets sortMode to 1 so the new page
			// reaches the adapter.
			loadPosts(filterMode, 1, 1, latestPostsCallback);
			SalonApi.getSalonDetail(String.valueOf(salonId), salonDetailCallback);
			latestRadio.setChecked(true);
		} else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_FOLDED_POST) {
			refreshLayout.setRefreshing(true);
			loadSalonData();
		} else if (requestCode == REQUEST_CODE_COMMENT && postAdapter != null) {
			postAdapter.refreshPost();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		UMShareAPI.get(activity).onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reached from the edit menu item when the user is not the creator. It works like
	 * toggleCollect but uses the salonId field as the id.
	 */
	private void toggleFavorite() {
		if (!AppUtils.checkLogin(activity)) {
			return;
		}
		if (salonDetail.getSalon().getIs_focus() == 0) {
			SalonApi.actWithSalon(null, String.valueOf(salonId), "1", favCallback);
		} else {
			SalonApi.undoActWithSalon(null, String.valueOf(salonId), "1", unfavCallback);
		}
	}

	/**
	 * Success flips the stored focus flag, lowers the count by one and broadcasts the change. An
	 * error sets the flag back to 1.
	 */
	private IResponseCallback<ActLikeResponse> unfavCallback = new IResponseCallback<ActLikeResponse>() {

		@Override
		public void onSuccess(ActLikeResponse actLikeResponse) {
			handleUnfavSuccess(actLikeResponse);
		}

		@Override
		public void onError(String message, int code) {
			salonDetail.getSalon().setIs_focus(1);
			message = TextUtils.isEmpty(message) ? "未知错误" : message;
			ToastUtils.showShort(message);
		}

		void handleUnfavSuccess(ActLikeResponse actLikeResponse) {
			salonDetail.getSalon().setIs_focus(0);
			Salon salon = salonDetail.getSalon();
			salon.setFavCount(salon.getFavCount() - 1);
			salonDetail.setSalon(salon);
			collectionBottomCount.setText(getString(R.string.fav_count, salon.getFavCount()));
			// 发送广播
			Intent intent = new Intent(ACTION_SALON_FAV_CHANGED);
			LocalBroadcastManager.getInstance(LinglongApplication.getInstance()).sendBroadcast(intent);
			ToastUtils.showShort("已取消收藏");

			collectionBottomIcon.setImageResource(R.drawable.collection_pre);
			collectionBottomCount.setTextColor(Color.parseColor("#333333"));
		}
	};
	/**
	 * Success records a log entry, raises the count by one, updates the icon and broadcasts the
	 * change. An error sets the flag back to 0.
	 */
	private IResponseCallback<ActLikeResponse> favCallback = new IResponseCallback<ActLikeResponse>() {

		@Override
		public void onSuccess(ActLikeResponse actLikeResponse) {
			handleFavSuccess(actLikeResponse);
		}

		@Override
		public void onError(String message, int code) {
			salonDetail.getSalon().setIs_focus(0);
			message = TextUtils.isEmpty(message) ? "未知错误" : message;
			ToastUtils.showShort(message);
		}

		void handleFavSuccess(ActLikeResponse actLikeResponse) {
			// 埋点上报
			HashMap<String, String> paramsMap = new HashMap<>();
			if (SalonDetailFragment.this.salonDetail != null) {
				paramsMap.put("salon_id", String.valueOf(SalonDetailFragment.this.salonDetail.getSalon().getId()));
			}
			paramsMap.put("view", "LSSalonDetailWebVC");
			UserLogManager.getInstance().recordWithView("salon_fav", paramsMap, "沙龙详情");

			// 收藏成功
			collectionBottomIcon.setImageResource(R.drawable.collectioned);
			collectionBottomCount.setTextColor(getResources().getColor(R.color.linglong_vi_color));

			salonDetail.getSalon().setIs_focus(1);
			Salon salon = salonDetail.getSalon();
			salon.setFavCount(salon.getFavCount() + 1);
			salonDetail.setSalon(salon);
			collectionBottomCount.setText(getString(R.string.fav_count, salon.getFavCount()));
			ToastUtils.showShort("收藏成功");
			// 发送广播
			Intent intent = new Intent(ACTION_SALON_FAV_CHANGED);
			LocalBroadcastManager.getInstance(LinglongApplication.getInstance()).sendBroadcast(intent);
		}
	};

	/**
	 * Opens the editor with a draft of the current salon. The REQUEST_CODE_EDIT_SALON result makes
	 * onFragmentResult reload the detail.
	 */
	private void editSalon() {
		SalonCreateFragment mFragment = new SalonCreateFragment();
		Bundle mBundle = new Bundle();
		mBundle.putSerializable("extra_salon_draft", salonDetail.getSalon().toDraft());
		mBundle.putString("EXTRA_SALON_TITLE", "编辑话题");
		mFragment.setArguments(mBundle);

		postEvent(mFragment, REQUEST_CODE_EDIT_SALON);
	}

	/**
	 * Started for a result because unfolding posts changes the list. The REQUEST_CODE_FOLDED_POST
	 * result reloads the detail and page 1.
	 */
	private void openFoldList() {
		FoldedSalonFragment mFragment = new FoldedSalonFragment();
		Bundle mBundle = new Bundle();
		mBundle.putInt("salon_id", salonDetail.getSalon().getId());
		mBundle.putBoolean("EXTRA_IS_OWNER", Account.isSelf(salonDetail.getCreater().getId()));
		mFragment.setArguments(mBundle);
		startForResult(mFragment, REQUEST_CODE_FOLDED_POST);
	}

	private void takePart() {
		if (salonDetail == null) {
			return;
		}
		if (!AppUtils.checkLogin(activity)) {
			return;
		}
		// Creators' friend types 8 and 12 block taking part. Otherwise the editor opens with the
		// salon id, rules and title, and its result reloads the latest posts.
		int friendType = Integer.parseInt(salonDetail.getCreater().getFriend_type());
		if (friendType == 8
				|| friendType == 12) {
			ToastUtils.showShort("哎呀，你被话题主人拉黑，所以无法参与了！");
		} else {
			HashMap<String, String> params = new HashMap<>();
			params.put("salon_id", String.valueOf(salonDetail.getSalon().getId()));
			UserLogManager.getInstance().recordSync("join_reply", params);
			PostEditorFragment mFragment = new PostEditorFragment();
			Bundle mBundle = new Bundle();
			mBundle.putInt("extra_salon_id", salonDetail.getSalon().getId());
			mBundle.putInt("extra_post_type", 1);
			mBundle.putString("EXTRA_RULES", salonDetail.getSalon().getRules());
			mBundle.putString("EXTRA_TITLE", salonTitle.getText().toString());
			mFragment.setArguments(mBundle);
			postEvent(mFragment, REQUEST_CODE_TAKE_PART);
		}

	}

	private void reportSalon() {
		if (AppUtils.checkLogin(activity)) {
			AppUtils.showReportDialog(activity, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int pos) {
					// The tapped dialog row is mapped to a reason key with keyAt, and the salon id
					// is sent both as the target and as the reported id.
					SalonApi.reportSalon(String.valueOf(salonId), "2", String.valueOf(salonId),
							String.valueOf(LinglongConstants.reportReasons.keyAt(pos)),
							new IResponseCallback<Object>() {
								@Override
								public void onSuccess(Object object) {
									Toast.makeText(activity, "举报成功！", Toast.LENGTH_SHORT).show();
								}

								@Override
								public void onError(String message, int code) {
									if (message != null) {
										Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
									}
								}
							});
				}
			});
		}
	}

	/**
	 * Opens another salon with only its id, so the new page has no animator and loads at once. The
	 * analytics id key depends on whether an account is logged in.
	 */
	private void openSalon(final int salonId) {

		// 阅读话题详情处理 添加umen
		HashMap<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("salon_id", String.valueOf(salonId));
		UserLogManager.getInstance().recordWithView("salon_view", paramsMap, LinglongApplication.getInstance().getPageName());

		if (!Account.hasValidAccount()) {
			// 友盟埋点
			String uuid = PrefsStore.getString(LinglongApplication.getInstance(), "uuid", "");
			UmenApi.getUmenBuriedPointInfo(uuid, "LSAMAHotViewController", "GotoSalonEvent", String.valueOf(salonId), "0"
			);
		} else {
			// 友盟埋点
			String duiuuid = PrefsStore.getString(LinglongApplication.getInstance(), "duiuuid", "");
			UmenApi.getUmenBuriedPointInfo(duiuuid, "LSAMAHotViewController", "GotoSalonEvent", String.valueOf(salonId), "0"
			);
		}
		com.umeng.analytics.MobclickAgent.onEvent(activity, "GotoSalonEvent");
		SalonDetailFragment mFragment = new SalonDetailFragment();
		Bundle mBundle = new Bundle();
		mBundle.putInt(EXTRA_SALON_ID, salonId);
		mFragment.setArguments(mBundle);
		EventBus.getDefault().post(new FragmentStartRequest(mFragment));
	}

	/**
	 * Requires login. The purchase is logged even when the URL is empty, but the browser opens
	 * only for a non-empty URL.
	 */
	private void openCommodity(final Commodity commodity) {
		if (AppUtils.checkLogin(activity)) {
			HashMap<String, String> paramsMap = new HashMap<String, String>();
			String from = commodity.getUrl();
			paramsMap.put("good_url", from);
			UserLogManager.getInstance().recordWithView("buy_good", paramsMap, "好货页面");

			if (!AppUtils2.isEmpty(from)) {
				BrowserFragment mFragment = new BrowserFragment();
				Bundle mBundle = new Bundle();
				mBundle.putString("signurl", from);
				mBundle.putString("KEY_TITLE", "标题");
				mFragment.setArguments(mBundle);
				postEvent(mFragment);
			}
		}
	}

	private void openCreaterProfile() {
		if (salonDetail == null || salonDetail.getCreater() == null) {
			return;
		}
		UserProfileFragment mFragment = new UserProfileFragment();
		Bundle mBundle = new Bundle();
		mBundle.putInt("extra_user_id", salonDetail.getCreater().getId());
		mFragment.setArguments(mBundle);
		postEvent(mFragment);
	}

	/**
	 * The menu is shown only when ShareMenu builds a content object for this detail.
	 */
	private void shareSalon(String joinId, String answer, String answerName) {
		ShareContent shareContent = ShareMenu.buildSalonShareContent(activity, salonDetail, joinId, answer, answerName);
		if (shareContent != null) {
			shareHelper.setLinkTag(AppUtils.getSalonLinkTag(salonId));
			shareHelper.show(rootView, shareContent);
		}
	}

	@Override
	public void onRefresh() {
		loadSalonData();
	}

	@Override
	public boolean onBackPressedSupport() {
		// Back closes the share menu first, then the image viewer, then plays the exit animation.
		// pop runs when that animation ends.
		if (shareHelper.isShowing()) {
			shareHelper.hide();
			return true;
		}
		if (imageViewer.isShowing()) {
			imageViewer.dismiss();
			return true;
		}
		if (animControl != null && animControl.getListener() != null) {
			animControl.startExitAnimation();
			return true;
		} else {
			return super.onBackPressedSupport();
		}
	}

	/**
	 * After a confirmed delete, listeners are told through ACTION_SALON_DELETED, and the page
	 * leaves the same way the back button does.
	 */
	public void confirmDeleteSalon() {
		new AlertDialog.Builder(activity)
				.setMessage("确定删除此话题么?")
				.setNegativeButton("取消", null)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						SalonApi.deleteSalon(String.valueOf(salonId), new IResponseCallback<Object>() {

							@Override
							public void onSuccess(Object t) {
								ToastUtils.showShort("已成功删除话题");
								// 发送广播
								Intent intent = new Intent(ACTION_SALON_DELETED);
								LocalBroadcastManager.getInstance(LinglongApplication.getInstance())
										.sendBroadcast(intent);
								if (animControl != null && animControl.getListener() != null) {
									animControl.startExitAnimation();
								} else {
									pop();
								}

							}

							@Override
							public void onError(String errorMsg, int code) {
								errorMsg = errorMsg == null ? "出现错误" : errorMsg;
								Toast.makeText(LinglongApplication.getInstance(), errorMsg, Toast.LENGTH_SHORT).show();
							}
						});
					}

				})
				.show();
	}

	/**
	 * Drops the posts at the start of a new page that already end the current list. Only the last
	 * 20 current posts are searched for the new page's first id, and startIndex becomes the number
	 * of overlapping posts. Example: with 40 posts and a match at index 38, the first 2 new posts
	 * are skipped. If there is no match, or the overlap covers the whole page, the page is
	 * returned as is.
	 */
	private List<Post> mergePosts(PostList currentPostList, List<Post> posts) {
		if (posts == null || posts.isEmpty() || currentPostList == null || currentPostList.getPost() == null) {
			return posts;
		}
		int startId = posts.get(0).getId();
		List<Post> currentPosts = currentPostList.getPost();
		int queryLimit = 20;
		int currentPostCount = currentPosts.size();
		int minIndex = Math.max(currentPostCount - queryLimit, 0);
		int startIndex = -1;
		List<Post> resultPosts = null;
		for (int i = currentPostCount - 1; i >= minIndex; i--) {
			if (currentPosts.get(i).getId() == startId) {
				startIndex = currentPostCount - i;
				break;
			}
		}
		if (startIndex >= 0) {
			int newPostCount = posts.size();
			if (startIndex < newPostCount) {
				resultPosts = posts.subList(startIndex, newPostCount);
			}
		}
		return resultPosts == null ? posts : resultPosts;
	}

	/**
	 * The creator gets share, collect and edit, plus delete when del_btn is 1. Others get share,
	 * collect and report. The dialog is dispatched by label text, not by position.
	 */
	private void showMoreMenu() {
		String[] labels;
		if (Account.isSelf(salonDetail.getCreater().getId())) {
			if (salonDetail.getDel_btn() == 1) {
				labels = new String[4];
				labels[3] = DELETE_STR;
			} else {
				labels = new String[3];
			}
			labels[0] = SHARE_STR;
			labels[1] = salonDetail.getSalon().getIs_focus() == 0 ? COLLECTION_STR : CANCEL_COLLECTION_STR;
			labels[2] = EDIT_STR;
		} else {
			labels = new String[3];
			labels[0] = SHARE_STR;
			labels[1] = salonDetail.getSalon().getIs_focus() == 0 ? COLLECTION_STR : CANCEL_COLLECTION_STR;
			labels[2] = REPORT_STR;
		}
		new AlertDialog.Builder(activity).setTitle("请选择").setItems(labels, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				switch (labels[arg1]) {
					case SHARE_STR:
						shareSalon(null, null, null);
						break;
					case COLLECTION_STR:
						toggleCollect();
						break;
					case CANCEL_COLLECTION_STR:
						toggleCollect();
						break;
					case REPORT_STR:
						reportSalon();
						break;
					case EDIT_STR:
						if (salonDetail.getSalon().getCreaterId() == Account.getAccount().getUserid()) {
							editSalon();
						} else {
							toggleFavorite();
						}
						break;
					case DELETE_STR:
						confirmDeleteSalon();
						break;
					default:
						break;
				}
			}
		}).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dlg, int pos) {
			}
		}).show();
	}

	/**
	 * The focus flag decides between favoriting and unfavoriting. The callbacks update the flag
	 * only after the server answers.
	 */
	private void toggleCollect() {
		if (AppUtils.checkLogin(activity)) {
			if (salonDetail.getSalon().getIs_focus() == 0) {
				SalonApi.actWithSalon(null, String.valueOf(salonDetail.getSalon().getId()), "1",
						favCallback);
			} else {
				SalonApi.undoActWithSalon(null, String.valueOf(salonDetail.getSalon().getId()), "1",
						unfavCallback);
			}
		}
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(LinglongApplication.getInstance()).unregisterReceiver(postDeletedReceiver);
		animControl = null;
		super.onDestroy();
		audioPlayer.release();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		int groupId = group.getId();
		if (groupId == R.id.filter_group) {
			if (checkedId == R.id.all) {
				pendingFilter = 5;
			} else if (checkedId == R.id.my_friends) {
				pendingFilter = 6;
			} else if (checkedId == R.id.owner_reply) {
				// 友盟埋点
				String uuid = PrefsStore.getString(LinglongApplication.getInstance(), "uuid", "");
				UmenApi.getUmenBuriedPointInfo(uuid, "LSSalonDetailViewController", "SalonOwnersResponseOnlyEvent",
						String.valueOf(checkedId), "0"
				);
				pendingFilter = 3;
			}
		} else if (groupId == R.id.sort_group) {
			boolean needLoad = true;
			if (checkedId == R.id.hotest) {
				sortMode = 0;
			} else if (checkedId == R.id.latest) {
				sortMode = 1;
			}
			if (sortMode == 0) {
				if (hotPostList != null) {
					postAdapter.setPosts(hotPostList.getPost());
					postAdapter.notifyDataSetChanged();
					needLoad = false;
				}
				if (needLoad) {
					loadPosts(filterMode, sortMode, 1, hotPostsCallback);
				}
			} else {
				if (latestPostList != null) {
					postAdapter.setPosts(latestPostList.getPost());
					postAdapter.notifyDataSetChanged();
					needLoad = false;
				}
				if (needLoad) {
					loadPosts(filterMode, sortMode, 1, latestPostsCallback);
				}
			}
		}
	}

	@Override
	public void onDismiss() {
		// Nothing happens when no option was picked or the choice equals the current filter.
		// Otherwise the button label changes, and page 1 of both sorts is reloaded so both cached
		// lists follow the new filter.
		if (pendingFilter == 0 || filterMode == pendingFilter) {
			return;
		}
		filterMode = pendingFilter;
		if (filterMode == 5) {
			filterButton.setTextColor(Color.parseColor("#999999"));
			filterButton.setText("全部");
			filterButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.popup_icon_normal, 0);
		} else {
			filterButton.setTextColor(Color.parseColor("#F85208"));
			filterButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.popup_icon_selected, 0);
			if (filterMode == 6) {
				filterButton.setText("我关注的");
			} else if (filterMode == 3) {
				filterButton.setText("被话题主人回应的");
			}
		}
		loadPosts(filterMode, 0, 1, hotPostsCallback);
		loadPosts(filterMode, 1, 1, latestPostsCallback);
	}

	/**
	 * Asks for page 1 of up to 20 products. The result is stored by commodityResultCallback.
	 */
	public void loadProductsList() {
		requestProducts(String.valueOf(salonId), String.valueOf(1));
	}

	/* 获取话题商品 */
	private void requestProducts(String salonId, String page) {
		ProductsListApi.getProductsList(salonId, page, String.valueOf(20), commodityResultCallback);
	}

	private IResponseCallback<CommodityResult> commodityResultCallback = new IResponseCallback<CommodityResult>() {
		@Override
		public void onSuccess(CommodityResult result) {
			handleCommodityResultLoaded(result);
		}

		@Override
		public void onError(String message, int code) {
			message = TextUtils.isEmpty(message) ? "未知错误" : message;
			ToastUtils.showShort(message);
		}

		void handleCommodityResultLoaded(CommodityResult result) {
			commodityResult = result;
		}

	};

	/**
	 * Types 1 and 3 share by post id. Type 2 shares by reply id with the literal "answerName". Any
	 * other type shares nothing, but the share is logged for every type.
	 */
	private void onPostClick(Post post) {

		int type = post.getType();
		if (type == 1 || type == 3) {
			sharePost(String.valueOf(post.getId()), post.getCreaterName(), null);
		} else if (type == 2) {
			sharePost(String.valueOf(post.getReply_id()), post.getCreaterName(), "answerName"
			);
		}
		// 参与分享上报
		HashMap<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("salon_id", String.valueOf(salonDetail.getSalon().getId()));
		paramsMap.put("join_id", String.valueOf(post.getId()));

		UserLogManager.getInstance().recordWithView("join_share", paramsMap, "沙龙详情");
	}

	public void sharePost(String joinId, String answer, String answerName) {

		ShareContent shareContent = ShareMenu.buildSalonShareContent(activity, salonDetail, joinId, answer, answerName);
		if (shareContent != null) {
			shareContent.source = 1;
			// joinId must be numeric, since it is parsed for the content and for the link tag.
			shareContent.join_id = Integer.parseInt(joinId);
			shareHelper.setLinkTag(AppUtils.buildLinkTag(salonId, Integer.parseInt(joinId)));
			shareHelper.show(rootView, shareContent);
		}
	}

	/**
	 * Dereferences salonDetail. The scroll listener calls it only after headerLoaded, and
	 * bindSalonDetail only after the detail is stored.
	 */
	private boolean isCommodityEnabled() {
		return salonDetail.getSalon().getCommodity() == 1;
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Removing the animator means a restored fragment takes the immediate-load path, and the
		// back button simply pops.
		getArguments().remove(SalonDetailFragment.EXTRA_SALON_ANIM_CONTROL);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}

	@Override
	public void onPostAction(View from, Post post) {
		onPostClick(post);
	}

	@Override
	protected FragmentAnimator onCreateFragmentAnimator() {
		return new DefaultNoAnimator();
	}
}
