/*
 * One document entry with a url and a version, both Strings.
 */
package com.veldefen.linglong.model;

public class JSDocuments {
    public String url;
    public String version;
}
