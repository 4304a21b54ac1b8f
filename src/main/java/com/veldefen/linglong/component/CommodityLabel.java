/*
 * Displays commodity tags as a horizontal scrolling row and opens a category page for the tapped
 * tag. Each time the view is attached to a window it requests the tags. The callback replaces the
 * tags list; on the first success it creates and sets the TagAdapter, and afterwards it only
 * notifies it. The adapter reads the outer tags list directly, so callback and adapter share that
 * one list. A tap posts a FragmentStartRequest with a CommodityCategoryFragment on the default
 * EventBus.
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
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.CommodityApi;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.event.FragmentStartRequest;
import com.veldefen.linglong.fragment.CommodityCategoryFragment;
import com.veldefen.linglong.model.CommodityTag;
import com.veldefen.linglong.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class CommodityLabel extends RecyclerView {
    /**
     * The one list the callback rewrites and the adapter reads for its count and binding.
     */
    private List<CommodityTag.TagInfo> tags = new ArrayList<CommodityTag.TagInfo>();
    /**
     * Null until the first successful fetch, so the view has no adapter before then.
     */
    private TagAdapter adapter;

    public CommodityLabel(Context context) {
        super(context);
        initLayout();
    }

    public CommodityLabel(Context context, AttributeSet attr) {
        super(context, attr);
        initLayout();
    }

    private void initLayout() {
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        setLayoutManager(manager);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Runs on every attach, so re-attaching the view fetches the tags again.
        loadTags();
    }

    private void loadTags() {
        CommodityApi.getCommodityTag(tagCallback);
    }


    private IResponseCallback<CommodityTag> tagCallback = new IResponseCallback<CommodityTag>() {
        @Override
        public void onSuccess(CommodityTag data) {
            applyTags(data);
        }

        // An error leaves the current tags and adapter unchanged.
        @Override
        public void onError(String message, int code) {

        }

        // Clears before adding so repeated fetches replace the tags rather than pile them up. The
        // adapter is created lazily on the first result, and later results only notify it.
        public void applyTags(CommodityTag data) {
            tags.clear();
            tags.addAll(data.getTag().getList());
            if (adapter == null) {
                adapter = new TagAdapter(getContext());
                setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }

        }
    };

    private class TagAdapter extends RecyclerView.Adapter<TagAdapter.TagViewHolder> {
        private LayoutInflater inflater;
        private Context context;

        public TagAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return tags.size();
        }

        @Override
        public TagViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return createTagHolder(viewGroup, i);
        }

        @Override
        public void onBindViewHolder(TagViewHolder holder, int i) {
            bindTag(holder, i);
        }

        class TagViewHolder extends RecyclerView.ViewHolder {
            View wrapper;
            ImageView image;
            TextView title;

            public TagViewHolder(View itemView) {
                super(itemView);
            }
        }

        public TagViewHolder createTagHolder(ViewGroup parent, int position) {
            View root = inflater.inflate(R.layout.item_commodity_label, parent, false);
            TagViewHolder holder = new TagViewHolder(root);

            holder.image = (ImageView) root.findViewById(R.id.iv_label);
            holder.title = (TextView) root.findViewById(R.id.tv_title);
            holder.wrapper = root.findViewById(R.id.wrapper);

            return holder;
        }

        public void bindTag(TagViewHolder holder, int position) {
            final CommodityTag.TagInfo item = tags.get(position);

            holder.title.setText(item.getTagname());
            // Clears compound drawables so a recycled holder shows no leftover drawable next to
            // the title.
            holder.title.setCompoundDrawables(null, null, null, null);

            // A tag image loads from base URL + path + a fixed suffix. A missing one loads null
            // through Glide, so the recycled view does not keep another tag's image.
            if(!TextUtils.isEmpty(item.getTagimg())){
                com.bumptech.glide.Glide.with(context)
                        .load(AppUtils.getImageBaseUrl()+item.getTagimg()+"?imageView2/2/w/750")
                        .centerCrop()
                        .into(holder.image);
            } else {
                com.bumptech.glide.Glide.with(context)
                        .load((String) null)
                        .into(holder.image);
            }


            // The listener is set again on every bind and captures the final item, so a tap opens
            // the tag bound most recently to this holder.
            holder.wrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTrace.onClickEvent(v);
                    CommodityCategoryFragment fragment = new CommodityCategoryFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("EXTRA_TITLE", item.getTagname());
                    bundle.putInt("EXTRA_TAG_ID", item.getTagid());
                    fragment.setArguments(bundle);
                    EventBus.getDefault().post(new FragmentStartRequest(fragment));
                }
            });
        }
    }
}
