package com.veldefen.linglong.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.view.ViewGroup;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Glide download target (use with downloadOnly) that shows the downloaded image file in a
 * TiledImageVIew: an image taller than MAX_TILE_HEIGHT is cut into strips of at most that height,
 * a smaller one is shown as one bitmap. The listener, if any, then gets the file.
 */
public class TiledImageTarget extends SimpleTarget<File> {

    private final TiledImageVIew imageView;
    private final LoadListener listener;

    public TiledImageTarget(TiledImageVIew imageView, LoadListener listener) {
        this.imageView = imageView;
        this.listener = listener;
    }

    @Override
    public void onResourceReady(File file, GlideAnimation<? super File> glideAnimation) {
        String path = file.getAbsolutePath();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outHeight > TiledImageVIew.MAX_TILE_HEIGHT) {
            if (!showTiles(path, bounds.outWidth, bounds.outHeight))
                return;
        } else {
            imageView.setImageBitmap(BitmapFactory.decodeFile(path));
        }
        if (listener != null)
            listener.onFileReady(file, imageView);
    }

    /**
     * Returns false, showing nothing, when the file can't be opened for region decoding.
     */
    private boolean showTiles(String path, final int width, final int height) {
        final List<Bitmap> tiles = new ArrayList<>();
        try {
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(path, false);
            for (int top = 0; top < height; top += TiledImageVIew.MAX_TILE_HEIGHT) {
                int bottom = Math.min(top + TiledImageVIew.MAX_TILE_HEIGHT, height);
                tiles.add(decoder.decodeRegion(new Rect(0, top, width, bottom), null));
            }
            decoder.recycle();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // Posted so the tiles are scaled to the laid-out width.
        imageView.post(new Runnable() {
            @Override
            public void run() {
                imageView.setTiledBitmaps(tiles);
                ViewGroup.LayoutParams lp = imageView.getLayoutParams();
                // A view that wraps its content takes the height of the scaled image.
                if (lp != null && lp.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    lp.height = Math.round(height * imageView.getWidth() / (float) width);
                    imageView.setLayoutParams(lp);
                }
            }
        });
        return true;
    }

    public interface LoadListener {
        void onFileReady(File file, TiledImageVIew imageView);
    }
}
