/*
 * Holds the data of one audio/video call. The constructors fill the channel id, account, type and
 * time tag, and the setters fill every other field later. Callers read the values through the
 * AVChatData interface and the extra getters. Setters store the references they are given, so
 * lists and maps stay shared with the caller. getExtra and getPushSound work out their values from
 * the notify option, and getExtra uses an explicitly set extra message first.
 */
package com.netease.nimlib.avchat;

import android.text.TextUtils;

import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;

import java.util.List;
import java.util.Map;

public final class AVChatDataImpl implements AVChatData {
    private String account;
    private long chatId;
    private String channelName;
    private AVChatNotifyOption notifyOption;
    private String sessionName;
    private AVChatType chatType;
    private long timeTag;
    private String notifyText;
    private boolean recorded;
    private long peerUid;
    /**
     * Maps each account to its uid. This is the caller's own map object, so later changes by the
     * caller show up here too.
     */
    private Map<String, Long> userAccountUidMap;
    private List<String> userList;
    private String extraMessage;
    private boolean multiSession;


    public List<String> getUserList() {
        return userList;
    }

    public void setChatId(long chatId) {
        this.chatId = chatId;
    }

    public void setChatType(AVChatType chatType) {
        this.chatType = chatType;
    }

    public void setNotifyOption(AVChatNotifyOption option) {
        notifyOption = option;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setUserList(List<String> userList) {
        this.userList = userList;
    }

    public void setUserAccountUidMap(Map<String, Long> userAccountUidMap) {
        this.userAccountUidMap = userAccountUidMap;
    }

    public void setRecorded(boolean recorded) {
        this.recorded = recorded;
    }

    public long getPeerUid() {
        return this.peerUid;
    }

    public void setTimeTag(long timeTag) {
        this.timeTag = timeTag;
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    public void setMultiSession(boolean isMultiSession) {
        this.multiSession = isMultiSession;
    }

    public String getSessionName() {
        return sessionName;
    }

    public void setPeerUid(long peerUid) {
        this.peerUid = peerUid;
    }

    public void setNotifyText(String notifyText) {
        this.notifyText = notifyText;
    }

    public Map<String, Long> getUserAccountUidMap() {
        return this.userAccountUidMap;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getNotifyText() {
        return notifyText;
    }

    public void setExtraMessage(String extra) {
        this.extraMessage = extra;
    }

    public String getChannelName() {
        return channelName;
    }

    public boolean isRecorded() {
        return this.recorded;
    }

    @Override
    public String getAccount() {
        return this.account;
    }

    @Override
    public long getChatId() {
        return this.chatId;
    }

    @Override
    public AVChatType getChatType() {
        return this.chatType;
    }

    @Override
    public String getExtra() {
        // Example: extraMessage "abc" returns "abc". A null or "" extraMessage with a notify
        // option set returns notifyOption.extendMessage. With no notify option it returns null.
        if (!TextUtils.isEmpty(extraMessage)) {
            return extraMessage;
        }
        if (notifyOption == null) {
            return null;
        }
        return notifyOption.extendMessage;
    }

    @Override
    public String getPushSound() {
        // With no notify option there is no push sound to report, so the result is null.
        if (notifyOption == null) {
            return null;
        }
        return notifyOption.pushSound;
    }

    @Override
    public long getTimeTag() {
        return timeTag;
    }

    public boolean isMultiSession() {
        return multiSession;
    }

    @Override
    public String toString() {
        // Only the account, type, channel id, time tag and peer uid appear here; the user lists,
        // uid map and notify text are left out.
        return "AVChatData{" +
                "account='" + this.account + '\'' +
                ", callType=" + this.chatType +
                ", channelId=" + this.chatId +
                ", timeTag=" + this.timeTag +
                ", peerUid=" + this.peerUid +
                '}';
    }

    public AVChatDataImpl() {
        // Builds empty call data: channel id 0, no account, type UNKNOWN, and a time tag taken
        // from the current clock by the next constructor.
        this(0L, null, AVChatType.UNKNOWN);
    }

    public AVChatDataImpl(long channelId, String account, AVChatType type) {
        this(channelId, account, type, System.currentTimeMillis());
    }

    /**
     * Every constructor ends here. recorded and multiSession are set to false explicitly, which is
     * also their default.
     */
    public AVChatDataImpl(long channelId, String account, AVChatType type, long timeTag) {
        this.chatId = channelId;
        this.account = account;
        this.chatType = type;
        this.timeTag = timeTag;
        this.recorded = false;
        this.multiSession = false;
    }
}
