/*
 * Takes a JSON list of hot users from the fragment arguments, shows it in a grid backed by
 * HotUserGroupAdapter, and on the complete button follows every selected user in one request. The
 * users field is filled in initViews, and userAdapter is set there only when that list is
 * non-empty; the click and selection handlers read userAdapter afterwards. A successful follow
 * moves on to InterestAreaFragment and sends a local broadcast; picking nobody moves on without a
 * request. Back presses are consumed and only show a confirm dialog.
 */
package com.veldefen.linglong.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.R;
import com.veldefen.linglong.adapter.HotUserGroupAdapter;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.UserApi;
import com.veldefen.linglong.model.BaseResponse;
import com.veldefen.linglong.model.HotUser;
import com.veldefen.linglong.model.UserInfoDetail;
import com.veldefen.linglong.utils.UserLogManager;
import com.veldefen.linglong.widget.ConfirmDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FollowHotUsersFragment extends BaseFragment2 implements View.OnClickListener,
        HotUserGroupAdapter.SelectionListener {

    /**
     * Local broadcast action sent only after the batch follow succeeds; the intent carries no
     * extras.
     */
    public static final String ACTION_NEW_FOLLOWING = "ACTION_NEW_FOLLOWING";
    /**
     * Argument key whose value is the JSON text of a BaseResponse wrapping HotUser.HotUsers,
     * parsed in initViews.
     */
    public static final String EXTRA_HOT_USERS = "EXTRA_HOT_USERS";

    private GridView gridView;
    private HotUserGroupAdapter userAdapter;
    private ProgressDialog progressDialog;
    /**
     * Stays null when parsing fails or the parsed response has no result.
     */
    private List<HotUser> users;

    @Override
    public int getLayoutId() {
        return R.layout.activity_hot_users;
    }

    @Override
    public void initViews(View container) {
        // getArguments() returns null when no arguments were set, so this fragment must be created
        // with a Bundle holding EXTRA_HOT_USERS.
        String json = getArguments().getString(EXTRA_HOT_USERS);
        try {
            // Any parsing failure, including a null result, is caught and only logged, leaving
            // users null so the check below skips all view setup.
            BaseResponse<HotUser.HotUsers> response = new com.google.gson.Gson().fromJson(json, new com.google.gson.reflect.TypeToken<BaseResponse<HotUser.HotUsers>>() {
            }.getType());
            users = response.getResult().getHotusers();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With no users, the title, grid and adapter are never set up, so userAdapter stays null
        // for the handlers below.
        if (users == null || users.isEmpty()) {
            return;
        }

        TextView titleView = (TextView) container.findViewById(R.id.titlebar_title);
        titleView.setText("推荐用户");
        titleView.setVisibility(View.VISIBLE);
        gridView = (GridView) container.findViewById(R.id.hot_user_list);
        userAdapter = new HotUserGroupAdapter(activity, this);
        userAdapter.setTypes(users);
        gridView.setAdapter(userAdapter);

    }

    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        switch (v.getId()) {
            case R.id.btn_complete:
                initScrollListener();
                break;
            default:
                break;
        }
    }

    private void initScrollListener() {
        UserLogManager.getInstance().record("tuijian_user_click", null);
        // With nothing selected, no request is sent and the flow moves straight on to
        // InterestAreaFragment.
        ArrayList<UserInfoDetail> details = userAdapter.getSelectedUsers();
        if(details.size() == 0){
            postStartEvent(new InterestAreaFragment());
            return;
        }
        // Builds a comma-separated id list, e.g. ids 12, 34 and 56 give "12,34,56"; each user is
        // also logged as its own follow event with its followee_id.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < details.size(); i++) {
            if (details.get(i) != null) {
                sb.append(details.get(i).getId());
                if (i < details.size() - 1)
                    sb.append(",");
            }
            HashMap<String, String> map = new HashMap<>();
            map.put("followee_id", String.valueOf(details.get(i).getId()));
            UserLogManager.getInstance().recordWithView("follow", map, "注册成功之后");
        }
        // The progress dialog shown here is dismissed in both callbacks below.
        showProgress();
        // All ids go out in one request with the same relationship value "1".
        UserApi.setBatchRelationship(sb.toString(), String.valueOf(1), new IResponseCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                dismissProgressDialog();
                Toast.makeText(LinglongApplication.getInstance(), "关注成功", Toast.LENGTH_SHORT).show();
                // On success navigation continues and ACTION_NEW_FOLLOWING is broadcast; on error
                // the user stays here with the same selection and can tap again.
                postStartEvent(new InterestAreaFragment());
                LocalBroadcastManager.getInstance(LinglongApplication.getInstance())
                        .sendBroadcast(new Intent(ACTION_NEW_FOLLOWING));
            }
            @Override
            public void onError(String message, int errorCode) {
                dismissProgressDialog();
                Toast.makeText(LinglongApplication.getInstance(), (message == null) ? "出现错误" : message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onSelectionChanged() {
        if (userAdapter.getSelectedUsers().size() == 0) {
        }
    }

    @Override
    public boolean onBackPressedSupport() {
        // Returning true consumes the back press: the fragment stays on screen and only the
        // confirm dialog appears.
        ConfirmDialog.showMessage(activity, "关注社区达人，开心玩转\n社区");
        return true;
    }
}
