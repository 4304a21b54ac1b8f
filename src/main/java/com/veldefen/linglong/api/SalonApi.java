/*
 * Wraps salon-related server endpoints as static methods. Each method builds a string parameter
 * map, wraps it in a POST SignedStringRequest and adds that to the application's shared Volley
 * queue, then returns at once; the convenience overloads instead build the map and delegate. A
 * reply reaches a listener that uses Gson to parse the JSON envelope into a BaseResponse of the
 * expected result type, then routes it by error code: 0 goes to onSuccess with the result, and any
 * other code goes to onError with the server description and code. The stored Account is shared
 * state: most calls read its token, and every reply handler can replace it. Two cache methods work
 * without the queue: one writes a response string to the app cache directory and the other reads
 * it back as a BaseSalonCard.
 */
package com.veldefen.linglong.api;

import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.ActLikeResponse;
import com.veldefen.linglong.model.Banner;
import com.veldefen.linglong.model.BaseResponse;
import com.veldefen.linglong.model.BaseSalonCard;
import com.veldefen.linglong.model.CommodityResult;
import com.veldefen.linglong.model.FavUserList;
import com.veldefen.linglong.model.Label;
import com.veldefen.linglong.model.LinglongActivity;
import com.veldefen.linglong.model.PermissionResponse;
import com.veldefen.linglong.model.RelationSalonResponse;
import com.veldefen.linglong.model.SalonDetail;
import com.veldefen.linglong.model.SalonMainLabel;
import com.veldefen.linglong.request.SignedStringRequest;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.PrefsStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;

import org.json.JSONObject;

public class SalonApi {
    private static final String TAG = SalonApi.class.getSimpleName();
    /**
     * Public int type codes that callers compare against. The values are 0 to 5, then 7 and 8, and
     * 6 is not used. A new constant must take a value outside this set to stay distinct, and its
     * declaration order does not matter, since AMA_TYPE_HOT_USER (5) comes after the value 8.
     */
    public static final int AMA_TYPE_SALON = 0;
    public static final int AMA_TYPE_XIANXIA_ACTIVITY = 1;
    public static final int AMA_TYPE_SPECIAL = 2;
    public static final int AMA_HOT_LINK=3;
    public static final int AMA_TYPE_HOT_SALONS=4;
    public static final int AMA_TYPE_YOUZAN_URL = 7;
    public static final int AMA_TYPE_NEW_ACTIVITY = 8;
    public static final int AMA_TYPE_HOT_USER =5;

    /**
     * Requests one page of main-page salon cards from salon/queryMainPageSalon; pagesize goes out
     * under the key "page" and size under "size". The token is read from the stored account
     * without the hasValidAccount check the other list calls use, so the current account's token
     * is sent whatever its state. The method returns before any reply; the result arrives later
     * through callback, and callback may be null, in which case the reply is parsed but nobody is
     * told.
     */
    public static void getMainPage(String pagesize,final String size,final IResponseCallback<BaseSalonCard> callback)
    {
        final HashMap<String,String> paramsMap=new HashMap<>();
        paramsMap.put("token", Account.getAccount().getToken());
        paramsMap.put("page",pagesize);
        // type and app_id are fixed values, so only page and size change between calls to this
        // method.
        paramsMap.put("type", "4");
        paramsMap.put("size",size);
        paramsMap.put("app_id", "android");
        // Declared final because the listener's catch block puts this URL in the saved error log
        // next to the failing body.
        final String url= AppUtils.buildUrl(AppUtils.getBaseUrl(), "salon/queryMainPageSalon");
        // The first listener receives the body of any reply Volley treats as successful; the
        // second receives a VolleyError for everything else. Every outcome ends in exactly one of
        // these two listeners.
        SignedStringRequest request = new SignedStringRequest(Request.Method.POST,url, paramsMap,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppUtils.logDebug(TAG, response);
                        // The try also covers the callback calls. If onSuccess throws, control
                        // lands in the catch below, and the same callback then gets onError("",
                        // -1) after its onSuccess.
                        try{
                            Gson gson=new Gson();
                            // The anonymous TypeToken subclass keeps the full generic type
                            // BaseResponse<BaseSalonCard> at runtime. Without it, Gson would not
                            // know that result should be a BaseSalonCard and would fill it with a
                            // generic map.
                            Type type=new TypeToken<BaseResponse<BaseSalonCard>>() {}.getType();
                            // An empty body makes Gson return null. resp.getErrorCode() then
                            // throws a NullPointerException, which the catch turns into
                            // onError("", -1). Malformed JSON takes the same route through a Gson
                            // exception.
                            BaseResponse<BaseSalonCard> resp= gson.fromJson(response,type);

                            int code=resp.getErrorCode();
                            // Only 0 counts as success. Every other code, including positive ones,
                            // reaches onError with the server's description text and the code
                            // unchanged.
                            if(code == 0){
                                if(callback != null)callback.onSuccess(resp.getResult());
                            }else if(code == -10002){
                                // On -10002 the stored account is replaced with a blank Account,
                                // and onError gets the code. The same rule holds in every call
                                // below.
                                Account.setAccount(new Account());
                                if(callback != null)callback.onError(resp.getDescription(),
                                        resp.getErrorCode());
                            }else{
                                if(callback != null)callback.onError(resp.getDescription(),
                                        resp.getErrorCode());
                            }

                        }catch(Exception e){

                            // Logs the raw body so that parse failures can be matched to what the
                            // server sent.
                            Log.e(TAG, "exception when parsing : " + response);
                            e.printStackTrace();
                            if(callback != null)callback.onError("",-1);
                            // The log entry joins URL and body with " -- ", while the other
                            // methods here use "--", so a tool that splits these entries must
                            // accept both separators.
                            AppUtils.saveErrorLog(LinglongApplication.getInstance(), url+" -- "+response);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The VolleyError is not inspected. Timeouts, lost connections and HTTP error
                // statuses all give the same fixed message asking the user to check the network,
                // with code -1. That is also the code a parse failure gives, so a caller cannot
                // tell the two apart by code alone.
                if(callback != null)callback.onError("出现错误，请检查网络",-1);
            }
        });
        // Adding the request to the queue is what starts it. No handle is kept or returned, so
        // nothing in this class can cancel the request later.
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Requests one page of hot salons from salon/queryHotSalon_v3r. The token is sent only when
     * hasValidAccount() is true, so a signed-out user still gets the list, just without a token;
     * no app_id is sent.
     */
    public static void getHotPage(String page,String size,final IResponseCallback<BaseSalonCard> callback)
    {
        final HashMap<String,String> paramsMap=new HashMap<>();
        if(Account.hasValidAccount()){
            paramsMap.put("token", Account.getAccount().getToken());
        }
        paramsMap.put("page",page);
        paramsMap.put("size",size);
        final String url= AppUtils.buildUrl(AppUtils.getBaseUrl(), "salon/queryHotSalon_v3r");
        // Logs the full URL before sending, so the endpoint actually hit can be checked against
        // getBaseUrl().
        AppUtils.logDebug(TAG,"***请求的url="+url);
        SignedStringRequest request = new SignedStringRequest(Request.Method.POST,url, paramsMap,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        AppUtils.logDebug(TAG,"***网络请求返回结果："+response);

                        Gson gson=new Gson();

                        // code starts at -1 and the catch passes it to onError. If parsing fails
                        // before the assignment below, the error code is -1. If the exception
                        // comes later, for example thrown from onSuccess after a reply with code
                        // 0, the callback gets onError("", 0).
                        int code=-1;
                        try{

                            Type type=new TypeToken<BaseResponse<BaseSalonCard>>() {}.getType();
                            BaseResponse<BaseSalonCard> resp= gson.fromJson(response,type);

                            code=resp.getErrorCode();
                            if(code == 0){
                                if(callback != null)callback.onSuccess(resp.getResult());
                            }else if(code == -10002){
                                Account.setAccount(new Account());
                                if(callback != null)callback.onError(resp.getDescription(),
                                        resp.getErrorCode());
                            }else{
                                if(callback != null)callback.onError(resp.getDescription(),
                                        resp.getErrorCode());
                            }

                        }catch(Exception e){
                            e.printStackTrace();
                            Log.e(TAG, "exception when parsing : " + response);
                            // Unlike getMainPage, this passes the local code instead of a fixed
                            // -1, following the rule at its declaration.
                            if(callback != null)callback.onError("",code);
                            AppUtils.saveErrorLog(LinglongApplication.getInstance(), url+"--"+response);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(callback != null)callback.onError("出现错误，请检查网络",-1);
            }
        });
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Requests one page from salon/goodSalonList. It follows the same flow as getHotPage but also
     * sends app_id. The token is optional and is added only for a valid account.
     */
    public static void getLatestPage(String page,String size,final IResponseCallback<BaseSalonCard> callback)
    {
        final HashMap<String,String> paramsMap=new HashMap<>();
        if(Account.hasValidAccount()){
            paramsMap.put("token", Account.getAccount().getToken());
        }
        paramsMap.put("page",page);
        paramsMap.put("size",size);
        paramsMap.put("app_id","android");
        final String url= AppUtils.buildUrl(AppUtils.getBaseUrl(), "salon/goodSalonList");
        AppUtils.logDebug(TAG,"***请求的url="+url);

        SignedStringRequest request = new SignedStringRequest(Request.Method.POST,url, paramsMap,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        AppUtils.logDebug(TAG,"***网络请求返回结果："+response);

                        Gson gson=new Gson();

                        // Same rule as in getHotPage: the catch reports -1 when parsing fails, or
                        // the server's code when the exception comes after the code was read.
                        int code=-1;
                        try{

                            Type type=new TypeToken<BaseResponse<BaseSalonCard>>() {}.getType();
                            BaseResponse<BaseSalonCard> resp= gson.fromJson(response,type);

                            code=resp.getErrorCode();
                            if(code == 0){
                                if(callback != null)callback.onSuccess(resp.getResult());
                            }else if(code == -10002){
                                Account.setAccount(new Account());
                                if(callback != null)callback.onError(resp.getDescription(),
                                        resp.getErrorCode());
                            }else{
                                if(callback != null)callback.onError(resp.getDescription(),
                                        resp.getErrorCode());
                            }

                        }catch(Exception e){
                            e.printStackTrace();
                            Log.e(TAG, "exception when parsing : " + response);
                            if(callback != null)callback.onError("",code);
                            AppUtils.saveErrorLog(LinglongApplication.getInstance(), url+"--"+response);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(callback != null)callback.onError("出现错误，请检查网络",-1);
            }
        });
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Requests labelled salon lists from explore/salons/v3/list and parses the result as
     * SalonMainLabel, not BaseSalonCard. The int tag is sent as its decimal string, so tag 12 goes
     * out as "12". type is always "1", whatever the caller passes.
     */
    public static void getMainLabelData(int tag,String page,String size,final IResponseCallback<SalonMainLabel> callback)
    {
        final HashMap<String,String> paramsMap=new HashMap<>();
        if(Account.hasValidAccount()){
            paramsMap.put("token", Account.getAccount().getToken());
        }
        paramsMap.put("page",page);
        paramsMap.put("size",size);
        paramsMap.put("app_id", "android");
        paramsMap.put("tag", String.valueOf(tag));
        paramsMap.put("type",String.valueOf(1));
        final String url= AppUtils.buildUrl(AppUtils.getBaseUrl(),"explore/salons/v3/list");
        AppUtils.logDebug(TAG,"***请求的url="+url);
        SignedStringRequest request = new SignedStringRequest(Request.Method.POST,url, paramsMap,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppUtils.logDebug(TAG,"***首页标签－－网络请求返回结果："+response);
                        Gson gson=new Gson();
                        // As in getHotPage, this stays -1 unless the reply was parsed far enough
                        // to read its code before an exception.
                        int code=-1;
                        try{
                            Type type=new TypeToken<BaseResponse<SalonMainLabel>>(){}.getType();
                            BaseResponse<SalonMainLabel> resp= gson.fromJson(response,type);

                            code=resp.getErrorCode();
                            if(code == 0){
                                if(callback != null)callback.onSuccess(resp.getResult());
                            }else if(code == -10002){
                                Account.setAccount(new Account());
                                if(callback != null)callback.onError(resp.getDescription(),
                                        resp.getErrorCode());
                            }else{
                                if(callback != null)callback.onError(resp.getDescription(),
                                        resp.getErrorCode());
                            }

                        }catch(Exception e){

                            e.printStackTrace();
                            Log.e(TAG, "exception when parsing : " + response);
                            if(callback != null)callback.onError("",code);
                            AppUtils.saveErrorLog(LinglongApplication.getInstance(), url+"--"+response);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(callback != null)callback.onError("出现错误，请检查网络",-1);
            }
        });
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Writes page into a file named fileName under the app cache directory, for getCachedPage to
     * read back. The string must be the whole JSON envelope with errorCode and result, not just
     * the result, because the reader parses it as BaseResponse. Any failure is printed and
     * swallowed, so the caller gets no sign that nothing was written. A null page ends the same
     * way, through the NullPointerException from getBytes.
     */
    public static void savePageCache(String page,String fileName) {
        File file=new File(LinglongApplication.getInstance().getCacheDir(),fileName);
        // The result of delete is ignored. A FileOutputStream opened without append replaces the
        // contents anyway, so a stale file is not mixed with the new text.
        if (file.exists()) {
            file.delete();
        }

        try {
            FileOutputStream fos=new FileOutputStream(file);
            fos.write(page.getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a file written by savePageCache and returns the result field of the stored envelope.
     * The stored errorCode is not checked, so a cached error reply yields whatever result it
     * carries. The method returns null when the file does not exist, when it holds nothing Gson
     * can turn into an object, or when an IO error occurs.
     */
    public static BaseSalonCard getCachedPage(String fileName) {
        File file=new File(LinglongApplication.getInstance().getCacheDir(),fileName);
        if (!file.exists()) {
            return null;
        }
        try {
            FileInputStream is=new FileInputStream(file);
            // The buffer is sized by available() and filled by a single read call, so the whole
            // file is decoded as one UTF-8 string.
            int lenght=is.available();
            byte[] buffer=new byte[lenght];
            is.read(buffer);
            is.close();
            String res=new String(buffer, "UTF-8");
            // Only FileNotFoundException and IOException are caught. A Gson syntax error from
            // corrupt file content is a runtime exception and reaches the caller.
            BaseResponse<BaseSalonCard> resp= new Gson().fromJson(res,
                    new TypeToken<BaseResponse<BaseSalonCard>>() {}.getType());
            // An empty cache file gives the string "", for which Gson returns null, so this
            // returns null instead of throwing.
            return resp == null ? null:resp.getResult();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fetches one salon by id from salon/querySalonById and parses the result as SalonDetail. The
     * token is optional, added only for a valid account.
     */
    public static void getSalonDetail(String id,final  IResponseCallback<SalonDetail> callback)
    {
        final HashMap<String,String> paramsMap=new HashMap<>();
        if(Account.hasValidAccount()){
            paramsMap.put("token", Account.getAccount().getToken());
        }
        paramsMap.put("id",id);
        paramsMap.put("app_id","android");
        final String url= AppUtils.buildUrl(AppUtils.getBaseUrl(), "salon/querySalonById");

        SignedStringRequest request = new SignedStringRequest(Request.Method.POST,url, paramsMap,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        AppUtils.logDebug(TAG, response);

                        Gson gson=new Gson();

                        try{
                            Type type=new TypeToken<BaseResponse<SalonDetail>>() {}.getType();
                            BaseResponse<SalonDetail> resp= gson.fromJson(response,type);

                            // An explicit null check: an empty body yields onError(null, -1), with
                            // a null message, instead of the "" that the catch path passes.
                            // Callers that show the message must handle both null and "".
                            if(resp == null){
                                if(callback != null)callback.onError(null,-1);
                            }else {
                                int code=resp.getErrorCode();
                                if(code == 0){
                                    if(callback != null)callback.onSuccess(resp.getResult());
                                }else if(code == -10002){
                                    Account.setAccount(new Account());
                                    if(callback != null)callback.onError(resp.getDescription(),
                                            resp.getErrorCode());
                                }else{
                                    if(callback != null)callback.onError(resp.getDescription(),
                                            resp.getErrorCode());
                                }
                            }

                        }catch(Exception e){
                            e.printStackTrace();
                            Log.e(TAG, "exception when parsing : " + response);
                            if(callback != null)callback.onError("",-1);
                            AppUtils.saveErrorLog(LinglongApplication.getInstance(), url+"--"+response);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(callback != null)callback.onError("出现错误，请检查网络",-1);
            }
        });
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Files a report through report/new. Each argument is sent under its own name: id,
     * report_cate, content_id and reason_type. The result type is Object, so Gson fills it with
     * whatever plain structure the server returns, such as a map, list, string or number.
     */
    public static void reportSalon(String id, String report_cate, String content_id, String reason_type,
                                   final IResponseCallback<Object> callback) {
        final HashMap<String,String> map = new HashMap<>();
        if(Account.hasValidAccount()){
            map.put("token", Account.getAccount().getToken());
        }
        map.put("id",id);
        map.put("report_cate", report_cate);
        map.put("content_id",content_id);
        map.put("reason_type",reason_type);
        map.put("app_id","android");
        final String url= AppUtils.buildUrl(AppUtils.getBaseUrl(), "report/new");
        SignedStringRequest request = new SignedStringRequest(Request.Method.POST,url, map,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        AppUtils.logDebug(TAG, response);
                        try{
                            Gson gson=new Gson();
                            Type type=new TypeToken<BaseResponse<Object>>() {}.getType();
                            BaseResponse<Object> resp= gson.fromJson(response,type);

                            int code=resp.getErrorCode();
                            if(code == 0){
                                if(callback != null)callback.onSuccess(resp.getResult());
                            }else if(code == -10002){
                                Account.setAccount(new Account());
                                if(callback != null)callback.onError(resp.getDescription(),
                                        resp.getErrorCode());
                            }else{
                                if(callback != null)callback.onError(resp.getDescription(),
                                        resp.getErrorCode());
                            }

                        }catch(Exception e){
                            // Unlike most methods here, a parse failure only logs and calls
                            // onError; nothing is written through saveErrorLog.
                            e.printStackTrace();
                            Log.e(TAG, "exception when parsing : " + response);
                            if(callback != null)callback.onError("",-1);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(callback != null)callback.onError("出现错误，请检查网络",-1);
            }
        });

        LinglongApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Sends the caller's map to salon/publishSalon. The map is changed in place: token and app_id
     * are put into it, replacing any values the caller set under those keys. The token is read
     * with no hasValidAccount check.
     */
    public static void publishSalon(HashMap<String,String> params, final IResponseCallback<Object> callback) {
        params.put("token", Account.getAccount().getToken());
        params.put("app_id","android");
        final String url=AppUtils.buildUrl(AppUtils.getBaseUrl(), "salon/publishSalon");

        SignedStringRequest request = new SignedStringRequest(Request.Method.POST,url, params,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        AppUtils.logDebug(TAG, response);

                        Gson gson=new Gson();

                        try{
                            Type type=new TypeToken<BaseResponse<Object>>() {}.getType();
                            BaseResponse<Object> resp= gson.fromJson(response,type);

                            int code=resp.getErrorCode();
                            if(code == 0){
                                if(callback != null)callback.onSuccess(resp.getResult());
                            }else if(code == -10002){
                                Account.setAccount(new Account());
                                if(callback != null)callback.onError(resp.getDescription(),
                                        resp.getErrorCode());
                            }else{
                                if(callback != null)callback.onError(resp.getDescription(),
                                        resp.getErrorCode());
                            }

                        }catch(Exception e){
                            e.printStackTrace();
                            Log.e(TAG, "exception when parsing : " + response);
                            if(callback != null)callback.onError("",-1);
                            AppUtils.saveErrorLog(LinglongApplication.getInstance(), url+"--"+response);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(callback != null)callback.onError("出现错误，请检查网络",-1);
            }
        });
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Builds the publish map from separate fields and delegates to the map overload above, which
     * then adds token and app_id. TextUtils.isEmpty treats null and "" alike. brief is left out
     * when empty, but img is always sent, as "" when empty. For example, brief=null and img=null
     * give title, content, img="", label_id and type.
     */
    public static void publishSalon(String title,String brief, String content, String img, String type, String labelId, IResponseCallback<Object> callback)
    {
        HashMap<String , String> paramsMap=new HashMap<> ();
        paramsMap.put("title",title);
        if (!TextUtils.isEmpty(brief)) {
            paramsMap.put("brief",brief);
        }
        paramsMap.put("content",content);

        if (!TextUtils.isEmpty(img)) {
            paramsMap.put("img",img);
        }else
        {
            paramsMap.put("img","");
        }
        paramsMap.put("label_id",labelId);
        paramsMap.put("type",type);

        publishSalon(paramsMap, callback);
    }
    /**
     * Sends a like-style action to salon/actWithSalon. source_id is added only when it is
     * non-empty, while target_id and action are always sent. The token is read with no
     * hasValidAccount check.
     */
    public static void actWithSalon(String source_id,String target_id,String action,final
    IResponseCallback<ActLikeResponse>callback){
        final HashMap<String,String> map=new HashMap<>();
        map.put("token",Account.getAccount().getToken());
        if(!TextUtils.isEmpty(source_id)){
            map.put("source_id",source_id);
        }
        map.put("target_id",target_id);
        map.put("action",action);
        map.put("app_id", "android");
        final String url=AppUtils.buildUrl(AppUtils.getBaseUrl(),"salon/actWithSalon");
        AppUtils.logDebug(TAG,"url="+url);
        SignedStringRequest request = new SignedStringRequest(Request.Method.POST,url, map,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        AppUtils.logDebug(TAG, response);

                        Gson gson = new Gson();

                        try {
                            Type type = new TypeToken<BaseResponse<ActLikeResponse>>() {
                            }.getType();
                            BaseResponse<ActLikeResponse> resp = gson.fromJson(response, type);

                            int code = resp.getErrorCode();
                            if (code == 0) {
                                if (callback != null){
                                    // On success, the parsed result gets isLike set to true before
                                    // the callback sees it, so callers can read the new state from
                                    // the object itself. This only happens when callback is
                                    // non-null. A null result throws a NullPointerException here,
                                    // which the catch turns into onError("", -1).
                                    ActLikeResponse ar= resp.getResult();
                                    ar.isLike =true;
                                    callback.onSuccess(ar);}
                            } else if (code == -10002) {
                                Account.setAccount(new Account());
                                if (callback != null) callback.onError(resp.getDescription(),
                                        resp.getErrorCode());
                            } else {
                                if (callback != null) callback.onError(resp.getDescription(),
                                        resp.getErrorCode());
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "exception when parsing : " + response);
                            if (callback != null) callback.onError("", -1);
                            AppUtils.saveErrorLog(LinglongApplication.getInstance(),url+"--"+response);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) callback.onError("出现错误，请检查网络", -1);
            }
        });
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }
    /**
     * Reverses an action through salon/undoActWithSalon and sends the same keys, under the same
     * rules, as actWithSalon.
     */
    public static void undoActWithSalon(String source_id,String target_id,String action,
                                final IResponseCallback<ActLikeResponse>callback){
        final HashMap<String,String> map=new HashMap<>();
        map.put("token",Account.getAccount().getToken());
        if(!TextUtils.isEmpty(source_id)){
            map.put("source_id",source_id);
        }
        map.put("target_id",target_id);
        map.put("action",action);
        map.put("app_id", "android");
        final String url=AppUtils.buildUrl(AppUtils.getBaseUrl(),"salon/undoActWithSalon");
        AppUtils.logDebug(TAG,"url="+url);
        SignedStringRequest request = new SignedStringRequest(Request.Method.POST,url, map,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        AppUtils.logDebug(TAG, response);

                        Gson gson = new Gson();

                        try {
                            Type type = new TypeToken<BaseResponse<ActLikeResponse>>() {
                            }.getType();
                            BaseResponse<ActLikeResponse> resp = gson.fromJson(response, type);

                            int code = resp.getErrorCode();
                            if (code == 0) {
                                // Unlike actWithSalon, the result is passed on as parsed, and
                                // isLike is not touched.
                                if (callback != null)callback.onSuccess(resp.getResult());
                            } else if (code == -10002) {
                                Account.setAccount(new Account());
                                if (callback != null) callback.onError(resp.getDescription(),
                                        resp.getErrorCode());
                            } else {
                                if (callback != null) callback.onError(resp.getDescription(),
                                        resp.getErrorCode());
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "exception when parsing : " + response);
                            if (callback != null) callback.onError("", -1);
                            AppUtils.saveErrorLog(LinglongApplication.getInstance(), url + "--" + response);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) callback.onError("出现错误，请检查网络", -1);
            }
        });
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Sends the caller's map to salon/updateSalon. The map is changed in place, and its app_id and
     * token keys are overwritten. The token is read with no hasValidAccount check.
     */
    public static void updateSalon(final HashMap<String,String> params,final IResponseCallback<Object>callback){
        params.put("app_id", "android");
        params.put("token",Account.getAccount().getToken());
        final String url=AppUtils.buildUrl(AppUtils.getBaseUrl(), "salon/updateSalon");
        AppUtils.logDebug(TAG,"url="+url);

        SignedStringRequest request = new SignedStringRequest(Request.Method.POST,url,params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppUtils.logDebug(TAG,response);
                        Gson gson=new Gson();
                        try {
                            Type type = new TypeToken<BaseResponse<Object>>() {
                            }.getType();
                            BaseResponse<Object> resp = gson.fromJson(response, type);

                            int code = resp.getErrorCode();
                            if (code == 0) {
                                if (callback != null)callback.onSuccess(resp.getResult());
                            } else if (code == -10002) {
                                Account.setAccount(new Account());
                                if (callback != null) callback.onError(resp.getDescription(),
                                        resp.getErrorCode());
                            } else {
                                if (callback != null) callback.onError(resp.getDescription(),
                                        resp.getErrorCode());
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "exception when parsing : " + response);
                            if (callback != null) callback.onError("", -1);
                            AppUtils.saveErrorLog(LinglongApplication.getInstance(), url + "--" + response);
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) callback.onError("出现错误，请检查网络", -1);
            }
        }
        );
        LinglongApplication.getInstance().getRequestQueue().add(request);

    }
    /**
     * Builds the update map with the same brief and img rules as the publish overload, and also
     * always puts id and creater_id. It then delegates to the map version, which adds app_id and
     * token.
     */
    public static void updateSalon(String title,String brief, String content, String img, String type, String labelId,
                                   String id,String creater_id,IResponseCallback<Object> callback){
        HashMap<String , String> paramsMap=new HashMap<> ();
        paramsMap.put("title",title);
        if (!TextUtils.isEmpty(brief)) {
            paramsMap.put("brief",brief);
        }
        paramsMap.put("content",content);
        if (!TextUtils.isEmpty(img)) {
            paramsMap.put("img",img);
        }else{
            paramsMap.put("img","");
        }
        paramsMap.put("label_id",labelId);
        paramsMap.put("type",type);
        paramsMap.put("id",id);
        paramsMap.put("creater_id",creater_id);

        updateSalon(paramsMap, callback);
    }
    /**
     * Deletes a salon by id through salon/deleteSalon. The token is added only for a valid
     * account. As in reportSalon, a parse failure is not written to the error log.
     */
    public static void deleteSalon(final String id,
                                         final IResponseCallback<Object> callback){
        final HashMap<String,String> map = new HashMap<>();
        if(Account.hasValidAccount()){
            map.put("token", Account.getAccount().getToken());
        }
        map.put("id",id);
        map.put("app_id","android");
        final String url= AppUtils.buildUrl(AppUtils.getBaseUrl(), "salon/deleteSalon");
        AppUtils.logDebug(TAG,"url="+url);
        SignedStringRequest request = new SignedStringRequest(Request.Method.POST,url, map,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        AppUtils.logDebug(TAG, response);
                        try{
                            Gson gson=new Gson();
                            Type type=new TypeToken<BaseResponse<Object>>() {}.getType();
                            BaseResponse<Object> resp= gson.fromJson(response,type);

                            int code=resp.getErrorCode();
                            if(code == 0){
                                if(callback != null)callback.onSuccess(resp.getResult());
                            }else if(code == -10002){
                                Account.setAccount(new Account());
                                if(callback != null)callback.onError(resp.getDescription(),
                                        resp.getErrorCode());
                            }else{
                                if(callback != null)callback.onError(resp.getDescription(),
                                        resp.getErrorCode());
                            }

                        }catch(Exception e){
                            e.printStackTrace();
                            Log.e(TAG, "exception when parsing : " + response);
                            if(callback != null)callback.onError("",-1);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(callback != null)callback.onError("出现错误，请检查网络",-1);
            }
        });

        LinglongApplication.getInstance().getRequestQueue().add(request);
    }
    /**
     * Fetches one page of a user's salons from salon/personalSalonList. user_id is sent under the
     * key "id", and type is passed through as given.
     */
    public static void getPersonalSalonList(String user_id,String type,String page,String size,
                                            final IResponseCallback<BaseSalonCard>callback){
        final HashMap<String,String> map = new HashMap<>();
        if(Account.hasValidAccount()){
            map.put("token", Account.getAccount().getToken());
        }
        map.put("id",user_id);
        map.put("type",type);
        map.put("page",page);
        map.put("size",size);
        map.put("app_id","android");
        final String url= AppUtils.buildUrl(AppUtils.getBaseUrl(), "salon/personalSalonList");
        AppUtils.logDebug(TAG,"url="+url);
        SignedStringRequest request = new SignedStringRequest(Request.Method.POST,url, map,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        AppUtils.logDebug(TAG, response);
                        try{
                            Gson gson=new Gson();
                            Type type=new TypeToken<BaseResponse<BaseSalonCard>>() {}.getType();
                            BaseResponse<BaseSalonCard> resp= gson.fromJson(response,type);

                            int code=resp.getErrorCode();
                            if(code == 0){
                                if(callback != null)callback.onSuccess(resp.getResult());
                            }else if(code == -10002){
                                Account.setAccount(new Account());
                                if(callback != null)callback.onError(resp.getDescription(),
                                        resp.getErrorCode());
                            }else{
                                if(callback != null)callback.onError(resp.getDescription(),
                                        resp.getErrorCode());
                            }

                        }catch(Exception e){
                            e.printStackTrace();
                            Log.e(TAG, "exception when parsing : " + response);
                            if(callback != null)callback.onError("",-1);
                            AppUtils.saveErrorLog(LinglongApplication.getInstance(), url+"--"+response);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(callback != null)callback.onError("出现错误，请检查网络",-1);
            }
        });
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }



    /**
     * Fetches the label sets from salon/labels. On success the callback runs first, and only then
     * are the labels and mainlabels fields written to preferences. Code that reads those
     * preferences from inside onSuccess therefore still sees the previous values.
     */
    public static void getSalonLabels(final IResponseCallback<Label.BaseLabels> callback) {

        final HashMap<String,String> params=new HashMap<>();
        params.put("app_id", "android");
        if(Account.hasValidAccount()){
            params.put("token", Account.getAccount().getToken());
        }
        final String url=AppUtils.buildUrl(AppUtils.getBaseUrl(), "salon/labels");
        SignedStringRequest request = new SignedStringRequest(Request.Method.POST,url, params,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        AppUtils.logDebug(TAG, response);

                        Gson gson=new Gson();

                        try{
                            Type type=new TypeToken<BaseResponse<Label.BaseLabels>>() {}.getType();
                            BaseResponse<Label.BaseLabels> resp= gson.fromJson(response,type);

                            int code=resp.getErrorCode();
                            if(code == 0){
                                if(callback != null)callback.onSuccess(resp.getResult());

                                // Parses the raw body a second time, this time as a JSONObject
                                // through the instrumentation helper, to get at the result object.
                                // If result, labels or mainlabels is missing, a JSONException
                                // lands in the catch after onSuccess has already run, and the
                                // preferences keep their old values.
                                JSONObject object=NBSJSONObjectInstrumentation.init(response).getJSONObject("result");

                                // The key is spelled "pref_lables"; readers must use exactly this
                                // string. Each stored value is the string that getString returns
                                // for that field.
                                PrefsStore.putString(LinglongApplication.getInstance(),
                                        "pref_lables", object.getString("labels"));

                                PrefsStore.putString(LinglongApplication.getInstance(),
                                        "KEY_LABELS_MAIN", object.getString
                                                ("mainlabels"));

                            }else if(code == -10002){
                                Account.setAccount(new Account());
                                if(callback != null)callback.onError(resp.getDescription(),
                                        resp.getErrorCode());
                            }else{
                                if(callback != null)callback.onError(resp.getDescription(),
                                        resp.getErrorCode());
                            }

                        }catch(Exception e){
                            e.printStackTrace();

                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(callback != null)callback.onError("出现错误，请检查网络",-1);
            }
        });
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }



    /**
     * Fetches one page of the users attached to salon id from salon/favUserList. The callback
     * parameter is named userListCallback, and like the others it may be null.
     */
    public static void getFavUserList(String id,String page,String size,final IResponseCallback<FavUserList>
            userListCallback)
    {
        final HashMap<String,String> params= new HashMap<>();
        if(Account.hasValidAccount()){
            params.put("token", Account.getAccount().getToken());
        }
        params.put("id",id);
        params.put("page",page);
        params.put("size", size);
        params.put("app_id", "android");
        final String url=AppUtils.buildUrl(AppUtils.getBaseUrl(), "salon/favUserList");

        SignedStringRequest request = new SignedStringRequest(Request.Method.POST,url, params,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        AppUtils.logDebug(TAG, response);

                        Gson gson=new Gson();

                        try{
                            Type type=new TypeToken<BaseResponse<FavUserList>>() {}.getType();
                            BaseResponse<FavUserList> resp= gson.fromJson(response,type);

                            int code=resp.getErrorCode();
                            if(code == 0){
                                if(userListCallback != null)userListCallback.onSuccess(resp.getResult
                                        ());
                            }else if(code == -10002){
                                Account.setAccount(new Account());
                                if(userListCallback != null)userListCallback.onError(resp.getDescription(),
                                        resp.getErrorCode());
                            }else{
                                if(userListCallback != null)userListCallback.onError(resp.getDescription(),
                                        resp.getErrorCode());
                            }

                        }catch(Exception e){
                            e.printStackTrace();
                            Log.e(TAG, "exception when parsing : " + response);
                            if(userListCallback != null)userListCallback.onError("",-1);
                            AppUtils.saveErrorLog(LinglongApplication.getInstance(), url+"--"+response);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(userListCallback != null)userListCallback.onError("出现错误，请检查网络",
                        -1);
            }
        });
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Fetches the activity list from salon/activity. No paging parameters are sent, only the
     * optional token and app_id.
     */
    public static void getActivities(final IResponseCallback<LinglongActivity.Activities> callback) {
        final HashMap<String,String> params=new HashMap<>();
        if(Account.hasValidAccount()){
            params.put("token", Account.getAccount().getToken());
        }
        params.put("app_id", "android");

        final String url=AppUtils.buildUrl(AppUtils.getBaseUrl(), "salon/activity");
        SignedStringRequest request = new SignedStringRequest(Request.Method.POST,url, params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppUtils.logDebug(TAG, response);

                        Gson gson=new Gson();
                        try{
                            Type type=new TypeToken<BaseResponse<LinglongActivity.Activities>>() {}.getType();
                            BaseResponse<LinglongActivity.Activities> resp= gson.fromJson(response,type);

                            int code=resp.getErrorCode();
                            if(code == 0){
                                if(callback != null)callback.onSuccess(resp.getResult());
                            }else if(code == -10002){
                                Account.setAccount(new Account());
                                if(callback != null)callback.onError(resp.getDescription(),
                                        resp.getErrorCode());
                            }else{
                                if(callback != null)callback.onError(resp.getDescription(),
                                        resp.getErrorCode());
                            }

                        }catch(Exception e){
                            e.printStackTrace();
                            Log.e(TAG, "exception when parsing : " + response);
                            if(callback != null)callback.onError("",-1);
                            AppUtils.saveErrorLog(LinglongApplication.getInstance(), url+"--"+response);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(callback != null)callback.onError("出现错误，请检查网络",-1);
            }
        });

        LinglongApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Fetches the banner list from salon/banner and logs both the URL and the raw reply under the
     * class tag.
     */
    public static void getBanner(final IResponseCallback<Banner.Banners> callback) {
        final HashMap<String,String> params=new HashMap<>();
        if(Account.hasValidAccount()){
            params.put("token", Account.getAccount().getToken());
        }
        params.put("app_id", "android");
        final String url=AppUtils.buildUrl(AppUtils.getBaseUrl(), "salon/banner");
        AppUtils.logDebug(TAG,"***热门轮播图url="+url);
        SignedStringRequest request=new SignedStringRequest(Request.Method.POST,url,params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppUtils.logDebug(TAG,"***热门轮播图-返回结果=  "+response);

                        Gson gson=new Gson();
                        try{
                            Type type=new TypeToken<BaseResponse<Banner.Banners>>() {}.getType();
                            BaseResponse<Banner.Banners> resp= gson.fromJson(response,type);

                            int code=resp.getErrorCode();
                            if(code == 0){
                                if(callback != null)callback.onSuccess(resp.getResult());
                            }else if(code == -10002){
                                Account.setAccount(new Account());
                                if(callback != null)callback.onError(resp.getDescription(),
                                        resp.getErrorCode());
                            }else{
                                if(callback != null)callback.onError(resp.getDescription(),
                                        resp.getErrorCode());
                            }

                        }catch(Exception e){
                            e.printStackTrace();
                            Log.e(TAG, "exception when parsing : " + response);
                            if(callback != null)callback.onError("",-1);
                            AppUtils.saveErrorLog(LinglongApplication.getInstance(), url+"--"+response);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(callback != null)callback.onError("出现错误，请检查网络",-1);
            }
        });
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }
    /**
     * Fetches the current permissions from actauth/get. Only the token is sent, with no app_id, so
     * a signed-out user sends an empty map.
     */
    public static void getPermission(final IResponseCallback<PermissionResponse> callback) {
        final HashMap<String,String> params=new HashMap<>();
        if(Account.hasValidAccount()){
            params.put("token", Account.getAccount().getToken());
        }

        final String url=AppUtils.buildUrl(AppUtils.getBaseUrl(),"actauth/get");
        SignedStringRequest request=new SignedStringRequest(Request.Method.POST,url,params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppUtils.logDebug(TAG,"***沙龙的权限-返回结果=  "+response);

                        Gson gson=new Gson();
                        try{
                            Type type=new TypeToken<BaseResponse<PermissionResponse>>() {}.getType();
                            BaseResponse<PermissionResponse> resp= gson.fromJson(response,type);

                            int code=resp.getErrorCode();
                            if(code == 0){
                                if(callback != null)callback.onSuccess(resp.getResult());
                            }else if(code == -10002){
                                Account.setAccount(new Account());
                                if(callback != null)callback.onError(resp.getDescription(),
                                        resp.getErrorCode());
                            }else{
                                if(callback != null)callback.onError(resp.getDescription(),
                                        resp.getErrorCode());
                            }

                        }catch(Exception e){
                            e.printStackTrace();
                            Log.e(TAG, "exception when parsing : " + response);
                            if(callback != null)callback.onError("",-1);
                            AppUtils.saveErrorLog(LinglongApplication.getInstance(), url+"--"+response);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(callback != null)callback.onError("出现错误，请检查网络",-1);
            }
        });
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Fetches items related to salon id from commodity/list. page is always "1" and size always
     * "20", and no argument lets a caller request a later page. app_id is not sent.
     */
    public static void getCommodityRelation(String id, final IResponseCallback<CommodityResult> callback){
        final HashMap<String,String> params=new HashMap<>();
        if(Account.hasValidAccount()){
            params.put("token", Account.getAccount().getToken());
        }
        params.put("id",id);
        params.put("page",String.valueOf(1));
        params.put("size",String.valueOf(20));

        final String url=AppUtils.buildUrl(AppUtils.getBaseUrl(),"commodity/list");
        SignedStringRequest request=new SignedStringRequest(Request.Method.POST,url,params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppUtils.logDebug(TAG,"***沙龙的相关商品-返回结果=  "+response);

                        Gson gson=new Gson();
                        try{
                            Type type=new TypeToken<BaseResponse<CommodityResult>>() {}.getType();
                            BaseResponse<CommodityResult> resp= gson.fromJson(response,type);

                            int code=resp.getErrorCode();
                            if(code == 0){
                                if(callback != null)callback.onSuccess(resp.getResult());
                            }else if(code == -10002){
                                Account.setAccount(new Account());
                                if(callback != null)callback.onError(resp.getDescription(),
                                        resp.getErrorCode());
                            }else{
                                if(callback != null)callback.onError(resp.getDescription(),
                                        resp.getErrorCode());
                            }

                        }catch(Exception e){
                            e.printStackTrace();
                            Log.e(TAG, "exception when parsing : " + response);
                            if(callback != null)callback.onError("",-1);
                            AppUtils.saveErrorLog(LinglongApplication.getInstance(), url+"--"+response);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(callback != null)callback.onError("出现错误，请检查网络",-1);
            }
        });
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }
    /**
     * Fetches salons related to id from salon/relate, with the same fixed page 1 and size 20 as
     * getCommodityRelation, and also without app_id.
     */
    public static void getSalonRelation(String id, final IResponseCallback<RelationSalonResponse> callback){
        final HashMap<String,String> params=new HashMap<>();
        if(Account.hasValidAccount()){
            params.put("token", Account.getAccount().getToken());
        }
        params.put("id",id);
        params.put("page",String.valueOf(1));
        params.put("size",String.valueOf(20));

        final String url=AppUtils.buildUrl(AppUtils.getBaseUrl(),"salon/relate");
        SignedStringRequest request=new SignedStringRequest(Request.Method.POST,url,params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppUtils.logDebug(TAG,"***沙龙的相关salon-返回结果=  "+response);

                        Gson gson=new Gson();
                        try{
                            Type type=new TypeToken<BaseResponse<RelationSalonResponse>>() {}.getType();
                            BaseResponse<RelationSalonResponse> resp= gson.fromJson(response,type);

                            int code=resp.getErrorCode();
                            if(code == 0){
                                if(callback != null)callback.onSuccess(resp.getResult());
                            }else if(code == -10002){
                                Account.setAccount(new Account());
                                if(callback != null)callback.onError(resp.getDescription(),
                                        resp.getErrorCode());
                            }else{
                                if(callback != null)callback.onError(resp.getDescription(),
                                        resp.getErrorCode());
                            }

                        }catch(Exception e){
                            e.printStackTrace();
                            Log.e(TAG, "exception when parsing : " + response);
                            if(callback != null)callback.onError("",-1);
                            AppUtils.saveErrorLog(LinglongApplication.getInstance(), url+"--"+response);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(callback != null)callback.onError("出现错误，请检查网络",-1);
            }
        });
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }
    /**
     * Fetches one page from salon/queryHotSalon_v3f, which is a different endpoint from
     * getHotPage's salon/queryHotSalon_v3r. Unlike the other list calls, page and size are ints,
     * sent as decimal strings: page 2 and size 10 go out as "2" and "10". app_id is not sent.
     */
    public static void getMainAttention(int page,int size,final IResponseCallback<BaseSalonCard>callback){
        final HashMap<String,String> params=new HashMap<> ();
        if(Account.hasValidAccount()){
            params.put("token", Account.getAccount().getToken());
        }
        params.put("page",String.valueOf(page));
        params.put("size",String.valueOf(size));
        final String url=AppUtils.buildUrl(AppUtils.getBaseUrl(),"salon/queryHotSalon_v3f");
        SignedStringRequest request=new SignedStringRequest(Request.Method.POST,url,params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppUtils.logDebug(TAG,"salon/queryHotSalon_v3f-返回结果=  "+response);

                        Gson gson=new Gson();
                        try{
                            Type type=new TypeToken<BaseResponse<BaseSalonCard>>() {}.getType();
                            BaseResponse<BaseSalonCard> resp= gson.fromJson(response,type);

                            int code=resp.getErrorCode();
                            if(code == 0){
                                if(callback != null)callback.onSuccess(resp.getResult());
                            }else if(code == -10002){
                                Account.setAccount(new Account());
                                if(callback != null)callback.onError(resp.getDescription(),
                                        resp.getErrorCode());
                            }else{
                                if(callback != null)callback.onError(resp.getDescription(),
                                        resp.getErrorCode());
                            }

                        }catch(Exception e){
                            e.printStackTrace();
                            Log.e(TAG, "exception when parsing : " + response);
                            // Reports a fixed -1 on parse failure, unlike getHotPage, which
                            // reports its local code variable.
                            if(callback != null)callback.onError("",-1);
                            AppUtils.saveErrorLog(LinglongApplication.getInstance(), url+"--"+response);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(callback != null)callback.onError("出现错误，请检查网络",-1);
            }
        });
        LinglongApplication.getInstance().getRequestQueue().add(request);
    }


}
