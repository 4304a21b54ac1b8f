// Stand-in for the Easemob chat SDK: the folder chat photos are written to.
package com.easemob.util;

import android.os.Environment;

import java.io.File;

public class PathUtil {

    private static final PathUtil instance = new PathUtil();

    public static PathUtil getInstance() {
        return instance;
    }

    public File getImagePath() {
        return new File(Environment.getExternalStorageDirectory(), "linglong/chat/image");
    }
}
