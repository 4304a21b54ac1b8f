/*
 * Loads images into ImageViews or a bitmap callback through Glide; its simple name matches the
 * Universal Image Loader class that ImageDisplayHelper names in full. Every view method ignores
 * blank paths and loads strings starting with "http" as given. Any other path gets
 * AppUtils.getImageBaseUrl() in front and a fixed query behind: the two thumbnail methods and
 * loadBitmap use "?imageView2/1/w/160", the rest "?imageView2/2/w/750". The view methods differ
 * only in centerCrop and in which ids go to placeholder() and error(). loadBitmap skips both
 * checks and always builds the prefixed URL.
 */
package com.veldefen.linglong.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * 图片加载工具类
 *
 */
public class ImageLoader {

    /**
     * 加载缩略图
     */
    public static void loadThumbnail(Context context, String imagePath, ImageView imageView) {
        // StringUtils.isBlank guards null and blank paths; then no request is made and the view
        // keeps what it showed.
        if(!StringUtils.isBlank(imagePath)) {
            // Any path starting with "http" (so "https" too) is loaded unchanged; every other path
            // is taken as relative to AppUtils.getImageBaseUrl().
            if(imagePath.startsWith("http")) {
                com.bumptech.glide.Glide.with(context).load(imagePath).into(imageView);
            } else {
                // Example: "a/b.jpg" becomes the base URL followed by
                // "a/b.jpg?imageView2/1/w/160".
                com.bumptech.glide.Glide.with(context).load(AppUtils.getImageBaseUrl() + imagePath + "?imageView2/1/w/160").into(imageView);
            }
        }
    }

    /**
     * 加载大图
     */
    public static void loadFullImage(Context context, String imagePath, ImageView imageView) {
        if(!StringUtils.isBlank(imagePath)) {
            if(imagePath.startsWith("http")) {
                // centerCrop scales the image to fill the view and crops the overflow; loadImage
                // applies no transformation of its own.
                com.bumptech.glide.Glide.with(context).load(imagePath).centerCrop()
                        .into(imageView);
            } else {
                // Same relative-path query as loadImage; only the extra centerCrop() call in the chain
                // differs.
                com.bumptech.glide.Glide.with(context).load(AppUtils.getImageBaseUrl() + imagePath + "?imageView2/2/w/750")
                        .centerCrop().into(imageView);
            }
        }
    }


    /**
     * 加载图片
     */
    public static void loadImage(Context context, String imagePath, ImageView imageView) {
        if(!StringUtils.isBlank(imagePath)) {
            if(imagePath.startsWith("http")) {
                com.bumptech.glide.Glide.with(context).load(imagePath).into(imageView);
            } else {
                com.bumptech.glide.Glide.with(context).load(AppUtils.getImageBaseUrl() + imagePath + "?imageView2/2/w/750")
                        .into(imageView);
            }
        }
    }

    /**
     * 加载图片，加入错误和加载过程中显示的图片
     */
    public static void loadWithPlaceholder(Context context, String imagePath, ImageView imageView,
                                           int messageImgResId) {
        if(!StringUtils.isBlank(imagePath)) {
            if(imagePath.startsWith("http")) {
                // One resource id goes to both error() and placeholder(); loadWithPlaceholderAndError takes them
                // separately.
                com.bumptech.glide.Glide.with(context).load(imagePath).error(messageImgResId)
                        .placeholder(messageImgResId).into(imageView);
            } else {
                // Relative paths get the same 750 suffix as loadImage, with the one id used for
                // both states.
                com.bumptech.glide.Glide.with(context).load(AppUtils.getImageBaseUrl() +
                        imagePath + "?imageView2/2/w/750").error(messageImgResId)
                        .placeholder(messageImgResId).into(imageView);
            }
        }
    }

    /**
     * 加载图片，加入错误和加载过程中显示的图片
     * @param messageImgResId 错误时显示图
     * @param placeholderResId 未加载时显示图
     */
    public static void loadWithPlaceholderAndError(Context context, String imagePath, ImageView imageView,
                                           int messageImgResId, int placeholderResId) {
        if(!StringUtils.isBlank(imagePath)) {
            if(imagePath.startsWith("http")) {
                // Parameters come as (error, placeholder), the reverse of
                // loadFullWithPlaceholderAndError, yet each id reaches the same call in both:
                // placeholder to error(), error to placeholder().
                com.bumptech.glide.Glide.with(context).load(imagePath).error(placeholderResId)
                        .placeholder(messageImgResId).into(imageView);
            } else {
                com.bumptech.glide.Glide.with(context).load(AppUtils.getImageBaseUrl() +
                        imagePath + "?imageView2/2/w/750").error(placeholderResId)
                        .placeholder(messageImgResId).into(imageView);
            }
        }
    }

    /**
     * 加载大图
     */
    public static void loadFullWithPlaceholder(Context context, String imagePath, ImageView imageView,
                                               int messageImgResId) {
        // Combines loadFullImage's centerCrop with loadWithPlaceholder's single id for both the
        // error and the placeholder image.
        if(!StringUtils.isBlank(imagePath)) {
            if(imagePath.startsWith("http")) {
                com.bumptech.glide.Glide.with(context).load(imagePath).centerCrop()
                        .error(messageImgResId).placeholder(messageImgResId).into(imageView);
            } else {
                com.bumptech.glide.Glide.with(context).load(AppUtils.getImageBaseUrl() +
                        imagePath + "?imageView2/2/w/750").centerCrop()
                        .error(messageImgResId).placeholder(messageImgResId).into(imageView);
            }
        }
    }

    /**
     * 加载大图
     */
    public static void loadFullWithPlaceholderAndError(Context context, String imagePath, ImageView imageView,
                                               int placeholderResId, int messageImgResId) {
        if(!StringUtils.isBlank(imagePath)) {
            if(imagePath.startsWith("http")) {
                com.bumptech.glide.Glide.with(context).load(imagePath).centerCrop()
                        .error(placeholderResId).placeholder(messageImgResId).into(imageView);
            } else {
                com.bumptech.glide.Glide.with(context).load(AppUtils.getImageBaseUrl() +
                        imagePath + "?imageView2/2/w/750").centerCrop()
                        .error(placeholderResId).placeholder(messageImgResId).into(imageView);
            }
        }
    }

    /**
     * 加载缩略图
     */
    public static void loadThumbnailWithPlaceholder(Context context, String imagePath,
                                                    ImageView imageView, int messageImgResId) {
        // Only the relative-path branch uses messageImgResId for placeholder and error; an http
        // path loads bare, as in loadThumbnail.
        if(!StringUtils.isBlank(imagePath)) {
            if(imagePath.startsWith("http")) {
                com.bumptech.glide.Glide.with(context).load(imagePath).into(imageView);
            } else {
                com.bumptech.glide.Glide.with(context).load(AppUtils.getImageBaseUrl() +
                        imagePath + "?imageView2/1/w/160").error(messageImgResId)
                        .placeholder(messageImgResId).into(imageView);
            }
        }
    }

    /**
     * 加载 Bitmap 图片
     * @param imagePath 图片相对路径
     */
    public static void loadBitmap(Context context, String imagePath, final BitmapCallback bitmapCallback) {
        com.bumptech.glide.Glide.with(context).load(AppUtils.getImageBaseUrl() + imagePath + "?imageView2/1/w/160")
                .asBitmap().into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
                // A null callback is allowed; the image still loads but the result is dropped.
                if(bitmapCallback != null) {
                    bitmapCallback.onBitmapLoaded(bitmap);
                }
            }
        });
    }

    /**
     * Called once with the loaded bitmap on success; there is no failure method.
     */
    public interface BitmapCallback {
        void onBitmapLoaded(Bitmap bitmap);
    }
}
