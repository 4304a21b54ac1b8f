/*
 * Lists a salon's products page by page, with pull-to-refresh and loading of later pages when
 * scrolling stops near the bottom. onCreateView inflates the layout. onActivityCreated then wires
 * the views, the adapter and the scroll listener, and requests page 1 and the user's info; the
 * salon id comes from the host activity's intent. Every product reply goes through
 * productsCallback. It appends the next page after removing items repeated from the previous one,
 * replaces the list on page 1, and ignores any other page. lastResult holds the last accepted
 * reply, which both onLoadMore and the duplicate filter read.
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
import android.widget.Toast;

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

public class ProductListSupportFragment extends BaseFragment2
    implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

  private static final String TAG = ProductListSupportFragment.class.getSimpleName();

  public static boolean shouldRefresh = false;

  private NestedScrollSwipeRefreshLayout productListWrapper;

  private SwipeRefreshLayout emptyRefreshLayout;

  private ListView listView;

  private View footerView;

  private TextView footerText;

  private View loadingView;

  /**
   * Built in onActivityCreated before the first request, since every reply writes to it.
   */
  private SupportProductAdapter adapter;

  /**
   * Rows shown by the adapter. The adapter's constructor creates this list, and setCommodities may
   * replace it with a reply's list.
   */
  private List<Commodity> commodities;

  /**
   * The last reply that was appended or used for page 1. Null until then, so onLoadMore cannot run
   * ahead of the first page.
   */
  private CommodityResult lastResult;

  private UserInfo userInfo;

  private Context context;

  /**
   * Updated on each scroll and checked only when scrolling goes idle.
   */
  private boolean scrolledToEnd;

  //用户信息回调
  private IResponseCallback<UserInfo> userInfoCallback = new IResponseCallback<UserInfo>() {
    @Override
    public void onSuccess(UserInfo response) {
      handleMyInfoResult(response);
    }

    // Keeps the reply and updates the shared Account with its inner user info.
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

        // Both refresh spinners stop whatever the page. For example, with lastResult on page 4 the
        // expected page is 5: a page-5 reply is filtered and appended, a page-1 reply from a
        // refresh replaces every row, and a page-4 or page-7 reply returns early, with neither
        // lastResult nor the rows changed. With no lastResult the expected page is 2, so page 1
        // takes the second branch.
        private void handleProductsResult(CommodityResult commodityResult) {
          productListWrapper.setRefreshing(false);
          emptyRefreshLayout.setRefreshing(false);

          Page lastPage = (lastResult == null) ? null : lastResult.getPage();
          int lastCurrentPage = (lastPage == null) ? 1 : lastPage.getCurrent_page();
          int currentPage = commodityResult.getPage().getCurrent_page();

          // Pre-incrementing the previous page number yields the only page this branch accepts.
          if (++lastCurrentPage == currentPage) {
            //去除与上一次结果重复的部分
            List<Commodity> newCommodities = filterNewCommodities(commodityResult.getCommodity());
            // Appends without notifying; notifyDataSetChanged below runs for both accepted
            // branches.
            adapter.append(newCommodities);
            // When the current page equals total_page, the footer spinner goes; otherwise it shows
            // more is coming. The footer text is hidden either way.
            if (commodityResult.getPage().getCurrent_page() == commodityResult.getPage()
                .getTotal_page()) {
              loadingView.setVisibility(View.GONE);
              footerText.setVisibility(View.GONE);
            } else {
              loadingView.setVisibility(View.VISIBLE);
              footerText.setVisibility(View.GONE);
            }
          } else if (commodityResult.getPage().getCurrent_page() == 1) {
            // Replacing on page 1 is what makes pull-to-refresh discard the later pages already
            // shown.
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
            // Returns before lastResult is set, so onLoadMore keeps counting from the last page
            // that was shown.
            return;
          }

          //记录这一次获取的内容
          lastResult = commodityResult;

          //刷新适配器
          adapter.notifyDataSetChanged();
        }

        @Override
        public void onError(String error, int errcode) {
          // Leaves views alone and shows nothing when the base class's activity field is null.
          if (ProductListSupportFragment.this.activity == null) {
            return;
          }
          productListWrapper.setRefreshing(false);
          emptyRefreshLayout.setRefreshing(false);
          // Empty messages become a fixed text before the toast.
          error = TextUtils.isEmpty(error) ? "未知错误" : error;
          if (ProductListSupportFragment.this.activity != null) {
            Toast.makeText(ProductListSupportFragment.this.activity, error, Toast.LENGTH_SHORT).show();
          }
        }
      };

  @Override
      public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
      }

  /**
   * Pulling either refresh layout lands here and reloads page 1.
   */
  @Override public void onRefresh() {
    initScrollListener();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Inflated without attaching to the container; the views are found later in onActivityCreated
    // through getView().
    return inflater.inflate(R.layout.activity_productslist, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    fetchUserInfo();
    initTitleBar();
    listView = (ListView) getView().findViewById(R.id.products_list_view);
    productListWrapper =
        (NestedScrollSwipeRefreshLayout) getView().findViewById(R.id.product_list_wrapper);

    // Posted so the indicator is switched on after layout, showing while the first page loads.
    productListWrapper.post(new Runnable() {
      @Override
      public void run() {
        productListWrapper.setRefreshing(true);
      }
    });

    // The list wrapper and the empty view share this listener, so pulling either one refreshes.
    productListWrapper.setOnRefreshListener(this);
    productListWrapper.setColorScheme(R.color.linglong_vi_color);

    emptyRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefreshLayout_emptyView);
    emptyRefreshLayout.setOnRefreshListener(this);
    emptyRefreshLayout.setColorScheme(R.color.linglong_vi_color);
    // While the adapter is empty, the list shows this refresh layout in its place.
    listView.setEmptyView(emptyRefreshLayout);
    // The footer is inflated without a parent and added before setAdapter. Its spinner marks that
    // more pages remain.
    footerView = activity.getLayoutInflater().inflate(R.layout.footer_no_more_content, null);
    footerView.setBackgroundColor(Color.parseColor("#F2F2F2"));
    footerText = (TextView) footerView.findViewById(R.id.footer_text);
    loadingView = footerView.findViewById(R.id.loading);
    adapter = new SupportProductAdapter(activity);

    listView.addFooterView(footerView);
    listView.setAdapter(adapter);
    listView.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        //如果停止滑动
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
          if (scrolledToEnd) {
            onLoadMore();
          }
        }
      }

      // Footer included in the counts: 40 rows plus the footer make 41; with first 36 and 4
      // visible, 36+4=40 reaches 41-1, so the flag is set.
      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
          int totalItemCount) {
        //如果滑动到底了
        scrolledToEnd =
            (totalItemCount > 0 && (firstVisibleItem + visibleItemCount) >= (totalItemCount - 1));
      }
    });

    // Page 1 is requested only after the adapter and views exist, because the reply writes to
    // them.
    initScrollListener();
    fetchUserInfo();
  }

  private void fetchUserInfo() {
    UserApi.getMyInfo(userInfoCallback);
  }

  public void initScrollListener() {
    // Reads the salon id from the host activity's intent, defaulting to 0, and asks for page 1.
    String salonId = String.valueOf(activity.getIntent().getIntExtra("salonId", 0));
    requestProducts(salonId, String.valueOf(1));
  }

  private void requestProducts(String salonid, String page) {
    // Twenty items per page; replies go to productsCallback.
    ProductsListApi.getProductsList(salonid, page, String.valueOf(20), productsCallback);
  }

  /**
   * Sets up the back arrow, which pops this fragment, and a fixed coloured title.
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
  protected void onLoadMore() {
    if (lastResult != null) {
      Page page = lastResult.getPage();
      int currentPage = page.getCurrent_page();
      if (currentPage < page.getTotal_page()) {
        String salonId = String.valueOf(activity.getIntent().getIntExtra("salonId", 0));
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
        // A fully duplicated page (start >= end) yields an empty list.
        filteredCommodities = start < end ? newCommodities.subList(start, end) : new ArrayList<Commodity>();
        break;
      }
    }
    return filteredCommodities != null ? filteredCommodities : newCommodities;
  }

  /**
   * Uses the outer fragment's commodities and context fields, which its constructor sets.
   */
  class SupportProductAdapter extends BaseAdapter implements View.OnClickListener {

    public SupportProductAdapter(Context context) {
      super();
      ProductListSupportFragment.this.context = context;
      commodities = new ArrayList<Commodity>();
    }

    /**
     * The only adapter method that notifies the list itself.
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
     * Stores the given list object as the backing list, so later appends go into it. A null list
     * leaves the rows as they were. Returns the argument.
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
      // Position doubles as the row id.
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      //从convertView中获取其tag，如果没有则新建
      if (convertView == null) {
        // A new holder is made only for inflated rows; reused rows carry theirs as the tag.
        convertView = LayoutInflater.from(context).inflate(R.layout.productslist_item, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.productImage = (ImageView) convertView.findViewById(R.id.iv_productlist_image);
        holder.detailButton = (ImageView) convertView.findViewById(R.id.btn_detail_products);
        holder.currentPriceText = (TextView) convertView.findViewById(R.id.tv_big_money);
        holder.descriptionText = (TextView) convertView.findViewById(R.id.tv_description);
        holder.titleText = (TextView) convertView.findViewById(R.id.tv_productlist_name);
        holder.originalPriceText = (TextView) convertView.findViewById(R.id.tv_small_money);
        // Strike-through on the original price is applied once per inflated row, and reused rows
        // keep it.
        holder.originalPriceText.getPaint().setFlags(
            holder.originalPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.ll_item_product);

        convertView.setTag(holder);
      }

      ViewHolder holder = (ViewHolder) convertView.getTag();
      final Commodity commodity = commodities.get(position);
      // The image path is appended to the base URL with a fixed query suffix and loaded
      // center-cropped.
      com.bumptech.glide.Glide.with(context)
          .load(AppUtils.getImageBaseUrl() + commodity.getImg() + "?imageView2/2/w/750")
          .centerCrop()
          .into(holder.productImage);
      holder.titleText.setText(commodity.getTitle());
      holder.currentPriceText.setText(commodity.getPrice() + " 元");
      holder.currentPriceText.setTextColor(getResources().getColor(R.color.linglong_vi_color));
      holder.originalPriceText.setText(commodity.getOld_price() + " 元");
      holder.descriptionText.setText(commodity.getContent());

      // Rebound on every getView call so a reused row acts on its current item.
      holder.itemLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

          NBSEventTrace.onClickEvent(v);

          if (Account.hasValidAccount()) {
            BrowserFragment browserFragment = new BrowserFragment();
            // getString without a default returns null when the title is missing, so the fallback
            // "标题" is applied afterwards below.
            Bundle productBundle = ProductListSupportFragment.this.getArguments();
            Bundle bundle = new Bundle();
            if (productBundle != null) {
              String title = productBundle.getString("KEY_TITLE");
              bundle.putString("KEY_TITLE", title);
            }
            bundle.putString("signurl", commodity.getUrl());
            if (bundle.getString("KEY_TITLE") == null) {
              bundle.putString("KEY_TITLE", "标题");
            }
            browserFragment.setArguments(bundle);
            // postStartEvent takes a SupportFragment, so the browser fragment is cast to one.
            postStartEvent((me.yokeyword.fragmentation.SupportFragment) browserFragment);
          } else {
            // Without a valid account, the user is told to log in and a login screen request is
            // posted on EventBus.
            ToastUtils.showShort("你还没有登录哦");
            EventBus.getDefault().post(new FragmentStartRequest(new LoginActivity()));
          }
        }
      });
      return convertView;
    }

    /**
     * Holds one row's views so lookups happen only at inflation.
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

    /**
     * Only reports the click to the tracing agent; rows use the listeners set in getView.
     */
    @Override public void onClick(View v) {
      NBSEventTrace.onClickEvent(v);
    }
  }
}
