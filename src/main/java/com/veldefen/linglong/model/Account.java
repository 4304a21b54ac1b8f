/*
 * Keeps the signed-in account as one lazily built process-wide instance, with its userid and token
 * persisted through PrefsStore and restored by getAccount. setAccount swaps the instance only when
 * userid or token differs, and logout goes through it with an empty Account. The profile is stored
 * separately as a Gson JSON string. It is loaded on the first getInfo call and written by setInfo
 * or updateInfo, and only updateInfo broadcasts ACTION_ACCOUNT_CHANGED. An account counts as valid
 * only with a non-empty token and a non-zero userid.
 */
package com.veldefen.linglong.model;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.utils.PrefsStore;

public class Account {
    /**
     * Sent only by updateInfo, through LocalBroadcastManager, so a receiver must register with
     * that manager to get it.
     */
    public static final String ACTION_ACCOUNT_CHANGED = "ACTION_ACCOUNT_CHANGED";
    /**
     * Null until getAccount or setAccount runs; isSelf reads it directly and returns false while
     * it is null.
     */
    private static Account sAccount;

    private int userid;
    private String token;
    private String openid;
    private String uuid;
    private UserInfoDetail mInfo;

    public String getOpenid() {
        return openid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getUserid() {
        return userid;
    }

    public void setUserid(int userid) {
        this.userid = userid;
    }

    public String getToken() {
        return token;
    }

    public Account() {
        token = "";
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        return "Account{"
                + "userid=" + userid
                + ", token='" + token + '\''
                + ", uuid='" + uuid + '\''
                + ", mInfo=" + mInfo
                + '}';
    }

    private static final String PREF_ACCOUNT_USER_ID = "pref_account_user_id";
    private static final String PREF_ACCOUNT_USER_TOKEN = "pref_account_user_token";
    private static final String PREF_ACCOUNT_USER_ACCOUNT = "pref_account_user_account";
    private static final String PREF_ACCOUNT_USER_INFO = "pref_account_user_info";

    // 获取当前的Account（如果未登录，userid==0并且token==""）
    public static Account getAccount() {
        if (sAccount == null) {
            sAccount = new Account();
            // Only userid and token are restored, because setAccount saves nothing else; openid,
            // uuid and info start empty on a rebuilt instance.
            sAccount.setUserid(PrefsStore.getInt(PREF_ACCOUNT_USER_ID, 0));
            sAccount.setToken(PrefsStore.getString(PREF_ACCOUNT_USER_TOKEN, ""));
        }
        return sAccount;
    }

    public static void setAccount(Account account) {
        // The account is replaced and saved only when its userid or token changes. An account with
        // the same userid and token keeps the old instance. account must be non-null.
        if (sAccount == null || sAccount.getUserid() != account.getUserid()
                || !TextUtils.equals(sAccount.getToken(), account.getToken())) {
            // Only userid and token reach PrefsStore here; openid, uuid and info of the passed
            // instance live in memory only, and on a no-op call they are discarded with it.
            sAccount = account;
            PrefsStore.putInt(PREF_ACCOUNT_USER_ID, sAccount.userid);
            PrefsStore.putString(PREF_ACCOUNT_USER_TOKEN, sAccount.token);
        }
    }

    public static boolean hasValidAccount() {
        return isValidAccount(getAccount());
    }

    public static boolean isValidAccount(Account account) {
        // Example: userid 7 with token "" gives false, as does userid 0 with any token; account
        // must be non-null.
        return !TextUtils.isEmpty(account.getToken()) && account.getUserid() != 0;
    }

    public UserInfoDetail getInfo() {
        if (mInfo == null) {
            String str = PrefsStore.getString(PREF_ACCOUNT_USER_INFO, "");
            // Gson returns null for the empty default, so with nothing stored mInfo stays null and
            // this read repeats on every call.
            mInfo = new Gson().fromJson(str, UserInfoDetail.class);
        }

        return mInfo;
    }

    public void updateInfo(UserInfoDetail info) {
        // Saves like setInfo, then also notifies in-app listeners of the change.
        mInfo = info;
        PrefsStore.putString(PREF_ACCOUNT_USER_INFO, new Gson().toJson(mInfo));

        // 发送Action，通知用户个人资料的变化
        Intent intent = new Intent(ACTION_ACCOUNT_CHANGED);
        LocalBroadcastManager.getInstance(LinglongApplication.getInstance()).sendBroadcast(intent);
    }

    public void setInfo(UserInfoDetail info) {
        mInfo = info;
        PrefsStore.putString(PREF_ACCOUNT_USER_INFO, new Gson().toJson(mInfo));
    }

    public static boolean isSelf(int id) {
        // Also needs profile info, which getInfo may load from PrefsStore. Example: with userid 12
        // and info stored, isSelf(12) is true and isSelf(13) false; with no info stored, both are
        // false.
        return (sAccount == null || sAccount.getUserid() == 0 || sAccount.getInfo() == null)
                ? false : (id == sAccount.getUserid());
    }

    /**
     * A new Account has userid 0 and an empty token. It overwrites the stored id and token unless
     * sAccount already has userid 0 and an empty token. The saved account and info strings are then cleared.
     */
    public static void logout() {
        Account account = new Account();
        // The replacement Account has null info, and once the info string is cleared below, its
        // getInfo returns null.
        setAccount(account);
        // 本地帐号清空
        PrefsStore.putString(Account.PREF_ACCOUNT_USER_ACCOUNT, "");
        PrefsStore.putString(Account.PREF_ACCOUNT_USER_INFO, "");
    }
}
