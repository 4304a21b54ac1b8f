/*
 * Holds the post_auth value as a single String, with no parsing of its own.
 */
package com.veldefen.linglong.model;

public class PermissionResponse {

    public String post_auth ;
}
