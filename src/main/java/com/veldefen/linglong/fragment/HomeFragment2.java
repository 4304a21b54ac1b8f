/*
 * Hosts the home screen's pager of salon tabs: one tab if no valid account exists at setup, two if
 * one does. Recommend and attention header buttons switch pages and show which tab is selected.
 * TabAdapter creates the tab fragments and records them in fragmentCache by position, which
 * onPageSelected and the EventBus refresh handler read to reach the current tab. initViews
 * registers with EventBus and with a local broadcast receiver that returns the pager to the first
 * tab after a publish or follow broadcast; onDestroy unregisters both. A create button opens the
 * salon-creation screen after a login check.
 */
package com.veldefen.linglong.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.R;
import com.veldefen.linglong.app.MainActivity;
import com.veldefen.linglong.event.UnusedEvent;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.utils.AppUtils;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class HomeFragment2 extends BaseFragment2 implements ViewPager.OnPageChangeListener, View.OnClickListener {
  public static final int TAB_INVOLVED_SALON = 0;
  private static final String TAG = HomeFragment2.class.getSimpleName();
  private TextView recommendTopBtn;
  private TextView attentionTopBtn;
  private View recommendTopDot;
  private View attentionTopDot;
  private ViewPager pager;
  private TabAdapter pagerAdapter;
  private int tabCount;
  /**
   * Registered for three actions, but only the publish and follow actions change anything; any
   * other action is ignored.
   */
  private BroadcastReceiver salonReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("ACTION_NEW_SALON_PUBLISH".equals(action) || "ACTION_NEW_FOLLOWING".equals(action)) {
        // Jumps to the first tab without animation, and does nothing if that tab is already
        // showing.
        if (pager.getCurrentItem() != 0) {
          pager.setCurrentItem(0, false);
        }
      }
    }
  };
  /**
   * Index 0 colours the selected header button and index 1 the unselected one.
   */
  private int[] tabColors = {
      R.color.linglong_vi_color,
      R.color.gray_999
  };
  /**
   * Keyed by tab position and read by onRefreshEvent. instantiateItem records the fragment the
   * pager actually holds for each position.
   */
  private HashMap<Integer, BaseFragment2> fragmentCache = new HashMap<>();

  @Override
  protected int getLayoutId() {
    return R.layout.fragment_home_layout_v2;
  }

  @Override
  protected void initViews(View contentView) {
    super.initViews(contentView);
    // Subscribes to onRefreshEvent; onDestroy unregisters it.
    EventBus.getDefault().register(this);
    contentView.findViewById(R.id.creat_salon).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        NBSEventTrace.onClickEvent(view);

        if (AppUtils.checkLogin(activity)) {
          SalonCreateFragment fragment = new SalonCreateFragment();
          postStartEvent(fragment);
        }
      }
    });

    recommendTopBtn = (TextView) contentView.findViewById(R.id.recommend_top_btn);
    attentionTopBtn = (TextView) contentView.findViewById(R.id.attention_top_btn);
    recommendTopDot = contentView.findViewById(R.id.recommend_top_dot);
    attentionTopDot = contentView.findViewById(R.id.attention_top_dot);
    recommendTopBtn.setOnClickListener(this);
    attentionTopBtn.setOnClickListener(this);
    // Starts with the first tab styled as selected, before the pager exists.
    updateTabStyle(true);

    pager = (ViewPager) contentView.findViewById(R.id.pager);
    pager.setOnPageChangeListener(this);
    initScrollListener();

    // only 2 tabs if user logged in, otherwise only display 1 tab.
    if (Account.hasValidAccount()) {
      tabCount = 2;
    } else {
      tabCount = 1;
    }

    // tabCount has to be set before the adapter is attached, because getCount returns it.
    pagerAdapter = new TabAdapter(getChildFragmentManager());
    pager.setAdapter(pagerAdapter);

    LocalBroadcastManager localBroadcastManager =
        LocalBroadcastManager.getInstance(LinglongApplication.getInstance());
    // One receiver serves all three filters; onDestroy removes it from every one.
    localBroadcastManager.registerReceiver(salonReceiver, new IntentFilter("ACTION_ACCOUNT_CHANGED"));
    localBroadcastManager.registerReceiver(salonReceiver, new IntentFilter("ACTION_NEW_SALON_PUBLISH"));
    localBroadcastManager.registerReceiver(salonReceiver, new IntentFilter("ACTION_NEW_FOLLOWING"));
  }

  private void initScrollListener() {

  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    LocalBroadcastManager.getInstance(LinglongApplication.getInstance()).unregisterReceiver(salonReceiver);
    EventBus.getDefault().unregister(this);
  }

  @Override
  public void onPageScrolled(int i, float v, int i2) {

  }

  @Override
  public void onPageSelected(int position) {
    // This is null if the pager has not instantiated that position yet.
    BaseFragment2 fragment = fragmentCache.get(position);
    MainActivity.setCurrentPage(fragment);
    pager.setCurrentItem(position);
    updateTabStyle(position == 0);
  }

  public void updateTabStyle(boolean isHotFragment) {
    // 当用户的未登录的时候，顶部是没有tab之分的只有一个带布局的TextView,已登录的话就是recommendTop和attentionTopBtn两个TextView,以及这两个TextView的下方一条红线(是个布局)
    if (!Account.hasValidAccount()) {
      attentionTopDot.setVisibility(View.GONE);
      attentionTopBtn.setVisibility(View.GONE);
    } else {
      attentionTopDot.setVisibility(View.VISIBLE);
      attentionTopBtn.setVisibility(View.VISIBLE);
    }
    if (isHotFragment) {
      // Selected tab gets tabColors[0] and a visible dot; the other gets tabColors[1] and no dot.
      recommendTopBtn.setTextColor(getResources().getColor(tabColors[0]));
      attentionTopBtn.setTextColor(getResources().getColor(tabColors[1]));
      recommendTopDot.setVisibility(View.VISIBLE);
      attentionTopDot.setVisibility(View.GONE);
    } else {
      recommendTopBtn.setTextColor(getResources().getColor(tabColors[1]));
      attentionTopBtn.setTextColor(getResources().getColor(tabColors[0]));
      recommendTopDot.setVisibility(View.GONE);
      attentionTopDot.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onPageScrollStateChanged(int state) {
  }

  @Override
  public void onClick(View view) {
    NBSEventTrace.onClickEvent(view);
    switch (view.getId()) {
      case R.id.recommend_top_btn:
        pager.setCurrentItem(0);
        break;
      case R.id.attention_top_btn:
        pager.setCurrentItem(1);
        break;
    }
  }

  /**
   * Builds page 0 as HotSalonFragment and every later page as HotSalonFragment3, with the page
   * count taken from tabCount.
   */
  private class TabAdapter extends FragmentPagerAdapter {
    public TabAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      // FragmentPagerAdapter may return an existing fragment from the manager instead of calling
      // getItem, so the cache is overwritten here with whatever the pager really shows.
      Object item = super.instantiateItem(container, position);
      fragmentCache.put(position, (BaseFragment2) item);
      return item;
    }

    @Override
    public Fragment getItem(int i) {
      BaseFragment2 baseFragment2;
      if (i == 0) {
        baseFragment2 = new HotSalonFragment();
      } else {
        baseFragment2 = new HotSalonFragment3();
      }
      // Keeps an earlier entry; instantiateItem then replaces it with the fragment actually in
      // use.
      if (!fragmentCache.containsKey(i)) {
        fragmentCache.put(i, baseFragment2);
      }
      return baseFragment2;
    }

    @Override
    public long getItemId(int position) {
      // FragmentPagerAdapter builds each fragment's tag from this id, so position 0 and position 1
      // always map to the same fragments.
      return position;
    }

    @Override
    public int getCount() {
      return tabCount;
    }
  }

  /**
   * Both tab fragment types must implement Reloadable, and the current position must already have
   * an entry from instantiateItem.
   */
  @Subscribe
  public void onRefreshEvent(UnusedEvent event) {
    // Reloads only the tab currently showing, looked up by pager position.
    int currentItem = pager.getCurrentItem();
    ((Reloadable) fragmentCache.get(currentItem)).reload();
  }
}
