/*
 * Wraps the forum's post, comment and report endpoints as static methods. Each one builds a fresh
 * string map of parameters, sends it as a POST through SignedStringRequest on the application's
 * shared Volley queue, and answers through an IResponseCallback that may be null. Every request
 * carries app_id "android". Query methods and reportPost add the stored token only when
 * Account.hasValidAccount() holds, and reset the stored account on error code -10002. The publish,
 * update, delete and fold methods read the token unconditionally. In every method, each response
 * is parsed by Gson into a BaseResponse: code 0 goes to onSuccess, other codes go to onError with
 * the server description, and parse failures and Volley errors both reach onError with code -1.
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
import com.veldefen.linglong.model.CommentList;
import com.veldefen.linglong.model.Post;
import com.veldefen.linglong.model.PostList;
import com.veldefen.linglong.request.SignedStringRequest;
import com.veldefen.linglong.utils.AppUtils;

import java.util.HashMap;

public class PostApi {
    /**
     * Log tag shared by the AppUtils.logDebug and Log.e calls below; getSimpleName yields
     * "PostApi", without the package.
     */
    private static final String TAG = PostApi.class.getSimpleName();

    /**
     * Fetches one page of posts for a salon. This works without login because the token is added
     * only when a valid account exists. page and size are passed through unchanged as strings.
     * Error code -10002 replaces the stored account and goes to onError.
     */
    public static void getPostsBySalonId(String salonId, String postType, String sort, String page, String size,
                                                      final IResponseCallback<PostList> callback) {
        // A new map per call means concurrent requests never share parameter state; the keys are
        // the parameter names the endpoint reads.
        HashMap<String, String> params = new HashMap<>();
        // Signed-out callers send no token key at all rather than an empty value, so the same
        // method serves both anonymous and logged-in browsing.
        if (Account.hasValidAccount()) {
            params.put("token", Account.getAccount().getToken());
        }
        // The salon id travels under the generic key id; several endpoints here reuse id for
        // whatever object they address, so check the key per endpoint before renaming.
        params.put("id", salonId);
        params.put("type", postType);
        params.put("sort", sort);
        params.put("page", page);
        params.put("size", size);
        params.put("app_id", "android");
        // The endpoint path is resolved against AppUtils.getBaseUrl(); url is final because the
        // response listener captures it for the error-log entry written on parse failure.
        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "post/queryPostsBySalonId");
        AppUtils.logDebug(TAG, "url=" + url);
        // The first listener receives any response body Volley delivers as a string, and the
        // second receives transport failures and non-2xx statuses, so exactly one of them runs per
        // request.
        SignedStringRequest signedRequest = new SignedStringRequest(Request.Method.POST,
                url, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.logDebug(TAG, response);
                try {
                    // The anonymous TypeToken subclass keeps the generic argument PostList at
                    // runtime, which Gson needs to build result as a PostList instead of a raw
                    // map. A blank response makes fromJson return null, so getErrorCode throws and
                    // the catch block reports it.
                    BaseResponse<PostList> wrapper = new Gson().fromJson(response, new TypeToken<BaseResponse<PostList>>() {}.getType());
                    final int code = wrapper.getErrorCode();
                    // Code 0 is the only success value; result is passed on as Gson built it and
                    // is null when the JSON has no result field.
                    if (code == 0) {
                        if (callback != null) {
                            callback.onSuccess(wrapper.getResult());
                        }
                    } else if (code == -10002) {
                        // clear user info
                        Account emptyAccount = new Account();
                        // The blank account replaces the stored one, and onError gets the code.
                        Account.setAccount(emptyAccount);
                        if (callback != null) {
                            callback.onError(wrapper.getDescription(), code);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(wrapper.getDescription(), code);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "exception when parsing : " + response);
                    if (callback != null) {
                        // Parse failures report code -1 with an empty description, the same code
                        // the network branch uses; only the message text tells the two apart.
                        callback.onError("", -1);
                    }
                    // Example: for a response body "oops" the saved entry is the request URL
                    // followed by "--oops", so the log shows which endpoint returned the
                    // unparseable text.
                    String errorLog = url + "--" + response;
                    AppUtils.saveErrorLog(LinglongApplication.getInstance(), errorLog);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley's error detail is dropped, and the callback always gets the same fixed
                // message with code -1, whether the cause was a timeout, no connection or an HTTP
                // error status.
                if (callback != null) {
                    callback.onError("出现错误，请检查网络", -1);
                }
            }
        }
        );
        // Enqueuing is the last step; the method returns at once and the callback fires later,
        // when the queue delivers the response or the error.
        LinglongApplication.getInstance().getRequestQueue().add(signedRequest);
    }

    /**
     * Sends a new post from caller-supplied fields. token and app_id are written into the caller's
     * own map, so that map holds both keys after the call, and any existing entries under those
     * names are overwritten. The token is read without a hasValidAccount check, so a signed-in
     * account is expected. Unlike the query calls, -10002 only goes to onError here and the stored
     * account is left as it is.
     */
    public static void publishPost(HashMap<String, String> params,
                                  final IResponseCallback<Object> callback) {
        params.put("token", Account.getAccount().getToken());
        params.put("app_id", "android");
        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "post/publishPost");
        AppUtils.logDebug(TAG, "url=" + url);
        SignedStringRequest signedRequest = new SignedStringRequest(Request.Method.POST,
                url, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.logDebug(TAG, response);
                try {
                    // With Object as the result type, Gson builds whatever JSON shape result has,
                    // such as a map, list, string or Double, so callers must not assume a specific
                    // class.
                    BaseResponse<Object> wrapper = new Gson().fromJson(response,
                            new TypeToken<BaseResponse<Object>>() {}.getType());
                    final int code = wrapper.getErrorCode();
                    // There is no -10002 branch, so every non-zero code goes to onError unchanged.
                    if (code == 0) {
                        if (callback != null) {
                            callback.onSuccess(wrapper.getResult());
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(wrapper.getDescription(), code);
                        }
                    }
                } catch (Exception e) {
                    // Same parse-failure path as every method here: stack trace, Log.e with the
                    // raw body, onError("", -1) and an error-log entry keyed by url.
                    e.printStackTrace();
                    Log.e(TAG, "exception when parsing : " + response);
                    if (callback != null) {
                        callback.onError("", -1);
                    }
                    String errorLog = url + "--" + response;
                    AppUtils.saveErrorLog(LinglongApplication.getInstance(), errorLog);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onError("出现错误，请检查网络", -1);
                }
            }
        }
        );
        // Returns at once; success or failure arrives only through the callback.
        LinglongApplication.getInstance().getRequestQueue().add(signedRequest);
    }

    /**
     * Convenience form that assembles the post fields and delegates to the map version, which then
     * adds token and app_id. TextUtils.isEmpty treats null and "" alike, so either value leaves
     * reply_id out. For example, replyId "12" sends reply_id, type, salon_id and content, while
     * null sends only the last three plus the added keys.
     */
    public static void publishPost(String replyId, String postType, String salonId, String content,
                                   IResponseCallback<Object> callback) {
        HashMap<String, String> params = new HashMap<>();
        if (!TextUtils.isEmpty(replyId)) {
            params.put("reply_id", replyId);
        }
        params.put("type", postType);
        // This endpoint takes salon_id, while the salon queries send the same id under id, so key
        // names cannot be shared between them.
        params.put("salon_id", salonId);
        params.put("content", content);
        // The map built here is passed on and mutated by the callee, which is harmless because
        // nothing else holds it.
        publishPost(params, callback);
    }

    /**
     * Same flow as the map form of publishPost, but against post/updatePost. The caller's map
     * receives app_id and token, the token is read unconditionally, and non-zero codes, including
     * -10002, only reach onError.
     */
    public static void updatePost(HashMap<String, String> params,
                                  final IResponseCallback<Object> callback) {
        // app_id is put before token here, the reverse of publishPost; a HashMap keeps no
        // insertion order, so the order has no effect on what is sent.
        params.put("app_id", "android");
        params.put("token", Account.getAccount().getToken());
        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "post/updatePost");
        AppUtils.logDebug(TAG, "url=" + url);
        SignedStringRequest signedRequest = new SignedStringRequest(Request.Method.POST,
                url, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.logDebug(TAG, response);
                try {
                    // The result is untyped Object, as in publishPost; callers usually only need
                    // to know whether onSuccess ran.
                    BaseResponse<Object> wrapper = new Gson().fromJson(response, new TypeToken<BaseResponse<Object>>() {}.getType());
                    final int code = wrapper.getErrorCode();
                    if (code == 0) {
                        if (callback != null) {
                            callback.onSuccess(wrapper.getResult());
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(wrapper.getDescription(), code);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "exception when parsing : " + response);
                    if (callback != null) {
                        callback.onError("", -1);
                    }
                    String errorLog = url + "--" + response;
                    AppUtils.saveErrorLog(LinglongApplication.getInstance(), errorLog);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onError("出现错误，请检查网络", -1);
                }
            }
        }
        );
        LinglongApplication.getInstance().getRequestQueue().add(signedRequest);
    }

    /**
     * Builds just the id and content pair and delegates. No type or salon field is sent, so the
     * update request carries only these two keys plus the token and app_id the callee adds.
     */
    public static void updatePost(String postId, String content,
                                   IResponseCallback<Object> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", postId);
        params.put("content", content);
        updatePost(params, callback);
    }

    /**
     * Deletes by post id with a token read unconditionally. The map is local, so unlike the map
     * forms of publishPost and updatePost the caller's data is not modified. Every non-zero code,
     * -10002 included, only reaches onError.
     */
    public static void deletePost(String postId, final IResponseCallback<Object> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("token", Account.getAccount().getToken());
        params.put("id", postId);
        params.put("app_id", "android");
        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "post/deletePost");
        AppUtils.logDebug(TAG, "url=" + url);
        SignedStringRequest signedRequest = new SignedStringRequest(Request.Method.POST,
                url, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.logDebug(TAG, response);
                try {
                    // The TypeToken again names Object, so a successful delete hands onSuccess
                    // whatever result shape the server returns, possibly null.
                    BaseResponse<Object> wrapper = new Gson().fromJson(response, new TypeToken<BaseResponse<Object>>() {}.getType());
                    final int code = wrapper.getErrorCode();
                    if (code == 0) {
                        if (callback != null) {
                            callback.onSuccess(wrapper.getResult());
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(wrapper.getDescription(), code);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "exception when parsing : " + response);
                    if (callback != null) {
                        callback.onError("", -1);
                    }
                    String errorLog = url + "--" + response;
                    AppUtils.saveErrorLog(LinglongApplication.getInstance(), errorLog);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onError("出现错误，请检查网络", -1);
                }
            }
        }
        );
        LinglongApplication.getInstance().getRequestQueue().add(signedRequest);
    }

    /**
     * Loads one post as Post.PostWrapper from post/queryPostById. The token is optional, as in the
     * list queries, so anonymous readers can open a post, and -10002 swaps in a new empty Account
     * before onError.
     */
    public static void queryPostById(String postId, final IResponseCallback<Post.PostWrapper> callback) {
        HashMap<String, String> params = new HashMap<>();
        if (Account.hasValidAccount()) {
            params.put("token", Account.getAccount().getToken());
        }
        params.put("id", postId);
        params.put("app_id", "android");
        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "post/queryPostById");
        AppUtils.logDebug(TAG, "url=" + url);
        SignedStringRequest signedRequest = new SignedStringRequest(Request.Method.POST,
                url, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.logDebug(TAG, response);
                try {
                    // The TypeToken names the nested Post.PostWrapper, so result is built as that
                    // wrapper type and not as Post itself.
                    BaseResponse<Post.PostWrapper> wrapper = new Gson().fromJson(response, new TypeToken<BaseResponse<Post.PostWrapper>>() {}.getType());
                    final int code = wrapper.getErrorCode();
                    if (code == 0) {
                        if (callback != null) {
                            callback.onSuccess(wrapper.getResult());
                        }
                    } else if (code == -10002) {
                        // clear user info
                        Account emptyAccount = new Account();
                        // The swap runs before onError, so any code in the callback runs after the
                        // stored account has already been replaced.
                        Account.setAccount(emptyAccount);
                        if (callback != null) {
                            callback.onError(wrapper.getDescription(), code);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(wrapper.getDescription(), code);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "exception when parsing : " + response);
                    if (callback != null) {
                        callback.onError("", -1);
                    }
                    String errorLog = url + "--" + response;
                    AppUtils.saveErrorLog(LinglongApplication.getInstance(), errorLog);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onError("出现错误，请检查网络", -1);
                }
            }
        }
        );
        // Enqueued on the shared application queue like every other call, so queue-wide
        // cancellation or throttling applies here too.
        LinglongApplication.getInstance().getRequestQueue().add(signedRequest);
    }

    /**
     * The endpoint is post/queryPostReplyById, and the result is a PostList rather than a single
     * PostWrapper. The token is optional, and -10002 clears the account and goes to onError.
     */
    public static void queryPostWithReplyById(String postId, final IResponseCallback<PostList> callback) {
        // Same optional-token rule as queryPostById; only the endpoint and the result type differ.
        HashMap<String, String> params = new HashMap<>();
        if (Account.hasValidAccount()) {
            params.put("token", Account.getAccount().getToken());
        }
        params.put("id", postId);
        params.put("app_id", "android");
        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "post/queryPostReplyById");
        AppUtils.logDebug(TAG, "url=" + url);
        SignedStringRequest signedRequest = new SignedStringRequest(Request.Method.POST,
                url, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.logDebug(TAG, response);
                try {
                    // Parsed as PostList, the same type getPostsBySalonId returns, so the same
                    // callback type can handle a post with its replies and a salon page.
                    BaseResponse<PostList> wrapper = new Gson().fromJson(response, new TypeToken<BaseResponse<PostList>>() {}.getType());
                    final int code = wrapper.getErrorCode();
                    if (code == 0) {
                        if (callback != null) {
                            callback.onSuccess(wrapper.getResult());
                        }
                    } else if (code == -10002) {
                        // clear user info
                        Account emptyAccount = new Account();
                        Account.setAccount(emptyAccount);
                        if (callback != null) {
                            callback.onError(wrapper.getDescription(), code);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(wrapper.getDescription(), code);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "exception when parsing : " + response);
                    if (callback != null) {
                        callback.onError("", -1);
                    }
                    String errorLog = url + "--" + response;
                    AppUtils.saveErrorLog(LinglongApplication.getInstance(), errorLog);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onError("出现错误，请检查网络", -1);
                }
            }
        }
        );
        LinglongApplication.getInstance().getRequestQueue().add(signedRequest);
    }

    /**
     * Pages through a salon's posts from post/queryFoldedPostsBySalonId. It takes the same inputs
     * as getPostsBySalonId except sort, which is not sent, and handles the response the same way,
     * including the -10002 reset.
     */
    public static void queryFoldedPostsBySalonId(String salonId, String postType, String page, String size,
                                             final IResponseCallback<PostList> callback) {
        HashMap<String, String> params = new HashMap<>();
        if (Account.hasValidAccount()) {
            params.put("token", Account.getAccount().getToken());
        }
        params.put("id", salonId);
        params.put("type", postType);
        // page and size are forwarded as strings without parsing or range checks; for example page
        // "2" with size "20" reaches the server unchanged, and a null value is put into the map as
        // null.
        params.put("page", page);
        params.put("size", size);
        params.put("app_id", "android");
        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "post/queryFoldedPostsBySalonId");
        AppUtils.logDebug(TAG, "url=" + url);
        SignedStringRequest signedRequest = new SignedStringRequest(Request.Method.POST,
                url, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.logDebug(TAG, response);
                try {
                    // The result type is PostList here too, so folded and normal salon pages can
                    // be shown by the same list code.
                    BaseResponse<PostList> wrapper = new Gson().fromJson(response, new TypeToken<BaseResponse<PostList>>() {}.getType());
                    final int code = wrapper.getErrorCode();
                    if (code == 0) {
                        if (callback != null) {
                            callback.onSuccess(wrapper.getResult());
                        }
                    } else if (code == -10002) {
                        // clear user info
                        Account emptyAccount = new Account();
                        Account.setAccount(emptyAccount);
                        if (callback != null) {
                            callback.onError(wrapper.getDescription(), code);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(wrapper.getDescription(), code);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "exception when parsing : " + response);
                    if (callback != null) {
                        callback.onError("", -1);
                    }
                    String errorLog = url + "--" + response;
                    AppUtils.saveErrorLog(LinglongApplication.getInstance(), errorLog);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onError("出现错误，请检查网络", -1);
                }
            }
        }
        );
        LinglongApplication.getInstance().getRequestQueue().add(signedRequest);
    }

    // Not implemented.
    public static void queryPostsByUserId(String token, String userId, String page, String size) {
    }

    // Not implemented.
    public static void signPost(String token, String id) {
    }

    /**
     * 功能说明：折叠 / 取消折叠
     */
    public static void foldPost(String postId, String type, final IResponseCallback<Object> callback) {
        // The token is required and read unconditionally. The type argument is forwarded
        // unchanged, and the client keeps no local record of which state it asked for.
        HashMap<String, String> params = new HashMap<>();
        params.put("token", Account.getAccount().getToken());
        params.put("id", postId);
        // type is a caller-supplied string, and no value is checked here; the server alone
        // interprets it.
        params.put("type", type);
        params.put("app_id", "android");
        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "post/foldPost");
        AppUtils.logDebug(TAG, "url=" + url);
        SignedStringRequest signedRequest = new SignedStringRequest(Request.Method.POST,
                url, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.logDebug(TAG, response);
                try {
                    BaseResponse<Object> wrapper = new Gson().fromJson(response,
                            new TypeToken<BaseResponse<Object>>() {}.getType());
                    // There is no -10002 branch: every non-zero code reaches onError, and the
                    // stored account is left as it is.
                    final int code = wrapper.getErrorCode();
                    if (code == 0) {
                        if (callback != null) {
                            callback.onSuccess(wrapper.getResult());
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(wrapper.getDescription(), code);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "exception when parsing : " + response);
                    if (callback != null) {
                        callback.onError("", -1);
                    }
                    String errorLog = url + "--" + response;
                    AppUtils.saveErrorLog(LinglongApplication.getInstance(), errorLog);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onError("出现错误，请检查网络", -1);
                }
            }
        }
        );
        // Returns before the server answers; UI that toggles optimistically must undo the change
        // itself in onError.
        LinglongApplication.getInstance().getRequestQueue().add(signedRequest);
    }

    /**
     * Fetches paged comments for a post. Anonymous callers are allowed because the token is
     * optional, and -10002 clears the account and goes to onError.
     */
    public static void queryCommentsByPostId(String postId, String page, String size,
                                             final IResponseCallback<CommentList.CommentWrapper> callback) {
        // Fresh map per call with the optional token, as in the other queries; anonymous readers
        // get comments too.
        HashMap<String, String> params = new HashMap<>();
        if (Account.hasValidAccount()) {
            params.put("token", Account.getAccount().getToken());
        }
        params.put("id", postId);
        // Paging values pass through as strings, so the caller owns numbering; this method neither
        // checks nor defaults them.
        params.put("page", page);
        params.put("size", size);
        params.put("app_id", "android");
        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "post/queryCommentsByPostId");
        AppUtils.logDebug(TAG, "url=" + url);
        SignedStringRequest signedRequest = new SignedStringRequest(Request.Method.POST,
                url, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.logDebug(TAG, response);
                try {
                    // The result type is CommentList.CommentWrapper, the same type
                    // queryCommentsById builds for a single comment id, so one callback type
                    // serves both.
                    BaseResponse<CommentList.CommentWrapper> wrapper = new Gson().fromJson(response, new TypeToken<BaseResponse<CommentList.CommentWrapper>>() {}.getType());
                    final int code = wrapper.getErrorCode();
                    if (code == 0) {
                        if (callback != null) {
                            callback.onSuccess(wrapper.getResult());
                        }
                    } else if (code == -10002) {
                        // clear user info
                        Account emptyAccount = new Account();
                        // The stored account is replaced before onError runs, as in the other
                        // query methods.
                        Account.setAccount(emptyAccount);
                        if (callback != null) {
                            callback.onError(wrapper.getDescription(), code);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(wrapper.getDescription(), code);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "exception when parsing : " + response);
                    if (callback != null) {
                        callback.onError("", -1);
                    }
                    String errorLog = url + "--" + response;
                    AppUtils.saveErrorLog(LinglongApplication.getInstance(), errorLog);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onError("出现错误，请检查网络", -1);
                }
            }
        }
        );
        LinglongApplication.getInstance().getRequestQueue().add(signedRequest);
    }

    /**
     * Fetches by comment id and parses into the same CommentList.CommentWrapper shape as the paged
     * comment query. The token is optional, and -10002 swaps in a new empty Account before
     * onError.
     */
    public static void queryCommentsById(String commentId,
                                     final IResponseCallback<CommentList.CommentWrapper> callback) {
        HashMap<String, String> params = new HashMap<>();
        if (Account.hasValidAccount()) {
            params.put("token", Account.getAccount().getToken());
        }
        params.put("id", commentId);
        params.put("app_id", "android");
        // The endpoint path is post/getComment, which does not follow the method name; search by
        // this path, not by the method name, when matching server routes.
        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "post/getComment");
        AppUtils.logDebug(TAG, "url=" + url);
        SignedStringRequest signedRequest = new SignedStringRequest(Request.Method.POST,
                url, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.logDebug(TAG, response);
                try {
                    // Even a single-comment lookup is built as a CommentWrapper, so callers read
                    // the comment out of the wrapper rather than receiving it directly.
                    BaseResponse<CommentList.CommentWrapper> wrapper = new Gson().fromJson(response, new TypeToken<BaseResponse<CommentList.CommentWrapper>>() {}.getType());
                    final int code = wrapper.getErrorCode();
                    if (code == 0) {
                        if (callback != null) {
                            callback.onSuccess(wrapper.getResult());
                        }
                    } else if (code == -10002) {
                        // clear user info
                        Account emptyAccount = new Account();
                        Account.setAccount(emptyAccount);
                        if (callback != null) {
                            callback.onError(wrapper.getDescription(), code);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(wrapper.getDescription(), code);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "exception when parsing : " + response);
                    if (callback != null) {
                        callback.onError("", -1);
                    }
                    String errorLog = url + "--" + response;
                    AppUtils.saveErrorLog(LinglongApplication.getInstance(), errorLog);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onError("出现错误，请检查网络", -1);
                }
            }
        }
        );
        LinglongApplication.getInstance().getRequestQueue().add(signedRequest);
    }

    /**
     * Deletes a comment with a token read unconditionally. Every non-zero code, -10002 included,
     * only reaches onError, and the stored account is left as it is.
     */
    public static void deleteComment(String commentId,
                                         final IResponseCallback<Object> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("token", Account.getAccount().getToken());
        params.put("id", commentId);
        params.put("app_id", "android");
        // type is always the string "1" and is not a parameter, so callers of this method cannot
        // send any other value.
        params.put("type", "1");
        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "post/deleteComment");
        AppUtils.logDebug(TAG, "url=" + url);
        SignedStringRequest signedRequest = new SignedStringRequest(Request.Method.POST,
                url, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.logDebug(TAG, response);
                try {
                    BaseResponse<Object> wrapper = new Gson().fromJson(response,
                            new TypeToken<BaseResponse<Object>>() {}.getType());
                    final int code = wrapper.getErrorCode();
                    if (code == 0) {
                        if (callback != null) {
                            callback.onSuccess(wrapper.getResult());
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(wrapper.getDescription(), code);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "exception when parsing : " + response);
                    if (callback != null) {
                        callback.onError("", -1);
                    }
                    String errorLog = url + "--" + response;
                    AppUtils.saveErrorLog(LinglongApplication.getInstance(), errorLog);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onError("出现错误，请检查网络", -1);
                }
            }
        }
        );
        LinglongApplication.getInstance().getRequestQueue().add(signedRequest);
    }

    /**
     * 举报帖子
     * @param reportCate 被举报的内容类型
     * @param contentId 被举报内容的ID
     * @param reasonType 举报原因类型
     */
    public static void reportPost(String reportCate, String contentId, String reasonType,
                                  final IResponseCallback<Object> callback) {
        // Reporting works without login because the token is optional. Unlike the other write
        // calls, this one clears the account on -10002 before calling onError.
        HashMap<String, String> params = new HashMap<>();
        // Same optional-token guard as the queries, so the request is built even when no account
        // is signed in.
        if (Account.hasValidAccount()) {
            params.put("token", Account.getAccount().getToken());
        }
        // report_cate, content_id and reason_type map one to one onto the three arguments, and
        // each is put into the map even when null.
        params.put("report_cate", reportCate);
        params.put("content_id", contentId);
        params.put("reason_type", reasonType);
        params.put("app_id", "android");
        // This is the only call here whose path is under report/ rather than post/.
        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "report/new");
        AppUtils.logDebug(TAG, "url=" + url);
        SignedStringRequest signedRequest = new SignedStringRequest(Request.Method.POST,
                url, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.logDebug(TAG, response);
                try {
                    BaseResponse<Object> wrapper = new Gson().fromJson(response, new TypeToken<BaseResponse<Object>>() {}.getType());
                    final int code = wrapper.getErrorCode();
                    if (code == 0) {
                        if (callback != null) {
                            callback.onSuccess(wrapper.getResult());
                        }
                    } else if (code == -10002) {
                        // clear user info
                        Account emptyAccount = new Account();
                        // The replacement account is set before onError, matching the query
                        // methods rather than the other write calls.
                        Account.setAccount(emptyAccount);
                        if (callback != null) {
                            callback.onError(wrapper.getDescription(), code);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(wrapper.getDescription(), code);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "exception when parsing : " + response);
                    if (callback != null) {
                        callback.onError("", -1);
                    }
                    String errorLog = url + "--" + response;
                    AppUtils.saveErrorLog(LinglongApplication.getInstance(), errorLog);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onError("出现错误，请检查网络", -1);
                }
            }
        }
        );
        LinglongApplication.getInstance().getRequestQueue().add(signedRequest);
    }

    /**
     * Posts a comment on postId with a token read unconditionally. A non-empty commentId is sent
     * as reply_id, while null or "" leaves that key out. Every non-zero code, -10002 included,
     * only reaches onError.
     */
    public static void publishComment(String commentId, String postId, String content, IResponseCallback<Object> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("token", Account.getAccount().getToken());
        // TextUtils.isEmpty covers both null and "", so a caller with no reply target can pass
        // either one.
        if (!TextUtils.isEmpty(commentId)) {
            params.put("reply_id", commentId);
        }
        // This endpoint names the parent post post_id, while the query calls send a post id under
        // id.
        params.put("post_id", postId);
        params.put("content", content);
        params.put("app_id", "android");
        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "post/publishComment");
        AppUtils.logDebug(TAG, "url=" + url);
        SignedStringRequest signedRequest = new SignedStringRequest(Request.Method.POST,
                url, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.logDebug(TAG, response);
                try {
                    BaseResponse<Object> wrapper = new Gson().fromJson(response,
                            new TypeToken<BaseResponse<Object>>() {}.getType());
                    // A zero code means the comment was accepted; callers usually refresh the
                    // comment list themselves, because result is an untyped Object.
                    final int code = wrapper.getErrorCode();
                    if (code == 0) {
                        if (callback != null) {
                            callback.onSuccess(wrapper.getResult());
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(wrapper.getDescription(), code);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // The raw body is logged and saved with the URL, so a failed publish leaves a
                    // record of what the server returned.
                    Log.e(TAG, "exception when parsing : " + response);
                    if (callback != null) {
                        callback.onError("", -1);
                    }
                    String errorLog = url + "--" + response;
                    AppUtils.saveErrorLog(LinglongApplication.getInstance(), errorLog);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onError("出现错误，请检查网络", -1);
                }
            }
        }
        );
        // As in every method here, enqueuing ends the call, and the outcome is delivered later
        // through the callback.
        LinglongApplication.getInstance().getRequestQueue().add(signedRequest);
    }
}
