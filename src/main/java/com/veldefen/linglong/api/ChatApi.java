/*
 * Sends chat-related POST requests to the backend: reporting a received message, reading and
 * setting the limit for chatting with one contact, a push request, and saving a sent message. Each
 * method builds a string map of form parameters that starts with the current account's token,
 * joins a path onto the base URL, wraps both in a SignedStringRequest, and adds it to the
 * application's shared Volley queue. Each call therefore returns at once, and the reply arrives
 * later in a listener. Replies are parsed with Gson into a BaseResponse envelope, and any
 * exception there is printed and logged with the URL and raw body. Only getLimit hands a result
 * back to its caller.
 */
package com.veldefen.linglong.api;

import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.BaseResponse;
import com.veldefen.linglong.model.ChatLimit;
import com.veldefen.linglong.model.Settings;
import com.veldefen.linglong.request.SignedStringRequest;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.PrefsStore;

import java.util.HashMap;

/**
 * 描述：与聊天相关的API
 */
public class ChatApi {

    /**
     * Tag passed to AppUtils.logDebug for each raw reply that this class logs.
     */
    private static final String TAG = UtilApi.class.getSimpleName();


    /**
     * Reports a received chat message along with a reason. The message id, sender id and timestamp
     * are read from the EMMessage, and reason is sent unchanged as reason_type.
     * Account.getAccount() is dereferenced without a check, so a current account must exist before
     * calling.
     */
    public static void report(EMMessage emMessage, String reason) {

        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("token", Account.getAccount().getToken());//TOKEN
        postParams.put("message_id", emMessage.getMsgId());//消息主键Id
        postParams.put("app_id", "android");
        postParams.put("reported_user", emMessage.getFrom());//被指控用户的环信Id

        postParams.put("reason_type", reason);


        // Only text and image messages fill message_type, message_text and message_url. For any
        // other message type these three keys are absent from the posted map. Text sends its body
        // text with an empty URL, while an image sends an empty text with the body's remote URL.
        if (EMMessage.Type.TXT == emMessage.getType()) {
            postParams.put("message_type", "1");//环信信息类型 1：文本，2：图片，3：语言，4：视频，5：位置，6：命名
            postParams.put("message_text", ((TextMessageBody) emMessage.getBody()).getMessage());//信息的文本内容或者语言或者图片的说明
            postParams.put("message_url", "");//信息的URL
        } else if (EMMessage.Type.IMAGE == emMessage.getType()) {
            postParams.put("message_text", "");//信息的文本内容或者语言或者图片的说明
            postParams.put("message_type", "2");//环信信息类型 1：文本，2：图片，3：语言，4：视频，5：位置，6：命名
            postParams.put("message_url", ((ImageMessageBody) emMessage.getBody()).getRemoteUrl());//信息的URL
        }

        // The long time value becomes a string by concatenation with the empty string, because the
        // parameter map holds only strings.
        postParams.put("message_stamp", emMessage.getMsgTime() + "");//信息的发送时间戳

        // Path report/easemob is joined onto the base URL. The final keyword lets the listener
        // below log this URL on failure.
        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "report/easemob");

        SignedStringRequest requestRequest = new SignedStringRequest(Request.Method.POST, url, postParams,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        AppUtils.logDebug(TAG, response + "");
                        try {
                            Gson gson = new Gson();

                            // The result type is Settings, so a successful reply that carries an
                            // invitation code can be read from it.
                            BaseResponse<Settings> baseResponse = gson.fromJson(response, new TypeToken<BaseResponse<Settings>>() {
                            }.getType());

                            // A nonzero error code shows no toast and stores nothing, so the user
                            // gets no feedback for a rejected report.
                            if (baseResponse.getErrorCode() == 0) {
                                Toast.makeText(LinglongApplication.getInstance(), "举报成功", Toast.LENGTH_SHORT).show();
                                // The result can be null when the reply has no result field. In
                                // that case the success toast is still shown, but no invitation
                                // code is stored.
                                if (baseResponse.getResult() != null) {
                                    int invitationCode = baseResponse.getResult().getInvitationCode();
                                    PrefsStore.putInt(LinglongApplication.getInstance(), "pref_settings_invitation_code", invitationCode);
                                }
                            }

                        } catch (Exception e) {
                            // Malformed JSON lands here. So does an empty body, because Gson
                            // returns null for it and getErrorCode then throws. The user sees a
                            // failure toast, and the URL and body are logged joined by two dashes.
                            e.printStackTrace();
                            Toast.makeText(LinglongApplication.getInstance(), "举报失败", Toast.LENGTH_SHORT).show();
                            AppUtils.saveErrorLog(LinglongApplication.getInstance(), url + "--" + response);
                        }

                    }
                }, new Response.ErrorListener() {
            // Network failures reach this listener and do nothing, so a report that never reaches
            // the server shows no toast at all.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        // Adding the request to the shared queue starts it asynchronously. report returns before
        // any reply is handled.
        LinglongApplication.getInstance().getRequestQueue().add(requestRequest);

    }


    /**
     * Asks the server for the chat limit with contact chatToId and passes the parsed ChatLimit to
     * listener. listener is called only when the error code is 0. Other codes, parse failures and
     * network errors give it no call at all. It is also invoked without a null check, so callers
     * must pass one.
     */
    public static void getLimit(String chatToId, final IResponseCallback<ChatLimit> listener) {

        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("token", Account.getAccount().getToken());//TOKEN
        postParams.put("id", chatToId);
        postParams.put("app_id", "android");

        // Path easemsg/get. The contact is sent under the key id, the same key setLimit uses.
        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "easemsg/get");

        SignedStringRequest requestRequest = new SignedStringRequest(Request.Method.POST, url, postParams,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        AppUtils.logDebug(TAG, "获取聊天数量限制：" + response + "");
                        try {

                            Gson gson = new Gson();

                            BaseResponse<ChatLimit> baseResponse = gson.fromJson(response, new TypeToken<BaseResponse<ChatLimit>>() {
                            }.getType());

                            if (baseResponse.getErrorCode() == 0) {
                                // The result is passed on as parsed, so it is null if the reply
                                // had no result field.
                                listener.onSuccess(baseResponse.getResult());
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            AppUtils.saveErrorLog(LinglongApplication.getInstance(), url + "--" + response);
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        LinglongApplication.getInstance().getRequestQueue().add(requestRequest);

    }


    /**
     * Posts chatToId to easemsg/set, the counterpart of the path getLimit reads. No callback is
     * taken, so the outcome is visible only in the debug log and the error log.
     */
    public static void setLimit(String chatToId) {

        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("token", Account.getAccount().getToken());//TOKEN
        postParams.put("id", chatToId);
        postParams.put("app_id", "android");

        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "easemsg/set");

        SignedStringRequest requestRequest = new SignedStringRequest(Request.Method.POST, url, postParams,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        AppUtils.logDebug(TAG, "设置聊天数量限：" + response + "");
                        try {

                            Gson gson = new Gson();

                            // The reply is parsed only so that a malformed body is caught and
                            // logged. No field of it is acted on.
                            BaseResponse<Settings> baseResponse = gson.fromJson(response, new TypeToken<BaseResponse<Settings>>() {
                            }.getType());

                            baseResponse.getErrorCode();

                        } catch (Exception e) {
                            e.printStackTrace();
                            AppUtils.saveErrorLog(LinglongApplication.getInstance(), url + "--" + response);
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        LinglongApplication.getInstance().getRequestQueue().add(requestRequest);

    }

    /**
     * Posts just the token and app id to easemsg/push. The reply is logged and parsed, but nothing
     * is returned to the caller.
     */
    public static void receiverChat() {

        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("token", Account.getAccount().getToken());//TOKEN
        postParams.put("app_id", "android");

        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "easemsg/push");

        SignedStringRequest requestRequest = new SignedStringRequest(Request.Method.POST, url, postParams,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        AppUtils.logDebug(TAG, "接收后台发送私信：" + response + "");
                        try {

                            Gson gson = new Gson();

                            BaseResponse<Settings> baseResponse = gson.fromJson(response, new TypeToken<BaseResponse<Settings>>() {
                            }.getType());

                            baseResponse.getErrorCode();

                        } catch (Exception e) {
                            e.printStackTrace();
                            AppUtils.saveErrorLog(LinglongApplication.getInstance(), url + "--" + response);
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        LinglongApplication.getInstance().getRequestQueue().add(requestRequest);

    }

    /**
     * Saves message as the text sent to receiver chatToId. Unlike the other methods here, it sends
     * no app_id, and it names the contact receiverId rather than id.
     */
    public static void saveChat(String message, String chatToId) {

        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("token", Account.getAccount().getToken());//TOKEN
        postParams.put("value", message);
        postParams.put("receiverId", chatToId);

        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "easemsg/save");

        SignedStringRequest requestRequest = new SignedStringRequest(Request.Method.POST, url, postParams,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        AppUtils.logDebug(TAG, "保存私信记录成功：" + response + "");
                        try {

                            Gson gson = new Gson();

                            BaseResponse<Settings> baseResponse = gson.fromJson(response, new TypeToken<BaseResponse<Settings>>() {
                            }.getType());

                            baseResponse.getErrorCode();

                        } catch (Exception e) {
                            e.printStackTrace();
                            AppUtils.saveErrorLog(LinglongApplication.getInstance(), url + "--" + response);
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        LinglongApplication.getInstance().getRequestQueue().add(requestRequest);

    }


}
