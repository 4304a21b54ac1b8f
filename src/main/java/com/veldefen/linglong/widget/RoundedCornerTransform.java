/*
 * Glide transformation that draws the source bitmap through a clamped shader into a rounded
 * rectangle. The target is an ARGB_8888 bitmap of the source's own size, taken from Glide's pool
 * when one is free. getId includes both parameters, since Glide keys cached results by it.
 */
package com.veldefen.linglong.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Glide transformation that clips an image to a rounded rectangle inset by margin on every side;
 * the corners outside it stay transparent.
 */
public class RoundedCornerTransform extends BitmapTransformation {

    private final int radius;
    private final int margin;

    public RoundedCornerTransform(BitmapPool pool, int radius, int margin) {
        super(pool);
        this.radius = radius;
        this.margin = margin;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();
        Bitmap result = pool.get(width, height, Bitmap.Config.ARGB_8888);
        // The pool returns null when it holds no bitmap of this size and config, so a new one is
        // allocated.
        if (result == null) {
            result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // Through the shader, each pixel inside the rect shows the source pixel at the same spot.
        // A 100x80 image with margin 5 keeps x 5..95 and y 5..75, cut at the corners by radius.
        new Canvas(result).drawRoundRect(new RectF(margin, margin, width - margin, height - margin),
                radius, radius, paint);
        return result;
    }

    @Override
    public String getId() {
        // Different radius or margin values give different ids, so a cached result made with other
        // values is not reused.
        return "RoundedCornerTransform(radius=" + radius + ", margin=" + margin + ")";
    }
}
