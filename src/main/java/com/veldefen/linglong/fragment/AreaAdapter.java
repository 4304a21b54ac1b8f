/*
 * Shows a header row followed by one grid cell per label of the owning fragment. Adapter position
 * 0 is the header, and position p maps to label index p - 1. That index is also the key in the
 * fragment's selectedLabels map, which AreaItemClickListener updates on each tap. When attached to
 * a GridLayoutManager, the adapter installs AreaSpanSizeLookup so the header fills a whole row.
 */
package com.veldefen.linglong.fragment;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.veldefen.linglong.R;
import com.veldefen.linglong.model.Label;
import com.veldefen.linglong.utils.ImageLoader;

class AreaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Owning fragment, which supplies labels, selectedLabels and the activity used for inflation
     * and image loading.
     */
    final AttentionAreaFragment fragment;

    AreaAdapter(AttentionAreaFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((AttentionAreaFragment.AreaHolder) holder, position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The layout manager is read at attach time, so it must be set on the RecyclerView before
        // the adapter. Any other kind of manager gets no span lookup.
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            GridLayoutManager gridManager = (GridLayoutManager)manager;
            gridManager.setSpanSizeLookup(new AreaSpanSizeLookup(this, gridManager));
        }
    }

    @Override
    public int getItemCount() {
        // One extra item for the header, so 6 labels give 7 items; with labels null only the
        // header is counted.
        return fragment.labels == null ? 1 : fragment.labels.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 1 : super.getItemViewType(position);
    }

    public AttentionAreaFragment.AreaHolder createHolder(ViewGroup parent, int viewType) {
        View itemView;
        // Type 1 gets the header layout and any other type gets the label cell. Both are wrapped
        // in the fragment's inner AreaHolder, which needs a fragment instance to construct.
        if (viewType == 1) {
            itemView = LayoutInflater.from(fragment.activity).inflate(R.layout.header_attention_area, parent, false);
            final AttentionAreaFragment.AreaHolder holder = fragment.new AreaHolder(itemView);
            return holder;
        } else {
            itemView = LayoutInflater.from(fragment.activity).inflate(R.layout.item_area_type, parent, false);
            return fragment.new AreaHolder(itemView);
        }
    }

    public void bindHolder(AttentionAreaFragment.AreaHolder holder, int position) {
        // The header has no per-position data to bind.
        if (getItemViewType(position) == 1) {
            return;
        }

        // Shifts past the header, so position 3 reads labels.get(2).
        final int labelIdx = position - 1;
        final Label label = fragment.labels.get(labelIdx);
        // A recycled holder may show another label's state, so it is set from selectedLabels.
        boolean selected = fragment.selectedLabels.containsKey(labelIdx);
        holder.checkBox.setChecked(selected);
        holder.itemWrapper.setEnabled(!selected);
        ImageLoader.loadThumbnail(fragment.activity, selected ? label.getImage_selected_url() : label.getImage_unselected_url(), holder.areaIcon);
        holder.areaName.setText(label.getName());
        // A fresh listener on each bind captures this holder and index, so a recycled holder
        // toggles the label it now shows.
        holder.itemView.setOnClickListener(new AreaItemClickListener(this, holder, labelIdx, label));
        // The check box takes no touches or focus itself. Taps reach itemView's listener, which
        // flips it.
        holder.checkBox.setEnabled(false);
        holder.checkBox.setFocusable(false);
        holder.checkBox.setClickable(false);
    }
}
