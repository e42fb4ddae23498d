package com.netease.nimlib.avchat;

import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatControlEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatOnlineAckEvent;

import java.util.Map;

/**
 * One observe method per AV chat notification kind; each takes the observer plus a boolean flag
 * passed through to the implementing service.
 */
@com.netease.nimlib.annotation.ServiceInterface
public interface AVChatObserver {
    void observeCalleeAckNotification(Observer<AVChatCalleeAckEvent> observer, boolean z);

    void observeControlNotification(Observer<AVChatControlEvent> observer, boolean z);

    void observeHangUpNotification(Observer<AVChatCommonEvent> observer, boolean z);

    void observeOnlineAckNotification(Observer<AVChatOnlineAckEvent> observer, boolean z);

    /**
     * Events carry a map from account to uid, the shape that AVChatManagerImpl.UidMappingObserver consumes.
     */
    void observeUserAccountUidMappingNotification(Observer<Map<String, Long>> observer, boolean z);
}
