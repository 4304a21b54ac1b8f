/*
 * A TiledImageVIew that also carries a string key, which callers set and read through setKey and
 * getKey; the view itself never reads it.
 */
package com.veldefen.linglong.widget;

import android.content.Context;
import android.util.AttributeSet;

public class PostImageView extends TiledImageVIew {
    private String key;

    public PostImageView(Context context) {
        super(context);
    }

    public PostImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PostImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
