package com.veldefen.linglong.model;

/**
 * result_type 1 = a salon, otherwise a take-part post of salon_id. Texts may hold <tag></tag> around the matched words.
 */
public class SearchInfo {
    private int id;
    private int salon_id;
    private int result_type;
    private String title;
    private String salon_title;
    private String content;
    private String label;
    private int involve_count;
    private int favCount;
    private int commentCount;
    private int up_count;

    public int getId() {
        return id;
    }

    public int getSalon_id() {
        return salon_id;
    }

    public int getResult_type() {
        return result_type;
    }

    public String getTitle() {
        return title;
    }

    public String getSalon_title() {
        return salon_title;
    }

    public String getContent() {
        return content;
    }

    public String getLabel() {
        return label;
    }

    public int getInvolve_count() {
        return involve_count;
    }

    public int getFavCount() {
        return favCount;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public int getUp_count() {
        return up_count;
    }
}
