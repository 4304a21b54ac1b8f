package com.veldefen.linglong.fragment;

import android.support.v7.widget.GridLayoutManager;

class AreaSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    final AreaAdapter adapter;
    final GridLayoutManager manager;

    AreaSpanSizeLookup(AreaAdapter adapter, GridLayoutManager manager) {
        this.adapter = adapter;
        this.manager = manager;
    }

    /**
     * Rows of type 1 or 2 span manager.getSpanCount() cells. Every other row takes one cell.
     */
    @Override
    public int getSpanSize(int position) {
        return adapter.getItemViewType(position) == 1 || adapter.getItemViewType(position) == 2
                ? manager.getSpanCount() : 1;
    }
}
