/*
 * Shows a list of recommended users to follow, built from a JSON string passed in the arguments
 * under EXTRA_HOT_USERS and parsed with Gson. HotUserGroupAdapter tracks which users are selected,
 * and onSelectionChanged changes the complete button's label to match. Pressing complete with
 * nothing selected goes straight to InterestAreaFragment. Otherwise it sends one batch follow
 * request with the comma-joined ids, then navigates and sends the ACTION_NEW_FOLLOWING local
 * broadcast on success. Back presses are consumed and show a message dialog instead.
 */
package com.veldefen.linglong.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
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

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HotUsersFragment extends BaseFragment2 implements View.OnClickListener, HotUserGroupAdapter.SelectionListener {

    public static final String EXTRA_HOT_USERS = "EXTRA_HOT_USERS";
    public static final String ACTION_NEW_FOLLOWING = "ACTION_NEW_FOLLOWING";
    private HotUserGroupAdapter adapter;
    private TextView completeButton;
    private List<HotUser> hotUsers;
    private ListView listView;
    private ProgressDialog progressDialog;

    @Override
    public int getLayoutId() {
        return R.layout.activity_hot_users;
    }

    @Override
    public void initViews(View view) {
        // Any parse failure is caught and logged, leaving hotUsers null. The method then returns
        // before any view, button or adapter is set up.
        String usersJson = getArguments().getString(EXTRA_HOT_USERS);
        try {
            Type type = new com.google.gson.reflect.TypeToken<BaseResponse<HotUser.HotUsers>>() {
            }.getType();
            com.google.gson.Gson gson = new com.google.gson.Gson();
            BaseResponse<HotUser.HotUsers> obj = (BaseResponse<HotUser.HotUsers>) gson.fromJson(usersJson, type);
            HotUser.HotUsers result = obj.getResult();
            hotUsers = result.getHotusers();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (hotUsers == null || hotUsers.isEmpty()) {
            return;
        }

        TextView title = (TextView) view.findViewById(R.id.titlebar_title);
        title.setText("推荐用户");
        title.setVisibility(View.VISIBLE);
        completeButton = (TextView) view.findViewById(R.id.btn_complete);
        completeButton.setVisibility(View.VISIBLE);
        completeButton.setOnClickListener(this);

        listView = (ListView) view.findViewById(R.id.hot_user_list);
        View headerView = activity.getLayoutInflater().inflate(R.layout.hot_user_list_header, null);
        // Header and footer are added as non-selectable rows, so taps on them are ignored.
        listView.addHeaderView(headerView, null, false);
        View footerView = activity.getLayoutInflater().inflate(R.layout.hot_user_list_footer, null);
        listView.addFooterView(footerView, null, false);

        adapter = new HotUserGroupAdapter(activity, this);
        adapter.setTypes(hotUsers);
        listView.setAdapter(adapter);
    }

    @Override
    public void onClick(final View v) {
        NBSEventTrace.onClickEvent(v);
        switch (v.getId()) {
            case R.id.btn_complete:
                initScrollListener();
                break;
        }
    }

    private void initScrollListener() {
        UserLogManager.getInstance().record("tuijian_user_click",null);
        // An empty selection skips the network call and opens the next screen directly.
        ArrayList<UserInfoDetail> selectedUsers = adapter.getSelectedUsers();
        if (selectedUsers.size() == 0) {
            postStartEvent(new InterestAreaFragment());
            return;
        }
        StringBuilder sb = new StringBuilder();
        // Ids are joined with commas; for example, selected ids 4, 9 and 12 give "4,9,12". A
        // follow event is logged for each selected user in the same loop.
        for (int i = 0; i < selectedUsers.size(); i++) {
            if (selectedUsers.get(i) != null) {
                sb.append(selectedUsers.get(i).getId());
                if (i != selectedUsers.size() - 1) {
                    sb.append(",");
                }
            }
            HashMap<String,String> mapParam = new HashMap<>();
            mapParam.put("followee_id", String.valueOf(selectedUsers.get(i).getId()));
            UserLogManager.getInstance().recordWithView("follow", mapParam, "注册成功之后");
        }
        // A progress dialog is shown before the request, and both callback outcomes dismiss it.
        showProgress();
        UserApi.setBatchRelationship(sb.toString(), String.valueOf(1), new IResponseCallback<Object>() {
            @Override
            public void onSuccess(Object msg) {
                dismissProgressDialog();
                Toast.makeText(LinglongApplication.getInstance(), "关注成功", Toast.LENGTH_SHORT).show();
                // On success it navigates first, then notifies listeners of ACTION_NEW_FOLLOWING.
                postStartEvent(new InterestAreaFragment());
                // send local broadcast
                android.support.v4.content.LocalBroadcastManager.getInstance(LinglongApplication.getInstance()).sendBroadcast(new Intent(ACTION_NEW_FOLLOWING));
            }

            @Override
            public void onError(String msg, int code) {
                dismissProgressDialog();
                // A null error message falls back to a default text.
                Toast.makeText(LinglongApplication.getInstance(), msg == null ? "出现错误" : msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onSelectionChanged() {
        // The button's label depends only on whether the selection is empty, updated each time the
        // adapter reports a change.
        if (adapter.getSelectedUsers().size() == 0) {
            completeButton.setText("先进去逛逛");
        } else {
            completeButton.setText("关注这些人");
        }
    }

    @Override
    public boolean onBackPressedSupport() {
        ConfirmDialog.showMessage(activity, "关注社区达人，开心玩转\n社区");
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume and onPause report the session to Umeng analytics.
        com.umeng.analytics.MobclickAgent.onResume(activity);
    }

    @Override
    public void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPause(activity);
    }
}
