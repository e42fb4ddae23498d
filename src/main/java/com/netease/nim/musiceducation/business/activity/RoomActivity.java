/*
 * Room screen. It decides from the teacher account whether the current user is the teacher,
 * registers for call-state and custom-notification events, then enables RTC and joins the audio
 * room. Observer events keep the member list and the network text up to date. A student leaves
 * when the teacher leaves, and a received command also closes the screen. Every exit goes through
 * leaveRoom, which tears down only once and unregisters what onCreate registered.
 */
package com.netease.nim.musiceducation.business.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.netease.nim.musiceducation.R;
import com.netease.nim.musiceducation.app.AppCache;
import com.netease.nim.musiceducation.business.AVChatStateObserverLight;
import com.netease.nim.musiceducation.business.constant.NetStateType;
import com.netease.nim.musiceducation.business.constant.UserType;
import com.netease.nim.musiceducation.business.helper.CommandHelper;
import com.netease.nim.musiceducation.common.ui.ToolBarOptions;
import com.netease.nim.musiceducation.common.ui.UI;
import com.netease.nim.musiceducation.dialog.SelectMusicQualityDialog;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.avchat.AVChatCallback;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatAudioFrame;
import com.netease.nimlib.sdk.avchat.model.AVChatNetworkStats;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nrtc.sdk.NRtcConstants;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 上课房间：按所选音质加入音频房间，显示连接、成员和网络状态
 */
public class RoomActivity extends UI {
    private static final String EXTRA_TEACHER_ACCOUNT = "teacherAccount";
    private static final String EXTRA_ROOM_ID = "roomId";
    private static final String EXTRA_QUALITY = "quality";

    private String teacherAccount;
    private String roomId;
    private int userType;
    /**
     * Set by the first leaveRoom call, so later calls from a back press, onDestroy or the
     * observers do nothing.
     */
    private boolean left;
    /**
     * Keeps insertion order and drops duplicates, so the list shows members in join order. For
     * example, the user's own account is added twice but shown once.
     */
    private final Set<String> members = new LinkedHashSet<>();

    private TextView connectionText;
    private TextView netText;
    private TextView membersText;

    /**
     * Packs the extras that onCreate reads; quality is one of SelectMusicQualityDialog's
     * constants.
     */
    public static void startActivity(Context context, String teacherAccount, String roomId, int quality) {
        Intent intent = new Intent(context, RoomActivity.class);
        intent.putExtra(EXTRA_TEACHER_ACCOUNT, teacherAccount);
        intent.putExtra(EXTRA_ROOM_ID, roomId);
        intent.putExtra(EXTRA_QUALITY, quality);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room);
        teacherAccount = getIntent().getStringExtra(EXTRA_TEACHER_ACCOUNT);
        roomId = getIntent().getStringExtra(EXTRA_ROOM_ID);
        // With no quality extra, the room is joined at normal quality.
        int quality = getIntent().getIntExtra(EXTRA_QUALITY, SelectMusicQualityDialog.NORMAL_QUALITY);
        // The user counts as the teacher only when their cached account equals the room's teacher
        // account.
        userType = TextUtils.equals(teacherAccount, AppCache.getAccount()) ? UserType.TEACHER : UserType.STUDENT;

        ToolBarOptions options = new ToolBarOptions();
        options.titleString = getString(R.string.start_class);
        options.isNeedNavigate = true;
        options.navigateId = R.mipmap.ic_white_back;
        setToolBar(R.id.toolbar, options);

        ((TextView) findViewById(R.id.tv_room_info)).setText("房间: " + roomId + "\n老师: " + teacherAccount
                + "\n身份: " + (userType == UserType.TEACHER ? "老师" : "学生"));
        connectionText = (TextView) findViewById(R.id.tv_connection_state);
        netText = (TextView) findViewById(R.id.tv_net_state);
        membersText = (TextView) findViewById(R.id.tv_members);

        // The observers are registered before joining, so no event caused by the join is missed.
        AVChatManager.getInstance().observeAVChatState(stateObserver, true);
        NIMClient.getService(MsgServiceObserve.class).observeCustomNotification(commandObserver, true);
        joinRoom(quality);
    }

    private void joinRoom(int quality) {
        AVChatManager manager = AVChatManager.getInstance();
        // RTC is enabled before the profile is set and the room is joined; leaveRoom disables it
        // again.
        manager.enableRtc();
        // Only high music quality changes the channel profile; any other value keeps the SDK
        // default.
        if (quality == SelectMusicQualityDialog.HIGH_MUSIC_QUALITY) {
            manager.setChannelProfile(NRtcConstants.ChannelProfile.CHANNEL_PROFILE_HIGH_QUALITY_MUSIC);
        }
        connectionText.setText("正在加入房间…");
        manager.joinRoom2(roomId, AVChatType.AUDIO, new AVChatCallback<AVChatData>() {
            @Override
            public void onSuccess(AVChatData data) {
                connectionText.setText("已加入房间");
                // Whichever of this callback and onCallEstablished runs first adds the account;
                // for the other, the add changes nothing in the set.
                members.add(AppCache.getAccount());
                showMembers();
            }

            @Override
            public void onFailed(int code) {
                connectionText.setText("加入房间失败: " + code);
            }

            @Override
            public void onException(Throwable exception) {
                connectionText.setText("加入房间失败: " + exception.getMessage());
            }
        });
    }

    private final AVChatStateObserverLight stateObserver = new AVChatStateObserverLight() {
        @Override
        public void onCallEstablished() {
            connectionText.setText("已连接");
            members.add(AppCache.getAccount());
            showMembers();
        }

        @Override
        public void onUserJoined(String account) {
            members.add(account);
            showMembers();
        }

        @Override
        public void onUserLeave(String account, int event) {
            // Removing an account that is not in the set does no harm, and the list is redrawn
            // either way.
            members.remove(account);
            showMembers();
            // 老师离开时学生也离开
            if (userType == UserType.STUDENT && account.equals(teacherAccount)) {
                // leaveRoom runs before finish, so the later call from onDestroy finds left
                // already set and returns.
                leaveRoom();
                finish();
            }
        }

        @Override
        public boolean onAudioFrameFilter(AVChatAudioFrame frame) {
            return true; // the room's audio goes out as captured
        }

        @Override
        public void onNetworkQuality(String user, int quality, AVChatNetworkStats stats) {
            // quality is used as an index into NetStateType in declaration order; a value outside
            // that range leaves the text unchanged.
            if (quality >= 0 && quality < NetStateType.values().length) {
                netText.setText("网络状态: " + NetStateType.values()[quality]);
            }
        }
    };

    private final Observer<CustomNotification> commandObserver = new Observer<CustomNotification>() {
        @Override
        public void onEvent(CustomNotification notification) {
            // The helper receives this room's id with each notification. When it calls
            // onCommandReceived, the screen leaves the room and closes.
            CommandHelper.showCommand(roomId, notification, new CommandHelper.CommandCallback() {
                @Override
                public void onCommandReceived() {
                    leaveRoom();
                    finish();
                }
            });
        }
    };

    private void showMembers() {
        membersText.setText("成员: " + TextUtils.join(", ", members));
    }

    private void leaveRoom() {
        if (left) {
            return;
        }
        left = true;
        AVChatManager manager = AVChatManager.getInstance();
        // The callback is null, so the result of leaving is not waited for.
        manager.leaveRoom2(roomId, null);
        manager.disableRtc();
        // Unregistering both observers mirrors onCreate, so no callback reaches a destroyed
        // screen.
        manager.observeAVChatState(stateObserver, false);
        NIMClient.getService(MsgServiceObserve.class).observeCustomNotification(commandObserver, false);
    }

    @Override
    public void onBackPressed() {
        // The room is left before super runs, even though onDestroy will call leaveRoom again.
        leaveRoom();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Covers exits that skip onBackPressed, such as a finish triggered by an observer or the
        // system tearing the screen down.
        leaveRoom();
        super.onDestroy();
    }
}
