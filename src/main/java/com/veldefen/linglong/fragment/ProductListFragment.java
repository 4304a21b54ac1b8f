/*
 * Shows a salon's products in a paged list with pull-to-refresh, and loads later pages when
 * scrolling stops near the bottom. initView wires the views, the adapter and the scroll listener.
 * onLazyInitView then fetches the user's info and requests page 1. Both the scroll listener and
 * the two refresh layouts end in requestProducts, and every reply lands in productsCallback. That
 * callback compares the reply's page with lastResult: it appends the next page, replaces the list
 * on page 1, or drops anything else, and only the first two cases update lastResult. The inner
 * adapter reads and writes the fragment's commodities and context fields rather than fields of its
 * own.
 */
package com.veldefen.linglong.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.ProductsListApi;
import com.veldefen.linglong.api.UserApi;
import com.veldefen.linglong.event.FragmentStartRequest;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.Commodity;
import com.veldefen.linglong.model.CommodityResult;
import com.veldefen.linglong.model.Page;
import com.veldefen.linglong.model.UserInfo;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.ToastUtils;
import com.veldefen.linglong.widget.NestedScrollSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ProductListFragment extends BaseFragment
    implements SwipeRefreshLayout.OnRefreshListener {

  private static final String TAG = ProductListSupportFragment.class.getSimpleName();

  /**
   * Created in initView. Both callbacks write to it, so it must exist before any reply arrives.
   */
  private ProductAdapter adapter;

  private NestedScrollSwipeRefreshLayout productListWrapper;

  private SwipeRefreshLayout emptyRefreshLayout;

  private ListView listView;

  private View footerView;

  private TextView footerText;

  private View loadingView;

  /**
   * Backing rows for the adapter. The adapter constructor creates it, and setCommodities may swap
   * in a reply's own list.
   */
  private List<Commodity> commodities;

  /**
   * The last accepted page reply. loadMore reads it to pick the next page number, and
   * productsCallback reads it for the page-order check and the duplicate filter. It is null until
   * page 1 arrives, so loadMore does nothing before then.
   */
  private CommodityResult lastResult;

  private Context context;

  private UserInfo userInfo;

  private String salonId;

  /**
   * Set on every onScroll call but read only when scrolling goes idle, so a load starts after a
   * fling settles rather than during it.
   */
  private boolean scrolledToEnd;

  /**
   * Argument key for the title passed on to the browser page. The click handler uses the same
   * literal.
   */
  public static final String KEY_TITLE = "KEY_TITLE";

  //用户信息回调
  private IResponseCallback<UserInfo> userInfoCallback = new IResponseCallback<UserInfo>() {
    @Override
    public void onSuccess(UserInfo response) {
      handleMyInfoResult(response);
    }

    // Stores the profile and pushes its inner user info into the shared Account.
    private void handleMyInfoResult(UserInfo myInfo) {
      userInfo = myInfo;
      //更新用户信息
      Account.getAccount().updateInfo(userInfo.getUserInfo());
    }

    @Override
    public void onError(String error, int errcode) {
      if (TextUtils.isEmpty(error)) {
        AppUtils.logDebug(TAG, "未知错误");
      }
    }
  };

  //沙龙陈列列表回调
  private IResponseCallback<CommodityResult> productsCallback =
      new IResponseCallback<CommodityResult>() {
        @Override
        public void onSuccess(CommodityResult response) {
          handleProductsResult(response);
        }

        // Both spinners stop first, whatever page arrived. With no earlier result, lastCurrentPage
        // starts at 1 and becomes 2, so a page-1 reply falls to the second branch and fills the
        // list. If lastResult holds page 2, a page-3 reply appends and a page-1 reply from a
        // refresh replaces the list. A repeated page-2 reply or a page-5 reply returns early,
        // leaving lastResult and the rows unchanged.
        private void handleProductsResult(CommodityResult commodityResult) {
          productListWrapper.setRefreshing(false);
          emptyRefreshLayout.setRefreshing(false);

          Page lastPage = (lastResult == null) ? null : lastResult.getPage();
          int lastCurrentPage = (lastPage == null) ? 1 : lastPage.getCurrent_page();
          int currentPage = commodityResult.getPage().getCurrent_page();

          // The pre-increment turns the last accepted page into the expected next one, so only the
          // page right after lastResult is appended.
          if (++lastCurrentPage == currentPage) {
            //去除与上一次结果重复的部分
            List<Commodity> newCommodities = filterNewCommodities(commodityResult.getCommodity());
            // append does not notify; the single notifyDataSetChanged at the end covers both
            // branches.
            adapter.append(newCommodities);
            // On the last page the footer spinner is hidden; otherwise it stays as the loading
            // cue. The footer text is hidden in every case.
            if (commodityResult.getPage().getCurrent_page() == commodityResult.getPage()
                .getTotal_page()) {
              loadingView.setVisibility(View.GONE);
              footerText.setVisibility(View.GONE);
            } else {
              loadingView.setVisibility(View.VISIBLE);
              footerText.setVisibility(View.GONE);
            }
          } else if (commodityResult.getPage().getCurrent_page() == 1) {
            // A page-1 reply replaces all rows. This is how a refresh drops the older pages
            // without calling clear.
            adapter.setCommodities(commodityResult.getCommodity());
            if (commodityResult.getPage().getCurrent_page() == commodityResult.getPage()
                .getTotal_page()) {
              loadingView.setVisibility(View.GONE);
              footerText.setVisibility(View.GONE);
            } else {
              loadingView.setVisibility(View.VISIBLE);
              footerText.setVisibility(View.GONE);
            }
          } else {
            // Dropped replies never reach lastResult, so the next loadMore still asks for the page
            // after the last accepted one.
            return;
          }

          //记录这一次获取的内容
          lastResult = commodityResult;

          //刷新适配器
          adapter.notifyDataSetChanged();
        }

        @Override
        public void onError(String error, int errcode) {
          // Returns before touching views or showing a toast when the base class's activity field
          // is null.
          if (ProductListFragment.this.activity == null) {
            return;
          }
          productListWrapper.setRefreshing(false);
          emptyRefreshLayout.setRefreshing(false);
          // Falls back to a fixed message so the toast never shows empty text.
          error = TextUtils.isEmpty(error) ? "未知错误" : error;
          ToastUtils.showShort(error);
        }
      };

  @Override
  protected int getLayoutId() {
    return R.layout.activity_productslist;
  }

  @Override
  protected void initView(View rootView) {
    super.initView(rootView);
    initTitleBar();
    // Views are found through getView(), so the root must already be attached to the fragment when
    // initView runs.
    listView = (ListView) getView().findViewById(R.id.products_list_view);
    productListWrapper =
        (NestedScrollSwipeRefreshLayout) getView().findViewById(R.id.product_list_wrapper);

    // Posted rather than set at once, so the indicator turns on after the layout has been laid
    // out. It then shows while page 1 loads.
    productListWrapper.post(new Runnable() {
      @Override
      public void run() {
        productListWrapper.setRefreshing(true);
      }
    });

    // Both refresh layouts report to this fragment, so a pull on either the list or the empty view
    // reloads page 1.
    productListWrapper.setOnRefreshListener(this);
    productListWrapper.setColorScheme(R.color.linglong_vi_color);

    emptyRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefreshLayout_emptyView);
    emptyRefreshLayout.setOnRefreshListener(this);
    emptyRefreshLayout.setColorScheme(R.color.linglong_vi_color);
    // The empty-view refresh layout replaces the list on screen while the adapter has no rows.
    listView.setEmptyView(emptyRefreshLayout);
    // Inflated without a parent and added before setAdapter. It holds the loading spinner and a
    // text that the callbacks keep hidden.
    footerView = activity.getLayoutInflater().inflate(R.layout.footer_no_more_content, null);
    footerView.setBackgroundColor(Color.parseColor("#F2F2F2"));
    footerText = (TextView) footerView.findViewById(R.id.footer_text);
    loadingView = footerView.findViewById(R.id.loading);
    adapter = new ProductAdapter(activity);

    listView.addFooterView(footerView);
    listView.setAdapter(adapter);
    listView.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        //如果停止滑动
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
          if (scrolledToEnd) {
            loadMore();
          }
        }
      }

      // The counts include the footer. For example, 20 rows plus the footer make 21 items; with
      // first 15 and 5 visible, 15+5=20 reaches 21-1, so the flag is already true while the footer
      // is visible.
      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
          int totalItemCount) {
        //如果滑动到底了
        scrolledToEnd =
            (totalItemCount > 0 && (firstVisibleItem + visibleItemCount) >= (totalItemCount - 1));
      }
    });
  }

  /**
   * Data requests start here, not in initView: user info first, then page 1.
   */
  @Override
  protected void onLazyInitView(Bundle savedInstanceState) {
    super.onLazyInitView(savedInstanceState);
    AppUtils.logDebug("fuck", "onEnterAnimationEnd");
    fetchUserInfo();
    setupScrollListener();
  }

  /**
   * Either refresh layout calls this. It requests page 1 again, which productsCallback treats as a
   * full replacement.
   */
  @Override public void onRefresh() {
    setupScrollListener();
  }

  private void fetchUserInfo() {
    UserApi.getMyInfo(userInfoCallback);
  }

  /**
   * Reads salonId as an int from the fragment arguments (Bundle.getInt gives 0 when the key is
   * absent) and requests page 1.
   */
  public void setupScrollListener() {
    int salonId = getArguments().getInt("salonId");
    String salonIdStr = String.valueOf(salonId);
    requestProducts(salonIdStr, String.valueOf(1));
  }

  /**
   * The page size is fixed at 20, and every reply goes to productsCallback.
   */
  private void requestProducts(String salonid, String page) {
    ProductsListApi.getProductsList(salonid, page, String.valueOf(20), productsCallback);
  }

  /**
   * The back arrow pops this fragment. The title text and colour are fixed.
   */
  private void initTitleBar() {
    final ImageView leftImageButton = (ImageView) getView().findViewById(R.id.titlebar_left_img_btn);
    leftImageButton.setImageResource(R.drawable.login_register_title_back);
    leftImageButton.setVisibility(View.VISIBLE);
    leftImageButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        pop();
      }
    });
    TextView titleText = (TextView) getView().findViewById(R.id.titlebar_title);
    titleText.setText("玲珑好货");
    titleText.setTextColor(getResources().getColor(R.color.linglong_vi_color));
    titleText.setVisibility(View.VISIBLE);
  }

  @Override
  protected void loadMore() {
    if (lastResult != null) {
      Page page = lastResult.getPage();
      int currentPage = page.getCurrent_page();
      if (currentPage < page.getTotal_page()) {
        String salonId = String.valueOf(getArguments().getInt("salonId"));
        requestProducts(salonId, String.valueOf(++currentPage));
      }
    }
  }

  /**
   * 去除与上一次结果重复的部分
   */
  private List<Commodity> filterNewCommodities(List<Commodity> newCommodities) {
    if (newCommodities == null || newCommodities.isEmpty() || lastResult == null) {
      return newCommodities;
    }
    List<Commodity> filteredCommodities = null;
    int id = newCommodities.get(0).getId();//新获取的commodity列表第一个商品的Id
    List<Commodity> oldCommodities = lastResult.getCommodity();//上一次获取的commodity列表
    int index = oldCommodities.size() - 1;
    for (; index >= 0; --index) {
      //遍历oldCommodities的商品id ，直到遍历到的商品的id等于newCommodities第一个商品id，检查出重复项
      if (id != 0 && oldCommodities.get(index).getId() == id) {
        int start = oldCommodities.size() - index;
        int end = newCommodities.size();
        // If every new item is a duplicate (start >= end), an empty list is returned.
        filteredCommodities =
            start < end ? newCommodities.subList(start, end) : new ArrayList<Commodity>();
        break;
      }
    }
    return filteredCommodities != null ? filteredCommodities : newCommodities;
  }

  /**
   * Keeps no list of its own. It reads and replaces the outer commodities field and inflates rows
   * with the outer context field, and its constructor sets both.
   */
  class ProductAdapter extends BaseAdapter {

    public ProductAdapter(Context context) {
      super();
      ProductListFragment.this.context = context;
      commodities = new ArrayList<Commodity>();
    }

    /**
     * Notifies at once, unlike append and setCommodities, which leave notifying to the caller.
     */
    public void clear() {
      if (commodities == null) {
        commodities = new ArrayList<Commodity>();
      } else {
        commodities.clear();
      }
      notifyDataSetChanged();
    }

    public void append(List<Commodity> commodityList) {
      if (commodityList != null) {
        commodities.addAll(commodityList);
      }
    }

    /**
     * Keeps the given list object itself as the backing list, so later appends add into it. A null
     * list is ignored and the old rows stay. Returns the argument.
     */
    public List<Commodity> setCommodities(List<Commodity> commodityList) {
      if (commodityList != null) {
        commodities = commodityList;
      }
      return commodityList;
    }

    public List<Commodity> getCommodities() {
      return commodities;
    }

    @Override
    public int getCount() {
      return commodities.size();
    }

    @Override
    public Object getItem(int position) {
      return commodities.get(position);
    }

    @Override
    public long getItemId(int position) {
      // Ids are positions, so they change whenever the list is replaced.
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      //从convertView中获取其tag，如果没有则新建
      if (convertView == null) {
        // A holder is built only for newly inflated rows; recycled rows keep theirs in the tag.
        convertView = LayoutInflater.from(context).inflate(R.layout.productslist_item, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.productImage = (ImageView) convertView.findViewById(R.id.iv_productlist_image);
        holder.detailButton = (ImageView) convertView.findViewById(R.id.btn_detail_products);
        holder.currentPriceText = (TextView) convertView.findViewById(R.id.tv_big_money);
        holder.descriptionText = (TextView) convertView.findViewById(R.id.tv_description);
        holder.titleText = (TextView) convertView.findViewById(R.id.tv_productlist_name);
        holder.originalPriceText = (TextView) convertView.findViewById(R.id.tv_small_money);
        // The strike-through is set once at inflation, and recycled rows keep the paint flag.
        holder.originalPriceText.getPaint().setFlags(
            holder.originalPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.ll_item_product);

        convertView.setTag(holder);
      }

      ViewHolder holder = (ViewHolder) convertView.getTag();
      final Commodity commodity = commodities.get(position);
      // The image URL joins the base URL, the item's image path and a fixed query suffix, and the
      // image is cropped to fill the view.
      com.bumptech.glide.Glide.with(context)
          .load(AppUtils.getImageBaseUrl() + commodity.getImg() + "?imageView2/2/w/750")
          .centerCrop()
          .into(holder.productImage);
      holder.titleText.setText(commodity.getTitle());
      holder.currentPriceText.setText(commodity.getPrice() + " 元");
      holder.currentPriceText.setTextColor(getResources().getColor(R.color.linglong_vi_color));
      holder.originalPriceText.setText(commodity.getOld_price() + " 元");
      holder.descriptionText.setText(commodity.getContent());

      // A new listener is set on each bind, so a recycled row opens the item it now shows.
      holder.itemLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          NBSEventTrace.onClickEvent(v);
          // A logged-in user gets a browser page with the title from the arguments (default "标题")
          // and the item's URL under "signurl". Others get a toast and a login request posted on
          // EventBus.
          if (Account.hasValidAccount()) {
            BrowserFragment browserFragment = new BrowserFragment();
            Bundle productBundle = getArguments();
            Bundle bundle = new Bundle();
            bundle.putString("KEY_TITLE", "标题");
            if (productBundle != null) {
              String title = productBundle.getString("KEY_TITLE", "标题");
              bundle.putString("KEY_TITLE", title);
            }
            bundle.putString("signurl", commodity.getUrl());
            browserFragment.setArguments(bundle);
            postEvent(browserFragment);
          } else {
            ToastUtils.showShort("你还没有登录哦");
            EventBus.getDefault().post(new FragmentStartRequest(new LoginActivity()));
          }
        }
      });
      return convertView;
    }

    /**
     * Caches row views so findViewById runs only when a row is inflated.
     */
    class ViewHolder {
      ImageView productImage;
      ImageView detailButton;
      TextView titleText;
      TextView currentPriceText;
      TextView originalPriceText;
      TextView descriptionText;
      LinearLayout itemLayout;
    }
  }
}
