/*
 * Runs background jobs for the app on the IntentService worker thread, one job per incoming Intent
 * action. Contact and salon-draft uploads start only when an account is valid. Message queries
 * poll seven categories and broadcast each unread message once. The splash-advert request and the
 * script-bundle check both return through onResponse. For an advert, onResponse stores the first
 * one whose time window holds the current time, waiting for a DownloadManager completion broadcast
 * first when its image is not on disk. For a script bundle whose version differs from the stored
 * one, it downloads and unzips the bundle on a separate thread.
 */
package com.veldefen.linglong.service;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.MessageApi;
import com.veldefen.linglong.api.protocal.ApiType;
import com.veldefen.linglong.model.BaseMessageV2;
import com.veldefen.linglong.model.Message;
import com.veldefen.linglong.api.protocal.OnApiDataReceivedCallback;
import com.veldefen.linglong.api.protocal.Request;
import com.veldefen.linglong.api.protocal.RequestParams;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.Advert;
import com.veldefen.linglong.model.AdvertResponse;
import com.veldefen.linglong.model.JSDocuments;
import com.veldefen.linglong.model.JSVersionInfo;
import com.veldefen.linglong.utils.AppConstants;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.PrefsStore;
import com.veldefen.linglong.utils.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LinglongService extends IntentService implements OnApiDataReceivedCallback {

    public static final String TAG = "LinglongService";

    public static final String ACTION_UPLOAD_PHONE = "ACTION_UPLOAD_PHONE";
    public static final String ACTION_UPLOAD_SALON_DRAFT = "ACTION_UPLOAD_SALON_DRAFT";
    public static final String ACTION_QUERY_MESSAGE = "ACTION_QUERY_MESSAGE";
    public static final String ACTION_NEW_MESSAGE = "ACTION_NEW_MESSAGE";
    public static final String UPDATE_SPLASH_DATA = "UPDATE_SPLASH_DATA";
    public static final String EXTRA_MESSAGE_TYPE = "extra_type";

    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms; the popup interval below doubles this to
     * 1,209,600,000 ms.
     */
    public static final long DURATION_UPLOAD_PHONE = 7L * 24L * 60L * 60L * 1000L; // 7天
    public static final long DURATION_UPLOAD_PHONE_POPUP = 14L * 24L * 60L * 60L * 1000L; // 14天


    /**
     * 广告列表
     */
    private List<Advert> adverts;
    /** The unread notifications already announced (category:id). */
    private static final java.util.Set<String> announced = java.util.Collections.synchronizedSet(new java.util.HashSet<String>());

    public LinglongService() {
        super("LinglongService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if (ACTION_UPLOAD_PHONE.equals(action)) {
            if (Account.hasValidAccount()) {
                new ContactsSyncTask().execute();
            }
        } else if (ACTION_UPLOAD_SALON_DRAFT.equals(action)) {
            if (Account.hasValidAccount()) {
                new UploadSalonDraftTask().execute();
            }
        } else if (ACTION_QUERY_MESSAGE.equals(action)) {
            // Each unread notification is announced once as ACTION_NEW_MESSAGE, extra_type = its category.
            for (int type = 1; Account.hasValidAccount() && type <= 7; type++) {
                // Copies the loop variable into a final local so the anonymous callback can
                // capture it.
                final int category = type;
                MessageApi.getMessageV3(String.valueOf(type), "1", "20", new IResponseCallback<BaseMessageV2>() {
                    @Override
                    public void onSuccess(BaseMessageV2 data) {
                        for (Message message : data.getMessages().getResults()) {
                            // Set.add returns false for a key already present, so a message still
                            // unread on a later query is not announced again.
                            if (message.getReadFlag() == 0 && announced.add(category + ":" + message.getId())) {
                                LocalBroadcastManager.getInstance(LinglongApplication.getInstance())
                                        .sendBroadcast(new Intent(ACTION_NEW_MESSAGE).putExtra(EXTRA_MESSAGE_TYPE, category));
                            }
                        }
                    }

                    @Override
                    public void onError(String message, int code) {
                    }
                });
            }
        } else if (UPDATE_SPLASH_DATA.equals(action)) {
            RequestParams params = new RequestParams();
            // Only the token added by requestApi is sent; the result arrives in onResponse.
            requestApi(ApiType.GET_ADVERT, params);
        }
    }

    @Override
    public void onResponse(Request request) {
        try{
            if (request.isSuccess()) {
                if (request.getApi() == ApiType.GET_ADVERT) {
                    AdvertResponse advertResponse = (AdvertResponse) request.getData();
                    if (advertResponse != null && advertResponse.result != null && advertResponse.result.ads != null && advertResponse.result.ads.size() > 0) {
                        adverts = advertResponse.result.ads;
                        for (int i = 0; i < adverts.size(); i++) {
                            Advert ad = adverts.get(i);
                            // The window check is inclusive at both ends, so an advert with
                            // stop_time equal to now still qualifies.
                            long now = new Date().getTime();
                            if (now >= ad.start_time && now <= ad.stop_time) {
                                //图片已存在的就不重新下载了
                                String totalPath = Environment.getExternalStorageDirectory() + "/com.veldefen.linglong/" + adverts.get(i).img;
                                File file = new File(totalPath);
                                if (!file.exists()) {
                                    // Hands the image to the system download manager, then returns
                                    // at once; the advert is saved only later, when the completion
                                    // broadcast arrives.
                                    Long id = AppConstants.downloadFile(buildImageUrl(adverts.get(i).img), "com.veldefen.linglong", adverts.get(i).img);
                                    AppUtils.logDebug(TAG, "图片开始下载  id==" + id);
                                    registerDownloadReceiver(i, id, totalPath);
                                    // Both branches return, so only the first advert whose window
                                    // holds now is handled; later adverts are skipped.
                                    return;
                                } else {
                                    saveAdvert(adverts.get(i), i, totalPath);
                                    return;
                                }
                            }
                        }
                    } else {//没有就要清空了
                        // An empty or missing advert list clears the stored advert. A list where
                        // no advert is currently active leaves the stored one untouched.
                        PrefsStore.putString("KEY_ADVERT", "");
                        return;
                    }
                } else if (request.getApi() == ApiType.GET_JS) {
                    JSVersionInfo jsVersionInfo = (JSVersionInfo) request.getData();
                    if (jsVersionInfo != null && jsVersionInfo.result != null && jsVersionInfo.result.documents != null && jsVersionInfo.result.documents.size() > 0) {
                        final JSDocuments documents = jsVersionInfo.result.documents.get(0);
                        final String version = documents.version;
                        final String url = documents.url;
                        String cVersion = PrefsStore.getString(this,"JS_VERSION","");
                        // Takes the text after the last slash, so ".../res/h5.zip" gives "h5.zip";
                        // a URL without a slash yields the whole string.
                        final String fileName = url.substring(url.lastIndexOf("/") + 1);
                        // A stored version of "" never equals a real version, so clearing it
                        // forces the next check to download again.
                        if (!version.equals(cVersion)) {
                            // Runs on its own thread because the download and unzip are blocking
                            // work.
                            new Thread() {
                                @Override
                                public void run() {
                                        try{
                                            File file = new File(Environment.getExternalStorageDirectory().getPath()+"/"+fileName);
                                            AppUtils.logDebug(TAG,"file path is == "+file.getPath());
                                            OutputStream fos = new FileOutputStream(file);
                                            try {
                                                AppConstants.downloadToStream(url, fos);
                                            } finally {
                                                // Closes the stream before unzipping so that all
                                                // written bytes are flushed to the file.
                                                fos.close();
                                            }
                                            ZipUtils.unzip(file.getPath(), AppConstants.H5_RES_PATH_BASE);
                                            // Records the version only after unzipping succeeds;
                                            // the catch block resets it so a partial install is
                                            // retried.
                                            PrefsStore.putString(LinglongApplication.getInstance(),"JS_VERSION", version);
                                        }catch (Exception e){
                                            e.printStackTrace();
                                            PrefsStore.putString(LinglongApplication.getInstance(),"JS_VERSION", "");
                                        }
                                }
                            }.start();

                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * 注册下载广播
     */
    private void registerDownloadReceiver(final int position, final Long id, final String path) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        LinglongApplication.getInstance().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long videoId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
                // With a null id the receiver accepts the first completion broadcast for any
                // download.
                if (id != null && videoId != id) {
                    return;
                }
                AppUtils.logDebug(TAG, "收到下载广播  downid==" + videoId+"&&paht=="+path);
                Advert data = adverts.get(position);
                saveAdvert(data, position, path);
                // Unregisters after the first matching broadcast, so each registration saves at
                // most one advert.
                LinglongApplication.getInstance().unregisterReceiver(this);
            }
        }, filter);
    }

    /**
     * 保存广告
     */
    private void saveAdvert(Advert data, int position, String path) {
        data.index = position;
        data.nativePath = path;
        String dataLocal = PrefsStore.getString("KEY_ADVERT", "");
        Gson gson = new Gson();
        List<Advert> dataLocalTemp = gson.fromJson(dataLocal, new com.google.gson.reflect.TypeToken<List<Advert>>() {
        }.getType());
        // Gson returns null for the empty string that marks "no advert", so the list is created
        // here.
        if (dataLocalTemp == null) {
            dataLocalTemp = new ArrayList<Advert>();
        }
        // Clearing discards the previously stored adverts, so at most one advert is kept.
        dataLocalTemp.clear();
        dataLocalTemp.add(data);
        String k = gson.toJson(dataLocalTemp);
        AppUtils.logDebug(TAG, "存入json＝＝" + k);
        PrefsStore.putString("KEY_ADVERT", k);
    }


    public void requestApi(ApiType apiType, RequestParams params) {
        // Every request carries the current account's token; execution calls back into this
        // service's onResponse.
        params.put("token", Account.getAccount().getToken());
        Request request = new Request();
        request.setApi(apiType);
        request.setParams(params);
        request.executeNetworkApi(this);
    }

    private String buildImageUrl(String path) {
        // Appends a fixed query suffix to the image base URL plus path, and the result is passed
        // to the downloader.
        return AppUtils.getImageBaseUrl() + path + "?imageView2/2/w/750";
    }

}
