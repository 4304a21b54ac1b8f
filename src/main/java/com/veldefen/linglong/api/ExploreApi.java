/*
 * Sends the explore and search calls. Each method builds a POST form (token only when
 * Account.hasValidAccount() holds, page, size, app_id "android" and its own filters), queues a
 * SignedStringRequest on the application's queue, and parses the reply with Gson into the
 * callback's type. All six share one reply rule: code 0 calls onSuccess, -10002 first swaps in an
 * empty Account, other codes call onError with the server text, parse failures give onError("",
 * -1) plus an error-log entry, and network failures give a fixed message with -1. searchUsers and
 * searchSalons both post to util/search and return the queued Request.
 */
package com.veldefen.linglong.api;

import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.BaseResponse;
import com.veldefen.linglong.model.BaseSalonCard;
import com.veldefen.linglong.model.BaseSalonCategory;
import com.veldefen.linglong.model.CategoryList;
import com.veldefen.linglong.model.ExploredSalon;
import com.veldefen.linglong.model.ExploredUser;
import com.veldefen.linglong.request.SignedStringRequest;
import com.veldefen.linglong.utils.AppUtils;

import java.util.HashMap;

/**
 * Only static members; the account and the shared request queue are the only state the methods
 * touch.
 */
public class ExploreApi {

    private static final String TAG = ExploreApi.class.getSimpleName();


    public static final int TYPE_HOT = 1;

    public static final int TYPE_LATEST = 2;

    public static final int TYPE_KOL = 3;

    public static final int TYPE_RECOMMENDED = 4;

    public static final int TYPE_ALL = 5;

    /**
     * @param keywork searching keywork
     * @param page    page number
     * @param size    how many records did page contains
     * @param callback return java object if successful
     */
    public static void exploreUsers(String keywork, String page, String size, final IResponseCallback<ExploredUser.ExploredUserWrapper> callback) {
        // Final so the anonymous listeners can capture it for the error-log entry in the catch
        // block.
        final String url;
        HashMap<String, String> params;
        params = new HashMap<>();
        // Calls also work without a login: with no valid account the token is simply left out
        // instead of the call failing.
        if (Account.hasValidAccount()) {
            params.put("token", Account.getAccount().getToken());
        }
        // A null or empty value leaves the "keywork" key out entirely, so the server gets an
        // unfiltered list.
        if (!TextUtils.isEmpty(keywork)) {
            params.put("keywork", keywork);
        }
        params.put("page", page);
        params.put("size", size);
        // Every explore and search call sends app_id "android" along with the caller's values.
        params.put("app_id", "android");
        url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "explore/users");
        AppUtils.logDebug(TAG, "url=" + url);
        SignedStringRequest request = new SignedStringRequest(Request.Method.POST, url,
                params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.logDebug(TAG, response);
                try {

                    Gson gson = new Gson();
                    // The anonymous TypeToken subclass keeps the full generic type, which erasure
                    // would lose, so Gson builds ExploredUserWrapper rather than untyped maps.
                    BaseResponse<ExploredUser.ExploredUserWrapper> baseResponse = gson.fromJson(response,
                            new TypeToken<BaseResponse<ExploredUser.ExploredUserWrapper>>() {
                            }.getType());
                    // Dispatch: 0 delivers the result; -10002 replaces the stored account with an
                    // empty Account and, like any other code, passes the
                    // server description and code to onError.
                    int errorCode = baseResponse.getErrorCode();
                    if (errorCode == 0) {
                        if (callback != null) {
                            callback.onSuccess(baseResponse.getResult());
                        }
                    } else if (errorCode == -10002) {
                        // account is no longer valid, reset it
                        Account.setAccount(new Account());
                        if(callback!=null){
                            callback.onError(baseResponse.getDescription(),errorCode);
                        }
                    } else{
                        if(callback!=null){
                            callback.onError(baseResponse.getDescription(),errorCode);
                        }
                    }
                } catch (Exception e) {
                    // A malformed reply, or one whose parsed object is null, ends here; the
                    // callback gets an empty message with -1, and the url plus the raw reply go to
                    // the error log.
                    e.printStackTrace();
                    Log.e(TAG, "exception when parsing : " + response);
                    if(callback!=null){
                        callback.onError("",-1);
                    }
                    AppUtils.saveErrorLog(LinglongApplication.getInstance(), url + "--" + response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures also use code -1, so callers can only tell them from parse
                // failures by the message: the fixed text here versus "" there.
                if(callback!=null){
                    callback.onError("出现错误，请检查网络",-1);
                }

            }
        });
        // Nothing is returned, so unlike the search methods this request cannot be cancelled
        // through this method.
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * @param tags     all tags
     * @param keywork searching keywork
     * @param page    page
     * @param size    records per page
     * @param callback return java object if successful
     */
    public static void exploreSalons(String keywork, String page, String size, String tags, final IResponseCallback<BaseSalonCard> callback) {
        // The argument order is keywork, page, size, tags, whatever order the javadoc lists them
        // in; exploreSalons("a", "1", "20", "x") sends keywork=a, page=1, size=20, tag=x.
        final String url;
        HashMap<String, String> params;
        params = new HashMap<>();
        if (Account.hasValidAccount()) {
            params.put("token", Account.getAccount().getToken());
        }
        if (!TextUtils.isEmpty(keywork)) {
            params.put("keywork", keywork);
        }
        params.put("page", page);
        params.put("size", size);
        // Unlike keywork, "tag" is always put, even when tags is null or empty.
        params.put("tag", tags);
        params.put("app_id", "android");
        url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "explore/salons");
        AppUtils.logDebug(TAG, "url=" + url);
        SignedStringRequest request = new SignedStringRequest(Request.Method.POST, url,
                params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.logDebug(TAG, response);
                try {

                    Gson gson = new Gson();
                    // Same handling as exploreUsers, but the result is parsed as BaseSalonCard.
                    BaseResponse<BaseSalonCard> baseResponse = gson.fromJson(response,
                            new TypeToken<BaseResponse<BaseSalonCard>>() {
                            }.getType());
                    int errorCode = baseResponse.getErrorCode();
                    if (errorCode == 0) {
                        if (callback != null) {
                            callback.onSuccess(baseResponse.getResult());
                        }
                    } else if (errorCode == -10002) {
                        // account is no longer valid, reset it
                        Account.setAccount(new Account());
                        if(callback!=null){
                            callback.onError(baseResponse.getDescription(),errorCode);
                        }
                    } else{
                        if(callback!=null){
                            callback.onError(baseResponse.getDescription(),errorCode);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "exception when parsing : " + response);
                    if(callback!=null){
                        callback.onError("",-1);
                    }
                    // The error log records the url together with the raw reply that failed to
                    // parse.
                    AppUtils.saveErrorLog(LinglongApplication.getInstance(), url + "--" + response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(callback!=null){
                    callback.onError("出现错误，请检查网络",-1);
                }

            }
        });
        // The callback fires later, from the Volley listener.
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * get salons by category.
     *
     * @param page    page
     * @param size    size
     * @param callback return java object if successful
     */
    public static void exploreSalons(String page, String size, final IResponseCallback<BaseSalonCategory> callback) {
        // An overload told apart by its three arguments: no keyword or tag filter, posted to the
        // explore/salons/v2 path, with the result parsed as BaseSalonCategory.
        final String url;
        HashMap<String, String> params;
        params = new HashMap<>();
        if (Account.hasValidAccount()) {
            params.put("token", Account.getAccount().getToken());
        }

        params.put("page", page);
        params.put("size", size);
        params.put("app_id", "android");
        // The v2 path differs from the four-argument overload, so the reply shape differs as well.
        url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "explore/salons/v2");
        AppUtils.logDebug(TAG, "url=" + url);
        SignedStringRequest request = new SignedStringRequest(Request.Method.POST, url,
                params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.logDebug(TAG, response);
                try {
                    Gson gson = new Gson();
                    // Result typed as BaseSalonCategory; the error-code dispatch is the same as in
                    // the other methods.
                    BaseResponse<BaseSalonCategory> baseResponse = gson.fromJson(response,
                            new TypeToken<BaseResponse<BaseSalonCategory>>() {
                            }.getType());
                    int errorCode = baseResponse.getErrorCode();
                    if (errorCode == 0) {
                        if (callback != null) {
                            callback.onSuccess(baseResponse.getResult());
                        }
                    } else if (errorCode == -10002) {
                        // account is no longer valid, reset it
                        Account.setAccount(new Account());
                        if(callback!=null){
                            callback.onError(baseResponse.getDescription(),errorCode);
                        }
                    } else{
                        if(callback!=null){
                            callback.onError(baseResponse.getDescription(),errorCode);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "exception when parsing : " + response);
                    if(callback!=null){
                        callback.onError("",-1);
                    }
                    AppUtils.saveErrorLog(LinglongApplication.getInstance(), url + "--" + response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(callback!=null){
                    callback.onError("出现错误，请检查网络",-1);
                }

            }
        });
        // Queued without returning the request.
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Return card type salons
     * @param page page number
     * @param size page size
     * @param type card category type
     * @param tags other selected tags
     * @param callback return java object if successful
     */
    public static void exploreSalonsByTag(String page, String size, String type, String tags,
                                          final IResponseCallback<CategoryList> callback) {
        // Lists the salons of one category: type picks the category and tags optionally narrows
        // it.
        final String url;
        HashMap<String, String> params;
        params = new HashMap<>();
        if (Account.hasValidAccount()) {
            params.put("token", Account.getAccount().getToken());
        }
        params.put("page", page);
        params.put("size", size);
        // type is always put, even if null or empty.
        params.put("type", type);
        // The tag filter is sent only when non-empty, unlike the four-argument exploreSalons,
        // which always sends it.
        if (!TextUtils.isEmpty(tags)) {
            params.put("tag", tags);
        }
        params.put("app_id", "android");
        // Posts to explore/salons/v2/list, the list endpoint below the category overview.
        url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "explore/salons/v2/list");
        AppUtils.logDebug(TAG, "url=" + url);
        SignedStringRequest request = new SignedStringRequest(Request.Method.POST, url,
                params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.logDebug(TAG, response);
                try {
                    Gson gson = new Gson();
                    BaseResponse<CategoryList> baseResponse = gson.fromJson(response,
                            new TypeToken<BaseResponse<CategoryList>>() {
                            }.getType());
                    int errorCode = baseResponse.getErrorCode();
                    if (errorCode == 0) {
                        if (callback != null) {
                            callback.onSuccess(baseResponse.getResult());
                        }
                    } else if (errorCode == -10002) {
                        // account is no longer valid, reset it
                        Account.setAccount(new Account());
                        if(callback!=null){
                            callback.onError(baseResponse.getDescription(),errorCode);
                        }
                    } else{
                        if(callback!=null){
                            callback.onError(baseResponse.getDescription(),errorCode);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "exception when parsing : " + response);
                    if(callback!=null){
                        callback.onError("",-1);
                    }
                    AppUtils.saveErrorLog(LinglongApplication.getInstance(), url + "--" + response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(callback!=null){
                    callback.onError("出现错误，请检查网络",-1);
                }

            }
        });
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }


    /**
     * @param keyword key word
     * @param page         page number
     * @param size         how many records did page contains
     * @param type  specifies what properties should the return value contains.
     * @param callback     return java object if successful
     */
    public static Request<String> searchUsers(String keyword, String page, String size,
                                             String type, final IResponseCallback<ExploredUser.ExploredUserWrapper> callback) {

        // Returns the queued request, unlike the explore methods, which return nothing.
        final String url;
        HashMap<String, String> params;
        params = new HashMap<>();
        if (Account.hasValidAccount()) {
            params.put("token", Account.getAccount().getToken());
        }
        if (!TextUtils.isEmpty(keyword)) {
            // This search sends the key "keyword", while the explore calls use "keywork"; an empty
            // or null value leaves it out.
            params.put("keyword", keyword);
        }
        // type is always sent and, per the javadoc, sets which properties the reply contains.
        params.put("type", type);

        params.put("page", page);
        params.put("size", size);
        params.put("app_id", "android");
        // Same endpoint as searchSalons; only the Gson target type differs, so type must request
        // the user-shaped reply.
        url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "util/search");
        AppUtils.logDebug(TAG, "url=" + url);
        SignedStringRequest request = new SignedStringRequest(Request.Method.POST, url,
                params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.logDebug(TAG, response);
                try {
                    Gson gson = new Gson();
                    // The reply is parsed as ExploredUserWrapper, the same type exploreUsers uses.
                    BaseResponse<ExploredUser.ExploredUserWrapper> baseResponse = gson.fromJson(response,
                            new TypeToken<BaseResponse<ExploredUser.ExploredUserWrapper>>() {
                            }.getType());
                    int errorCode = baseResponse.getErrorCode();
                    if (errorCode == 0) {
                        if (callback != null) {
                            callback.onSuccess(baseResponse.getResult());
                        }
                    } else if (errorCode == -10002) {
                        // account is no longer valid, reset it
                        Account.setAccount(new Account());
                        if(callback!=null){
                            callback.onError(baseResponse.getDescription(),errorCode);
                        }
                    } else{
                        if(callback!=null){
                            callback.onError(baseResponse.getDescription(),errorCode);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "exception when parsing : " + response);
                    if(callback!=null){
                        callback.onError("",-1);
                    }
                    AppUtils.saveErrorLog(LinglongApplication.getInstance(), url + "--" + response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(callback!=null){
                    callback.onError("出现错误，请检查网络",-1);
                }

            }
        });
        // RequestQueue.add returns the request passed in, so callers get this SignedStringRequest
        // and can cancel it, for example when a newer search replaces it.
        return LinglongApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * @param keyword key word
     * @param page         page number
     * @param size         how many records did page contains
     * @param type  specifies what properties should the return value contains.
     * @param callback     return java object if successful
     */
    public static  Request<String>  searchSalons(String keyword, String page, String size,
                                                 String type, final IResponseCallback<ExploredSalon> callback) {

        // Same form as searchUsers, including the "keyword" key and the mandatory type.
        final String url;
        HashMap<String, String> params;
        params = new HashMap<>();
        if (Account.hasValidAccount()) {
            params.put("token", Account.getAccount().getToken());
        }
        if (!TextUtils.isEmpty(keyword)) {
            params.put("keyword", keyword);
        }
        params.put("type", type);

        params.put("page", page);
        params.put("size", size);
        params.put("app_id", "android");
        // Shares util/search with searchUsers; the type argument decides which reply shape comes
        // back.
        url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "util/search");
        AppUtils.logDebug(TAG, "url=" + url);
        SignedStringRequest request = new SignedStringRequest(Request.Method.POST, url,
                params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.logDebug(TAG, response);
                try {
                    Gson gson = new Gson();
                    // The reply is parsed as ExploredSalon; all other handling matches
                    // searchUsers.
                    BaseResponse<ExploredSalon> baseResponse = gson.fromJson(response,
                            new TypeToken<BaseResponse<ExploredSalon>>() {
                            }.getType());
                    int errorCode = baseResponse.getErrorCode();
                    if (errorCode == 0) {
                        if (callback != null) {
                            callback.onSuccess(baseResponse.getResult());
                        }
                    } else if (errorCode == -10002) {
                        // account is no longer valid, reset it
                        Account.setAccount(new Account());
                        if(callback!=null){
                            callback.onError(baseResponse.getDescription(),errorCode);
                        }
                    } else{
                        if(callback!=null){
                            callback.onError(baseResponse.getDescription(),errorCode);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "exception when parsing : " + response);
                    if(callback!=null){
                        callback.onError("",-1);
                    }
                    AppUtils.saveErrorLog(LinglongApplication.getInstance(), url + "--" + response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(callback!=null){
                    callback.onError("出现错误，请检查网络",-1);
                }

            }
        });
        // Returns the queued request so the caller can cancel a search that is still pending.
        return LinglongApplication.getInstance().getRequestQueue().add(request);
    }
}
