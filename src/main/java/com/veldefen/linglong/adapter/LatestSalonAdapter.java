/*
 * Adapts a list of SalonCard objects to rows showing the creator's avatar and name, the salon
 * title, label, involvement count and chat-style label. Callers set or append cards and then call
 * notifyDataSetChanged, while clear resets and notifies on its own. A tap on a row's content area
 * opens the salon and a tap on the avatar area opens a user profile, each by posting a
 * FragmentStartRequest on the default EventBus. onClick finds the tapped card through the tag that
 * getView sets on each wrapper.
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
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.LinglongConstants;
import com.veldefen.linglong.R;
import com.veldefen.linglong.event.FragmentStartRequest;
import com.veldefen.linglong.fragment.SalonDetailFragment;
import com.veldefen.linglong.fragment.UserProfileFragment;
import com.veldefen.linglong.model.SalonCard;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.UserLogManager;
import com.veldefen.linglong.widget.RoundedCornerTransform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class LatestSalonAdapter extends BaseAdapter implements View.OnClickListener {

    private static final String TAG = LatestSalonAdapter.class.getSimpleName();

    private List<SalonCard> cards;
    private Context context;

    public LatestSalonAdapter(Context context) {
        this.context = context;
        this.cards = new ArrayList<>();
    }

    /**
     * Returns the live backing list, so changes made through it change what the adapter shows.
     */
    public List<SalonCard> getCards() {
        return cards;
    }

    @Override
    public int getCount() {
        return cards.size();
    }

    @Override
    public Object getItem(int position) {
        return cards.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions and shift whenever cards move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LatestSalonHolder holder;
        if (convertView == null) {
            // Inflating against parent with attachToRoot false applies the item layout's own
            // layout params without adding the row to the parent.
            convertView = LayoutInflater.from(context).inflate(R.layout.explored_latest_salon_list_item, parent, false);
            holder = new LatestSalonHolder();
            holder.head = (ImageView) convertView.findViewById(R.id.explored_latest_head);
            holder.name = (TextView) convertView.findViewById(R.id.explored_latest_name);
            holder.type = (TextView) convertView.findViewById(R.id.explored_latest_salon_type);
            holder.takePartCount = (TextView) convertView.findViewById(R.id.explored_latest_salon_take_part_count);
            holder.title = (TextView) convertView.findViewById(R.id.explored_latest_salon_title);
            holder.label = (TextView) convertView.findViewById(R.id.explored_latest_salon_label);
            holder.contentWrapper = convertView.findViewById(R.id.content_wrapper);
            holder.contentWrapper.setOnClickListener(this);
            holder.headWrapper = convertView.findViewById(R.id.head_wrapper);
            holder.headWrapper.setOnClickListener(this);
            convertView.setTag(holder);
        }
        // Same retrieval for new and recycled rows, so the binding below is identical for both.
        holder = (LatestSalonHolder) convertView.getTag();

        SalonCard card = cards.get(position);

        // An empty or null avatar name shows the default drawable; otherwise Glide loads the URL
        // built from the app's image base URL, the name and a fixed query suffix, with a
        // rounded-corner transform.
        String headImg = card.getSalon_creater_head_img();
        if (!TextUtils.isEmpty(headImg)) {
            com.bumptech.glide.Glide.with(context)
                    .load(AppUtils.getImageBaseUrl() + headImg + "?imageView2/1/w/160")
                    .placeholder(R.drawable.default_salon_card_head_img)
                    .bitmapTransform(new com.bumptech.glide.load.Transformation[]{
                            new RoundedCornerTransform(
                                    com.bumptech.glide.Glide.get(context).getBitmapPool(),
                                    100,
                                    0
                            )
                    }).into(holder.head);
        } else {
            holder.head.setImageResource(R.drawable.default_salon_card_head_img);
        }

        // Both wrappers carry the card so onClick can tell which card a recycled row shows at the
        // moment.
        holder.contentWrapper.setTag(card);
        holder.headWrapper.setTag(card);

        holder.name.setText(card.getSalon_creater_name());
        holder.title.setText(card.getSalon_title());
        holder.label.setText(card.getSalon_label());
        // The involve count is turned into an Integer and formatted through the
        // explore_latest_take_part_count string resource.
        holder.takePartCount.setText(context.getString(R.string.explore_latest_take_part_count, Integer.valueOf(card.getInvolve_count())));
        // The salon type is used as a key into LinglongConstants.chatStyleLabels to get the label
        // text.
        holder.type.setText(LinglongConstants.chatStyleLabels.get(card.getSalon_type()));

        return convertView;
    }

    /**
     * Null is ignored; otherwise the caller's list becomes the backing list without copying.
     */
    public void setCards(List<SalonCard> newCards) {
        if (newCards != null) {
            this.cards = newCards;
        }
    }

    /**
     * The null branch guards a missing list. In both branches the adapter ends with an empty list
     * and refreshes its views.
     */
    public void clear() {
        if (cards == null) {
            cards = new ArrayList<>();
        } else {
            cards.clear();
        }
        notifyDataSetChanged();
    }

    public void addCards(List<SalonCard> newCards) {
        if (newCards != null) {
            this.cards.addAll(newCards);
        }
    }

    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        // Both listened views carry the SalonCard tag set in getView.
        SalonCard card = (SalonCard) v.getTag();
        switch (v.getId()) {
            case R.id.content_wrapper:
                openSalon(card);
                break;
            case R.id.head_wrapper:
                openCreatorProfile(card);
                break;
            default:
                break;
        }
    }

    private void openSalon(SalonCard card) {
        // goto page
        int salonId = card.getSalon_id();

        // Records an analytics event and a salon_view log entry with the salon id and the current
        // page name before the fragment request is posted.
        com.umeng.analytics.MobclickAgent.onEvent(context, "GotoSalonEvent");
        HashMap<String, String> extra = new HashMap<>();
        extra.put("salon_id", String.valueOf(salonId));
        UserLogManager.getInstance().recordWithView("salon_view", extra, LinglongApplication.getInstance().getPageName());

        SalonDetailFragment fragment = new SalonDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("extra_salon_id", salonId);
        fragment.setArguments(bundle);

        EventBus.getDefault().post(new FragmentStartRequest(fragment));
    }

    private void openCreatorProfile(SalonCard card) {
        int type = card.getType();
        int userId;
        // Cards whose type equals the first or the sixth key of
        // LinglongConstants.notificationTexts link to the salon creator; every other type links to
        // the post creator.
        if (type == LinglongConstants.notificationTexts.keyAt(0) || type == LinglongConstants.notificationTexts.keyAt(5)) {
            userId = card.getSalon_creater_id();
        } else {
            userId = card.getPost_creater_id();
        }

        UserProfileFragment fragment = new UserProfileFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("extra_user_id", userId);
        fragment.setArguments(bundle);

        EventBus.getDefault().post(new FragmentStartRequest(fragment));
    }

    /**
     * Row view cache kept as the row's tag; headWrapper and contentWrapper are the two tap
     * targets.
     */
    class LatestSalonHolder {
        ImageView head;
        View headWrapper;
        TextView name;
        TextView type;
        TextView takePartCount;
        TextView title;
        TextView label;

        View contentWrapper;
    }
}
