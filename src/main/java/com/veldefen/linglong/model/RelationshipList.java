/*
 * Holds one page of a user relationship list, with its paging counters and a relationType int, all
 * through plain getters and setters.
 */
package com.veldefen.linglong.model;

import java.util.List;

/**
 * 列表：关注、粉丝等
 */
public class RelationshipList {
    private List<UserInfoDetail> relationList; // 用户数据
    /**
     * current_page, total_page and size are stored as given; nothing here checks that current_page
     * stays within total_page.
     */
    private int current_page;
    private int total_page;
    private int size;
    /**
     * An int whose values this class does not define; it reads 0 when unset.
     */
    private int relationType ;

    public int getRelationType() {
        return relationType;
    }

    public void setRelationType(int relationType) {
        this.relationType = relationType;
    }

    public List<UserInfoDetail> getRelationList() {
        return relationList;
    }

    public void setRelationList(List<UserInfoDetail> relationList) {
        this.relationList = relationList;
    }

    public int getCurrent_page() {
        return current_page;
    }

    public void setCurrent_page(int current_page) {
        this.current_page = current_page;
    }

    public int getTotal_page() {
        return total_page;
    }

    public void setTotal_page(int total_page) {
        this.total_page = total_page;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
