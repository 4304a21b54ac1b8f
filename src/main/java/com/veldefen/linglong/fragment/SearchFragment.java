/*
 * Search screen with a search box in the toolbar over a two-page ViewPager of SearchFragment2
 * pages. Page 0 is created with search type 2 and page 1 with type 1. Every text change, every
 * submit and every page switch sends the trimmed query to the current page's fragment. That
 * fragment is obtained through pagerAdapter.instantiateItem, which returns the existing child
 * fragment when one is already added. The query hint follows the selected page. When the soft
 * keyboard hides, the root is reset to the screen height, and resume and pause are reported to
 * analytics.
 */
package com.veldefen.linglong.fragment;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.R;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.AppUtils2;
import com.veldefen.linglong.utils.KeyboardUtils;
import com.veldefen.linglong.utils.UserLogManager;
import com.veldefen.linglong.widget.MyTabLayout;

public class SearchFragment extends BaseFragment {

    private final static String TAG = SearchFragment.class.getSimpleName();

    public static final int TAB_DISCOVER_SALON = 0;
    public static final int TAB_DISCOVER_PEOPLE = 1;

    /**
     * Only its length is read, in getCount, which gives two pages. The order of its values is not
     * used.
     */
    private static final int[] TAB_TYPES = new int[]{
            TAB_DISCOVER_PEOPLE,
            TAB_DISCOVER_SALON,
    };
    /**
     * Indexed by page position: position 0 is topic search and position 1 is people search,
     * matching TAB_ICONS by position.
     */
    private static final String[] TAB_TITLES = new String[]{
            " 找话题",
            " 找人",
    };

    /**
     * Loaded when the class is initialised, through the application instance, so that instance
     * must exist before SearchFragment is first used.
     */
    private static final Drawable[] TAB_ICONS = new Drawable[]{
            LinglongApplication.getInstance().getResources().getDrawable(R.drawable.tab_ic_search_salon),
            LinglongApplication.getInstance().getResources().getDrawable(R.drawable.tab_ic_search_people),
    };

    private SearchPagerAdapter pagerAdapter;

    private ViewPager viewPager;
    private SearchView searchView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_search;
    }

    @Override
    protected void initView(final View root) {
        super.initView(root);

        Toolbar mToolbar = root.findViewById(R.id.toolbar);

        View titleView = activity.getLayoutInflater().inflate(R.layout.titlebar_search_with_back,
                        null);

        ImageView backButton = titleView.findViewById(R.id.titlebar_left_img_btn);
        backButton.setImageResource(R.drawable.login_register_title_back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                pop();
                UserLogManager.getInstance().record("search_cancel", null);
            }
        });

        // The toolbar's own children are replaced by the inflated bar, and the search view is then
        // looked up inside it.
        mToolbar.removeAllViews();
        mToolbar.addView(titleView, new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT,
                        Toolbar.LayoutParams.MATCH_PARENT));

        searchView = mToolbar.findViewById(R.id.search_view);
        searchView.setQueryHint("搜索话题");
        searchView.setVisibility(View.VISIBLE);
        // Keeps the search field expanded instead of collapsing it to an icon.
        searchView.setIconifiedByDefault(false);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Returning false leaves the close handling to SearchView's default behaviour.
                return false;
            }
        });
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

            }
        });
        // Submit and text change do the same thing: the trimmed text goes to the fragment of the
        // current page. Returning false leaves SearchView's default handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                com.umeng.analytics.MobclickAgent.onEvent(activity, "SearchEvent");
                String searchText = query.trim();
                SearchFragment2 discoverFragment2 = null;
                // Only positions 0 and 1 exist. Any other position would search nothing.
                switch (viewPager.getCurrentItem()) {
                    case 0:
                        discoverFragment2 = (SearchFragment2) pagerAdapter.instantiateItem(viewPager,
                                0);
                        if (discoverFragment2 != null) {
                            discoverFragment2.search(searchText);
                        }

                        break;
                    case 1:
                        discoverFragment2 = (SearchFragment2) pagerAdapter.instantiateItem(viewPager,
                                1);
                        if (discoverFragment2 != null) {
                            discoverFragment2.search(searchText);
                        }
                        break;
                }

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                AppUtils.logDebug(TAG, "onQueryTextChange");
                String searchText = newText.trim();
                // The analytics event fires on every text change as well as on submit.
                com.umeng.analytics.MobclickAgent.onEvent(activity, "SearchEvent");
                SearchFragment2 searchFragment2 = null;
                switch (viewPager.getCurrentItem()) {
                    case 0:
                        searchFragment2 = (SearchFragment2) pagerAdapter.instantiateItem(viewPager, 0);
                        if (searchFragment2 != null) {
                            searchFragment2.search(searchText);
                        }

                        break;
                    case 1:
                        searchFragment2 = (SearchFragment2) pagerAdapter.instantiateItem(viewPager, 1);
                        if (searchFragment2 != null) {
                            searchFragment2.search(searchText);
                        }
                        break;
                }

                return false;
            }
        });

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                AppUtils.logDebug(TAG, "OnSearchClick");
            }
        });

        pagerAdapter = new SearchPagerAdapter(getChildFragmentManager());

        viewPager = root.findViewById(R.id.pager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Updates the hint and reruns the current query on the newly selected page, so
            // switching tabs shows results for the same text.
            @Override
            public void onPageSelected(int position) {
                SearchFragment2 fragment;
                switch (position) {
                    case 0:
                        searchView.setQueryHint("搜索话题");
                        fragment = (SearchFragment2) pagerAdapter.instantiateItem(viewPager,
                                0);
                        if (fragment != null) {
                            fragment.search(searchView.getQuery().toString().trim());
                        }
                        break;
                    case 1:
                        searchView.setQueryHint("搜索用户");
                        fragment = (SearchFragment2) pagerAdapter.instantiateItem(viewPager,
                                1);
                        if (fragment != null) {
                            fragment.search(searchView.getQuery().toString().trim());
                        }
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);

        MyTabLayout tabLayout = root.findViewById(R.id.tabs);
        tabLayout.setTabTextColors(getResources().getColorStateList(R.color.tab_layout_text_bg));
        // Below Lollipop, the tabs get a background drawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            tabLayout.setBackgroundResource(R.drawable.title_seperator);
        }

        tabLayout.setupWithViewPager(viewPager, TAB_ICONS);

        final View rlRoot = root.findViewById(R.id.rl_root);
        // Only the hide event acts: the root's height is set to the second value of getScreenSize,
        // cast to int, and a layout pass is requested.
        KeyboardUtils.observeKeyboard(activity, new KeyboardUtils.KeyboardChangeListener() {
            @Override
            public void onKeyboardChanged(int keyboardHeight, boolean isVisible) {
                float[] screenSize = AppUtils2.getScreenSize(activity);
                rlRoot.getLayoutParams();
                // restore the full screen height once the keyboard is hidden
                if (!isVisible) {
                    root.getLayoutParams().height = (int) screenSize[1];
                    root.requestLayout();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        com.umeng.analytics.MobclickAgent.onResume(activity);
    }

    @Override
    public void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPause(activity);
    }

    /**
     * FragmentPagerAdapter calls getItem only when no fragment exists yet for a position. Each
     * fragment is tagged using getItemId, here the position, so instantiateItem later returns the
     * same instance.
     */
    private class SearchPagerAdapter extends FragmentPagerAdapter {

        public SearchPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }

        @Override
        public Fragment getItem(int position) {
            // Any position other than 0 or 1 returns null.
            SearchFragment2 fragment = null;
            switch (position) {
                case 0:
                    fragment = new SearchFragment2();
                    fragment.setSearchType(2);
                    break;
                case 1:
                    fragment = new SearchFragment2();
                    fragment.setSearchType(1);
                    break;
            }

            return fragment;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TAB_TITLES[position];
        }

        @Override
        public int getCount() {
            return TAB_TYPES.length;
        }
    }

}
