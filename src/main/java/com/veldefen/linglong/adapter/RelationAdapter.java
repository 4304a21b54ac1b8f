/*
 * Binds UserInfoDetail entries to simple rows with avatar, name and description, using a holder
 * cached in each row's tag. The list is replaced with setItems or extended with addItems; neither
 * notifies, so callers refresh the view. No click handling is set up here.
 */
package com.veldefen.linglong.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldefen.linglong.R;
import com.veldefen.linglong.model.UserInfoDetail;
import com.veldefen.linglong.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class RelationAdapter extends BaseAdapter {

    private Context context;
    /**
     * Never null, since both the constructor and setItems supply a list.
     */
    private List<UserInfoDetail> items;

    public RelationAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<>();
    }

    /**
     * Unlike addItems, this accepts null and stores it as an empty list. It does not notify.
     */
    public void setItems(List<UserInfoDetail> items) {
        this.items = items != null ? items : new ArrayList<UserInfoDetail>();
    }

    /**
     * Null is ignored; other lists are appended in place to the current backing list.
     */
    public void addItems(List<UserInfoDetail> newItems) {
        if (newItems != null) {
            this.items.addAll(newItems);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions and shift when items move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserInfoDetail item = items.get(position);
        RelationHolder holder;
        // The holder is created only when a fresh row is inflated; recycled rows go straight to
        // binding.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.relation_list_item, null);
            holder = new RelationHolder();
            holder.head = (ImageView) convertView.findViewById(R.id.friend_head);
            holder.name = (TextView) convertView.findViewById(R.id.friend_name);
            holder.description = (TextView) convertView.findViewById(R.id.friend_description);
            convertView.setTag(holder);
        }
        holder = (RelationHolder) convertView.getTag();

        holder.name.setText(item.getName());
        String description = item.getDescription();
        // A null description is bound as empty text.
        if (description == null) {
            description = "";
        }
        holder.description.setText(description);

        String headImg = item.getHead_img();
        // Non-empty avatar names go to ImageLoader.loadThumbnail; empty or null names set the
        // default drawable on the row's image view.
        if (!TextUtils.isEmpty(headImg)) {
            ImageLoader.loadThumbnail(context, headImg, holder.head);
        } else {
            holder.head.setImageResource(R.drawable.default_salon_card_head_img);
        }

        return convertView;
    }

    /**
     * Row view cache kept as the row's tag, so findViewById runs once per inflated row.
     */
    class RelationHolder {
        ImageView head;
        TextView name;
        TextView description;
    }
}
