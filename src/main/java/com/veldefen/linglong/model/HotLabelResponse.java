/*
 * Wraps the HotLabelInfo list in labels, with a getter and setter and no other logic.
 */
package com.veldefen.linglong.model;

import java.util.List;

public class HotLabelResponse {
    private List<HotLabelInfo> labels;

    public List<HotLabelInfo> getLabels() {
        return labels;
    }

    public void setLabels(List<HotLabelInfo> labels) {
        this.labels = labels;
    }

}
