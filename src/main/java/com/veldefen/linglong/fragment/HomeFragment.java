/*
 * Hosts the home screen. A custom toolbar holds create-salon and search buttons, and a tabbed
 * ViewPager sits below it. The tab list is built once: a fixed first tab titled by login state,
 * then labels read from JSON in preferences. The adapter creates one salon list fragment per tab,
 * and the fragments map records the instance shown at each position. onPageSelected and
 * onRefreshEvent read that map. A local broadcast receiver and an EventBus subscription are
 * registered in initViews and released in onDestroy.
 */
package com.veldefen.linglong.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.UmenApi;
import com.veldefen.linglong.app.MainActivity;
import com.veldefen.linglong.event.UnusedEvent;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.MainLabel;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.AppUtils2;
import com.veldefen.linglong.utils.PrefsStore;
import com.veldefen.linglong.utils.UserLogManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import com.veldefen.linglong.utils.StringUtils;

public class HomeFragment extends BaseFragment2 implements ViewPager.OnPageChangeListener {
    private final static String TAG = HomeFragment.class.getSimpleName();

    /**
     * The first tab is always the fixed salon tab. Stored labels start at index 1.
     */
    public static final int TAB_INVOLVED_SALON = 0;
    private List<MainLabel> labels = new ArrayList<>();
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private HomeFragment.HomePagerAdapter pagerAdapter;

    /**
     * Maps each tab position to its fragment, so selection and refresh can reach the live page.
     */
    private HashMap<Integer, BaseFragment2> fragments = new HashMap<>();
    /**
     * Registered for three actions in initViews. ACTION_ACCOUNT_CHANGED is delivered but matches
     * neither check here, so it leaves the pager unchanged.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 新建沙龙或新增关注后切回第一个标签
            if ("ACTION_NEW_SALON_PUBLISH".equals(intent.getAction()) ||
                    "ACTION_NEW_FOLLOWING".equals(intent.getAction())) {
                // Jumps without animation, and only when another tab is showing.
                if (viewPager.getCurrentItem() != TAB_INVOLVED_SALON) {
                    viewPager.setCurrentItem(TAB_INVOLVED_SALON, false);
                }
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home_layout;
    }

    @Override
    protected void initViews(View contentView) {
        super.initViews(contentView);
        // Paired with the unregister call in onDestroy. It lets onRefreshEvent receive events.
        EventBus.getDefault().register(this);
        Toolbar toolbar = (Toolbar) contentView.findViewById(R.id.toolbar);
        View toolbarView = activity.getLayoutInflater().inflate(R.layout.titlebar_home, null);
        toolbarView.findViewById(R.id.creat_salon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                // Opens the create screen only when checkLogin passes.
                if (AppUtils.checkLogin(activity)) {
                    SalonCreateFragment fragment = new SalonCreateFragment();
                    startFragment(fragment);
                }
            }
        });

        toolbarView.findViewById(R.id.ll_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);

                // Falls back to an empty string when no id has been stored.
                String userUUID = PrefsStore.getString(LinglongApplication.getInstance(), "duiuuid", "");
                UmenApi.getUmenBuriedPointInfo(userUUID, "LSAMAViewController", "GoToSearchPage",
                        String.valueOf(v.getId()), "0");

                SearchFragment fragment = new SearchFragment();
                startFragment(fragment);
                UserLogManager.getInstance().record("search_click", null);
            }
        });

        // Clears the toolbar so it holds only the inflated title bar.
        toolbar.removeAllViews();
        toolbar.addView(toolbarView, new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ((AppCompatActivity) activity).setSupportActionBar(toolbar);

        viewPager = (ViewPager) contentView.findViewById(R.id.pager);
        viewPager.setOnPageChangeListener(this);
        // Must run before the adapter is attached, because getCount, getPageTitle and the
        // offscreen limit all read labels.
        initScrollListener();
        pagerAdapter = new HomePagerAdapter(getChildFragmentManager());

        tabLayout = (TabLayout) contentView.findViewById(R.id.tabs);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            tabLayout.setBackgroundResource(R.drawable.title_seperator);
        }
        tabLayout.setTabTextColors(getResources().getColorStateList(R.color.tab_layout_text_bg));
        tabLayout.setVisibility(View.VISIBLE);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        viewPager.setAdapter(pagerAdapter);
        // Keeps every tab alive. For example, the fixed tab plus 5 stored labels gives a limit of
        // 6, so no page is destroyed while swiping.
        viewPager.setOffscreenPageLimit(labels.size());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setBackgroundColor(Color.WHITE);
        }

        // TabLayout builds one tab per page, with titles from getPageTitle.
        setupTabs();


        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(LinglongApplication.getInstance());
        broadcastManager.registerReceiver(refreshReceiver, new IntentFilter("ACTION_ACCOUNT_CHANGED"));
        broadcastManager.registerReceiver(refreshReceiver, new IntentFilter("ACTION_NEW_SALON_PUBLISH"));
        broadcastManager.registerReceiver(refreshReceiver, new IntentFilter("ACTION_NEW_FOLLOWING"));
    }

    /**
     * Builds labels. If the preference is blank, only the fixed first tab exists.
     */
    private void initScrollListener() {
        {
            MainLabel involveSalon = new MainLabel();
            if (Account.hasValidAccount()) {
                involveSalon.name = "关注";
            } else {
                involveSalon.name = "推荐";
            }
            labels.add(TAB_INVOLVED_SALON, involveSalon);
        }
        String jsonInfo = PrefsStore.getString("KEY_LABELS_MAIN", "");
        if (!StringUtils.isBlank(jsonInfo)) {
            Gson gson = new Gson();
            List<MainLabel> allLabels = gson.fromJson(jsonInfo, new TypeToken<List<MainLabel>>() {
            }.getType());
            labels.addAll(allLabels);
        }
    }

    private void setupTabs() {
        tabLayout.setupWithViewPager(viewPager);
    }

    private class HomePagerAdapter extends FragmentPagerAdapter {

        public HomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter may reuse a fragment already added to the manager without calling
         * getItem. Recording it here keeps the map pointing at the attached instance.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            fragments.put(position, (BaseFragment2) item);
            return item;
        }

        /**
         * Each call builds a new instance. instantiateItem stores the instance the pager actually
         * attaches in fragments, and that is the one onRefreshEvent reloads.
         */
        @Override
        public Fragment getItem(int position) {
            BaseFragment2 fragment = null;
            if (position == TAB_INVOLVED_SALON) {
                fragment = new HotSalonFragment();
            } else {
                fragment = new HotSalonFragment2();
                Bundle bundle = new Bundle();
                // Each stored label's id tells HotSalonFragment2 which salons to list.
                bundle.putInt("salon_label", labels.get(position).id);
                fragment.setArguments(bundle);
            }

            // Keeps the first entry for a position. instantiateItem overwrites it with the
            // attached instance.
            if (!fragments.containsKey(position)) {
                fragments.put(position, fragment);
            }

            return fragment;
        }
        @Override
        public long getItemId(int position) {
            // The position serves as the id, which FragmentPagerAdapter uses to tag and find the
            // fragment again.
            return position;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return labels.get(position).name;
        }

        @Override
        public int getCount() {
            return labels.size();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Tab 0's page name joins its title without the underscore that other tabs use.
            int current = viewPager.getCurrentItem();
            if(current != 0) {
                String pageName = "首页_" + labels.get(current).name;
                LinglongApplication.getInstance().setPageName(pageName);
            }else{
                String pageName = "首页" + labels.get(current).name;
                LinglongApplication.getInstance().setPageName(pageName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters once, which covers all three actions it was registered for.
        LocalBroadcastManager.getInstance(LinglongApplication.getInstance()).unregisterReceiver(refreshReceiver);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // fragments holds the instance the pager attached for each position.
        MainActivity.setCurrentPage(fragments.get(position));
        viewPager.setCurrentItem(position);

        String pageName = "首页_" + labels.get(position).name;
        LinglongApplication.getInstance().setPageName(pageName);
        HashMap<String, String> kv = new HashMap<>();
        kv.put("home_tab_name", labels.get(position).name);
        // Logs the tab title under home_tab_click for each selection.
        UserLogManager.getInstance().record("home_tab_click", kv);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Subscribe
    public void onRefreshEvent(UnusedEvent event) {
        // The current tab's fragment must implement Reloadable, or the cast fails.
        int page = viewPager.getCurrentItem();
        ((Reloadable) fragments.get(page)).reload();
    }
}
