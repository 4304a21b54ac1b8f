/*
 * Base screen for tabbed pages: a ViewPager filled by TabPagerAdapter and a RadioGroup whose
 * changes reach onTabChecked. The pager's page count and fragments come from getTabCount and
 * createFragment, which subclasses override along with onTabChecked. onCreate builds the tabs only
 * when the saved state flags neither a removed account nor a login conflict; otherwise it returns
 * to LoginOrRegistActivity. Touches on the discover and me tabs are intercepted for a login check
 * and a one-time red-dot icon.
 */
package com.veldefen.linglong.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.BaseActivity;
import com.veldefen.linglong.EM.AccountManager;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.protocal.Request;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.PrefsStore;

public class TabActivity extends BaseActivity implements View.OnTouchListener {

	private static final String TAG = TabActivity.class.getSimpleName();
	private TabPagerAdapter pagerAdapter;
	private RadioGroup tabContainer;
	protected ViewPager viewPager;
	private TextView meTab;
	private boolean redDotShown;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The account_removed flag also logs out, while isConflict only leaves. In both cases
		// initTabs never runs, so viewPager and pagerAdapter stay null.
		if (savedInstanceState != null && savedInstanceState.getBoolean("account_removed", false)) {
			AccountManager.getInstance().logout(false, null);
			finish();
			startActivity(new Intent(this, LoginOrRegistActivity.class));
		} else if (savedInstanceState != null && savedInstanceState.getBoolean("isConflict", false)) {
			finish();
			startActivity(new Intent(this, LoginOrRegistActivity.class));
		} else {
			setContentView(R.layout.tab_activity_layout);
			initTabs();
		}
	}

	@Override
	public void initView() {

	}

	@Override
	public void onRequestSuccess(Request request) {

	}

	protected void initTabs() {
		tabContainer = (RadioGroup) findViewById(R.id.tab_container);
		tabContainer.setOnCheckedChangeListener(tabCheckListener);

		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
		viewPager = (ViewPager) findViewById(R.id.view_pager);
		viewPager.requestDisallowInterceptTouchEvent(true);
		viewPager.setAdapter(pagerAdapter);
		// Keeps up to four pages on each side alive, so with five or fewer tabs no page fragment
		// is destroyed while switching.
		viewPager.setOffscreenPageLimit(4);


		findViewById(R.id.tab_discover).setOnTouchListener(this);
		meTab = ((TextView) findViewById(R.id.tab_me));
		meTab.setOnTouchListener(this);
		// False until the user first touches the me tab; while false, the tab shows the
		// commodity_first icon.
		redDotShown = PrefsStore.getBoolean("KEY_230_VERSION_HAOHUO_RED_DOT", false);
		if (!redDotShown) {
			meTab.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.commodity_first),
					null, null);
		}

	}
	protected void onTabChecked(RadioGroup group, int checkedId) {
	}

	protected void setCurrentTab(int tab) {
		// Passing false jumps without smooth scrolling.
		viewPager.setCurrentItem(tab, false);
	}

	protected int getCurrentTab() {
		return viewPager.getCurrentItem();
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
			return createFragment(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids equal positions, which FragmentPagerAdapter uses to tag and later find each
			// page's fragment.
			return position;
		}

		@Override
		public int getCount() {
			return getTabCount();
		}

	}

	/**
	 * The base returns 0, and createFragment returns null; a subclass must override both for the
	 * pager to show pages.
	 */
	protected int getTabCount() {
		return 0;
	}

	private RadioGroup.OnCheckedChangeListener tabCheckListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			onTabChecked(group, checkedId);
		}
	};

	protected RadioGroup getTabContainer() {
		return tabContainer;
	}

	protected Fragment createFragment(int position) {
		return null;
	}

	protected Fragment getFragment(int index) {
		// instantiateItem returns the fragment already held for that position, or a new one from
		// createFragment. This returns null before initTabs has run.
		return pagerAdapter == null ? null : (Fragment) pagerAdapter.instantiateItem(viewPager, index);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		NBSEventTrace.onTouchEvent(v, event);
		if (MotionEvent.ACTION_UP == event.getAction()) {
			if (v.getId() == R.id.tab_discover) {
				// ACTION_UP on the discover tab is consumed only when checkLogin fails, so
				// normal touch handling sees it only for a logged-in user.
				if (!AppUtils.checkLogin(TabActivity.this)) {
					return true;
				}
				return false;

			} else if (v.getId() == R.id.tab_me) {
				// The first touch persists the flag and swaps in the plain tab_commodity icon.
				// Returning false lets the tab handle the touch as usual.
				if (!redDotShown) {
					PrefsStore.putBoolean("KEY_230_VERSION_HAOHUO_RED_DOT", true);
					meTab.setCompoundDrawablesWithIntrinsicBounds(null,
							getResources().getDrawable(R.drawable.tab_commodity), null, null);
				}
				redDotShown = true;
				return false;
			}
		}
		return false;
	}

}
