/*
 * Shows images full screen and closes on any tap. onCreate reads the launching Intent. A single
 * URL under EXTRA_IMAGE_URL goes into one TouchImageView added straight to the content. Otherwise
 * a list under EXTRA_IMAGE_URL_ARR is paged through a ViewPager, whose ImagePagerAdapter builds
 * one TouchImageView per page on demand. Relative paths get AppUtils.getImageBaseUrl() and a size
 * query before Glide loads them over a placeholder. onResume and onPause report the page to
 * MobclickAgent.
 */
package com.veldefen.linglong.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.BaseActivity;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.protocal.Request;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.widget.TouchImageView;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class ImageViewerActivity extends BaseActivity {


	/**
	 * Intent extra keys read in onCreate. When EXTRA_IMAGE_URL is present, the list under
	 * EXTRA_IMAGE_URL_ARR is never read.
	 */
	public static final String EXTRA_IMAGE_URL = "extra_url";
	public static final String EXTRA_IMAGE_INDEX = "EXTRA_IMAGE_INDEX";
	public static final String EXTRA_IMAGE_URL_ARR = "EXTRA_IMAGE_URL_ARR";

	private TouchImageView imageView;
	/**
	 * Set only in the list branch of onCreate. The adapter reads it for its count and for each
	 * page's URL, so it must be non-null before the adapter is attached.
	 */
	private List<String> imageUrls;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created on every launch, but added to the screen only in the list branch.
		ViewPager viewPager = new ViewPager(this);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		Intent intent = this.getIntent();
		String url = intent.getStringExtra(EXTRA_IMAGE_URL);
		// A missing index defaults to 0, the first page.
		int index = intent.getIntExtra(EXTRA_IMAGE_INDEX, 0);

		if (url != null) {
			this.imageView = new TouchImageView(this);
			this.imageView.setBackgroundColor(0xff000000);
			this.imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NBSEventTrace.onClickEvent(v);
					ImageViewerActivity.this.finish();
				}
			});
			addContentView(this.imageView, params);

			if ((!url.startsWith("http")) && (!url.startsWith("file://"))&& (!url.startsWith("/storage"))) {
				url = AppUtils.getImageBaseUrl() + url + "?imageView2/2/w/750";
			}
			Glide.with(this).load(url).placeholder(R.drawable.me_head_big).into(imageView);
		}else {
			this.imageUrls = (List<String>) intent.getSerializableExtra(EXTRA_IMAGE_URL_ARR);
			// A null or empty list adds no view at all.
			if(imageUrls != null && imageUrls.size() > 0){
				addContentView(viewPager, params);
				viewPager.setAdapter(new ImagePagerAdapter());
			}
		}

		// Page 0 is already the default, so only positive values move the pager. For example,
		// index 2 opens on the third URL.
		if(index > 0){
			viewPager.setCurrentItem(index);
		}

	}

	@Override
	public void initView() {
	}

	@Override
	public void onRequestSuccess(Request paramRequest) {
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("查看大图");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("查看大图");
		MobclickAgent.onPause(this);
	}

	private class ImagePagerAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			return imageUrls.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key, so an identity comparison
			// finds it.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			TouchImageView imageView = new TouchImageView(ImageViewerActivity.this);
			imageView.setBackgroundColor(0xff000000);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NBSEventTrace.onClickEvent(v);
					ImageViewerActivity.this.finish();
				}
			});
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
			String url = imageUrls.get(position);
			if((!imageUrls.get(position).startsWith("http"))){
				url = AppUtils.getImageBaseUrl() + imageUrls.get(position) + "?imageView2/2/w/750";
			}
			Glide.with(ImageViewerActivity.this).load(url).placeholder(R.drawable.me_head_big).into(imageView);
			container.addView(imageView, params);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The object is the view that instantiateItem added, so removing it undoes that call.
			container.removeView((View)object);
		}
	}
}
