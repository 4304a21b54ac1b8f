/*
 * Shows a two-column product list under a banner carousel, with pull-to-refresh and paging, built
 * by chaining requests in a fixed order. A refresh calls loadHeader, whose callback rebuilds the
 * shared commodities list from the recommend, advance and previous rows, then requests tags (which
 * may add one category row), and only then requests the first page through commodityCallback.
 * Scrolling near the end asks for the next page. The loading flag blocks a new chain or page while
 * one is pending. CommodityAdapter picks each row's layout and span from that list, while
 * advancesTicker counts down the advance entries held in advancesMap.
 */
package com.veldefen.linglong.fragment;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.R;
import com.veldefen.linglong.adapter.BaseItemAdapter;
import com.veldefen.linglong.adapter.BaseItemAdapter.BaseViewHolder;
import com.veldefen.linglong.api.CommodityApi;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.SalonApi;
import com.veldefen.linglong.api.UmenApi;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.Advances;
import com.veldefen.linglong.model.Banner;
import com.veldefen.linglong.model.BaseCommodityInfo;
import com.veldefen.linglong.model.Commodity;
import com.veldefen.linglong.model.CommodityAndSalon;
import com.veldefen.linglong.model.CommodityHeaderInfo;
import com.veldefen.linglong.model.CommodityNormal;
import com.veldefen.linglong.model.CommodityTag;
import com.veldefen.linglong.model.Salon;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.ImageLoader;
import com.veldefen.linglong.utils.PrefsStore;
import com.veldefen.linglong.utils.ToastUtils;
import com.veldefen.linglong.utils.UserLogManager;
import com.veldefen.linglong.utils.ZoomAnimator;
import com.veldefen.linglong.widget.GridSpacingItemDecoration;
import com.veldefen.linglong.widget.ImageCycleView;
import com.veldefen.linglong.widget.TimerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import com.veldefen.linglong.utils.AppUtils2;
import com.veldefen.linglong.utils.StringUtils;

/**
 * 商品列表页面
 */
public class CommodityFragment extends BaseFragment2 implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    /**
     * Created once in initViews over the same commodities list instance, so changes to that list
     * need a notify call to show.
     */
    private CommodityAdapter adapter;
    //数据加载中，资源图
    private int loadingDrawable = R.drawable.salon_loading_bg;
    //数据加载错误
    private int errorDrawable = R.drawable.salon_error_bg;
    /**
     * Main list container; handleCommodityInfo makes it visible once a page of items arrives, and
     * every result or error callback stops its spinner.
     */
    private SwipeRefreshLayout refreshLayout;
    /**
     * Second pull-to-refresh container, set to GONE by the first successful page; its spinner is
     * also stopped by every result and error callback.
     */
    private SwipeRefreshLayout emptyRefreshLayout;
    /**
     * Last header response; bindRecommend indexes its recommend list with a row position, so it
     * must be the same response that built the current rows in commodities.
     */
    private CommodityHeaderInfo headerInfo;
    /**
     * The list backing the adapter: header-built rows come first, then each page of normal items
     * is appended; handleHeaderInfo clears it on every header result.
     */
    private List<CommodityNormal> commodities = new ArrayList<>();
    private RecyclerView recyclerView;
    private GridSpacingItemDecoration spacingDecoration;
    /**
     * Null until the first page arrives, so onLoadMore does nothing before then; afterwards it
     * supplies the current page number for the next request.
     */
    private BaseCommodityInfo commodityInfo;
    /**
     * Set by loadHeader and onLoadMore, cleared by commodityCallback and by the error paths; while
     * true, both refresh and load-more requests are ignored.
     */
    private boolean loading;
    /**
     * Milliseconds, as Handler.postDelayed expects; used both for the first tick and for each
     * repeat.
     */
    private static final int delayed = 1000;
    /**
     * Count of header-built rows (recommend, advance, previous and category), reset to 0 on each
     * header result; added to the adapter's header count, it tells the spacing decoration where
     * normal grid items begin.
     */
    private int itemCount;

    /**
     * View type ids shared by getItemType, onCreateViewHolder, bindViewHolder and getSpanSize. Keep them
     * in step with the layout order in the CommodityAdapter constructor.
     */
    private static final int LAYOUT_NORMAL = 0;
    private static final int LAYOUT_RECOMMEND = 1;
    private static final int LAYOUT_PREVIOUS = 2;
    private static final int LAYOUT_COMMODITY_CATEGORY = 3;
    private static final int LAYOUT_COMMODITY_ADVANCES = 4;
    /**
     * Banner carousel inside the list header; it is fed the URL and title lists below by
     * handleBanners.
     */
    private ImageCycleView bannerView;
    //轮播图的下面的一张一张图
    private ArrayList<String> bannerImages;
    //轮播图每一张的标题
    private ArrayList<String> bannerTitles;
    private ZoomAnimator imageLoader;

    /**
     * Advance entries keyed by id. They are the same Advances objects placed in the commodity
     * rows, so changes made through the map show in those rows after a notify.
     */
    private HashMap<Integer, Advances> advancesMap = new HashMap<>();
    /**
     * Banner models in carousel order; bannerListener looks one up by the clicked index, so it
     * must stay in step with bannerImages.
     */
    private List<Banner> banners = new ArrayList<>();
    /**
     * Shared by the first-page request in handleTags and by every later onLoadMore request; each
     * result appends to the list, never replaces it.
     */
    private IResponseCallback<BaseCommodityInfo> commodityCallback = new IResponseCallback<BaseCommodityInfo>() {
        @Override
        public void onSuccess(BaseCommodityInfo data) {
            handleCommodityInfo(data);
        }

        @Override
        public void onError(String error, int errorCode) {
            // Clearing loading here lets the next scroll or pull retry the request that failed.
            loading = false;
            refreshLayout.setRefreshing(false);
            emptyRefreshLayout.setRefreshing(false);
            ToastUtils.showShort(error);
        }

        private void handleCommodityInfo(BaseCommodityInfo data) {
            loading = false;
            commodityInfo = data;
            // Spacing starts at the first normal item. With 2 recommend, 1 advance, 2 previous
            // rows and a category row, itemCount is 6, so the start is 6 plus
            // adapter.getHeaderCount().
            spacingDecoration.setStartPosition(itemCount + adapter.getHeaderCount());
            refreshLayout.setRefreshing(false);
            refreshLayout.setVisibility(View.VISIBLE);
            emptyRefreshLayout.setRefreshing(false);
            emptyRefreshLayout.setVisibility(View.GONE);
            List<CommodityNormal> good = data.getGood().getList();
            // Appends the page; replacing the list happens only in handleHeaderInfo, so paging
            // keeps earlier items and the header rows in front.
            commodities.addAll(good);
            adapter.notifyDataSetChanged();
        }
    };
    /**
     * Runs on the fragment's handler: each run calls reckon on every advance and schedules the
     * next run one second later only if at least one entry returned true, so ticking stops once no
     * entry reports a change.
     */
    private Runnable advancesTicker = new Runnable() {
        @Override
        public void run() {
            boolean updateText = false;
            Iterator<Integer> iterator = advancesMap.keySet().iterator();
            boolean isNotify;
            while (iterator.hasNext()) {
                int id = iterator.next();
                // No early exit: every entry is reckoned on each run, even after one has already
                // returned true.
                isNotify = advancesMap.get(id).reckon();
                if (isNotify) {
                    updateText = true;
                }
            }

            if (updateText) {
                handler.postDelayed(this, delayed);
            }
        }
    };
    /**
     * Handles the first step of a refresh; on success the chain continues into the tag request and
     * then the first page, and loading stays set until that chain ends.
     */
    private IResponseCallback headerCallback = new IResponseCallback<CommodityHeaderInfo>() {
        @Override
        public void onSuccess(CommodityHeaderInfo data) {
            handleHeaderInfo(data);
        }

        @Override
        public void onError(String error, int code) {
            // An error here ends the chain: no tags or page are requested, and clearing loading
            // allows a new pull to start over.
            loading = false;
            refreshLayout.setRefreshing(false);
            emptyRefreshLayout.setRefreshing(false);
            ToastUtils.showShort(error);
        }

        // Rebuilds the head of the list in a fixed order: recommend rows, then advances, then
        // previous rows. Any items from earlier pages are dropped, so after a refresh paging
        // starts again from the first page.
        private void handleHeaderInfo(CommodityHeaderInfo data) {
            headerInfo = data;
            if (commodities.size() != 0) {
                commodities.clear();
            }
            itemCount = 0;
            if (headerInfo.getRecommend() != null) {
                for (int i = 0; i < headerInfo.getRecommend().size(); i++) {
                    itemCount += 1;
                    CommodityNormal normal = new CommodityNormal();
                    // Type 1 maps to LAYOUT_RECOMMEND in getItemType. Since these rows come first,
                    // row i is recommend entry i, which is what bindRecommend relies on when it
                    // reads headerInfo by position.
                    normal.setType(1);
                    normal.setCommodityAndSalon(headerInfo.getRecommend().get(i));
                    commodities.add(normal);
                }
            }

            // Removing any pending tick before clearing the map, and starting again below, leaves
            // exactly one scheduled ticker chain after each refresh.
            stopTicker();
            advancesMap.clear();
            if (headerInfo.getAdvances() != null) {
                for (int i = 0; i < headerInfo.getAdvances().size(); i++) {
                    itemCount += 1;
                    Advances advances = headerInfo.getAdvances().get(i);
                    // No setType call here; getItemType recognises these rows by their non-null
                    // advances.
                    CommodityNormal normal = new CommodityNormal();
                    normal.setAdvances(advances);
                    // The map and the row share this one object, so the ticker and
                    // setAdvancesNotice act on what the row shows.
                    advancesMap.put(advances.getId(), advances);
                    commodities.add(normal);
                }
            }
            // The first tick runs one second later; with no advances the map is empty, reckon is
            // never called and no further tick is scheduled.
            startTicker();

            if (headerInfo.getPrevious() != null) {
                // At most two previous rows are shown, however many the header holds.
                for (int i = 0; i < Math.min(headerInfo.getPrevious().size(), 2); i++) {
                    itemCount += 1;
                    CommodityNormal normal = new CommodityNormal();
                    normal.setType(2);
                    normal.setCommodityAndSalon(headerInfo.getPrevious().get(i));
                    // The first row shows the description block, and the last row (index min(size,
                    // 2) - 1) shows the bottom "show all" view. With a single previous entry,
                    // index 0 gets both flags; with five entries, only indexes 0 and 1 are added
                    // and index 1 is last.
                    if (i == 0) {
                        normal.setIsFirstData(true);
                    }
                    if (i == Math.min(headerInfo.getPrevious().size(), 2) - 1) {
                        normal.setIsShowAll(true);
                    }
                    commodities.add(normal);
                }
            }
            // Shows the header rows right away, before the tag and page requests answer.
            adapter.notifyDataSetChanged();
            CommodityApi.getCommodityTag(new IResponseCallback<CommodityTag>() {
                @Override
                public void onSuccess(CommodityTag data) {
                    handleTags(data);
                }

                @Override
                public void onError(String error, int errorCode) {
                    loading = false;
                    refreshLayout.setRefreshing(false);
                    emptyRefreshLayout.setRefreshing(false);
                    ToastUtils.showShort(error);
                }

                // Adds one category row only when the tag response has a tag and the header has a
                // non-empty label list; the row shows the tag list, not the labels.
                private void handleTags(CommodityTag data) {
                    CommodityTag.Tag tag = data.getTag();
                    List<CommodityTag.TagInfo> categories;
                    if (tag != null) {
                        categories = tag.getList();
                        if (headerInfo.getLabels() != null && headerInfo.getLabels().size() > 0) {
                            itemCount += 1;
                            CommodityNormal normal = new CommodityNormal();
                            normal.setTagInfos(categories);
                            commodities.add(normal);
                        }
                    }
                    // Requests page 1 with 20 items whether or not a category row was added; the
                    // result goes to commodityCallback, which clears loading.
                    CommodityApi.getCommodityTagInfoById(1, 20, 0, commodityCallback);
                }
            });

        }
    };

    private ImageCycleView.ImageCycleCallback bannerListener = new ImageCycleView.ImageCycleCallback() {
        @Override
        public void onItemClick(int which, View v) {
            // which indexes banners directly, so it relies on handleBanners having filled banners
            // and the carousel from the same list.
            Banner banner = banners.get(which);
            if (banner != null) {
                String url = banner.getUrl();
                if (!TextUtils.isEmpty(url)) {
                    HashMap<String, String> params = new HashMap<>();
                    // The click log reports a one-based index (first banner is 1), while the event
                    // call below passes the zero-based which.
                    int position = which + 1;
                    params.put("banner_index", String.valueOf(position));
                    params.put("banner_id", String.valueOf(banner.getId()));
                    UserLogManager.getInstance().recordSync("banner_click", params);
                    AppUtils.openUrl(activity, url);
                    UmenApi.getUmenBuriedPointInfo(PrefsStore.getString(LinglongApplication.getInstance(), "duiuuid", ""),
                            "LSAMAHotViewController", "BannerShowInfoEvent", String.valueOf(which), "0");

                }
            }
        }

        @Override
        public void loadImage(String url, ImageView imageView) {
            // Uses the same drawable as placeholder and error image, with fitCenter scaling.
            com.bumptech.glide.Glide.with(activity).load(url).fitCenter().error(R.drawable.default_replace_banner_error).placeholder(R.drawable.default_replace_banner_error)
                    .listener(new com.bumptech.glide.request.RequestListener<String, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String s,
                                         com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target,
                                         boolean isFirstResource) {
                            // Returning false leaves Glide to handle the failure itself, so the
                            // error drawable is shown.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, String model,
                                         com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target,
                                         boolean isFromMemoryCache, boolean isFirstResource) {
                            // Returning false lets Glide set the loaded image on the target as
                            // usual.
                            return false;
                        }
                    }).into(imageView);
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_commodity_layout;
    }

    @Override
    protected void initViews(View layout) {
        super.initViews(layout);
        refreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.srl_wrapper);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorScheme(R.color.linglong_vi_color);

        emptyRefreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.srl_emptyView);
        emptyRefreshLayout.setOnRefreshListener(this);
        // Posted to the view's message queue, so the spinner is switched on after initViews
        // returns rather than during setup.
        emptyRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                emptyRefreshLayout.setRefreshing(true);
            }
        });
        emptyRefreshLayout.setColorScheme(R.color.linglong_vi_color);

        recyclerView = (RecyclerView) layout.findViewById(R.id.rv_list);
        // Two spans per row; getSpanSize decides which rows fill both spans.
        GridLayoutManager layoutManager = new GridLayoutManager(activity, 2, GridLayoutManager.VERTICAL, false);
        spacingDecoration = new GridSpacingItemDecoration(activity, 0);
        // An 8 dp gap is converted to pixels for the decoration's divider size.
        int spacing = AppUtils2.dpToPx(activity, 8);
        spacingDecoration.setDividerSize(spacing);
        recyclerView.addItemDecoration(spacingDecoration);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter holds the same list instance that the callbacks mutate, so those callbacks
        // only need to notify it.
        adapter = new CommodityAdapter(activity, commodities);

        Toolbar toolbar = (Toolbar) layout.findViewById(R.id.toolbar);
        View view = activity.getLayoutInflater().inflate(R.layout.titlebar_commodity, null);
        view.findViewById(R.id.ll_search).setOnClickListener(this);
        // Clears the toolbar's children so the inflated title view, with its search click target,
        // fills it alone.
        toolbar.removeAllViews();
        toolbar.addView(view, new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.MATCH_PARENT));
        ((AppCompatActivity) activity).setSupportActionBar(toolbar);
        FrameLayout header = new FrameLayout(activity);
        View headerView = activity.getLayoutInflater().inflate(R.layout.header_commodity, null);
        bannerView = (ImageCycleView) headerView.findViewById(R.id.image_cycle_view);
        bannerImages = new ArrayList<>();
        bannerTitles = new ArrayList<>();
        // Requests banners; the two lists above must exist first because handleBanners clears and
        // refills them.
        initScrollListener();
        header.addView(headerView);

        //拖动轮播图时禁用下拉刷新
        bannerView.getViewPager().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                NBSEventTrace.onTouchEvent(v, event);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        refreshLayout.setEnabled(false);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        refreshLayout.setEnabled(true);
                        break;
                    default:
                        break;
                }
                // Returning false lets the ViewPager still receive and handle the touch.
                return false;
            }
        });

        adapter.addHeaderView(header);
        recyclerView.setAdapter(adapter);
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // GridLayoutManager is a subclass of LinearLayoutManager, so this cast holds for
                // the manager set in initViews.
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                int visibleItemCount = layoutManager.findLastVisibleItemPosition() - firstVisibleItem;
                // Loads more when the last visible row is within two of the end. With first
                // visible 10 and last visible 15, 10 + 5 + 2 = 17, so a count of 17 or fewer
                // triggers onLoadMore.
                if (firstVisibleItem + visibleItemCount + 2 >= ((BaseItemAdapter) recyclerView.getAdapter()).getItemCount()) {
                    if (!loading) {
                        onLoadMore();
                    }
                }
                // 0 is the idle scroll state: image requests resume once scrolling stops and pause
                // while dragging or settling.
                if (newState == 0) {
                    // isDestroyed exists only from API 17, so older devices skip the check; Glide
                    // refuses to start loads for a destroyed activity.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed()) {
                        com.bumptech.glide.Glide.with(activity).resumeRequests();
                    }
                } else {
                    com.bumptech.glide.Glide.with(activity).pauseRequests();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

            }
        });
        // loadHeader also requests banners, so the carousel is fetched again on every refresh.
        loadHeader();
        imageLoader = new ZoomAnimator(activity);
    }

    /**
     * 获取banner信息
     */
    private void initScrollListener() {
        SalonApi.getBanner(new IResponseCallback<Banner.Banners>() {
            @Override
            public void onSuccess(Banner.Banners data) {
                handleBanners(data);
            }

            @Override
            public void onError(String error, int errorCode) {

            }

            private void handleBanners(Banner.Banners data) {
                // A null or empty response returns early and keeps the previous carousel content.
                if (data == null || data.getBanners().size() == 0) {
                    return;
                }
                bannerImages.clear();
                bannerTitles.clear();
                banners = data.getBanners();
                for (int i = 0; i < banners.size(); i++) {
                    // Each image URL is the image base URL, the banner's image path and a fixed
                    // resize query suffix; titles are added at the same index.
                    bannerImages.add(AppUtils.getImageBaseUrl() + banners.get(i).getImg() + "?imageView2/2/w/750");
                    bannerTitles.add(banners.get(i).getTitle());
                }
                bannerView.startAutoScroll();
                // Passing bannerListener ties clicks and image loading to the banners list filled
                // above.
                bannerView.setImageResources(bannerImages, bannerTitles, bannerListener);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onLoadMore() {
        if (!loading && commodityInfo != null) {
            loading = true;
            // Requests the page after the last one received; nothing is requested until
            // commodityInfo holds a page result. The loading flag blocks a second request until this one answers.
            CommodityApi.getCommodityTagInfoById(commodityInfo.getCurrent_page() + 1, 20, 0, commodityCallback);
        }
    }

    /**
     * A pull while a page request is pending is ignored; its spinner is stopped when that pending
     * request's callback answers.
     */
    private void loadHeader() {
        if (!loading) {
            loading = true;
            CommodityApi.getCommodityHeader(headerCallback);
            initScrollListener();
        }
    }

    /**
     * Both refresh containers call this method, so a pull on either one restarts the header chain.
     */
    @Override
    public void onRefresh() {
        loadHeader();
    }

    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        switch (v.getId()) {
            case R.id.ll_search:
                openSearch();
                break;
            default:
                break;
        }
    }

    private void openSearch() {
        CommoditySearchFragment searchFragment = new CommoditySearchFragment();
        postStartEvent(searchFragment);
    }

    /**
     * notice is the entry's current state, where 0 means not yet reminded. On success the stored
     * state flips: 0 becomes 1, and any other value becomes 0. Nothing is sent when
     * AppUtils.checkLogin returns false.
     */
    private void setAdvancesNotice(final int notice, final int advancesId) {
        if (AppUtils.checkLogin(activity)) {
            CommodityApi.setAdvancesNotification(advancesId, notice, new IResponseCallback<Object>() {
                @Override
                public void onSuccess(Object data) {
                    advancesMap.get(advancesId).setNotice(notice == 0 ? 1 : 0);
                    // Redraws every row so the advance's remind icon follows the new state.
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onError(String error, int errorCode) {
                    ToastUtils.showShort(error);
                }
            });
        }
    }

    /**
     * Logs the salon view, sends the GotoSalonEvent with the "uuid" preference when there is no
     * valid account and the "duiuuid" preference otherwise, then opens the salon detail page with
     * the id as "extra_salon_id".
     */
    private void openSalon(ImageView view, int salonId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("salon_id", String.valueOf(salonId));
        UserLogManager.getInstance().recordWithView("salon_view", params, LinglongApplication.getInstance().getPageName());
        if (!Account.hasValidAccount()) {
            UmenApi.getUmenBuriedPointInfo(PrefsStore.getString(LinglongApplication.getInstance(), "uuid", ""),
                    "LSAMAHotViewController", "GotoSalonEvent", String.valueOf(salonId), "0");
        } else {
            UmenApi.getUmenBuriedPointInfo(PrefsStore.getString(LinglongApplication.getInstance(), "duiuuid", ""),
                    "LSAMAHotViewController", "GotoSalonEvent", String.valueOf(salonId), "0");
        }
        com.umeng.analytics.MobclickAgent.onEvent(activity, "GotoSalonEvent");
        SalonDetailFragment detailFragment = new SalonDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("extra_salon_id", salonId);
        detailFragment.setArguments(bundle);
        postStartEvent(detailFragment);
    }

    /**
     * Queues advancesTicker on the shared handler after one delay; stopTicker removes any pending
     * run.
     */
    private void startTicker() {
        handler.postDelayed(advancesTicker, delayed);
    }

    private void stopTicker() {
        handler.removeCallbacks(advancesTicker);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes any pending tick so the ticker stops once the fragment is destroyed.
        stopTicker();
    }

    /**
     * Binds each row by the type getItemType derives from the commodity model. It also listens for
     * clicks on the previous rows' bottom view and on the salon icon id.
     */
    private class CommodityAdapter extends BaseItemAdapter<CommodityNormal> implements View.OnClickListener {

        public CommodityAdapter(Context context, List<CommodityNormal> mDatas) {
            super(context, mDatas, R.layout.item_commodity_single, R.layout.item_commodity_recommend,
                    R.layout.item_commodity_previous, R.layout.item_commodity_category, R.layout.item_commodity_advance);
        }

        /**
         * Any unknown type falls back to SingleHolder, the normal item holder.
         */
        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType, View itemView) {
            BaseViewHolder holder = null;
            switch (viewType) {
                case LAYOUT_NORMAL:
                    holder = new SingleHolder(itemView, this);
                    break;
                case LAYOUT_RECOMMEND:
                    holder = new RecommendHolder(itemView, this);
                    break;
                case LAYOUT_PREVIOUS:
                    holder = new PreviousHolder(itemView, this);
                    break;
                case LAYOUT_COMMODITY_CATEGORY:
                    holder = new CategoryHolder(itemView, this);
                    break;
                case LAYOUT_COMMODITY_ADVANCES:
                    holder = new AdvancesHolder(itemView, this);
                    break;
                default:
                    holder = new SingleHolder(itemView, this);
                    break;
            }
            return holder;
        }

        @Override
        public void bindViewHolder(BaseViewHolder holder, final CommodityNormal commodity, int positon, int viewType) {
            switch (getItemType(positon)) {
                case LAYOUT_NORMAL:
                    bindSingle((SingleHolder) holder, commodity);
                    break;
                case LAYOUT_RECOMMEND:
                    bindRecommend((RecommendHolder) holder, positon);
                    break;
                case LAYOUT_PREVIOUS:
                    bindPrevious((PreviousHolder) holder, commodity);
                    break;
                case LAYOUT_COMMODITY_CATEGORY:
                    bindCategory((CategoryHolder) holder, commodity);
                    break;
                case LAYOUT_COMMODITY_ADVANCES:
                    bindAdvances((AdvancesHolder) holder, commodity, positon);
                    break;
                default:
                    break;
            }
        }

        /**
         * Fills an advance row: image, title, optional remark, a salon link on the top area, the
         * remind toggle and the countdown.
         */
        private void bindAdvances(final AdvancesHolder holder, CommodityNormal commodity, int position) {
            final Advances advances = commodity.getAdvances();
            ImageLoader.loadFullImage(activity, advances.getImg(), holder.advancesIcon);
            holder.title.setText(advances.getTitle());
            holder.title.setLineSpacing(AppUtils2.dpToPx(activity, 4), 1);

            // A blank remark hides the description view, so a recycled row does not keep an older
            // text.
            if (StringUtils.isBlank(advances.getRemark())) {
                holder.description.setVisibility(View.GONE);
            } else {
                holder.description.setVisibility(View.VISIBLE);
                holder.description.setText(advances.getRemark());
            }

            holder.topView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTrace.onClickEvent(v);
                    int id = advances.getSalon_id();
                    openSalon(holder.advancesIcon, id);
                }
            });

            // The icon reflects the stored notice state: 0 shows remind_me, any other value shows
            // reminded.
            holder.remindMe.setImageResource(advances.getNotice() == 0 ? R.drawable.remind_me : R.drawable.reminded);
            holder.remindMe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTrace.onClickEvent(v);
                    // Passes the current state (0 stays 0, anything else becomes 1);
                    // setAdvancesNotice sends it and flips the stored value on success.
                    int notice = advances.getNotice() == 0 ? 0 : 1;
                    setAdvancesNotice(notice, advances.getId());
                }
            });
            // Starts the countdown from the map entry, which is the same object as advances here.
            holder.timerView.startCountdown(advancesMap.get(commodity.getAdvances().getId()).getAdvance_time());
            holder.timerView.setOnRemoveTaskListener(new TimerView.CountdownListener() {
                @Override
                public void onStop() {

                }

                @Override
                public int getRemainingSeconds() {
                    // Reads the entry again on each call, so it returns whatever time value the
                    // entry holds at that moment.
                    return advancesMap.get(commodity.getAdvances().getId()).getAdvance_time();
                }
            });
        }

        /**
         * Sets a fresh grid adapter on each bind, listing the row's tag infos; a click opens
         * CommodityCategoryFragment with the tag's name and id.
         */
        private void bindCategory(CategoryHolder holder, final CommodityNormal commodity) {
            holder.categoryGrid.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return commodity.getTagInfos().size();
                }

                @Override
                public Object getItem(int position) {
                    return null;
                }

                @Override
                public long getItemId(int position) {
                    return 0;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View viewItem = null;
                    // A new item view is inflated on every call; convertView is not reused here.
                    viewItem = activity.getLayoutInflater().inflate(R.layout.item_commodity_category_textview, null);
                    AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                            AbsListView.LayoutParams.MATCH_PARENT);
                    viewItem.setLayoutParams(params);
                    TextView viewCategory = (TextView) viewItem.findViewById(R.id.tv_category_name);
                    viewCategory.setText(commodity.getTagInfos().get(position).getTagname());
                    // The TagInfo is stored on the view so the click handler can read back which
                    // tag was chosen.
                    viewItem.setTag(commodity.getTagInfos().get(position));
                    viewItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            NBSEventTrace.onClickEvent(v);
                            CommodityTag.TagInfo tag = (CommodityTag.TagInfo) v.getTag();
                            CommodityCategoryFragment categoryFragment = new CommodityCategoryFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString("EXTRA_TITLE", tag.getTagname());
                            bundle.putInt("EXTRA_TAG_ID", tag.getTagid());
                            categoryFragment.setArguments(bundle);
                            postStartEvent(categoryFragment);
                        }
                    });
                    return viewItem;
                }
            });
        }

        /**
         * Fills a previous row. The first row shows the description block and hides the spacer
         * view; the others do the reverse. The bottom "show all" view appears only on the last
         * row.
         */
        private void bindPrevious(final PreviousHolder holder, CommodityNormal commodity) {
            holder.previousDescribe.setVisibility(commodity.isFirstData() ? View.VISIBLE : View.GONE);
            holder.tempView.setVisibility(commodity.isFirstData() ? View.GONE : View.VISIBLE);
            final CommodityAndSalon commodityAndSalon = commodity.getCommodityAndSalon();
            holder.previousTitle.setText(commodityAndSalon.getEcommerce().getTitle());
            holder.previousTitle.setLineSpacing(AppUtils2.dpToPx(activity, 4), 1);
            holder.salonIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTrace.onClickEvent(v);
                    int id = commodityAndSalon.getEcommerce().getSalon_id();
                    openSalon(holder.salonIcon, id);
                }
            });
            ImageLoader.loadFullWithPlaceholderAndError(activity, commodityAndSalon.getEcommerce().getImg(), holder.salonIcon,
                    errorDrawable, loadingDrawable);
            holder.bottomView.setVisibility(commodity.isShowAll() ? View.VISIBLE : View.GONE);
            // The adapter's own onClick handles this view's id and opens the previous-goods page.
            holder.bottomView.setOnClickListener(this);
            // With two or more commodities, only the first two are shown in the two-card layout,
            // together with the triangle.
            if (commodityAndSalon.getCommodity().size() > 1) {
                holder.triangle.setVisibility(View.VISIBLE);//三角形
                holder.singleCommodityView.setVisibility(View.GONE);//单个商品布局
                final Commodity commodity1 = commodityAndSalon.getCommodity().get(0);
                holder.twoCommodityView.setVisibility(View.VISIBLE);
                ImageLoader.loadWithPlaceholderAndError(activity, commodity1.getYzimg(), holder.firstIcon, loadingDrawable, errorDrawable);
                holder.firstTitle.setText(commodity1.getTitle());
                holder.firstTitle.setLineSpacing(AppUtils2.dpToPx(activity, 2), 1);
                holder.firstPrice.setText(commodity1.getPrice() + " 元");
                // The card keeps its URL in its tag, and the click handler reads it back from the
                // clicked view.
                holder.firstCard.setTag(commodity1.getUrl());
                holder.firstCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NBSEventTrace.onClickEvent(v);
                        String url = (String) v.getTag();
                        openUrl(url);
                    }
                });

                final Commodity commodity2 = commodityAndSalon.getCommodity().get(1);
                ImageLoader.loadWithPlaceholderAndError(activity, commodity2.getYzimg(), holder.secondIcon, loadingDrawable, errorDrawable);
                holder.secondTitle.setText(commodity2.getTitle());
                holder.secondTitle.setLineSpacing(AppUtils2.dpToPx(activity, 2), 1);
                holder.secondPrice.setText(commodity2.getPrice() + " 元");
                holder.secondCard.setTag(commodity2.getUrl());
                holder.secondCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NBSEventTrace.onClickEvent(v);
                        String url = (String) v.getTag();
                        openUrl(url);
                    }
                });
            } else if (commodityAndSalon.getCommodity().size() == 1) {
                holder.triangle.setVisibility(View.GONE);//三角形
                holder.singleCommodityView.setVisibility(View.VISIBLE);//单个商品布局
                holder.twoCommodityView.setVisibility(View.GONE);//两个商品布局
                final Commodity commodity1 = commodityAndSalon.getCommodity().get(0);
                ImageLoader.loadWithPlaceholderAndError(activity, commodity1.getYzimg(), holder.singleCommodityIcon, loadingDrawable, errorDrawable);
                holder.singleTitle.setText(commodity1.getTitle());
                holder.singleTitle.setLineSpacing(AppUtils2.dpToPx(activity, 4), 1);
                holder.singlePrice.setText(commodity1.getPrice() + " 元");
                holder.singleCommodityView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NBSEventTrace.onClickEvent(v);
                        String url = commodity1.getUrl();
                        openUrl(url);
                    }
                });
            }
        }

        @Override
        protected int getSpanSize(GridLayoutManager layoutManager, int position) {
            int spanSize;
            switch (getItemType(position)) {
                // A normal item takes one span of the two-span grid set up in initViews, so two sit
                // side by side. Every other row type takes layoutManager.getSpanCount().
                case LAYOUT_NORMAL:
                    spanSize = 1;
                    break;
                case LAYOUT_RECOMMEND:
                    spanSize = layoutManager.getSpanCount();
                    break;
                case LAYOUT_PREVIOUS:
                    spanSize = layoutManager.getSpanCount();
                    break;
                case LAYOUT_COMMODITY_CATEGORY:
                    spanSize = layoutManager.getSpanCount();
                    break;
                case LAYOUT_COMMODITY_ADVANCES:
                    spanSize = layoutManager.getSpanCount();
                    break;
                default:
                    spanSize = super.getSpanSize(layoutManager, position);
                    break;
            }
            return spanSize;
        }

        /**
         * Reads its data from headerInfo by row position, not from the bound CommodityNormal; the
         * local list named commodities hides the fragment field of the same name inside this
         * method.
         */
        private void bindRecommend(final RecommendHolder holder, int position) {
            final CommodityAndSalon commodityAndSalon = headerInfo.getRecommend().get(position);
            final List<Commodity> commodities = commodityAndSalon.getCommodity();
            final Salon salon = commodityAndSalon.getEcommerce();
            holder.salonIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTrace.onClickEvent(v);
                    int id = salon.getSalon_id();
                    openSalon(holder.salonIcon, id);
                }
            });
            if (StringUtils.isBlank(salon.getRemark())) {
                holder.titleDescribe.setVisibility(View.GONE);
            } else {
                holder.titleDescribe.setVisibility(View.VISIBLE);
                holder.titleDescribe.setText(salon.getRemark());
            }
            holder.recommendTitle.setText(salon.getTitle());
            holder.recommendTitle.setLineSpacing(AppUtils2.dpToPx(activity, 4), 1);
            ImageLoader.loadFullWithPlaceholderAndError(activity, salon.getImg(), holder.salonIcon,
                    errorDrawable, loadingDrawable);
            // Two or more commodities: the first two fill the two-card view, and the full grid is
            // available behind showMore when there are more than two.
            if (commodities.size() > 0 && commodities.size() != 1) {
                holder.singleCommodityView.setVisibility(View.GONE);
                final Commodity commodity = commodities.get(0);
                holder.firstPrice.setText(commodity.getPrice() + " 元");
                holder.firstTitle.setText(commodity.getTitle());
                holder.firstTitle.setLineSpacing(AppUtils2.dpToPx(activity, 2), 1);
                ImageLoader.loadWithPlaceholderAndError(activity, commodity.getYzimg(), holder.firstIcon,
                        loadingDrawable, errorDrawable);
                holder.firstIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NBSEventTrace.onClickEvent(v);
                        String url = commodity.getUrl();
                        openUrl(url);
                    }
                });

                final Commodity commodity1 = commodities.get(1);
                holder.secondPrice.setText(commodity1.getPrice() + " 元");
                holder.secondTitle.setText(commodity1.getTitle());
                holder.secondTitle.setLineSpacing(AppUtils2.dpToPx(activity, 2), 1);
                ImageLoader.loadWithPlaceholderAndError(activity, commodity1.getYzimg(), holder.secondIcon,
                        loadingDrawable, errorDrawable);
                holder.secondIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NBSEventTrace.onClickEvent(v);
                        String url = commodity1.getUrl();
                        openUrl(url);
                    }
                });

                // The showMore tag is set to true only by its click handler and stays on that
                // holder's view. A null tag shows the two cards, a true tag shows the expanded
                // grid, so a holder that was expanded keeps showing the grid when it is bound
                // again.
                Object isShowMore = holder.showMore.getTag();
                if (isShowMore != null) {
                    if ((boolean) isShowMore) {
                        holder.commodityGrid.setVisibility(View.VISIBLE);
                        holder.twoCommodityView.setVisibility(View.GONE);
                    }
                } else {
                    holder.commodityGrid.setVisibility(View.GONE);
                    holder.twoCommodityView.setVisibility(View.VISIBLE);
                }

                // Only lists of three or more offer the expand button. Once expanded (tag true)
                // the button stays hidden.
                if (commodities.size() > 2) {
                    if (isShowMore != null) {
                        if ((boolean) isShowMore) {
                            holder.showMore.setVisibility(View.GONE);
                        }
                    } else {
                        holder.showMore.setVisibility(View.VISIBLE);
                        holder.showMore.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                NBSEventTrace.onClickEvent(v);
                                // Marks the holder as expanded before switching the views, so
                                // later binds of this holder follow the expanded path above.
                                holder.showMore.setTag(true);
                                holder.showMore.setVisibility(View.GONE);
                                holder.commodityGrid.setVisibility(View.VISIBLE);
                                holder.twoCommodityView.setVisibility(View.GONE);
                                // The grid lists every commodity, including the two already shown
                                // on the cards it replaces.
                                holder.commodityGrid.setAdapter(new BaseAdapter() {
                                    @Override
                                    public int getCount() {
                                        return commodities.size();
                                    }

                                    @Override
                                    public Object getItem(int position) {
                                        return null;
                                    }

                                    @Override
                                    public long getItemId(int position) {
                                        return 0;
                                    }

                                    @Override
                                    public View getView(int position, View convertView, ViewGroup parent) {
                                        // Reuses the recycled item view when GridView passes one
                                        // in, and inflates a new one only when convertView is
                                        // null.
                                        View view = convertView;
                                        if (convertView == null) {
                                            view = activity.getLayoutInflater().inflate(R.layout.item_commodity_single, null);
                                        }
                                        ImageView icon = (ImageView) view.findViewById(R.id.iv_commodity_icon);
                                        TextView title = (TextView) view.findViewById(R.id.tv_item_commodity_title);
                                        TextView price = (TextView) view.findViewById(R.id.tv_item_commodity_price);
                                        final Commodity commodity = commodities.get(position);
                                        view.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                NBSEventTrace.onClickEvent(v);
                                                String url = commodity.getUrl();
                                                openUrl(url);
                                            }
                                        });
                                        price.setText(commodity.getPrice() + " 元");
                                        title.setText(commodity.getTitle());
                                        title.setLineSpacing(AppUtils2.dpToPx(activity, 2), 1);
                                        ImageLoader.loadWithPlaceholderAndError(activity, commodity.getYzimg(), icon,
                                                loadingDrawable, errorDrawable);
                                        return view;
                                    }
                                });
                            }
                        });
                    }
                }
            } else if (commodities.size() == 1) {
                holder.singleCommodityView.setVisibility(View.VISIBLE);
                holder.twoCommodityView.setVisibility(View.GONE);
                holder.commodityGrid.setVisibility(View.GONE);
                holder.showMore.setVisibility(View.GONE);
                final Commodity commodity = commodityAndSalon.getCommodity().get(0);
                holder.singleCommodityView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NBSEventTrace.onClickEvent(v);
                        String url = commodity.getUrl();
                        openUrl(url);
                    }
                });
                ImageLoader.loadWithPlaceholderAndError(activity, commodity.getYzimg(), holder.singleCommodityIcon,
                        loadingDrawable, errorDrawable);
                holder.singleTitle.setText(commodity.getTitle());
                holder.singleTitle.setLineSpacing(AppUtils2.dpToPx(activity, 2), 1);
                holder.singlePrice.setText(commodity.getPrice() + " 元");
            }
        }

        /**
         * Shared click handler: a salon icon expects an int tag holding the salon id; the previous
         * rows' bottom view opens the full previous list.
         */
        @Override
        public void onClick(View v) {
            NBSEventTrace.onClickEvent(v);
            switch (v.getId()) {
                case R.id.iv_salon_icon:
                    openSalon((ImageView) v, (int) v.getTag());
                    break;
                case R.id.previous_bottom_view:
                    openMore();
                    break;
                default:
                    break;
            }
        }

        private void openMore() {
            PreviousGoodsFragment previous = new PreviousGoodsFragment();
            postStartEvent(previous);
        }

        /**
         * A normal grid item: image, title, price with the " 元" suffix, and a click on the whole
         * item that opens its URL through openUrl.
         */
        private void bindSingle(SingleHolder holder, final CommodityNormal commodity) {
            ImageLoader.loadWithPlaceholderAndError(activity, commodity.getImg(), holder.icon,
                    loadingDrawable, errorDrawable);
            holder.title.setText(commodity.getTitle());
            holder.title.setLineSpacing(AppUtils2.dpToPx(activity, 2), 1);
            holder.price.setText(commodity.getPrice() + " 元");
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTrace.onClickEvent(v);
                    String url = commodity.getUrl();
                    openUrl(url);
                }
            });
        }

        private void openUrl(String url) {
            // Opens the page only when AppUtils.checkLogin returns true; otherwise the click does
            // nothing here.
            if (AppUtils.checkLogin(activity)) {
                Bundle bundle = new Bundle();
                // The browser page reads the URL from the "signurl" argument.
                bundle.putString("signurl", url);
                BrowserFragment browser = new BrowserFragment();
                browser.setArguments(bundle);
                postStartEvent(browser);
            }
        }


        @Override
        public int getViewTypeCount() {
            // One type for each of the five layouts passed to the constructor.
            return 5;
        }

        @Override
        public int getItemType(int position) {
            // Checks run in this order: type 1 gives recommend, type 2 gives previous, non-null
            // tag infos give category, non-null advances give advance, and anything else is a
            // normal item. A page item with none of these set is LAYOUT_NORMAL.
            return commodities.get(position).getType() == 1
                    ? LAYOUT_RECOMMEND : (commodities.get(position).getType() == 2 ? LAYOUT_PREVIOUS :
                    (commodities.get(position).getTagInfos() != null ? LAYOUT_COMMODITY_CATEGORY : (commodities.get(position).getAdvances() != null ? LAYOUT_COMMODITY_ADVANCES : LAYOUT_NORMAL)));
        }

        /**
         * Caches the views of a previous row once, so bindPrevious does not search the layout on
         * every bind.
         */
        private class PreviousHolder extends BaseViewHolder {
            public ImageView salonIcon;
            public ImageView singleCommodityIcon;
            public View showMore;
            public TextView firstTitle;
            public TextView firstPrice;
            public ImageView firstIcon;

            public TextView singlePrice;
            public TextView singleTitle;
            public View twoCommodityView;
            public View singleCommodityView;
            public View previousDescribe;

            public View buyButton;
            public View bottomView;
            public View tempView;
            public View triangle;
            public View firstCard;
            public View secondCard;

            public TextView secondTitle;
            public TextView secondPrice;
            public ImageView secondIcon;

            public TextView previousTitle;

            /**
             * The single-item ids match those in RecommendHolder, so both layouts share those id
             * names.
             */
            public PreviousHolder(View itemView, BaseItemAdapter adapter) {
                super(itemView, adapter);
                salonIcon = (ImageView) itemView.findViewById(R.id.iv_salon_icon);
                singleCommodityIcon = (ImageView) itemView.findViewById(R.id.iv_single_commodity_icon);
                showMore = itemView.findViewById(R.id.tv_show_more);
                twoCommodityView = itemView.findViewById(R.id.v_commodity_two_data);
                singleCommodityView = itemView.findViewById(R.id.rl_single_commodity_view);
                previousDescribe = itemView.findViewById(R.id.rl_previous_describe);
                buyButton = itemView.findViewById(R.id.commodity_buy_btn);
                bottomView = itemView.findViewById(R.id.previous_bottom_view);
                tempView = itemView.findViewById(R.id.v_temp);
                firstCard = itemView.findViewById(R.id.ll_first_card);
                secondCard = itemView.findViewById(R.id.ll_second_card);
                triangle = itemView.findViewById(R.id.iv_triangle);


                firstTitle = (TextView) itemView.findViewById(R.id.tv_item_commodity_title1);
                singlePrice = (TextView) itemView.findViewById(R.id.tv_previous_single_price);
                singleTitle = (TextView) itemView.findViewById(R.id.tv_privious_single_title);
                firstPrice = (TextView) itemView.findViewById(R.id.tv_item_commodity_price1);
                firstIcon = (ImageView) itemView.findViewById(R.id.iv_commodity_icon1);

                secondTitle = (TextView) itemView.findViewById(R.id.tv_item_commodity_title2);
                secondPrice = (TextView) itemView.findViewById(R.id.tv_item_commodity_price2);
                previousTitle = (TextView) itemView.findViewById(R.id.tv_previous_title);
                secondIcon = (ImageView) itemView.findViewById(R.id.iv_commodity_icon2);
            }
        }

        /**
         * Caches the views of a recommend row, including the expandable commodity grid and its
         * showMore toggle.
         */
        private class RecommendHolder extends BaseViewHolder {
            public ImageView salonIcon;
            public ImageView singleCommodityIcon;
            public GridView commodityGrid;
            public View showMore;

            public TextView firstTitle;
            public TextView firstPrice;
            public ImageView firstIcon;
            public TextView secondTitle;
            public TextView secondPrice;
            public ImageView secondIcon;
            public View twoCommodityView;
            public View singleCommodityView;
            public View buyButton;
            public TextView singlePrice;
            public TextView titleDescribe;
            public TextView singleTitle;
            public TextView recommendTitle;

            public RecommendHolder(View itemView, BaseItemAdapter adapter) {
                super(itemView, adapter);
                salonIcon = (ImageView) itemView.findViewById(R.id.iv_salon_icon);
                singleCommodityIcon = (ImageView) itemView.findViewById(R.id.iv_single_commodity_icon);
                commodityGrid = (GridView) itemView.findViewById(R.id.commodity_gridview);
                showMore = itemView.findViewById(R.id.tv_show_more);
                twoCommodityView = itemView.findViewById(R.id.v_commodity_two_data);
                singleCommodityView = itemView.findViewById(R.id.rl_single_commodity_view);
                buyButton = itemView.findViewById(R.id.commodity_buy_btn);
                singlePrice = (TextView) itemView.findViewById(R.id.tv_previous_single_price);
                titleDescribe = (TextView) itemView.findViewById(R.id.tv_recommend_title_describe);
                singleTitle = (TextView) itemView.findViewById(R.id.tv_privious_single_title);

                firstTitle = (TextView) itemView.findViewById(R.id.tv_item_commodity_title1);
                firstPrice = (TextView) itemView.findViewById(R.id.tv_item_commodity_price1);
                firstIcon = (ImageView) itemView.findViewById(R.id.iv_commodity_icon1);
                secondTitle = (TextView) itemView.findViewById(R.id.tv_item_commodity_title2);
                secondPrice = (TextView) itemView.findViewById(R.id.tv_item_commodity_price2);
                recommendTitle = (TextView) itemView.findViewById(R.id.tv_recommend_title);
                secondIcon = (ImageView) itemView.findViewById(R.id.iv_commodity_icon2);
            }
        }

        /**
         * Caches an advance row's views; topView carries the salon link and remindMe carries the
         * notice toggle.
         */
        private class AdvancesHolder extends BaseViewHolder {
            public ImageView advancesIcon;
            public TextView title;
            public TextView description;
            public ImageView remindMe;
            public TimerView timerView;
            public View topView;

            public AdvancesHolder(View itemView, BaseItemAdapter adapter) {
                super(itemView, adapter);
                advancesIcon = (ImageView) itemView.findViewById(R.id.iv_advances_icon);
                title = (TextView) itemView.findViewById(R.id.tv_title);
                description = (TextView) itemView.findViewById(R.id.tv_salon_description);
                timerView = (TimerView) itemView.findViewById(R.id.timerView);
                topView = itemView.findViewById(R.id.ll_advances_top);
                remindMe = (ImageView) itemView.findViewById(R.id.tv_remind_me);
            }
        }

        /**
         * Holds the grid that bindCategory fills with tag names.
         */
        private class CategoryHolder extends BaseViewHolder {
            public GridView categoryGrid;

            public CategoryHolder(View itemView, BaseItemAdapter adapter) {
                super(itemView, adapter);
                categoryGrid = (GridView) itemView.findViewById(R.id.gv_commodity_category);
            }
        }

        /**
         * Caches the three views of a normal grid item that bindSingle fills.
         */
        private class SingleHolder extends BaseViewHolder {
            public TextView title;
            public TextView price;
            public ImageView icon;

            public SingleHolder(View itemView, BaseItemAdapter adapter) {
                super(itemView, adapter);
                title = (TextView) itemView.findViewById(R.id.tv_item_commodity_title);
                price = (TextView) itemView.findViewById(R.id.tv_item_commodity_price);
                icon = (ImageView) itemView.findViewById(R.id.iv_commodity_icon);
            }
        }
    }
}
