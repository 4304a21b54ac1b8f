/*
 * Carries a salon's editable form values as public strings, together with image and content lists,
 * and turns the string values into a parameter map.
 */
package com.veldefen.linglong.model;

import com.veldefen.linglong.utils.ContentPublisher;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class SalonInfoNative implements Serializable {
    public String img;
    public String title;
    public String label_id;
    public String type;
    public String id;
    public String creater_id;
    public String draft_id;
    public ArrayList<ContentPublisher.UploadItem> mImages;
    public ArrayList<Content> mContents;
    public String rulesJson;

    /**
     * Builds a new map on each call and adds only non-null fields, so an unset field is left out
     * of the map rather than mapped to null. rulesJson is stored under the key rules, and mImages
     * and mContents are not added.
     */
    public HashMap<String, String> getMap() {
        HashMap<String, String> map = new HashMap<>();
        if (img != null) map.put("img", img);
        if (title != null) map.put("title", title);
        if (label_id != null) map.put("label_id", label_id);
        if (type != null) map.put("type", type);
        if (id != null) map.put("id", id);
        if (creater_id != null) map.put("creater_id", creater_id);
        if (draft_id != null) map.put("draft_id", draft_id);
        if (rulesJson != null) map.put("rules", rulesJson);
        return map;
    }
}
