package com.veldefen.linglong.image;

import java.io.Serializable;

/**
 * One image of a preview gallery: its address and the size of its grid cell.
 */
public class ImageInfo implements Serializable {

    public String url;
    public float width;
    public float height;
}
