/*
 * Reads and writes single typed values (String, int, boolean, long) in the default
 * SharedPreferences, and holds the key names the rest of the app stores under. Each getter returns
 * the stored value, or the given default when the key is absent. Each setter opens an editor, puts
 * one value and commits it before returning. The class keeps no state of its own: every call
 * fetches the preferences again, so calls can be made in any order.
 */
package com.veldefen.linglong.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.veldefen.linglong.LinglongApplication;

/**
 * Static helpers over the app's default SharedPreferences file. The forms that take a Context use
 * it; the forms without one use LinglongApplication.getInstance(). Both reach the same file, so a
 * key written by one is read by the other.
 */
public class PrefsStore {

    // UUID
    public static final String KEY_UUID = "uuid";

    /**
     * Private so the class is used only through its static methods.
     */
    private PrefsStore() {
    }

     /**
      * Returns defaultValue when the key has never been written; if the key holds a non-String
      * value, SharedPreferences throws ClassCastException instead of falling back to the default.
      */
     public static String getString(Context context, String key, String defaultValue) {
        SharedPreferences prefereces = PreferenceManager.getDefaultSharedPreferences(context);
        return prefereces.getString(key, defaultValue);
    }

    /**
     * Same lookup as the Context form, but the Context comes from
     * LinglongApplication.getInstance(), which suits callers that have no Context at hand.
     */
    public static String getString(String key, String defaultValue) {
        SharedPreferences prefereces = PreferenceManager.getDefaultSharedPreferences(LinglongApplication.getInstance());
        return prefereces.getString(key, defaultValue);
    }

    /**
     * commit() writes to storage synchronously on the calling thread and returns whether it
     * succeeded; that result is dropped here, so callers get no success flag.
     */
    public static void putString(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(key, value).commit();
    }

    /**
     * Blocks like the Context form, so calling it on the main thread puts a disk write on that
     * thread.
     */
    public static void putString(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(LinglongApplication.getInstance()).edit()
                .putString(key, value).commit();
    }

    /**
     * A key written with putLong or putString cannot be read here: SharedPreferences keeps the
     * stored type and throws ClassCastException on a mismatch, so each key must stay with one type
     * for its whole life.
     */
    public static int getInt(Context context, String key, int defaultValue) {
        SharedPreferences prefereces = PreferenceManager.getDefaultSharedPreferences(context);
        return prefereces.getInt(key, defaultValue);
    }

    public static void putInt(Context context, String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(key, value).commit();
    }

    public static int getInt(String key, int defaultValue) {
        SharedPreferences prefereces = PreferenceManager.getDefaultSharedPreferences(LinglongApplication.getInstance());
        return prefereces.getInt(key, defaultValue);
    }

    public static void putInt(String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(LinglongApplication.getInstance()).edit()
                .putInt(key, value).commit();
    }

    /**
     * Absent keys yield defaultValue, so a flag reads as the caller's default until a putBoolean
     * for that key has been committed.
     */
    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        SharedPreferences prefereces = PreferenceManager.getDefaultSharedPreferences(context);
        return prefereces.getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(key, value).commit();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        SharedPreferences prefereces = PreferenceManager.getDefaultSharedPreferences(LinglongApplication.getInstance());
        return prefereces.getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(LinglongApplication.getInstance()).edit()
                .putBoolean(key, value).commit();
    }

    /**
     * Unlike getInt, this keeps the full 64-bit range; a value stored with putLong must be read
     * back here, not with getInt.
     */
    public static long getLong(Context context, String key, long defaultValue) {
        SharedPreferences prefereces = PreferenceManager.getDefaultSharedPreferences(context);
        return prefereces.getLong(key, defaultValue);
    }

    public static void putLong(Context context, String key, long value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(key, value).commit();
    }


    public static long getLong(String key, long defaultValue) {
        SharedPreferences prefereces = PreferenceManager.getDefaultSharedPreferences(LinglongApplication.getInstance());
        return prefereces.getLong(key, defaultValue);
    }

    public static void putLong(String key, long value) {
        PreferenceManager.getDefaultSharedPreferences(LinglongApplication.getInstance()).edit()
                .putLong(key, value).commit();
    }

    /**
     * Unlike the other keys, this one is computed when the class is initialized: the first call to
     * any PrefsStore method, or the first read of this field, runs
     * LinglongApplication.getInstance().getVersionCode(), so the application instance must already
     * exist. With version code 12 the key is "FIRST_ENTRY12", so each version code gets a key that
     * earlier version codes never wrote.
     */
    public static final String FIRST_ENTRY = "FIRST_ENTRY" + LinglongApplication.getInstance().getVersionCode();
    /**
     * These strings are the names inside the preferences file; changing one changes where the
     * value is stored, so data already saved under the old string would no longer be found.
     */
    public static final String KEY_LABELS = "pref_lables";
    public static final String KEY_LABELS_MAIN = "KEY_LABELS_MAIN";
    public static final String KEY_ACCOUNT_USER_INFO = "pref_account_user_info";
    public static final String KEY_ACCOUNT_USER_TOKEN = "pref_account_user_token";
    public static final String KEY_ACCOUNT_USER_AUTHORITY = "pref_account_user_authority";
    public static final String KEY_ACCOUNT_USER_ID = "pref_account_user_id";
    public static final String KEY_ACCOUNT_USER_ACCOUNT = "pref_account_user_account";
    public static final String KEY_ACCOUNT_USER_STATUS = "pref_account_user_status";
    public static final String KEY_ISFORBID = "pref_isforbid";
    public static final String KEY_MESSAGE_BASIC_USER_LAST_TIME = "pref_message_basic_user_last_time";
    public static final String KEY_MESSAGE_COOL_USER_LAST_TIME = "pref_message_cool_user_last_time";
    public static final String KEY_CLIENT_IP = "KEY_CLIENT_IP";
    public static final String KEY_NOTIFICATION_BLOCK_UNBLOCK = "pref_notification_block_unblock";
    public static final String KEY_NOTIFICATION_COMMENT = "pref_notification_comment";
    public static final String KEY_NOTIFICATION_TAKE_PART = "pref_notification_take_part";
    public static final String KEY_NOTIFICATION_LIKE = "pref_notification_like";
    public static final String KEY_NOTIFICATION_MY_FAV = "pref_notification_my_fav";
    public static final String KEY_NOTIFICATION_FAV = "pref_notification_fav";
    public static final String KEY_NOTIFICATION_ATTENTION = "pref_notification_attention";
    public static final String KEY_NOTIFICATION_ALL = "pref_notification_all";
    public static final String KEY_HAS_GUIDE_MAIN_SEARCH_SHOWN = "pref_has_guide_main_search_shown";
    public static final String KEY_HAS_GUIDE_MAIN_PUBLISH_SHOWN = "pref_has_guide_main_publish_shown";
    public static final String KEY_HAS_GUIDE_MAIN_PUBLISH_CHANGED_SHOWN = "pref_has_guide_main_publish_shown";
    public static final String KEY_HAS_GUIDE_VIEW_SHOWN = "pref_has_guide_view_shown";
    public static final String KEY_HAS_GUIDE_SALON_EDIT_COVER_SHOWN = "pref_has_guide_salon_edit_cover_shown";
    public static final String KEY_HAS_GUIDE_SALON_EDIT_SHOWN = "pref_has_guide_salon_edit_shown";
    public static final String KEY_HAS_GUIDE_SALON_SHARE_SHOWN = "pref_has_guide_salon_share_shown";
    public static final String KEY_HAS_GUIDE_SALON_TAKE_PART_SHOWN = "pref_has_guide_salon_take_part_shown";
    public static final String KEY_QINIU_TOKEN = "pref_qiniu_token";

    public static final String KEY_ADVERT = "KEY_ADVERT";

    // push notification setting
    public static final String PUSH_SETTING_KEY_0 = "pushSetting0";
    public static final String PUSH_SETTING_KEY_1 = "pushSetting1";
    public static final String PUSH_SETTING_KEY_2 = "pushSetting2";
    public static final String PUSH_SETTING_KEY_3 = "pushSetting3";
    public static final String PUSH_SETTING_KEY_4 = "pushSetting4";
    public static final String PUSH_SETTING_KEY_5 = "pushSetting5";
    public static final String PUSH_SETTING_KEY_6 = "pushSetting6";
    public static final String PUSH_SETTING_KEY_7 = "pushSetting7";

    public static final String JS_VERSION = "JS_VERSION";
    public static final String KEY_IS_INIT_BASEUSERLOG = "KEY_IS_INIT_BASEUSERLOG";// 是否初始化过BaseUserLog
    public static final String KEY_SERVE_TIME = "KEY_SERVE_TIME";// 服务器时间
    public static final String KEY_SALON_CARD_PV = "KEY_SALON_CARD_PV";// 主题卡片浏览量

    // 好活小红点的标志
    public static final String KEY_230_VERSION_HAOHUO_RED_DOT = "KEY_230_VERSION_HAOHUO_RED_DOT";

    // 邀请码红点是否显示过
    public static final String KEY_IS_INVITATION_RED_DOT_SHOWN = "pref_is_invitation_red_dot_shown";
    public static final String KEY_SETTINGS_INVITATION_CODE = "pref_settings_invitation_code";

    public static final String KEY_CONTACT_IS_USER_CONSENT = "pref_is_user_consent";
    public static final String KEY_CONTACT_LAST_POPUP = "pref_last_consent_popup";
    public static final String KEY_CONTACT_LAST_UPLOAD = "pref_last_ul_time";

}
