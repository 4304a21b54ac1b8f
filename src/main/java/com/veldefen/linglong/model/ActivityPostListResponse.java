/*
 * Read-only holder of one page of ActivityPostInfo items and their Page data.
 */
package com.veldefen.linglong.model;

import java.util.List;

public class ActivityPostListResponse {
    private Page page;
    private List<ActivityPostInfo> list;

    public Page getPage() {
        return page;
    }

    public List<ActivityPostInfo> getList() {
        return list;
    }
}
