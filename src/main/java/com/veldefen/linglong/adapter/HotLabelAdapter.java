/*
 * Lists hot labels, each row showing the label name, up to two salon cards and a show-all link.
 * getView binds the first and second entries of the label's salon list into box1 and box2, tagging
 * each box with the salon id; an empty slot gets the placeholder image and no listener. onClick
 * routes by view id: either box logs analytics and opens SalonDetailFragment for its salon, and
 * show-all opens SalonCategoryFragment for the label. hotLabels stays null until setLabels runs,
 * and getCount returns 0 until then.
 */
package com.veldefen.linglong.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.UmenApi;
import com.veldefen.linglong.fragment.SalonCategoryFragment;
import com.veldefen.linglong.fragment.SalonDetailFragment;
import com.veldefen.linglong.event.FragmentStartRequest;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.HotLabelInfo;
import com.veldefen.linglong.model.SalonCardSmail;
import com.veldefen.linglong.utils.ImageLoader;
import com.veldefen.linglong.utils.PrefsStore;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class HotLabelAdapter extends BaseAdapter implements View.OnClickListener {

    public static class ViewHolder {
        public TextView labelName;
        public ImageView icon1;
        public ImageView icon2;
        public View showAllView;
        public TextView content1;
        public TextView content2;
        public View box1, box2;

        /**
         * Creates the holder only the first time a view is bound and caches it in the view tag, so
         * reused views skip the findViewById lookups.
         */
        public static ViewHolder bind(View conVertView) {
            ViewHolder holder = (ViewHolder) conVertView.getTag();
            if (holder == null) {
                holder = new ViewHolder(conVertView);
                conVertView.setTag(holder);
            }
            return holder;
        }

        public ViewHolder(View convertView) {
            this.icon1 = (ImageView) convertView.findViewById(R.id.iv_icon_1);
            this.icon2 = (ImageView) convertView.findViewById(R.id.iv_icon_2);
            this.labelName = (TextView) convertView.findViewById(R.id.tv_label_name);
            this.content1 = (TextView) convertView.findViewById(R.id.tv_content_1);
            this.content2 = (TextView) convertView.findViewById(R.id.tv_content_2);
            this.showAllView = convertView.findViewById(R.id.tv_show_all);
            this.box1 = convertView.findViewById(R.id.ll_box1);
            this.box2 = convertView.findViewById(R.id.ll_box2);
        }
    }


    /**
     * Null until setLabels is called; appendLabels adds into this same list, so setLabels must run
     * first.
     */
    private List<HotLabelInfo> hotLabels;
    private final Activity activity;

    public HotLabelAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return hotLabels == null ? 0 : hotLabels.size();
    }

    @Override
    public Object getItem(int position) {
        // Rows are bound directly from hotLabels in getView, so getItem and getItemId return fixed
        // values.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.item_hot_label, null);
        }

        ViewHolder holder = ViewHolder.bind(convertView);

        HotLabelInfo item = hotLabels.get(position);
        holder.labelName.setText(item.getName());

        // The first slot is filled when the salon list has at least one entry.
        if (item.getSalonlist() != null && item.getSalonlist().size() > 0) {
            final SalonCardSmail firstLabel = item.getSalonlist().get(0);

            holder.content1.setText(firstLabel.getTitle());
            ImageLoader.loadFullWithPlaceholder(activity, firstLabel.getImg(), holder.icon1, R.drawable.default_icon_334_250);
            holder.box1.setTag(firstLabel.getId());
            holder.box1.setOnClickListener(this);
        } else {
            // Clearing the tag and listener matters because rows are reused: otherwise an empty
            // slot would still open the salon of the label that was bound there before.
            holder.content1.setText(null);
            holder.icon1.setImageResource(R.drawable.default_icon_334_250);
            holder.box1.setTag(null);
            holder.box1.setOnClickListener(null);
        }

        // The second slot needs at least two entries; a label with one salon fills box1 and resets
        // box2.
        if (item.getSalonlist() != null && item.getSalonlist().size() > 1) {
            final SalonCardSmail secondLabel = item.getSalonlist().get(1);

            holder.content2.setText(secondLabel.getTitle());
            holder.box2.setTag(secondLabel.getId());
            holder.box2.setOnClickListener(this);
            ImageLoader.loadFullWithPlaceholder(activity, secondLabel.getImg(), holder.icon2, R.drawable.default_icon_334_250);
        } else {
            holder.content2.setText(null);
            holder.icon2.setImageResource(R.drawable.default_icon_334_250);
            holder.box2.setTag(null);
            holder.box2.setOnClickListener(null);
        }

        // Show-all is always clickable and carries the whole label, whose name and id openTopic
        // passes on.
        holder.showAllView.setTag(item);
        holder.showAllView.setOnClickListener(this);

        return convertView;
    }

    /**
     * A null list is ignored; a non-null one is kept by reference and shown at once.
     */
    public void setLabels(List<HotLabelInfo> hotLabels) {
        if (hotLabels != null) {
            this.hotLabels = hotLabels;
            notifyDataSetChanged();
        }
    }

    public void appendLabels(List<HotLabelInfo> hotLabels) {
        if (null != hotLabels) {
            this.hotLabels.addAll(hotLabels);
            notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        switch (v.getId()) {
            case R.id.ll_box1: {
                // The tag is the boxed salon id set in getView, and this listener is attached only
                // when that tag is set.
                int salonId = (Integer) v.getTag();
                openSalon(salonId);
            }
            break;
            case R.id.ll_box2: {
                int salonId = (Integer) v.getTag();
                openSalon(salonId);
            }
            break;
            case R.id.tv_show_all: {
                HotLabelInfo info = (HotLabelInfo) v.getTag();
                openTopic(info);
            }
        }
    }


    private void openTopic(HotLabelInfo info) {
        SalonCategoryFragment fragment = new SalonCategoryFragment();
        Bundle data = new Bundle();
        // The category fragment receives the label name and its id as a string.
        data.putString("EXTRA_TOPIC", info.getName());
        data.putString("EXTRA_TOPIC_ID",String.valueOf(info.getId()));
        fragment.setArguments(data);
        EventBus.getDefault().post(new FragmentStartRequest(fragment));
    }

    /**
     * Sends the click to UmenApi using the stored "uuid" value when there is no valid account and
     * the "duiuuid" value when there is, with an empty string when nothing is stored. It then logs
     * a second analytics event and posts the salon fragment.
     */
    private void openSalon(int salonId) {
        //发送友盟点击打点
        if(!Account.hasValidAccount()){
            UmenApi.getUmenBuriedPointInfo(PrefsStore.getString(LinglongApplication.getInstance(),"uuid",""),"LSAMAHotViewController","GotoSalonEvent",String.valueOf(salonId),"0");
        }else {
            UmenApi.getUmenBuriedPointInfo(PrefsStore.getString(LinglongApplication.getInstance(),"duiuuid",""),"LSAMAHotViewController","GotoSalonEvent",String.valueOf(salonId),"0");
        }
        com.umeng.analytics.MobclickAgent.onEvent(activity, "GotoSalonEvent");
        SalonDetailFragment fragment = new SalonDetailFragment();
        Bundle data = new Bundle();
        data.putInt("extra_salon_id", salonId);
        fragment.setArguments(data);
        EventBus.getDefault().post(new FragmentStartRequest(fragment));
    }
}
