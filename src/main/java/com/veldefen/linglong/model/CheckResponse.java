package com.veldefen.linglong.model;

/**
 * Result of user/checkAuthCode. Only success matters; no field is read.
 */
public class CheckResponse {
}
