/*
 * Describes one advert whose checkValid tests the device clock against its start and stop times.
 */
package com.veldefen.linglong.model;

import com.veldefen.linglong.utils.AppUtils;

import java.io.Serializable;
import java.util.Date;

public class Advert implements Serializable {
    public String url;
    public String img;
    public String nativePath;
    public long start_time;
    public long stop_time;
    public int index;
    /**
     * True only when stop_time is non-zero and start_time < now < stop_time in epoch milliseconds.
     * Example: with start 1000 and stop 5000, now 3000 is valid, while now 1000 or 5000 is not.
     */
    public boolean checkValid() {
        boolean validBool = false;
        if (stop_time != 0) {
            long currentTime = new Date().getTime();
            AppUtils.logDebug("Advert", "currentTime==" + currentTime + "&&stopTime==" + stop_time);
            if (stop_time <= currentTime || start_time >= currentTime) {
                validBool = false;
            } else {
                validBool = true;
            }
        }
        return validBool;
    }
}
