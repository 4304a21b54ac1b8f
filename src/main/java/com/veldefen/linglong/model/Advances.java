package com.veldefen.linglong.model;

/**
 * advance_time: seconds left until the sale starts.
 */
public class Advances {
    private int id;
    private String img;
    private String title;
    private String remark;
    private int salon_id;
    private int notice;
    private int advance_time;

    public int getId() {
        return id;
    }

    public String getImg() {
        return img;
    }

    public String getTitle() {
        return title;
    }

    public String getRemark() {
        return remark;
    }

    public int getSalon_id() {
        return salon_id;
    }

    public int getNotice() {
        return notice;
    }

    public void setNotice(int notice) {
        this.notice = notice;
    }

    public int getAdvance_time() {
        return advance_time;
    }

    /**
     * One second has passed: counts advance_time down. False once it has reached 0.
     */
    public boolean reckon() {
        if (advance_time <= 0) {
            return false;
        }
        advance_time--;
        return true;
    }
}
