// Stand-in for the Umeng social SDK: its debug log, written to android.util.Log.
package com.umeng.socialize.utils;

public final class Log {
    private Log() {
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }
}
