/*
 * Handles a tap on a label cell by flipping its check box and then adding or dropping the label in
 * the fragment's selectedLabels. It also swaps the icon and the wrapper's enabled state to match.
 */
package com.veldefen.linglong.fragment;

import android.view.View;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.model.Label;
import com.veldefen.linglong.utils.ImageLoader;

class AreaItemClickListener implements View.OnClickListener {
    final AreaAdapter adapter;
    final AttentionAreaFragment.AreaHolder holder;
    /**
     * Label index, which is the adapter position minus the header, used as the map key.
     */
    final int position;
    final Label label;

    AreaItemClickListener(AreaAdapter adapter, AttentionAreaFragment.AreaHolder holder, int position, Label label) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
        this.label = label;
    }

    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        // The check box is flipped first, and its new state picks the branch below.
        holder.checkBox.setChecked(!holder.checkBox.isChecked());

        if (holder.checkBox.isChecked()) {
            // Stores index + 1 as the value, so index 2 gives the entry 2 -> 3. These values are
            // what the fragment joins and submits.
            adapter.fragment.selectedLabels.put(position, position + 1);
            ImageLoader.loadThumbnail(adapter.fragment.activity, label.getImage_selected_url(), holder.areaIcon);
            holder.itemWrapper.setEnabled(false);
        } else {
            adapter.fragment.selectedLabels.remove(position);
            ImageLoader.loadThumbnail(adapter.fragment.activity, label.getImage_unselected_url(), holder.areaIcon);
            holder.itemWrapper.setEnabled(true);
        }
    }
}
