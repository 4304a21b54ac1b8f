/*
 * Shows images through Universal Image Loader's singleton ImageLoader, with one lazily built,
 * statically cached DisplayImageOptions per method. Each method builds its options on first call
 * and reuses them afterwards. The stub id of the first displayWithStub or displayWithStubFallback
 * call therefore sticks for all later calls. displayImageWithSize rebuilds its options whenever
 * its placeholder id changes. The ImageLoader singleton must be initialised before any of these
 * calls.
 */
package com.veldefen.linglong.utils;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * 图片显示辅助工具
 */
public class ImageDisplayHelper {

    /**
     * Public and non-final, so other code can replace these options; setting one back to null
     * makes its method rebuild it on the next call.
     */
    public static com.nostra13.universalimageloader.core.DisplayImageOptions stubImageOptions = null;
    public static com.nostra13.universalimageloader.core.DisplayImageOptions stubImageOptionsFromRes = null;
    public static com.nostra13.universalimageloader.core.DisplayImageOptions rgb565Options = null;
    public static com.nostra13.universalimageloader.core.DisplayImageOptions rgb565ListenerOptions = null;
    private static com.nostra13.universalimageloader.core.DisplayImageOptions rgb565SizeOptions = null;
    private static int rgb565SizeOptionsResId;

    /**
     * 显示图片
     */
    public static void displayWithStub(int stubResId, String url, ImageView view) {
        // Built only once. The stubResId of the first call covers loading, empty URI and failure,
        // and ids passed later are ignored.
        if(stubImageOptionsFromRes == null) {
            stubImageOptionsFromRes = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().showImageOnLoading(stubResId).showImageForEmptyUri(stubResId).showImageOnFail(stubResId)
                    .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                    .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).build();
        }
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(url, view, stubImageOptionsFromRes);
    }

    /**
     * 显示图片
     */
    public static void displayWithStubFallback(int stubResId, String url, ImageView view) {
        // Same settings as displayWithStub but in a separate field, so the two methods can keep
        // different stub images, each fixed by its own first call.
        if(stubImageOptions == null) {
            stubImageOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().showImageOnLoading(stubResId).showImageForEmptyUri(stubResId).showImageOnFail(stubResId)
                    .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                    .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).build();
        }
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(url, view, stubImageOptions);
    }

    /**
     * 显示图片
     */
    public static void displayImage(String url, ImageView view) {
        // Id 0 in the show* calls means nothing is shown in those states. RGB_565 stores two bytes
        // per pixel and no alpha. IN_SAMPLE_POWER_OF_2 lets decoding halve the image toward the
        // view's size.
        if(rgb565Options == null) {
            rgb565Options = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                    .showImageOnLoading(0).showImageForEmptyUri(0).showImageOnFail(0)
                    .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_POWER_OF_2)
                    .build();
        }
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(url, view, rgb565Options);
    }

    /**
     * 显示图片
     */
    public static void displayImageWithSize(String url, ImageView view, int placeholderResId) {
        // Kept in its own options, rebuilt when placeholderResId changes, so displayImage never
        // picks up the placeholder.
        if(rgb565SizeOptions == null || rgb565SizeOptionsResId != placeholderResId) {
            // showImageForEmptyUri is called twice; the second call replaces the 0, so only an
            // empty URL shows the placeholder, while loading and failure show nothing.
            rgb565SizeOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                    .showImageOnLoading(0).showImageForEmptyUri(0)
                    .showImageForEmptyUri(placeholderResId)
                    .showImageOnFail(0).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_POWER_OF_2)
                    .build();
            // Storing the id lets the check above see a change; alternating two ids rebuilds the
            // options on every call.
            rgb565SizeOptionsResId = placeholderResId;
        }
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(url, view, rgb565SizeOptions);
    }

    /**
     * 显示图片
     */
    public static void displayImageWithListener(String url, ImageView view,
                                                com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageLoadingListener) {
        if(rgb565ListenerOptions == null) {
            // Unlike the other options here, disk caching is not turned on, so images loaded this
            // way are cached in memory only.
            rgb565ListenerOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                    .showImageOnLoading(0).showImageForEmptyUri(0).showImageOnFail(0)
                    .cacheInMemory(true).considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_POWER_OF_2)
                    .build();
        }
        // The listener receives the library's start, failure, completion and cancel callbacks for
        // this request.
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(url, view, rgb565ListenerOptions, imageLoadingListener);
    }
}
