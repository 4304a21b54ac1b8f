/*
 * Static holder with a log tag and one queryGroupList entry point.
 */
package com.veldefen.linglong.api;

public class GroupApi {

    private static final String TAG = GroupApi.class.getSimpleName();

    public static void queryGroupList(String list) {
    }

}
