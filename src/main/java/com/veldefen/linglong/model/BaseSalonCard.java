/*
 * Holds a Page plus two SalonCard lists, mainpage and salon, with getters, setters and a toString
 * that prints all three through their own toString.
 */
package com.veldefen.linglong.model;

import java.util.List;

public class BaseSalonCard {
    private Page page;
    private List<SalonCard> mainpage;
    private List<SalonCard> salon;

    public Page getPage() {
        return page;
    }

    public void setPage(Page page) {
        this.page = page;
    }

    public List<SalonCard> getMainpage() {
        return mainpage;
    }

    public void setMainpage(List<SalonCard> mainpage) {
        this.mainpage = mainpage;
    }

    public List<SalonCard> getSalon() {
        return salon;
    }

    public void setSalon(List<SalonCard> salon) {
        this.salon = salon;
    }

    @Override
    public String toString() {
        // Null fields print as the text null rather than throwing, since string concatenation
        // accepts null.
        return "BaseSalonCard{"
                + "page=" + page
                + ", mainpage=" + mainpage
                + ", salon=" + salon
                + '}';
    }
}
