/*
 * Holds process-wide services for the app. onCreate stores the singleton that getInstance returns,
 * builds the Volley request queue, opens the writable database and its DAO session, configures the
 * image loader, and starts the push, analytics, deep-link and crash-handling libraries. Most
 * getters compute their value on first call and cache it in a field, where null or zero means not
 * yet known, so a failed lookup is retried on the next call. Category labels come from preferences
 * or a built-in JSON list, then fetchLabels refreshes them from the server and swaps the cached
 * list asynchronously.
 */
package com.veldefen.linglong;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.WindowManager;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.qiniu.android.storage.UploadManager;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.SalonApi;
import com.veldefen.linglong.dao.DaoSession;
import com.veldefen.linglong.dao.DatabaseSchema;
import com.veldefen.linglong.model.Label;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.CrashHandler;
import com.veldefen.linglong.utils.PrefsStore;

import java.io.File;
import java.util.List;

public class LinglongApplication extends Application {

    private static final String TAG = LinglongApplication.class.getSimpleName();
    private RequestQueue requestQueue;
    /**
     * Set in onCreate; getInstance returns null before the application object has been created.
     */
    private static LinglongApplication instance;
    /**
     * Zero means not yet measured; see getScreenWidth.
     */
    private int screenWidth;
    /**
     * Computed once when the class loads, as the external storage root plus the package name;
     * initImageLoader uses it as the disk cache folder.
     */
    public static final String SDCARD_CACHE_DIR = Environment.getExternalStorageDirectory() + "/com.veldefen.linglong";
    private String versionName;
    private UploadManager client;
    private String channel;
    private int versionCode;
    private SQLiteDatabase database;
    private DatabaseSchema daoMaster;
    private DaoSession daoSession;
    /**
     * Null until getLabels or a successful fetchLabels fills it.
     */
    private List<Label> labels;
    private String pageName;

    public String getPageName() {
        return pageName;
    }

    public void setPageName(String pageName) {
        // Every page name change is written to the debug log before it is stored.
        AppUtils.logDebug(TAG, "pageName==" + pageName);
        this.pageName = pageName;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        requestQueue = Volley.newRequestQueue(this);
        // Assigned before the database, image loader and library setup below, so getInstance
        // already returns this during those steps.
        instance = this;
        // Push and analytics debug output follows BuildConfig.DEBUG, which is false in this
        // release build.
        JPushInterface.setDebugMode(BuildConfig.DEBUG);

        // The analytics SDK is told not to catch uncaught exceptions; CrashHandler is initialised
        // last in this method.
        com.umeng.analytics.MobclickAgent.setCatchUncaughtExceptions(false);
        com.umeng.analytics.MobclickAgent.setDebugMode(BuildConfig.DEBUG);

        // Opens or creates the database linglong-db; getWritableDatabase runs the helper's create
        // or upgrade steps before returning.
        DatabaseSchema.UpgradingOpenHelper helper = new DatabaseSchema.UpgradingOpenHelper(this, "linglong-db", null);
        database = helper.getWritableDatabase();
        daoMaster = new DatabaseSchema(database);
        daoSession = daoMaster.newSession();

        initImageLoader(this, null);
        // A failure while starting LinkedMe is printed and ignored so the rest of startup still
        // runs.
        try {
            com.microquation.linkedme.android.LinkedMe.getInstance(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        CrashHandler.getInstance().init(this);
    }

    /**
     * Null displayOptions selects createDisplayOptions as the defaults. The loader runs 5 threads
     * at priority 3, serves the newest requests first (LIFO), sizes the memory cache at 30 * 1024
     * * 1024 = 31,457,280 bytes, keeps one size per image in memory, and names disk files by MD5
     * hash in an unbounded cache at SDCARD_CACHE_DIR.
     */
    public static void initImageLoader(Context context, com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions) {
        com.nostra13.universalimageloader.core.DisplayImageOptions defaultDisplayOptions;
        if (displayOptions == null) {
            defaultDisplayOptions = createDisplayOptions(context);
        } else {
            defaultDisplayOptions = displayOptions;
        }
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPoolSize(5)
                .defaultDisplayImageOptions(defaultDisplayOptions)
                .threadPriority(3)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache())
                .memoryCacheSize(30 * 1024 * 1024)
                .diskCache(new com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache(new File(SDCARD_CACHE_DIR)))
                .build();
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(config);
    }

    /**
     * No placeholder while loading or on failure, the me_head_big drawable for empty URIs, EXIF
     * orientation applied, caching in memory and on disk, and RGB_565 decoding at 2 bytes per
     * pixel instead of the 4 of ARGB_8888.
     */
    private static com.nostra13.universalimageloader.core.DisplayImageOptions createDisplayOptions(Context context) {
        return new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .showImageOnLoading(null)
                .showImageForEmptyUri(R.drawable.me_head_big)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnFail(null)
                .considerExifParams(true)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
    }


    public DaoSession getDaoSession() {
        return daoSession;
    }

    /**
     * The callback runs later, so getLabels may return the local list first and the server list
     * afterwards.
     */
    public void fetchLabels() {
        SalonApi.getSalonLabels(new IResponseCallback() {
            @Override
            public void onSuccess(Object result) {
                // The result is cast to Label.BaseLabels, and its list replaces the cached field
                // outright.
                setLabels((Label.BaseLabels) result);
            }

            public void setLabels(Label.BaseLabels labels) {
                LinglongApplication.this.labels = labels.getLabels();
            }

            @Override
            public void onError(String message, int errorCode) {
                // Only the error code is logged; the current labels stay in place.
                AppUtils.logDebug(TAG, "error to get labels: " + errorCode);
            }
        });
    }


    public RequestQueue getRequestQueue() {
        // Rebuilt lazily if the field is null, although onCreate normally creates it.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }

    public UploadManager getClient() {
        // Built once on first call and reused, so the property is read only that first time.
        if (client == null) {
            // The upload host comes from the setting "linglong.upload" when given (the server stand-in sets it).
            String upHost = System.getProperty("linglong.upload");
            // With a host given, a FixedZone listing only that host is used; otherwise the
            // uploader's default configuration applies.
            client = upHost == null ? new UploadManager() : new UploadManager(new com.qiniu.android.storage.Configuration.Builder()
                    .zone(new com.qiniu.android.common.FixedZone(new String[]{upHost})).build());
        }
        return client;
    }

    public static LinglongApplication getInstance() {
        return instance;
    }

    public int getScreenWidth() {
        // Measured once in pixels from the default display and cached, so later calls return the
        // width seen on the first call.
        if (screenWidth == 0) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            screenWidth = wm.getDefaultDisplay().getWidth();
        }
        return screenWidth;
    }

    public String getVersionName() {
        // Null means no lookup has succeeded yet; a failure is printed and the next call tries
        // again.
        if (versionName == null) {
            try {
                versionName =
                        getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return versionName;
    }

    public int getVersionCode() {
        // Zero doubles as the not-yet-read marker, so a failed lookup returns 0 and is retried on
        // the next call.
        if (versionCode == 0) {
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionCode = packageInfo.versionCode;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return versionCode;
    }

    public List<Label> getLabels() {
        // First load: reads the saved label JSON under the key pref_lables, defaulting to a
        // built-in JSON list when the preference is absent, and parses it with Gson into
        // List<Label>.
        if (labels == null) {
            try {
                String jsonMock = PrefsStore.getString(this, "pref_lables", "[{\"id\":\"1\",\"name\":\"娱乐\",\"img_url_big\":\"Rectangle 29@2x.png\",\"img_url_small\":\"\",\"des\":\"\",\"sort\":100,\"delete_flag\":0},{\"id\":\"4\",\"name\":\"文艺\",\"img_url_big\":\"文艺@2x.png\",\"img_url_small\":\"\",\"des\":\"\",\"sort\":90,\"delete_flag\":0},{\"id\":\"3\",\"name\":\"乐活\",\"img_url_big\":\"乐活@2x.png\",\"img_url_small\":\"\",\"des\":\"\",\"sort\":80,\"delete_flag\":0},{\"id\":\"8\",\"name\":\"旅行\",\"img_url_big\":\"旅行@2x.png\",\"img_url_small\":\"\",\"des\":\"\",\"sort\":70,\"delete_flag\":0},{\"id\":\"9\",\"name\":\"吃喝\",\"img_url_big\":\"吃喝@2x.png\",\"img_url_small\":\"\",\"des\":\"\",\"sort\":60,\"delete_flag\":0},{\"id\":\"6\",\"name\":\"时尚\",\"img_url_big\":\"时尚@2x.png\",\"img_url_small\":\"\",\"des\":\"\",\"sort\":50,\"delete_flag\":0},{\"id\":\"10\",\"name\":\"美容\",\"img_url_big\":\"美容@2x.png\",\"img_url_small\":\"\",\"des\":\"\",\"sort\":40,\"delete_flag\":0},{\"id\":\"5\",\"name\":\"情感\",\"img_url_big\":\"情感@2x.png\",\"img_url_small\":\"\",\"des\":\"\",\"sort\":30,\"delete_flag\":0},{\"id\":\"2\",\"name\":\"三观\",\"img_url_big\":\"三观@2x.png\",\"img_url_small\":\"\",\"des\":\"\",\"sort\":20,\"delete_flag\":0},{\"id\":\"7\",\"name\":\"其他\",\"img_url_big\":\"其他@2x.png\",\"img_url_small\":\"\",\"des\":\"\",\"sort\":10,\"delete_flag\":0}]");
                Gson gson = new Gson();
                labels = gson.fromJson(jsonMock, new com.google.gson.reflect.TypeToken<List<Label>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A parse failure, a null result or an empty list falls back to parsing a built-in
            // JSON list.
            if (labels == null || labels.size() == 0) {
                Gson gson = new Gson();
                String qJson="[{\"id\":\"1\",\"name\":\"娱乐\",\"img_url_big\":\"Rectangle 29@2x.png\",\"img_url_small\":\"\",\"des\":\"\",\"sort\":100,\"delete_flag\":0},{\"id\":\"4\",\"name\":\"文艺\",\"img_url_big\":\"文艺@2x.png\",\"img_url_small\":\"\",\"des\":\"\",\"sort\":90,\"delete_flag\":0},{\"id\":\"3\",\"name\":\"乐活\",\"img_url_big\":\"乐活@2x.png\",\"img_url_small\":\"\",\"des\":\"\",\"sort\":80,\"delete_flag\":0},{\"id\":\"8\",\"name\":\"旅行\",\"img_url_big\":\"旅行@2x.png\",\"img_url_small\":\"\",\"des\":\"\",\"sort\":70,\"delete_flag\":0},{\"id\":\"9\",\"name\":\"吃喝\",\"img_url_big\":\"吃喝@2x.png\",\"img_url_small\":\"\",\"des\":\"\",\"sort\":60,\"delete_flag\":0},{\"id\":\"6\",\"name\":\"时尚\",\"img_url_big\":\"时尚@2x.png\",\"img_url_small\":\"\",\"des\":\"\",\"sort\":50,\"delete_flag\":0},{\"id\":\"10\",\"name\":\"美容\",\"img_url_big\":\"美容@2x.png\",\"img_url_small\":\"\",\"des\":\"\",\"sort\":40,\"delete_flag\":0},{\"id\":\"5\",\"name\":\"情感\",\"img_url_big\":\"情感@2x.png\",\"img_url_small\":\"\",\"des\":\"\",\"sort\":30,\"delete_flag\":0},{\"id\":\"2\",\"name\":\"三观\",\"img_url_big\":\"三观@2x.png\",\"img_url_small\":\"\",\"des\":\"\",\"sort\":20,\"delete_flag\":0},{\"id\":\"7\",\"name\":\"其他\",\"img_url_big\":\"其他@2x.png\",\"img_url_small\":\"\",\"des\":\"\",\"sort\":10,\"delete_flag\":0}]";
                labels = gson.fromJson(qJson, new com.google.gson.reflect.TypeToken<List<Label>>() {
                }.getType());
            }
            // Runs only when the cache was empty, and starts a server refresh that may replace the
            // list just returned.
            fetchLabels();
        }
        return labels;
    }

    public String getChannel() {
        // Null or empty means not yet read; only NameNotFoundException is caught.
        if (TextUtils.isEmpty(channel)) {
            try {
                // Reads the UMENG_CHANNEL meta-data entry from the application info.
                channel = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData
                        .getString("UMENG_CHANNEL");
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return channel;
    }

    public String getTelephonyDeviceId() {
        // Returns whatever TelephonyManager.getDeviceId reports each time; nothing is cached.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }
}
