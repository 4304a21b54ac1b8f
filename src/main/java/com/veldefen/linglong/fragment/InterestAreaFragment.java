/*
 * Lets the user pick interest labels from a three-column grid and subscribes to them once at least
 * three are chosen. The labels come from the application, with a trailing "其他" entry dropped.
 * LabelAdapter reads labels and selectedLabels directly from this fragment and writes each tap
 * into selectedLabels. Submitting turns the selected label ids into a comma-separated string for
 * SubscribeLabesApi, and on success it pops back to MainFragment. Pressing back does not leave the
 * screen; it shows the same prompt as an incomplete selection.
 */
package com.veldefen.linglong.fragment;

import android.graphics.Color;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.SubscribeLabesApi;
import com.veldefen.linglong.model.Label;
import com.veldefen.linglong.utils.AppUtils2;
import com.veldefen.linglong.utils.ToastUtils;
import com.veldefen.linglong.utils.UserLogManager;
import com.veldefen.linglong.widget.ConfirmDialog;
import com.veldefen.linglong.widget.GridSpacingItemDecoration;

import java.util.HashMap;
import java.util.List;

public class InterestAreaFragment extends BaseFragment2 {
    /**
     * Created with this fragment so it can read labels and selectedLabels; before initViews sets
     * labels it reports only the header row.
     */
    private RecyclerView.Adapter adapter = new LabelAdapter(this);
    /**
     * Label list shown in the grid, indexed from 0; the adapter maps grid position p to index p -
     * 1.
     */
    List<Label> labels;
    // Label index -> subscribed label number (index + 1)
    HashMap<Integer, Integer> selectedLabels = new HashMap<>();

    @Override
    public int getLayoutId() {
        return R.layout.activity_attention_area;
    }

    @Override
    public void initViews(View contentView) {
        setTitle("兴趣领域");
        setBackVisibility(View.GONE);
        labels = LinglongApplication.getInstance().getLabels();
        // The null and size checks guard the last-element lookup, so an empty or missing list is
        // left as is.
        if (labels != null && labels.size() > 0) {
            if (labels.get(labels.size() - 1).getName().equals("其他")) {
                labels.remove(labels.size() - 1);
            }
        }
        RecyclerView attentionArea = (RecyclerView) contentView.findViewById(R.id.rv_type);
        // Three columns; LabelAdapter makes the header row span all three.
        attentionArea.setLayoutManager(new GridLayoutManager(activity, 3));
        GridSpacingItemDecoration decoration = new GridSpacingItemDecoration(activity, 1);
        decoration.setStartPosition(0);
        // Cells are separated by 9dp gaps in a light grey.
        decoration.setDividerSize(AppUtils2.dpToPx(activity, 9));
        decoration.setDividerColor(Color.parseColor("#f2f2f2"));
        attentionArea.addItemDecoration(decoration);
        attentionArea.setAdapter(adapter);

        Button completeBtn = (Button) contentView.findViewById(R.id.btn_complete);
        completeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                submitLabels();
            }
        });
    }

    private void submitLabels() {
        UserLogManager.getInstance().recordSync("tuijian_lable_click", null);
        // Counts selected entries, so with two labels chosen only the prompt is shown and nothing
        // is sent.
        if (selectedLabels.size() < 3) {
            ConfirmDialog.showMessage(activity, "选三个感兴趣的领域，获得最新动态");
        } else {
            String labels = "";
            // Builds "id,id,...," in HashMap key order, not tap order; e.g. ids 4, 7 and 9 give
            // "4,7,9," and the substring below trims it to "4,7,9".
            for (Integer key : selectedLabels.keySet()) {
                labels += selectedLabels.get(key) + ",";
            }
            showProgressDialog("请稍等...");
            if (!TextUtils.isEmpty(labels)) {
                // The last character is dropped to remove the trailing comma.
                SubscribeLabesApi.addSubscribeLabes(labels.substring(0, labels.length() - 1), new IResponseCallback<Object>() {
                    @Override
                    public void onSuccess(Object response) {
                        ToastUtils.showShort("订阅成功");
                        dismissProgressDialog();
                        // Leaves this screen only after the server accepts the subscription.
                        popTo(MainFragment.class, false);
                    }

                    @Override
                    public void onError(String message, int code) {
                        // On failure the selection is kept, so the user can submit again.
                        ToastUtils.showShort(message);
                        dismissProgressDialog();
                    }
                });
            }
        }
    }

    /**
     * Used for both the header and the label cells; only label cells are bound, so the header's
     * fields are never read.
     */
    class AreaViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public RadioButton checkBox;
        public TextView nameText;
        public RelativeLayout box;

        public AreaViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.iv_icon);
            checkBox = (RadioButton) itemView.findViewById(R.id.rb_check);
            nameText = (TextView) itemView.findViewById(R.id.tv_name);
            box = (RelativeLayout) itemView.findViewById(R.id.rl_box);
        }
    }

    @Override
    public boolean onBackPressedSupport() {
        ConfirmDialog.showMessage(activity, "选三个感兴趣的领域，获得最新动态");
        // Returning true consumes the back press, so the fragment stays open.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with MobclickAgent.onPause below so Umeng records when this screen is visible.
        com.umeng.analytics.MobclickAgent.onResume(activity);
    }

    @Override
    public void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPause(activity);
    }
}
