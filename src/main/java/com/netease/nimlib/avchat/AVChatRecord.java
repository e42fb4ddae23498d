/*
 * Converts a finished call's record between the server's JSON and a message. fromJson reads the
 * server form, toJson writes the same keys back, and getMessageContent wraps that JSON as the
 * attach field of a message that MessageBuilder turns into an IMMessageImpl. recordId is not part
 * of the JSON; setRecordId sets it separately.
 */
package com.netease.nimlib.avchat;

import com.netease.nimlib.SdkContext;
import com.netease.nimlib.sdk.avchat.constant.AVChatRecordState;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The record of one finished one-to-one call, as the server sends it. It is kept in the avchat
 * table and shown as a message whose uuid is the channel id.
 */
public final class AVChatRecord {
    private long recordId;
    private long channelId;
    private String peer;
    private boolean outgoing;
    private AVChatType type;
    private AVChatRecordState state;
    private long time;
    private long duration;
    private String extendMessage;

    public static AVChatRecord fromJson(String json) {
        try {
            JSONObject o = new JSONObject(json);
            AVChatRecord r = new AVChatRecord();
            // channelId is the only required key: getLong throws when it is missing or not a
            // number, and fromJson then returns null. Every other key falls back to a default (0,
            // false or null), so a missing type or state becomes the value for 0.
            r.channelId = o.getLong("channelId");
            r.peer = o.optString("peer", null);
            r.outgoing = o.optBoolean("outgoing");
            r.type = AVChatType.typeOfValue(o.optInt("type"));
            r.state = AVChatRecordState.stateOfValue(o.optInt("state"));
            r.time = o.optLong("time");
            r.duration = o.optLong("duration");
            r.extendMessage = o.optString("ext", null);
            return r;
        } catch (JSONException e) {
            return null;
        }
    }

    public String toJson(boolean send) {
        try {
            JSONObject o = new JSONObject();
            o.put("channelId", channelId);
            o.put("peer", peer);
            o.put("outgoing", outgoing);
            o.put("type", type.getValue());
            o.put("state", state.getValue());
            o.put("time", time);
            o.put("duration", duration);
            // putOpt leaves ext out when it is null, and put removes a null peer, so fromJson
            // reads both back as null.
            o.putOpt("ext", extendMessage);
            return o.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /** A record with a peer is shown in that peer's session. */
    public boolean needsMessage() {
        // MessageBuilder rejects an empty sessionId, so a record without a peer could not become a
        // message anyway.
        return peer != null && !peer.isEmpty();
    }

    /** The input of MessageBuilder.buildMessage: the record as a message of the peer's session. */
    public JSONObject getMessageContent() {
        try {
            JSONObject o = new JSONObject();
            // The channel id becomes the message uuid, so channel 12345 gives uuid "12345".
            // Because msghistory is keyed by uuid, saving the same call again replaces its row.
            o.put("uuid", String.valueOf(channelId));
            o.put("sessionId", peer);
            // Session type 0 is the one-to-one session.
            o.put("sessionType", 0);
            // An outgoing call is shown as sent by the signed-in account, and an incoming one as
            // sent by the peer.
            o.put("from", outgoing ? SdkContext.getAccount() : peer);
            o.put("time", time);
            // The attach text is parsed back into an AVChatRecord by MessageBuilder.buildMessage.
            o.put("attach", toJson(false));
            return o;
        } catch (JSONException e) {
            return null;
        }
    }

    public long getRecordId() {
        return recordId;
    }

    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    public long getChannelId() {
        return channelId;
    }

    public AVChatRecordState getState() {
        return state;
    }

    public boolean isOutgoing() {
        return outgoing;
    }

    public String getExtendMessage() {
        return extendMessage;
    }
}
