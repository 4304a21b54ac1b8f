/*
 * Fetches shop and commodity data from the backend: goods by label, by tag id or by keyword, the
 * shop page header, the tag list, and previously listed goods. It also sets a notification for new
 * goods. Each method builds a POST parameter map, adding the account token only when
 * Account.hasValidAccount() holds. It then posts through a SignedStringRequest on the
 * application's shared Volley queue and returns at once. Every reply takes one path: Gson parses
 * it into BaseResponse with the method's own result type. Error code 0 goes to callback.onSuccess,
 * code -10002 first replaces the stored Account with a new one, and any other code, parse failure
 * or network error goes to callback.onError. callback may be null, and every call on it is
 * guarded.
 */
package com.veldefen.linglong.api;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.BaseCommodityInfo;
import com.veldefen.linglong.model.BaseResponse;
import com.veldefen.linglong.model.CCResponse;
import com.veldefen.linglong.model.CommodityHeaderInfo;
import com.veldefen.linglong.model.CommodityTag;
import com.veldefen.linglong.model.PreviousResponse;
import com.veldefen.linglong.request.SignedStringRequest;
import com.veldefen.linglong.utils.AppUtils;

import java.util.HashMap;

/**
 * 描述：与商品相关的API
 */
public class CommodityApi {


    /**
     * 根据标签分页获取商品列表
     */
    public static void getCommodityByLabel(String label, int page, int size, final IResponseCallback<BaseCommodityInfo> callback) {
        // Without a valid account the request is still sent, only without the token key. Unlike
        // ChatApi, these methods never dereference a missing account.
        HashMap<String, String> postParams = new HashMap<>();
        if (Account.hasValidAccount()) {
            postParams.put("token", Account.getAccount().getToken());//TOKEN
        }
        // page and size are sent as decimal strings exactly as given, with no range check. For
        // example, page 1 and size 20 post "1" and "20".
        postParams.put("page", String.valueOf(page));//页码
        postParams.put("size", String.valueOf(size));//数量
        postParams.put("label", label);//标签


        // Path commodity/listByLabel. The label string is posted as given, and a null label is put
        // into the map as null.
        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "commodity/listByLabel");
        SignedStringRequest requestRequest = new SignedStringRequest(Request.Method.POST, url, postParams,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            Gson gson = new Gson();

                            // The anonymous TypeToken subclass keeps the generic argument
                            // BaseCommodityInfo at runtime, which BaseResponse.class alone could
                            // not. Without it, the result field would not be built as that type.
                            BaseResponse<BaseCommodityInfo> baseResponse = gson.fromJson(response, new TypeToken<BaseResponse<BaseCommodityInfo>>() {
                            }.getType());

                            int errorCode = baseResponse.getErrorCode();
                            if (errorCode == 0) {//成功
                                if (callback != null) {
                                    callback.onSuccess(baseResponse.getResult());
                                }
                            } else if (errorCode == -10002) {// token 过期，请求重新登录
                                // Replacing the stored account with a freshly constructed Account
                                // drops the expired token before the caller hears of the error.
                                // The server's description and -10002 are still forwarded, so the
                                // caller can send the user to log in.
                                Account.setAccount(new Account());
                                if (callback != null) {
                                    callback.onError(baseResponse.getDescription(), errorCode);
                                }
                            } else {// 获取失败
                                if (callback != null) {
                                    callback.onError(baseResponse.getDescription(), errorCode);
                                }

                            }

                        } catch (Exception e) {
                            // Parse failures reach the callback with an empty message and code -1.
                            // This includes an empty body, for which Gson returns null and
                            // getErrorCode then throws. Network errors below also use -1, so the
                            // two differ only in their message.
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onError("", -1);
                            }
                            // The raw body is logged after the callback runs, so the log entry is
                            // written even if the callback's own work was quick to return.
                            AppUtils.saveErrorLog(LinglongApplication.getInstance(), url + "--" + response);

                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Volley failures such as a timeout or no connection report -1 with a fixed
                // message asking the user to check the network.
                if (callback != null) {
                    callback.onError("出现错误，请检查网络", -1);
                }
            }
        });

        // Queued on the application-wide request queue. The callback runs later, on Volley's
        // delivery thread, which for Volley's default setup is the main thread.
        LinglongApplication.getInstance().getRequestQueue().add(requestRequest);

    }


    /**
     * 获取商品页头部信息
     */
    public static void getCommodityHeader(final IResponseCallback<CommodityHeaderInfo> callback) {
        // Sends only the token, or an empty parameter map when there is no valid account. The
        // header takes no paging.
        HashMap<String, String> postParams = new HashMap<>();
        if (Account.hasValidAccount()) {
            postParams.put("token", Account.getAccount().getToken());//TOKEN
        }
        // Path ecommerce/main. The reply's result is parsed as CommodityHeaderInfo.
        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "ecommerce/main");
        SignedStringRequest requestRequest = new SignedStringRequest(Request.Method.POST, url, postParams,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            Gson gson = new Gson();

                            // The result type here is CommodityHeaderInfo. On success the callback
                            // gets whatever the result field held, which is null if the field was
                            // absent.
                            BaseResponse<CommodityHeaderInfo> baseResponse = gson.fromJson(response, new TypeToken<BaseResponse<CommodityHeaderInfo>>() {
                            }.getType());

                            int errorCode = baseResponse.getErrorCode();
                            if (errorCode == 0) {//成功
                                if (callback != null) {
                                    callback.onSuccess(baseResponse.getResult());
                                }
                            } else if (errorCode == -10002) {// token 过期，请求重新登录
                                // Same expired-token handling as in getCommodityByLabel: the
                                // stored Account is replaced first, then the error is forwarded.
                                Account.setAccount(new Account());
                                if (callback != null) {
                                    callback.onError(baseResponse.getDescription(), errorCode);
                                }
                            } else {// 获取失败
                                if (callback != null) {
                                    callback.onError(baseResponse.getDescription(), errorCode);
                                }

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            // Passes -1 with an empty message, whether the JSON was malformed or
                            // the body empty.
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

        LinglongApplication.getInstance().getRequestQueue().add(requestRequest);

    }


    /**
     * 获取商品标签
     */
    public static void getCommodityTag(final IResponseCallback<CommodityTag> callback) {
        // The tag list takes no parameters besides the optional token.
        HashMap<String, String> postParams = new HashMap<>();
        if (Account.hasValidAccount()) {
            postParams.put("token", Account.getAccount().getToken());//TOKEN
        }

        // Path salon/tag. The reply is parsed as CommodityTag.
        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "salon/tag");
        SignedStringRequest requestRequest = new SignedStringRequest(Request.Method.POST, url, postParams,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            Gson gson = new Gson();

                            BaseResponse<CommodityTag> baseResponse = gson.fromJson(response, new TypeToken<BaseResponse<CommodityTag>>() {
                            }.getType());

                            int errorCode = baseResponse.getErrorCode();
                            if (errorCode == 0) {//成功
                                if (callback != null) {
                                    callback.onSuccess(baseResponse.getResult());
                                }
                            } else if (errorCode == -10002) {// token 过期，请求重新登录
                                // The stored account is reset before onError, so by the time the
                                // callback runs, the account has already lost its token.
                                Account.setAccount(new Account());
                                if (callback != null) {
                                    callback.onError(baseResponse.getDescription(), errorCode);
                                }
                            } else {// 获取失败
                                if (callback != null) {
                                    callback.onError(baseResponse.getDescription(), errorCode);
                                }

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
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
                    // The network-error callback uses the same -1 code and message in every method
                    // of this class.
                    callback.onError("出现错误，请检查网络", -1);
                }
            }
        });

        LinglongApplication.getInstance().getRequestQueue().add(requestRequest);

    }


    /**
     * 根据标签Id分页获取商品
     */
    public static void getCommodityTagInfoById(int page, int size, int id, final IResponseCallback<BaseCommodityInfo> callback) {
        // Pages goods for one tag. The paging parameters match getCommodityByLabel, and the tag id
        // is added as tagid.
        HashMap<String, String> postParams = new HashMap<>();
        if (Account.hasValidAccount()) {
            postParams.put("token", Account.getAccount().getToken());//TOKEN
        }
        postParams.put("page", String.valueOf(page));//页码
        postParams.put("size", String.valueOf(size));//数量
        // tagid is the decimal form of id. Path salon/good also serves getCommodityTagInfoBykey,
        // which always sends tagid 0 plus a keyword.
        postParams.put("tagid", String.valueOf(id));

        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "salon/good");
        SignedStringRequest requestRequest = new SignedStringRequest(Request.Method.POST, url, postParams,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            Gson gson = new Gson();

                            // Parsed as BaseCommodityInfo, the same result type
                            // getCommodityByLabel uses for its listing.
                            BaseResponse<BaseCommodityInfo> baseResponse = gson.fromJson(response, new TypeToken<BaseResponse<BaseCommodityInfo>>() {
                            }.getType());

                            int errorCode = baseResponse.getErrorCode();
                            if (errorCode == 0) {//成功
                                if (callback != null) {
                                    callback.onSuccess(baseResponse.getResult());
                                }
                            } else if (errorCode == -10002) {// token 过期，请求重新登录
                                // On -10002 the account reset happens even when callback is null,
                                // because the reset sits outside the null check.
                                Account.setAccount(new Account());
                                if (callback != null) {
                                    callback.onError(baseResponse.getDescription(), errorCode);
                                }
                            } else {// 获取失败
                                if (callback != null) {
                                    callback.onError(baseResponse.getDescription(), errorCode);
                                }

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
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

        // Queued like the others. A new request for another page does not cancel this one, so
        // replies can arrive in any order.
        LinglongApplication.getInstance().getRequestQueue().add(requestRequest);

    }


    /**
     * 搜索商品
     */
    public static void getCommodityTagInfoBykey(int page, int size, String key, final IResponseCallback<CCResponse> callback) {
        // Keyword search reuses the by-tag endpoint rather than having its own path.
        HashMap<String, String> postParams = new HashMap<>();
        if (Account.hasValidAccount()) {
            postParams.put("token", Account.getAccount().getToken());//TOKEN
        }
        postParams.put("page", String.valueOf(page));//页码
        postParams.put("size", String.valueOf(size));//数量
        // tagid is fixed at 0 and the keyword is added. For example, page 1, size 10 and key "tea"
        // post page "1", size "10", tagid "0", keyword "tea". The reply is parsed as CCResponse,
        // not the BaseCommodityInfo used for the by-id call on the same path.
        postParams.put("tagid", String.valueOf(0));
        postParams.put("keyword", key);//搜索关键字

        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "salon/good");
        SignedStringRequest requestRequest = new SignedStringRequest(Request.Method.POST, url, postParams,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            Gson gson = new Gson();

                            // The result type CCResponse differs from getCommodityTagInfoById even
                            // though the path is the same. The two callers must expect different
                            // result classes.
                            BaseResponse<CCResponse> baseResponse = gson.fromJson(response, new TypeToken<BaseResponse<CCResponse>>() {
                            }.getType());

                            int errorCode = baseResponse.getErrorCode();
                            if (errorCode == 0) {//成功
                                if (callback != null) {
                                    callback.onSuccess(baseResponse.getResult());
                                }
                            } else if (errorCode == -10002) {// token 过期，请求重新登录
                                // An expired token during a search also resets the account and
                                // reports -10002.
                                Account.setAccount(new Account());
                                if (callback != null) {
                                    callback.onError(baseResponse.getDescription(), errorCode);
                                }
                            } else {// 获取失败
                                if (callback != null) {
                                    callback.onError(baseResponse.getDescription(), errorCode);
                                }

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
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

        // Each keystroke-driven call would queue its own request. Nothing here dedupes repeated
        // searches.
        LinglongApplication.getInstance().getRequestQueue().add(requestRequest);

    }


    /**
     * 分页获取已经上过的货
     */
    public static void getPreviousCommodity(int page, int size, final IResponseCallback<PreviousResponse> callback) {
        // Pages goods listed before. It sends only token, page and size, with no label or tag
        // filter.
        HashMap<String, String> postParams = new HashMap<>();
        if (Account.hasValidAccount()) {
            postParams.put("token", Account.getAccount().getToken());//TOKEN
        }
        postParams.put("page", String.valueOf(page));//页码
        postParams.put("size", String.valueOf(size));//数量

        // Path ecommerce/list. The reply is parsed as PreviousResponse.
        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "ecommerce/list");
        SignedStringRequest requestRequest = new SignedStringRequest(Request.Method.POST, url, postParams,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            Gson gson = new Gson();

                            BaseResponse<PreviousResponse> baseResponse = gson.fromJson(response, new TypeToken<BaseResponse<PreviousResponse>>() {
                            }.getType());

                            int errorCode = baseResponse.getErrorCode();
                            if (errorCode == 0) {//成功
                                if (callback != null) {
                                    callback.onSuccess(baseResponse.getResult());
                                }
                            } else if (errorCode == -10002) {// token 过期，请求重新登录
                                // The same -10002 handling applies here: the stored account is
                                // replaced, then onError gets the server's description.
                                Account.setAccount(new Account());
                                if (callback != null) {
                                    callback.onError(baseResponse.getDescription(), errorCode);
                                }
                            } else {// 获取失败
                                if (callback != null) {
                                    callback.onError(baseResponse.getDescription(), errorCode);
                                }

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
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

        // Queued on the shared request queue. The method returns before the page is loaded.
        LinglongApplication.getInstance().getRequestQueue().add(requestRequest);

    }

    //新货通知
    public static void setAdvancesNotification(int id, int type, final IResponseCallback<Object> callback){

        // Registers a new-goods notification. It sends the optional token plus type and id.
        HashMap<String, String> postParams = new HashMap<>();
        if (Account.hasValidAccount()) {
            postParams.put("token", Account.getAccount().getToken());//TOKEN
        }

        // type and id go out as decimal strings with no checks. Their meaning is decided by the
        // server, and this code does not interpret them.
        postParams.put("type", String.valueOf(type));//类型
        postParams.put("id", String.valueOf(id));

        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "ecommerce/notice");
        SignedStringRequest requestRequest = new SignedStringRequest(Request.Method.POST, url, postParams,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            Gson gson = new Gson();

                            // The result is parsed as plain Object, so Gson builds its generic
                            // form: a map for a JSON object, a list for an array, or null when
                            // absent. The callback receives that value as is.
                            BaseResponse<Object> baseResponse = gson.fromJson(response, new TypeToken<BaseResponse<Object>>() {
                            }.getType());

                            int errorCode = baseResponse.getErrorCode();
                            if (errorCode == 0) {//成功
                                if (callback != null) {
                                    callback.onSuccess(baseResponse.getResult());
                                }
                            } else if (errorCode == -10002) {// token 过期，请求重新登录
                                // An expired token resets the stored account here too, even though
                                // this call sets a notification rather than reading data.
                                Account.setAccount(new Account());
                                if (callback != null) {
                                    callback.onError(baseResponse.getDescription(), errorCode);
                                }
                            } else {// 获取失败
                                if (callback != null) {
                                    callback.onError(baseResponse.getDescription(), errorCode);
                                }

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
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

        // Queued like the others. The outcome reaches only the callback, and nothing is stored
        // locally.
        LinglongApplication.getInstance().getRequestQueue().add(requestRequest);
    }

}
