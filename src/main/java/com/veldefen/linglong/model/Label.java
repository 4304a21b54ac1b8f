package com.veldefen.linglong.model;

import java.util.List;

public class Label {
    private int id;
    private String name;
    private int type;
    private String des;
    private String image_selected_url;
    private String image_unselected_url;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDes() {
        return des;
    }

    public String getImage_selected_url() {
        return image_selected_url;
    }

    public String getImage_unselected_url() {
        return image_unselected_url;
    }

    public static class BaseLabels {
        private List<Label> labels;

        public List<Label> getLabels() {
            return labels;
        }
    }
}
