/*
 * Shadows Bitmap in tests so copyPixelsFromBuffer also fills RGB_565 bitmaps. Each 16-bit pixel is
 * read in native byte order and widened to an opaque ARGB int before setPixels; other configs go
 * to the parent unchanged.
 */
package com.netease.nrtc.video;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Robolectric's legacy bitmaps copy only 4-byte pixels from a buffer; Android also copies RGB_565. */
@Implements(Bitmap.class)
public class Rgb565Bitmap extends ShadowLegacyBitmap {

    @Implementation
    @Override
    protected void copyPixelsFromBuffer(Buffer src) {
        if (getConfig() != Bitmap.Config.RGB_565) {
            super.copyPixelsFromBuffer(src);
            return;
        }
        ByteBuffer bytes = ((ByteBuffer) src).order(ByteOrder.nativeOrder());
        int w = getWidth();
        int h = getHeight();
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            // getShort moves two bytes per pixel, so the buffer needs at least 2*w*h bytes left
            // from its position.
            int v = bytes.getShort() & 0xffff;
            // Each 5- or 6-bit field is scaled to 0..255: 0xFFFF gives opaque white, and a red
            // field of 16 gives 16*255/31 = 131.
            pixels[i] = 0xff000000 | ((v >> 11) * 255 / 31) << 16 | (((v >> 5) & 63) * 255 / 63) << 8 | (v & 31) * 255 / 31;
        }
        setPixels(pixels, 0, w, 0, 0, w, h);
    }
}
