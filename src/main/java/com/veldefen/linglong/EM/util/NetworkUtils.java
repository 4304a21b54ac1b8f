package com.veldefen.linglong.EM.util;

import android.os.Environment;

import com.easemob.chat.EMMessage;

/**
 * Helpers of the chat screen. The network check lives in utils.NetworkUtils.
 */
public class NetworkUtils {

    /** True when external storage is mounted, so the camera can write the chat photo. */
    public static boolean isSdCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static EMMessage createLocationMessage(String toUsername, String latitude, String longitude) {
        return EMMessage.createLocationSendMessage(latitude, longitude, toUsername);
    }
}
