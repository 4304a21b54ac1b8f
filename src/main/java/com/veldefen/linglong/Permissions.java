/*
 * Holds the JPush message permission name as a string constant.
 */
package com.veldefen.linglong;

public final class Permissions {
  public static final class JpushPermission {
    public static final String JPUSH_MESSAGE = "com.veldefen.linglong.permission.JPUSH_MESSAGE";
  }
}
