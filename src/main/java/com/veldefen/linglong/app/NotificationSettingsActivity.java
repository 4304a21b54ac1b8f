/*
 * Edits the user's push-notification settings: a master switch, one radio group per notification
 * type and a local silent-hours switch. Each setting is kept as an int in PrefsStore and mirrored
 * on the server through MessageApi.setMessageConfig, with config key "0" for the master switch and
 * keys "1" to "7" for the groups. The screen is filled from prefs before any listener is attached.
 * A change disables its control and sends the new value; on success the value is saved, and on
 * failure the UI is put back from prefs. fetchMessageConfig copies the server's config into the
 * same prefs.
 */
package com.veldefen.linglong.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.veldefen.linglong.BaseActivity;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.MessageApi;
import com.veldefen.linglong.api.protocal.Request;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.PrefsStore;
import com.veldefen.linglong.widget.SwitchButton;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSettingsActivity extends BaseActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        CompoundButton.OnCheckedChangeListener,
        RadioGroup.OnCheckedChangeListener{
    private static final String TAG = NotificationSettingsActivity.class.getSimpleName();
    /**
     * onCreate tags each group with the PrefsStore key under which its value is saved after a
     * successful request.
     */
    private RadioGroup likeGroup;
    private RadioGroup attentionGroup;
    private RadioGroup blockUnblockGroup;
    private RadioGroup takePartGroup;
    private RadioGroup favGroup;
    private RadioGroup myFavGroup;
    private RadioGroup commentGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_settings);

        initTitleBar();

        likeGroup = (RadioGroup) findViewById(R.id.like_group);
        attentionGroup = (RadioGroup) findViewById(R.id.attention_group);
        blockUnblockGroup = (RadioGroup) findViewById(R.id.block_unblock_group);
        takePartGroup = (RadioGroup) findViewById(R.id.take_part_group);
        favGroup = (RadioGroup) findViewById(R.id.fav_group);
        myFavGroup = (RadioGroup) findViewById(R.id.my_fav_group);
        commentGroup = (RadioGroup) findViewById(R.id.comment_group);
        masterSwitch = (SwitchButton) findViewById(R.id.master_switch);
        silentSwitch = (Switch) findViewById(R.id.silent_switch);
        notificationsWrapper = findViewById(R.id.notifications_wrapper);

        // Runs before any listener is attached, so the check() calls that restore saved state send
        // no server requests.
        restoreSettingsState();

        likeGroup.setOnCheckedChangeListener(this);
        // The tag is also the key that restoreSettingsState reads and fetchMessageConfig writes,
        // so all three places must use the same string.
        likeGroup.setTag("pref_notification_like");
        attentionGroup.setOnCheckedChangeListener(this);
        attentionGroup.setTag("pref_notification_attention");
        blockUnblockGroup.setOnCheckedChangeListener(this);
        blockUnblockGroup.setTag("pref_notification_block_unblock");
        takePartGroup.setOnCheckedChangeListener(this);
        takePartGroup.setTag("pref_notification_take_part");
        favGroup.setOnCheckedChangeListener(this);
        favGroup.setTag("pref_notification_fav");
        myFavGroup.setOnCheckedChangeListener(this);
        myFavGroup.setTag("pref_notification_my_fav");
        commentGroup.setOnCheckedChangeListener(this);
        commentGroup.setTag("pref_notification_comment");
        masterSwitch.setOnCheckedChangeListener(this);
        silentSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void initView() {

    }

    @Override
    public void onRequestSuccess(Request request) {

    }

    private void restoreSettingsState() {
        // Defaults apply when nothing is stored yet: 1 for every setting except myFav, whose
        // default 3 selects the take-part-and-reply button.
        int all = PrefsStore.getInt(this, "pref_notification_all", 1);
        int like = PrefsStore.getInt(this, "pref_notification_like", 1);
        int attention = PrefsStore.getInt(this, "pref_notification_attention", 1);
        int blockUnblock = PrefsStore.getInt(this, "pref_notification_block_unblock", 1);
        int takePart = PrefsStore.getInt(this, "pref_notification_take_part", 1);
        int comment = PrefsStore.getInt(this, "pref_notification_comment", 1);
        int fav = PrefsStore.getInt(this, "pref_notification_fav", 1);
        int myFav = PrefsStore.getInt(this, "pref_notification_my_fav", 3);

        masterSwitch.setChecked(all == 1);//0 关  1 开
        // The per-type groups are shown only when the master value is 0; a value of 1 hides the
        // wrapper.
        if (all == 0) {
            notificationsWrapper.setVisibility(View.VISIBLE);
        } else {
            notificationsWrapper.setVisibility(View.GONE);
        }

        // A group disabled by a pending request is left untouched. A stored value outside the
        // listed cases, such as 2 for attention, leaves the group's current check unchanged.
        if (likeGroup.isEnabled()) {
            if (like == 1) {
                likeGroup.check(R.id.like_all);
            } else if (like == 2) {
                likeGroup.check(R.id.like_following);
            } else if (like == 0) {
                likeGroup.check(R.id.like_off);
            }
        }

        if (attentionGroup.isEnabled()) {
            if (attention == 1) {
                attentionGroup.check(R.id.attention_all);
            } else if (attention == 0) {
                attentionGroup.check(R.id.attention_off);
            }
        }

        if (blockUnblockGroup.isEnabled()) {
            if (blockUnblock == 1) {
                blockUnblockGroup.check(R.id.block_unblock_all);
            } else if (blockUnblock == 0) {
                blockUnblockGroup.check(R.id.block_unblock_off);
            }
        }

        if (takePartGroup.isEnabled()) {
            if (takePart == 1) {
                takePartGroup.check(R.id.take_part_all);
            } else if (takePart == 0) {
                takePartGroup.check(R.id.take_part_off);
            }
        }

        if (favGroup.isEnabled()) {
            if (fav == 1) {
                favGroup.check(R.id.fav_all);
            } else if (fav == 0) {
                favGroup.check(R.id.fav_off);
            }
        }

        if (myFavGroup.isEnabled()) {
            // myFav has its own codes, 3, 4 and 0, rather than 1 for all.
            if (myFav == 3) {
                myFavGroup.check(R.id.my_fav_take_part_and_reply);
            } else if (myFav == 0) {
                myFavGroup.check(R.id.my_fav_off);
            } else if (myFav == 4) {
                myFavGroup.check(R.id.my_fav_reply_only);
            }
        }

        if (commentGroup.isEnabled()) {
            if (comment == 1) {
                commentGroup.check(R.id.comment_all);
            } else if (comment == 0) {
                commentGroup.check(R.id.comment_off);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }

    private void initTitleBar() {
        ImageView back = (ImageView) this.findViewById(R.id.titlebar_left_img_btn);
        back.setImageResource(R.drawable.login_register_title_back);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                finish();
            }
        });
        TextView ab_title = (TextView) this.findViewById(R.id.titlebar_title);
        ab_title.setText("通知设置");
        ab_title.setVisibility(View.VISIBLE);
    }

    /**
     * Both switches share this listener and the button id chooses the action; any other button is
     * ignored.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.master_switch:
                submitMasterSwitch();
                break;
            case R.id.silent_switch:
                setSilentTime(isChecked);
                break;
        }
    }

    private void setSilentTime(boolean on) {
        // JPush takes start hour, start minute, end hour and end minute. On gives a quiet period
        // from 00:00 to 10:00; off sets both start and end to 00:00. This choice is not written to
        // prefs, so restoreSettingsState does not set the silent switch.
        JPushInterface.setSilenceTime(getApplicationContext(), 0, 0, on ? 10 : 0, 0);
    }

    private SwitchButton masterSwitch;
    private Switch silentSwitch;

    private void submitMasterSwitch() {
        // Disabled until the request answers so that no second change is sent meanwhile; both
        // callbacks enable it again.
        masterSwitch.setEnabled(false);
        // Captured before the request because the callbacks need the value that was sent:
        // checked=true sends "1", and on success stores 1 and hides the groups.
        final boolean checked = masterSwitch.isChecked();

        MessageApi.setMessageConfig("0", String.valueOf(checked ? 1 : 0),
                new IResponseCallback<Object>() {
                    @Override
                    public void onSuccess(Object result) {
                        masterSwitch.setEnabled(true);
                        if (checked) {
                            notificationsWrapper.setVisibility(View.GONE);
                        } else {
                            notificationsWrapper.setVisibility(View.VISIBLE);
                        }
                        // Stored only after the server accepts the change, so the pref follows the
                        // server state.
                        PrefsStore.putInt(LinglongApplication.getInstance(), "pref_notification_all", !checked ? 0 : 1);
                    }

                    @Override
                    public void onError(String error, int code) {
                        masterSwitch.setEnabled(true);
                        Toast.makeText(LinglongApplication.getInstance(), "设置失败", Toast.LENGTH_SHORT).show();
                        // The listener is detached while flipping the switch back; otherwise
                        // setChecked(!checked) would call submitMasterSwitch again and send the
                        // reverted value.
                        masterSwitch.setOnCheckedChangeListener(null);
                        masterSwitch.setChecked(!checked);
                        masterSwitch.setOnCheckedChangeListener(NotificationSettingsActivity.this);
                    }
                });
    }

    private View notificationsWrapper;


    //1 开 0 关
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Starts at 0, so a checked id not matched in its group, such as -1 when the selection is
        // cleared, is sent as 0.
        int value = 0;
        String key;
        AppUtils.logDebug(TAG, "checkedId=" + checkedId);
        // Maps each group to its server config key and each of its radio buttons to a code; for
        // example, picking like_following sends key "1" with value "2".
        switch (group.getId()) {
            case R.id.like_group:
                key = "1";
                if (checkedId == R.id.like_all) {
                    value = 1;
                } else if (checkedId == R.id.like_off) {
                    value = 0;
                } else if (checkedId == R.id.like_following) {
                    value = 2;
                }
                break;
            case R.id.attention_group:
                key = "2";
                if (checkedId == R.id.attention_all) {
                    value = 1;
                } else if (checkedId == R.id.attention_off) {
                    value = 0;
                }
                break;
            case R.id.block_unblock_group:
                key = "3";
                if (checkedId == R.id.block_unblock_all) {
                    value = 1;
                } else if (checkedId == R.id.block_unblock_off) {
                    value = 0;
                }
                break;
            case R.id.take_part_group:
                key = "4";
                if (checkedId == R.id.take_part_all) {
                    value = 1;
                } else if (checkedId == R.id.take_part_off) {
                    value = 0;
                }
                break;
            case R.id.fav_group:
                key = "5";
                if (checkedId == R.id.fav_all) {
                    value = 1;
                } else if (checkedId == R.id.fav_off) {
                    value = 0;
                }
                break;
            case R.id.my_fav_group:
                key = "6";
                if (checkedId == R.id.my_fav_take_part_and_reply) {
                    value = 3;
                } else if (checkedId == R.id.my_fav_off) {
                    value = 0;
                } else if (checkedId == R.id.my_fav_reply_only) {
                    value = 4;
                }
                break;
            case R.id.comment_group:
                key = "7";
                if (checkedId == R.id.comment_all) {
                    value = 1;
                } else if (checkedId == R.id.comment_off) {
                    value = 0;
                }
                break;
            default:
                key = null;
        }

        // Copied into a final local for the callback, which saves it under the group's tag.
        final int finalValue = value;
        // While the group is disabled, restoreSettingsState skips it and the user cannot pick
        // again until the request answers.
        group.setEnabled(false);
        MessageApi.setMessageConfig(key, String.valueOf(value),
                new IResponseCallback<Object>() {
                    @Override
                    public void onSuccess(Object result) {
                        group.setEnabled(true);
                        PrefsStore.putInt(LinglongApplication.getInstance(), (String) group.getTag(), finalValue);
                    }

                    @Override
                    public void onError(String error, int code) {
                        // Enabled again before restoreSettingsState runs, because that method
                        // skips disabled groups and would otherwise leave the rejected choice
                        // showing.
                        group.setEnabled(true);
                        Toast.makeText(LinglongApplication.getInstance(), "设置失败", Toast.LENGTH_SHORT).show();
                        // Only this group's listener is removed while restoring. Other enabled
                        // groups normally already show their saved values, and RadioGroup.check on
                        // an id that is already checked fires no listener, so they send nothing.
                        group.setOnCheckedChangeListener(null);
                        restoreSettingsState();
                        group.setOnCheckedChangeListener(NotificationSettingsActivity.this);
                    }
                });
    }

    /**
     * Static, so it can run without this screen open, and only when there is a valid account. It
     * writes the server config into the same prefs keys this screen reads, so the next time the
     * screen opens it shows the server's values.
     */
    public static void fetchMessageConfig() {
        if (Account.hasValidAccount()) {
            MessageApi.getMessageConfig(new IResponseCallback() {
                @Override
                public void onSuccess(Object result) {
                    // The result is cast to String, so the callback must deliver raw JSON text.
                    parseMessageConfig((String) result);

                }

                public void parseMessageConfig(String result) {
                    try {
                        JSONObject root = NBSJSONObjectInstrumentation.init(result);
                        // All eight reads happen before any write, so a single missing or
                        // non-numeric key throws JSONException and leaves every pref unchanged.
                        int all = root.getInt("0");
                        int like = root.getInt("1");
                        int attention = root.getInt("2");
                        int blockUnblock = root.getInt("3");
                        int takePart = root.getInt("4");
                        int comment = root.getInt("7");
                        int fav = root.getInt("5");
                        int myFav = root.getInt("6");

                        Context context = LinglongApplication.getInstance();
                        PrefsStore.putInt(context, "pref_notification_all", all);
                        PrefsStore.putInt(context, "pref_notification_like", like);
                        PrefsStore.putInt(context, "pref_notification_attention", attention);
                        PrefsStore.putInt(context, "pref_notification_block_unblock", blockUnblock);
                        PrefsStore.putInt(context, "pref_notification_take_part", takePart);
                        PrefsStore.putInt(context, "pref_notification_fav", fav);
                        PrefsStore.putInt(context, "pref_notification_my_fav", myFav);
                        PrefsStore.putInt(context, "pref_notification_comment", comment);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onError(String error, int code) {
                    // A failure is only logged, and the prefs keep their earlier values.
                    Log.e(TAG, "error getMessageConfig");
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
