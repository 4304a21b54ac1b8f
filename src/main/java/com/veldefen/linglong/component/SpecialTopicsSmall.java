/*
 * Shows Special items fetched for a label by SpecialApi.getSpecialsByLabel in a horizontal row of
 * cards, each with a title and an optional background image. Both setData and onAttachedToWindow
 * start a fetch, and attaching is also where the adapter is built. The callback writes into the
 * shared specials field that the adapter reads, so data that arrives first still appears once the
 * adapter exists. A tap on a card wraps a TopicDetailFragment, pointed at that item's detail URL,
 * in a FragmentStartRequest and posts it on the default EventBus.
 */
package com.veldefen.linglong.component;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.LinglongConstants;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.SpecialApi;
import com.veldefen.linglong.event.FragmentStartRequest;
import com.veldefen.linglong.fragment.TopicDetailFragment;
import com.veldefen.linglong.model.Special;
import com.veldefen.linglong.model.SpecialByLabel;
import com.veldefen.linglong.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SpecialTopicsSmall extends RecyclerView {

    /**
     * Starts empty, so getItemCount returns 0 before any response arrives. Each successful
     * response swaps in a new list rather than editing this one.
     */
    private List<Special> specials = new ArrayList<>();
    private SmallSpecialAdapter adapter;
    /**
     * Null until setData is called, so any fetch made before that passes null to SpecialApi.
     */
    private String label ;


    public SpecialTopicsSmall(Context context) {
        super(context);
        initLayout();
    }

    public SpecialTopicsSmall(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public void setData(String label) {
        this.label = label;
        getSpecials();
    }

    private void initLayout() {
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        setLayoutManager(llm);
    }

    @Override
    protected void onAttachedToWindow() {
        // Builds the adapter and fetches again every time the view attaches, using whatever label
        // is set at that moment.
        super.onAttachedToWindow();
        adapter = new SmallSpecialAdapter(getContext());
        setAdapter(adapter);
        getSpecials();
    }

    private IResponseCallback<SpecialByLabel> callback = new IResponseCallback<SpecialByLabel>() {
        @Override
        public void onSuccess(SpecialByLabel specialByLabel) {
            applySpecials(specialByLabel);
        }

        @Override
        public void onError(String message, int code) {

        }
    };

    private void getSpecials() {
        SpecialApi.getSpecialsByLabel(label, callback);
    }

    private void applySpecials(SpecialByLabel specialByLabel) {
        specials = specialByLabel.getSpecials();
        // A response can arrive before the view is attached, when no adapter exists yet. The list
        // is still stored and is read once onAttachedToWindow sets the adapter.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private class SmallSpecialAdapter extends RecyclerView.Adapter<SmallSpecialAdapter.SmallSpecialViewHolder> {

        private LayoutInflater inflater;
        private Context context;

        public SmallSpecialAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return specials.size();
        }

        @Override
        public SmallSpecialViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.special_list_item_small, parent, false);
            SmallSpecialViewHolder holder = new SmallSpecialViewHolder(view);
            holder.backgroundImage = (ImageView) view.findViewById(R.id.spacial_bg_img);
            holder.titleView = (TextView) view.findViewById(R.id.special_title);
            holder.contentView = view.findViewById(R.id.special_content);
            holder.extraSpace = view.findViewById(R.id.extra_space);
            return holder;
        }

        @Override
        public void onBindViewHolder(final SmallSpecialViewHolder holder, final int position) {

            final Special special = specials.get(position);

            // Recycled holders keep their last visibility, so the spacer is set explicitly in both
            // cases and is visible only at position 0.
            if (position == 0) {
                holder.extraSpace.setVisibility(View.VISIBLE);
            } else {
                holder.extraSpace.setVisibility(View.GONE);
            }

            holder.titleView.setText(special.getTitle());
            if (!TextUtils.isEmpty(special.getImg())) {
                com.bumptech.glide.Glide.with(context)
                        .load(AppUtils.getImageBaseUrl() + special.getImg() + "?imageView2/2/w/750")
                        .centerCrop()
                        .into(holder.backgroundImage);
            } else {
                // Clearing both the Glide request and the drawable stops a reused holder from
                // showing, or later receiving, the image of the item it held before.
                com.bumptech.glide.Glide.clear(holder.backgroundImage);
                holder.backgroundImage.setImageDrawable(null);
            }

            holder.contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTrace.onClickEvent(v);
                    // Looks up the id again when tapped, using the bound position. For id 5 the
                    // URL is SPECIAL_TOPIC_DETAIL followed by specialid=5.
                    int specialId = specials.get(position).getId();
                    TopicDetailFragment topicDetailFragment = new TopicDetailFragment();
                    Bundle args = new Bundle();
                    args.putString("extra_title", "专题");
                    args.putString("KEY_URL", LinglongConstants.SPECIAL_TOPIC_DETAIL +"specialid=" + specialId);
                    topicDetailFragment.setArguments(args);
                    EventBus.getDefault().post(new FragmentStartRequest(topicDetailFragment));
                }
            });
        }


        public class SmallSpecialViewHolder extends RecyclerView.ViewHolder {

            ImageView backgroundImage;
            TextView titleView;
            View contentView;
            View extraSpace;

            public SmallSpecialViewHolder(View layoutView) {
                super(layoutView);
            }
        }

    }
}
