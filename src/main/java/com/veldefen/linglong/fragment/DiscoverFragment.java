/*
 * Builds the discover screen: a pull-to-refresh list whose header holds a swipeable topics view, a
 * pager of specials, shortcut entries and an avatar, with hot labels as the list rows. initViews
 * wires the views and starts loading at once. initScrollListener fires three independent requests
 * (specials, hot labels, first user avatar), whose callbacks fill the pager adapter, the list
 * adapter and the avatar. A pull to refresh repeats those requests and also reloads the topics
 * view. Taps on header entries and pager pages open other fragments, either through postStartEvent
 * or by posting a FragmentStartRequest on the default EventBus.
 */
package com.veldefen.linglong.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.LinglongConstants;
import com.veldefen.linglong.R;
import com.veldefen.linglong.adapter.HotLabelAdapter;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.SpecialApi;
import com.veldefen.linglong.api.UserApi;
import com.veldefen.linglong.component.DiscoverTopicsMain;
import com.veldefen.linglong.event.FragmentStartRequest;
import com.veldefen.linglong.model.HotLabelResponse;
import com.veldefen.linglong.model.Special;
import com.veldefen.linglong.model.SpecialByPage;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.ImageLoader;
import com.veldefen.linglong.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class DiscoverFragment extends BaseFragment2 implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener{

    private ListView listView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Created by the first hot-label response and null until then; handleLabels uses the null
     * check to choose between attaching a new adapter and updating the existing one.
     */
    private HotLabelAdapter labelAdapter;
    /**
     * Same lazy pattern as labelAdapter, for the specials pager; null until the first specials
     * response.
     */
    private TopicsPagerAdapter topicsAdapter;
    private DiscoverTopicsMain topicsView;
    private ViewPager topicsPager;
    private ImageView masterAvatar;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_discover;
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);

        //顶部搜索栏
        TextView tvDescript = (TextView) view.findViewById(R.id.tv_search_descript);
        View searchBar = view.findViewById(R.id.search_bar);
        tvDescript.setText("搜索话题、达人");
        searchBar.setOnClickListener(this);
        //下面内容
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.list_wrapper);
        // Posted rather than called directly so the spinner is switched on after the layout pass.
        // It stays on until specialsCallback answers, because the labels and avatar callbacks
        // never clear it.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorScheme(R.color.linglong_vi_color);
        listView = (ListView) view.findViewById(R.id.list_view);

        // The header is added to the list here, before any adapter exists, which ListView requires
        // on older platform versions; the adapter only arrives later from handleLabels.
        FrameLayout header = new FrameLayout(activity);
        // Inflated with no parent, so the root layout params in header_discover are not applied;
        // the FrameLayout gives the child its default params when it is added.
        View childView = activity.getLayoutInflater().inflate(R.layout.header_discover, null);
        topicsView = (DiscoverTopicsMain) childView.findViewById(R.id.dtm_layout);
        // While a finger moves over the topics view, pull-to-refresh is turned off so a sideways
        // drag is not read as a pull; UP or CANCEL turns it back on. Returning false leaves the
        // event for the view's own handling.
        topicsView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                NBSEventTrace.onTouchEvent(v,event);
                switch (event.getAction()){
                    case MotionEvent.ACTION_MOVE:
                        refreshLayout.setEnabled(false);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        refreshLayout.setEnabled(true);
                }
                return false;
            }
        });
        topicsPager = (ViewPager) childView.findViewById(R.id.vp_topics);
        // Same gesture guard for the specials pager, so paging horizontally does not start a
        // refresh.
        topicsPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                NBSEventTrace.onTouchEvent(v,event);
                switch (event.getAction()){
                    case MotionEvent.ACTION_MOVE:
                        refreshLayout.setEnabled(false);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        refreshLayout.setEnabled(true);
                }
                return false;
            }
        });
        //专题-查看更多
        childView.findViewById(R.id.show_specials_view).setOnClickListener(this);
        //达人排行榜
        childView.findViewById(R.id.master_rank).setOnClickListener(this);
        // All header entries and the search bar share this fragment as click listener, and onClick
        // tells them apart by view id.
        childView.findViewById(R.id.latest_salon).setOnClickListener(this);
        childView.findViewById(R.id.below_salon).setOnClickListener(this);
        masterAvatar = (ImageView) childView.findViewById(R.id.iv_left_icon);

        header.addView(childView);

        listView.addHeaderView(header);
        // Starts the first load; onRefresh runs the same method again on every pull.
        initScrollListener();
    }

    @Override
    protected ListView getListView() {
        return listView;
    }

    //加载专题、热门标签和达人头像
    private void initScrollListener() {
        //专题
        SpecialApi.getSpecialsByPage("" + 1, "20", "0", specialsCallback, true);
        //热门标签
        SpecialApi.getHotLabels(labelsCallback);
        // The three requests are sent together and may finish in any order. Each callback touches
        // only its own view, so their order does not matter. Only the specials answer ends the
        // refresh spinner.
        UserApi.getFirstUserHead(new IResponseCallback<String>() {
            @Override
            public void onSuccess(String data) {
                showAvatar(data);
            }

            @Override
            public void onError(String message, int code) {
                // A failed avatar request is only logged, and the image view keeps whatever it
                // already shows.
                AppUtils.logDebug(tag,message);
            }

            public void showAvatar(String url){
                // Loads the returned url into the header avatar, with the default rank head
                // drawable as placeholder.
                ImageLoader.loadThumbnailWithPlaceholder(activity, url, masterAvatar, R.drawable.master_rank_head_deauft);
            }
        });
    }

    /**
     * Applies hot-label responses to the list. The first success builds the adapter and attaches
     * it below the header that is already added; later successes swap the labels and notify.
     * Errors show the message as a toast and leave the refresh spinner as it is.
     */
    private IResponseCallback<HotLabelResponse> labelsCallback = new IResponseCallback<HotLabelResponse>() {
        @Override
        public void onSuccess(HotLabelResponse labelResponse) {
            handleLabels(labelResponse);
        }

        @Override
        public void onError(String message, int code) {
            ToastUtils.showShort(message);
        }

        public void handleLabels(HotLabelResponse labelResponse) {
            if (labelAdapter == null) {
                labelAdapter = new HotLabelAdapter(activity);
                labelAdapter.setLabels(labelResponse.getLabels());
                listView.setAdapter(labelAdapter);
            } else {
                labelAdapter.setLabels(labelResponse.getLabels());
                labelAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Applies specials responses to the header pager. It is the only callback that stops the
     * refresh spinner, on both success and error. An empty error message is replaced by a fixed
     * fallback text in the toast.
     */
    private IResponseCallback<SpecialByPage> specialsCallback = new IResponseCallback<SpecialByPage>() {
        @Override
        public void onSuccess(SpecialByPage data) {
            handleSpecials(data);
        }

        @Override
        public void onError(String message, int code) {
            refreshLayout.setRefreshing(false);
            ToastUtils.showShort(TextUtils.isEmpty(message) ? "未知错误" : message);
        }

        public void handleSpecials(SpecialByPage specialByPage) {
            refreshLayout.setRefreshing(false);
            // setSpecials ignores a null list, so a response without specials keeps the pages
            // already shown.
            if (topicsAdapter == null) {
                topicsAdapter = new TopicsPagerAdapter(activity);
                topicsAdapter.setSpecials(specialByPage.getSpecials());
                topicsPager.setAdapter(topicsAdapter);
            } else {
                topicsAdapter.setSpecials(specialByPage.getSpecials());
                //不关心是否真的有新的topic数据,直接通知更改
                topicsAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onRefresh() {
        // Repeats the first load and also asks the topics view to reload its own content, which
        // initViews does not do.
        initScrollListener();
        topicsView.loadTopics();
    }

    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        // An id not listed here falls through and does nothing.
        switch (v.getId()){
            case R.id.search_bar:
                openSearch();
                break;
            case R.id.master_rank:
                openMasterRank();
                break;
            case R.id.latest_salon:
                openLatestSalon();
                break;
            case R.id.below_salon:
                openBelowSalon();
                break;
            case R.id.show_specials_view:
                openSpecialsView();
                break;
        }
    }

    private void openSearch(){
        // Each open method builds a new target fragment on every tap and hands it to
        // postStartEvent.
        postStartEvent(new SearchFragment());
    }

    private void openBelowSalon(){
        postStartEvent(new ActivityListFragment());
    }

    private void openSpecialsView(){
        postStartEvent(new SpecialsFragment());
    }

    private void openLatestSalon(){
        postStartEvent(new LatestSalonFragment());
    }

    private void openMasterRank(){
        postStartEvent(new GreatUserFragment());
    }

    //////////////////////////////
    // inner adapter
    //////////////////////////////

    private class TopicsPagerAdapter extends PagerAdapter {

        private Context context;
        /**
         * Holds whatever list setSpecials last received, without copying it. It starts empty, so
         * getCount is 0 until the first response.
         */
        private List<Special> specials;

        public TopicsPagerAdapter(Context context) {
            this.context = context;
            specials = new ArrayList<>();
        }

        @Override
        public int getCount() {
            return specials.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key object, so an identity
            // comparison is enough.
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages are rebuilt on every notifyDataSetChanged so they show the current list.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container,final int position) {
            // Inflated without a parent; it is added to the container below with MATCH_PARENT in
            // both directions.
            View specialRoot = LayoutInflater.from(context).inflate(R.layout.item_discover_layout, null, false);
            ImageView bgImg = (ImageView) specialRoot.findViewById(R.id.special_bg_img);
            TextView title = (TextView) specialRoot.findViewById(R.id.special_title);
            TextView saloncount = (TextView) specialRoot.findViewById(R.id.special_count);
            View wrapper = specialRoot.findViewById(R.id.wrapper);

            // The listener reads its Special from the view tag, which is set further down before
            // the page is returned, so the tag is always in place before a click. The detail URL
            // is SPECIAL_TOPIC_DETAIL with "specialid=" and the id appended; for example, id 42
            // gives SPECIAL_TOPIC_DETAIL + "specialid=42".
            wrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTrace.onClickEvent(v);
                    Special item = (Special) v.getTag();
                    TopicDetailFragment fragment = new TopicDetailFragment();
                    Bundle extras = new Bundle();
                    String url = LinglongConstants.SPECIAL_TOPIC_DETAIL + "specialid=" + item.getId();
                    extras.putString("KEY_URL", url);
                    extras.putString("extra_title", "专题");
                    fragment.setArguments(extras);
                    // This detail page is started by posting a FragmentStartRequest on the default
                    // EventBus, not through postStartEvent.
                    EventBus.getDefault().post(new FragmentStartRequest(fragment));
                }
            });

            Special item = specials.get(position);
            title.setText(item.getTitle());
            String imgUrl = item.getImg();
            // An empty image path skips loading and leaves bgImg with its layout default.
            // Otherwise the path is joined to the image base URL, followed by a fixed query
            // suffix.
            if (!TextUtils.isEmpty(imgUrl)) {
                Glide.with(context).load(AppUtils.getImageBaseUrl() + imgUrl + "?imageView2/2/w/750").centerCrop().into(bgImg);
            }
            // Counts above 99 show as "N": a count of 100 shows "N", while 99 shows "99".
            saloncount.setText(item.getSaloncount() > 99 ? "N" : String.valueOf(item.getSaloncount()));

            wrapper.setTag(item);
            container.addView(specialRoot,new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT, ViewGroup.MarginLayoutParams.MATCH_PARENT));
            return specialRoot;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view that instantiateItem added. Because getItemPosition returns
            // POSITION_NONE, every page passes through here on each data change.
            container.removeView((View) object);
        }

        /**
         * A null list is ignored and the old list is kept.
         */
        public void setSpecials(List<Special> specials) {
            if (specials != null) {
                this.specials = specials;
            }
        }

        /**
         * Appends into the current list object, which after setSpecials is the caller's own list.
         */
        public void addSpecials(List<Special> items) {
            if (items != null) {
                specials.addAll(items);
            }
        }

    }

}
