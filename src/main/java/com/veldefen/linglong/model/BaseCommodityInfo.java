/*
 * Holds a current page number and a Good wrapper whose list carries the CommodityNormal items of
 * that page.
 */
package com.veldefen.linglong.model;

import java.util.List;

public class BaseCommodityInfo {
    private int current_page;
    private Good good;

    public int getCurrent_page() {
        return current_page;
    }

    public Good getGood() {
        return good;
    }

    public static class Good {
        private List<CommodityNormal> list;

        public List<CommodityNormal> getList() {
            return list;
        }
    }
}
