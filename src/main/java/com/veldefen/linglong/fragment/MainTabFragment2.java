/*
 * Base for a main screen whose pages sit in a ViewPager under a RadioGroup of tabs. Subclasses
 * supply pages through createTabFragment and getTabCount, react to tab checks in onTabChecked, and
 * switch pages with setCurrentTab; with the defaults here the count is 0 and there are no pages.
 * initViews also shows a one-time guide overlay, posts an UnusedEvent when the home tab is
 * double-tapped, and resets the notification tab's icon when a touch on it ends.
 */
package com.veldefen.linglong.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.R;
import com.veldefen.linglong.event.UnusedEvent;
import com.veldefen.linglong.utils.PrefsStore;

import org.greenrobot.eventbus.EventBus;

/**
 * Description 主页tab的公共部分
 */

public class MainTabFragment2 extends BaseFragment2 implements View.OnTouchListener {
    protected ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    private RadioGroup tabContainer;
    private TextView notificationTab;
    private View homeTab;
    /**
     * Fed every touch on the home tab; it acts only on double taps.
     */
    private GestureDetector gestureDetector;

    @Override
    protected int getLayoutId() {
        return R.layout.tab_activity_layout;
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);
        view.setOnTouchListener(this);

        tabContainer = (RadioGroup) view.findViewById(R.id.tab_container);
        tabContainer.setOnCheckedChangeListener(checkedChangeListener);
        pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        viewPager.requestDisallowInterceptTouchEvent(true);
        viewPager.setAdapter(pagerAdapter);
        // Keeps up to four pages on each side of the current one alive, so switching tabs does not
        // recreate them.
        viewPager.setOffscreenPageLimit(4);

        notificationTab = (TextView) view.findViewById(R.id.tab_notification);
        notificationTab.setOnTouchListener(this);

        final View guideView = view.findViewById(R.id.guide_view_main);
        // The overlay shows only while this flag is unset; dismissing it sets this flag and the
        // search guide flag, so neither guide shows again.
        if (!PrefsStore.getBoolean("pref_has_guide_main_publish_shown", false)) {
            guideView.setVisibility(View.VISIBLE);
            view.findViewById(R.id.guide_salon_publish).setVisibility(View.VISIBLE);
            guideView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTrace.onClickEvent(v);
                    guideView.setVisibility(View.GONE);
                    PrefsStore.putBoolean("pref_has_guide_main_publish_shown", true);
                    PrefsStore.putBoolean("pref_has_guide_main_search_shown", true);
                }
            });
        }

        homeTab = view.findViewById(R.id.tab_home);
        gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                EventBus.getDefault().post(new UnusedEvent());
                return super.onDoubleTap(e);
            }
        });
        homeTab.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                NBSEventTrace.onTouchEvent(v, event);
                gestureDetector.onTouchEvent(event);
                // Returning false lets the tab's own touch handling run as usual after the gesture
                // check.
                return false;
            }
        });

    }

    private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup
            .OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Routed through an overridable hook whose base version does nothing.
            onTabChecked(group, checkedId);
        }
    };

    /**
     * 当切换tab时调用
     */
    protected void onTabChecked(RadioGroup group, int checkId) {

    }

    protected void setCurrentTab(int pageIndex) {
        // Passing false switches pages without the scroll animation.
        viewPager.setCurrentItem(pageIndex, false);
    }

    protected int getCurrentTab() {
        return viewPager.getCurrentItem();
    }

    protected Fragment createTabFragment(int id) {
        // This and getTabCount return empty defaults; a subclass must override both for the pager
        // to have pages.
        return null;
    }

    protected int getTabCount() {
        return 0;
    }

    protected RadioGroup getTabContainer() {
        return tabContainer;
    }

    protected Fragment getTabFragment(int index) {
        if (pagerAdapter == null) {
            return null;
        }

        // FragmentPagerAdapter.instantiateItem returns the fragment already attached for that
        // position when one exists, and otherwise creates it through getItem.
        return (Fragment) pagerAdapter.instantiateItem(viewPager, index);
    }

    private class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }

        @Override
        public Fragment getItem(int position) {
            return createTabFragment(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids equal positions, so each tab's fragment is found again by its position.
            return (long) position;
        }

        @Override
        public int getCount() {
            return getTabCount();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        NBSEventTrace.onTouchEvent(v, event);
        // When the touch ends on the notification tab, its icon is reset to the plain drawable;
        // returning false leaves the event to the view's normal handling.
        if (MotionEvent.ACTION_UP == event.getAction()) {
            if (v.getId() == R.id.tab_notification) {
                notificationTab.setCompoundDrawablesWithIntrinsicBounds(null,
                        getResources().getDrawable(R.drawable.tab_notification), null, null);
            }
        }

        return false;
    }

    /** A start request with a code is started from the page on top, the one that asked, so that its onFragmentResult gets the result. */
    protected void startForResultFromTop(me.yokeyword.fragmentation.SupportFragment fragment, int requestCode) {
        // Walked backwards through the manager's list; null entries fail instanceof and are
        // skipped, and if no visible SupportFragment is found the request is dropped.
        java.util.List<Fragment> fragments = getFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (fragments.get(i) instanceof me.yokeyword.fragmentation.SupportFragment && !fragments.get(i).isHidden()) {
                ((me.yokeyword.fragmentation.SupportFragment) fragments.get(i)).startForResult(fragment, requestCode);
                return;
            }
        }
    }
}
