/*
 * Keeps a user event log as one JSON array in the first file of an external-storage directory,
 * then periodically zips and uploads it together with crash logs. getLogFile creates that file
 * holding just "[" when none exists. save and the other writers append one object each, with a
 * leading comma once the file holds more than that "[", and finishLogFile appends IP and time-zone
 * entries and the closing "]". uploadLogs finishes and zips the current file, queues crash logs
 * and every zip, uploads them with the log token, and schedules a broadcast to UploadLogReceiver
 * 30 minutes later.
 */
package com.veldefen.linglong.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;

import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.QiniuApi;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.QiniuToken;
import com.veldefen.linglong.receiver.UploadLogReceiver;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 *  记录用户日志
 */
public class UserLogManager {
    /**
     * Directory for the current text log; only its first file is written.
     */
    public static final String filePath = Environment.getExternalStorageDirectory() + "/linglonguserlog/";
    /**
     * Directory holding zips waiting for upload; they stay there until an upload succeeds.
     */
    public static final String fileZipPath = Environment.getExternalStorageDirectory() + "/linglonguserzip/";
    private static UserLogManager instance;
    private com.google.gson.Gson gson;
    private UserLogManager() {
    }

    public static UserLogManager getInstance() {
        if (instance == null) {
            instance = new UserLogManager();
        }
        return instance;
    }

    /**
     * 客户端ip和服务器国际化时区，需要切换到子线程去处理
     * @param clientIP 客户端IP
     * @param serverTimeZone 服务器国际化时区
     */
    public synchronized void saveAsync(final String clientIP, final String serverTimeZone) {
        // The write runs in an AsyncTask, and any failure is only printed.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    appendIpEntries(clientIP, serverTimeZone);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    /**
     * Appends the client_ip and server_time_zone entries to the log file on the calling thread.
     */
    private void appendIpEntries(String clientIP, String serverTimeZone) throws Exception {
        // Writes two one-key objects, client_ip and server_time_zone. Each holds a millisecond
        // timestamp, the account's user id and the value, all as strings.
        File file = getLogFile();
        String content = ",{\"" + "client_ip" + "\":{" +
                "" + "\"timestamp\":" + "\"" + new Date().getTime() + "\"," +
                "\"user_id\":" + "\"" + String.valueOf(Account.getAccount().getUserid()) + "\"," +
                "\"client_ip\":" + "\"" + clientIP + "\"" + "}}" +
                ",{\"" + "server_time_zone" + "\":{" +
                "" + "\"timestamp\":" + "\"" + new Date().getTime() + "\"," +
                "\"user_id\":" + "\"" + String.valueOf(Account.getAccount().getUserid()) + "\"," +
                "\"server_time_zone\":" + "\"" + serverTimeZone + "\"" + "}}";
        // The leading comma is needed only when the file holds more than the opening "[".
        if (file.length() <= 1) {
            content = content.substring(1);
        }

        // "rwd" mode writes file content through to storage on each write, and seeking to the
        // current length makes the write an append.
        RandomAccessFile ra = new RandomAccessFile(file, "rwd");
        ra.seek(file.length());
        ra.write(content.getBytes());
        ra.close();
    }
    /**
     * 记录日志信息，和视图没有关联（记录的内容在子线程中进行）
     * @param requestName 该业务
     * @param params 参数信息
     */
    public synchronized void record(String requestName, Map<String, String> params) {
        // Same as recordSync, but the write happens on a background AsyncTask.
        save(requestName, params, null, true);
    }
    /**
     * 记录日志信息，和视图没有关联(记录的内容在主线程中直接进行)
     * @param requestName 该业务
     * @param params 参数信息
     */
    public synchronized void recordSync(String requestName, Map<String, String> params) {
        save(requestName, params, null, false);
    }
    /**
     * 记录日志信息，和视图关联
     * @param requestName 该业务
     * @param params 参数信息
     * @param view  视图信息
     */
    public synchronized void recordWithView(String requestName, Map<String, String> params, String view) {
        if ("salon_card_pv".endsWith(requestName))
        {
            AppUtils.logDebug("fuck","写入沙龙pv");
        }

        // Adds the view name to the logged entry when it is not blank.
        save(requestName, params, view, true);
    }

    /**
     * Appends the text exactly as given, with no separating comma, so the text itself must keep
     * the array well formed.
     */
    public synchronized void saveClientLog(final String log){
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    File file = getLogFile();
                    RandomAccessFile ra = new RandomAccessFile(file, "rwd");
                    ra.seek(file.length());
                    ra.write(log.getBytes());
                    ra.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    public synchronized void save(final String requestName, final Map<String, String> params, final String view, final boolean isAsync) {
        // A non-null params map is the caller's own map, so timestamp, view and user_id are added
        // to it in place.
        final Map<String, String> paramsNew = params == null ? new HashMap<String, String>() : params;
        // Both branches build and append the same entry. In the async branch the lock only covers
        // scheduling, and the write happens after save has returned.
        if(isAsync) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        File file = getLogFile();
                        paramsNew.put("timestamp", String.valueOf(new Date().getTime()));     //记录时间戳

                        if(!StringUtils.isBlank(view)) {                                      //视图信息
                            paramsNew.put("view", view);
                        }
                        if (Account.isValidAccount(Account.getAccount())) {                     //用户信息
                            // user_id is only added when Account.isValidAccount accepts the
                            // current account.
                            paramsNew.put("user_id", String.valueOf(Account.getAccount().getUserid()));
                        }
                        String content;

                        if("ad".equals(requestName)){
                            AppUtils.logDebug("store",paramsNew+"");
                        }

                        Map<String, Map<String, String>> mapNew = new HashMap<>();          //文件内容信息
                        // A blank requestName leaves the outer map empty, so "{}" is appended.
                        if(!StringUtils.isBlank(requestName)) {
                            mapNew.put(requestName, paramsNew);
                        }

                        // For requestName "share" and params {id: "5"}, this gives
                        // {"share":{"id":"5","timestamp":"…",…}}; key order follows the HashMap.
                        String contentMap = getGson().toJson(mapNew);

                        // A length of 1 means only the opening "[" is present, so the first entry
                        // goes in without a comma.
                        if (file.length() > 1) {
                            content = "," + contentMap;
                        } else {
                            content = contentMap;
                        }

                        RandomAccessFile ra = new RandomAccessFile(file, "rwd");
                        ra.seek(file.length());
                        ra.write(content.getBytes());
                        ra.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            }.execute();
        }else {
            // Synchronous branch: it does the same steps on the calling thread.
            Map<String, Map<String, String>> mapNew = new HashMap<>();
            paramsNew.put("timestamp", String.valueOf(new Date().getTime()));     //记录时间戳
            if(!StringUtils.isBlank(view)) {                                      //视图信息
                paramsNew.put("view", view);
            }
            if (Account.isValidAccount(Account.getAccount())) {                     //用户信息
                paramsNew.put("user_id", String.valueOf(Account.getAccount().getUserid()));
            }
            if(!StringUtils.isBlank(requestName)) {
                mapNew.put(requestName, paramsNew);
            }
            try {
                String contentMap = getGson().toJson(mapNew);
                String content;

                File file = getLogFile();
                if (file.length() > 1) {
                    content = "," + contentMap;
                } else {
                    content = contentMap;
                }

                RandomAccessFile ra = new RandomAccessFile(file, "rwd");
                ra.seek(file.length());
                ra.write(content.getBytes());
                ra.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes the array. The file must then be moved away, as uploadLogs does, because getLogFile
     * keeps returning this same file for as long as it exists.
     */
    public synchronized void finishLogFile() {
        try {
            // Values come from PrefsStore, with "" when a key is missing.
            appendIpEntries(PrefsStore.getString("KEY_CLIENT_IP", ""),
                    PrefsStore.getString("KEY_SERVE_TIME", ""));
            File file = getLogFile();
            RandomAccessFile ra = new RandomAccessFile(file, "rwd");
            ra.seek(file.length());
            ra.write("]".getBytes());
            ra.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the existing log file, or creates one holding "[". If creation throws, the File
     * object is still returned even though it may not exist.
     */
    public synchronized File getLogFile() {
        File file = findFirstFile(filePath);
        if (file == null) {
            try {
                String deviceId = LinglongApplication.getInstance().getTelephonyDeviceId();
                // Name pattern: android_<milliseconds>_<md5 of device id>.txt.
                String fileName = "android_"+new Date().getTime()+"_"+AppUtils.md5(deviceId)+".txt";
                file = new File(filePath + File.separator + fileName);
                file.createNewFile();

                RandomAccessFile ra = new RandomAccessFile(file, "rwd");
                ra.seek(file.length());
                ra.write("[".getBytes());
                ra.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return file;
    }

    /**
     * Creates the directory when it is missing and then returns null. Otherwise it returns the
     * first listed entry, or null for an empty directory.
     */
    public static synchronized File findFirstFile(String fp) {
        File file = null;
        try {
            File pp = new File(fp);
            if (!pp.exists()) {
                pp.mkdir();
            } else {
                String[] arr = pp.list();
                // File.list gives no guaranteed order, so "first" is whatever name the platform
                // lists first.
                if (arr.length > 0) {
                    file = new File(fp + File.separator + arr[0]);
                }
            }
        } catch (Exception e) {
            AppUtils.logDebug("error:", "" + e);
        }
        return file;
    }
    /**
     * Created on first use and then reused for every save.
     */
    final com.google.gson.Gson getGson() {
        if (gson == null) {
            gson = new com.google.gson.Gson();
        }
        return gson;
    }
    //上传日志


    public void uploadLogs(){
        // Collects the crash logs and zips to upload; the handleToken callback later reads and
        // deletes entries through final indexes.
        final List<File> files=new ArrayList<>();
        String path = UserLogManager.filePath;
        File f = new File(path);
        String[] fileNames= f.list();

        // If the log directory is missing or empty, nothing is uploaded and no alarm is set.
        if (fileNames!=null&&fileNames.length>0) {
            final File file = new File(path, fileNames[0]);
            // The array is closed before zipping, so the uploaded file is complete JSON.
            getInstance().finishLogFile();

            String fileZipName=file.getName().replace(".txt",".zip");
            try {
                // The zip keeps the log's name with .txt changed to .zip. The text file is deleted
                // only when zipping did not throw.
                ZipUtils.zip(file.getPath(), UserLogManager.fileZipPath+fileZipName);
                //删除原来的文件
                file.delete();
            }catch (Exception e){
                e.printStackTrace();
            }


            String crashPath=CrashHandler.getCrashLogDir();
            File crashFile=new File(crashPath);
            if(!crashFile.exists()){
                crashFile.mkdirs();
            }
            String[] crashFilesNames=crashFile.list();
            if(crashFilesNames.length>0){
                for(String crashFileName:crashFilesNames){
                    File crashLogFile=new File(crashFile, crashFileName);

                    String crashFileZipName=crashLogFile.getName().replace(".txt",".zip");
                    try {
                        ZipUtils.zip(crashLogFile.getPath(), UserLogManager.fileZipPath+crashFileZipName);
                        crashLogFile.delete();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    // A crash log is queued as raw text only if it still exists, which happens
                    // when zipping or deleting it threw.
                    if (crashLogFile.exists()) files.add(crashLogFile);
                }
            }


            final com.qiniu.android.storage.UploadManager client = LinglongApplication.getInstance().getClient();



            String zipPath = UserLogManager.fileZipPath;
            File zipFile = new File(zipPath);
            String[] zipFileNames = zipFile.list();
            // Every zip in the directory is queued, including ones left over from earlier runs
            // whose upload did not succeed.
            if(zipFileNames.length >0) {
                for (String zipFileName : zipFileNames) {
                    files.add(new File(zipPath+zipFileName));
                }
            }

            //request token
            QiniuApi.getQiniuToken(new IResponseCallback<QiniuToken>() {
                @Override
                public void onSuccess(QiniuToken data) {
                    handleToken(data);
                }

                // A token failure is ignored; the zips stay on disk for the next run.
                @Override
                public void onError(String error, int errorCode) {

                }

                // Uses the separate log token, with each file's name as its key. A file is deleted
                // only after its own upload reports OK, so failed files are retried by the next
                // run.
                public void handleToken(QiniuToken data) {
                    for (int i=0;i<files.size();i++) {
                        final int index = i;
                        client.put(files.get(i), files.get(i).getName(), data.getLog_token(), new com.qiniu.android.storage.UpCompletionHandler() {
                            @Override
                            public void complete(String key, com.qiniu.android.http.ResponseInfo info, JSONObject response) {
                                if (info.isOK()) {
                                    AppUtils.logDebug("shangchuan", "上传成功");
                                    // Any successful upload clears this flag in PrefsStore.
                                    PrefsStore.putBoolean("KEY_IS_INIT_BASEUSERLOG", false);
                                    files.get(index).delete();
                                }
                            }
                        },null);
                    }
                    // The zips are deleted one by one once uploaded (above): the uploads read them later.
                    file.delete();
                }
            });

            //设置定时器
            Intent intent = new Intent(LinglongApplication.getInstance(), UploadLogReceiver.class);
            intent.setAction("com.veldefen.linglong.UploadLog_ACTION");
            // With request code 0 and no flags, the same broadcast is described on every run, so
            // setting it again replaces the earlier alarm.
            PendingIntent sender = PendingIntent.getBroadcast(LinglongApplication.getInstance(), 0, intent, 0);
            //下次执行时间
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // 30 * 60 seconds = 1800 s, so the next run is due 30 minutes after this one.
            calendar.add(Calendar.SECOND, 30*60);
            AlarmManager am = (AlarmManager) LinglongApplication.getInstance().getSystemService(LinglongApplication.getInstance().ALARM_SERVICE);
            // RTC_WAKEUP fires at wall-clock time and wakes the device if it is asleep.
            am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
        }
    }

}
