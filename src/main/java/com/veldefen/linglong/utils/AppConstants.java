package com.veldefen.linglong.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.veldefen.linglong.LinglongApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Where the H5 resources live, and the two download helpers.
 */
public class AppConstants {

    // the JS bundle is unzipped here; the bundled assets "dist" and "vendor" are copied below it
    public static final String H5_RES_PATH_BASE = Environment.getExternalStorageDirectory() + "/linglong/h5/";
    public static final String H5_RES_PATH = H5_RES_PATH_BASE + "dist";
    public static final String H5_RES_PATH_VENDOR = H5_RES_PATH_BASE + "vendor";

    /**
     * Queues the download with the system DownloadManager; the file lands at
     * external storage/dirName/fileName. Returns the download id.
     */
    public static Long downloadFile(String url, String dirName, String fileName) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // The same place as setDestinationInExternalPublicDir, which newer platforms allow only for their standard folders.
        request.setDestinationUri(Uri.fromFile(new java.io.File(Environment.getExternalStorageDirectory() + "/" + dirName, fileName)));
        DownloadManager manager = (DownloadManager) LinglongApplication.getInstance()
                .getSystemService(Context.DOWNLOAD_SERVICE);
        return manager.enqueue(request);
    }

    /**
     * Blocking: writes the body of the url to the stream (which stays open).
     */
    public static void downloadToStream(String url, OutputStream out) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
        } finally {
            connection.disconnect();
        }
    }
}
