/*
 * Builds a tabbed ranking screen: two fixed tabs, weekly and overall, followed by the user labels
 * cached by the application. Each tab hosts a HotUserListFragment given that label's type and id.
 * initView fills the label list and sets up the toolbar and pager, while onLazyInitView attaches
 * the adapter later, so the list must be complete before the adapter first calls getCount. If the
 * application has no labels yet, the fragment shows a toast, asks the application to fetch them
 * and requests a pop.
 */
package com.veldefen.linglong.fragment;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.R;
import com.veldefen.linglong.model.Label;
import com.veldefen.linglong.utils.ToastUtils;
import com.veldefen.linglong.widget.MyTabLayout;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RecommendHotUserFragment extends BaseFragment {

    private static final String TAG = RecommendHotUserFragment.class.getSimpleName();
    /**
     * The two fixed tabs use negative ids, with types 1 and 2, and pass them to
     * HotUserListFragment in the label id slot.
     */
    public static final int LATELY_ID = -1;
    public static final int TOTAL_ID = -2;
    private ViewPager viewPager;
    private MyTabLayout tabLayout;
    private LabelPagerAdapter pagerAdapter;
    private List<Label> labels;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_recommend_hot_user_layout;
    }

    @Override
    protected void initView(View parentView) {
        super.initView(parentView);
        parentView.findViewById(R.id.special_head_wrapper).setVisibility(View.GONE);
        Toolbar toolbar = (Toolbar) parentView.findViewById(R.id.toolbar);
        // Inflated without a parent, so the view gets its layout params in addView, where it fills
        // the toolbar after the toolbar's old children are removed.
        View view = activity.getLayoutInflater().inflate(R.layout.titlebar_general, null);
        view.setBackgroundColor(Color.WHITE);
        toolbar.removeAllViews();
        toolbar.addView(view, new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.MATCH_PARENT));
        // Tab positions index straight into this list: 0 is weekly, 1 is overall, and 2 onward are
        // the user labels in the application's order.
        labels = new ArrayList<Label>();
        //添加最近一周和总榜标签
        Label label = new Label();
        label.setName("最近一周");
        label.setId(LATELY_ID);
        label.setType(1);
        labels = new ArrayList<>();
        Label label1 = new Label();
        label1.setName("总榜");
        label1.setId(TOTAL_ID);
        label1.setType(2);
        labels.add(label);
        labels.add(label1);
        //添加用户标签
        List<Label> userLabels = LinglongApplication.getInstance().getLabels();
        // Null means the application has no labels loaded. pop() is only requested here; the rest
        // of initView still runs, leaving a list with just the two fixed tabs.
        if (userLabels == null) {
            ToastUtils.showShort("网络不好请重试");
            LinglongApplication.getInstance().fetchLabels();
            pop();
        } else {
            labels.addAll(userLabels);
        }
        ((TextView) parentView.findViewById(R.id.msg_banner)).setVisibility(View.GONE);
        viewPager = (ViewPager) parentView.findViewById(R.id.pager);
        // Keeps up to ten pages on each side of the current one alive instead of rebuilding them
        // on swipe.
        viewPager.setOffscreenPageLimit(10);
        tabLayout = (MyTabLayout) parentView.findViewById(R.id.tabs);
        tabLayout.setTabMode(0);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            tabLayout.setBackgroundResource(R.drawable.title_seperator);
        }
        tabLayout.setTabTextColors(getResources().getColorStateList(R.color.tab_layout_text_bg));
        initTitleBar(toolbar);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                ((HotUserListFragment)pagerAdapter.getItem(position)).setRankParams(labels.get(position).getType(), labels.get(position).getId());

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * The adapter is attached here rather than in initView. setupWithViewPager then builds one tab
     * per page, titled by getPageTitle.
     */
    @Override
    protected void onLazyInitView(Bundle savedInstanceState) {
        super.onLazyInitView(savedInstanceState);
        pagerAdapter = new LabelPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    private void initTitleBar(Toolbar mToolbar) {
        TextView titleView = (TextView) mToolbar.findViewById(R.id.titlebar_title);
        titleView.setText("达人");
        titleView.setVisibility(View.VISIBLE);
        ImageView back = (ImageView) getView().findViewById(R.id.titlebar_left_img_btn);
        back.setImageResource(R.drawable.login_register_title_back);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                pop();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(activity);
        // Names this page for reporting while it is visible; onPause clears the name.
        LinglongApplication.getInstance().setPageName("达人标签页面");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(activity);
        LinglongApplication.getInstance().setPageName("");
    }

    /**
     * FragmentPagerAdapter calls getItem only when its FragmentManager has no fragment for a
     * position. Because getItemId returns the position, each position keeps reusing its own
     * fragment. instantiateItem records whichever fragment it returns in fragments, and
     * destroyItem removes it again.
     */
    public class LabelPagerAdapter extends FragmentPagerAdapter {

        public LabelPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        /**
         * Each call builds a new list fragment set from the label at that position; for example,
         * position 0 gives type 1 with id LATELY_ID.
         */
        @Override
        public Fragment getItem(int position) {
            HotUserListFragment fragment = new HotUserListFragment();
            fragment.setRankParams(labels.get(position).getType(), labels.get(position).getId());
            return fragment;
        }

        @Override
        public int getCount() {
            return labels.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Holds the fragments currently instantiated by the pager, keyed by position.
         */
        public HashMap<Integer, Fragment> fragments = new HashMap<>();

        @Override
        public CharSequence getPageTitle(int position) {
            return labels.get(position).getName();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            fragments.remove(position);
        }
    }
}
