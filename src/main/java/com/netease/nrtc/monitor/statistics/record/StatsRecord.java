/*
 * Turns sets of net, audio and video statistics into a Parcel byte stream and back into JSON.
 * serialize writes a record count, then per record three length-prefixed blocks in net, audio,
 * video order, a length of 0 marking a disabled kind. parseBuffer reads them back, enabling each
 * non-empty kind on a record from the provider and having StatsSerializer write its bytes into a
 * per-kind JSON object, which is then appended under "net", "audio" or "video".
 */
package com.netease.nrtc.monitor.statistics.record;

import android.os.Parcel;
import android.util.LongSparseArray;

import com.netease.nrtc.monitor.statistics.record.model.AudioStats;
import com.netease.nrtc.monitor.statistics.record.model.NetStats;
import com.netease.nrtc.monitor.statistics.record.model.VideoStats;

import java.nio.ByteBuffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatsRecord {

    public long timeMillis;

    public long byteCount;
    public long packetCount;

    /**
     * These flags decide whether writeRecord emits a block for a kind; the private getters return
     * null for a disabled kind.
     */
    private boolean netEnabled;
    private boolean videoEnabled;
    private boolean audioEnabled;

    /**
     * The public stats getters read these holders directly, regardless of the enabled flags.
     */
    private NetSerializer netHolder = new NetSerializer();
    private VideoSerializer videoHolder = new VideoSerializer();
    private AudioSerializer audioHolder = new AudioSerializer();

    public void enableNet() {
        netEnabled = true;
    }

    public void enableAudio() {
        audioEnabled = true;
    }

    public void setVideoEnabled(boolean enabled) {
        videoEnabled = enabled;
    }

    private NetSerializer getNet() {
        return netEnabled ? netHolder : null;
    }

    private AudioSerializer getAudio() {
        return audioEnabled ? audioHolder : null;
    }

    private VideoSerializer getVideo() {
        return videoEnabled ? videoHolder : null;
    }

    public NetStats getNetStats() {
        return netHolder.getStats();
    }

    public VideoStats getVideoStats() {
        return videoHolder.getStats();
    }

    public AudioStats getAudioStats() {
        return audioHolder.getStats();
    }

    /**
     * Clears all three flags, so a reused record writes nothing until kinds are enabled again, and
     * calls reset on each holder.
     */
    public void reset() {
        netEnabled = false;
        videoEnabled = false;
        audioEnabled = false;
        if (netHolder != null) netHolder.reset();
        if (audioHolder != null) audioHolder.reset();
        if (videoHolder != null) videoHolder.reset();
    }

    private static class AudioSerializer extends StatsSerializer<AudioStats> {

        @Override
        protected Class<AudioStats> getValueClass() {
            return AudioStats.class;
        }
    }

    private static class NetSerializer extends StatsSerializer<NetStats> {

        @Override
        protected Class<NetStats> getValueClass() {
            return NetStats.class;
        }
    }

    private static class VideoSerializer extends StatsSerializer<VideoStats> {

        @Override
        protected Class<VideoStats> getValueClass() {
            return VideoStats.class;
        }
    }

    /**
     * A block is an int size followed by writeByteArray, which stores the length again;
     * parseRecord reads that second length through createByteArray. For 12 net bytes the block is
     * 12, then 12 and the bytes.
     */
    private static void writeSerialized(Parcel dest, StatsSerializer serializer) {
        if (serializer == null) {
            dest.writeInt(0);
        } else {
            byte[] bytes = StatsSerializer.toBytes(serializer.items.values());
            dest.writeInt(bytes.length);
            dest.writeByteArray(bytes);
        }
    }

    /**
     * This net, audio, video order must match the read order in parseRecord, or blocks would be
     * decoded as the wrong kind.
     */
    private static void writeRecord(Parcel dest, StatsRecord value) {
        writeSerialized(dest, value.getNet());
        writeSerialized(dest, value.getAudio());
        writeSerialized(dest, value.getVideo());
    }

    private static void parseRecord(RecordProvider provider, Parcel source, JSONObject jsonNet, JSONObject jsonAudio, JSONObject jsonVideo) throws JSONException {
        StatsRecord record = provider.getRecord();
        // Clears any flags and values the provided record still holds before this record's blocks
        // are read.
        record.reset();

        int bytesSize = source.readInt();
        // A size of 0 marks a disabled kind with no byte array following, so nothing more is read
        // for it.
        if (bytesSize != 0) {
            // Enabling first makes getNet return the holder rather than null, so the bytes can be
            // written as JSON.
            record.enableNet();
            byte[] bytes = source.createByteArray();
            if (record.getNet() != null) {
                StatsSerializer.writeJson(jsonNet, record.getNet().items.values(), bytes, 0, bytes.length);
            }
        }

        bytesSize = source.readInt();
        if (bytesSize != 0) {
            record.enableAudio();
            byte[] bytes = source.createByteArray();
            if (record.getAudio() != null) {
                StatsSerializer.writeJson(jsonAudio, record.getAudio().items.values(), bytes, 0, bytes.length);
            }
        }

        bytesSize = source.readInt();
        if (bytesSize != 0) {
            record.setVideoEnabled(true);
            byte[] bytes = source.createByteArray();
            VideoSerializer serializer = record.getVideo();
            if (serializer != null) {
                StatsSerializer.writeJson(jsonVideo, serializer.items.values(), bytes, 0, bytes.length);
            }
        }
    }

    public static void parseBuffer(JSONObject json, RecordProvider provider, ByteBuffer buffer, int videoCount) throws JSONException {
        // These three objects are shared by every record in the buffer, so all records write into
        // the same per-kind object.
        JSONObject jsonVideo = new JSONObject();
        JSONObject jsonAudio = new JSONObject();
        JSONObject jsonNet = new JSONObject();

        Parcel parcel = Parcel.obtain();
        // buffer.array() needs a buffer backed by an accessible array; a direct or read-only
        // buffer throws here.
        parcel.unmarshall(buffer.array(), buffer.arrayOffset(), buffer.remaining());
        parcel.setDataPosition(0);

        int recordCount = parcel.readInt();

        for (int i = 0; i < recordCount; i++) {
            parseRecord(provider, parcel, jsonNet, jsonAudio, jsonVideo);
        }

        parcel.recycle();

        // 网络数据仅在videoCount大于0时添加
        if (videoCount > 0) {
            appendToArray("net", json, jsonNet);
        }
        // Audio and video are added whenever their objects are non-empty, whatever videoCount is.
        appendToArray("audio", json, jsonAudio);
        appendToArray("video", json, jsonVideo);
    }

    /**
     * Values are taken by index, which for LongSparseArray is ascending key order, and each goes
     * through writeRecord; the resulting bytes are the format parseBuffer reads.
     */
    public static byte[] serialize(LongSparseArray<StatsRecord> records) {
        final int recordCount = records.size();
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(recordCount);
        for (int i = 0; i < recordCount; i++) {
            StatsRecord record = records.valueAt(i);
            writeRecord(parcel, record);
        }
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }

    /**
     * An empty object adds nothing; otherwise the array under name is created on first use and
     * each call appends one object, so two parseBuffer calls on the same json can give "audio" two
     * entries.
     */
    private static void appendToArray(String name, JSONObject dest, JSONObject array) throws JSONException {
        if (array.length() > 0) {
            JSONArray jsonArray = dest.optJSONArray(name);
            if (jsonArray == null) {
                jsonArray = new JSONArray();
                dest.put(name, jsonArray);
            }
            jsonArray.put(array);
        }
    }
}
