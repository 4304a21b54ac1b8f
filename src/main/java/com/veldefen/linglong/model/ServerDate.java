/*
 * Holds one boxed Long, systime, which is null until assigned rather than 0.
 */
package com.veldefen.linglong.model;

public class ServerDate {
    public Long systime;
}
