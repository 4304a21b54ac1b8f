/*
 * Runs social sign-in through the Umeng UMShareAPI: authorize starts OAuth for a platform, and on
 * success fetchPlatformInfo reads the user's profile map into a UserInfoForWeChat. The action
 * argument decides how that chain ends: BIND_ACTION hands the profile to the caller's callback,
 * while LOGIN_ACTION sends it to UserApi.loginWeChat and forwards the server's response. A lazily
 * created singleton holds the one UMShareAPI. The Context passed to authorize and removeOauth must
 * be an Activity, because it is cast. fetchMyInfo and fetchQiniuToken are independent static
 * requests.
 */
package com.veldefen.linglong.utils;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.QiniuApi;
import com.veldefen.linglong.api.UserApi;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.QiniuToken;
import com.veldefen.linglong.model.UserInfo;
import com.veldefen.linglong.model.UserInfoForWeChat;
import com.veldefen.linglong.model.WeChatLoginResponse;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

public class ShareLoginHelper {
    private static final String TAG = ShareLoginHelper.class.getSimpleName();
    /**
     * Created on the first getInstance call with that call's context; later calls return it and
     * ignore their own context.
     */
    private static ShareLoginHelper instance = null;
    private UMShareAPI shareApi;

    public static final int BIND_ACTION = 1;
    public static final int LOGIN_ACTION = 2;

    /**
     * Receives the results of one authorize chain: onWeChatUserInfo for binding, onLoginResponse
     * for login, and onLoginError, with a message and status code, for failures and for an OAuth
     * cancel.
     */
    public interface ShareLoginCallback{
        void onWeChatUserInfo(UserInfoForWeChat userInfoForWeChat);
        void onLoginResponse(WeChatLoginResponse response);
        void onLoginError(String errorMsg, int statusCode);
    }

    private ShareLoginHelper(){}

    private ShareLoginHelper(Context context){
        initShareApi(context);
    }

    private void initShareApi(Context context){
        shareApi = UMShareAPI.get(context);
    }

    public static ShareLoginHelper getInstance(Context context){
        if(instance == null){
            instance = new ShareLoginHelper(context);
        }
        return instance;
    }

    /**
     * action should be BIND_ACTION or LOGIN_ACTION; any other value still fetches the profile but
     * then calls nothing.
     */
    public void authorize(final Context context, final SHARE_MEDIA shareMedia,
                          final ShareLoginCallback callback, final int action){
        shareApi.doOauthVerify((Activity) context, shareMedia, new UMAuthListener() {
            @Override
            public void onComplete(SHARE_MEDIA platform, int platformAction, Map<String, String> data) {
                fetchPlatformInfo(context, shareMedia, callback, action);
            }

            @Override
            public void onError(SHARE_MEDIA platform, int action, Throwable t) {
                // Clears the WeChat authorization whatever platform was requested, then reports the
                // error to the callback.
                removeOauth(context, SHARE_MEDIA.WEIXIN);
                if (callback != null) {
                    callback.onLoginError(t != null ? t.getMessage() : "", -1);
                }
            }

            // A cancelled authorization is reported with status 1001 and the message 授权取消
            // (authorization cancelled), and the same text is shown as a short toast.
            @Override
            public void onCancel(SHARE_MEDIA platform, int action) {
                callback.onLoginError("授权取消", 1001);
                Toast.makeText(context, "授权取消", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void fetchPlatformInfo(final Context context, final SHARE_MEDIA shareMedia,
                                   final ShareLoginCallback callback, final int action){
        shareApi.getPlatformInfo((Activity) context, shareMedia, new UMAuthListener() {
            @Override
            public void onComplete(SHARE_MEDIA platform, int platformAction, Map<String, String> data) {
                // A null map or a cancel ends here without calling back.
                if(data != null) {
                    AppUtils.logDebug(TAG, "SHARE_MEDIA_platform==" + platform + "&&action==" + platformAction);
                    AppUtils.logDebug(TAG, data.toString());
                    final UserInfoForWeChat userInfoForWeChat = new UserInfoForWeChat();
                    userInfoForWeChat.nickname = data.get("screen_name");
                    // Appending "" turns a missing gender entry into the text "null" rather than a
                    // null field.
                    userInfoForWeChat.gender = data.get("gender") + "";
                    userInfoForWeChat.openid = data.get("openid");
                    userInfoForWeChat.img = data.get("profile_image_url");
                    // uuid comes from stored preferences and channel comes from the application,
                    // not from the platform data.
                    userInfoForWeChat.uuid = PrefsStore.getString(LinglongApplication.getInstance(), "uuid", "");
                    userInfoForWeChat.channel = LinglongApplication.getInstance().getChannel();

                    // A binding ends here: the profile is only delivered to the callback, and
                    // nothing is sent to the server.
                    if (action == ShareLoginHelper.BIND_ACTION && callback != null) {
                        callback.onWeChatUserInfo(userInfoForWeChat);
                    } else if (action == ShareLoginHelper.LOGIN_ACTION) {
                        UserApi.loginWeChat(userInfoForWeChat, new IResponseCallback() {
                            @Override
                            public void onSuccess(Object object) {
                                WeChatLoginResponse loginResponse = (WeChatLoginResponse) object;
                                if (callback != null) {
                                    // The openid from the platform profile is copied onto the
                                    // server response before the response reaches the callback.
                                    loginResponse.openid = userInfoForWeChat.openid;
                                    callback.onLoginResponse(loginResponse);
                                }
                            }

                            @Override
                            public void onError(String errorMsg, int statusCode) {
                                callback.onLoginError(errorMsg, statusCode);
                            }
                        });
                    }
                }
            }

            @Override
            public void onError(SHARE_MEDIA platform, int action, Throwable t) {
                if (callback != null) {
                    callback.onLoginError(t != null ? t.getMessage() : "", -1);
                }
            }

            @Override
            public void onCancel(SHARE_MEDIA platform, int action) {
            }
        });
    }

    /**
     * Loads the current user's info and merges it into the stored Account only if a valid account
     * exists; errors are ignored.
     */
    public static void fetchMyInfo(){
        UserApi.getMyInfo(new IResponseCallback() {
            @Override
            public void onSuccess(Object object) {
                UserInfo userInfo = (UserInfo) object;
                if(Account.hasValidAccount()) {
                    Account.getAccount().updateInfo(userInfo.getUserInfo());
                }
            }

            @Override
            public void onError(String errorMsg, int errorCode) {

            }
        });
    }

    /**
     * Requests an upload token; errors are ignored.
     */
    public static void fetchQiniuToken(){
        QiniuApi.getQiniuToken(new IResponseCallback() {
            @Override
            public void onSuccess(Object object) {
                // the token is not used yet
                QiniuToken qiniuToken = (QiniuToken) object;
            }

            @Override
            public void onError(String errorMsg, int errorCode) {

            }
        });
    }

    /**
     * Passes a null listener, so the outcome of removing the authorization is not reported.
     */
    public void removeOauth(Context context, SHARE_MEDIA shareMedia){
        shareApi.deleteOauth((Activity) context, shareMedia, null);
    }

    public UMShareAPI getShareApi() {
        return shareApi;
    }
}
