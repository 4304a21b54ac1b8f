/*
 * Keeps the same selection model as the group adapter: setTypes resets selectedUsers and
 * preselects up to three users per type, and onClick toggles a tagged user and notifies the
 * SelectionListener. getView differs and binds each type to a compact row that shows only the
 * type's name and icon. It reuses rows through a ViewHolder and sets no tags or click listeners on
 * them.
 */
package com.veldefen.linglong.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.R;
import com.veldefen.linglong.model.HotUser;
import com.veldefen.linglong.model.UserInfoDetail;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.StringUtils;
import com.veldefen.linglong.widget.RoundedCornerTransform;

import java.util.ArrayList;
import java.util.List;
import com.veldefen.linglong.utils.AppUtils2;

public class HotUserSummaryAdapter extends BaseAdapter implements View.OnClickListener {
    private List<HotUser> types;
    /**
     * Public and returned live by getSelectedUsers; contains and remove match by
     * UserInfoDetail.equals.
     */
    public ArrayList<UserInfoDetail> selectedUsers;
    private Context context;
    private LayoutInflater inflater;
    private SelectionListener listener;
    private LinearLayout.LayoutParams itemParams;
    private int itemMargin;
    private int separatorWidth;
    private LinearLayout.LayoutParams separatorParams;

    public interface SelectionListener {
        void onSelectionChanged();
    }

    class ViewHolder {
        ImageView avatar;
        TextView nameText;
        TextView contentText;

    }

    public HotUserSummaryAdapter(Context context, SelectionListener listener) {
        this.types = new ArrayList<HotUser>();
        this.selectedUsers = new ArrayList<UserInfoDetail>();
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.listener = listener;

        this.itemParams = new LinearLayout.LayoutParams(AppUtils2.dpToPx(this.context, 104), AppUtils2.dpToPx(this.context, 152));
        this.itemMargin = AppUtils2.dpToPx(this.context, 4);
        this.separatorWidth = AppUtils2.dpToPx(this.context, 8);
        this.separatorParams = new LinearLayout.LayoutParams(this.separatorWidth, LinearLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * Resets and preselects without calling notifyDataSetChanged, so the caller must refresh the
     * list.
     */
    public void setTypes(List<HotUser> types) {
        if (null != types) {
            selectedUsers.clear();
            this.types = types;

            // preselect at most the first three users of each type
            for (HotUser hotUser : this.types) {
                // Stops at index 3: a type with 4 users preselects indexes 0 to 2, and one with 1
                // user preselects it alone.
                for (int index = 0; index < hotUser.getUsers().size(); ++index) {
                    if (index != 3) {
                        selectedUsers.add(hotUser.getUsers().get(index));
                    } else {
                        break;
                    }
                }
            }
        }
    }

    public ArrayList<UserInfoDetail> getSelectedUsers() {
        return selectedUsers;
    }

    @Override
    public int getCount() {
        return types.size();
    }

    @Override
    public Object getItem(int position) {
        return types.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflates against the parent without attaching, so the row keeps the layout
            // parameters from its XML.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_hotuser_layout, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
            holder.contentText = (TextView) convertView.findViewById(R.id.tv_content);
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
            convertView.setTag(holder);
        }

        HotUser.UserType userType = types.get(position).getType();
        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.nameText.setText(userType.getName());

        String icon = userType.getIcon();
        // With a blank icon, Glide.clear cancels any load still pending on this reused view and
        // the drawable is cleared, so the previous type's icon does not appear.
        if (!StringUtils.isBlank(icon)) {
            com.bumptech.glide.Glide.with(context).load(AppUtils.getImageBaseUrl() + icon + "?imageView2/1/w/160")
                    .bitmapTransform(new com.bumptech.glide.load.Transformation[]{new RoundedCornerTransform(com.bumptech.glide.Glide.get(context).getBitmapPool(), 100, 0)})
                    .into(holder.avatar);
        } else {
            com.bumptech.glide.Glide.clear(holder.avatar);
            holder.avatar.setImageDrawable(null);
        }

        types.get(position).getUsers();

        return convertView;
    }

    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        UserInfoDetail user = (UserInfoDetail) v.getTag();
        if (null != user) {
            // Expects the clicked view to carry a UserInfoDetail tag and to contain a user_checker
            // image; a view without a tag is ignored.
            if (selectedUsers.contains(user)) {
                selectedUsers.remove(user);
                ((ImageView) v.findViewById(R.id.user_checker)).setImageResource(R.drawable.hot_user_unchecked);
            } else {
                selectedUsers.add(user);
                ((ImageView) v.findViewById(R.id.user_checker)).setImageResource(R.drawable.hot_user_checked);
            }
            if (null != listener) {
                listener.onSelectionChanged();
            }
        }
    }
}
