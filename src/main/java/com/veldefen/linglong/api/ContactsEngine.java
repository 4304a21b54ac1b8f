/*
 * Reads the device contacts into name/phone maps and sends three signed POST calls about the
 * current user: read the "isforbid" flag into preferences, set that flag, and fetch a paged user
 * list. Each network method builds a form map holding the stored account token. It then queues a
 * SignedStringRequest on the application's shared request queue and returns before the reply
 * arrives. The Volley listener parses the reply with Gson into a BaseResponse. getUserForbidStatus
 * stores what it reads and calls nobody back. The other two report through an IResponseCallback,
 * using -1 as the code for both parse and network failures.
 */
package com.veldefen.linglong.api;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.BaseResponse;
import com.veldefen.linglong.model.Isforbid;
import com.veldefen.linglong.model.Result;
import com.veldefen.linglong.request.SignedStringRequest;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.PrefsStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Only static methods; the log tag is the only field, so calls share just the stored account and
 * the application's request queue.
 */
public class ContactsEngine {

    private static final String TAG = ContactsEngine.class.getSimpleName();

    /*
    * 获得手机通讯录列表
    *
    * */
    public static List<HashMap<String, String>> getAllContacts(Context mContext) {
        // 1.获取内容解析者
        ContentResolver resolver = mContext.getContentResolver();
        // 2.解析raw_contacts表数据,ID
        Uri uri = Uri.parse("content://com.android.contacts/raw_contacts");
        // 3.解析Data表
        Uri datauri = Uri.parse("content://com.android.contacts/data");
        // 4.查询ID
        Cursor rawCursor = resolver.query(uri, new String[] { "contact_id" },
                null, null, null);
        // One map is added for each raw_contacts row whose contact_id is non-null, so the list is
        // never null but may be empty.
        List<HashMap<String, String>> contacts = new ArrayList<HashMap<String, String>>();
        while (rawCursor.moveToNext()) {
            // 获取第0列数据
            String id = rawCursor.getString(0);
            // A row with a null contact_id is skipped and adds no map to the result.
            if (id != null) {
                // 5.查询data表数据
                Cursor dataCursor = resolver.query(datauri, new String[] {
                                "data1", "mimetype" }, "raw_contact_id=?",
                        new String[] { id }, null);
                // Each data row overwrites the same key, so only the last phone row read is kept:
                // numbers A then B leave "phone" = B.
                HashMap<String, String> map = new HashMap<String, String>();
                // 6.遍历dataCursor
                while (dataCursor.moveToNext()) {
                    // 获取第0列数据
                    String data = dataCursor.getString(0);
                    // 获取第1列数据
                    String type = dataCursor.getString(1);
                    // Rows of any other mimetype are read and ignored, so the map only ever holds
                    // the keys "name" and "phone".
                    if (type.equals("vnd.android.cursor.item/phone_v2")) {
                        // 电话
                        map.put("phone", data);
                    } else if (type.equals("vnd.android.cursor.item/name")) {
                        // 姓名
                        map.put("name", data);
                    }
                }

                // The map is added even when no data row matched, so callers must handle a missing
                // "name" or "phone" key.
                contacts.add(map);
                // 7.关闭游标
                dataCursor.close();
            }

        }
        // 8.关闭游标
        rawCursor.close();
        // Both cursors are closed before returning; nothing here catches an exception thrown from
        // a query or a read.
        return contacts;
    }


    /*
     * 用户查询是否允许别人找到我
     * */
    public static void getUserForbidStatus() {

        // Declared final so both anonymous listeners can capture it for the error-log entry.
        final String url;
        HashMap<String, String> params;
        params = new HashMap<>();
        // Account.getAccount() is dereferenced directly, so a stored account must exist before
        // this is called.
        params.put("token", Account.getAccount().getToken());
        url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "user/getUserForbidStatus");
        AppUtils.logDebug(TAG, "url=" + url);
        SignedStringRequest request = new SignedStringRequest(Request.Method.POST, url,
                params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.logDebug(TAG, response
                        .toString());

                try {
                    Gson gson = new Gson();
                    // The server error code is not read here; a reply without a result makes
                    // getResult() null and the next line throws into the catch.
                    BaseResponse<Isforbid> baseResponse = gson.fromJson(response,
                            new TypeToken<BaseResponse<Isforbid>>() {
                            }.getType());

                    // The raw server value is stored under the preference key "isforbid" and
                    // overwrites any earlier value.
                    PrefsStore.putString(LinglongApplication.getInstance(),
                            "isforbid", baseResponse.getResult().getIsforbid());

                    AppUtils.logDebug(TAG + "666666666666666666666       ", baseResponse
                            .getResult().getIsforbid().toString());



                } catch (Exception e) {
                    // On a parse failure no caller is told; only the stack trace, a log line and
                    // an error-log entry (url plus raw reply) record it.
                    e.printStackTrace();
                    Log.e(TAG, "exception when parsing : " + response);
                    AppUtils.saveErrorLog(LinglongApplication.getInstance(), url + "--" + response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure is only logged, so the stored "isforbid" preference keeps its
                // previous value.
                AppUtils.logDebug(TAG, error.getMessage());
            }
        });

        // The method returns as soon as the request is queued; the preference is written later,
        // when the reply is handled.
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }

    /*
     * 设置用户禁止其他用户找到我
     *
     * */
    public static void setUserForbidStatus(String type, final IResponseCallback<String> callback) {

        // Same pattern as getUserForbidStatus, but the outcome goes to the callback instead of
        // preferences.
        final String url;
        HashMap<String, String> params;
        params = new HashMap<>();
        params.put("token", Account.getAccount().getToken());
        // The caller's type string is sent as given.
        params.put("type", type);
        url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "user/forbid");
        AppUtils.logDebug(TAG, "url=" + url);

        SignedStringRequest request = new SignedStringRequest(Request.Method.POST, url,
                params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.logDebug(TAG + "禁止用户找到我", response
                        .toString());

                try {
                    Gson gson = new Gson();
                    BaseResponse<Object> baseResponse = gson.fromJson(response,
                            new TypeToken<BaseResponse<Object>>() {
                            }.getType());

                    // The code is read first, and only 0 counts as success.
                    int errorCode = baseResponse.getErrorCode();
                    if (errorCode == 0) {
                        if (callback != null) {
                            // Gson parses an Object-typed result into maps, lists, strings or
                            // Doubles, so a JSON number 1 reaches onSuccess as "1.0".
                            callback.onSuccess(baseResponse.getResult().toString());
                        }
                    } else {
                        if (callback != null) {
                            // Any non-zero code reaches the callback with the server's description
                            // and that code.
                            callback.onError(baseResponse.getDescription(), errorCode);
                        }
                    }

                } catch (Exception e) {
                    // A parse failure or a null result lands here, and the callback gets
                    // onError("", -1).
                    e.printStackTrace();
                    Log.e(TAG, "exception when parsing :禁止其他用户找到我   异常了 "
                            + response);
                    if (callback != null) {
                        callback.onError("", -1);
                    }
                    AppUtils.saveErrorLog(LinglongApplication.getInstance(), url + "--" + response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are logged and reported to the callback.
                AppUtils.logDebug(TAG, error.getMessage());
                if (callback != null) {
                    callback.onError("出现错误，请检查网络", -1);
                }
            }
        });

        // Queued and not returned, so this request cannot be cancelled through this method.
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }


    /**
     * 根据电话号码搜索用户
     */
    public static void getPhoneUsersList(String phone, String page, String size,
                                                 final IResponseCallback<String> callback) {
        // The form holds token, page and size; page and size are passed through as given.
        final String url;
        HashMap<String, String> params;
        params = new HashMap<>();
        params.put("token", Account.getAccount().getToken());
        params.put("page", page);
        params.put("size", size);
        url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "user/getPhoneUsersList");
        AppUtils.logDebug(TAG, "url=" + url);

        SignedStringRequest request = new SignedStringRequest(Request.Method.POST, url,
                params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.logDebug(TAG+"9999999   ", response);
                try {
                    Gson gson = new Gson();
                    BaseResponse<Result> baseResponse = gson.fromJson(response,
                            new TypeToken<BaseResponse<Result>>() {
                            }.getType());

                    int errorCode = baseResponse.getErrorCode();
                    if (errorCode == 0) {
                        if (callback != null) {
                            // The callback gets the toString() of the nested result list, not
                            // objects; a null result, users or results throws into the catch and
                            // yields onError("", -1).
                            callback.onSuccess(baseResponse.getResult().getUsers().getResults().toString());
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(baseResponse.getDescription(), errorCode);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "exception when parsing : " + response);
                    if (callback != null) {
                        callback.onError("", -1);
                    }
                    AppUtils.saveErrorLog(LinglongApplication.getInstance(), url + "--" + response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // This error listener logs nothing and only reports the fixed network message with
                // code -1.
                if (callback != null) {
                    callback.onError("出现错误，请检查网络", -1);
                }
            }
        });

        // The callback runs later, from the Volley listener, after this method has returned.
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }


}
