package com.veldefen.linglong.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.util.Linkify;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldefen.linglong.LinglongConstants;
import com.veldefen.linglong.event.FragmentStartRequest;
import com.veldefen.linglong.fragment.CommonWebFragment;
import com.veldefen.linglong.fragment.LoginActivity;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.Content;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Date;

/**
 * Static helpers shared by the whole app: server addresses, logging, the login gate, hashing, files and text.
 */
public class AppUtils {

    /**
     * API base, ends with "/". PortalApi replaces it with the server that get_server names; until then it points at
     * the portal host.
     */
    public static String baseUrl = "http://" + LinglongConstants.PORTAL + "/linglong/api/";
    /**
     * Picture host, ends with "/". Also replaced by PortalApi.
     */
    public static String pictureUrl = "http://" + LinglongConstants.PORTAL + "/";

    private static final String ERROR_LOG_FILE = "error_log.txt";

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static String getImageBaseUrl() {
        return pictureUrl;
    }

    /**
     * A null path gives the base unchanged.
     */
    public static String buildUrl(String base, String path) {
        return path == null ? base : base + path;
    }

    public static void logDebug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    /**
     * Appends the text (usually "url--response" of a reply that could not be parsed) to a plain log file in the
     * app's files directory.
     */
    public static void saveErrorLog(Context context, String text) {
        try {
            FileWriter writer = new FileWriter(new File(context.getFilesDir(), ERROR_LOG_FILE), true);
            try {
                writer.write(new Date() + " " + text + "\n");
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * True when an account is signed in; otherwise opens the login screen and returns false.
     */
    public static boolean checkLogin(Context context) {
        if (Account.hasValidAccount()) {
            return true;
        }
        openLogin(context);
        return false;
    }

    /**
     * The login screen is a fragment; the root fragment of the main screen starts it.
     */
    public static void openLogin(Context context) {
        EventBus.getDefault().post(new FragmentStartRequest(new LoginActivity()));
    }

    public static void logout(Context context) {
        Account.logout();
    }

    /**
     * Opens the page in the in-app web view.
     */
    public static void openUrl(Context context, String url) {
        CommonWebFragment fragment = new CommonWebFragment();
        Bundle args = new Bundle();
        args.putString(CommonWebFragment.KEY_URL, url);
        fragment.setArguments(args);
        EventBus.getDefault().post(new FragmentStartRequest(fragment));
    }

    /**
     * Lists LinglongConstants.reportReasons in key order; item i stands for reportReasons.keyAt(i).
     */
    public static void showReportDialog(Context context, DialogInterface.OnClickListener listener) {
        String[] items = new String[LinglongConstants.reportReasons.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = LinglongConstants.reportReasons.valueAt(i);
        }
        new AlertDialog.Builder(context).setTitle("举报").setItems(items, listener).show();
    }

    /**
     * 32 lowercase hex digits of the MD5 of the UTF-8 bytes. The password is sent as this hash.
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // ---- links carried in the shared LinkedME link (control parameter "linglongLinked"); they use the
    // linglongsalon:// hosts that CommonWebFragment routes

    public static String getLinkTag(String url) {
        return "linglongsalon://openwebview?webUrl=" + Uri.encode(url);
    }

    public static String getSalonLinkTag(int salonId) {
        return "linglongsalon://opensalon?salonId=" + salonId;
    }

    public static String buildLinkTag(int salonId, int takePartId) {
        return "linglongsalon://opentakepart?salonId=" + salonId + "&takeId=" + takePartId;
    }

    public static String buildLinkTag(int activityId) {
        return "linglongsalon://openactivity?activityid=" + activityId;
    }

    public static String buildPostLinkTag(int postId) {
        return "linglongsalon://openactivitypost?postid=" + postId;
    }

    // ---- text

    /**
     * 9999 -> "9999", 12345 -> "1.2万".
     */
    public static String formatCount(int count) {
        if (count < 10000) {
            return String.valueOf(count);
        }
        return String.format("%.1f万", count / 10000f);
    }

    /**
     * Comma-separated labels joined with the separator.
     */
    public static String formatLabel(String label, String separator) {
        return label == null ? "" : label.replace(",", separator);
    }

    /**
     * Body text as shown: trimmed, "" for null.
     */
    public static String formatContentText(String text) {
        return text == null ? "" : text.trim();
    }

    /**
     * Makes the web addresses in the text clickable.
     */
    public static void applyContentLinks(TextView textView, Content content) {
        Linkify.addLinks(textView, Linkify.WEB_URLS);
    }

    // ---- files

    public static void copyAssets(Context context, String assetDir, String destDir) {
        try {
            String[] names = context.getAssets().list(assetDir);
            new File(destDir).mkdirs();
            for (String name : names) {
                String assetPath = assetDir + "/" + name;
                String destPath = destDir + File.separator + name;
                if (context.getAssets().list(assetPath).length > 0) {
                    copyAssets(context, assetPath, destPath);
                } else {
                    copy(context.getAssets().open(assetPath), new FileOutputStream(destPath));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * File path of a file:// or content:// uri (or a bare path); null when it cannot be found.
     */
    public static String getPath(Context context, Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            return uri.getPath();
        }
        if ("content".equals(scheme)) {
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * A unique Qiniu key that keeps the file name, whose "_w_h_.jpg" tail BitmapUtils.parseImageSize reads.
     */
    public static String getUploadKey(String localPath) {
        return md5(localPath + System.currentTimeMillis()) + "_" + new File(localPath).getName();
    }

    public static File createImageFile(String name) {
        return new File(BitmapUtils.getAppImageDirectory(), name);
    }

    public static void saveBitmap(Bitmap bitmap, File file) {
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the bitmap and shows it in the view.
     */
    public static void saveBitmapTo(Context context, ImageView imageView, Bitmap bitmap, File file) {
        saveBitmap(bitmap, file);
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Copies the file, making the missing directories. False when the copy failed.
     */
    public static boolean saveFile(File src, String destPath) {
        try {
            File dest = new File(destPath);
            dest.getParentFile().mkdirs();
            copy(new FileInputStream(src), new FileOutputStream(dest));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean saveFile(File src, String dir, String name) {
        return saveFile(src, dir + File.separator + name);
    }

    /**
     * Where a downloaded content image is kept; ContentEditor reads it back from there.
     */
    public static String getCacheName(String tag) {
        return LinglongConstants.IMAGE_CACHE_DIR + tag + ".jpg";
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        try {
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            try {
                in.close();
            } finally {
                out.close();
            }
        }
    }
}
