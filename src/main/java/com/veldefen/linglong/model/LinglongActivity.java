package com.veldefen.linglong.model;

import java.util.List;

public class LinglongActivity {
    private int salonId;
    private String img;

    public int getSalonId() {
        return salonId;
    }

    public String getImg() {
        return img;
    }

    public static class Activities {
        private List<LinglongActivity> activities;

        public List<LinglongActivity> getActivities() {
            return activities;
        }
    }
}
