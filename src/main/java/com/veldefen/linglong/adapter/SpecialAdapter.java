/*
 * Binds a list of Special topics to rows with a background image, a title and a count, and opens a
 * topic detail page when a row is tapped. The click listener is attached once per created row and
 * finds its item through the wrapper's tag, which getView refreshes on every bind. Opening posts a
 * FragmentStartRequest on the default EventBus carrying a TopicDetailFragment built for a URL.
 */
package com.veldefen.linglong.adapter;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.LinglongConstants;
import com.veldefen.linglong.R;
import com.veldefen.linglong.event.FragmentStartRequest;
import com.veldefen.linglong.fragment.TopicDetailFragment;
import com.veldefen.linglong.model.Comment;
import com.veldefen.linglong.model.Special;
import com.veldefen.linglong.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SpecialAdapter extends BaseAdapter {
    private List<Special> items;
    private Context context;
    private int selectedIndex = -1;
    private Comment comment;

    public SpecialAdapter(Context context) {
        this.context = context;
        items = new ArrayList<Special>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are inflated against the parent without being attached, and get their holder and
        // listener only on first creation.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.item_discover_layout, parent, false);
            SpecialViewHolder holder = new SpecialViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.special_bg_img);
            holder.title = (TextView) convertView.findViewById(R.id.special_title);
            holder.count = (TextView) convertView.findViewById(R.id.special_count);

            holder.wrapper = convertView.findViewById(R.id.wrapper);
            holder.wrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    NBSEventTrace.onClickEvent(v);
                    Special special = (Special) v.getTag();
                    TopicDetailFragment fragment = new TopicDetailFragment();
                    Bundle bundle = new Bundle();

                    // The detail URL is the topic-detail constant followed by specialid= and the
                    // tapped item's id, e.g. id 12 gives the constant + "specialid=12".
                    bundle.putString("KEY_URL", LinglongConstants.SPECIAL_TOPIC_DETAIL+"specialid="+special.getId());
                    bundle.putString("extra_title", "专题");
                    fragment.setArguments(bundle);
                    EventBus.getDefault().post(new FragmentStartRequest(fragment));
                }
            });

            convertView.setTag(holder);
        }
        SpecialViewHolder holder = (SpecialViewHolder) convertView.getTag();
        Special item = items.get(position);

        holder.title.setText(item.getTitle());
        String img=item.getImg();

        // With an image path, Glide loads base URL + path + a fixed suffix. With none, loading
        // null replaces any earlier request on this recycled view and the drawable is cleared, so
        // the old picture does not remain.
        if (!TextUtils.isEmpty(img)){
            com.bumptech.glide.Glide.with(context).load(AppUtils.getImageBaseUrl()+img+"?imageView2/2/w/750")
                    .centerCrop()
                    .into(holder.image);
        } else {
            com.bumptech.glide.Glide.with(context).load((String) null).into(holder.image);
            holder.image.setImageDrawable(null);
        }


        // Counts above 99 collapse to "N": 99 shows "99", 100 shows "N".
        holder.count.setText(item.getSaloncount() > 99 ? "N" : String.valueOf(item.getSaloncount()));

        // Refreshed on each bind so the listener created for this row view opens the Special it
        // currently shows.
        holder.wrapper.setTag(item);

        return convertView;
    }

    /**
     * Keeps the given list by reference and ignores null. Neither this nor appendItems notifies
     * the list view, and appendItems adds into this same list.
     */
    public void setItems(List<Special> items) {
        if (items != null) {
            this.items = items;
        }
    }

    public void appendItems(List<Special> items) {
        if (items != null) {
            this.items.addAll(items);
        }
    }

    class SpecialViewHolder {
        View wrapper;
        ImageView image;
        TextView title;
        TextView count;
    }

}
