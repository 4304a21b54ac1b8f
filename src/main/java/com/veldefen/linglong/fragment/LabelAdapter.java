/*
 * Adapts InterestAreaFragment's label list to its grid: position 0 is a full-width header (view
 * type 1), and each later position p shows the label at index p - 1. Selection lives in the
 * fragment's selectedLabels map, keyed by label index. Binding reads the map so recycled cells
 * show the right state, and a tap updates both the map and the cell's icon, checkbox and box at
 * once without notifying the adapter.
 */
package com.veldefen.linglong.fragment;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.R;
import com.veldefen.linglong.model.Label;
import com.veldefen.linglong.utils.ImageLoader;

class LabelAdapter extends RecyclerView.Adapter {
    /**
     * Source of labels, selectedLabels and the activity used for inflating views and loading
     * images.
     */
    private final InterestAreaFragment fragment;

    LabelAdapter(InterestAreaFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createAreaHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        bindAreaHolder((InterestAreaFragment.AreaViewHolder) holder, position);
    }

    public InterestAreaFragment.AreaViewHolder createAreaHolder(ViewGroup parent, int viewType) {
        // View type 1 is the header, returned only for position 0.
        if (viewType == 1) {
            // AreaViewHolder is an inner class of the fragment, so it is built through the
            // fragment instance.
            return fragment.new AreaViewHolder(LayoutInflater.from(fragment.activity).inflate(R.layout.header_attention_area, parent, false));
        }
        return fragment.new AreaViewHolder(LayoutInflater.from(fragment.activity).inflate(R.layout.item_area_type, parent, false));
    }

    public void bindAreaHolder(final InterestAreaFragment.AreaViewHolder holder, int position) {
        // The header cell gets no data binding.
        if (getItemViewType(position) != 1) {
            // Position 0 is the header, so labels start at position 1
            final int index = position - 1;
            final Label label = fragment.labels.get(index);
            // Selection is read again from the map on every bind, because a recycled holder still
            // shows its previous label's state.
            final boolean selected = fragment.selectedLabels.get(index) != null;
            holder.checkBox.setChecked(selected);
            // The box is enabled only while its label is unselected, and the click handler below
            // keeps it in step.
            holder.box.setEnabled(!selected);
            ImageLoader.loadThumbnail(fragment.activity, selected ? label.getImage_selected_url() : label.getImage_unselected_url(), holder.icon);
            holder.nameText.setText(label.getName());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTrace.onClickEvent(v);
                    // Flips the checkbox first, then the new checked state decides whether the
                    // label is added or removed.
                    holder.checkBox.setChecked(!holder.checkBox.isChecked());
                    if (holder.checkBox.isChecked()) {
                        // The key is the label index and the value is the label id submitted.
                        fragment.selectedLabels.put(index, label.getId());
                        ImageLoader.loadThumbnail(fragment.activity, label.getImage_selected_url(), holder.icon);
                        holder.box.setEnabled(false);
                    } else {
                        // Removing by index drops the label from the submitted set.
                        fragment.selectedLabels.remove(index);
                        ImageLoader.loadThumbnail(fragment.activity, label.getImage_unselected_url(), holder.icon);
                        holder.box.setEnabled(true);
                    }

                }
            });
            // The checkbox cannot take input itself, so taps reach the item view's listener and
            // the map and checkbox stay in step.
            holder.checkBox.setEnabled(false);
            holder.checkBox.setFocusable(false);
            holder.checkBox.setClickable(false);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Any other position uses the base view type, so only position 0 is laid out as the
        // header.
        if (position == 0) {
            return 1;
        }
        return super.getItemViewType(position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            final GridLayoutManager gridManager = (GridLayoutManager) manager;
            // Header rows take the full width of the grid
            gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // With three columns the header takes all 3 spans and each label cell 1, so
                    // labels fill rows of three beneath it.
                    return (getItemViewType(position) == 1 || getItemViewType(position) == 2) ? gridManager.getSpanCount() : 1;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // One extra item for the header, e.g. 8 labels give 9 items; with no label list only the
        // header is shown.
        return fragment.labels == null ? 1 : fragment.labels.size() + 1;
    }
}
