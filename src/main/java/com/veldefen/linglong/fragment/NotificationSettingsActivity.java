/*
 * Notification settings screen: a master switch and seven radio groups mirror integer settings
 * cached in PrefsStore, and each user change is sent through MessageApi under a numeric string key
 * ("0" for the master, "1" to "7" per type) and cached only on success. While a request is pending
 * its control is disabled, and syncCheckedStates skips disabled controls so it never overwrites a
 * choice still in flight. On failure the handler detaches the listener, restores the cached state
 * and reattaches it, so the restore sends nothing. The static refresh fills the same cache from
 * the server's JSON using the same keys. The silent switch is not cached and only sets a JPush
 * silence period.
 */
package com.veldefen.linglong.fragment;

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
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.MessageApi;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.PrefsStore;
import com.veldefen.linglong.widget.SwitchButton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both checked-change listener interfaces so one instance serves the two switches and
 * the seven groups; each handler dispatches on the view id.
 */
public class NotificationSettingsActivity extends BaseFragment implements CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {
    private static final String TAG = NotificationSettingsActivity.class.getSimpleName();
    /**
     * One radio group per notification type; each carries its preference key as a tag, set in
     * initView, and its enabled flag marks a pending server update.
     */
    private RadioGroup likeGroup;
    private RadioGroup attentionGroup;
    private RadioGroup blockUnblockGroup;
    private RadioGroup takePartGroup;
    private RadioGroup favGroup;
    private RadioGroup myFavGroup;
    private RadioGroup commentGroup;

    /**
     * When on, the master switch hides notificationsWrapper, and when off it shows it; the silent
     * switch's state is never read from the cache.
     */
    private SwitchButton masterSwitch;
    private Switch silentSwitch;
    private View notificationsWrapper;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_notification_settings;
    }

    @Override
    protected void initView(View v) {
        super.initView(v);
        setupTitleBar();

        likeGroup = (RadioGroup)v.findViewById(R.id.like_group);
        attentionGroup = (RadioGroup)v.findViewById(R.id.attention_group);
        blockUnblockGroup = (RadioGroup)v.findViewById(R.id.block_unblock_group);
        takePartGroup = (RadioGroup)v.findViewById(R.id.take_part_group);
        favGroup = (RadioGroup)v.findViewById(R.id.fav_group);
        myFavGroup = (RadioGroup)v.findViewById(R.id.my_fav_group);
        commentGroup = (RadioGroup)v.findViewById(R.id.comment_group);
        masterSwitch = (SwitchButton)v.findViewById(R.id.master_switch);
        silentSwitch = (Switch)v.findViewById(R.id.silent_switch);
        notificationsWrapper = v.findViewById(R.id.notifications_wrapper);

        // Runs before any listener is attached, so the initial check() and setChecked() calls send
        // no server update.
        syncCheckedStates();

        // The tag holds the preference key that is stored after a successful update
        likeGroup.setOnCheckedChangeListener(this);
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

    private void syncCheckedStates() {
        // Missing preferences default to 1 (all), except my-fav which defaults to 3, so on first
        // use every type is on and the master switch is checked.
        int prefMasterAll = PrefsStore.getInt(activity, "pref_notification_all", 1);
        int prefLike = PrefsStore.getInt(activity, "pref_notification_like", 1);
        int prefAtt = PrefsStore.getInt(activity, "pref_notification_attention", 1);
        int prefBlockUnblock = PrefsStore.getInt(activity, "pref_notification_block_unblock", 1);
        int prefTakePart = PrefsStore.getInt(activity, "pref_notification_take_part", 1);
        int prefComment = PrefsStore.getInt(activity, "pref_notification_comment", 1);
        int prefFav = PrefsStore.getInt(activity, "pref_notification_fav", 1);
        int prefMyFav = PrefsStore.getInt(activity, "pref_notification_my_fav", 3);
        // A disabled master switch has a request in flight, so it and the wrapper are left as is.
        if (masterSwitch.isEnabled()) {
            // A cached 1 checks the switch and hides the wrapper, and 0 unchecks it and shows the
            // wrapper; any other value unchecks it but still hides the wrapper.
            masterSwitch.setChecked(prefMasterAll == 1);
            if (prefMasterAll == 0) {
                notificationsWrapper.setVisibility(View.VISIBLE);
            } else {
                notificationsWrapper.setVisibility(View.GONE);
            }
        }

        // A group is checked only for the values listed; an unlisted cached value, e.g. 2 for
        // attention, leaves its current selection as it is. A disabled group is skipped entirely.
        if (likeGroup.isEnabled()) {
            if (prefLike == 1) {
                likeGroup.check(R.id.like_all);
            } else if (prefLike == 2) {
                likeGroup.check(R.id.like_following);
            } else if (prefLike == 0) {
                likeGroup.check(R.id.like_off);
            }
        }

        if (attentionGroup.isEnabled()) {
            if (prefAtt == 1) {
                attentionGroup.check(R.id.attention_all);
            } else if (prefAtt == 0) {
                attentionGroup.check(R.id.attention_off);
            }
        }

        if (blockUnblockGroup.isEnabled()) {
            if (prefBlockUnblock == 1) {
                blockUnblockGroup.check(R.id.block_unblock_all);
            } else if (prefBlockUnblock == 0) {
                blockUnblockGroup.check(R.id.block_unblock_off);
            }
        }

        if (takePartGroup.isEnabled()) {
            if (prefTakePart == 1) {
                takePartGroup.check(R.id.take_part_all);
            } else if (prefTakePart == 0) {
                takePartGroup.check(R.id.take_part_off);
            }
        }

        if (favGroup.isEnabled()) {
            if (prefFav == 1) {
                favGroup.check(R.id.fav_all);
            } else if (prefFav == 0) {
                favGroup.check(R.id.fav_off);
            }
        }

        // My-fav uses its own codes: 3 for take part and reply, 4 for reply only, 0 for off.
        if (myFavGroup.isEnabled()) {
            if (prefMyFav == 3) {
                myFavGroup.check(R.id.my_fav_take_part_and_reply);
            } else if (prefMyFav == 0) {
                myFavGroup.check(R.id.my_fav_off);
            } else if (prefMyFav == 4) {
                myFavGroup.check(R.id.my_fav_reply_only);
            }
        }

        if (commentGroup.isEnabled()) {
            if (prefComment == 1) {
                commentGroup.check(R.id.comment_all);
            } else if (prefComment == 0) {
                commentGroup.check(R.id.comment_off);
            }
        }
    }

    private void setupTitleBar() {
        // Both title bar views are looked up through getView(), the fragment's root view, not
        // through the view passed to initView.
        ImageView leftImg = (ImageView)getView().findViewById(R.id.titlebar_left_img_btn);
        leftImg.setImageResource(R.drawable.login_register_title_back);
        leftImg.setVisibility(View.VISIBLE);
        leftImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                pop();
            }
        });

        TextView titleTv = (TextView)getView().findViewById(R.id.titlebar_title);
        titleTv.setText("通知设置");
        titleTv.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the master and silent switch ids are handled; any other button is ignored.
        switch (buttonView.getId()) {
            case R.id.master_switch:
                saveMasterSwitch();
                break;

            case R.id.silent_switch:
                setSilentTime(isChecked);
                break;
        }
    }

    /**
     * The JPush arguments are start hour, start minute, end hour, end minute: on gives 00:00 to
     * 10:00, off an empty period (00:00 to 00:00), which clears it.
     */
    private void setSilentTime(boolean on) {
        JPushInterface.setSilenceTime(activity, 0, 0, on ? 10 : 0, 0);
    }

    private void saveMasterSwitch() {
        // Disabling marks the request as pending, which makes syncCheckedStates leave the switch
        // and wrapper alone until a callback re-enables it.
        masterSwitch.setEnabled(false);
        // Captured before the request so both callbacks act on the value the user chose, not on
        // whatever the switch shows when they run.
        final boolean isOn = masterSwitch.isChecked();

        // Key "0" is the master setting, sent as "1" for on and "0" for off; the same key is read
        // back in setupScrollListener.
        MessageApi.setMessageConfig("0",
                String.valueOf(isOn ? 1 : 0), new IResponseCallback<Object>() {
                    @Override
                    public void onSuccess(Object obj) {
                        masterSwitch.setEnabled(true);
                        if (isOn) {
                            notificationsWrapper.setVisibility(View.GONE);
                        } else {
                            notificationsWrapper.setVisibility(View.VISIBLE);
                        }
                        // The cache is written only after the server accepts, so
                        // pref_notification_all holds only accepted values.
                        PrefsStore.putInt(LinglongApplication.getInstance(),
                                "pref_notification_all", isOn ? 1 : 0);
                    }

                    @Override
                    public void onError(String message, int errorCode) {
                        // The wrapper needs no revert here because it changes only on success.
                        masterSwitch.setEnabled(true);
                        Toast.makeText(LinglongApplication.getInstance(),
                                "设置失败", Toast.LENGTH_SHORT).show();
                        // Revert the switch without triggering another update
                        masterSwitch.setOnCheckedChangeListener(null);
                        masterSwitch.setChecked(!isOn);
                        masterSwitch.setOnCheckedChangeListener(NotificationSettingsActivity.this);
                    }
                });
    }
    @Override
    public void onCheckedChanged(RadioGroup group, final int checkedId) {
        // Maps the group to its server key ("1" like through "7" comment) and the checked button
        // to a code, e.g. like_following gives key "1" with value 2.
        String key = null;
        int value = 0;
        AppUtils.logDebug(TAG, "checkedId=" + checkedId);
        switch (group.getId()) {
            case R.id.like_group:
                key = "1";
                if (checkedId == R.id.like_all) {
                    value = 1;
                } else if (checkedId == R.id.like_off) {
                    value = 0;
                } else if (checkedId == R.id.like_following) {
                    value = 2;
                } else {
                    value = 0;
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
                break;
        }

        // Copied into finals so the anonymous callback can use them; the cached value is this
        // saved code, not whatever the group shows when the callback runs.
        final int savedValue = value;
        final RadioGroup finalGroup = group;
        // Marks this group pending so a syncCheckedStates run, such as one from another group's
        // error, does not overwrite the user's new choice.
        group.setEnabled(false);
        MessageApi.setMessageConfig(key, String.valueOf(value), new IResponseCallback<Object>() {
            @Override
            public void onSuccess(Object obj) {
                finalGroup.setEnabled(true);
                // The tag names the preference: e.g. a successful like_following stores 2 under
                // pref_notification_like, which syncCheckedStates maps back to like_following.
                PrefsStore.putInt(LinglongApplication.getInstance(), (String)finalGroup.getTag(), savedValue);
            }

            @Override
            public void onError(String message, int errorCode) {
                // Re-enabling before syncCheckedStates lets that call restore this group's cached
                // selection, since it skips disabled groups.
                finalGroup.setEnabled(true);
                Toast.makeText(LinglongApplication.getInstance(),
                        "设置失败", Toast.LENGTH_SHORT).show();
                // Restore the stored selection without triggering another update
                finalGroup.setOnCheckedChangeListener(null);
                // Re-applies every cached value, including the master switch and the wrapper
                // visibility when no master request is pending, not just this group.
                syncCheckedStates();
                finalGroup.setOnCheckedChangeListener(NotificationSettingsActivity.this);
            }
        });
    }

    /**
     * Refreshes the local cache from the server when a valid account exists, and makes no request
     * otherwise. No view changes here; the values appear the next time syncCheckedStates runs.
     */
    public static void setupScrollListener() {
        if (Account.hasValidAccount()) {
            MessageApi.getMessageConfig(new IResponseCallback() {
                @Override
                public void onSuccess(Object obj) {
                    // The cast relies on the callback delivering the configuration as a JSON
                    // object string.
                    String config = (String)obj;
                    parseMessageConfig(config);
                }

                @Override
                public void onError(String message, int errorCode) {
                    Log.e(TAG, "error getMessageConfig");
                }

                // All eight values are read before any is stored, so a missing or non-numeric key
                // throws JSONException at its getInt and nothing is written, leaving the previous
                // cache intact.
                public void parseMessageConfig(String settings) {
                    try {
                        // Keys "0" to "7" match those sent by setMessageConfig, and each value is
                        // stored under the preference key tagged on the matching group.
                        JSONObject object = NBSJSONObjectInstrumentation.init(settings);
                        int allConfig = object.getInt("0");
                        int likeConfig = object.getInt("1");
                        int attentionConfig = object.getInt("2");
                        int blockUnblockConfig = object.getInt("3");
                        int takePartConfig = object.getInt("4");
                        int commentConfig = object.getInt("7");
                        int favConfig = object.getInt("5");
                        int myFavConfig = object.getInt("6");

                        LinglongApplication application = LinglongApplication.getInstance();
                        PrefsStore.putInt(application, "pref_notification_all", allConfig);
                        PrefsStore.putInt(application, "pref_notification_like", likeConfig);
                        PrefsStore.putInt(application, "pref_notification_attention", attentionConfig);
                        PrefsStore.putInt(application, "pref_notification_block_unblock", blockUnblockConfig);
                        PrefsStore.putInt(application, "pref_notification_take_part", takePartConfig);
                        PrefsStore.putInt(application, "pref_notification_fav", favConfig);
                        PrefsStore.putInt(application, "pref_notification_my_fav", myFavConfig);
                        PrefsStore.putInt(application, "pref_notification_comment", commentConfig);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the screen's resume and pause to Umeng analytics with the host activity, as a
        // matched pair of calls.
        com.umeng.analytics.MobclickAgent.onResume(activity);
    }

    @Override
    public void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPause(activity);
    }
}
