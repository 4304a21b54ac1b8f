/*
 * Plain data object for one row of the salon draft table. The DAO builds it with the no-argument
 * constructor and fills it through the setters when reading a cursor. It reads the getters in
 * column order when binding an insert or update. Boxed fields may be null and map to nullable
 * columns; primitive fields map to NOT NULL columns.
 */
package com.veldefen.linglong.dao;

/**
 * A salon draft kept on the device (table LOCAL_SALON_DRAFT). draftId is -1 while the draft is
 * not on the server, otherwise the server's draft id; localUpdateTime is in server milliseconds.
 */
public class LocalSalonDraft {

    /**
     * Row key. It is null until the first insert, after which the DAO writes the row id chosen by
     * SQLite back here.
     */
    private Long id;
    /**
     * Boxed so that null can stand for an absent value, stored as SQL NULL; the -1 value described
     * above is a stored number and is not the same as null.
     */
    private Integer draftId;
    private String title;
    private String content;
    private String img;
    /**
     * Primitive, so a new instance holds 0 until set, and 0 is what gets stored when it is left
     * unset.
     */
    private int labelId;
    private String rules;
    private int type;
    /**
     * Kept as a long, because millisecond times overflow an int.
     */
    private long localUpdateTime;

    public LocalSalonDraft() {
    }

    /**
     * Arguments follow the column order 0 to 8 used by the DAO.
     */
    public LocalSalonDraft(Long id, Integer draftId, String title, String content, String img,
                           int labelId, String rules, int type, long localUpdateTime) {
        this.id = id;
        this.draftId = draftId;
        this.title = title;
        this.content = content;
        this.img = img;
        this.labelId = labelId;
        this.rules = rules;
        this.type = type;
        this.localUpdateTime = localUpdateTime;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getDraftId() {
        return draftId;
    }

    public void setDraftId(Integer draftId) {
        this.draftId = draftId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public int getLabelId() {
        return labelId;
    }

    public void setLabelId(int labelId) {
        this.labelId = labelId;
    }

    public String getRules() {
        return rules;
    }

    public void setRules(String rules) {
        this.rules = rules;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getLocalUpdateTime() {
        return localUpdateTime;
    }

    public void setLocalUpdateTime(long localUpdateTime) {
        this.localUpdateTime = localUpdateTime;
    }
}
