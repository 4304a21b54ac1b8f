/*
 * Caches child-view lookups for one item view. getViewHolder stores the holder as the view's tag,
 * so the same view always returns the same holder. get looks each id up with findViewById once and
 * keeps the result in a SparseArray.
 */
package com.veldefen.linglong.model;

import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class AutoViewHolder {
    private final View view;
    private final SparseArray<View> viewHolder;

    private AutoViewHolder(View view) {
        this.view = view;
        viewHolder = new SparseArray<>();
        view.setTag(viewHolder);
    }

    public static AutoViewHolder getViewHolder(View view) {
        // The tag must be null or an AutoViewHolder, or this cast throws ClassCastException.
        AutoViewHolder holder = (AutoViewHolder) view.getTag();
        if (holder == null) {
            holder = new AutoViewHolder(view);
            view.setTag(holder);
        }

        return holder;
    }

    public <T extends View> T get(int id) {
        View childView = viewHolder.get(id);
        // An id that is not found stores null, so a later call repeats the findViewById.
        if (childView == null) {
            childView = view.findViewById(id);
            viewHolder.put(id, childView);
        }

        // Unchecked cast: a wrong T throws ClassCastException at the caller's assignment, not
        // here.
        return (T) childView;
    }

    public View getConvertView() {
        return view;
    }

    public TextView getTextView(int id) {
        return this.<TextView>get(id);
    }

    public Button getButton(int id) {
        return get(id);
    }

    public ImageView getImageView(int id) { return get(id); }

    public void setTextView(int id, CharSequence text) {
        getTextView(id).setText(text);
    }
}
