package com.veldefen.linglong.model;

import java.util.List;

public class ExploredSalon {
    private Salons salon;

    public Salons getSalon() {
        return salon;
    }

    public static class Salons {
        private List<SearchInfo> mainpage;
        private Page page;

        public List<SearchInfo> getMainpage() {
            return mainpage;
        }

        public Page getPage() {
            return page;
        }
    }
}
