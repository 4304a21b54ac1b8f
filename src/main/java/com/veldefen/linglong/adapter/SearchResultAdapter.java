/*
 * Backs a list of search results, each either a salon or a salon participation entry, using one
 * row layout and sending row taps to a detail screen. getView reuses rows through a view holder
 * and stores the bound SearchInfo as the tag of the row's content wrapper. The wrapper's click
 * listener reads that tag back and hands it to openSearchResult. Items live in one list: setItems
 * replaces it, appendItems extends it and clear empties it, and only clear notifies the list view.
 * Navigation posts a FragmentStartRequest on the default EventBus instead of starting fragments
 * here.
 */
package com.veldefen.linglong.adapter;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.R;
import com.veldefen.linglong.event.FragmentStartRequest;
import com.veldefen.linglong.fragment.SalonDetailFragment;
import com.veldefen.linglong.fragment.SalonTakePartFragment;
import com.veldefen.linglong.model.SearchInfo;
import com.veldefen.linglong.utils.UserLogManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SearchResultAdapter extends BaseAdapter {
    private static final String TAG = SearchResultAdapter.class.getSimpleName();

    private List<SearchInfo> items;
    private Context context;

    /**
     * Values of SearchInfo.getResult_type(). openSearchResult treats 1 as a salon and any other
     * value, not only 2, as a participation.
     */
    public static final int IS_SALON=1;
    public static final int IS_TAKEPART=2;

    /**
     * Replaces the <tag> and </tag> markers in titles and content, so Html.fromHtml renders the
     * text between them in the highlight color.
     */
    private static final String html_first="<span ><font color=\"#F85208\">";
    private static final String html_end="</font></span>";

    public SearchResultAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();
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
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A null view means there is no recycled row. The holder and click listener are created
        // only here, once per row view, so the listener cannot capture a position or item.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.search_salon_list_item, null);

            SearchViewHolder holder = new SearchViewHolder();

            holder.title = (TextView) view.findViewById(R.id.title);
            holder.takePart = (TextView) view.findViewById(R.id.salon_take_part);
            holder.fav = (TextView) view.findViewById(R.id.salon_fav);
            holder.tag = (TextView) view.findViewById(R.id.salon_tag);
            holder.content=(TextView) view.findViewById(R.id.tv_content);

            holder.wrapper = view.findViewById(R.id.content_wrapper);
            holder.wrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    NBSEventTrace.onClickEvent(view);
                    // Reads the item set on the wrapper during the latest bind, so a recycled row
                    // opens whatever it currently shows.
                    SearchInfo item = (SearchInfo) view.getTag();
                    openSearchResult(item);
                }
            });

            view.setTag(holder);
        }

        SearchViewHolder holder = (SearchViewHolder) view.getTag();
        SearchInfo item = items.get(position);

        // Must be set on every bind, not only on creation, or the listener would open the item the
        // row showed first.
        holder.wrapper.setTag(item);

        // Empty or null content hides the text view. Otherwise the markers are replaced, e.g.
        // "a<tag>b</tag>" becomes "a" + html_first + "b" + html_end, and the result is rendered as
        // HTML.
        if (!TextUtils.isEmpty(item.getContent())) {
            holder.content.setVisibility(View.VISIBLE);
           String content= item.getContent().replace("<tag>",html_first).replace("</tag>",html_end);
            holder.content.setText(Html.fromHtml(content));
        }
        else
            holder.content.setVisibility(View.GONE);

        // Type 1 shows the title, involve and favourite counts and the label. Any other type shows
        // the parent salon's title, comment and up counts and hides the label.
        if(item.getResult_type()==1){//沙龙
            // The title is cleared explicitly so a recycled row does not keep the previous item's
            // title.
            if(!TextUtils.isEmpty(item.getTitle()))
            {
                String title= item.getTitle().replace("<tag>",html_first).replace("</tag>",html_end);
                holder.title.setText(Html.fromHtml(title));
            }
            else
                holder.title.setText("");

            holder.takePart.setText(context.getString(R.string.involve_count, item.getInvolve_count()));
            holder.fav.setText(context.getString(R.string.fav_count, item.getFavCount()));

            holder.tag.setText(item.getLabel());
            holder.tag.setVisibility(View.VISIBLE);
        }else {
            if(!TextUtils.isEmpty(item.getSalon_title()))
            {
                String title=!TextUtils.isEmpty(item.getSalon_title())?item.getSalon_title().replace("<tag>",html_first).replace("</tag>",html_end):"";
                holder.title.setText(Html.fromHtml(title));
            }
            else
                holder.title.setText("");

            // Hidden here because a recycled salon row may have left the tag view visible.
            holder.tag.setVisibility(View.GONE);
            holder.takePart.setText(context.getString(R.string.comment_count, item.getCommentCount()));
            holder.fav.setText(context.getString(R.string.good_count, item.getUp_count()));
        }

        return view;
    }

    /**
     * Null is ignored and the current items stay. The given list is kept by reference, so later
     * appendItems or clear calls change the caller's list too. No change notification is sent.
     */
    public void setItems(List<SearchInfo> items) {
        if (items != null) {
            this.items = items;
        }
    }

    /**
     * Notifies the list view, unlike setItems and appendItems, and also covers a null list.
     */
    public void clear(){
        if(items == null){
            items = new ArrayList<SearchInfo>();
        }else{
            items.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Adds to the current list in place; a null argument does nothing. The adapter is not notified
     * here.
     */
    public void appendItems(List<SearchInfo> items) {
        if (items != null) {
            this.items.addAll(items);
        }
    }

    /**
     * A salon result sends an analytics event and a user-log record with the salon id and the
     * current page name. It then requests SalonDetailFragment with the id under extra_salon_id.
     */
    private void openSearchResult(SearchInfo searchInfo){
        if(searchInfo.getResult_type()==IS_SALON){//沙龙
            int salonId=searchInfo.getId();
            com.umeng.analytics.MobclickAgent.onEvent(context, "GotoSalonEvent");
            HashMap<String, String> map = new HashMap<>();
            map.put("salon_id",String.valueOf(salonId));
            UserLogManager.getInstance().recordWithView("salon_view",map, LinglongApplication.getInstance().getPageName());
            SalonDetailFragment fragment = new SalonDetailFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("extra_salon_id",salonId);
            fragment.setArguments(bundle);
            EventBus.getDefault().post(new FragmentStartRequest(fragment));

        }else{//沙龙参与
            openParticipation(searchInfo);
        }
    }
    /**
     * A participation is addressed by two ids, its parent salon's id and its own id, passed under
     * separate argument keys. The analytics event fires after the request is posted.
     */
    private void openParticipation(SearchInfo searchInfo) {
        int salon_id = searchInfo.getSalon_id();
        int id = searchInfo.getId();
        SalonTakePartFragment fragment = new SalonTakePartFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("EXTRA_SALON_ID", salon_id);
        bundle.putInt("SALON_TAKEPART_ID", id);
        fragment.setArguments(bundle);
        EventBus.getDefault().post(new FragmentStartRequest(fragment));

        com.umeng.analytics.MobclickAgent.onEvent(context, "GotoParticipationSecondaryPageEvent");
    }
    /**
     * Caches the row's child views so binding skips repeated findViewById lookups. wrapper is the
     * tappable area that carries the item tag.
     */
    class SearchViewHolder {
        View wrapper;

        TextView title;
        TextView takePart;
        TextView fav;
        TextView tag;
        TextView content;
    }
}
