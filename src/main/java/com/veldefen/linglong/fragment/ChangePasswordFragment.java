/*
 * Presents a password-change form and, after local checks and a confirmation dialog, sends the old
 * and new passwords to UserApi. initView wires both the update button and the editor action of the
 * confirm field to attemptChangePassword, which validates the three inputs and shows the dialog.
 * Only the dialog's positive button reaches updatePassword. On success the screen pops itself; on
 * failure it stays open with a toast. onResume and onPause pair the page-start and page-end
 * analytics calls.
 */
package com.veldefen.linglong.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.UserApi;
import com.veldefen.linglong.api.protocal.Request;
import com.veldefen.linglong.utils.AppUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * 修改密码界面
 *
 */
public class ChangePasswordFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Assigned in initView and read only when a submit is attempted, so the view must be built
     * before attemptChangePassword can run.
     */
    EditText oldPasswordInput, newPasswordInput, confirmPasswordInput;

    @Override
    public int getLayoutId() {
        return R.layout.activity_change_pwd;
    }

    @Override
    public void initView(View contentView) {
        initTitleBar(contentView);
        oldPasswordInput = (EditText) contentView.findViewById(R.id.old_pwd);
        newPasswordInput = (EditText) contentView.findViewById(R.id.new_pwd);
        confirmPasswordInput = (EditText) contentView.findViewById(R.id.new_pwd_reenter);
        confirmPasswordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes the action, so pressing Done (or Enter, which arrives as
                // IME_NULL) submits the form instead of running the default editor handling.
                if (actionId == R.id.repeat_pwd || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    attemptChangePassword();
                    return true;
                }
                return false;
            }
        });
        contentView.findViewById(R.id.btn_update).setOnClickListener(this);
    }

    private void initTitleBar(View contentView) {
        ImageView back = (ImageView) contentView.findViewById(R.id.titlebar_left_img_btn);
        back.setImageResource(R.drawable.login_register_title_back);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                pop();
            }
        });

        TextView title = (TextView) contentView.findViewById(R.id.titlebar_title);
        title.setText("修改密码");
        title.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        switch (v.getId()) {
            case R.id.btn_update:
                attemptChangePassword();
                break;
        }
    }

    private void attemptChangePassword() {
        // oldPwd and newPwd are final because the dialog listener captures them. The values sent
        // are the ones present when the dialog was shown, not when it is confirmed.
        final String oldPwd = oldPasswordInput.getText().toString();
        final String newPwd = newPasswordInput.getText().toString();
        String pwdRe = confirmPasswordInput.getText().toString();
        if (TextUtils.isEmpty(oldPwd) || TextUtils.isEmpty(newPwd) || TextUtils.isEmpty(pwdRe)) {
            Toast.makeText(activity, "密码不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        // The length rule covers only the new password and its repeat; the old one only has to be
        // non-empty. For example, old "abc" with new "abcdef" typed twice passes.
        if (newPwd.length() < 6 || pwdRe.length() < 6) {
            Toast.makeText(activity, "密码应该不少于6位", Toast.LENGTH_SHORT).show();
            return;
        }
        // Checked after the length rule, so "12345" against "12346" reports the too-short message
        // rather than the mismatch.
        if (!newPwd.equals(pwdRe)) {
            Toast.makeText(activity, "新密码输入不一致", Toast.LENGTH_SHORT).show();
            return;
        }
        // The cancel button has a null listener, so it only dismisses the dialog and no request is
        // made.
        new AlertDialog.Builder(activity)
                .setTitle("修改密码？")
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updatePassword(oldPwd, newPwd);
                    }
                }).show();

    }

    private void updatePassword(String oldPwd, String newPwd) {
        // Both passwords pass through AppUtils.md5, so UserApi never receives the typed
        // text directly.
        UserApi.updatePwd(AppUtils.md5(oldPwd), AppUtils.md5(newPwd), new IResponseCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                Toast.makeText(activity, "修改成功", Toast.LENGTH_SHORT).show();
                // Closing the screen happens only on success; an error leaves the typed values in
                // place for another try.
                pop();
            }

            @Override
            public void onError(String message, int code) {
                // A null server message falls back to the generic failure text.
                Toast.makeText(activity, (message == null ? "修改密码失败" : message), Toast.LENGTH_SHORT).show();
            }
        });
        // Recorded as soon as the request is issued, whatever its outcome.
        MobclickAgent.onEvent(activity, "ChangePasswordEvent");
    }


    @Override
    public void onRequestSuccess(Request request) {

    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("更改密码");
        MobclickAgent.onResume(activity);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("更改密码");
        MobclickAgent.onPause(activity);
    }
}
