// Stand-in for the GPU texture editor: no GL; each call hands out a new texture of the size its operation gives.
package com.netease.vcloud.video.effect.vcloud.texture;

import android.graphics.Bitmap;

import com.netease.vcloud.video.effect.VideoEffect;

public class TextureEditor {
    private int nextId = 1;

    private VideoEffect.TextureData make(int width, int height) {
        VideoEffect.TextureData data = new VideoEffect.TextureData();
        data.textureId = nextId++;
        data.frameBuffer = nextId++;
        data.width = width;
        data.height = height;
        return data;
    }

    public VideoEffect.TextureData rotateTexture(int target, int textureId, int width, int height, int rotation) {
        return rotation == 90 || rotation == 270 ? make(height, width) : make(width, height);
    }

    public VideoEffect.TextureData scaleTexture(int target, int textureId, int width, int height, int dstWidth, int dstHeight, int mode) {
        return make(dstWidth, dstHeight);
    }

    public VideoEffect.TextureData mirrorTexture(int target, int textureId, int width, int height) {
        return make(width, height);
    }

    public VideoEffect.TextureData drawBitmap(int target, int textureId, int width, int height, Bitmap bitmap, int x, int y) {
        return make(width, height);
    }

    public byte[] readPixels(int frameBuffer, int width, int height, VideoEffect.DataFormat format) {
        // Returns a zero-filled buffer of the right length, 4 bytes per pixel for RGBA and 1.5
        // otherwise (640x480 gives 1228800 or 460800), where the GPU editor reads real pixels from
        // the frame buffer.
        return new byte[format == VideoEffect.DataFormat.RGBA ? width * height * 4 : width * height * 3 / 2];
    }

    public void release() {
    }
}
