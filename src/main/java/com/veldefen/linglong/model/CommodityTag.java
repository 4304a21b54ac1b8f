package com.veldefen.linglong.model;

import java.util.List;

public class CommodityTag {
    private Tag tag;

    public Tag getTag() {
        return tag;
    }

    public static class Tag {
        private List<TagInfo> list;

        public List<TagInfo> getList() {
            return list;
        }
    }

    public static class TagInfo {
        private int tagid;
        private String tagname;
        private String tagimg;

        public int getTagid() {
            return tagid;
        }

        public String getTagname() {
            return tagname;
        }

        public String getTagimg() {
            return tagimg;
        }
    }
}
