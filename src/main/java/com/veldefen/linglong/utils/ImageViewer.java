/*
 * Shows a full-screen, swipeable image browser inside a container the caller passes in, with a
 * page counter and a save button. showImages stores the URL list, inflates the layout, attaches
 * the inner PagerAdapter to a ViewPager and adds the root view to the container; dismiss removes
 * it again. The adapter and the save path both index the shared imageUrls field, so it must not
 * change while the viewer is showing. Saving downloads the current image with Glide and copies it
 * on a worker thread. It reports back through a Handler that shows a toast and asks the media
 * scanner to index the file.
 */
package com.veldefen.linglong.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.LinglongConstants;
import com.veldefen.linglong.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片查看工具类
 *
 */
public class ImageViewer implements View.OnClickListener {

    private static final String TAG = ImageViewer.class.getSimpleName();

    /**
     * Computed when the class loads, by plain string concatenation, so
     * LinglongConstants.IMAGE_SAVE_DIR needs a leading separator for the folder to sit inside
     * Pictures.
     */
    public static final String SAVED_IMG_PATH = Environment
                .getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES).getPath()
                + LinglongConstants.IMAGE_SAVE_DIR;

    /**
     * Replaced whole by showImages; getCount, instantiateItem and saveCurrentImage all read it.
     */
    public List<String> imageUrls = new ArrayList<String>();

    private Context context;
    private View rootView;
    private TextView counterView;
    private ViewPager viewPager;
    private ViewGroup container;

    /**
     * True from a completed showImages until dismiss; dismiss removes the root view only while it
     * is set.
     */
    private boolean visible = false;

    public ImageViewer(Context context) {
        this.context = context;
    }

    /**
     * 在当前容器中显示图片浏览画面
     */
    public void showImage(ViewGroup container, String imageUrl) {
        // Wraps the single URL in a list; with one image the counter is hidden.
        List<String> imageUrls = new ArrayList<String>();
        imageUrls.add(imageUrl);
        showImages(container, imageUrls, 0);
    }

    /**
     * 在当前容器中显示图片浏览画面
     * @param imageUrls -- 图片url集合
     * @param startIndex -- 开始显示图片集合位置
     */
    public void showImages(ViewGroup container, List<String> imageUrls, int startIndex) {
        AppUtils.logDebug(TAG, "openImageViewer");

        // Assigned before the empty check, so a null or empty list still replaces the previous one
        // even though nothing is shown.
        this.imageUrls = imageUrls;
        if (this.imageUrls == null || this.imageUrls.isEmpty()) {
            return;
        }
        // attachToRoot is false, so the layout is not yet in the container; it is added explicitly
        // at the end, once everything is wired.
        rootView = LayoutInflater.from(context).inflate(R.layout.image_viewer_layout, container, false);
        rootView.setOnClickListener(this);

        counterView = (TextView) rootView.findViewById(R.id.image_viewer_counter);
        rootView.findViewById(R.id.image_viewer_save_btn).setOnClickListener(this);

        viewPager = (ViewPager) rootView.findViewById(R.id.image_viewer_pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (ImageViewer.this.imageUrls.size() == 1) {
                    counterView.setVisibility(View.GONE);
                } else {
                    // The counter is 1-based: the third of five pages formats the string with 3
                    // and 5.
                    counterView.setText(context.getString(R.string.image_viewer_counter_text,
                        position + 1, ImageViewer.this.imageUrls.size()));
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Called after setAdapter, since the pager needs the page count to move to startIndex.
        viewPager.setCurrentItem(startIndex);

        // The counter for the first page is set here directly, not through the page-change
        // listener.
        if (ImageViewer.this.imageUrls.size() == 1) {
            counterView.setVisibility(View.GONE);
        } else {
            counterView.setText(context.getString(R.string.image_viewer_counter_text,
                startIndex + 1, imageUrls.size()));
        }

        // Kept so dismiss removes the root view from the same container it was added to.
        this.container = container;
        this.container.addView(rootView);
        visible = true;
    }

    public void dismiss() {
        if (visible) {
            container.removeView(rootView);
            visible = false;
        }
    }

    public boolean isShowing() {
        return visible;
    }


    /**
     * Each page is a new ImageView made on demand and removed again in destroyItem. The view
     * itself is returned as the page key, so isViewFromObject can compare by identity.
     */
    private PagerAdapter pagerAdapter = new PagerAdapter() {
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
            final ImageView view = new ImageView(context);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTrace.onClickEvent(v);
                    // Tapping any image closes the whole viewer, not just the page.
                    dismiss();
                }
            });
            view.setScaleType(ImageView.ScaleType.CENTER);
            container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // The whole ImageView spins while the spinner placeholder shows. Both listener
            // callbacks stop the animation, and returning false leaves Glide to set the image or
            // error drawable as usual.
            view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.spinner_rotation_anim));
            try {
                // Every entry is taken as relative to AppUtils.getImageBaseUrl(), with the 750
                // suffix; ImageLoader, by contrast, passes http URLs through.
                com.bumptech.glide.Glide.with(context).load(AppUtils.getImageBaseUrl() +
                        imageUrls.get(position) + "?imageView2/2/w/750")
                        .placeholder(R.drawable.spinner_loading)
                        .crossFade().fitCenter().listener(new com.bumptech.glide.request.RequestListener<String, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model,
                                     com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target,
                                     boolean isFirstResource) {
                        view.clearAnimation();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource,
                                     String model, com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target,
                                     boolean isFromMemoryCache, boolean isFirstResource) {
                        view.clearAnimation();
                        return false;
                    }
                }).into(view);
            } catch(Exception e) {
                e.printStackTrace();
            }
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    };

    /**
     * The backdrop closes the viewer only if the inflated root carries the image_viewer_container
     * id; the save button starts saveCurrentImage.
     */
    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        switch (v.getId()) {
            case R.id.image_viewer_container:
                dismiss();
                break;
            case R.id.image_viewer_save_btn:
                saveCurrentImage();
                break;
        }
    }


    private void saveCurrentImage() {
        // The index is taken at click time, so paging away during the download still saves the
        // image that was current then.
        final int index = viewPager.getCurrentItem();
        String imagePath = AppUtils.getImageBaseUrl() + imageUrls.get(index) + "?imageView2/2/w/750";

        // Downloads the same URL the pager shows and hands back the downloaded file. The copy goes
        // to SAVED_IMG_PATH, named after the relative path string.
        com.bumptech.glide.Glide.with(context).load(imagePath).downloadOnly(new com.bumptech.glide.request.target.SimpleTarget<File>() {
            @Override
            public void onResourceReady(final File file, com.bumptech.glide.request.animation.GlideAnimation<? super File> glideAnimation) {
                if(file == null) {
                    Toast.makeText(LinglongApplication.getInstance(), "图片下载失败", Toast.LENGTH_SHORT).show();
                }
                // 保存图片
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if(AppUtils.saveFile(file, SAVED_IMG_PATH, imageUrls.get(index))) {
                            saveHandler.obtainMessage(1, imageUrls.get(index)).sendToTarget();
                        } else {
                            saveHandler.sendEmptyMessage(2);
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * new Handler() binds to the looper of the thread that created this ImageViewer, so the toasts
     * and the scan run on that thread.
     */
    private Handler saveHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // 保存成功
                    Toast.makeText(LinglongApplication.getInstance(), "图片已保存至 " + SAVED_IMG_PATH,
                            Toast.LENGTH_SHORT).show();
                    String savedName = (String) msg.obj;
                    // scanFile makes the new file visible in the media store; the path is rebuilt
                    // from SAVED_IMG_PATH and the name sent in msg.obj.
                    MediaScannerConnection.scanFile(context, new String[]{SAVED_IMG_PATH + File.separator + savedName},
                            null, null);
                    break;
                case 2:
                    // 保存失败
                    Toast.makeText(LinglongApplication.getInstance(), "图片保存失败", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

}
