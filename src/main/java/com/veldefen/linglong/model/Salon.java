/*
 * Models one salon record with numeric counters, flags, identifiers and text, and is Serializable
 * so it can be passed around as a whole. Every field is private behind a plain getter and setter,
 * and toDraft copies a subset of them into a new SalonDraft. Int fields start at 0 except
 * is_focus, which starts at -1. toString covers most fields but not the ones declared from
 * updateAt down to remark.
 */
package com.veldefen.linglong.model;

import java.io.Serializable;

public class Salon implements Serializable {
    private String brief;
    private int favCount;
    private String img;
    private int salonTag;
    private int hotCount;
    private int groupId;
    private String title;
    private int type;
    private String content;
    private String createAt;
    private int deleteFlag;
    private int shareCount;
    /**
     * Starts at -1 rather than the int default 0, so a never-set value can be told apart from an
     * explicit 0; code that checks for 0 or 1 matches neither until setIs_focus runs.
     */
    private int is_focus = -1;
    private int createrId;
    /**
     * Stored separately from salon_id below; setting one leaves the other unchanged, and toDraft
     * reads only this one.
     */
    private int id;
    private int isHot;
    private int involve_count;
    private int label_id;
    private String label;
    private int pv_count;
    private int ama_type;
    /**
     * updateAt and usaStamp are longs while createAt is a String, so the creation and update times
     * are held in different forms and need different handling.
     */
    private long updateAt;
    private long usaStamp;
    private String creater_name;
    private String rules;
    /**
     * An int here, while SalonCard keeps its commodity field as a String, so copying between the
     * two needs a conversion.
     */
    private int commodity;
    private int salon_id;
    private String remark;

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getSalon_id() {
        return salon_id;
    }

    public void setSalon_id(int salon_id) {
        this.salon_id = salon_id;
    }

    public long getUpdateAt() {
        return updateAt;
    }

    public void setUpdateAt(long updateAt) {
        this.updateAt = updateAt;
    }

    public String getCreater_name() {
        return creater_name;
    }

    public void setCreater_name(String creater_name) {
        this.creater_name = creater_name;
    }

    public long getUsaStamp() {
        return usaStamp;
    }

    public void setUsaStamp(long usaStamp) {
        this.usaStamp = usaStamp;
    }

    public String getRules() {
        return rules;
    }

    public void setRules(String rules) {
        this.rules = rules;
    }

    public int getCommodity() {
        return commodity;
    }

    public void setCommodity(int commodity) {
        this.commodity = commodity;
    }

    public String getBrief() {
        return brief;
    }

    public void setBrief(String brief) {
        this.brief = brief;
    }

    public int getFavCount() {
        return favCount;
    }

    public void setFavCount(int favCount) {
        this.favCount = favCount;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public int getSalonTag() {
        return salonTag;
    }

    public void setSalonTag(int salonTag) {
        this.salonTag = salonTag;
    }

    public int getHotCount() {
        return hotCount;
    }

    public void setHotCount(int hotCount) {
        this.hotCount = hotCount;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCreateAt() {
        return createAt;
    }

    public void setCreateAt(String createAt) {
        this.createAt = createAt;
    }

    public int getDeleteFlag() {
        return deleteFlag;
    }

    public void setDeleteFlag(int deleteFlag) {
        this.deleteFlag = deleteFlag;
    }

    public int getShareCount() {
        return shareCount;
    }

    public void setShareCount(int shareCount) {
        this.shareCount = shareCount;
    }

    /**
     * Returns -1 if setIs_focus was never called, because of the field's initializer.
     */
    public int getIs_focus() {
        return is_focus;
    }

    public void setIs_focus(int is_focus) {
        this.is_focus = is_focus;
    }

    public int getCreaterId() {
        return createrId;
    }

    public void setCreaterId(int createrId) {
        this.createrId = createrId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIsHot() {
        return isHot;
    }

    public void setIsHot(int isHot) {
        this.isHot = isHot;
    }

    public int getInvolve_count() {
        return involve_count;
    }

    public void setInvolve_count(int involve_count) {
        this.involve_count = involve_count;
    }

    public int getLabel_id() {
        return label_id;
    }

    public void setLabel_id(int label_id) {
        this.label_id = label_id;
    }

    public int getPv_count() {
        return pv_count;
    }

    public void setPv_count(int pv_count) {
        this.pv_count = pv_count;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Builds a new SalonDraft on every call and copies title, content, type, img, label_id,
     * createrId and rules across unchanged. Counters, flags, brief, label, remark and the dates
     * are not carried over, so a draft made from a populated Salon still lacks them.
     */
    public SalonDraft toDraft() {
        SalonDraft salonDraft = new SalonDraft();
        salonDraft.setTitle(this.title);
        salonDraft.setContent(this.content);
        salonDraft.setType(this.type);
        salonDraft.setImg(this.img);
        salonDraft.setLabel_id(this.label_id);
        salonDraft.setCreaterId(this.createrId);
        // The draft's salon id comes from id, not salon_id; for a Salon with id 12 and salon_id 0,
        // the draft gets 12.
        salonDraft.setSalonId(this.id);
        // rules without this. is the same field as this.rules, since no local or parameter shadows
        // it.
        salonDraft.setRules(rules);
        return salonDraft;
    }

    public int getAma_type() {
        return ama_type;
    }

    public void setAma_type(int ama_type) {
        this.ama_type = ama_type;
    }

    @Override
    public String toString() {
        // Omits updateAt, usaStamp, creater_name, rules, commodity, salon_id and remark, so those
        // values do not appear when a Salon is logged through this method.
        return "Salon{" +
                "brief='" + brief + '\'' +
                ", favCount=" + favCount +
                ", img='" + img + '\'' +
                ", salonTag=" + salonTag +
                ", hotCount=" + hotCount +
                ", groupId=" + groupId +
                ", title='" + title + '\'' +
                ", type=" + type +
                ", content='" + content + '\'' +
                ", createAt='" + createAt + '\'' +
                ", deleteFlag=" + deleteFlag +
                ", shareCount=" + shareCount +
                ", is_focus=" + is_focus +
                ", createrId=" + createrId +
                ", id=" + id +
                ", isHot=" + isHot +
                ", involve_count=" + involve_count +
                ", label_id=" + label_id +
                ", label='" + label + '\'' +
                ", pv_count=" + pv_count +
                ", ama_type=" + ama_type +
                '}';
    }
}
