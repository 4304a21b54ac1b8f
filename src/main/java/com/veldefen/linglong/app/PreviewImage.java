/*
 * Full-screen, swipeable image viewer whose paging maps onto a three-column grid of thumbnails.
 * The intent supplies the image list ("data"), the start position ("index") and the thumbnail
 * bounds ("bdinfo"). Each page is a zoomable PhotoView filled by Universal Image Loader. An
 * inherited animated image view plays the enter animation and, on back or a tap, the close
 * animation. The pager is hidden while the animated view plays, shown again when the enter spring
 * ends, and the activity finishes without a transition when the exit ends. Each page change
 * recomputes the animation's target offset within the grid.
 */
package com.veldefen.linglong.app;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.veldefen.linglong.EM.widget.photoview.PhotoView;
import com.veldefen.linglong.EM.widget.photoview.PhotoViewAttacher;
import com.veldefen.linglong.R;
import com.veldefen.linglong.image.ImageBDInfo;
import com.veldefen.linglong.image.ImageInfo;
import com.veldefen.linglong.utils.AppUtils2;
import com.veldefen.linglong.utils.ImageDisplayHelper;
import com.veldefen.linglong.widget.HackyViewPager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class PreviewImage extends ImageAnimBaseActivity implements ViewPager.OnPageChangeListener {

    // ===========================================================
    // Fields
    // ===========================================================

    private ArrayList<ImageInfo> imageList;
    private ViewPager viewPager;

    private DisplayImageOptions displayOptions;

    private PreviewPagerAdapter adapter;
    /**
     * Index the viewer opened at; it is not updated on page changes, so grid offsets are measured
     * from the thumbnail that was tapped.
     */
    private int currentIndex = 0;
    /**
     * Taken from the height of the opened image and used as the grid cell size for every page.
     */
    private float itemSize;

    /**
     * A single listener serves all pages, so its loaded-URL list covers the whole pager.
     */
    private ImageLoadingListener displayListener = new DisplayedImagesListener();

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_browseimage);
        // 全屏显示
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Order matters: the pager is found first, then given its page listener, then initTitleBar
        // reads the extras and sets the adapter on it, and only then does the enter animation
        // start.
        initRootView();
        onPrepare();
        initTitleBar();

        startEnterAnimation();
    }

    // ===========================================================
    // Methods
    // ===========================================================

    @Override
    public void initRootView() {
        super.initRootView();
        viewPager = (HackyViewPager) this.findViewById(R.id.bi_viewpager);
    }

    @Override
    public void onPrepare() {
        super.onPrepare();
        viewPager.setOnPageChangeListener(this);
    }

    @Override
    public void initTitleBar() {
        super.initTitleBar();
        // Both extras must be present and the index must lie within the list, otherwise get
        // throws; the image at that index is the one the enter animation starts from.
        this.currentIndex = getIntent().getIntExtra("index", 0);
        this.imageList = (ArrayList<ImageInfo>) getIntent().getSerializableExtra("data");
        imageInfo = imageList.get(currentIndex);
        startRect = (ImageBDInfo) getIntent().getSerializableExtra("bdinfo");
        adapter = new PreviewPagerAdapter();
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(currentIndex);
        itemSize = imageInfo.height;
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int position) {
        // Converts both positions into row and column of a three-column grid and sets the target
        // offset to whole cells plus a 4dp gap per step. For example, opened at 1 (row 0, col 1)
        // and now at 5 (row 1, col 2): targetY = itemSize + 4dp and targetX = itemSize + 4dp.
        // Going from 4 to 0 gives -itemSize - 4dp on both axes.
        if (animImageView != null) {
            ImageDisplayHelper.displayImage(imageList.get(position).url, animImageView);
            int originLine = currentIndex / 3;
            int originIndex = currentIndex % 3;
            int nowLine = position / 3;
            int nowIndex = position % 3;

            targetY = (nowLine - originLine) * itemSize
                    + (nowLine - originLine) * AppUtils2.dpToPx(this, 4);
            targetX = (nowIndex - originIndex) * itemSize
                    + (nowIndex - originIndex) * AppUtils2.dpToPx(this, 4);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        /** 监听返回键 */
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the back key, so the activity does not finish at once; the
            // close animation runs first and onExitEnd then finishes.
            viewPager.setVisibility(View.GONE);
            animImageView.setVisibility(View.VISIBLE);
            animateOpenOrClose();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSpringEnd() {
        super.onSpringEnd();
         viewPager.setVisibility(View.VISIBLE);
         animImageView.setVisibility(View.GONE);
    }

    @Override
    protected void onExitEnd() {
        super.onExitEnd();
        finish();
        // No window transition, since the close animation has already played.
        overridePendingTransition(0, 0);
    }

    // ===========================================================
    // Inner/Nested Classes
    // ===========================================================
    // 记录已加载过的图片地址
    private class DisplayedImagesListener extends SimpleImageLoadingListener {

        /**
         * Synchronized list in which each URL is added at most once, on its first successful load.
         */
        final List<String> loadedUrls = Collections
                .synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view,
                                      Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                // Sets the bitmap on the page's view itself; a null bitmap leaves the view as it
                // is.
                imageView.setImageBitmap(loadedImage);
                boolean firstDisplay = !loadedUrls.contains(imageUri);
                if (firstDisplay) {
                    loadedUrls.add(imageUri);
                }
            }
        }
    }

    class PreviewPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            return createPhotoView(view, position);
        }

        @Override
        public int getCount() {
            return imageList.size();
        }

        /**
         * Creates the page view, starts its asynchronous load and adds it to the container. The
         * returned view is the page key that isViewFromObject compares by identity and destroyItem
         * removes.
         */
        public View createPhotoView(ViewGroup container, final int position) {
            PhotoView photo = new PhotoView(container.getContext());
            String url = imageList.get(position).url;

            ImageLoader
                    .getInstance()
                    .displayImage(url, photo, displayOptions, displayListener);

            // Tapping a page closes the viewer the same way as the back key.
            photo.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    viewPager.setVisibility(View.GONE);
                    animImageView.setVisibility(View.VISIBLE);
                    animateOpenOrClose();
                }
            });

            container.addView(photo, ViewPager.LayoutParams.MATCH_PARENT,
                    ViewPager.LayoutParams.MATCH_PARENT);
            return photo;
        }

        @Override
        public void destroyItem(ViewGroup view, int position, Object object) {
            view.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }
}
