/*
 * Turns raw snapshot pixel data into a JPEG file and reports the outcome for one uid.
 * onSnapshotData is the entry point. On success it calls saveSnapshot, which builds a unique path
 * in the app's external snapshot directory, loads the buffer into an RGB_565 bitmap, compresses it
 * at quality 100 and writes it out. The callback then receives the path, or false and null when
 * the capture, the path or the write failed.
 */
package com.netease.nrtc.video;

import android.content.Context;
import android.graphics.Bitmap;

import com.netease.nrtc.base.PermissionUtils;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.Trace;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class VideoSnapshooter implements ISnapshooter {

    /**
     * Static so every instance shares one counter, and two snapshots in the same second still get
     * different names.
     */
    private static AtomicInteger fileIndex = new AtomicInteger(0);

    public interface SnapshotCallback {

        void onSnapshotSaved(long uid, boolean success, String path);
    }

    private Context context;
    private long uid;
    private SnapshotCallback callback;

    public VideoSnapshooter(Context context, long uid, SnapshotCallback callback) {
        this.context = context;
        this.uid = uid;
        this.callback = callback;
    }

    private String createSnapshotPath(Context context) {

        // Returns no path without storage permission or when the external snapshot directory is
        // unavailable.
        if (!PermissionUtils.hasStoragePermission(context) || context.getExternalFilesDir("snapshot") == null) {
            return null;
        }

        File file = context.getExternalFilesDir("snapshot");
        String filePath = file != null ? file.getAbsolutePath() : null;
        if (!StringUtils.isNotEmpty(filePath)) {
            return null;
        } else {
            // The name is snapshot_, a local timestamp at one-second resolution, an underscore,
            // the counter value and .jpeg.
            String localPath = filePath + "/snapshot_" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault()).format
                    (new Date()) + "_" + fileIndex.getAndIncrement() + ".jpeg";
            file = new File(localPath);
            // Removes any existing file with that name so the new snapshot replaces it.
            if (file.exists()) {
                file.delete();
            }

            return file.getAbsolutePath();
        }
    }

    public String saveSnapshot(Context context, ByteBuffer data, int width, int height) {
        String path = createSnapshotPath(context);
        if (StringUtils.isEmpty(path)) {
            Trace.error("Snapshooter", uid, "snapshot path is null");
            return null;
        }
        // RGB_565 uses 2 bytes per pixel, so the buffer must hold at least width*height*2 bytes;
        // 640x480 needs 614,400.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        // Rewinds so copying starts at position 0, whatever position the producer left.
        data.rewind();
        bitmap.copyPixelsFromBuffer(data);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Compresses into memory first, so the file is opened only once the JPEG bytes exist.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        BufferedOutputStream fileOutputStream = null;

        try {
            fileOutputStream = new BufferedOutputStream(new FileOutputStream(path));
            fileOutputStream.write(byteArrayOutputStream.toByteArray());
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                byteArrayOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Recycled on every path, including write failures, because finally runs after the
            // return in catch.
            bitmap.recycle();
        }
        return path;
    }

    @Override
    public void onSnapshotData(boolean success, ByteBuffer byteBuffer, int width, int height) {
        String path = null;
        if (success) {
            path = saveSnapshot(context, byteBuffer, width, height);
        }

        if (callback != null) {
            // A failed capture, an empty path or a failed write all report false with a null path.
            if (!StringUtils.isNotEmpty(path)) {
                callback.onSnapshotSaved(uid, false, null);
            } else {
                callback.onSnapshotSaved(uid, true, path);
            }
        }
    }
}
