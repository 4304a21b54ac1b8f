/*
 * Shows a pull-to-refresh list of specials under a header that holds an auto-scrolling banner
 * carousel, two entry buttons and a head image. initViews finds the views, builds the header,
 * installs touch and scroll listeners and then calls loadData, so every view field must be
 * assigned before any request callback can run. loadData fires three independent requests (a
 * specials page, the banners and the first user head), and their callbacks stop the refresh
 * spinner and fill the adapter, the banner lists and the head image. Pull-to-refresh reruns
 * loadData, and the banners list fetched there is what the banner click callback indexes into.
 */
package com.veldefen.linglong.fragment;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.LinglongConstants;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.SalonApi;
import com.veldefen.linglong.api.SpecialApi;
import com.veldefen.linglong.api.UmenApi;
import com.veldefen.linglong.api.UserApi;
import com.veldefen.linglong.event.FragmentStartRequest;
import com.veldefen.linglong.model.Banner;
import com.veldefen.linglong.model.Comment;
import com.veldefen.linglong.model.Special;
import com.veldefen.linglong.model.SpecialByPage;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.ImageLoader;
import com.veldefen.linglong.utils.PrefsStore;
import com.veldefen.linglong.utils.ToastUtils;
import com.veldefen.linglong.utils.UserLogManager;
import com.veldefen.linglong.widget.ImageCycleView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class DiscoverFragment2 extends BaseFragment2 implements
		SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
	private SwipeRefreshLayout refreshLayout;
	private ListView listView;
	private SpecialAdapter specialAdapter;
	/**
	 * Image URLs and titles handed to the carousel, kept index-aligned with banners and rebuilt
	 * together on every non-empty banner response.
	 */
	private ArrayList<String> bannerImages;
	private ArrayList<String> bannerTitles;
	private ImageCycleView bannerView;
	/**
	 * Starts empty and is later replaced by the response's own list object, not copied.
	 */
	private List<Banner> banners = new ArrayList<>();
	private ImageView masterHeadView;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_discover;
	}

	/**
	 * 处理结果回调
	 */
	private IResponseCallback<SpecialByPage> specialsCallback = new IResponseCallback<SpecialByPage>() {

		@Override
		public void onSuccess(SpecialByPage data) {
			handleSpecials(data);

		}

		@Override
		public void onError(String reason, int errorCode) {
			// Errors only stop the spinner, so the list keeps what it showed; an empty reason
			// falls back to a generic message.
			refreshLayout.setRefreshing(false);
			ToastUtils.showShort(TextUtils.isEmpty(reason) ? "未知错误" : reason);
		}

		private void handleSpecials(SpecialByPage data) {
			refreshLayout.setRefreshing(false);
			// 根据是否已经有数据了，来决定是新建还是刷新
			if (specialAdapter == null) {
				specialAdapter = new SpecialAdapter(activity);
				specialAdapter.setSpecials(data.getSpecials());
				listView.setAdapter(specialAdapter);
			} else {
				// setSpecials ignores a null list, so a response without specials leaves the old
				// rows in place.
				specialAdapter.setSpecials(data.getSpecials());
				specialAdapter.notifyDataSetChanged();
			}

		}

	};

	@Override
	protected void initViews(View rootView) {
		super.initViews(rootView);
		TextView tvName = (TextView) rootView.findViewById(R.id.tv_name);
		tvName.setText("发现");
		View v = rootView.findViewById(R.id.iv_back);
		v.setVisibility(View.GONE);

		refreshLayout = (SwipeRefreshLayout) rootView
				.findViewById(R.id.list_wrapper);
		// Posted rather than called directly so the indicator is set on a later pass of the UI
		// queue, after the layout has been set up.
		refreshLayout.post(new Runnable() {
			@Override
			public void run() {
				refreshLayout.setRefreshing(true);
			}
		});
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setColorScheme(R.color.linglong_vi_color);
		listView = (ListView) rootView.findViewById(R.id.list_view);
		FrameLayout layout = new FrameLayout(activity);

		LayoutInflater inflater = activity.getLayoutInflater();
		// Inflated without a parent and wrapped in a FrameLayout, which becomes the list's header
		// row above the specials.
		final View view = inflater.inflate(R.layout.header_discover, null);
		view.findViewById(R.id.master_rank).setOnClickListener(this);
		view.findViewById(R.id.latest_salon).setOnClickListener(this);

		masterHeadView = (ImageView) view.findViewById(R.id.iv_left_icon);

		bannerView = (ImageCycleView) view.findViewById(R.id.image_cycle_view);
		bannerImages = new ArrayList<>();
		bannerTitles = new ArrayList<>();
		// Issues the banner request, which fills bannerView and the two title lists, so it has to
		// run after those fields are assigned.
		initScrollListener();
		layout.addView(view);
		listView.addHeaderView(layout);
		// While the banner pager is dragged, swipe-to-refresh is disabled so the vertical refresh
		// gesture cannot take over the move; it is re-enabled on up or cancel, and returning false
		// lets the pager still handle the event.
		bannerView.getViewPager().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				NBSEventTrace.onTouchEvent(v, event);
				switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						refreshLayout.setEnabled(true);
						break;
					case MotionEvent.ACTION_MOVE:
						refreshLayout.setEnabled(false);
						break;
				}
				return false;
			}

		});
		// Glide requests are paused while the list scrolls and resumed once it is idle.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {

					// Glide refuses to start loads for a destroyed activity; isDestroyed exists
					// only from API 17, so older devices skip this check.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) {
						return;
					}

					com.bumptech.glide.Glide.with(activity).resumeRequests();
				} else {
					com.bumptech.glide.Glide.with(activity).pauseRequests();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});

		// Runs last so the spinner, list and header views used by every callback are ready.
		loadData();
	}

	/*
	进行请求数据   初始化图片轮播器
   	*/
	private void initScrollListener() {

		// Requests the banner list; called from initViews and again from loadData, and each
		// response clears and rebuilds the lists, so repeated responses replace rather than
		// append.
		SalonApi.getBanner(new IResponseCallback<Banner.Banners>() {
			@Override
			public void onSuccess(Banner.Banners data) {
				handleBanners(data);
			}

			@Override
			public void onError(String reason, int errorCode) {
				refreshLayout.setRefreshing(false);
			}

			private void handleBanners(Banner.Banners data) {
				refreshLayout.setRefreshing(false);

				// A null or empty response keeps the previous carousel content.
				if (data == null || data.getBanners().size() == 0) {
					return;
				} else {
					bannerImages.clear();
					bannerTitles.clear();
					banners = data.getBanners();
					for (int i = 0; i < banners.size(); i++) {
						// Each image URL is the image base URL plus the banner's img path plus a
						// fixed query suffix, and each title stays at the same index as its image.
						bannerImages.add(AppUtils.getImageBaseUrl() + banners.get(i).getImg() + "?imageView2/2/w/750");
						bannerTitles.add(banners.get(i).getTitle());
					}
					bannerView.startAutoScroll();
					bannerView.setImageResources(bannerImages, bannerTitles, bannerCallback);
					// 专题列表可能还没有加载完成
					if (specialAdapter != null) {
						specialAdapter.notifyDataSetChanged();
					}
				}
			}

		});
	}


	private void loadData() {

		// Requests the first page of 20 specials (arguments "1", "20" and "0"); the result goes to
		// specialsCallback.
		SpecialApi.getSpecialsByPage(String.valueOf(1), "20",
				String.valueOf(0), specialsCallback, true);

		initScrollListener();

		// The head image shows a placeholder drawable while loading; on error only a debug log is
		// written, so the header keeps what it had.
		UserApi.getFirstUserHead(new IResponseCallback<String>() {
			@Override
			public void onSuccess(String data) {
				showMasterHead(data);
			}

			@Override
			public void onError(String reason, int errorCode) {
				AppUtils.logDebug(tag, reason);
			}

			private void showMasterHead(String result) {
				ImageLoader.loadThumbnailWithPlaceholder(activity, result,
						masterHeadView, R.drawable.master_rank_head_deauft);
			}
		});
	}

	/**
	 * Pull-to-refresh reloads all three sources, not just the list.
	 */
	@Override
	public void onRefresh() {

		loadData();
	}

	private ImageCycleView.ImageCycleCallback bannerCallback = new ImageCycleView.ImageCycleCallback() {

		@Override
		public void onItemClick(int position, View imageView) {
			// Banners with no object or no URL are ignored, so nothing is logged or opened for
			// them.
			Banner banner = banners.get(position);
			if (banner == null) {
				return;
			}
			String url = banner.getUrl();
			if (TextUtils.isEmpty(url)) {
				return;
			}

			HashMap<String, String> extra = new HashMap<>();
			// The log gets a 1-based index while the Umen call gets the raw 0-based one: the third
			// banner sends banner_index "3" and "2".
			extra.put("banner_index", String.valueOf(position + 1));
			extra.put("banner_id", String.valueOf(banner.getId()));
			UserLogManager.getInstance().recordSync("banner_click", extra);
			AppUtils.openUrl(activity, url);

			// The stored "duiuuid" preference defaults to an empty string when absent.
			UmenApi.getUmenBuriedPointInfo(PrefsStore.getString(LinglongApplication.getInstance(),
					"duiuuid", ""), "LSAMAHotViewController", "BannerShowInfoEvent", String.valueOf(position), "0");
		}

		@Override
		public void loadImage(String url, ImageView imageView) {
			// Both listener methods return false, so Glide still applies the error drawable or
			// sets the loaded image itself.
			com.bumptech.glide.Glide.with(activity).load(url).fitCenter()
					.error(R.drawable.default_replace_banner_error)
					.placeholder(R.drawable.default_replace_banner_error)
					.listener(new com.bumptech.glide.request.RequestListener<String, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
				@Override
				public boolean onException(Exception e, String model,
						com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFirstResource) {
					return false;
				}

				@Override
				public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, String model,
						com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
					return false;
				}
			}).into(imageView);
		}

	};


	

	@Override
	public void onResume() {
		super.onResume();
		// bannerView is assigned only in initViews, so the check covers a resume or pause before
		// the view exists.
		if (bannerView != null) {
			bannerView.startAutoScroll();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (bannerView != null) {
			bannerView.stopAutoScroll();
		}
	}



	/**
	 * Binds each Special to a row with a cover image, a title and a salon count; the list it holds
	 * is the one last passed to setSpecials, not a copy.
	 */
	private class SpecialAdapter extends BaseAdapter {

		private Context context;
		private List<Special> specials;
		@SuppressWarnings("unused")
		private int selectedPosition = -1;
		@SuppressWarnings("unused")
		private Comment comment;

		public SpecialAdapter(Context context) {
			this.context = context;
			specials = new ArrayList<>();
		}

		@Override
		public int getCount() {
			return specials.size();
		}

		@Override
		public Object getItem(int position) {
			return specials.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are just positions, so they change whenever the list is replaced.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The holder and click listener are made once per inflated row, and recycled rows
			// reuse both.
			if (convertView == null) {
				convertView = LayoutInflater
						.from(context)
						.inflate(R.layout.item_discover_layout, parent, false);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.coverImage = (ImageView) convertView.findViewById(R.id.special_bg_img);
				viewHolder.titleText = (TextView) convertView.findViewById(R.id.special_title);
				viewHolder.countText = (TextView) convertView.findViewById(R.id.special_count);
				viewHolder.wrapper = convertView.findViewById(R.id.wrapper);

				viewHolder.wrapper.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						NBSEventTrace.onClickEvent(v);
						// The Special comes from the wrapper's tag, which getView resets on every
						// bind, so a recycled row opens the item it currently shows.
						Special special = (Special) v.getTag();
						TopicDetailFragment fragment = new TopicDetailFragment();
						Bundle args = new Bundle();
						String url = LinglongConstants.SPECIAL_TOPIC_DETAIL + "specialid=" + special.getId();
						args.putString("KEY_URL", url);
						args.putString("extra_title", "专题");
						fragment.setArguments(args);
						// Opening the detail page is left to whichever subscriber receives
						// FragmentStartRequest on the default EventBus.
						EventBus.getDefault().post(
								new FragmentStartRequest(fragment));

					}
				});


				convertView.setTag(viewHolder);

			}

			ViewHolder vh = (ViewHolder) convertView.getTag();
			Special s = specials.get(position);

			vh.titleText.setText(s.getTitle());
			String url = s.getImg();
			if (!TextUtils.isEmpty(url)) {
				com.bumptech.glide.Glide.with(context)
						.load(AppUtils.getImageBaseUrl() + url + "?imageView2/2/w/750")
						.centerCrop().into(vh.coverImage);
			} else {
				// With no image, the Glide request on the recycled view is cleared as well, so a
				// load started for an earlier item cannot land in this row later.
				com.bumptech.glide.Glide.clear(vh.coverImage);
				vh.coverImage.setImageDrawable(null);
			}
			// Counts above 99 show "N": 150 gives "N", 99 gives "99".
			vh.countText.setText(s.getSaloncount() > 99 ? "N" : String.valueOf(s
					.getSaloncount()));

			vh.wrapper.setTag(s);
			return convertView;

		}

		public void setSpecials(List<Special> specials) {
			if (specials != null) {
				this.specials = specials;
			}
		}

		/**
		 * Appends to the current list object, which after setSpecials is the caller's list.
		 */
		public void addSpecials(List<Special> list) {
			if (list != null) {
				specials.addAll(list);
			}
		}

		class ViewHolder {
			ImageView coverImage;
			TextView titleText;
			TextView countText;
			View wrapper;
		}

	}

	@Override
	public void onClick(View v) {
		NBSEventTrace.onClickEvent(v);
		// Only the two header buttons are handled; any other id does nothing.
		switch (v.getId()) {
			case R.id.master_rank:
				openMasterRank();
				break;
			case R.id.latest_salon:
				openLatestSalon();
				break;
		}
	}

	private void openLatestSalon() {
		startFragment(new LatestSalonFragment());
	}

	private void openMasterRank() {
		startFragment(new GreatUserFragment());
	}
}
