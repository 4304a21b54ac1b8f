/*
 * Plain record of one recommended app; every field, even id and delete_flag, is a String.
 */
package com.veldefen.linglong.model;

public class AppInfo {
    public  String     id ;
    public  String    name ;
    public  String     pic ;
    public  String    brief ;
    public  String    url ;
    public  String    type ;
    public  String    delete_flag ;
}
