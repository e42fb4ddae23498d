/*
 * Links saved AV chat records to the message layer. Each record is saved, copied into an IM
 * message whose uuid is the channel id as a string, and announced to observers. Two static fields
 * are shared by all calls: messageReady holds the result of the last new-message acceptance, and
 * notifiedChannelIds lists the channels already announced. markMissedRecordRead handles a missed
 * call apart from this, turning it into either a read ack or an unread count bump.
 */
package com.netease.nimlib.avchat;

import com.netease.nimlib.ChatState;
import com.netease.nimlib.SdkContext;
import com.netease.nimlib.log.sdk.wrapper.NimLog;
import com.netease.nimlib.message.IMMessageImpl;
import com.netease.nimlib.message.MessageBuilder;
import com.netease.nimlib.message.MessageDao;
import com.netease.nimlib.message.MessageHelper;
import com.netease.nimlib.message.ReadAckHelper;
import com.netease.nimlib.message.RecentContactImpl;
import com.netease.nimlib.notify.ObserverNotifier;
import com.netease.nimlib.sdk.avchat.constant.AVChatRecordState;

import java.util.ArrayList;

public final class AVChatHelper {
    /**
     * This is set only when a newly built message goes through acceptMessages. An existing message
     * is updated and announced only while it is still true.
     */
    private static boolean messageReady = false;
    private static ArrayList<Long> notifiedChannelIds = new ArrayList<>();

    public static void markMissedRecordRead(AVChatRecord record) {
        if (record == null) {
            return;
        }
        IMMessageImpl msg = MessageDao.queryMessageByUuid(String.valueOf(record.getChannelId()));
        // Only missed calls that have a stored message are handled; any other state leaves the
        // read status untouched.
        if (msg != null && record.getState() == AVChatRecordState.Missed) {
            String sessionId = msg.getSessionId();
            // If the user is in this session right now, the call counts as read at once. A read
            // ack is sent only when the sessionReadAck option is on.
            if (sessionId.equals(ChatState.getChattingAccount())) {
                long time = msg.getTime();
                if (SdkContext.getOptions().sessionReadAck) {
                    ReadAckHelper.updateReadTime(msg.getSessionId(), msg.getSessionType(), time);
                    ReadAckHelper.sendReadAck(msg.getSessionId(), msg.getSessionType(), time);
                    return;
                }
                return;
            }
            // Otherwise the recent contact is refreshed with an unread increment of 1 or 0, as
            // shouldCountUnread decides.
            ObserverNotifier.notifyRecentContact(
                    MessageHelper.updateRecentContact(msg, MessageHelper.shouldCountUnread(msg, true) ? 1 : 0));
        }
    }

    public static void notifyRecordReceived(AVChatRecord record, boolean isNotified) {
        IMMessageImpl msg;
        // The record is saved before any check, so it is stored even when no message comes of it.
        AVChatRecordDb.saveRecord(record);
        if (!record.needsMessage()) {
            return;
        }
        msg = MessageDao.queryMessageByUuid(String.valueOf(record.getChannelId()));
        ArrayList<IMMessageImpl> imMessages = new ArrayList<>(1);
        if (msg == null) {
            msg = MessageBuilder.buildMessage(record.getMessageContent());
            if (msg == null) {
                NimLog.error("AVChatHelper", "Record to message is null. [" + record.toJson(false) + "]");
                return;
            }
            imMessages.add(msg);
            messageReady = MessageHelper.acceptMessages(imMessages);
            if (!messageReady) {
                return;
            }
            MessageDao.saveMessage(msg);
        } else if (!messageReady) {
            return;
        } else {
            imMessages.add(msg);
            // The content is cleared and the record becomes the attachment, so the stored message
            // shows the record's latest state.
            msg.setContent(null);
            msg.setAttachment(record);
            MessageDao.updateMessage(msg, null);
        }
        if (!messageReady) {
            return;
        }
        RecentContactImpl notification = MessageHelper.buildRecentContact(msg);
        // Example: the first notified record for channel 7 passes markNotified and is announced. A
        // later record for channel 7 finds that id in the list and is saved without notice.
        if (isNotified && !markNotified(record.getChannelId())) {
            notifiedChannelIds.add(Long.valueOf(record.getChannelId()));
            ObserverNotifier.notifyRecentContact(notification);
            ObserverNotifier.notifyReceivedMessages(imMessages);
            NimLog.info("AVChatHelper", "notifyReceiveAVMessage , record id = " + record.getChannelId() + " ,status =  " + record.getState() + " , ext = " + record.getExtendMessage());
        }
    }

    /**
     * Scans the list in order. On a miss it adds the id, so the first call for a channel returns
     * false and later calls return true.
     */
    private static boolean markNotified(long channelId) {
        for (Long id : notifiedChannelIds) {
            if (id.longValue() == channelId) {
                return true;
            }
        }
        notifiedChannelIds.add(Long.valueOf(channelId));
        return false;
    }

    public static void notifyRecordChanged(AVChatRecord record) {
        IMMessageImpl message = MessageDao.queryMessageByUuid(String.valueOf(record.getChannelId()));
        if (message != null && !markNotified(record.getChannelId())) {
            ObserverNotifier.notifyRecentContact(
                    MessageDao.queryRecentContact(message.getSessionId(), message.getSessionType()));
            ArrayList<IMMessageImpl> imMessages = new ArrayList<>(1);
            imMessages.add(message);
            ObserverNotifier.notifyReceivedMessages(imMessages);
            NimLog.info("AVChatHelper", "notifyReceiveAVMessage , record id = " + record.getChannelId() + " , " + record.getState());
        }
    }
}
