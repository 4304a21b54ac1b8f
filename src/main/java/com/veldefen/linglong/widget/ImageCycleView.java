/*
 * Builds a full-size ViewPager with a row of dots laid over its bottom centre. setImageResources
 * supplies the image list, optional titles and the callback, rebuilds one dot per image and
 * installs a fresh adapter; the adapter creates an ImageView per page and asks the callback to
 * load it and to handle its taps. A page listener brightens the dot of the selected page.
 * startAutoScroll and stopAutoScroll add and remove a self-reposting task on this view's message
 * queue.
 */
package com.veldefen.linglong.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.veldefen.linglong.utils.AppUtils2;

import java.util.ArrayList;

/**
 * Banner carousel: one page per image, a row of dots marking the current page, and, while auto
 * scroll runs, a move to the next page every few seconds (after the last comes the first). The
 * callback loads each image and hears the taps.
 */
public class ImageCycleView extends FrameLayout {

    private static final long SCROLL_INTERVAL = 3000;

    private final ViewPager viewPager;
    private final LinearLayout indicator;
    /**
     * Starts empty so the scroll task and the adapter have a list before setImageResources runs;
     * after that it is the very list passed in.
     */
    private ArrayList<String> imageUrls = new ArrayList<>();
    private ArrayList<String> titles;
    private ImageCycleCallback callback;

    /**
     * Advances one page and wraps: with 3 images, page 2 goes to (2+1)%3 = 0. It posts itself
     * again every time, even with 0 or 1 images when nothing moves, so it keeps running until
     * stopAutoScroll removes it.
     */
    private final Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
            if (imageUrls.size() > 1)
                viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % imageUrls.size());
            postDelayed(this, SCROLL_INTERVAL);
        }
    };

    public ImageCycleView(Context context) {
        this(context, null);
    }

    public ImageCycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicator = new LinearLayout(context);
        int padding = AppUtils2.dpToPx(context, 8);
        indicator.setPadding(padding, padding, padding, padding);
        addView(indicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Dot i is fully opaque when it matches the new page and half transparent
                // otherwise; this relies on the dots being created in page order.
                for (int i = 0; i < indicator.getChildCount(); i++)
                    indicator.getChildAt(i).setAlpha(i == position ? 1f : 0.5f);
            }
        });
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public void setImageResources(ArrayList<String> imageUrls, ArrayList<String> titles,
                                  ImageCycleCallback callback) {
        this.imageUrls = imageUrls;
        this.titles = titles;
        this.callback = callback;
        indicator.removeAllViews();
        // 6 dp dots with 3 dp margins on each side, so neighbouring dots sit 6 dp apart.
        int size = AppUtils2.dpToPx(getContext(), 6);
        for (int i = 0; i < imageUrls.size(); i++) {
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(0xFFFFFFFF);
            View dot = new View(getContext());
            dot.setBackgroundDrawable(shape);
            // The first dot starts bright to match page 0 of the new adapter.
            dot.setAlpha(i == 0 ? 1f : 0.5f);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.setMargins(size / 2, 0, size / 2, 0);
            indicator.addView(dot, lp);
        }
        viewPager.setAdapter(new CyclePagerAdapter());
    }

    public void startAutoScroll() {
        // Removing first keeps repeated calls from stacking several tasks, which would scroll more
        // often than once per SCROLL_INTERVAL.
        removeCallbacks(scrollTask);
        postDelayed(scrollTask, SCROLL_INTERVAL);
    }

    public void stopAutoScroll() {
        removeCallbacks(scrollTask);
    }

    private class CyclePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Titles are optional: with null or a shorter list, the page gets no content
            // description.
            if (titles != null && position < titles.size())
                imageView.setContentDescription(titles.get(position));
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onItemClick(position, v);
                }
            });
            container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // Called for each page as the pager creates it, so callback must be non-null by then.
            callback.loadImage(imageUrls.get(position), imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    public interface ImageCycleCallback {
        void onItemClick(int index, View imageView);

        void loadImage(String url, ImageView imageView);
    }
}
