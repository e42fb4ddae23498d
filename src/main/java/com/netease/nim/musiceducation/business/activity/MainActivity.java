/*
 * Class screen. When opened with a banId, it asks the server for that class's room, caches the
 * room in AppCache and offers the quality dialog. When opened with only a bookName, it shows that
 * name next to any cached room. When opened with neither and no room is cached, it sends the user
 * to their role's class list or to login, then closes itself. The start button always goes through
 * SelectMusicQualityDialog, using the cached RoomInfo.
 */
package com.netease.nim.musiceducation.business.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.nim.musiceducation.R;
import com.netease.nim.musiceducation.app.AppCache;
import com.netease.nim.musiceducation.business.activity.login.LoginActivity;
import com.netease.nim.musiceducation.business.constant.UserType;
import com.netease.nim.musiceducation.common.download.FileService;
import com.netease.nim.musiceducation.common.ui.ToolBarOptions;
import com.netease.nim.musiceducation.common.ui.UI;
import com.netease.nim.musiceducation.dialog.SelectMusicQualityDialog;
import com.netease.nim.musiceducation.protocol.DemoServerController;
import com.netease.nim.musiceducation.protocol.model.RoomInfo;

import java.util.List;

/**
 * 课堂主界面：显示课堂或所选课件，选择课件，选择音质后上课
 */
public class MainActivity extends UI implements View.OnClickListener {
    private static final String TAG = MainActivity.class.getSimpleName();

    private TextView classInfoText;
    private String banId;
    private String bookName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        banId = getIntent().getStringExtra("banId");
        bookName = getIntent().getStringExtra("bookName");
        // With all three missing there is nothing to show, so the screen finishes without ever
        // setting a layout.
        if (banId == null && bookName == null && AppCache.getRoomInfo() == null) {
            showBanList();
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        ToolBarOptions options = new ToolBarOptions();
        options.titleString = getString(R.string.start_class);
        options.isNeedNavigate = true;
        options.navigateId = R.mipmap.ic_white_back;
        setToolBar(R.id.toolbar, options);

        classInfoText = (TextView) findViewById(R.id.tv_class_info);
        findViewById(R.id.btn_select_book).setOnClickListener(this);
        findViewById(R.id.btn_start_class).setOnClickListener(this);

        // A banId needs a trip to the server first; without one, the screen renders straight away
        // from the extras and the cache.
        if (banId != null) {
            checkClassType();
        } else {
            showClassInfo();
        }
    }

    // 没有课堂信息时（自动登录），按保存的角色进入课表
    private void showBanList() {
        // No saved data means no known role, so the user has to log in again.
        List<String> userData = new FileService(this).getData();
        if (userData.isEmpty()) {
            LoginActivity.start(this);
            return;
        }
        // The first saved entry is compared with the teacher constant written as text; any other
        // value opens the student list.
        boolean teacher = String.valueOf(UserType.TEACHER).equals(userData.get(0));
        startActivity(new Intent(this, teacher ? TeacherBanListActivity.class : StudentBanListActivity.class));
    }

    private void checkClassType() {
        DemoServerController.getInstance().checkClassType(banId, new DemoServerController.IHttpCallback<RoomInfo>() {
            @Override
            public void onSuccess(RoomInfo roomInfo) {
                // This callback runs on the main thread, so views can be updated directly. The
                // room is cached before the dialog reads it back.
                AppCache.setRoomInfo(roomInfo);
                showClassInfo();
                showQualityDialog();
            }

            @Override
            public void onFailed(int code, String errorMsg) {
                // A class that has no room arrives here with code 404 and the message "没有课堂".
                Toast.makeText(MainActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showClassInfo() {
        RoomInfo roomInfo = AppCache.getRoomInfo();
        StringBuilder sb = new StringBuilder();
        if (banId != null) {
            sb.append("班级: ").append(banId).append('\n');
        }
        if (!TextUtils.isEmpty(bookName)) {
            sb.append("课件: ").append(bookName).append('\n');
        }
        if (roomInfo != null) {
            sb.append("房间: ").append(roomInfo.getRoomId()).append('\n');
            sb.append("老师: ").append(roomInfo.getTeacherAccount());
        }
        // trim drops the trailing newline. For example, with only a banId the text is "班级:
        // <banId>", and with no data it is empty.
        classInfoText.setText(sb.toString().trim());
    }

    private void showQualityDialog() {
        RoomInfo roomInfo = AppCache.getRoomInfo();
        // Reached when the server call failed or has not returned yet.
        if (roomInfo == null) {
            Toast.makeText(this, "没有课堂", Toast.LENGTH_SHORT).show();
            return;
        }
        SelectMusicQualityDialog.newInstance(roomInfo).show(getSupportFragmentManager(), TAG);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_select_book) {
            startActivity(new Intent(this, ClassActivity.class));
        } else if (v.getId() == R.id.btn_start_class) {
            showQualityDialog();
        }
    }
}
