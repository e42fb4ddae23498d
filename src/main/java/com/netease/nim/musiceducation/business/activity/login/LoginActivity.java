/*
 * Login screen. It hashes the password into a token and logs into the IM SDK with the account and
 * token. On success, it records the chosen role with FileService, saves the account and token to
 * AuthPreferences for the next launch, caches the account in AppCache and opens the teacher or
 * student class list. A failure only shows a toast and leaves the form as it is.
 */
package com.netease.nim.musiceducation.business.activity.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.netease.nim.musiceducation.AuthPreferences;
import com.netease.nim.musiceducation.R;
import com.netease.nim.musiceducation.app.AppCache;
import com.netease.nim.musiceducation.business.activity.StudentBanListActivity;
import com.netease.nim.musiceducation.business.activity.TeacherBanListActivity;
import com.netease.nim.musiceducation.business.constant.UserType;
import com.netease.nim.musiceducation.common.LogUtil;
import com.netease.nim.musiceducation.common.download.FileService;
import com.netease.nim.musiceducation.common.ui.ToolBarOptions;
import com.netease.nim.musiceducation.common.ui.UI;
import com.netease.nim.musiceducation.common.utils.MD5;
import com.netease.nim.musiceducation.protocol.model.UserTypeInfo;
import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;

/**
 * 登录界面：帐号、密码和角色
 */
public class LoginActivity extends UI implements View.OnClickListener {

    private EditText accountEdit;
    private EditText passwordEdit;
    private RadioButton teacherRadio;

    public static void start(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        // CLEAR_TOP removes any screens above an existing login screen in the task, instead of
        // stacking a second login screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        ToolBarOptions options = new ToolBarOptions();
        options.titleString = getString(R.string.login);
        options.isNeedNavigate = false;
        setToolBar(R.id.toolbar, options);

        accountEdit = (EditText) findViewById(R.id.edit_account);
        passwordEdit = (EditText) findViewById(R.id.edit_password);
        teacherRadio = (RadioButton) findViewById(R.id.radio_teacher);
        // Only the login button has this listener, so onClick does not check the view id.
        findViewById(R.id.btn_login).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The account is trimmed, but the password is hashed exactly as typed, spaces included.
        final String account = accountEdit.getText().toString().trim();
        // The SDK token is the lowercase hex MD5 of the password, which is always 32 characters
        // whatever the input.
        final String token = MD5.getStringMD5(passwordEdit.getText().toString());
        // The role comes from the radio button alone; anything other than teacher counts as
        // student.
        final int userType = teacherRadio.isChecked() ? UserType.TEACHER : UserType.STUDENT;

        AbortableFuture<LoginInfo> loginRequest = NIMClient.getService(AuthService.class).login(new LoginInfo(account, token));
        loginRequest.setCallback(new RequestCallback<LoginInfo>() {
            @Override
            public void onSuccess(LoginInfo param) {
                // The role passed on is the one chosen on this screen.
                onLoginDone(UserTypeInfo.createFakeUserTypeInfo(account, userType), token);
            }

            @Override
            public void onFailed(int code) {
                // Codes 302 and 404 show the resource message; any other code is shown as a
                // number.
                if (code == 302 || code == 404) {
                    Toast.makeText(LoginActivity.this, R.string.login_failed, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(LoginActivity.this, "登录失败: " + code, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onException(Throwable exception) {
                Toast.makeText(LoginActivity.this, "登录失败: " + exception, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void onLoginDone(UserTypeInfo userTypeInfo, String token) {
        String account = userTypeInfo.getAccount();
        FileService fileService = new FileService(this);
        // Any earlier record for this accid is deleted before the new role is saved.
        fileService.delete(userTypeInfo.getAccid());
        fileService.save(userTypeInfo.getAccid(), userTypeInfo.getUserType(), account);

        AuthPreferences.saveUserAccount(account);
        // EducationApplication reads these back on the next start to resume the login.
        AuthPreferences.saveUserToken(token);
        // RoomActivity compares this account with the room's teacher to decide the user's role.
        AppCache.setAccount(account);
        LogUtil.app("login success: " + account);

        Class<?> next = userTypeInfo.getUserType() == UserType.TEACHER
                ? TeacherBanListActivity.class : StudentBanListActivity.class;
        startActivity(new Intent(this, next));
        // Finishing removes the login screen, so pressing back from the class list does not return
        // to it.
        finish();
    }
}
