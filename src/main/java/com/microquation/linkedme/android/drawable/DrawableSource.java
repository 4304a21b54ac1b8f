package com.microquation.linkedme.android.drawable;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.io.IOException;

/**
 * Sources of drawables: an installed app icon, a network URL or the local cache.
 */
public interface DrawableSource {

    Drawable loadCached(String imageUrl) throws IOException;

    Drawable loadAsync(String appIconPackageName, String fallbackUrl);

    Drawable download(String imageUrl) throws IOException;

    Drawable loadAppIcon(String appIconPackageName) throws PackageManager.NameNotFoundException;

}
