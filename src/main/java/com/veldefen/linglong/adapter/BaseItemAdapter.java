/*
 * Lays out its positions as headers, then items, then footers. Item view types 0..n−1 come from
 * getItemType, where n is the number of layouts. The header at index p gets type n+2p and footer k
 * gets n+2k+1, so every header and footer has a type of its own. onCreateViewHolder decodes that
 * type back into the stored view. Header and footer views are wrapped as they are and never bound.
 * Each item view is inflated from layoutIds[viewType], wrapped by the subclass hook, and given its
 * holder as click listener. The holder subtracts the header count, so listeners see list indices.
 */
package com.veldefen.linglong.adapter;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over a list of items, with header views before the items and footer views
 * after them. The layouts given to the constructor are indexed by view type (getItemType); every
 * position handed to the subclass hooks is an index into the item list.
 */
public abstract class BaseItemAdapter<T> extends RecyclerView.Adapter<BaseItemAdapter.BaseViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(View v, int position);
    }

    private final Context context;
    /**
     * Held by reference; changes made through getItems need a notify call from the caller.
     */
    private final List<T> items;
    /**
     * Indexed by view type, so getItemType must return a value below the number of layouts.
     */
    private final int[] layoutIds;
    private final List<View> headers = new ArrayList<>();
    private final List<View> footers = new ArrayList<>();
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    public BaseItemAdapter(Context context, List<T> items, int... layoutIds) {
        this.context = context;
        this.items = items;
        this.layoutIds = layoutIds;
    }

    /**
     * Receives the view already inflated from layoutIds[viewType]; the holder it returns becomes
     * that view's click and long-click listener.
     */
    public abstract BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType, View itemView);

    /**
     * The position is an index into the item list, not an adapter position.
     */
    public abstract void bindViewHolder(BaseViewHolder holder, T item, int position, int viewType);

    public Context getContext() {
        return context;
    }

    public List<T> getItems() {
        return items;
    }

    public boolean isEmpty() {
        return items == null || items.isEmpty();
    }

    /** A null view is ignored. */
    public void addHeaderView(View view) {
        if (view == null) return;
        // Full width and wrap height are applied only when the view has no layout params yet.
        if (view.getLayoutParams() == null) {
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        headers.add(view);
        // A full refresh is needed, since every later position shifts by one.
        notifyDataSetChanged();
    }

    public void addHeaderView(View view, ViewGroup.LayoutParams params) {
        view.setLayoutParams(params);
        addHeaderView(view);
    }

    /** A null view is ignored. */
    public void addFooterView(View view) {
        if (view == null) return;
        // Unlike headers, footers keep whatever layout params they have.
        footers.add(view);
        notifyDataSetChanged();
    }

    public int getHeaderCount() {
        return headers.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
    }

    /** Number of item view types, one per layout given to the constructor. */
    public int getViewTypeCount() {
        return layoutIds.length;
    }

    /** View type of the item at this index of the item list. */
    public int getItemType(int position) {
        // Default single type 0, matching one layout; subclasses with more layouts override this.
        return 0;
    }

    /** Span of the item at this index of the item list in a grid; headers and footers fill the row. */
    protected int getSpanSize(GridLayoutManager layoutManager, int position) {
        // Default of one span per item.
        return 1;
    }

    private int getDataCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemCount() {
        // A null item list counts as zero items.
        return headers.size() + getDataCount() + footers.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Headers and footers get the types after the item types, one per view.
        if (position < headers.size()) {
            // Example with 2 layouts: header 0 gets type 2 and header 1 gets type 4.
            return getViewTypeCount() + 2 * position;
        }
        int index = position - headers.size();
        if (index < getDataCount()) {
            return getItemType(index);
        }
        // Footers take the odd offsets: with 2 layouts and 3 items, footer 0 at index 3 gets type
        // 3 and footer 1 gets type 5.
        return getViewTypeCount() + 2 * (index - getDataCount()) + 1;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A negative offset means an item type.
        int extra = viewType - getViewTypeCount();
        if (extra >= 0) {
            // Even offsets are headers and odd ones footers, so type 5 with 2 layouts gives offset
            // 3 and footers[1].
            View view = extra % 2 == 0 ? headers.get(extra / 2) : footers.get(extra / 2);
            return new BaseViewHolder(view, this);
        }
        View itemView = LayoutInflater.from(context).inflate(layoutIds[viewType], parent, false);
        BaseViewHolder holder = onCreateViewHolder(parent, viewType, itemView);
        // Only item views get click listeners; headers and footers never report clicks.
        itemView.setOnClickListener(holder);
        itemView.setOnLongClickListener(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        int index = position - headers.size();
        if (index >= 0 && index < getDataCount()) {
            // Headers and footers have nothing to bind.
            bindViewHolder(holder, items.get(index), index, holder.getItemViewType());
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        // The lookup is installed only if the grid manager is already set on the RecyclerView when
        // the adapter is attached.
        if (manager instanceof GridLayoutManager) {
            final GridLayoutManager gridManager = (GridLayoutManager) manager;
            gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int index = position - headers.size();
                    if (index < 0 || index >= getDataCount()) {
                        // Headers and footers take the whole row.
                        return gridManager.getSpanCount();
                    }
                    return BaseItemAdapter.this.getSpanSize(gridManager, index);
                }
            });
        }
    }

    public static class BaseViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {

        private final BaseItemAdapter<?> adapter;

        public BaseViewHolder(View itemView, BaseItemAdapter<?> adapter) {
            super(itemView);
            this.adapter = adapter;
        }

        @Override
        public void onClick(View v) {
            if (adapter.onItemClickListener != null) {
                adapter.onItemClickListener.onItemClick(v, getAdapterPosition() - adapter.getHeaderCount());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Without a listener, false leaves the long click unconsumed.
            return adapter.onItemLongClickListener != null
                    && adapter.onItemLongClickListener.onItemLongClick(v, getAdapterPosition() - adapter.getHeaderCount());
        }
    }
}
