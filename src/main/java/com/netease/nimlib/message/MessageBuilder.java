/*
 * Builds an IMMessageImpl from the JSON that AVChatRecord.getMessageContent produces, and parses
 * the attach text back into an AVChatRecord.
 */
package com.netease.nimlib.message;

import com.netease.nimlib.avchat.AVChatRecord;

import org.json.JSONObject;

public final class MessageBuilder {

    /** A message from its content (uuid, sessionId, sessionType, from, time, attach); null without uuid or session. */
    public static IMMessageImpl buildMessage(JSONObject content) {
        // optString gives "" for a missing key, so one isEmpty test covers both an absent and an
        // empty uuid or sessionId.
        if (content == null || content.optString("uuid").isEmpty() || content.optString("sessionId").isEmpty()) {
            return null;
        }
        IMMessageImpl msg = new IMMessageImpl();
        msg.uuid = content.optString("uuid");
        msg.sessionId = content.optString("sessionId");
        msg.sessionType = content.optInt("sessionType");
        msg.fromAccount = content.optString("from", null);
        msg.time = content.optLong("time");
        String attach = content.optString("attach", null);
        // Attach text that fromJson cannot read leaves the message without an attachment instead
        // of failing the build.
        msg.attachment = attach == null ? null : AVChatRecord.fromJson(attach);
        return msg;
    }
}
