package com.veldefen.linglong.image;

import java.io.Serializable;

/**
 * Where the tapped thumbnail sits on screen (left, top, width, height in pixels); the preview
 * zooms out of and back into this rectangle.
 */
public class ImageBDInfo implements Serializable {

    public float x;
    public float y;
    public float width;
    public float height;
}
