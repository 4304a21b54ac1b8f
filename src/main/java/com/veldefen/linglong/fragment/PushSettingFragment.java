/*
 * Shows eight notification switches whose starting states come from stored integers under keys
 * pushSetting0 to pushSetting7, where 1 means on and a missing key means off. Each toggle sends
 * its type number and a 0/1 value to the server. The stored value changes only in
 * onRequestSuccess, so preferences hold what the server last accepted. On failure the switch is
 * set back to that stored value while the reverting flag is raised, so a listener fired by that
 * setChecked sends nothing. Type 0 is do-not-disturb, and types 1 to 7 follow the other switches
 * in field order.
 */
package com.veldefen.linglong.fragment;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.protocal.ApiType;
import com.veldefen.linglong.api.protocal.Request;
import com.veldefen.linglong.api.protocal.RequestParams;
import com.veldefen.linglong.utils.PrefsStore;
import com.veldefen.linglong.utils.ToastUtils;
import com.veldefen.linglong.widget.TextSwitchButtonLayout;
import com.umeng.analytics.MobclickAgent;

public class PushSettingFragment extends BaseFragment {

    @Override
    public int getLayoutId() {
        return R.layout.activity_push_setting;
    }


    @Override
    public void initView(View mRootView) {
        TextView vTitle = (TextView) mRootView.findViewById(R.id.tv_name);
        vTitle.setText("推送设置");

        // The back arrow pops this fragment off the stack.
        mRootView.findViewById(R.id.iv_back).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NBSEventTrace.onClickEvent(v);
                        pop();
                    }
                }
        );
        chatSwitch = (TextSwitchButtonLayout)mRootView.findViewById(R.id.tsbl_chat);
        attentionSwitch = (TextSwitchButtonLayout)mRootView.findViewById(R.id.tsbl_attention_for_me);
        defriendSwitch = (TextSwitchButtonLayout)mRootView.findViewById(R.id.tsbl_defriend);
        thumbsUpSwitch = (TextSwitchButtonLayout)mRootView.findViewById(R.id.tsbl_thumbs_up);
        respondSwitch = (TextSwitchButtonLayout)mRootView.findViewById(R.id.tsbl_respond_mine);
        commentSwitch = (TextSwitchButtonLayout)mRootView.findViewById(R.id.tsbl_comment);
        mineNewPartSwitch = (TextSwitchButtonLayout)mRootView.findViewById(R.id.tsbl_mine_new_part);
        notDisturbSwitch = (TextSwitchButtonLayout)mRootView.findViewById(R.id.tsbl_not_disturb);
        // Called last because it reads and configures every switch found above.
        setupScrollListener();

    }

    /**
     * Sets each switch from preferences first and only then binds the listeners, so these initial
     * setChecked calls cannot reach sendPushConfig and send requests.
     */
    private void setupScrollListener() {

        // A default of 0 means a type never confirmed by the server shows as off.
        int pushSetting0 = PrefsStore.getInt("pushSetting0", 0);
        int pushSetting1 = PrefsStore.getInt("pushSetting1", 0);
        int pushSetting2 = PrefsStore.getInt("pushSetting2", 0);
        int pushSetting3 = PrefsStore.getInt("pushSetting3", 0);
        int pushSetting4 = PrefsStore.getInt("pushSetting4", 0);
        int pushSetting5 = PrefsStore.getInt("pushSetting5", 0);
        int pushSetting6 = PrefsStore.getInt("pushSetting6", 0);
        int pushSetting7 = PrefsStore.getInt("pushSetting7", 0);

        chatSwitch.setChecked(pushSetting1 == 1);
        attentionSwitch.setChecked(pushSetting2 == 1);
        defriendSwitch.setChecked(pushSetting3 == 1);
        thumbsUpSwitch.setChecked(pushSetting4 == 1);
        respondSwitch.setChecked(pushSetting5 == 1);
        commentSwitch.setChecked(pushSetting6 == 1);
        mineNewPartSwitch.setChecked(pushSetting7 == 1);
        // Do-not-disturb uses type 0 and key pushSetting0, although it is the last switch in field
        // order.
        notDisturbSwitch.setChecked(pushSetting0 == 1);

        bindSwitchListeners();
    }

    /**
     * Each listener passes a fixed type number. These numbers must match the pushSetting key
     * suffixes and the branches in onRequestSuccess and onRequestFailed, or results would be
     * stored under, or restored from, the wrong switch.
     */
    private void bindSwitchListeners() {
        chatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sendPushConfig(1, isChecked);
            }
        });
        attentionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sendPushConfig(2, isChecked);
            }
        });
        defriendSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sendPushConfig(3, isChecked);
            }
        });
        thumbsUpSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sendPushConfig(4, isChecked);
            }
        });
        respondSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sendPushConfig(5, isChecked);
            }
        });
        commentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sendPushConfig(6, isChecked);
            }
        });
        mineNewPartSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sendPushConfig(7, isChecked);
            }
        });
        notDisturbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sendPushConfig(0, isChecked);
            }
        });
    }

    /**
     * For example, turning the comment switch on sends type 6 with value 1. While reverting is set
     * the call returns at once, so restoring a failed toggle does not send a new request.
     */
    private void sendPushConfig(int type, boolean on) {
        if (reverting) return;
        RequestParams params = new RequestParams();
        params.put("type", type);
        params.put("value", on ? 1 : 0);
        sendRequest(ApiType.SET_PUSH_CONFIG, params);
    }

    @Override
    public void onRequestSuccess(Request request) {
        // Results from other APIs are ignored here.
        if (request.getApi() == ApiType.SET_PUSH_CONFIG) {
            RequestParams params = request.getParams();
            // The params come back as strings and are parsed to ints. For example, type "3" with
            // value "0" stores 0 under pushSetting3, so the defriend switch starts off next time.
            // A type outside 0–7 matches no branch and stores nothing.
            String typeStr = params.get("type");
            String valueStr = params.get("value");
            if (Integer.parseInt(typeStr) == 0) {
                PrefsStore.putInt(activity, "pushSetting0", Integer.parseInt(valueStr));
            } else if (Integer.parseInt(typeStr) == 1) {
                PrefsStore.putInt(activity, "pushSetting1", Integer.parseInt(valueStr));
            } else if (Integer.parseInt(typeStr) == 2) {
                PrefsStore.putInt(activity, "pushSetting2", Integer.parseInt(valueStr));
            } else if (Integer.parseInt(typeStr) == 3) {
                PrefsStore.putInt(activity, "pushSetting3", Integer.parseInt(valueStr));
            } else if (Integer.parseInt(typeStr) == 4) {
                PrefsStore.putInt(activity, "pushSetting4", Integer.parseInt(valueStr));
            } else if (Integer.parseInt(typeStr) == 5) {
                PrefsStore.putInt(activity, "pushSetting5", Integer.parseInt(valueStr));
            } else if (Integer.parseInt(typeStr) == 6) {
                PrefsStore.putInt(activity, "pushSetting6", Integer.parseInt(valueStr));
            } else if (Integer.parseInt(typeStr) == 7) {
                PrefsStore.putInt(activity, "pushSetting7", Integer.parseInt(valueStr));
            }
        }
    }

    @Override
    public void onRequestFailed(Request request) {
        if (request.getApi() == ApiType.SET_PUSH_CONFIG) {
            // Tells the user the push setting failed and to check the network.
            ToastUtils.showShort("推送设置未成功，请检查网络");
            RequestParams params = request.getParams();
            String typeStr = params.get("type");
            // Raised only around the setChecked call below and cleared right after, so only this
            // programmatic change is ignored by sendPushConfig.
            reverting = true;
            // Moves the failed switch back to the last stored value, undoing the user's toggle.
            // For example, a failed type 4 request re-reads pushSetting4 and resets the thumbs-up
            // switch.
            if (Integer.parseInt(typeStr) == 1) {
                int pushSetting1 = PrefsStore.getInt(activity, "pushSetting1", 0);
                chatSwitch.setChecked(pushSetting1 == 1);
            } else if (Integer.parseInt(typeStr) == 2) {
                int pushSetting2 = PrefsStore.getInt(activity, "pushSetting2", 0);
                attentionSwitch.setChecked(pushSetting2 == 1);
            } else if (Integer.parseInt(typeStr) == 3) {
                int pushSetting3 = PrefsStore.getInt(activity, "pushSetting3", 0);
                defriendSwitch.setChecked(pushSetting3 == 1);
            } else if (Integer.parseInt(typeStr) == 4) {
                int pushSetting4 = PrefsStore.getInt(activity, "pushSetting4", 0);
                thumbsUpSwitch.setChecked(pushSetting4 == 1);
            } else if (Integer.parseInt(typeStr) == 5) {
                int pushSetting5 = PrefsStore.getInt(activity, "pushSetting5", 0);
                respondSwitch.setChecked(pushSetting5 == 1);
            } else if (Integer.parseInt(typeStr) == 6) {
                int pushSetting6 = PrefsStore.getInt(activity, "pushSetting6", 0);
                commentSwitch.setChecked(pushSetting6 == 1);
            } else if (Integer.parseInt(typeStr) == 7) {
                int pushSetting7 = PrefsStore.getInt(activity, "pushSetting7", 0);
                mineNewPartSwitch.setChecked(pushSetting7 == 1);
            } else if (Integer.parseInt(typeStr) == 0) {
                int pushSetting0 = PrefsStore.getInt(activity, "pushSetting0", 0);
                notDisturbSwitch.setChecked(pushSetting0 == 1);
            }
            reverting = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Analytics page tracking starts here and is paired with the onPause call.
        MobclickAgent.onResume(activity);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(activity);
    }

    private TextSwitchButtonLayout chatSwitch;//聊天信息
    private TextSwitchButtonLayout attentionSwitch;//关注我的人
    private TextSwitchButtonLayout defriendSwitch;//解除好友
    private TextSwitchButtonLayout thumbsUpSwitch;//点赞
    private TextSwitchButtonLayout respondSwitch;//应答
    private TextSwitchButtonLayout commentSwitch;//评论
    private TextSwitchButtonLayout mineNewPartSwitch;//我的新参与
    private TextSwitchButtonLayout notDisturbSwitch;//勿扰模式
    /**
     * True only while onRequestFailed is restoring a switch; sendPushConfig checks it to drop the
     * resulting change event.
     */
    private boolean reverting;

}
