package com.veldefen.linglong.utils;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * 图片显示辅助工具
 */
public class ImageDisplayHelper {

    /**
     * Each options object is built on first use and then shared by every later call from any
     * caller.
     */
    public static com.c.a.b.c_2 stubImageOptions = null;
    public static com.c.a.b.c_2 stubImageOptionsFromRes = null;
    public static com.c.a.b.c_2 rgb565Options = null;
    public static com.c.a.b.c_2 rgb565ListenerOptions = null;

    /**
     * 显示图片
     */
    public static void displayWithStub(int stubResId, String url, ImageView view) {
        // stubResId only matters on the call that builds the options; later calls reuse the stored
        // options whatever id they pass.
        if(stubImageOptionsFromRes == null) {
            stubImageOptionsFromRes = new com.c.a.b.c_2.a_2().b(0).c(0).d(0)
                    .b(true).d(true).e(true)
                    .a(new com.c.a.b.c.c_2(stubResId)).d();
        }
        com.c.a.b.d_2.a().a(url, view, stubImageOptionsFromRes);
    }

    /**
     * 显示图片
     */
    public static void displayWithStubFallback(int stubResId, String url, ImageView view) {
        if(stubImageOptions == null) {
            stubImageOptions = new com.c.a.b.c_2.a_2().b(0).c(0).d(0)
                    .b(true).d(true).e(true)
                    .a(new com.c.a.b.c.c_2(stubResId)).d();
        }
        com.c.a.b.d_2.a().a(url, view, stubImageOptions);
    }

    /**
     * 显示图片
     */
    public static void displayImage(String url, ImageView view) {
        if(rgb565Options == null) {
            // RGB_565 takes 2 bytes per pixel against 4 for ARGB_8888, so a 750x1000 image needs
            // about 1.5 MB instead of 3 MB.
            rgb565Options = new com.c.a.b.c_2.a_2()
                    .b(0).c(0).d(0)
                    .b(true).d(true).e(true)
                    .a(Bitmap.Config.RGB_565)
                    .a(com.c.a.b.a.d_2.IN_SAMPLE_POWER_OF_2)
                    .d();
        }
        com.c.a.b.d_2.a().a(url, view, rgb565Options);
    }

    /**
     * 显示图片
     */
    public static void displayImageWithSize(String url, ImageView view, int placeholderResId) {
        // Shares rgb565Options with displayImage, so whichever of the two runs first decides
        // whether placeholderResId is part of the options.
        if(rgb565Options == null) {
            rgb565Options = new com.c.a.b.c_2.a_2()
                    .b(0).c(0)
                    .c(placeholderResId)
                    .d(0).b(true).d(true).e(true)
                    .a(Bitmap.Config.RGB_565)
                    .a(com.c.a.b.a.d_2.IN_SAMPLE_POWER_OF_2)
                    .d();
        }
        com.c.a.b.d_2.a().a(url, view, rgb565Options);
    }

    /**
     * 显示图片
     */
    public static void displayImageWithListener(String url, ImageView view,
                                                com.c.a.b.f.a_2 imageLoadingListener) {
        // Kept in its own field so the listener variant never shares options with displayImage or
        // displayImageWithSize.
        if(rgb565ListenerOptions == null) {
            rgb565ListenerOptions = new com.c.a.b.c_2.a_2()
                    .b(0).c(0).d(0)
                    .b(true).e(true)
                    .a(Bitmap.Config.RGB_565)
                    .a(com.c.a.b.a.d_2.IN_SAMPLE_POWER_OF_2)
                    .d();
        }
        com.c.a.b.d_2.a().a(url, view, rgb565ListenerOptions, imageLoadingListener);
    }
}
