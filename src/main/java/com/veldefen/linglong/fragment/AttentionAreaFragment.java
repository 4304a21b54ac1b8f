/*
 * Lets the user pick interest labels and subscribe to them. Labels come from the application, and
 * each one is a ListView row whose taps add or remove an entry in selectedLabels. The right-hand
 * title button submits: with fewer than three entries it only shows a prompt, and otherwise it
 * sends the joined values and pops back to MainFragment on success. AreaAdapter and AreaHolder
 * read the same labels and selectedLabels fields, which is why those fields are package-visible.
 */
package com.veldefen.linglong.fragment;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.SubscribeLabesApi;
import com.veldefen.linglong.model.Label;
import com.veldefen.linglong.utils.ToastUtils;
import com.veldefen.linglong.utils.UserLogManager;
import com.veldefen.linglong.widget.ConfirmDialog;

import java.util.HashMap;
import java.util.List;

public class AttentionAreaFragment extends BaseFragment2 implements View.OnClickListener {

    /**
     * The key is the row index and the value is what gets submitted. A HashMap keeps no key order,
     * so the order of the submitted values is unspecified.
     */
    HashMap<Integer, Integer> selectedLabels = new HashMap<Integer,Integer>();
    List<Label> labels;
    private ListView listView;
    /**
     * Index 0 is the selected icon and index 1 the unselected one.
     */
    private int[] selectorDrawables = new int[]{R.drawable.vicolor_selected, R.drawable.grid_not_select};

    @Override
    public int getLayoutId() {
        return R.layout.activity_attention_area;
    }

    @Override
    public void initViews(View layout) {
        setTitle("兴趣领域");
        setBackVisibility(View.GONE);

        TextView tvRight = (TextView) layout.findViewById(R.id.tv_right);
        View rightBox = layout.findViewById(R.id.fl_right_box);
        tvRight.setText("进入玲珑");
        rightBox.setOnClickListener(this);
        tvRight.setVisibility(View.VISIBLE);
        tvRight.setTextColor(getResources().getColor(R.color.linglong_vi_color));
        // Must run before setAdapter below, because the adapter's count reads labels.
        this.labels = LinglongApplication.getInstance().getLabels();
        /*
        去除最后一个兴趣领域（其他）
         */
        if(labels!=null&&labels.size()>0&&labels.get(labels.size()-1).getName().equals("其他")){
            labels.remove(labels.size()-1);
        }
        listView = (ListView) layout.findViewById(R.id.list_view);
        listView.setAdapter(labelAdapter);
    }

    private void initScrollListener() {
        UserLogManager.getInstance().record("tuijian_lable_click", null);
        // With fewer than three entries nothing is sent.
        if (selectedLabels.size() < 3) {
            ConfirmDialog.showMessage(activity, "选三个感兴趣的领域，获得最新动态");
        } else {
            String labes = "";
            for(Integer i : selectedLabels.keySet()) {
                // Each value gets a trailing comma, so values 5, 8 and 12 give "5,8,12,", which
                // the substring below cuts to "5,8,12".
                labes += selectedLabels.get(i)+ ",";
            }

            // Each callback below dismisses this dialog.
            showProgressDialog("请稍等...");

            if(!TextUtils.isEmpty(labes)){
            SubscribeLabesApi.addSubscribeLabes(labes.substring(0, labes.length() - 1),new IResponseCallback<Object>() {
                @Override
                public void onSuccess(Object data) {
                    ToastUtils.showShort("订阅成功");
                    dismissProgressDialog();
                    popTo(MainFragment.class, false);
                }

                @Override
                public void onError(String message, int code) {
                    // On failure the selection stays, so the same button can retry it.
                    ToastUtils.showShort(message);
                    dismissProgressDialog();
                }
            });
          }
        }
    }

    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        // Only the right-hand box is wired to this listener in initViews.
        switch (v.getId()) {
            case R.id.fl_right_box:
                initScrollListener();
                break;
        }
    }

    /**
     * This returns true after showing the prompt instead of calling pop() as the base class does, so
     * this screen is left only through the right-hand button.
     */
    @Override
    public boolean onBackPressedSupport() {
        ConfirmDialog.showMessage(activity, "选三个感兴趣的领域，获得最新动态");
        return true;
    }

    private BaseAdapter labelAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // A null labels list shows as an empty list rather than failing.
            return labels == null ? 0 : labels.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.item_subscribe_tag, null);
            }

            final Label label = labels.get(position);
            // The holder is cached in the row's tag, so that tag must hold nothing else.
            final LabelHolder holder = LabelHolder.from(convertView);
            // The state comes from the map rather than the reused view, so a recycled row shows
            // its own position's selection.
            boolean selected = selectedLabels.containsKey(position);
            holder.labelIcon.setImageResource(selected ? selectorDrawables[0] : selectorDrawables[1]);

            // A new listener on each bind captures this position and holder and replaces the one
            // from the row's earlier use.
            holder.labelWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTrace.onClickEvent(v);
                    if (selectedLabels.containsKey(position)) {
                        selectedLabels.remove(position);
                        holder.labelIcon.setImageResource(selectorDrawables[1]);
                    } else {
                        // This path stores the label's id as the value, unlike
                        // AreaItemClickListener.
                        selectedLabels.put(position, label.getId());
                        holder.labelIcon.setImageResource(selectorDrawables[0]);
                    }
                }
            });

            holder.labelText.setText(label.getName());

            return convertView;
        }
    };

    private static class LabelHolder {
        public ImageView labelIcon;
        public TextView labelText;
        public View labelWrapper;

        public LabelHolder(View layout) {
            labelText = (TextView)layout.findViewById(R.id.tv_label);
            labelIcon = (ImageView)layout.findViewById(R.id.iv_icon);
            labelWrapper = layout.findViewById(R.id.rl_wrapper);
        }

        /**
         * Builds the holder once per view and keeps it in the tag, so findViewById runs only on
         * first use.
         */
        public static LabelHolder from(View layout) {
            LabelHolder result = (LabelHolder) layout.getTag();
            if (result == null) {
                result = new LabelHolder(layout);
                layout.setTag(result);
            }

            return result;
        }
    }

    private RecyclerView.Adapter areaAdapter = new AreaAdapter(this);

    /**
     * Inner (non-static) class, so AreaAdapter creates it with fragment.new AreaHolder(...). The
     * casts below throw ClassCastException if the layout's views have other types.
     */
    class AreaHolder extends RecyclerView.ViewHolder {
        public ImageView areaIcon;
        public TextView areaName;
        public RadioButton checkBox;
        public RelativeLayout itemWrapper;

        public AreaHolder(View itemView) {
            super(itemView);

            areaIcon = (ImageView)itemView.findViewById(R.id.iv_icon);
            checkBox = (RadioButton)itemView.findViewById(R.id.rb_check);
            areaName = (TextView)itemView.findViewById(R.id.tv_name);
            itemWrapper = (RelativeLayout)itemView.findViewById(R.id.rl_box);
        }

    }
}
