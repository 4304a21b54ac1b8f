/*
 * Wraps the list of SalonTag objects held in the field tag.
 */
package com.veldefen.linglong.model;

import java.util.List;

/**
 * 返回标签对象
 */
public class BaseTag {
    private List<SalonTag> tag;

    public List<SalonTag> getTag() {
        return tag;
    }

    public void setTag(List<SalonTag> tag) {
        this.tag = tag;
    }

}
