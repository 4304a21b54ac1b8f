package com.veldefen.linglong;

import android.os.Environment;
import android.util.SparseArray;

/**
 * App-wide constants. The portal host comes from the system property "linglong.portal" (read once, when this
 * class loads); the API and picture hosts default to it, and the H5 pages live on it.
 */
public class LinglongConstants {

    public static final String PORTAL = System.getProperty("linglong.portal", "203.0.113.10");

    // 传给 get_server 的 test 参数，"true" 为测试包
    public static final String IS_TEST = "false";

    private static final String H5 = "http://" + PORTAL + "/linglong/h5/";
    public static final String URL_AGREEMENT = H5 + "agreement.html";
    public static final String URL_RULES = H5 + "rules.html";
    public static final String URL_FIND_PWD = H5 + "findpwd.html";
    public static final String URL_FIND_PWD_CLOSE = H5 + "findpwd_close.html";
    // "specialid=<id>" is appended directly
    public static final String SPECIAL_TOPIC_DETAIL = H5 + "special.html?";
    // "?token=..&id=..&p=android" is appended
    public static final String JOIN_ALWAYS_URL = H5 + "medal.html";
    // "?salonid=" or one of the two suffixes below plus an id is appended
    public static final String URL_SNS_SHARE = H5 + "share.html";
    public static final String ACTIVITY_SHARE = "?activityid=";
    public static final String ACTIVITY_POST_SHARE = "?postid=";

    // appended to the public pictures directory, so it starts with a separator
    public static final String IMAGE_SAVE_DIR = "/linglong";
    // downloaded content images are kept here as <tag>.jpg
    public static final String IMAGE_CACHE_DIR = Environment.getExternalStorageDirectory() + "/linglong/cache/";

    // server gender codes, in the order of R.array.gender_items (女, 男); the icon of code g is genderIcons[g - 1]
    public static final int[] genderIds = {1, 2};
    public static final int[] genderIcons = {R.drawable.gender_female, R.drawable.gender_male};

    // salon type -> label (SalonCreateFragment.QUESTION_ME / CHAT_TOGETHER)
    public static final SparseArray<String> chatStyleLabels = new SparseArray<>();
    // card type -> action text; the types at index 0 and 5 show the salon creator
    public static final SparseArray<String> notificationTexts = new SparseArray<>();
    // report reason_type -> label, shown in key order by AppUtils.showReportDialog
    public static final SparseArray<String> reportReasons = new SparseArray<>();

    static {
        chatStyleLabels.put(0, "问我");
        chatStyleLabels.put(1, "一起聊");

        notificationTexts.put(1, "回复了参与");
        notificationTexts.put(2, "参与了话题");
        notificationTexts.put(3, "收藏了话题");
        notificationTexts.put(4, "评论了参与");
        notificationTexts.put(5, "发表了参与");
        notificationTexts.put(6, "发起了话题");
        notificationTexts.put(21, "喜欢了话题");

        reportReasons.put(1, "色情低俗");
        reportReasons.put(2, "广告骚扰");
        reportReasons.put(3, "政治敏感");
        reportReasons.put(4, "人身攻击");
        reportReasons.put(5, "其他");
    }
}
