/*
 * Read-only holder of one page of ActivityCommentInfo items and the Page data that comes with
 * them.
 */
package com.veldefen.linglong.model;

import java.util.List;

public class ActivityCommentListResponse {
    private Page page;
    private List<ActivityCommentInfo> list;

    public Page getPage() {
        return page;
    }

    public List<ActivityCommentInfo> getList() {
        return list;
    }
}
