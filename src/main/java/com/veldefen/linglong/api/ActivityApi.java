/*
 * Wraps each activity, post, comment and like endpoint of the server in one static method that
 * fires an asynchronous POST and reports back through an IResponseCallback. Every method follows
 * the same path: collect string parameters in a HashMap, add the account token when Account
 * reports a valid account (getList alone never adds it), build the URL from AppUtils' base URL and
 * a fixed path, wrap everything in a SignedStringRequest and add it to the application's shared
 * Volley queue. Replies are parsed with Gson into BaseResponse of the endpoint's result type. The
 * callback then gets either the result, the server's description with its error code, or a fixed
 * message with -1. No state is kept between calls, so the methods can be called in any order.
 */
package com.veldefen.linglong.api;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.request.SignedStringRequest;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.ActivityCommentListResponse;
import com.veldefen.linglong.model.ActivityInfo;
import com.veldefen.linglong.model.ActivityListResponse;
import com.veldefen.linglong.model.ActivityPostListResponse;
import com.veldefen.linglong.model.ActivityPostResponse;
import com.veldefen.linglong.model.BaseResponse;
import com.veldefen.linglong.model.Content;
import com.veldefen.linglong.utils.AppUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

public class ActivityApi {
	/**
	 * Log tag for every debug line written by the response listeners below.
	 */
	private static final String TAG = "ActivityApi";
	/**
	 * Asks for one page of activities. Page and size go to the server as given, unchecked and
	 * unconverted. Unlike every other method here, no token is attached, so the request looks the
	 * same whether or not anyone is signed in.
	 */
	public static void getList(String page,String size,final IResponseCallback<ActivityListResponse> listener) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("page", page);
		params.put("size", size);
		// The final local is captured by the listener so that a failed parse can be logged
		// together with the URL it came from.
		final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "activity/queryActivityList");
		SignedStringRequest signedStringRequest = new SignedStringRequest(
				Method.POST, url, params, new Response.Listener<String>() {
					@Override
					public void onResponse(final String result) {
						AppUtils.logDebug(TAG, "获取聊天数量限制：" + result);
						try {
							// A new Gson is built for every reply, so no instance is shared
							// between requests or threads.
							Gson gson = new Gson();
							// The anonymous TypeToken subclass keeps the full generic type
							// BaseResponse<ActivityListResponse> at run time. Gson needs it
							// because the type argument would otherwise be erased, and the result
							// would come back as a plain map.
							Type type = new TypeToken<BaseResponse<ActivityListResponse>>() {
							}.getType();
							BaseResponse<ActivityListResponse> baseResponse = gson
									.fromJson(result, type);
							// Gson returns null for an empty body, so this call then throws a
							// NullPointerException. The catch below turns that into the generic -1
							// error, just like any malformed JSON.
							int errorCode = baseResponse.getErrorCode();
							// Only code 0 counts as success. Any other code, positive or negative,
							// goes to onError with the server's own description, so callers can
							// tell server-side failures from the -1 used for local ones, unless
							// the server itself sends -1.
							if (errorCode == 0) {
								// onSuccess runs inside the try, so an exception thrown by the
								// callback itself is also caught below and is followed by an
								// onError call for the same request.
								listener.onSuccess(baseResponse.getResult());
							}else {
								// getDescription is passed through as is, so the message text
								// comes from the server, not from this class.
								listener.onError(baseResponse.getDescription(), errorCode);
							}

						} catch (Exception e) {
							e.printStackTrace();
							// Stores the URL and the raw body joined by "--" before the caller
							// hears of the failure, so the saved log shows exactly what could not
							// be parsed.
							AppUtils.saveErrorLog(LinglongApplication.getInstance(), url + "--" + result);
							// Parse failures and transport failures both report -1; only the
							// message text tells them apart.
							listener.onError("未知错误", -1);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Any Volley failure, such as a timeout, no connection or a non-2xx
						// status, lands here with the same message; the error object is not looked
						// at.
						listener.onError("出现错误，请检查网络", -1);
					}
				});
		// The request is only queued here. The method returns at once and the callback fires
		// later.
		LinglongApplication.getInstance().getRequestQueue().add(signedStringRequest);
	}
	/**
	 * 查询活动帖子列表
	 * @param id
	 * @param page
	 * @param size
	 * @param listener
	 */
	public static void getDetailPostList(int id,int page,int size,final IResponseCallback<ActivityPostListResponse> listener) {
		// Page, size and id are sent as decimal strings, e.g. page 2, size 20 and id 7 become "2",
		// "20" and "7". No range check is made here.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("page", String.valueOf(page));
		params.put("size", String.valueOf(size));
		params.put("id", String.valueOf(id));
		// Without a valid account the token key is left out entirely rather than sent empty, and
		// the request still goes out.
		if (Account.hasValidAccount()) {
			params.put("token", Account.getAccount().getToken());
		}
		// Posts and comments use the activityPost and activityComment path prefixes, while the
		// activities themselves use activity.
		final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "activityPost/queryPostList");
		SignedStringRequest signedStringRequest = new SignedStringRequest(
				Method.POST, url, params, new Response.Listener<String>() {
					@Override
					public void onResponse(final String result) {
						AppUtils.logDebug(TAG, "activity/queryActivityList：" + result);
						try {
							Gson gson = new Gson();
							// The parse is the same as in getList, with ActivityPostListResponse
							// as the result type.
							Type type = new TypeToken<BaseResponse<ActivityPostListResponse>>() {
							}.getType();
							BaseResponse<ActivityPostListResponse> baseResponse = gson
									.fromJson(result, type);
							int errorCode = baseResponse.getErrorCode();
							if (errorCode == 0) {
								listener.onSuccess(baseResponse.getResult());
							}else {
								listener.onError(baseResponse.getDescription(), errorCode);
							}

						} catch (Exception e) {
							e.printStackTrace();
							AppUtils.saveErrorLog(LinglongApplication.getInstance(), url + "--" + result);
							listener.onError("未知错误", -1);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onError("出现错误，请检查网络", -1);
					}
				});
		LinglongApplication.getInstance().getRequestQueue().add(signedStringRequest);
	}
	
	
	/**
	 * 查询我的帖子
	 * @param id
	 * @param page
	 * @param size
	 * @param listener
	 */
	public static void getMyPostList(int id,int page,int size,final IResponseCallback<ActivityPostListResponse> listener) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("page", String.valueOf(page));
		params.put("size", String.valueOf(size));
		params.put("id", String.valueOf(id));
		if(Account.hasValidAccount()){
			params.put("token", Account.getAccount().getToken());
		}
		// Shares its parameter set and its ActivityPostListResponse result type with
		// getDetailPostList; only this path differs.
		final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "activityPost/queryMyPostList");
		SignedStringRequest signedStringRequest = new SignedStringRequest(
				Method.POST, url, params, new Response.Listener<String>() {
					@Override
					public void onResponse(final String result) {
						AppUtils.logDebug(TAG, "activity/queryActivityList：" + result);
						try {
							Gson gson = new Gson();
							Type type = new TypeToken<BaseResponse<ActivityPostListResponse>>() {
							}.getType();
							BaseResponse<ActivityPostListResponse> baseResponse = gson
									.fromJson(result, type);
							int errorCode = baseResponse.getErrorCode();
							if (errorCode == 0) {
								listener.onSuccess(baseResponse.getResult());
							}else {
								listener.onError(baseResponse.getDescription(), errorCode);
							}
						} catch (Exception e) {
							e.printStackTrace();
							AppUtils.saveErrorLog(LinglongApplication.getInstance(), url + "--" + result);
							listener.onError("未知错误", -1);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onError("出现错误，请检查网络", -1);
					}
				});
		LinglongApplication.getInstance().getRequestQueue().add(signedStringRequest);
	}
	/**
	 * 发布帖子
	 * @param list
	 * @param activityId
	 * @param listener
	 */
	public static void publishPost(ArrayList<Content> list,int activityId,final IResponseCallback<Object> listener) {
		// The whole content list is serialized as one JSON array string and travels as a single
		// form value, so the server receives e.g. content=[{...},{...}] next to activity_id.
		Gson gson = new Gson();
		// An empty list gives "[]". A null list gives the string "null" from Gson. Either one is
		// sent without a check.
		String content = gson.toJson(list);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("content", content);
		params.put("activity_id", String.valueOf(activityId));
		// The token is the only identity sent. With no valid account the post is still sent
		// without it, and any refusal comes back as a non-zero code.
		if(Account.hasValidAccount()){
			params.put("token", Account.getAccount().getToken());
		}
		final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "activityPost/publishPost");
		SignedStringRequest signedStringRequest = new SignedStringRequest(
				Method.POST, url, params, new Response.Listener<String>() {
					@Override
					public void onResponse(final String result) {
						AppUtils.logDebug(TAG, "activity/queryActivityList：" + result);
						try {
							// This Gson shadows the outer one used to build the request; each
							// reply gets its own instance.
							Gson gson = new Gson();
							// BaseResponse<Object> leaves the result untyped. Gson maps whatever
							// JSON arrives to maps, lists, strings, doubles or booleans, so
							// callers of the Object-typed methods get no model object, only the
							// success or error signal.
							Type type = new TypeToken<BaseResponse<Object>>() {
							}.getType();
							BaseResponse<Object> baseResponse = gson
									.fromJson(result, type);
							int errorCode = baseResponse.getErrorCode();
							if (errorCode == 0) {
								listener.onSuccess(baseResponse.getResult());
							}else {
								listener.onError(baseResponse.getDescription(), errorCode);
							}
						} catch (Exception e) {
							e.printStackTrace();
							AppUtils.saveErrorLog(LinglongApplication.getInstance(), url + "--" + result);
							listener.onError("未知错误", -1);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onError("出现错误，请检查网络", -1);
					}
				});
		LinglongApplication.getInstance().getRequestQueue().add(signedStringRequest);
	}
	
	/**
	 * 发表评论
	 */
	public static void publishComment(Content content,int activityId,int postId,int commentId,final IResponseCallback<Object> listener) {
		// The single Content is wrapped in a one-element list so that content has the same JSON
		// array shape as in publishPost and updatePost, e.g. "[{...}]".
		ArrayList<Content> list = new ArrayList<>();
		list.add(content);
		Gson gson = new Gson();
		String contentJson = gson.toJson(list);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("content", contentJson);
		params.put("activity_id", String.valueOf(activityId));
		params.put("post_id", String.valueOf(postId));
		// comment_id is sent only for a positive id; 0 or any negative value leaves the key out.
		// So publishComment(c, 3, 9, 0, cb) sends only content, activity_id and post_id, plus the
		// token when signed in.
		if(commentId>0){
			params.put("comment_id", String.valueOf(commentId));
		}
		if(Account.hasValidAccount()){
			params.put("token", Account.getAccount().getToken());
		}
		final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "activityComment/publishComment");
		SignedStringRequest signedStringRequest = new SignedStringRequest(
				Method.POST, url, params, new Response.Listener<String>() {
					@Override
					public void onResponse(final String result) {
						AppUtils.logDebug(TAG, "activity/queryActivityList：" + result);
						try {
							Gson gson = new Gson();
							Type type = new TypeToken<BaseResponse<Object>>() {
							}.getType();
							BaseResponse<Object> baseResponse = gson
									.fromJson(result, type);
							int errorCode = baseResponse.getErrorCode();
							if (errorCode == 0) {
								listener.onSuccess(baseResponse.getResult());
							}else {
								listener.onError(baseResponse.getDescription(), errorCode);
							}
						} catch (Exception e) {
							e.printStackTrace();
							AppUtils.saveErrorLog(LinglongApplication.getInstance(), url + "--" + result);
							listener.onError("未知错误", -1);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onError("出现错误，请检查网络", -1);
					}
				});
		LinglongApplication.getInstance().getRequestQueue().add(signedStringRequest);
	}
	
	/**
	 * 评论列表
	 */
	public static void getCommentList(int id,int page,int size,final IResponseCallback<ActivityCommentListResponse> listener) {
		HashMap<String, String> params = new HashMap<String, String>();
		// Comment lists are paged like the post lists: page and size arrive as ints and leave as
		// decimal strings.
		params.put("id", String.valueOf(id));
		params.put("page", String.valueOf(page));
		params.put("size", String.valueOf(size));
		if(Account.hasValidAccount()){
			params.put("token", Account.getAccount().getToken());
		}
		// Uses the same paged parameter set (id, page, size, token) as the post list queries,
		// against the comment list endpoint.
		final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "activityComment/queryCommentList");
		SignedStringRequest signedStringRequest = new SignedStringRequest(
				Method.POST, url, params, new Response.Listener<String>() {
					@Override
					public void onResponse(final String result) {
						AppUtils.logDebug(TAG, "activity/queryActivityList：" + result);
						try {
							Gson gson = new Gson();
							// The result type is ActivityCommentListResponse; otherwise the
							// handling matches every other method in this class.
							Type type = new TypeToken<BaseResponse<ActivityCommentListResponse>>() {
							}.getType();
							BaseResponse<ActivityCommentListResponse> baseResponse = gson
									.fromJson(result, type);
							int errorCode = baseResponse.getErrorCode();
							if (errorCode == 0) {
								listener.onSuccess(baseResponse.getResult());
							}else {
								listener.onError(baseResponse.getDescription(), errorCode);
							}

						} catch (Exception e) {
							e.printStackTrace();
							AppUtils.saveErrorLog(LinglongApplication.getInstance(), url + "--" + result);
							listener.onError("未知错误", -1);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onError("出现错误，请检查网络", -1);
					}
				});
		LinglongApplication.getInstance().getRequestQueue().add(signedStringRequest);
	}
	/**
	 * Deletes a comment by id through activityComment/delComment and reports only success or
	 * failure; the Object result carries no model.
	 */
	public static void deleteComment(int id ,final IResponseCallback<Object> listener) {
		HashMap<String, String> params = new HashMap<String, String>();
		// Only the id and, when signed in, the token are sent; nothing about the post or activity
		// the comment belongs to.
		params.put("id", String.valueOf(id));
		if(Account.hasValidAccount()){
			params.put("token", Account.getAccount().getToken());
		}
		final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "activityComment/delComment");
		SignedStringRequest signedStringRequest = new SignedStringRequest(
				Method.POST, url, params, new Response.Listener<String>() {
					@Override
					public void onResponse(final String result) {
						AppUtils.logDebug(TAG, "activityComment/delComment：" + result);
						try {
							Gson gson = new Gson();
							Type type = new TypeToken<BaseResponse<Object>>() {
							}.getType();
							BaseResponse<Object> baseResponse = gson
									.fromJson(result, type);
							int errorCode = baseResponse.getErrorCode();
							if (errorCode == 0) {
								listener.onSuccess(baseResponse.getResult());
							}else {
								listener.onError(baseResponse.getDescription(), errorCode);
							}

						} catch (Exception e) {
							e.printStackTrace();
							AppUtils.saveErrorLog(LinglongApplication.getInstance(), url + "--" + result);
							listener.onError("未知错误", -1);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onError("出现错误，请检查网络", -1);
					}
				});
		LinglongApplication.getInstance().getRequestQueue().add(signedStringRequest);
	}
	/**
	 * Deletes the post (activityPost/delPost).
	 */
	public static void deletePost(int id ,final IResponseCallback<Object> listener) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("id", String.valueOf(id));
		if (Account.hasValidAccount()) {
			params.put("token", Account.getAccount().getToken());
		}
		// No ownership check is made on this side; any refusal arrives as a non-zero code through
		// onError.
		final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "activityPost/delPost");
		SignedStringRequest signedStringRequest = new SignedStringRequest(
				Method.POST, url, params, new Response.Listener<String>() {
					@Override
					public void onResponse(final String result) {
						AppUtils.logDebug(TAG, "activityPost/delPost：" + result);
						try {
							Gson gson = new Gson();
							Type type = new TypeToken<BaseResponse<Object>>() {
							}.getType();
							BaseResponse<Object> baseResponse = gson
									.fromJson(result, type);
							int errorCode = baseResponse.getErrorCode();
							if (errorCode == 0) {
								listener.onSuccess(baseResponse.getResult());
							}else {
								listener.onError(baseResponse.getDescription(), errorCode);
							}
						} catch (Exception e) {
							e.printStackTrace();
							AppUtils.saveErrorLog(LinglongApplication.getInstance(), url + "--" + result);
							listener.onError("未知错误", -1);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onError("出现错误，请检查网络", -1);
					}
				});
		LinglongApplication.getInstance().getRequestQueue().add(signedStringRequest);
	}
	/**
	 * 更新 帖子
	 * @param id
	 * @param l
	 * @param listener
	 */
	public static void updatePost(int id ,ArrayList<Content> l,final IResponseCallback<Object> listener) {
		// Unlike publishPost, no activity_id is sent. The post is addressed by id alone, with the
		// new content list serialized as in publishPost.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("id", String.valueOf(id));
		if (Account.hasValidAccount()) {
			params.put("token", Account.getAccount().getToken());
		}
		// Key order in the HashMap does not matter, so adding content after the token changes
		// nothing in the request.
		Gson gson = new Gson();
		String str  = gson.toJson(l);
		params.put("content", str);
		final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "activityPost/updatePost");
		SignedStringRequest signedStringRequest = new SignedStringRequest(
				Method.POST, url, params, new Response.Listener<String>() {
					@Override
					public void onResponse(final String result) {
						AppUtils.logDebug(TAG, "activityPost/updatePost：" + result);
						try {
							Gson gson = new Gson();
							Type type = new TypeToken<BaseResponse<Object>>() {
							}.getType();
							BaseResponse<Object> baseResponse = gson
									.fromJson(result, type);
							int errorCode = baseResponse.getErrorCode();
							if (errorCode == 0) {
								listener.onSuccess(baseResponse.getResult());
							}else {
								listener.onError(baseResponse.getDescription(), errorCode);
							}

						} catch (Exception e) {
							e.printStackTrace();
							AppUtils.saveErrorLog(LinglongApplication.getInstance(), url + "--" + result);
							listener.onError("未知错误", -1);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onError("出现错误，请检查网络", -1);
					}
				});
		LinglongApplication.getInstance().getRequestQueue().add(signedStringRequest);
	}
	
	/**
	 * 根据id查询帖子
	 * @param id
	 * @param listener
	 */
	public static void getPostById(int id ,final IResponseCallback<ActivityPostResponse> listener) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("id", String.valueOf(id));
		if(Account.hasValidAccount()){
			params.put("token", Account.getAccount().getToken());
		}
		// Returns one post as ActivityPostResponse rather than a page; the token is attached when
		// present, as in the list queries.
		final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "activityPost/queryPostById");
		SignedStringRequest signedStringRequest = new SignedStringRequest(
				Method.POST, url, params, new Response.Listener<String>() {
					@Override
					public void onResponse(final String result) {
						AppUtils.logDebug(TAG, "activityPost/queryPostById：" + result);
						try {
							Gson gson = new Gson();
							Type type = new TypeToken<BaseResponse<ActivityPostResponse>>() {
							}.getType();
							BaseResponse<ActivityPostResponse> baseResponse = gson
									.fromJson(result, type);
							int errorCode = baseResponse.getErrorCode();
							if (errorCode == 0) {
								listener.onSuccess(baseResponse.getResult());
							}else {
								listener.onError(baseResponse.getDescription(), errorCode);
							}

						} catch (Exception e) {
							e.printStackTrace();
							AppUtils.saveErrorLog(LinglongApplication.getInstance(), url + "--" + result);
							listener.onError("未知错误", -1);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onError("出现错误，请检查网络", -1);
					}
				});
		LinglongApplication.getInstance().getRequestQueue().add(signedStringRequest);
	}
	/**
	 * 根据id查询活动信息
	 */
	
	public static void getActivityById(int id ,final IResponseCallback<ActivityInfo> listener) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("id", String.valueOf(id));
		if(Account.hasValidAccount()){
			params.put("token", Account.getAccount().getToken());
		}
		// The activity itself is parsed straight into ActivityInfo, without the wrapper response
		// class that the list query uses.
		final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "activity/queryActivityById");
		SignedStringRequest signedStringRequest = new SignedStringRequest(
				Method.POST, url, params, new Response.Listener<String>() {
					@Override
					public void onResponse(final String result) {
						AppUtils.logDebug(TAG, "activity/queryActivityById：" + result);
						try {
							Gson gson = new Gson();
							Type type = new TypeToken<BaseResponse<ActivityInfo>>() {
							}.getType();
							BaseResponse<ActivityInfo> baseResponse = gson
									.fromJson(result, type);
							int errorCode = baseResponse.getErrorCode();
							if (errorCode == 0) {
								listener.onSuccess(baseResponse.getResult());
							}else {
								listener.onError(baseResponse.getDescription(), errorCode);
							}

						} catch (Exception e) {
							e.printStackTrace();
							AppUtils.saveErrorLog(LinglongApplication.getInstance(), url + "--" + result);
							listener.onError("未知错误", -1);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onError("出现错误，请检查网络", -1);
					}
				});
		LinglongApplication.getInstance().getRequestQueue().add(signedStringRequest);
	}
	/**
	 * Sends a like for post id through activityPost/addUp. Nothing here records whether the post
	 * is already liked, so each call goes to the server and a repeat is judged by its reply code.
	 */
	public static void upPost(int id ,final IResponseCallback<Object> listener) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("id", String.valueOf(id));
		if (Account.hasValidAccount()) {
			params.put("token", Account.getAccount().getToken());
		}
		final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "activityPost/addUp");
		SignedStringRequest signedStringRequest = new SignedStringRequest(
				Method.POST, url, params, new Response.Listener<String>() {
					@Override
					public void onResponse(final String result) {
						AppUtils.logDebug(TAG, "activityPost/addUp：" + result);
						try {
							Gson gson = new Gson();
							Type type = new TypeToken<BaseResponse<Object>>() {
							}.getType();
							BaseResponse<Object> baseResponse = gson
									.fromJson(result, type);
							int errorCode = baseResponse.getErrorCode();
							if (errorCode == 0) {
								listener.onSuccess(baseResponse.getResult());
							}else {
								listener.onError(baseResponse.getDescription(), errorCode);
							}

						} catch (Exception e) {
							e.printStackTrace();
							AppUtils.saveErrorLog(LinglongApplication.getInstance(), url + "--" + result);
							listener.onError("未知错误", -1);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onError("出现错误，请检查网络", -1);
					}
				});
		// The request is queued without waiting, so two quick calls can both reach the server in
		// either order.
		LinglongApplication.getInstance().getRequestQueue().add(signedStringRequest);
	}
	
	/**
	 * Takes back the like of upPost (activityPost/undoAddUp), with the same parameters.
	 */
	public static void delPost(int id ,final IResponseCallback<Object> listener) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("id", String.valueOf(id));
		if (Account.hasValidAccount()) {
			params.put("token", Account.getAccount().getToken());
		}
		final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "activityPost/undoAddUp");
		SignedStringRequest signedStringRequest = new SignedStringRequest(
				Method.POST, url, params, new Response.Listener<String>() {
					@Override
					public void onResponse(final String result) {
						// Logged under the undo path, so the log lines of upPost and this method
						// can be told apart.
						AppUtils.logDebug(TAG, "activityPost/undoAddUp：" + result);
						try {
							Gson gson = new Gson();
							Type type = new TypeToken<BaseResponse<Object>>() {
							}.getType();
							BaseResponse<Object> baseResponse = gson
									.fromJson(result, type);
							int errorCode = baseResponse.getErrorCode();
							if (errorCode == 0) {
								listener.onSuccess(baseResponse.getResult());
							}else {
								listener.onError(baseResponse.getDescription(), errorCode);
							}

						} catch (Exception e) {
							e.printStackTrace();
							AppUtils.saveErrorLog(LinglongApplication.getInstance(), url + "--" + result);
							listener.onError("未知错误", -1);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onError("出现错误，请检查网络", -1);
					}
				});
		LinglongApplication.getInstance().getRequestQueue().add(signedStringRequest);
	}
	
}
