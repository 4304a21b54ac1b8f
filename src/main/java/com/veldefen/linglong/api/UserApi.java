/*
 * Wraps the server's user endpoints (login, signup, profile, password, verification codes, follow
 * and block relations, WeChat binding, recommendations and push settings) as static calls that
 * build a string parameter map, send it as a signed POST through the application's shared request
 * queue and return before the answer arrives. Answers are parsed in the listener with Gson or
 * org.json and handed to the caller's callback. Most calls take the token from the process-wide
 * current Account. Several handlers replace that account with a fresh guest Account when the
 * server answers -10002, and doLogout does the same at once. Login and signup share
 * parseLoginResult, which stores the new account and then chains a profile fetch through getMyInfo
 * and a Qiniu token request. PrefsStore keeps the last login name and the uuid returned at login.
 */
package com.veldefen.linglong.api;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.AppRecommend;
import com.veldefen.linglong.model.BaseInvitationCode;
import com.veldefen.linglong.model.BaseResponse;
import com.veldefen.linglong.model.CheckResponse;
import com.veldefen.linglong.model.GreatUserResponse;
import com.veldefen.linglong.model.HotUser;
import com.veldefen.linglong.model.QiniuToken;
import com.veldefen.linglong.model.Relationship;
import com.veldefen.linglong.model.RelationshipList;
import com.veldefen.linglong.model.UserInfo;
import com.veldefen.linglong.model.UserInfoForWeChat;
import com.veldefen.linglong.model.UserPortInfoResponse;
import com.veldefen.linglong.model.WeChatLoginResponse;
import com.veldefen.linglong.request.SignedStringRequest;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.PrefsStore;
import com.veldefen.linglong.utils.StringUtils;
import com.veldefen.linglong.utils.UserLogManager;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Static entry points for the user endpoints. Each one builds a parameter map, sends it as a
 * signed POST on the application's request queue and reads the common BaseResponse envelope, where
 * errorCode 0 means success. A null callback is allowed everywhere. Network failures reach
 * onError with a fixed message and code -1. Parse
 * exceptions reach onError with an empty message and -1, and the url plus raw response are saved
 * to the error log.
 */
public class UserApi {

    /**
     * String forms of the numeric config values. Of these, only CONFIG_0 is sent by this class, as
     * the "type" of a password login in doLogin.
     */
    public static final  String CONFIG_0 = "0";
    public static final  String CONFIG_1 = "1";
    public static final  String CONFIG_2 = "2";
    public static final  String CONFIG_3 = "3";
    public static final  String CONFIG_4 = "4";
    public static final  String CONFIG_5 = "5";
    public static final  String CONFIG_6 = "6";
    public static final  String CONFIG_7 = "7";

    /**
     * Account-kind codes. doRegisterPhone sends USER_PHONE as the signup "type", turned into the
     * string "1" by String.valueOf.
     */
    public static final  int USER_EMAIL      = 0;
    public static final  int USER_PHONE      = 1;
    public static final  int USER_THIRD      = 2;

    /**
     * Log tag for the debug and error lines below. getSimpleName gives "UserApi", so every log
     * line from this class shares one filterable tag.
     */
    private static final String TAG          = UserApi.class.getSimpleName();

    private        String      APP_KEY       = "YOUR_APP_KEY";
    private        String      SALT1         = "YOUR_SALT1";
    private        String      SALT2         = "YOUR_SALT2";
    private        String      SALT3         = "YOUR_SALT3";
    private        String      SALT4         = "YOUR_SALT4";


    /**
     * Sends a password login for an email address or a phone number. The callback is only reached
     * through parseLoginResult on an answer, through the error listener on a network failure, or
     * synchronously when the name has neither form. loginName must not be null, because contains
     * is called on it before any check. On success the callback receives the Account only after a
     * second request for the profile has finished.
     */
    public static void doLogin(String loginName,String passWord,String uuid,
                               final IResponseCallback<Account> callback) {

        // 存储用户登录账户
        PrefsStore.putString(LinglongApplication.getInstance(), "pref_account_user_account", loginName);

        // The email test runs first, so any name containing "@" is sent as email even if every
        // other character is a digit. For example, "12@34" goes as email, "12345" goes as phone
        // and "abc" is rejected.
        HashMap<String, String> params = new HashMap<>();
        if (loginName.contains("@")) {
            params.put("email", loginName);
        } else if (TextUtils.isDigitsOnly(loginName)) {
            params.put("phone", loginName);
        } else {
            if (callback != null) {
                callback.onError("无效的手机号或邮箱", -1);
            }
            // No request is queued for an unusable name. The login name was already written to
            // preferences above, so even a rejected name replaces the stored one.
            return;
        }

        // uuid, pwd and the fixed type and app_id values are added only after the name has been
        // classified. A rejected call therefore never builds a full map.
        params.put("uuid", uuid);

        params.put("pwd", passWord);
        params.put("type", CONFIG_0);
        params.put("app_id", "android");

        // The full address is the configured base URL joined with the endpoint path. All the calls
        // below build their URLs the same way and differ only in the path.
        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "user/login");
        AppUtils.logDebug(TAG, "url=" + url);

        // The success listener does no parsing of its own. It hands the raw body to
        // parseLoginResult, the same routine that doRegister uses, so login and signup answers are
        // handled the same way.
        SignedStringRequest request = new SignedStringRequest(Request.Method.POST, url, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.logDebug(TAG, response);
                parseLoginResult(url, response, callback);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppUtils.logDebug(TAG, error.getMessage());
                if (callback != null) {
                    callback.onError("登录错误，请检查网络", -1);
                }
            }
        });
        // Queuing is the last step. The method returns at once, and the callback runs later from
        // one of the two listeners above.
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Ends the session on the server and switches the client to a guest account without waiting
     * for the answer. The callback still receives the server's answer later. On success it gets
     * the description text rather than a result object.
     */
    public static void doLogout(final IResponseCallback<String> callback) {

        // Without a valid account nothing is sent, and onError is called synchronously on the
        // caller's thread with code -1.
        if (!Account.hasValidAccount()) {
            if (callback != null) {
                callback.onError("没有有效账户", -1);
            }
        } else {

            HashMap<String, String> params = new HashMap<>();
            // The token is copied into the map here, so the request still carries the old token
            // after the account is replaced below.
            params.put("token", Account.getAccount().getToken());
            params.put("app_id", "android");

            final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "user/logout");
            AppUtils.logDebug(TAG, "url=" + url);

            SignedStringRequest request = new SignedStringRequest(Request.Method.POST, url, params, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    AppUtils.logDebug(TAG, response);
                    try {
                        Gson gson = new Gson();
                        // The TypeToken keeps the generic argument that erasure would otherwise
                        // lose, so Gson builds a BaseResponse. If the body is empty, fromJson
                        // returns null, getErrorCode then throws, and the catch block reports it.
                        BaseResponse<Object> rsp = gson.fromJson(response, new TypeToken<BaseResponse<Object>>() {}.getType());
                        int errorCode = rsp.getErrorCode();
                        if (errorCode == 0) {
                            if (callback != null) {
                                // Logout has no result payload, so the description string is
                                // passed to onSuccess.
                                callback.onSuccess(rsp.getDescription());
                            }
                        } else {
                            if (callback != null) {
                                callback.onError(rsp.getDescription(), errorCode);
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
                    if (callback != null) {
                        callback.onError("登出错误", -1);
                    }
                }
            });
            // The guest account is set right after the request is queued, before any answer. A
            // failed server logout still leaves the client logged out.
            LinglongApplication.getInstance().getRequestQueue().add(request);

            //切换到游客账号的模式
            Account.setAccount(new Account());
        }
    }

    /**
     * Registers with a phone number and an SMS code, then logs in through the shared login path.
     * The phone is saved under the same preference key that doLogin uses, so it overwrites the
     * last login name before the server answers.
     */
    public static void doRegisterPhone(String phone,String code,String pwd,String nickname,
                                       String sex,String uuid,final IResponseCallback<Account> callback) {

        //注册用户的时候，保存 注册过的账号的手机号
        PrefsStore.putString(LinglongApplication.getInstance(), "pref_account_user_account", phone);

        HashMap<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("code", code);
        // USER_PHONE becomes "1", which marks this as a phone signup. sex is sent under the key
        // "gender".
        params.put("type", String.valueOf(USER_PHONE));
        params.put("pwd", pwd);
        params.put("nickname", nickname);
        params.put("gender", sex);
        params.put("uuid",uuid);
        // Everything else, including app_id, the channel and the request itself, is added by
        // doRegister.
        doRegister(params, callback);
    }

    /**
     * Sends a signup built from the caller's map. The method adds app_id and, when a channel is
     * known, channel into that same map, so a caller that reuses the map will find these keys in
     * it.
     */
    public static void doRegister(final HashMap<String, String> params,
                                  final IResponseCallback<Account> callback) {
        params.put("app_id", "android");
        String channel = LinglongApplication.getInstance().getChannel();
        // An empty or missing channel is left out instead of being sent as an empty value.
        if (!TextUtils.isEmpty(channel)) {
            params.put("channel", channel);
        }

        // The signup answer is parsed as a login answer below. A successful signup therefore also
        // stores the account, fetches the profile and requests a Qiniu token.
        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "user/signup");

        SignedStringRequest request = new SignedStringRequest(Request.Method.POST, url, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.logDebug(TAG, response);
                parseLoginResult(url, response, callback);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppUtils.logDebug(TAG, error.getMessage());
                if (callback != null) {
                    // A network failure gets a signup-specific message with code -1. A server-side
                    // rejection instead comes through parseLoginResult with the server's own code.
                    callback.onError("注册失败，请检查网络", -1);
                }
            }
        });
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Fetches the current user's profile by passing a null id. The request then carries only the
     * token and app_id.
     */
    public static void getMyInfo(final IResponseCallback<UserInfo> callback) {
        getUserInfo(null, callback);
    }

    /**
     * Fetches a profile by id, or the caller's own profile when userId is null or empty. The token
     * is put in even when it may be empty. getRelationshipList checks the token first, but this
     * method does not.
     */
    public static void getUserInfo(String userId,
                                   final IResponseCallback<UserInfo> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("token", Account.getAccount().getToken());
        // Both null and "" leave out the "id" key, which is how getMyInfo asks for its own
        // profile.
        if (!TextUtils.isEmpty(userId)) {
            params.put("id", userId);
        }
        params.put("app_id", "android");
        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "user/getinfo");
        SignedStringRequest request = new SignedStringRequest(Request.Method.POST, url, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.logDebug(TAG, response);
                try {
                    Gson gson = new Gson();
                    // Parses the envelope with a UserInfo payload. An empty body gives null here,
                    // and the resulting exception is handled by the catch block.
                    BaseResponse<UserInfo> rsp = gson.fromJson(response, new TypeToken<BaseResponse<UserInfo>>() {}.getType());
                    int errorCode = rsp.getErrorCode();
                    if (errorCode == 0) {
                        if (callback != null) {
                            // The result is passed on as parsed. It can be null when the envelope
                            // has errorCode 0 but no result field.
                            callback.onSuccess(rsp.getResult());
                        }
                    } else {
                        // -10002 resets the local account to a guest account and, like other
                        // codes, goes to onError.
                        if (errorCode == -10002) {
                            //清空本地账号信息
                            Account.setAccount(new Account());
                            if (callback != null) {
                                callback.onError(rsp.getDescription(), errorCode);
                            }
                        } else {
                            if (callback != null) {
                                callback.onError(rsp.getDescription(), errorCode);
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "exception when parsing : 获取用户信息异常" + response);
                    if (callback != null) {
                        callback.onError("", -1);
                    }
                    AppUtils.saveErrorLog(LinglongApplication.getInstance(), url + "--" + response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The message is checked before logging here. Most other error listeners in this
                // class log error.getMessage() without this check.
                if (error.getMessage() != null) {
                    AppUtils.logDebug(TAG, error.getMessage());
                }
                if (callback != null) {
                    callback.onError("出现错误，请检查网络", -1);
                }

            }
        });
        // Like every call here, this returns before the answer arrives. getUserInfoAfterLogin
        // depends on this and reacts only inside its callback.
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Updates profile fields, each of which is optional. nickName, sex and headImg are sent only
     * when non-empty. signature is sent whenever it is non-null, so an empty signature goes out as
     * an empty "description" while an empty nickname is left out. Success hands the description
     * text to the callback.
     */
    public static void updateUserInfo(String nickName,String sex,String signature,
                                      String headImg,String personality,final IResponseCallback<Object> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("token", Account.getAccount().getToken());
        if (!TextUtils.isEmpty(nickName)) {
            // Parameter names differ from the method's: nickName goes as "name", sex as "gender"
            // and signature as "description".
            params.put("name", nickName);
        }
        if (!TextUtils.isEmpty(sex)) {
            params.put("gender", sex);
        }
        if (signature != null) {
            params.put("description", signature);
        }
        if (!TextUtils.isEmpty(headImg)) {
            params.put("headimg", headImg);
        }
        if (!TextUtils.isEmpty(personality)) {
            params.put("personality", personality);
        }
        params.put("app_id", "android");
        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "user/updateUserInfor");
        AppUtils.logDebug(TAG, "url=" + url);
        SignedStringRequest request = new SignedStringRequest(Request.Method.POST, url, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.logDebug(TAG, response);
                try {
                    Gson gson = new Gson();
                    // Parsed with an Object payload because only the envelope fields are read from
                    // this answer.
                    BaseResponse<Object> rsp = gson.fromJson(response, new TypeToken<BaseResponse<Object>>() {}.getType());
                    int errorCode = rsp.getErrorCode();
                    if (errorCode == 0) {
                        if (callback != null) {
                            callback.onSuccess(rsp.getDescription());
                        }
                    } else {
                        // -10002 drops the local login state before reporting the error. A caller
                        // handling onError will find a guest account already in place.
                        if (errorCode == -10002) {
                            //退到未登录状态
                            Account.setAccount(new Account());
                            if (callback != null) {
                                callback.onError(rsp.getDescription(), errorCode);
                            }
                        } else {
                            if (callback != null) {
                                callback.onError(rsp.getDescription(), errorCode);
                            }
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
                AppUtils.logDebug(TAG, error.getMessage());
                if (callback != null) {
                    callback.onError("出现错误，请检查网络", -1);
                }
            }
        });
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Changes the password. The old and new values are sent exactly as given, with no local check,
     * and only the server decides whether they are accepted. A -10002 answer resets the account as
     * in the other token-bearing calls.
     */
    public static void updatePwd(String oldPwd,String newPwd,final IResponseCallback<Object> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("oldpwd", oldPwd);
        params.put("newpwd", newPwd);
        params.put("token", Account.getAccount().getToken());
        params.put("app_id", "android");
        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "user/updatepwd");
        AppUtils.logDebug(TAG, "url=" + url);
        SignedStringRequest request = new SignedStringRequest(Request.Method.POST, url, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.logDebug(TAG, response);
                try {
                    Gson gson = new Gson();
                    BaseResponse<Object> rsp = gson.fromJson(response, new TypeToken<BaseResponse<Object>>() {}.getType());
                    int errorCode = rsp.getErrorCode();
                    if (errorCode == 0) {
                        if (callback != null) {
                            // Success reports the description text, the same as updateUserInfo.
                            callback.onSuccess(rsp.getDescription());
                        }
                    } else {
                        if (errorCode == -10002) {
                            //退到未登录状态
                            Account.setAccount(new Account());
                            if (callback != null) {
                                callback.onError(rsp.getDescription(), errorCode);
                            }
                        } else {
                            if (callback != null) {
                                callback.onError(rsp.getDescription(), errorCode);
                            }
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
                AppUtils.logDebug(TAG, error.getMessage());
                if (callback != null) {
                    callback.onError("出现错误，请检查网络", -1);
                }
            }
        });
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Asks the server to send an SMS code to phone. No token is sent, so it works for guests, and
     * a -10002 answer is treated like any other error code. minute is sent only when non-empty.
     */
    public static void sendVerifyCode(String phone,String minute,final IResponseCallback<Object> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("phone", phone);
        if (!TextUtils.isEmpty(minute)) {
            params.put("minute", minute);
        }
        params.put("app_id", "android");
        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "user/sendAuthCode");
        AppUtils.logDebug(TAG, "url=" + url);
        SignedStringRequest request = new SignedStringRequest(Request.Method.POST, url, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.logDebug(TAG, response);
                Gson gson = new Gson();
                try {
                    BaseResponse<Object> rsp = gson.fromJson(response, new TypeToken<BaseResponse<Object>>() {}.getType());
                    // An empty body makes Gson return null. Here that case gets the retry message
                    // and code -1 instead of the catch path, so no error log is saved for it.
                    if (rsp == null) {
                        if (callback != null) {
                            callback.onError("出现错误，请重试", -1);
                        }
                    } else {
                        int errorCode = rsp.getErrorCode();
                        if (errorCode == 0) {
                            if (callback != null) {
                                callback.onSuccess(rsp.getDescription());
                            }
                        } else {
                            if (callback != null) {
                                callback.onError(rsp.getDescription(), errorCode);
                            }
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
                AppUtils.logDebug(TAG, error.getMessage());
                if (callback != null) {
                    callback.onError("出现错误，请检查网络", -1);
                }
            }
        });
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Lists the caller's own relations by passing a null userId, so no "id" key is sent.
     */
    public static void getMyRelationshipList(String type,String page,String size,
                                             final IResponseCallback<RelationshipList> callback) {
        getRelationshipList(null, type,page,size,callback);
    }

    /**
     * Lists a user's relations by type, one page at a time. type, page and size are passed through
     * as strings. The token is added only when non-empty, so a guest can still ask for another
     * user's list by id.
     */
    public static void getRelationshipList(String userId,String type,String page,String size,
                                           final IResponseCallback<RelationshipList> callback) {
        HashMap<String, String> params = new HashMap<>();
        String token = Account.getAccount().getToken();
        if (!TextUtils.isEmpty(token)) {
            params.put("token", token);
        }
        if (!TextUtils.isEmpty(userId)) {
            params.put("id", userId);
        }
        params.put("type", type);
        params.put("app_id", "android");
        params.put("size", size);
        // page and size are not checked locally. Null values would be put into the map as they
        // are.
        params.put("page", page);
        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "user/relationList");
        AppUtils.logDebug(TAG, "url=" + url);
        SignedStringRequest request = new SignedStringRequest(Request.Method.POST, url, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.logDebug(TAG, response);
                try {
                    Gson gson = new Gson();
                    BaseResponse<RelationshipList> rsp = gson.fromJson(response, new TypeToken<BaseResponse<RelationshipList>>() {}.getType());
                    // A null envelope, from an empty body, throws here and is reported through the
                    // catch block with the error log saved.
                    int errorCode = rsp.getErrorCode();
                    if (errorCode == 0) {
                        if (callback != null) {
                            callback.onSuccess(rsp.getResult());
                        }
                    } else {
                        if (errorCode == -10002) {
                            //退到未登录状态
                            Account.setAccount(new Account());
                            if (callback != null) {
                                callback.onError(rsp.getDescription(), errorCode);
                            }
                        } else {
                            if (callback != null) {
                                callback.onError(rsp.getDescription(), errorCode);
                            }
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
                AppUtils.logDebug(TAG, error.getMessage());
                if (callback != null) {
                    callback.onError("出现错误，请检查网络", -1);
                }
            }
        });
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Fetches the relation between the current user and userId. The parsed Relationship is passed
     * on as is. This error listener reports network failures without logging them.
     */
    public static void getRelationship(String userId,final IResponseCallback<Relationship> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("token", Account.getAccount().getToken());
        if (!TextUtils.isEmpty(userId)) {
            params.put("id", userId);
        }
        params.put("app_id", "android");
        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "user/getRelation");
        AppUtils.logDebug(TAG, "url=" + url);
        SignedStringRequest request = new SignedStringRequest(Request.Method.POST, url, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.logDebug(TAG, response);
                try {
                    Gson gson = new Gson();
                    BaseResponse<Relationship> rsp = gson.fromJson(response, new TypeToken<BaseResponse<Relationship>>() {}.getType());
                    int errorCode = rsp.getErrorCode();
                    if (errorCode == 0) {
                        if (callback != null) {
                            callback.onSuccess(rsp.getResult());
                        }
                    } else {
                        if (errorCode == -10002) {
                            //退到未登录状态
                            Account.setAccount(new Account());
                            if (callback != null) {
                                callback.onError(rsp.getDescription(), errorCode);
                            }
                        } else {
                            if (callback != null) {
                                callback.onError(rsp.getDescription(), errorCode);
                            }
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
                if (callback != null) {
                    callback.onError("出现错误，请检查网络", -1);
                }
            }
        });
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Sets a relation with one user and records an analytics event chosen by type. A type ending
     * in "isRecommend" marks a follow from recommendations. The suffix is removed for the event
     * choice, and no "type" key is sent to the server. type must not be null, because endsWith is
     * called on it.
     */
    public static void setRelationship(String userId,String type,final IResponseCallback<Object> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("token", Account.getAccount().getToken());
        params.put("id", userId);

        //isRecommend后缀用于把推荐关注的事件单独上报，此时不上传type
        boolean isRecommend = false;
        // Worked example: "1isRecommend" sets isRecommend and becomes "1", and the map gets no
        // "type". A plain "1" puts type=1 into the map and records "follow" with the current page
        // name.
        if(type.endsWith("isRecommend")){
            isRecommend=true;
            // replace removes every occurrence of the marker, not just the trailing one. The value
            // left over is used only for choosing the event below.
            type = type.replace("isRecommend","");
        } else {
            params.put("type", type);
        }

        params.put("app_id", "android");
        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "user/setRelation");
        AppUtils.logDebug(TAG, "url=" + url);

        //埋点
        if (String.valueOf(1).equals(type)) {
            //关注
            HashMap<String,String> extraInfo = new HashMap<>();
            // The followed user's id goes into the event's extra data. The unfollow, block and
            // unblock events further down are recorded without extra data.
            extraInfo.put("followee_id", userId);
            if (isRecommend) {
                // A recommended follow records "follow_tuijian" without a page name. A plain
                // follow records "follow" through recordWithView, tagged with the page the
                // application reports as current.
                UserLogManager.getInstance().record("follow_tuijian", extraInfo);
            } else {
                UserLogManager.getInstance().recordWithView("follow", extraInfo,
                        LinglongApplication.getInstance().getPageName());
            }
        } else if (String.valueOf(2).equals(type)) {
            //取消关注
            UserLogManager.getInstance().record("unfollow", null);
        } else if (String.valueOf(3).equals(type)) {
            //拉黑
            UserLogManager.getInstance().record("lahei", null);
        } else if (String.valueOf(4).equals(type)) {
            //取消拉黑
            UserLogManager.getInstance().record("unlahei", null);
        }
        // Events are recorded before the request is built and queued, so they are logged whatever
        // the server later answers. A type outside 1 to 4 records nothing but is still sent.
        SignedStringRequest request = new SignedStringRequest(Request.Method.POST, url, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.logDebug(TAG, response);
                try {
                    Gson gson = new Gson();
                    BaseResponse<Object> rsp = gson.fromJson(response, new TypeToken<BaseResponse<Object>>() {}.getType());
                    int errorCode = rsp.getErrorCode();
                    if (errorCode == 0) {
                        if (callback != null) {
                            // Unlike updateUserInfo, success passes the parsed result object,
                            // which Gson builds as a generic structure and which may be null.
                            callback.onSuccess(rsp.getResult());
                        }
                    } else {
                        if (errorCode == -10002) {
                            //退到未登录状态
                            Account.setAccount(new Account());
                            if (callback != null) {
                                callback.onError(rsp.getDescription(), errorCode);
                            }
                        } else {
                            if (callback != null) {
                                callback.onError(rsp.getDescription(), errorCode);
                            }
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
                if (callback != null) {
                    callback.onError("出现错误，请检查网络", -1);
                }
            }
        });
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Applies one relation type to several users in one call on the same setRelation endpoint. The
     * ids go under "ids" as a single string in whatever format the caller built. No isRecommend
     * handling and no analytics events happen here.
     */
    public static void setBatchRelationship(String userIds,String type,final IResponseCallback<Object> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("token", Account.getAccount().getToken());
        params.put("ids", userIds);
        params.put("type",type);
        params.put("app_id", "android");
        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "user/setRelation");
        AppUtils.logDebug(TAG, "url=" + url);
        SignedStringRequest request = new SignedStringRequest(Request.Method.POST, url, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.logDebug(TAG, response);
                try {
                    Gson gson = new Gson();
                    BaseResponse<Object> rsp = gson.fromJson(response, new TypeToken<BaseResponse<Object>>() {}.getType());
                    int errorCode = rsp.getErrorCode();
                    if (errorCode == 0) {
                        if (callback != null) {
                            // The result object is passed through untouched, as in
                            // setRelationship.
                            callback.onSuccess(rsp.getResult());
                        }
                    } else {
                        if (errorCode == -10002) {
                            //退到未登录状态
                            Account.setAccount(new Account());
                            if (callback != null) {
                                callback.onError(rsp.getDescription(), errorCode);
                            }
                        } else {
                            if (callback != null) {
                                callback.onError(rsp.getDescription(), errorCode);
                            }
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
                if (callback != null) {
                    callback.onError("出现错误，请检查网络", -1);
                }
            }
        });
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Fetches the current user's invitation code. A -10002 answer resets the account as in the
     * other token-bearing calls.
     */
    public static void getInvitationCode(final IResponseCallback<BaseInvitationCode> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("token", Account.getAccount().getToken());
        params.put("app_id", "android");
        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "user/getMyInvitationCode");
        AppUtils.logDebug(TAG, "url=" +url);
        SignedStringRequest request = new SignedStringRequest(Request.Method.POST, url, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.logDebug(TAG, response);
                try {
                    Gson gson = new Gson();
                    BaseResponse<BaseInvitationCode> rsp = gson.fromJson(response, new TypeToken<BaseResponse<BaseInvitationCode>>() {}.getType());
                    int errorCode = rsp.getErrorCode();
                    if (errorCode == 0) {
                        if (callback != null) {
                            callback.onSuccess(rsp.getResult());
                        }
                    } else {
                        if (errorCode == -10002) {
                            //退到未登录状态
                            Account.setAccount(new Account());
                            if (callback != null) {
                                callback.onError(rsp.getDescription(), errorCode);
                            }
                        } else {
                            if (callback != null) {
                                callback.onError(rsp.getDescription(), errorCode);
                            }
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
                AppUtils.logDebug(TAG, error.getMessage());
                if (callback != null) {
                    callback.onError("出现错误，请检查网络", -1);
                }
            }
        });
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Shared answer handler for login and signup. On errorCode 0 it saves the returned uuid under
     * "duiuuid", then checks the account. A valid account is made current, its profile is fetched,
     * and the callback gets the Account only when that fetch succeeds. A Qiniu token request is
     * also started, and its outcome is ignored.
     */
    private static void parseLoginResult(final String url, String response, final IResponseCallback<Account> callback) {
        try {
            Gson gson = new Gson();
            BaseResponse<Account> rsp = gson.fromJson(response, new TypeToken<BaseResponse<Account>>() {}.getType());
            int errorCode = rsp.getErrorCode();
            if (errorCode == 0) {
                Account account = rsp.getResult();
                // getResult() is read a second time here. If the result is null, getUuid throws
                // before the validity check, and the catch reports "" and -1.
                PrefsStore.putString(LinglongApplication.getInstance(), "duiuuid", rsp.getResult().getUuid());

                // The uuid is already stored at this point. An invalid account still leaves that
                // preference updated, but the current account is not replaced.
                if (Account.isValidAccount(account)) {
                    // The account must be made current first, because getMyInfo reads the token
                    // from Account.getAccount() when it builds its request.
                    Account.setAccount(account);
                    // From here the callback belongs to getUserInfoAfterLogin. If the profile
                    // fetch fails, the caller gets that error even though the new account stays
                    // current.
                    getUserInfoAfterLogin(callback);

                    /** 登录成功后向服务器请求七牛的token */
                    getQiniuToken();
                } else {
                    if (callback != null) {
                        callback.onError("无效的账户信息", -1);
                    }
                }
            } else {
                if (callback != null) {
                    // Server-side login or signup errors pass the server's description and code
                    // straight through. The local account is not touched.
                    callback.onError(rsp.getDescription(), errorCode);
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

    /**
     * Bridges a UserInfo answer back to an Account callback. A null listener is allowed. If the
     * account stopped being valid while the request was in flight, for
     * example because getUserInfo saw -10002 and reset it, onSuccess returns without calling the
     * listener, and the caller hears nothing.
     */
    private static void getUserInfoAfterLogin(final IResponseCallback<Account> listener) {
        // getMyInfo sends the now-current token and asks for no particular id, so the answer is
        // the logged-in user's own profile.
        getMyInfo(new IResponseCallback<UserInfo>() {
            @Override
            public void onSuccess(UserInfo response) {
                if (Account.hasValidAccount()) {
                    // The profile is merged into the current account before the listener runs, so
                    // the Account handed on already holds the fetched fields.
                    Account.getAccount().updateInfo(response.getUserInfo());
                    if (listener != null) {
                        listener.onSuccess(Account.getAccount());
                    }
                }
            }

            @Override
            public void onError(String error, int errorCode) {
                // Profile errors, including the -10002 case that has already reset the account
                // inside getUserInfo, are forwarded with their original code.
                if (listener != null) {
                    listener.onError(error, errorCode);
                }
            }
        });
    }

    /**
     * Refreshes the current account's profile with no caller to notify. The answer is merged only
     * if the account is still valid when it arrives, and failures are dropped, so the account
     * keeps its earlier fields.
     */
    public static void getUserInfoAfterLogin() {
        getMyInfo(new IResponseCallback<UserInfo>() {
            @Override
            public void onSuccess(UserInfo response) {
                if (Account.hasValidAccount()) {
                    Account.getAccount().updateInfo(response.getUserInfo());
                }
            }

            @Override
            public void onError(String error, int errorCode) {

            }
        });
    }

    /** 向服务器请求图片上传token */
    public static void getQiniuToken() {
        // Both callbacks are empty, so this class does nothing with the token or with errors.
        QiniuApi.getQiniuToken(new IResponseCallback<QiniuToken>() {
            @Override
            public void onSuccess(QiniuToken response) {}

            @Override
            public void onError(String error, int errorCode) {}
        });
    }

    /**
     * 校验手机验证码
     */
    public static void checkAuthCode(String phone, String pincode, final IResponseCallback<CheckResponse> callback) {
        // Checks an SMS code against a phone number and returns the parsed CheckResponse. No token
        // is sent, but a -10002 answer still resets the current account to a guest.
        HashMap<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("code", pincode);
        params.put("app_id", "android");
        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "user/checkAuthCode");
        AppUtils.logDebug(TAG, "url=" +url);
        SignedStringRequest request = new SignedStringRequest(Request.Method.POST, url, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.logDebug(TAG, response);
                try {
                    Gson gson = new Gson();
                    BaseResponse<CheckResponse> rsp = gson.fromJson(response, new TypeToken<BaseResponse<CheckResponse>>() {}.getType());
                    int errorCode = rsp.getErrorCode();
                    if (errorCode == 0) {
                        if (callback != null) {
                            callback.onSuccess(rsp.getResult());
                        }
                    } else {
                        if (errorCode == -10002) {
                            Account.setAccount(new Account());
                            if (callback != null) {
                                callback.onError(rsp.getDescription(), errorCode);
                            }
                        } else {
                            if (callback != null) {
                                callback.onError(rsp.getDescription(), errorCode);
                            }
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
                AppUtils.logDebug(TAG, error.getMessage());
                if (callback != null) {
                    callback.onError("出现错误，请检查网络", -1);
                }
            }
        });
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Sends a phone number for the current user. On success the callback gets the result's
     * toString(). Gson builds an Object payload as a string, double, boolean or map, so a numeric
     * result of 5 arrives as "5.0", and a null result throws and ends in the catch path with ""
     * and -1.
     */
    public static void uploadPhone(String phone,final IResponseCallback<String> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("token", Account.getAccount().getToken());
        params.put("app_id", "android");
        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "user/uploadPhone");
        AppUtils.logDebug(TAG, "uploadPhone  url=" + url);
        SignedStringRequest request = new SignedStringRequest(Request.Method.POST, url, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.logDebug(TAG + "uploadPhone", response);
                try {
                    Gson gson = new Gson();
                    BaseResponse<Object> rsp = gson.fromJson(response, new TypeToken<BaseResponse<Object>>() {}.getType());
                    int errorCode = rsp.getErrorCode();
                    if (errorCode == 0) {
                        if (callback != null) {
                            // toString is called without a null check. A missing result is
                            // therefore reported as a parse failure, and the error log is saved.
                            callback.onSuccess(rsp.getResult().toString());
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(rsp.getDescription(), errorCode);
                        }
                    }
                    if (rsp == null) {
                        if (callback != null) {
                            callback.onError("", -1);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "exception when parsing :uploadPhone： " + response);
                    if (callback != null) {
                        callback.onError("", -1);
                    }
                    AppUtils.saveErrorLog(LinglongApplication.getInstance(), url + "--" + response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppUtils.logDebug(TAG + "tttttttt", error.getMessage());
                if (callback != null) {
                    callback.onError("出现错误，请检查网络", -1);
                }
            }
        });
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Removes a user by id on the phone-user endpoint. The result object is passed on as parsed.
     * No -10002 reset happens here.
     */
    public static void removePhoneUser(String id,final IResponseCallback<Object> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("token", Account.getAccount().getToken());
        params.put("app_id", "android");
        params.put("id",id);
        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "user/removePhoneUser");
        AppUtils.logDebug(TAG, "url=" + url);
        SignedStringRequest request = new SignedStringRequest(Request.Method.POST, url, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.logDebug(TAG, response);
                try {
                    Gson gson = new Gson();
                    BaseResponse<Object> rsp = gson.fromJson(response, new TypeToken<BaseResponse<Object>>() {}.getType());
                    int errorCode = rsp.getErrorCode();
                    if (errorCode == 0) {
                        if (callback != null) {
                            callback.onSuccess(rsp.getResult());
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(rsp.getDescription(), errorCode);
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
                AppUtils.logDebug(TAG, error.getMessage());
                if (callback != null) {
                    callback.onError("出现错误，请检查网络", -1);
                }
            }
        });
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * 热门
     */
    public static void getHotUsers(final IResponseCallback<String> callback) {
        // Fetches the hot-user list but returns the raw body. The envelope is parsed only to read
        // errorCode, and onSuccess receives the whole JSON string for the caller to parse again. A
        // parse exception here gives "未知错误" instead of an empty message and writes no Log.e line,
        // although the error log is still saved.
        HashMap<String, String> params = new HashMap<>();
        params.put("token", Account.getAccount().getToken());
        params.put("app_id", "android");
        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "user/hotUsers");
        AppUtils.logDebug(TAG, "url=" + url);
        SignedStringRequest request = new SignedStringRequest(Request.Method.POST, url, params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppUtils.logDebug(TAG, response);
                        try {
                            Gson gson = new Gson();
                            BaseResponse<HotUser.HotUsers> rsp = gson.fromJson(response,
                                    new TypeToken<BaseResponse<HotUser.HotUsers>>() {}.getType());
                            int errorCode = rsp.getErrorCode();
                            if (errorCode == 0) {
                                if (callback != null) {
                                    // The complete response string is passed, not rsp.getResult(),
                                    // so the typed HotUsers payload is used only as a check that
                                    // the body parses.
                                    callback.onSuccess(response);
                                }
                            } else {
                                if (callback != null) {
                                    callback.onError(rsp.getDescription(), errorCode);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onError("未知错误", -1);
                            }
                            AppUtils.saveErrorLog(LinglongApplication.getInstance(), url + "--" + response);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppUtils.logDebug(TAG, error.getMessage());
                if (callback != null) {
                    callback.onError("出现错误，请检查网络", -1);
                }
            }
        });
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Fetches the avatar and nickname for one user id. Unlike most calls, no app_id is sent. id is
     * put into the map as given, even when null.
     */
    public static void getUserAvatraAndNick(final String id, final IResponseCallback<UserPortInfoResponse> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("token", Account.getAccount().getToken());
        params.put("id", id);
        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "user/getheadimg");
        SignedStringRequest request = new SignedStringRequest(Request.Method.POST, url, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.logDebug(TAG, url + "  \n返回结果：" + response);
                try {
                    Gson gson = new Gson();
                    BaseResponse<UserPortInfoResponse> rsp = gson.fromJson(response, new TypeToken<BaseResponse<UserPortInfoResponse>>() {}.getType());
                    int errorCode = rsp.getErrorCode();
                    if (errorCode == 0) {
                        if (callback != null) {
                            callback.onSuccess(rsp.getResult());
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(rsp.getDescription(), errorCode);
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
                AppUtils.logDebug(TAG, error.getMessage());
                if (callback != null) {
                    callback.onError("出现错误，请检查网络", -1);
                }
            }
        });
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Logs in with WeChat profile data. userInfoForWeChat must be non-null, because its fields are
     * read directly. The current Account is not changed here, and the caller receives the
     * WeChatLoginResponse and decides what to do with it. No token or app_id is sent.
     */
    public static void loginWeChat(UserInfoForWeChat userInfoForWeChat, final IResponseCallback<WeChatLoginResponse> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("openid",userInfoForWeChat.openid);
        params.put("nickname", userInfoForWeChat.nickname);
        params.put("img", userInfoForWeChat.img);
        //性别值1与2互换后再上传
        String gender = userInfoForWeChat.gender;
        // The gender codes 1 and 2 are swapped before upload: "1" is sent as "2" and "2" as "1".
        // Any other value, for example "0" or null, is passed through unchanged.
        if ("1".equals(gender)) {
            gender = "2";
        } else if ("2".equals(gender)) {
            gender = "1";
        }
        params.put("gender", gender);
        params.put("channel", userInfoForWeChat.channel);
        params.put("uuid", userInfoForWeChat.uuid);
        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "connect/login");
        SignedStringRequest request = new SignedStringRequest(Request.Method.POST, url, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.logDebug(TAG, url + "  \n返回结果：" + response);
                try {
                    Gson gson = new Gson();
                    BaseResponse<WeChatLoginResponse> rsp = gson.fromJson(response, new TypeToken<BaseResponse<WeChatLoginResponse>>() {}.getType());
                    int errorCode = rsp.getErrorCode();
                    if (errorCode == 0) {
                        if (callback != null) {
                            callback.onSuccess(rsp.getResult());
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(rsp.getDescription(), errorCode);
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
                AppUtils.logDebug(TAG, error.getMessage());
                if (callback != null) {
                    callback.onError("出现错误，请检查网络", -1);
                }
            }
        });
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Binds a WeChat openid to a phone and the current token. When StringUtils.isBlank reports the
     * nickname as blank, an empty nickname is sent instead, so the key is present in either case.
     */
    public static void bindWeChat(String phone, String nickname, String openid, final IResponseCallback<Object> callback) {
        HashMap<String, String> params = new HashMap<>();
        if (StringUtils.isBlank(nickname)) {
            params.put("nickname", "");
        } else {
            params.put("nickname", nickname);
        }
        params.put("phone", phone);
        params.put("openid", openid);
        params.put("token", Account.getAccount().getToken());
        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "connect/bindwechat");
        SignedStringRequest request = new SignedStringRequest(Request.Method.POST, url, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.logDebug(TAG, url + "  \n绑定返回结果：" + response);
                try {
                    Gson gson = new Gson();
                    BaseResponse<Object> rsp = gson.fromJson(response, new TypeToken<BaseResponse<Object>>() {}.getType());
                    int errorCode = rsp.getErrorCode();
                    if (errorCode == 0) {
                        if (callback != null) {
                            // Success hands on the parsed result object. No account state is
                            // changed by this call.
                            callback.onSuccess(rsp.getResult());
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(rsp.getDescription(), errorCode);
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
                AppUtils.logDebug(TAG, error.getMessage());
                if (callback != null) {
                    callback.onError("出现错误，请检查网络", -1);
                }
            }
        });
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Binds a phone and password to a WeChat openid. The username argument is sent under the
     * "phone" key, and pwd is sent exactly as given.
     */
    public static void bindPhone(String username, String pwd, String openid, final IResponseCallback<Object> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("pwd", pwd);
        params.put("phone", username);
        params.put("openid", openid);
        params.put("token", Account.getAccount().getToken());
        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "connect/bindphone");
        SignedStringRequest request = new SignedStringRequest(Request.Method.POST, url, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.logDebug(TAG, url + "  \n绑定返回结果：" + response);
                try {
                    Gson gson = new Gson();
                    BaseResponse<Object> rsp = gson.fromJson(response, new TypeToken<BaseResponse<Object>>() {}.getType());
                    int errorCode = rsp.getErrorCode();
                    if (errorCode == 0) {
                        if (callback != null) {
                            callback.onSuccess(rsp.getResult());
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(rsp.getDescription(), errorCode);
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
                AppUtils.logDebug(TAG, error.getMessage());
                if (callback != null) {
                    callback.onError("出现错误，请检查网络", -1);
                }
            }
        });
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Fetches the recommended-apps list with the current token. The AppRecommend payload is passed
     * on as parsed, and no -10002 reset happens here.
     */
    public static void getAppList(final IResponseCallback<AppRecommend> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("token", Account.getAccount().getToken());
        params.put("app_id", "android");
        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "recommend/apps");

        SignedStringRequest request = new SignedStringRequest(Request.Method.POST, url, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.logDebug(TAG, url + "获取应用列表 返回结果：" + response);
                try {
                    Gson gson = new Gson();
                    BaseResponse<AppRecommend> rsp = gson.fromJson(response, new TypeToken<BaseResponse<AppRecommend>>() {}.getType());
                    int errorCode = rsp.getErrorCode();
                    if (errorCode == 0) {
                        if (callback != null) {
                            callback.onSuccess(rsp.getResult());
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(rsp.getDescription(), errorCode);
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
                AppUtils.logDebug(TAG, error.getMessage());
                if (callback != null) {
                    callback.onError("出现错误，请检查网络", -1);
                }
            }
        });
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Fetches push settings with org.json instead of Gson and hands on the "result" value as a
     * string. getInt and getString throw when a key is missing, so an answer without errorCode,
     * description or result goes to the catch path even on success. A result that is a JSON object
     * arrives as its JSON text.
     */
    public static void getPushSettingList(final IResponseCallback<String> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("token", Account.getAccount().getToken());
        params.put("app_id", "android");
        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "util/getPushConfig");

        SignedStringRequest request = new SignedStringRequest(Request.Method.POST, url, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.logDebug(TAG, url + "获取推送设置 返回结果：" + response);
                try {

                    // This call builds a JSONObject from the body. Malformed JSON throws here and
                    // ends in the catch block.
                    JSONObject jsonObject = NBSJSONObjectInstrumentation.init(response);
                    int errorCode = jsonObject.getInt("errorCode");
                    String description = jsonObject.getString("description");
                    String result = jsonObject.getString("result");

                    if (errorCode == 0) {
                        if (callback != null) {
                            callback.onSuccess(result);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(description, errorCode);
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
                AppUtils.logDebug(TAG, error.getMessage());
                if (callback != null) {
                    callback.onError("出现错误，请检查网络", -1);
                }
            }
        });
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Fetches one page of featured users. page and size are turned into decimal strings, so page 2
     * with size 20 sends "2" and "20". The token is added only for a valid account, so guests can
     * call this too. No app_id is sent.
     */
    public static void getGreatUser(int page,int size,final IResponseCallback<GreatUserResponse> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(page));
        params.put("size", String.valueOf(size));
        // hasValidAccount gates the token, unlike getUserInfo, which sends the token
        // unconditionally.
        if (Account.hasValidAccount()) {
            params.put("token", Account.getAccount().getToken());
        }

        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "user/greatuser");

        SignedStringRequest request = new SignedStringRequest(Request.Method.POST, url, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.logDebug(TAG, url + "获取推送设置 返回结果：" + response);
                try {
                    Gson gson = new Gson();
                    BaseResponse<GreatUserResponse> rsp = gson.fromJson(response, new TypeToken<BaseResponse<GreatUserResponse>>() {}.getType());
                    int errorCode = rsp.getErrorCode();
                    if (errorCode == 0) {
                        if (callback != null) {
                            callback.onSuccess(rsp.getResult());
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(rsp.getDescription(), errorCode);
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
                AppUtils.logDebug(TAG, error.getMessage());
                if (callback != null) {
                    callback.onError("出现错误，请检查网络", -1);
                }
            }
        });
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Fetches the top featured user's avatar with an empty parameter map, so no token or app_id is
     * sent. The opt* getters do not throw on missing keys: a missing errorCode reads as 0 and
     * counts as success, and a missing head_img reads as "".
     */
    public static void getFirstUserHead(final IResponseCallback<String> callback) {
        HashMap<String, String> params = new HashMap<>();
        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "user/topgreatuser");
        SignedStringRequest request = new SignedStringRequest(Request.Method.POST, url, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.logDebug(TAG, url + "获取推送设置 返回结果：" + response);
                try {
                    JSONObject jsonObject = NBSJSONObjectInstrumentation.init(response);
                    // Example: {"result":{"head_img":"x"}} with no errorCode gives 0 and calls
                    // onSuccess("x").
                    int errorCode = jsonObject.optInt("errorCode");
                    String description = jsonObject.optString("description");

                    // optJSONObject returns null when "result" is missing or not an object. The
                    // next line then throws, so an error answer without a result object goes to
                    // the catch path instead of onError with its description.
                    JSONObject result = jsonObject.optJSONObject("result");
                    // The avatar is read before errorCode is checked, so even an error answer has
                    // to carry a result object to reach onError.
                    String headImg = result.optString("head_img");

                    if (errorCode == 0) {
                        if (callback != null) {
                            callback.onSuccess(headImg);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(description, errorCode);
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
                AppUtils.logDebug(TAG, error.getMessage());
                if (callback != null) {
                    callback.onError("出现错误，请检查网络", -1);
                }
            }
        });
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }

}
