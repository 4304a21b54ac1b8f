// Stand-in for the Shuzilm device-identity SDK: start-up is a no-op.
package cn.shuzilm.core;

import android.content.Context;

public class Main {
    private Main() {
    }

    public static void init(Context context, String channel, String extra) {
    }
}
