/*
 * Wraps a list of related Salon objects in relatesalons, with a getter and setter.
 */
package com.veldefen.linglong.model;

import java.util.List;

public class RelationSalonResponse {
    private List<Salon> relatesalons;

    public List<Salon> getRelatesalons() {
        return relatesalons;
    }

    public void setRelatesalons(List<Salon> relatesalons) {
        this.relatesalons = relatesalons;
    }
}
