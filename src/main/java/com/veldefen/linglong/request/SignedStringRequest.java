/*
 * Volley string request that adds timestamp, version and platform headers and, for any URL not
 * starting with "https", an auth header computed from the URL, the form parameters and those three
 * values. getHeaders reads one timestamp and passes it both to the header and to sign, which uses
 * only its last six digits. sign sorts the parameters by key, appends the fixed fields, hashes the
 * concatenation with AppUtils.md5, then splits the digest into four pieces that are salted,
 * rehashed and combined into the final value.
 */
package com.veldefen.linglong.request;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.utils.AppUtils;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Description:主要用于把参数签名之后添加到http头
 * Sign:非https请求时，http头auth字段值为：s(url+param)
 * params包含版本、平台和时间戳
 */
public class SignedStringRequest extends StringRequest {
    private static final String TAG = SignedStringRequest.class.getSimpleName();

    private String secretSuffix = "SECRET_SUFFIX_PLACEHOLDER";
    private String saltA = "SALT_A_PLACEHOLDER";
    private String saltB = "SALT_B_PLACEHOLDER";
    private String saltC = "SALT_C_PLACEHOLDER";
    private String saltD = "SALT_D_PLACEHOLDER";

    HashMap<String, String> params;

    public SignedStringRequest(int method, String url,
                               HashMap<String, String> params, Response.Listener<String> listener,
                               Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        AppUtils.logDebug(TAG, "url=" + url);
        if (params !=null){
            for (String key:params.keySet()
                    ) {
                AppUtils.logDebug(TAG, "上传参数：key==" + key + "#####value==" + params.get(key));
            }
        }
        this.params = params;

        // 设置请求过期时间和请求失败时的重试次数及策略
        this.setRetryPolicy(new DefaultRetryPolicy(5000,
                3,
                1.0F));
    }

    public SignedStringRequest(String url, HashMap<String, String> params,
                               Response.Listener<String> listener,
                               Response.ErrorListener errorListener) {
        // This StringRequest constructor issues a GET, so params are not sent as a body, yet they
        // are still part of the signature.
        super(url, listener, errorListener);
        this.params = params;
        this.setRetryPolicy(new DefaultRetryPolicy(5000,
                3,
                1.0F));
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // May return null, which Volley treats as no body parameters.
        return params;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        HashMap<String, String> headers = new HashMap<>();
        String timestamp = String.valueOf(System.currentTimeMillis());
        String version = LinglongApplication.getInstance().getVersionName();
        // Only non-https URLs get the auth header, while every request gets the three plain
        // headers.
        if (!getUrl().startsWith("https")) {
            headers.put("auth", sign(timestamp, version, "android"));
        }
        headers.put("timestamp", timestamp);
        headers.put("version", version);
        headers.put("platform", "android");
        return headers;
    }

    private String sign(String timestamp, String version, String platform) {
        // Only the last six digits are signed: a timestamp ending in 123456 contributes "123456",
        // while the header carries the full value.
        timestamp = timestamp.substring(timestamp.length() - 6);
        Map<String, String> newParam = new TreeMap<>(new ParamKeyComparator());
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                newParam.put(entry.getKey(), entry.getValue());
            }
        }

        // Put after copying the caller's params, so a param with one of these names is overwritten
        // in the signature.
        newParam.put("timestamp", timestamp);
        newParam.put("version", version);
        newParam.put("platform", platform);

        StringBuilder paramsBuilder = new StringBuilder();
        // Keys and values are joined with no separators: params {b=2, a=1} give
        // "a1b2platformandroidtimestamp123456version" followed by the version.
        for (Map.Entry<String, String> entry : newParam.entrySet()) {
            paramsBuilder.append(entry.getKey());
            paramsBuilder.append(entry.getValue());
        }

        // getOriginUrl is the URL before any redirect, and the whole string, secret suffix
        // included, is lower-cased before hashing.
        String skey = getOriginUrl()
                + paramsBuilder.toString() + secretSuffix;
        String md5 = AppUtils.md5(skey.toLowerCase());

        String x = AppUtils.md5(md5);
        // The double hash is split at indexes 10, 22 and 26 into pieces of 10, 12 and 4 characters
        // plus the rest; each piece is hashed once with its own salt, and once plain with a fixed
        // substring kept.
        String firstPart = x.substring(0,10);
        String secondPart = x.substring(10,22);
        String thirdPart = x.substring(22,26);
        String fourthPart = x.substring(26);

        String firstTwice = AppUtils.md5(firstPart+ saltA );
        String secondTwice = AppUtils.md5(secondPart + saltB);
        String thirdTwice = AppUtils.md5(thirdPart+ saltC);
        String fourthTwice = AppUtils.md5(fourthPart+saltD);

        String seq1 = AppUtils.md5(firstPart).substring(1, 8);
        String seq2 = AppUtils.md5(secondPart).substring(14, 20);
        String seq3 = AppUtils.md5(thirdPart).substring(6, 17);
        String seq4 = AppUtils.md5(fourthPart).substring(12, 21);

        // The result is the hash of the four salted hashes followed by the four plain-hash
        // substrings, in that order.
        String secret = AppUtils.md5(firstTwice + secondTwice + thirdTwice + fourthTwice + seq1 + seq2 + seq3 + seq4);

        return secret;
    }

    /**
     * Plain String.compareTo, so the order is case-sensitive by character code: "Zeta" sorts
     * before "alpha".
     */
    private class ParamKeyComparator implements Comparator<String> {

        @Override
        public int compare(String lhs, String rhs) {

            return compareKeys(lhs, rhs);
        }

        public int compareKeys(String str1, String str2) {
            int result = str1.compareTo(str2);
            return result;
        }
    }
}
