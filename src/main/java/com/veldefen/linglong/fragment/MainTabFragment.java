/*
 * Hosts the app's five bottom tabs in a ViewPager, mapping tab indexes 0 to 4 both to radio button
 * ids and to the fragment created for each page. initViews layers first-run guide overlays over
 * the content and registers on EventBus and a local broadcast, both released in onDestroy. It also
 * posts a task that sets the push alias to the user id. Other screens ask this host to open
 * fragments by posting FragmentStartRequest events. Resume, pause and page changes report
 * analytics and set the application's page name for the current tab.
 */
package com.veldefen.linglong.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.networkbench.agent.impl.NBSAppAgent;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.R;
import com.veldefen.linglong.event.FragmentStartRequest;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.AppUtils2;
import com.veldefen.linglong.utils.PrefsStore;
import com.veldefen.linglong.utils.UserLogManager;
import com.veldefen.linglong.widget.MyViewPager;
import com.tendcloud.tenddata.TCAgent;

import java.util.HashMap;
import java.util.Set;

import me.yokeyword.fragmentation.anim.DefaultNoAnimator;
import me.yokeyword.fragmentation.anim.FragmentAnimator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import com.veldefen.linglong.utils.StringUtils;

public class MainTabFragment extends MainTabFragment2 implements ViewPager.OnPageChangeListener {
	private static final String TAG = MainTabFragment.class.getSimpleName();
	public static final int TAB_COMMODITY=0;
	public static final int TAB_HOME = 1;
	public static final int TAB_DISCOVER = 2;
	public static final int TAB_NOTIFICATION = 3;
	public static final int TAB_ME = 4;
	public static final String ACTION_CLEAR_MSG_ICON = "ACTION_CLEAR_MSG_ICON";
	public static final String ACTION_SET_MSG_ICON = "ACTION_SET_MSG_ICON";
	/**
	 * Its length is the tab count (5), and each entry's position equals its value, so the order
	 * must follow the TAB_ constants.
	 */
	private static final int[] tabIndexes = { TAB_COMMODITY,TAB_HOME, TAB_DISCOVER, TAB_NOTIFICATION, TAB_ME };
	/**
	 * Makes sure an advert URL passed in the arguments is opened at most once, on the first
	 * resume.
	 */
	private boolean advertShown;
	public static final String ADVER_URL = "ADVER_URL";
	/** guide enter  **/
	private MyViewPager guideView;
	private FrameLayout contentWrapper;
	/**
	 * Four guide pages; the adapter adds one blank page after them, for a count of 5.
	 */
	private static final int[] GUIDE_IMAGES = { R.drawable.guide1, R.drawable.guide2, R.drawable.guide3, R.drawable.guide4 };

	private Handler aliasHandler = new Handler();
	private Runnable aliasTask = new Runnable() {

		@Override
		public void run() {
			// A user id of 0 clears the alias with an empty string, while id 1234 becomes "1234";
			// a non-zero response code is only logged, with no retry.
			int uid = Account.getAccount().getUserid();
			String uidStr = uid == 0 ? "" : String.valueOf(uid);
			JPushInterface.setAlias(LinglongApplication.getInstance(), uidStr, new TagAliasCallback() {

				@Override
				public void gotResult(int responseCode, String s, Set<String> set) {
					if (responseCode != 0) {
						Log.w("PUSH", "setAlias failed error=" + responseCode + " msg=" + s);
					}
				}
			});
		}
	};

	private PagerAdapter guideAdapter = new PagerAdapter() {
				@Override
				public Object instantiateItem(ViewGroup container, int position) {
					View ret;
					// Positions 0 to 3 get full-screen cropped images, and position 4 gets an
					// empty View.
					if (position < GUIDE_IMAGES.length) {
						ImageView imageView = new ImageView(activity);
						ret = imageView;
						imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
						imageView.setImageResource(GUIDE_IMAGES[position]);
						container.addView(ret, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					} else {
						ret = new View(activity);
						container.addView(ret, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					}
					return ret;
				}

				@Override
				public void destroyItem(ViewGroup container, int position, Object object) {
					// The object returned by instantiateItem is the view itself, which is why
					// removal and the identity check in isViewFromObject work.
					container.removeView((View) object);
				}

				@Override
				public int getCount() {
					return GUIDE_IMAGES.length + 1;
				}

				@Override
				public boolean isViewFromObject(View arg0, Object arg1) {
					return arg0 == arg1;
				}
			};
	/** guide exit **/
	@Override
	protected void initViews(View rootView) {
		super.initViews(rootView);
		EventBus.getDefault().register(this);
		viewPager.setOnPageChangeListener(this);
		contentWrapper = (FrameLayout) rootView.findViewById(R.id.content_wrapper);
		// The first-run swipe guide covers the content until the user swipes past its end; that
		// sets the flag and removes the pager.
		if (!PrefsStore.getBoolean(activity, "pref_has_guide_view_shown", false)) {
			guideView = new MyViewPager(activity);
			guideView.setCallback(new MyViewPager.OverScrollListener() {
				@Override
				public void onSwipePastEnd() {
					PrefsStore.putBoolean("pref_has_guide_view_shown", true);
					contentWrapper.removeView(guideView);
				}
			});
			ViewGroup.LayoutParams layoutParams =  new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
			guideView.setAdapter(guideAdapter);
			contentWrapper.addView(guideView,layoutParams);
		}
		boolean hasPublishedGuide = PrefsStore.getBoolean("pref_has_guide_main_publish_shown", false);
		boolean hasSearchGuide = PrefsStore.getBoolean("pref_has_guide_main_search_shown", false);
		// Two-step overlay: the first tap marks the search step done, then shows the publish hint
		// to signed-in users or hides the overlay for others; the next tap hides everything and
		// marks publish done. For a signed-out user the publish flag stays false, so this listener
		// is installed again on the next launch.
		if (!hasPublishedGuide || !hasSearchGuide) {
			final View guideMain = rootView.findViewById(R.id.guide_view_main);
			final View guideSalonPublish = guideMain.findViewById(R.id.guide_salon_publish);
			final View guideMainSearch = guideMain.findViewById(R.id.guide_main_search);
			guideMain.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NBSEventTrace.onClickEvent(v);
					if (!PrefsStore.getBoolean("pref_has_guide_main_search_shown", false)) {
						if (Account.hasValidAccount()) {
							guideSalonPublish.setVisibility(View.VISIBLE);
						} else {
							guideMain.setVisibility(View.GONE);
						}
						guideMainSearch.setVisibility(View.GONE);
						PrefsStore.putBoolean("pref_has_guide_main_search_shown", true);
					} else {
						guideSalonPublish.setVisibility(View.GONE);
						guideMainSearch.setVisibility(View.GONE);
						guideMain.setVisibility(View.GONE);
						PrefsStore.putBoolean("pref_has_guide_main_publish_shown", true);
					}
				}
			});
		}

		// Lets another page re-show the search guide step through searchGuideReceiver; it is
		// unregistered in onDestroy.
		LocalBroadcastManager.getInstance(LinglongApplication.getInstance()).registerReceiver(
				searchGuideReceiver, new IntentFilter("ACTION_HOT_SALON_PAGE_MORE"));
		com.umeng.update.UmengUpdateAgent.update(activity);

		NBSAppAgent.setLicenseKey("YOUR_NBS_LICENSE_KEY").withLocationServiceEnabled(true).start(activity);

		// Posted rather than run inline, so the alias is set after initViews returns, on the
		// handler's thread.
		aliasHandler.post(aliasTask);
	}

	@Override
	public void onResume() {
		super.onResume();
		com.umeng.analytics.MobclickAgent.onResume(activity);
		com.umeng.analytics.MobclickAgent.onPageStart(getClass().getSimpleName());
		TCAgent.onResume(activity);
		// When arguments exist, the first resume only opens the advert URL, if it is not blank,
		// and skips the per-tab work; later resumes take the else branch.
		if (getArguments() != null && !advertShown) {
			String url = getArguments().getString(ADVER_URL);
			if (!StringUtils.isBlank(url)) {
				AppUtils.openUrl(activity, url);
			}
			advertShown = true;
		} else {
			try {
				// On the commodity tab, resume is forwarded to the first child fragment. Other
				// tabs only set the page name, and discover sets none. A missing child or a failed
				// cast is caught and printed.
				switch (viewPager.getCurrentItem()) {
					case TAB_COMMODITY: {
						((me.yokeyword.fragmentation.SupportFragment) getChildFragmentManager().getFragments().get(0)).onResume();
					}
					break;
					case TAB_ME:{
						LinglongApplication.getInstance().setPageName("我的个人页");
					}
					break;
					case TAB_NOTIFICATION: {
						LinglongApplication.getInstance().setPageName("消息页");
					}
					break;
					case TAB_HOME:{
						LinglongApplication.getInstance().setPageName("已登录状态关注页");
					}
					break;
					default:
						break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		com.umeng.analytics.MobclickAgent.onPause(activity);
		com.umeng.analytics.MobclickAgent.onPageEnd(getClass().getSimpleName());
		TCAgent.onPause(activity);
		try {
			// Mirrors onResume: the commodity tab forwards pause to the first child fragment, and
			// the other tabs reset the page name.
			switch (viewPager.getCurrentItem()) {
				case TAB_COMMODITY: {
					((me.yokeyword.fragmentation.SupportFragment) getChildFragmentManager().getFragments().get(0)).onPause();
				}
				break;
				case TAB_HOME:{
					LinglongApplication.getInstance().setPageName("已登录状态关注页");
				}
				break;
				case TAB_ME:{
					LinglongApplication.getInstance().setPageName("我的个人页");
				}break;
				case TAB_NOTIFICATION: {
					LinglongApplication.getInstance().setPageName("消息页");
				}
				break;
				default:
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected FragmentAnimator onCreateFragmentAnimator() {
		// Fragment transitions started from this host run without animation.
		return new DefaultNoAnimator();
	}

	@Override
	public void onDestroy() {
		// Balances the EventBus and broadcast registrations made in initViews.
		EventBus.getDefault().unregister(this);
		LocalBroadcastManager.getInstance(LinglongApplication.getInstance()).unregisterReceiver(searchGuideReceiver);
		super.onDestroy();
	}

	@Override
	protected void onTabChecked(RadioGroup group, int checkedId) {
		// Maps radio ids to tab indexes; the "me" tab also sends a PersonalPageEvent.
		switch (checkedId) {
			case R.id.tab_commodity:
				setCurrentTab(TAB_COMMODITY);
				break;
			case R.id.tab_home:
				setCurrentTab(TAB_HOME);
				break;
			case R.id.tab_discover:
				setCurrentTab(TAB_DISCOVER);
				break;
			case R.id.tab_notification:
				setCurrentTab(TAB_NOTIFICATION);
				break;
			case R.id.tab_me:
				setCurrentTab(TAB_ME);
				com.umeng.analytics.MobclickAgent.onEvent(activity,"PersonalPageEvent");
				break;
			default:
				break;
		}
	}

	@Override
	protected void setCurrentTab(int tab) {
		super.setCurrentTab(tab);
		// Keeps the radio group checked in step when the tab changes from code.
		getTabContainer().check(tabIdForPosition(tab));
	}

	private int tabIdForPosition(int position) {
		switch (position) {
			case TAB_COMMODITY:
				return R.id.tab_commodity;
			case TAB_HOME:
				return R.id.tab_home;
			case TAB_DISCOVER:
				return R.id.tab_discover;
			case TAB_NOTIFICATION:
				return R.id.tab_notification;
			case TAB_ME:
				return R.id.tab_me;
		}
		// An unknown position yields -1.
		return -1;
	}

	@Override
	protected int getTabCount() {
		return tabIndexes.length;
	}

	@Override
	protected Fragment createTabFragment( int position) {
		// The notification and "me" pages are always the signed-out variants here; an index
		// outside 0 to 4 returns null.
		BaseFragment2 fragment = null;
		switch (position) {
			case TAB_COMMODITY:
				fragment = new CommodityFragment();
				break;
			case TAB_HOME:
				fragment = new HomeFragment2();
				break;
			case TAB_DISCOVER:
				fragment = new DiscoverFragment();
				break;
			case TAB_NOTIFICATION:
				fragment = new NotLoginNotificationFragment();
				break;
			case TAB_ME:
				fragment = new NotLoginMeFragment();
				break;
			default:
				break;
		}
		return fragment;
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int arg0) {
		// The default name covers the discover tab and any other index, so selecting index 2 logs
		// tab_name "首页" and leaves the page name unchanged.
		String mCurrenTabName = "首页";
		switch (arg0)
		{
			case TAB_HOME:
			{
				LinglongApplication.getInstance().setPageName("未登录状态关注页");
				mCurrenTabName = "关注";
			}
			break;

			case TAB_COMMODITY:
			{
				mCurrenTabName = "好货";
				LinglongApplication.getInstance().setPageName("好货页面");
			}
			break;

			case TAB_ME:
			 mCurrenTabName = "我的";
				LinglongApplication.getInstance().setPageName("我的个人页");
			break;

			case TAB_NOTIFICATION:
			{
				mCurrenTabName = "消息";
				LinglongApplication.getInstance().setPageName("消息页");
			}
			break;
		}

		HashMap<String, String> dic = new HashMap<>();
		dic.put("tab_name",mCurrenTabName);
		// The same tab_click record is filed under a different view name depending on sign-in
		// state.
		if (Account.hasValidAccount())
			UserLogManager.getInstance().recordWithView("tab_click",dic,"登录tabbar");
		else
			UserLogManager.getInstance().recordWithView("tab_click",dic,"未登录tabbar");
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	private BroadcastReceiver searchGuideReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("ACTION_HOT_SALON_PAGE_MORE".equals(intent.getAction())) {
				// Only while the search step is unfinished and the view exists: shows the overlay
				// with the search hint and hides the publish hint.
				if (!PrefsStore.getBoolean("pref_has_guide_main_search_shown", false)&& getView()!=null) {
					getView().findViewById(R.id.guide_view_main).setVisibility(View.VISIBLE);
					getView().findViewById(R.id.guide_salon_publish).setVisibility(View.GONE);
					getView().findViewById(R.id.guide_main_search).setVisibility(View.VISIBLE);
				}
			}
		}
	};
	@Subscribe
	public void onMessageEvent(FragmentStartRequest startRequest) {
		// Requests are dropped once the activity is missing or finishing.
		if (activity == null || activity.isFinishing()) {
			return;
		}
		// -1000 marks a plain start without a request code
		if (startRequest.requestCode == -1000) {
			// Launch mode 2 starts with pop, 1 starts normally, and any other mode is ignored.
			if (startRequest.launchMode == 2) {
				startWithPop(startRequest.fragment);
			} else if (startRequest.launchMode == 1) {
				start(startRequest.fragment);
			}
		} else {
			// Any other request code starts the fragment for a result from the top of the stack.
			startForResultFromTop(startRequest.fragment, startRequest.requestCode);
		}
	}

}
