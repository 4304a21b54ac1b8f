/*
 * Shows a horizontally paged set of banner images fetched from the salon API, and can advance
 * through them on a timer. The page data lives in banners, which the inner PagerAdapter reads and
 * which initBanners replaces when the fetch succeeds. Auto-play is one self-reposting Runnable on
 * the view's message queue: touch stops it, release restarts it, and detaching from the window
 * removes it. Tapping a page opens the URL of the page currently showing and reports a click event
 * with its index.
 */
package com.veldefen.linglong.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.Glide;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.SalonApi;
import com.veldefen.linglong.api.UmenApi;
import com.veldefen.linglong.model.Banner;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.PrefsStore;

import java.util.ArrayList;
import java.util.List;

public class BannerPager extends ViewPager {
    /**
     * Delay in milliseconds between automatic page changes, and before play resumes after a touch.
     */
    private static final long AUTO_PLAY_DELAY = 3*1000;

    /**
     * Set from the constructor argument or the first styled attribute. When false, no code path
     * posts the timer.
     */
    private boolean autoPlay = false;
    private List<Banner> banners = new ArrayList<>();
    private boolean started = false;

    /**
     * Moves to the next page with animation and re-posts itself, so play continues until
     * removeCallbacks. With 3 banners, the pages go 0, 1, 2, 0.
     */
    private Runnable autoPlayTask = new Runnable() {
        @Override
        public void run() {
            int next = getCurrentItem() + 1;
            int size = banners.size();
            // wrap around to the first page after the last one
            if (next >= size) next = 0;
            setCurrentItem(next, true);
            postDelayed(this, AUTO_PLAY_DELAY);
        }
    };

    private PagerAdapter bannerAdapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return banners.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A new ImageView for each page is added to the container and also returned as the
            // page key, which is why isViewFromObject compares by identity.
            ImageView imageView = new ImageView(getContext());
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                    NBSEventTrace.onClickEvent(view);
                    // Uses getCurrentItem rather than this page's position, so the banner opened
                    // is the one showing when tapped.
                    openBannerUrl();

                    // Reports the click with the stored duiuuid preference (empty if unset) and
                    // the current page index as a string.
                    UmenApi.getUmenBuriedPointInfo(PrefsStore.getString(LinglongApplication.getInstance(), "duiuuid", ""),"LSAMAHotViewController","BannerShowInfoEvent", String.valueOf(getCurrentItem()), "0" );

                }
            });

            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT ));
			try {
				// The URL is base URL + banner image path + a fixed suffix. Both listener methods
				// return false, so Glide keeps its normal error and success handling. An exception
				// while starting the load is printed, and the empty view is still returned.
				Glide.with(getContext()).load(new StringBuilder(AppUtils.getImageBaseUrl())
						.append(banners.get(position).getImg()).append("?imageView2/2/w/750").toString())
						.fitCenter().listener(new com.bumptech.glide.request.RequestListener<String, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {

							@Override
							public boolean onException(Exception e, String s, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFirstResource) {
								return false;
							}

							@Override
							public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, String model,
											 Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target,
											 boolean isFromMemoryCache, boolean isFirstResource) {
								return false;
							}
						}).into(imageView);
			} catch (Exception e) {
				e.printStackTrace();
			}
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pages are not reused; a destroyed page's view is just removed from the container.
            container.removeView((View)object);
        }

        private void openBannerUrl() {
            int index = getCurrentItem();

            Banner item = banners.get(index);
            if (item != null) {
                String url = item.getUrl();
                if (!TextUtils.isEmpty(url)) {
                    AppUtils.openUrl(getContext(), url);
                }
            }
        }
    };

    public BannerPager(Context context) {
        super(context);
        initBanners();
    }

    public BannerPager(Context context, boolean shouldAuto) {
        super(context);
        autoPlay = shouldAuto;
        initBanners();
    }

    public BannerPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // Reads auto-play from index 0 of the BannerPager styleable, defaulting to false, and
        // recycles the TypedArray right after.
        TypedArray attrs = context.obtainStyledAttributes(attributeSet, R.styleable.BannerPager);
        autoPlay = attrs.getBoolean(0, false);
        attrs.recycle();

        initBanners();
    }

    private void initBanners() {
        SalonApi.getBanner(new IResponseCallback<Banner.Banners>() {
            @Override
            public void onSuccess(Banner.Banners data) {
                handleBanners(data);
            }

            @Override
            public void onError(String message, int code) {

            }

            public void handleBanners(Banner.Banners data) {
                // A null or empty result keeps the banners already shown.
                if (data == null || data.getBanners().size() == 0) {
                    return;
                }
                banners = data.getBanners();
                // Notifying after the list is replaced makes the pager pick up the new count.
                bannerAdapter.notifyDataSetChanged();
                if (autoPlay && bannerAdapter.getCount() > 1) {
                    // Removing first keeps at most one pending task when banners arrive while play
                    // is already scheduled.
                    removeCallbacks(autoPlayTask);
                    postDelayed(autoPlayTask, AUTO_PLAY_DELAY);
                }
            }
        });

        setAdapter(bannerAdapter);
        // Starts play here only if banners already holds more than one entry at this point.
        if (autoPlay && bannerAdapter.getCount() > 1) {
            postDelayed(autoPlayTask, AUTO_PLAY_DELAY);
        }

        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Down and move stop the timer so automatic paging does not fight the user's drag. Up
        // restarts it with a fresh full delay.
        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                removeCallbacks(autoPlayTask);
                break;
            case MotionEvent.ACTION_UP:
                if (autoPlay && bannerAdapter.getCount() > 1) {
                    removeCallbacks(autoPlayTask);
                    postDelayed(autoPlayTask, AUTO_PLAY_DELAY);
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Once the pager handles a drag, the release arrives here rather than in the intercept.
        int action = ev.getAction();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                && autoPlay && bannerAdapter.getCount() > 1) {
            removeCallbacks(autoPlayTask);
            postDelayed(autoPlayTask, AUTO_PLAY_DELAY);
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Without this, the self-reposting task would keep running after the view is gone.
        removeCallbacks(autoPlayTask);
    }
}
