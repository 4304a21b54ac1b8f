/*
 * Shows a pull-to-refresh list of past goods, each row holding a salon icon and one or two
 * commodity cards. initView sets up the refresh spinner and list and calls loadData, which fetches
 * the first page of 20; the callback replaces the shared commodities list and tells the adapter to
 * redraw. Tapping the salon icon opens the salon detail with a zoom animation that starts from
 * that icon. Tapping a commodity opens its URL in a browser fragment, but only after the login
 * check passes.
 */
package com.veldefen.linglong.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.CommodityApi;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.UmenApi;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.Commodity;
import com.veldefen.linglong.model.CommodityAndSalon;
import com.veldefen.linglong.model.PreviousResponse;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.ImageLoader;
import com.veldefen.linglong.utils.PrefsStore;
import com.veldefen.linglong.utils.ToastUtils;
import com.veldefen.linglong.utils.UserLogManager;
import com.veldefen.linglong.utils.ZoomAnimator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PreviousGoodsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private ZoomAnimator animControl;

    /**
     * Written only by responseCallback and read only by the adapter; both run on the callback and
     * UI paths shown, and the list is never replaced, only cleared and refilled.
     */
    private List<CommodityAndSalon> commodities = new ArrayList<>();

    private IResponseCallback<PreviousResponse> responseCallback = new IResponseCallback<PreviousResponse>() {
        @Override
        public void onSuccess(PreviousResponse previousResponse) {
            // The spinner is stopped on both success and error, so a failed refresh does not leave
            // it spinning.
            refreshLayout.setRefreshing(false);
            // Clearing before adding makes each load replace the list; since loadData always asks
            // for page 1, repeated refreshes do not duplicate rows.
            commodities.clear();
            commodities.addAll(previousResponse.getResults());
            // adapter is declared further down but is read only when the callback runs, by which
            // time the field is set.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onError(String message, int statusCode) {
            refreshLayout.setRefreshing(false);
            ToastUtils.showShort(message);
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_previous_all;
    }

    @Override
    protected void initView(View contentView) {
        super.initView(contentView);
        animControl = new ZoomAnimator(activity);

        TextView tv_title = (TextView) contentView.findViewById(R.id.tv_name);
        tv_title.setText("往期好货");
        contentView.findViewById(R.id.iv_back).setOnClickListener(this);
        refreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.list_wrapper);
        // Posted so the spinner is turned on after the layout has been laid out, which shows the
        // indicator for the first load started just below.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorScheme(R.color.linglong_vi_color);

        listView = (ListView) contentView.findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        // The first load starts right away; later loads come from pull-to-refresh through
        // onRefresh.
        loadData();
    }

    private void loadData() {
        // Always page 1 with page size 20; no later pages are requested anywhere here.
        CommodityApi.getPreviousCommodity(1, 20, responseCallback);
    }


    private BaseAdapter adapter = new BaseAdapter() {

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

            ViewHolder viewHolder = null;
            // Standard view-holder reuse: lookups run once per inflated row, and recycled rows
            // take their holder back from the tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = activity.getLayoutInflater().inflate(R.layout.item_previous_good, null);
                viewHolder.commodityPrice1 = (TextView) convertView.findViewById(R.id.tv_item_commodity_price1);
                viewHolder.commodityPrice2 = (TextView) convertView.findViewById(R.id.tv_item_commodity_price2);
                viewHolder.singlePrice = (TextView) convertView.findViewById(R.id.tv_previous_single_price);
                viewHolder.commodityTitle1 = (TextView) convertView.findViewById(R.id.tv_item_commodity_title1);
                viewHolder.singleTitle = (TextView) convertView.findViewById(R.id.tv_privious_single_title);
                viewHolder.commodityTitle2 = (TextView) convertView.findViewById(R.id.tv_item_commodity_title2);
                viewHolder.salonIcon = (ImageView) convertView.findViewById(R.id.iv_salon_icon);
                viewHolder.singleCommodityIcon = (ImageView) convertView.findViewById(R.id.iv_single_commodity_icon);
                viewHolder.commodityIcon1 = (ImageView) convertView.findViewById(R.id.iv_commodity_icon1);
                viewHolder.commodityIcon2 = (ImageView) convertView.findViewById(R.id.iv_commodity_icon2);
                viewHolder.twoCommodityView = convertView.findViewById(R.id.v_commodity_two_data);
                viewHolder.singleCommodityView = convertView.findViewById(R.id.rl_single_commodity_view);
                viewHolder.buyButton = convertView.findViewById(R.id.commodity_buy_btn);
                viewHolder.firstCard = convertView.findViewById(R.id.ll_first_card);
                viewHolder.secondCard = convertView.findViewById(R.id.ll_second_card);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final CommodityAndSalon item = commodities.get(position);
            // Listeners are set again on every bind because rows are recycled; otherwise a reused
            // row would open the item it showed before.
            viewHolder.salonIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    NBSEventTrace.onClickEvent(v);
                    openSalon((ImageView) v,item.getEcommerce().getSalon_id());
                }
            });
            List<Commodity> commodityList = item.getCommodity();
            ImageLoader.loadImage(activity,item.getEcommerce().getImg(),viewHolder.salonIcon);
            // One commodity uses the single-card layout; two or more use the two-card layout with
            // only the first two shown. With zero, neither branch runs, so the row keeps the
            // visibility and texts from its last bind.
            if (commodityList.size() == 1) {

                final Commodity commodity1 = commodityList.get(0);

                ImageLoader.loadImage(activity,commodity1.getYzimg(),viewHolder.singleCommodityIcon);
                viewHolder.singleCommodityView.setVisibility(View.VISIBLE);
                viewHolder.twoCommodityView.setVisibility(View.GONE);
                viewHolder.singleTitle.setText(commodity1.getTitle());
                // Price text is the price followed by " 元", e.g. 99 shows as "99 元".
                viewHolder.singlePrice.setText(commodity1.getPrice() + " 元");
                // The buy button and the whole single card open the same commodity URL.
                viewHolder.buyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NBSEventTrace.onClickEvent(v);
                        openWebPage(commodity1.getUrl());
                    }
                });
                viewHolder.singleCommodityView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NBSEventTrace.onClickEvent(v);
                        openWebPage(commodity1.getUrl());
                    }
                });
            } else if (commodityList.size() > 1) {
                final Commodity commodity1 = commodityList.get(0);
                viewHolder.singleCommodityView.setVisibility(View.GONE);
                viewHolder.twoCommodityView.setVisibility(View.VISIBLE);
                viewHolder.commodityTitle1.setText(commodity1.getTitle());
                viewHolder.commodityPrice1.setText(commodity1.getPrice() + " 元");
                ImageLoader.loadImage(activity,commodity1.getYzimg(),viewHolder.commodityIcon1);
                viewHolder.firstCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NBSEventTrace.onClickEvent(v);
                        openWebPage(commodity1.getUrl());
                    }
                });
                final Commodity commodity2 = commodityList.get(1);
                viewHolder.commodityTitle2.setText(commodity2.getTitle());
                viewHolder.commodityPrice2.setText(commodity2.getPrice() + " 元");
                ImageLoader.loadImage(activity,commodity2.getYzimg(),viewHolder.commodityIcon2);
                viewHolder.secondCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NBSEventTrace.onClickEvent(v);
                        openWebPage(commodity2.getUrl());
                    }
                });
            }
            return convertView;
        }
    };

    private class ViewHolder {
        public ImageView salonIcon;

        public ImageView commodityIcon1;
        public ImageView commodityIcon2;
        public ImageView singleCommodityIcon;

        public TextView commodityTitle1;
        public TextView commodityTitle2;
        public TextView commodityPrice1;
        public TextView singlePrice;
        public TextView commodityPrice2;
        public TextView singleTitle;

        public View twoCommodityView;
        public View singleCommodityView;
        public View buyButton;
        public View firstCard;
        public View secondCard;
    }



    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        switch (v.getId()) {
            case R.id.iv_back:
                pop();
                break;
        }
    }


    @Override
    public void onRefresh() {
        loadData();
    }

    private void openSalon(final ImageView icon, int salonId) {

        animControl.bindHost(new ZoomAnimator.Host() {
            @Override
            public ImageView getView() {
                return icon;
            }
        });
        // Captures the icon's current position before navigating, because the animator is handed
        // to the salon detail through its arguments.
        animControl.captureViews();
        HashMap<String, String> info = new HashMap<>();
        info.put("salon_id", String.valueOf(salonId));
        UserLogManager.getInstance().recordWithView("salon_view", info, LinglongApplication.getInstance().getPageName());
        if (!Account.hasValidAccount()) {
            // The analytics id comes from the "uuid" preference when not logged in and from
            // "duiuuid" when logged in; the event and salon id are the same in both cases.
            UmenApi.getUmenBuriedPointInfo(PrefsStore.getString(LinglongApplication.getInstance(), "uuid", ""), "LSAMAHotViewController", "GotoSalonEvent", String.valueOf(salonId), "0");//未登录状态
        } else {
            UmenApi.getUmenBuriedPointInfo(PrefsStore.getString(LinglongApplication.getInstance(), "duiuuid", ""), "LSAMAHotViewController", "GotoSalonEvent", String.valueOf(salonId), "0");//登录状态
        }
        com.umeng.analytics.MobclickAgent.onEvent(activity, "GotoSalonEvent");
        SalonDetailFragment f = new SalonDetailFragment();
        Bundle b = new Bundle();
        b.putInt("extra_salon_id", salonId);
        // Passed as Serializable, so the detail fragment gets the animator bound to the tapped
        // icon.
        b.putSerializable("EXTRA_SALON_ANIM_CONTROL", animControl);
        f.setArguments(b);

        navigateTo(f);
    }

    private void openWebPage(String url) {
        // Navigation happens only when checkLogin returns true; otherwise the tap has no further
        // effect here.
        if (AppUtils.checkLogin(activity)) {
            BrowserFragment f = new BrowserFragment();
            Bundle b = new Bundle();
            // The commodity URL is passed under the "signurl" key for the browser fragment to
            // load.
            b.putString("signurl", url);
            f.setArguments(b);
            navigateTo(f);
        }
    }
}
