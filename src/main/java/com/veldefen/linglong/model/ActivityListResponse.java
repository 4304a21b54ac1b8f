/*
 * Read-only holder of one page of ActivityInfo items and their Page data.
 */
package com.veldefen.linglong.model;

import java.util.List;

public class ActivityListResponse {
    private Page page;
    private List<ActivityInfo> list;

    public Page getPage() {
        return page;
    }

    public List<ActivityInfo> getList() {
        return list;
    }
}
