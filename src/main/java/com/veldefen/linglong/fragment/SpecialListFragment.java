/*
 * Shows a pull-to-refresh, paged list of specials for the label id passed in the fragment
 * arguments. initView builds the list, a footer with a loading indicator and an end text, and an
 * empty view that is itself a SwipeRefreshLayout, and then requests page 1. Every request goes
 * through requestPage with pageCallback. Each successful page reaches handleSpecialPage, which
 * replaces the rows for page 1, appends the page right after the stored one, drops any other page,
 * and keeps the accepted page in specialsPage. loadMore reads specialsPage to choose the next page
 * number and is reached by scrolling to the end or tapping the footer.
 */
package com.veldefen.linglong.fragment;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veldefen.linglong.LinglongConstants;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.SpecialApi;
import com.veldefen.linglong.event.FragmentStartRequest;
import com.veldefen.linglong.model.Comment;
import com.veldefen.linglong.model.Page;
import com.veldefen.linglong.model.Special;
import com.veldefen.linglong.model.SpecialByPage;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.StringUtils;
import com.veldefen.linglong.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import com.veldefen.linglong.utils.AppUtils2;

public class SpecialListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

    private static final String TAG = SpecialListFragment.class.getSimpleName();

    /**
     * Argument keys: the label id as an int, a title prefix for the title bar, and a flag for
     * opening from a label detail, which is passed on to SpecialApi with every request.
     */
    public static final String EXTRA_LABEL_ID = "EXTRA_LABEL_ID";
    public static final String EXTRA_TITLE = "EXTRA_TITLE";
    public static final String IS_FROM_LABEL_DETAIL="IS_FROM_LABEL_DETAIL";

    /**
     * Set from EXTRA_LABEL_ID in initView; Bundle.getInt gives 0 when the key is absent, so the -1
     * start value does not survive initView.
     */
    private int labelId=-1;
    private boolean fromLabelDetail;
    /**
     * refreshLayout wraps the list and emptyRefreshLayout is the list's empty view; both call
     * onRefresh, and both spinners are stopped on every response and every error.
     */
    private SwipeRefreshLayout refreshLayout, emptyRefreshLayout;
    private ListView listView;
    /**
     * Set by onScroll and read when scrolling stops, to decide whether to load the next page.
     */
    private boolean atListEnd;
    private SpecialListAdapter adapter;
    /**
     * Last page accepted by handleSpecialPage; it is null until the first page arrives, and while
     * it is null loadMore does nothing.
     */
    private SpecialByPage specialsPage;
    /**
     * footerText and loadingView live in the list footer: loadingView shows while a next page is
     * requested, and footerText shows only after the last page has been appended.
     */
    private TextView footerText;
    private View loadingView;

    private IResponseCallback<SpecialByPage> pageCallback = new IResponseCallback<SpecialByPage>() {
        @Override
        public void onSuccess(SpecialByPage response) {
            handleSpecialPage(response);
        }

        @Override
        public void onError(String errMsg, int errCode) {
            // Clears both spinners and the footer loading indicator; specialsPage is left as it
            // was, so the next loadMore asks for the same page again.
            refreshLayout.setRefreshing(false);
            emptyRefreshLayout.setRefreshing(false);
            loadingView.setVisibility(View.GONE);
            if (TextUtils.isEmpty(errMsg)) {
                errMsg = "未知错误";
            }
            ToastUtils.showShort(errMsg);
        }
    };

    /**
     * Example: with specialsPage at page 2, a page-3 response is appended, a page-1 response from
     * a refresh replaces all rows, and a second page-2 response, such as one from a repeated
     * loadMore, is dropped before specialsPage or the adapter change. Before any page is stored
     * the current page counts as 1, so the first page-1 response takes the replace branch.
     */
    public void handleSpecialPage(SpecialByPage specialByPage) {
        refreshLayout.setRefreshing(false);
        emptyRefreshLayout.setRefreshing(false);
        Page currentPage = specialsPage == null ? null : specialsPage.getPage();
        int currentPageNum = currentPage == null ? 1 : currentPage.getCurrent_page();
        int loadMorePageNum = currentPageNum + 1;
        if (loadMorePageNum == specialByPage.getPage().getCurrent_page()) {
            adapter.addSpecials(specialByPage.getSpecials());
            // The end text is shown only when the appended page is the last one, e.g. page 5 of 5.
            if (specialByPage.getPage().getCurrent_page() == specialByPage.getPage().getTotal_page()) {
                loadingView.setVisibility(View.GONE);
                footerText.setVisibility(View.VISIBLE);
            } else {
                loadingView.setVisibility(View.GONE);
                footerText.setVisibility(View.GONE);
            }
        } else if (specialByPage.getPage().getCurrent_page() == 1) {
            // A first page hides both footer parts, whether or not it is also the last page.
            adapter.setSpecials(specialByPage.getSpecials());
            if (specialByPage.getPage().getCurrent_page() == specialByPage.getPage().getTotal_page()) {
                loadingView.setVisibility(View.GONE);
                footerText.setVisibility(View.GONE);
            } else {
                loadingView.setVisibility(View.GONE);
                footerText.setVisibility(View.GONE);
            }
        } else {
            return;
        }
        specialsPage = specialByPage;
        adapter.notifyDataSetChanged();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_comment_list;
    }

    @Override
    protected void initView(View rootView) {
        super.initView(rootView);
        Bundle bundle = getArguments();
        labelId = bundle.getInt(EXTRA_LABEL_ID);
        fromLabelDetail=bundle.getBoolean(IS_FROM_LABEL_DETAIL);
        initTitleBar();
        rootView.findViewById(R.id.btn_add_comment).setVisibility(View.GONE);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.comment_list_wrapper);
        // Turned on through post so that it takes effect once the layout is attached;
        // handleSpecialPage or onError turns it off again.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorScheme(R.color.linglong_vi_color);
        emptyRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout_emptyView);
        emptyRefreshLayout.setOnRefreshListener(this);
        emptyRefreshLayout.setColorScheme(R.color.linglong_vi_color);

        listView = (ListView) rootView.findViewById(R.id.comment_list);
        // A transparent divider 4 dp high leaves a gap between rows.
        listView.setDivider(new ColorDrawable(0));
        listView.setDividerHeight(AppUtils2.dpToPx(activity, 4.0F));
        adapter = new SpecialListAdapter(activity);
        // The empty view is the second SwipeRefreshLayout, so pull-to-refresh still works while
        // the list has no rows.
        listView.setEmptyView(emptyRefreshLayout);
        View footer = activity.getLayoutInflater().inflate(R.layout.footer_no_more_content, null);
        footerText = (TextView) footer.findViewById(R.id.footer_text);
        loadingView = footer.findViewById(R.id.loading);
        // The footer is added before setAdapter, which ListView requires before API 19.
        listView.addFooterView(footer);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loading waits until scrolling stops, so one fling past the end asks for one page
                // rather than one page per scroll event.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (atListEnd) {
                        loadMore();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // totalItemCount includes the footer row. With 20 specials plus the footer (21), a
                // first visible position of 12 and 8 visible rows give 20 >= 20, so the end is
                // marked as soon as the last special is on screen.
                atListEnd = totalItemCount > 0 && (firstVisibleItem + visibleItemCount >= totalItemCount - 1);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the footer row, whose root has the footer_wrapper id, reacts here; the rows
                // open their detail through the wrapper click in the adapter.
                if (view.getId() == R.id.footer_wrapper) {
                    loadMore();
                }
            }
        });
        requestPage("1");
    }

    /**
     * Reads its views through getView(), so it needs the fragment's root view to be set by the
     * time initView calls it.
     */
    private void initTitleBar() {
        ImageView imageView = (ImageView) getView().findViewById(R.id.titlebar_left_img_btn);
        imageView.setImageResource(R.drawable.login_register_title_back);
        imageView.setVisibility(View.VISIBLE);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop();
            }
        });
        TextView title = (TextView) getView().findViewById(R.id.titlebar_title);
        Bundle arguments = getArguments();
        String string = arguments.getString(EXTRA_TITLE);
        // A blank or missing title leaves only the fixed suffix.
        if (StringUtils.isBlank(string)){
            string="";
        }
        title.setText(string+"专题列表");
        title.setVisibility(View.VISIBLE);
    }

    @Override
    protected void loadMore() {
        // Nothing to page from until a first page has been stored.
        if (specialsPage == null) {
            return;
        }
        int currentPage = specialsPage.getPage().getCurrent_page();
        // Example: at page 2 of 5 this requests "3"; at page 5 of 5 nothing is requested and the
        // loading indicator stays hidden.
        if (currentPage < specialsPage.getPage().getTotal_page()) {
            loadingView.setVisibility(View.VISIBLE);
            requestPage(String.valueOf(currentPage + 1));
        }
    }


    private void requestPage(String page) {
        // Twenty items per page, filtered by labelId; the page number, size and label id are all
        // sent as strings.
        SpecialApi.getSpecialsByPage(page, "20", String.valueOf(labelId), pageCallback, fromLabelDetail);
    }


    @Override
    public void onRefresh() {
        // A refresh always asks for page 1, and handleSpecialPage uses that page to replace the
        // rows.
        requestPage("1");
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPageStart here and onPageEnd in onPause use the same page name so that Umeng can pair
        // them.
        com.umeng.analytics.MobclickAgent.onPageStart("专题列表");
        com.umeng.analytics.MobclickAgent.onResume(activity);
    }

    @Override
    public void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPageEnd("专题列表");
        com.umeng.analytics.MobclickAgent.onPause(activity);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Special special = (Special) parent.getAdapter().getItem(position);
        TopicDetailFragment topicDetailFragment = new TopicDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString("KEY_URL", LinglongConstants.SPECIAL_TOPIC_DETAIL + "specialid=" + special.getId());
        bundle.putString("extra_title", "专题");
        topicDetailFragment.setArguments(bundle);
        EventBus.getDefault().post(new FragmentStartRequest(topicDetailFragment));
    }

    /**
     * Holds the specials shown in the list; each row keeps its view holder in the row view's tag.
     */
    private class SpecialListAdapter extends BaseAdapter {
        private List<Special> specials;
        private Context context;
        private Comment comment;
        private int selectedPosition = -1;


        public SpecialListAdapter(Context context) {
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
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated only when no recycled view is given; the holder and the
            // wrapper click listener are set up once here.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.special_list_item, parent, false);
                SpecialListViewHolder holder = new SpecialListViewHolder();
                holder.backgroundImage = (ImageView) convertView.findViewById(R.id.special_bg_img);
                holder.titleView = (TextView) convertView.findViewById(R.id.special_title);
                holder.countView = (TextView) convertView.findViewById(R.id.special_count);
                holder.wrapper = convertView.findViewById(R.id.wrapper);
                // The listener reads the Special from the wrapper's tag rather than a captured
                // one, because the tag is reset on every bind and the row may be recycled for
                // another item.
                holder.wrapper.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Special special= (Special) v.getTag();
                        TopicDetailFragment topicDetailFragment = new TopicDetailFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("KEY_URL", LinglongConstants.SPECIAL_TOPIC_DETAIL + "specialid=" + special.getId());
                        bundle.putString("extra_title","专题");
                        topicDetailFragment.setArguments(bundle);
                        EventBus.getDefault().post(new FragmentStartRequest(topicDetailFragment));
                    }
                });
                convertView.setTag(holder);
            }
            SpecialListViewHolder holder = (SpecialListViewHolder) convertView.getTag();
            Special special = specials.get(position);
            holder.titleView.setText(special.getTitle());
            String img = special.getImg();
            // A non-empty image name is appended to the image base URL, followed by the fixed
            // imageView2 query suffix, and is loaded center-cropped.
            if (!TextUtils.isEmpty(img)) {
                com.bumptech.glide.Glide.with(context).load(AppUtils.getImageBaseUrl() + img + "?imageView2/2/w/750").centerCrop().into(holder.backgroundImage);
            } else {
                // Without an image, any pending Glide load into this recycled view is cancelled
                // and the old picture is removed, so the row cannot show another special's image.
                com.bumptech.glide.Glide.clear(holder.backgroundImage);
                holder.backgroundImage.setImageDrawable(null);
            }
            // Counts above 99 show "N"; e.g. 100 gives "N" and 99 gives "99".
            holder.countView.setText(special.getSaloncount()>99?"N":String.valueOf(special.getSaloncount()));

            // Updated on each bind so that the wrapper click opens the special now shown in this
            // row.
            holder.wrapper.setTag(special);
            return convertView;
        }

        /**
         * Keeps the passed list itself rather than a copy, so later addSpecials calls append to
         * that list; null leaves the current rows.
         */
        public void setSpecials(List<Special> specials) {
            if (specials != null) {
                this.specials = specials;
            }
        }

        /**
         * Appends in place and ignores null; the caller must call notifyDataSetChanged, which
         * handleSpecialPage does.
         */
        public void addSpecials(List<Special> specials) {
            if (specials != null) {
                this.specials.addAll(specials);
            }
        }

        class SpecialListViewHolder {
            ImageView backgroundImage;
            TextView titleView;
            TextView countView;
            View wrapper;
        }

    }


}
