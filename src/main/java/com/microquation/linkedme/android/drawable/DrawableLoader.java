package com.microquation.linkedme.android.drawable;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.WorkerThread;

import com.microquation.linkedme.android.util.CacheKeyUtil;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumentation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutionException;

/**
 * Resolves a drawable from an installed app icon, then a network image cached on external storage,
 * falling back to a white ColorDrawable.
 */
public class DrawableLoader implements DrawableSource {
    protected static final int READ_TIMEOUT = 3000;
    protected static final int CONNECT_TIMEOUT = 3000;
    protected static final int MAX_REDIRECT_COUNT = 5;
    protected static final String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";
    private Context context;

    public DrawableLoader(Context context) {
        this.context = context;
    }

    @Override
    public Drawable loadAsync(String appIconPackageName, String url) {
        Drawable drawable;
        try {
            AsyncTask<String, Void, Drawable> drawableAsyncTask = android.support.v4.os.AsyncTaskCompat.executeParallel(new AsyncTask<String, Void, Drawable>() {
                @Override
                protected Drawable doInBackground(String... params) {
                    Drawable appIcon = null;
                    try {
                        // The app icon is tried first; an unknown package is logged and falls
                        // through to the download.
                        appIcon = loadAppIcon(params[0]);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    if (appIcon == null) {
                        try {
                            appIcon = download(params[1]);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A failed download yields white rather than null, so the caller
                            // always gets a drawable.
                            appIcon = new ColorDrawable(Color.WHITE);
                        }
                    }
                    // A missing result or one at most 1x1 pixels is treated as no image and
                    // replaced with white.
                    if (appIcon == null || (appIcon.getIntrinsicWidth() <= 1 && appIcon.getIntrinsicHeight() <= 1)) {
                        appIcon = new ColorDrawable(Color.WHITE);
                    }
                    return appIcon;
                }

            }, new String[]{appIconPackageName, url});
            // get() blocks the calling thread until the background task finishes, so the drawable
            // is returned directly.
            drawable = drawableAsyncTask.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            drawable = new ColorDrawable(Color.WHITE);
        }
        return drawable;
    }

    @Override
    public Drawable loadCached(String imageUrl) throws IOException {
        // The cache file sits in the external cache directory, named by the key derived from the
        // requested URL.
        File file = new File(context.getExternalCacheDir(), CacheKeyUtil.toCacheKey(imageUrl));
        if (file.exists()) {
            FileInputStream fis = new FileInputStream(file);
            try {
                return new BitmapDrawable(context.getResources(), fis);
            } finally {
                fis.close();
            }
        }
        return null;
    }

    @WorkerThread
    @Override
    public Drawable download(String imageUrl) throws IOException {
        Drawable drawable;
        InputStream in = null;
        FileOutputStream fos = null;
        HttpURLConnection conn = this.openConnection(imageUrl);
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        int count = 0;
        // follow at most MAX_REDIRECT_COUNT redirects
        while (conn.getResponseCode() / 100 == 3 && count < MAX_REDIRECT_COUNT) {
            String Location = conn.getHeaderField("Location");
            conn = this.openConnection(Location);
            count++;
        }
        // The cache is keyed by the original URL, not the final redirected one.
        drawable = loadCached(imageUrl);
        if (drawable == null) {
            File file = new File(context.getExternalCacheDir(), CacheKeyUtil.toCacheKey(imageUrl));
            try {
                in = conn.getInputStream();
                Bitmap bitmap = NBSBitmapFactoryInstrumentation.decodeStream(in);
                if (bitmap == null) {
                    throw new IOException("Response body could not be decoded as an image");
                }
                fos = new FileOutputStream(file);
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                // Re-reading the written file means the returned drawable comes from the cache
                // copy.
                drawable = loadCached(imageUrl);
            } finally {
                if (fos != null) {
                    fos.close();
                }
                if (in != null) {
                    in.close();
                }
            }
        }
        return drawable;
    }

    @WorkerThread
    protected HttpURLConnection openConnection(String Location) throws IOException {
        // Characters in the allowed set, such as slashes, colons and query separators, stay
        // literal; all others are percent-encoded.
        Location = Uri.encode(Location, "@#&=*+-_.,:!?()/~\'%");
        URLConnection urlConn = new URL(Location).openConnection();
        HttpURLConnection conn = (HttpURLConnection) NBSInstrumentation.openConnection(urlConn);
        // Timeouts are set here so every redirect hop gets them too.
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        return conn;
    }

    @Override
    public Drawable loadAppIcon(String packageName)
            throws PackageManager.NameNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.getApplicationIcon(packageName);
    }
}
