/*
 * Bridges a Java IVideoRender to native code. The constructor gets a native handle that wraps the
 * renderer, and native code calls the two static factories to turn its frames (I420 planes or an
 * OES texture) into VideoFrame objects. Each buffer carries a release callback that frees its
 * native frame, so the native memory stays alive until that buffer is released. release frees the
 * wrapper once and then zeroes the handle.
 */
package com.netease.nrtc.video.render;

import com.netease.nrtc.base.annotation.CalledByNative;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.frame.I420FrameBuffer;
import com.netease.nrtc.video.frame.TextureFrameBuffer;

import java.nio.ByteBuffer;

@CalledByNative
public class NativeVideoRenderer {
    public long handle;

    public NativeVideoRenderer(IVideoRender videoRender) {
        this.handle = nativeWrapVideoRenderer(videoRender);
    }

    private static native void freeWrappedVideoRenderer(long nativeRenderer);

    private static native long nativeWrapVideoRenderer(IVideoRender videoRender);

    private static native void releaseNativeFrame(long nativeFrame);

    /**
     * A zero value means no native frame is attached, so nothing is freed.
     */
    static void releaseNativeFrameIfSet(long nativeFrame) {
        if (nativeFrame != 0) {
            releaseNativeFrame(nativeFrame);
        }
    }

    @CalledByNative
    private static VideoFrame toI420Frame(int width, int height, int rotation, int[] strides, ByteBuffer[] planes, long nativeFrame) {
        // The planes are wrapped rather than copied, which is why the native frame can only be
        // freed once the buffer's release callback runs.
        I420FrameBuffer buffer = I420FrameBuffer.wrap(width, height, planes[0], strides[0], planes[1], strides[1], planes[2], strides[2], () -> releaseNativeFrameIfSet(nativeFrame));
        return new VideoFrame(buffer, rotation, 0);
    }

    @CalledByNative
    private static VideoFrame toTextureFrame(int width, int height, int rotation, int textureId, float[] transformMatrix, long nativeFrame) {
        // The 4x4 column-major GL transform is turned into a 3x3 Android Matrix before it is
        // wrapped.
        TextureFrameBuffer textureFrameBuffer = new TextureFrameBuffer(width, height, VideoFrame.TextureBuffer.Type.OES, textureId, RenderCommon.toAndroidMatrix(transformMatrix), null, () -> releaseNativeFrameIfSet(nativeFrame));
        return new VideoFrame(textureFrameBuffer, rotation, 0);
    }

    public void release() {
        // Zeroing the handle after freeing it means that calling release a second time does
        // nothing.
        if (this.handle != 0) {
            freeWrappedVideoRenderer(this.handle);
            this.handle = 0;
        }
    }
}
