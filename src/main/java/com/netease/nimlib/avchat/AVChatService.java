/*
 * Declares the AV chat signalling calls: placing, accepting, rejecting and hanging up calls,
 * creating or joining named channels, sending control commands, querying account-uid mappings and
 * uploading net detect reports. Methods that return futures report their outcome asynchronously.
 */
package com.netease.nimlib.avchat;

import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;

import java.util.List;

public interface AVChatService {
    InvocationFuture<Void> accept(AVChatDataImpl data, String extra);

    AbortableFuture<AVChatDataImpl> call(String account, AVChatType type, AVChatNotifyOption option, String extra);

    InvocationFuture<AVChatChannelInfoImpl> createChannelByName(String channelName, boolean recorded, String extra);

    InvocationFuture<Void> hangUp(long chatId);

    AbortableFuture<AVChatDataImpl> joinChannelByName(String channelName, boolean recorded, String extra);

    void queryUserAccountUidMapping(String channelName, List<Long> uids);

    InvocationFuture<Void> reject(AVChatDataImpl data, String extra);

    InvocationFuture<Void> sendControlCommand(long chatId, byte command);

    /**
     * The result's uid list is checked with KeepCallingResult.hasUids.
     */
    InvocationFuture<KeepCallingResult> sendKeepCallingNotifyToIOS(AVChatDataImpl data);

    void uploadNetDetectResult(String report);
}
