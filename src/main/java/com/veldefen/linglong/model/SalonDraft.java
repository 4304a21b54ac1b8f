package com.veldefen.linglong.model;

import com.veldefen.linglong.dao.LocalSalonDraft;

import java.io.Serializable;
import java.util.List;

/**
 * A salon draft kept on the server (salondraft/list) or on the phone (dao.LocalSalonDraft, see convert).
 * draftId -1 = not on the server yet; salonId 0 = a new salon, else the salon it edits. content and rules are JSON
 * text (a Content array, a string array). updateAt in ms.
 */
public class SalonDraft implements Serializable {
    private int draftId;
    private String title;
    private String content;
    private int type;
    private String img;
    private int label_id;
    private String rules;
    private int salonId;
    private int createrId;
    private long updateAt;

    public static SalonDraft convert(LocalSalonDraft local) {
        SalonDraft draft = new SalonDraft();
        draft.draftId = local.getDraftId() == null ? -1 : local.getDraftId();
        draft.title = local.getTitle();
        draft.content = local.getContent();
        draft.type = local.getType();
        draft.img = local.getImg();
        draft.label_id = local.getLabelId();
        draft.rules = local.getRules();
        draft.updateAt = local.getLocalUpdateTime();
        return draft;
    }

    public int getDraftId() {
        return draftId;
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

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public int getLabel_id() {
        return label_id;
    }

    public void setLabel_id(int label_id) {
        this.label_id = label_id;
    }

    public String getRules() {
        return rules;
    }

    public void setRules(String rules) {
        this.rules = rules;
    }

    public int getSalonId() {
        return salonId;
    }

    public void setSalonId(int salonId) {
        this.salonId = salonId;
    }

    public int getCreaterId() {
        return createrId;
    }

    public void setCreaterId(int createrId) {
        this.createrId = createrId;
    }

    public long getUpdateAt() {
        return updateAt;
    }

    public static class BaseSalonDraft {
        private Page page;
        private List<SalonDraft> mainpage;

        public Page getPage() {
            return page;
        }

        public List<SalonDraft> getMainpage() {
            return mainpage;
        }
    }
}
