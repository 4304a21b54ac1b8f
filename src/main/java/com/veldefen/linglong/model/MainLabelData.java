/*
 * Holds one special's data. id is a String while createrId is an int, and activeAt, createAt and
 * updateAt are longs.
 */
package com.veldefen.linglong.model;

public class MainLabelData {
    public String id;
    public String title;
    public long activeAt;
    public String content;
    public long createAt;
    public int createrId;
    public int deleteFlag;
    public int favCount;
    public String img;
    public String labelname;

    public int labels;
    public String remark;
    public int saloncount;
    public int shareCount;
    public int sort;
    public long updateAt;
}
