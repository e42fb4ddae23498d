/*
 * Converts camera frames in NV21, NV12, YUV420 or RGBA into a rotated, resized YUV buffer through
 * native calls, optionally makes a mirrored copy, and blends a static watermark, an animated
 * watermark and a graffiti bitmap onto both. A parallel GL path rotates, scales and mirrors
 * textures through a lazily created TextureEditor and draws the same overlays onto textures.
 * Subclasses supply the beauty and filter operations that init and unInit start and stop. init
 * must run before TOYUV420 or dealInTexture, because it allocates the two-slot result arrays those
 * methods fill and return. Overlays are set from caller threads under one lock per overlay, while
 * the per-frame methods read them with a null test before and again inside that lock.
 */
package com.netease.vcloud.video.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.opengl.GLES20;
import android.os.Build;

import com.netease.vcloud.video.effect.vcloud.texture.TextureEditor;

import java.nio.ByteBuffer;

public abstract class VideoEffect {

    private int mDynamicIndex = 0;  // 当前动态水印序列Index
    private int mDynamicFpsIndex = 0;   // 单固定动态水印图的绘制计数
    /**
     * Derived as encodeFPS / dynamicFPS with a floor of 1; for example encodeFPS 30 and dynamicFPS
     * 10 give 3, so each image stays on screen for three encoded frames.
     */
    private int mDynamicDrawCount = 0;  // 单固定动态水印图的绘制数量
    /**
     * Static watermark; addWaterMark only sets it while it is null, so replacing it needs a call
     * with a null bitmap first.
     */
    private BitmapData mWaterBitmap;
    private BitmapData[] mDynamicWaterBitmap;
    /**
     * When true, the animation index is reset to 0 once it passes the last image; when false, the
     * animation stays past the end and nothing more is drawn.
     */
    private boolean mDynamicLooped = false;
    /**
     * Set by closeDynamicWaterMark and checked only by the private per-frame path used from
     * TOYUV420.
     */
    private boolean mIsDynamicClose = false;
    private BitmapData mGraffitiBitmap;
    /**
     * Records whether filterUnInit must be called in unInit.
     */
    private boolean mUseFilter;

    /**
     * Reused output of TOYUV420; its width and height hold the rotated dimensions after each call,
     * which the size check on the next call relies on.
     */
    private YUVData mYUVData;
    private YUVData mYUVMirrorData;
    /**
     * Result of TOYUV420: slot 0 is the converted frame, slot 1 the mirror buffer, which holds an
     * earlier frame or is null when mirroring was not requested.
     */
    private YUVData[] mArrayData;
    /**
     * Result of dealInTexture; it is null before init and after unInit, which makes dealInTexture
     * return null.
     */
    private TextureData[] mTextureDataArray;
    /**
     * Reused destination for the CPU mirror in dealInTexture, reallocated only when the frame byte
     * length changes.
     */
    private byte[] mTextureMirrorBuffer;

    private final Object mGraffitiLock = new Object();
    private final Object mWaterLock = new Object();
    private final Object mDynamicWaterLock = new Object();
    /**
     * Guards mTextureEditor and the texture arrays so that unInit cannot release the editor while
     * dealInTexture is using it.
     */
    private final Object mTextureEditorLock = new Object();
    /**
     * Created on the first dealInTexture call; the texture overlay methods use it without creating
     * it, so they rely on dealInTexture having run first.
     */
    private TextureEditor mTextureEditor;

    /**
     * 数据格式
     */
    public enum DataFormat {
        /**
         * Each constant's ordinal is passed to native TOYUV as the source type, so reordering
         * these constants changes what the native side is told.
         */
        YUV420,
        NV21,
        NV12,
        RGBA
    }

    /**
     * 滤镜类型
     */
    public enum FilterType {
        none,
        brooklyn,
        calm,
        clean,
        fairytale,
        nature,
        healthy,
        pixar,
        tender,
        whiten
    }

    /**
     * Anchor for overlay placement in getBitmapXY: x and y are offsets measured inward from the
     * chosen corner, and leftTop or a null anchor leaves them unchanged.
     */
    public enum Rect{
        leftTop,
        rightTop,
        leftBottom,
        rightBottom,
        center;
    }

    /**
     * Produced by TextureEditor; frameBuffer is what readPixels reads from, and data receives the
     * YUV420 bytes read back when mirroring is requested.
     */
    public static class TextureData {
        public int textureId;
        public int width, height;
        public int frameBuffer;
        public byte[] data;
    }

    public class YUVData {
        public byte[] data;
        public int width, height;
    }

    /**
     * Keeps the overlay both as raw 4-byte-per-pixel bytes for native blending into YUV and as the
     * Bitmap itself for drawing onto GL textures.
     */
    private class BitmapData {
        public byte[] data;
        public int x, y;
        public int width, height;
        public Rect rect;
        public Bitmap bitmap;
    }

    private static native int InitAll();

    private static native int UnInitAll();

    /**
     * Writes the converted frame into dst at dstWidth by dstHeight; callers pass a DataFormat
     * ordinal as srcType and an angle already normalised by device rules.
     */
    public static native int TOYUV(byte[] src, int srcType, int srcWidth, int srcHeight, int iRotation, byte[] dst,
                                   int dstWidth, int dstHeight);

    public static native int TOARGB(byte[] src, int srcWidth, int srcHeight, int iFormat, byte[] dst);

    public static native int YUVScale(byte[] src, int srcWidth, int srcHeight, byte[] dst,
                                      int dstWidth, int dstHeight);

    public static native int YUVMirror(byte[] src, int srcWidth, int srcHeight, byte[] dst);

    /**
     * Blends addBitmap, laid out as produced by getBitmapData, into oriBitmap at x, y;
     * addBitmapToI420 treats a return of 0 as success.
     */
    public static native int AddBitmap(byte[] oriBitmap, int oriW, int oriH, byte[] addBitmap, int addW, int addH,
                                       int x, int y);

    public static native int glReadPixelsPBO(int x, int y, int width, int height, int pixelStride, int rowPadding);

    static {
        // Loads the native library when the class is first loaded, so it is present before any
        // native method can be called.
        System.loadLibrary("videoeffect");
    }

    /**
     * 初始化
     *
     * @param withFilter        是否使用美颜／滤镜
     * @param filterHasGLContext 美颜／滤镜是否已有GL上下文
     */
    public void init(Context context, boolean withFilter, boolean filterHasGLContext) {
        // Native state is set up before the subclass filter init, mirroring unInit, which tears
        // native state down first.
        InitAll();

        mUseFilter = withFilter;
        if (withFilter) {
            // Chooses which subclass initialiser runs depending on whether a GL context already
            // exists for the filter.
            if (filterHasGLContext)
                filterInit(context);
            else
                filterInitWithoutGLContext(context);
        }

        // Without these arrays TOYUV420 fails when storing its result and dealInTexture returns
        // null.
        mArrayData = new YUVData[2];
        mTextureDataArray = new TextureData[2];
    }

    private void initYUVData(int width, int height) {
        mYUVData = new YUVData();
        mYUVData.width = width;
        mYUVData.height = height;
        // Sized for NV21 at 12 bits per pixel, that is width times height times 3/2; 1280 by 720
        // gives 1,382,400 bytes, the same for either orientation.
        mYUVData.data = new byte[mYUVData.width * mYUVData.height
                * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8];
    }

    public abstract boolean filterInit(Context context);

    public abstract boolean filterInitWithoutGLContext(Context context);

    public abstract void cameraSwitchDown();

    /**
     * 获取input的纹理
     */
    public abstract int filterBitmapToTexture(Bitmap bitmap, int width, int height);

    /**
     * 对buffer执行滤镜处理
     */
    public abstract byte[] filterBufferToRGBA(DataFormat format, byte[] buffer, int width, int height);

    /**
     * 对bitmap执行滤镜处理
     */
    public abstract byte[] filterBitmapToRGBA(Bitmap bitmap, int width, int height);

    /**
     * 对textureId执行滤镜处理
     */
    public abstract byte[] filterTextureToRGBA(int textureId, int width, int height);


    /**
     * 对textureId执行滤镜处理
     */
    public abstract int filterTexture(int textureId, int width, int height);

    public abstract void filterUnInit();

    /**
     * 释放
     */
    public void unInit() {
        // The native side is torn down before the filter and Java buffers are dropped.
        UnInitAll();

        if (mUseFilter) {
            filterUnInit();
            mUseFilter = false;
        }

        // Clearing the overlays and buffers means that after a new init every buffer is
        // reallocated and no overlay is set.
        mYUVData = null;
        mYUVMirrorData = null;
        mArrayData = null;
        mWaterBitmap = null;
        mDynamicWaterBitmap = null;
        mGraffitiBitmap = null;

        // Done under the editor lock so a concurrent dealInTexture either finishes first or sees
        // the null array and returns null instead of using a released editor.
        synchronized (mTextureEditorLock) {
            mTextureDataArray = null;
            mTextureMirrorBuffer = null;
            if (null != mTextureEditor) {
                mTextureEditor.release();
                mTextureEditor = null;
            }
        }
    }

    public abstract void setFilterType(FilterType filterType);

    public abstract void setFilterLevel(float filterLevel);

    /**
     * 设置美颜等级
     */
    public abstract void setBeautyLevel(int beautyLevel);

    public abstract void setBrightness(float brightness);

    public abstract void setContrast(float contrast);

    public abstract void setHue(float hue);

    public abstract void setSharpen(float sharpen);

    public abstract void setSaturation(float saturation);

    /**
     * 转换为YUV420数据
     *
     * @param angle        图像旋转角度
     * @param dstWidth     图像宽
     * @param dstHeight    图像高
     * @param needMirror   是否需要镜像
     * @param needFilter   是否需要叠加水印／涂鸦
     */
    public YUVData[] TOYUV420(byte[] buffer, DataFormat dataFormat, int width, int height, int def_angle, int angle,
                              int dstWidth, int dstHeight, boolean needMirror, boolean needFilter) {

        // A 90 degree request is replaced by the device default def_angle, and a 270 degree
        // request becomes 90 on models whose name contains "Nexus 6".
        if (angle == 90) {
            angle = def_angle;
        } else if (angle == 270 && Build.MODEL.contains("Nexus 6")) {
            angle = 90;
        }

        if (mYUVData != null) {
            // After a rotated call the stored size is swapped, so for rotations the check compares
            // against the swapped target; with target 640 by 480 at 90 degrees the stored 480 by
            // 640 matches and no reallocation happens.
            if (angle == 90 || angle == 270) {
                if (mYUVData.width != dstHeight || mYUVData.height != dstWidth) {
                    initYUVData(dstWidth, dstHeight);
                }
            } else {
                if (mYUVData.width != dstWidth || mYUVData.height != dstHeight) {
                    initYUVData(dstWidth, dstHeight);
                }
            }
        } else {
            initYUVData(dstWidth, dstHeight);
        }
        // The unswapped target size is written back before the native call because TOYUV takes it
        // as the destination size.
        mYUVData.width = dstWidth;
        mYUVData.height = dstHeight;

        TOYUV(buffer, dataFormat.ordinal(), width, height, angle, mYUVData.data, mYUVData.width,
                mYUVData.height);

        // A 90 or 270 degree rotation swaps the output dimensions, so 640 by 480 at 90 degrees is
        // recorded as 480 by 640 for the mirror and overlay steps that follow.
        if (angle == 90 || angle == 270) {
            mYUVData.width = dstHeight;
            mYUVData.height = dstWidth;
        }

        // Mirroring must come before the overlays, because with needMirror set they also draw into
        // mYUVMirrorData and expect it sized to the current frame.
        if (needMirror) {
            yuvMirror(mYUVData.data, mYUVData.width, mYUVData.height);
        }

        // Overlays are applied in this order, so where they overlap the graffiti ends up on top of
        // both watermarks.
        if (needFilter) {
            effectWater(needMirror);
            effectDynamicWater(needMirror);
            effectGraffiti(needMirror);
        }

        // The same array and buffers are returned on every call, so callers must consume them
        // before the next frame overwrites them.
        mArrayData[0] = mYUVData;
        mArrayData[1] = mYUVMirrorData;
        return mArrayData;
    }

    private void yuvMirror(byte[] src, int width, int height) {
        // The mirror buffer is reallocated only when the frame size changes, otherwise it is
        // reused frame after frame.
        if (mYUVMirrorData == null || mYUVMirrorData.width != width || mYUVMirrorData.height != height) {
            mYUVMirrorData = new YUVData();
            mYUVMirrorData.width = width;
            mYUVMirrorData.height = height;
            mYUVMirrorData.data = new byte[mYUVMirrorData.width * mYUVMirrorData.height
                    * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8];
        }
        YUVMirror(src, width, height, mYUVMirrorData.data);
    }

    /**
     * 添加水印图片
     */
    @Deprecated
    public void addWaterMark(Bitmap bitmap, int x, int y) {
        synchronized (mWaterLock) {
            if (bitmap == null) {
                mWaterBitmap = null;
                return;
            }
            // A watermark that is already set is kept; the new bitmap is ignored until the old one
            // is cleared with null.
            if (mWaterBitmap == null) {
                mWaterBitmap = getBitmapData(bitmap, x, y);
            }
        }
    }

    /**
     * Same as the deprecated overload but also records the anchor corner used by getBitmapXY.
     */
    public void addWaterMark(Bitmap bitmap, Rect rect, int x, int y){
        synchronized (mWaterLock){
            if(bitmap == null){
                mWaterBitmap = null;
                return;
            }
            if(mWaterBitmap == null){
                mWaterBitmap = getBitmapData(bitmap, x, y);
                mWaterBitmap.rect = rect;
          }
        }
    }

    private void effectWater(boolean needMirror) {
        // The unlocked check skips taking the lock when no watermark is set; it is repeated under
        // the lock because another thread may clear it in between.
        if (mWaterBitmap == null)
            return;
        synchronized (mWaterLock) {
            if (mWaterBitmap == null)
                return;
            // The same position is reused for the mirror buffer because both buffers share the
            // rotated dimensions.
            int xy[] = getBitmapXY(mYUVData.width, mYUVData.height,
                    mWaterBitmap.width, mWaterBitmap.height, mWaterBitmap.rect, mWaterBitmap.x, mWaterBitmap.y);
            addBitmap(mYUVData.data, mYUVData.width, mYUVData.height, mWaterBitmap.data,
                    mWaterBitmap.width, mWaterBitmap.height, xy[0], xy[1]);
            if (needMirror) {
                addBitmap(mYUVMirrorData.data, mYUVMirrorData.width, mYUVMirrorData.height, mWaterBitmap.data,
                        mWaterBitmap.width, mWaterBitmap.height, xy[0], xy[1]);
            }
        }
    }

    public TextureData[] dealInTexture(int target, int srcTextureId, int oriWidth, int oriHeight,
                                       int def_angle, int rotation, int dstWidth, int dstHeight, boolean isMirror, boolean needByteBuffer) {
        synchronized (mTextureEditorLock) {
            // A null array means init has not run or unInit has run, so no texture work is
            // attempted.
            if (null == mTextureDataArray) {
                return null;
            }
            if (mTextureEditor == null)
                mTextureEditor = new TextureEditor();

            if (rotation == 90) {
                rotation = def_angle;
            } else if (rotation == 270 && Build.MODEL.contains("Nexus 6")) {
                rotation = 90;
            }

            TextureData input_data = null, out_data = null;

            // Each step returns a new texture; input_data stays null when no rotation and no
            // scaling are needed.
            if (rotation != 0) {
                input_data = mTextureEditor.rotateTexture(target, srcTextureId, oriWidth, oriHeight, rotation);
            }

            // Scaling happens only when the target differs from the source and is non-zero; for
            // rotated frames the target is swapped, so source 1280 by 720, target 640 by 360 at 90
            // degrees scales to 360 by 640.
            if ((oriWidth != dstWidth || oriHeight != dstHeight) && dstWidth != 0 && dstHeight != 0) {
                int w, h;
                if (rotation == 90 || rotation == 270) {
                    w = dstHeight;
                    h = dstWidth;
                } else {
                    w = dstWidth;
                    h = dstHeight;
                }

                // A rotated texture is a plain GL_TEXTURE_2D, while the untouched source keeps the
                // caller's target, which may differ.
                if (input_data != null) {
                    input_data = mTextureEditor.scaleTexture(GLES20.GL_TEXTURE_2D, input_data.textureId, input_data.width, input_data.height, w, h, 1);
                } else {
                    input_data = mTextureEditor.scaleTexture(target, srcTextureId, oriWidth, oriHeight, w, h, 1);
                }
            }

            // The mirrored texture is built from the latest stage, so it reflects any rotation and
            // scaling already done.
            if (needByteBuffer) {
                if (input_data != null) {
                    out_data = mTextureEditor.mirrorTexture(GLES20.GL_TEXTURE_2D, input_data.textureId, input_data.width, input_data.height);
                } else {
                    out_data = mTextureEditor.mirrorTexture(target, srcTextureId, oriWidth, oriHeight);
                }
            }

            // When an intermediate texture exists, its bytes are read back once and mirrored on
            // the CPU, avoiding a second GPU readback; otherwise the mirrored texture itself is
            // read.
            if (isMirror) {
                if (input_data != null) {
                    input_data.data = mTextureEditor.readPixels(input_data.frameBuffer, input_data.width, input_data.height, DataFormat.YUV420);
                }
                if (out_data != null) {
                    if (input_data != null) {
                        if (null == mTextureMirrorBuffer || mTextureMirrorBuffer.length != input_data.data.length) {
                            mTextureMirrorBuffer = new byte[input_data.data.length];
                        }
                        YUVMirror(input_data.data, input_data.width, input_data.height, mTextureMirrorBuffer);
                        out_data.data = mTextureMirrorBuffer;
                    } else {
                        out_data.data = mTextureEditor.readPixels(out_data.frameBuffer, out_data.width, out_data.height, DataFormat.YUV420);
                    }
                }
            }

            // Either slot may be null: slot 0 when no rotation or scaling happened, slot 1 when
            // needByteBuffer is false.
            mTextureDataArray[0] = input_data;
            mTextureDataArray[1] = out_data;

            return mTextureDataArray;
        }
    }

    public TextureData effectWater(TextureData textureData, boolean bMirror) {
        if (mWaterBitmap == null)
            return textureData;
        synchronized (mWaterLock) {
            if (mWaterBitmap == null)
                return textureData;
            int xy[] = getBitmapXY(textureData.width, textureData.height,
                    mWaterBitmap.width, mWaterBitmap.height, mWaterBitmap.rect, mWaterBitmap.x, mWaterBitmap.y);
            // drawBitmap returns a new TextureData that may be null; that result, not the input,
            // is what the caller gets back.
            textureData = mTextureEditor.drawBitmap(GLES20.GL_TEXTURE_2D, textureData.textureId, textureData.width, textureData.height, mWaterBitmap.bitmap, xy[0], xy[1]);
            if (bMirror && null != textureData) {
                textureData.data = mTextureEditor.readPixels(textureData.frameBuffer, textureData.width, textureData.height, DataFormat.YUV420);
            }
            return textureData;
        }
    }

    /**
     * Blends the static watermark into a caller-owned YUV buffer only, with no mirror copy.
     */
    public void effectWater(YUVData yuvData) {
        if (mWaterBitmap == null)
            return;
        synchronized (mWaterLock) {
            if (mWaterBitmap == null)
                return;
            int xy[] = getBitmapXY(yuvData.width, yuvData.height,
                    mWaterBitmap.width, mWaterBitmap.height, mWaterBitmap.rect, mWaterBitmap.x, mWaterBitmap.y);
            addBitmap(yuvData.data, yuvData.width, yuvData.height, mWaterBitmap.data,
                    mWaterBitmap.width, mWaterBitmap.height, xy[0], xy[1]);
        }
    }

    /**
     * 添加动态水印
     */
    @Deprecated
    public void addDynamicWaterMark(Bitmap[] bitmap, int x, int y, int dynamicFPS, int encodeFPS, boolean bLoop) {
        synchronized (mDynamicWaterLock) {
            if (bitmap == null) {
                mDynamicWaterBitmap = null;
                return;
            }
            // As with the static watermark, a running animation is kept and the new frames are
            // ignored until it is cleared with null.
            if (mDynamicWaterBitmap == null) {
                mDynamicWaterBitmap = new BitmapData[bitmap.length];
                for (int i = 0; i < bitmap.length; i++) {
                    mDynamicWaterBitmap[i] = getBitmapData(bitmap[i], x, y);
                }
                mDynamicIndex = 0;
                mDynamicFpsIndex = 0;
                // Integer division: encodeFPS 15 with dynamicFPS 20 gives 0, raised to 1 so every
                // image is drawn on at least one frame; a dynamicFPS of 0 throws
                // ArithmeticException.
                mDynamicDrawCount = encodeFPS / dynamicFPS;
                if (mDynamicDrawCount == 0)
                    mDynamicDrawCount = 1;
                mDynamicLooped = bLoop;
            }
        }
    }

    public void addDynamicWaterMark(Bitmap[] bitmaps, Rect rect, int x, int y, int dynamicFPS, int encodeFPS, boolean doLoop){
        synchronized (mDynamicWaterLock){
            if(bitmaps == null){
                mDynamicWaterBitmap = null;
                return;
            }
            if(mDynamicWaterBitmap == null){
                mDynamicWaterBitmap = new BitmapData[bitmaps.length];
                for (int i = 0; i < bitmaps.length; i++) {
                    mDynamicWaterBitmap[i] = getBitmapData(bitmaps[i], x, y);
                    mDynamicWaterBitmap[i].rect = rect;
                }
                mDynamicIndex = 0;
                mDynamicFpsIndex = 0;
                mDynamicDrawCount = encodeFPS / dynamicFPS;
                if (mDynamicDrawCount == 0)
                    mDynamicDrawCount = 1;
                mDynamicLooped = doLoop;
            }
        }
    }

    public void closeDynamicWaterMark(boolean isClose) {
        // Written without taking the dynamic watermark lock.
        mIsDynamicClose = isClose;
    }

    private void effectDynamicWater(boolean needMirror) {
        if (mDynamicWaterBitmap == null)
            return;
        synchronized (mDynamicWaterLock) {
            if (mDynamicWaterBitmap == null || mIsDynamicClose)
                return;
            // While the index is inside the sequence the current image is drawn; the frame on
            // which a looped index is reset draws nothing.
            if (mDynamicIndex < mDynamicWaterBitmap.length) {
                int xy[] = getBitmapXY(mYUVData.width, mYUVData.height,
                        mDynamicWaterBitmap[mDynamicIndex].width, mDynamicWaterBitmap[mDynamicIndex].height, mDynamicWaterBitmap[mDynamicIndex].rect, mDynamicWaterBitmap[mDynamicIndex].x,
                        mDynamicWaterBitmap[mDynamicIndex].y);
                addBitmap(mYUVData.data, mYUVData.width, mYUVData.height, mDynamicWaterBitmap[mDynamicIndex].data,
                        mDynamicWaterBitmap[mDynamicIndex].width, mDynamicWaterBitmap[mDynamicIndex].height, xy[0], xy[1]);
                if (needMirror) {
                    addBitmap(mYUVMirrorData.data, mYUVMirrorData.width, mYUVMirrorData.height, mDynamicWaterBitmap[mDynamicIndex].data,
                            mDynamicWaterBitmap[mDynamicIndex].width, mDynamicWaterBitmap[mDynamicIndex].height, xy[0], xy[1]);
                }

                // The draw counter moves the sequence on every mDynamicDrawCount frames; with a
                // count of 3, images 0, 0, 0, 1, 1, 1 are drawn on six successive frames.
                ++mDynamicFpsIndex;
                if (mDynamicFpsIndex == mDynamicDrawCount) {
                    ++mDynamicIndex;
                    mDynamicFpsIndex = 0;
                }
            } else {
                if (mDynamicLooped)
                    mDynamicIndex = 0;
            }
        }
    }

    /**
     * With bAdvance false the current image is drawn without moving the animation, so one frame
     * can be drawn into several buffers while advancing only once.
     */
    public void effectDynamicWater(YUVData yuvData, boolean bAdvance) {
        if (mDynamicWaterBitmap == null)
            return;
        synchronized (mDynamicWaterLock) {
            if (mDynamicWaterBitmap == null)
                return;
            if (mDynamicIndex < mDynamicWaterBitmap.length) {
                int xy[] = getBitmapXY(yuvData.width, yuvData.height,
                        mDynamicWaterBitmap[mDynamicIndex].width, mDynamicWaterBitmap[mDynamicIndex].height, mDynamicWaterBitmap[mDynamicIndex].rect, mDynamicWaterBitmap[mDynamicIndex].x,
                        mDynamicWaterBitmap[mDynamicIndex].y);
                addBitmap(yuvData.data, yuvData.width, yuvData.height, mDynamicWaterBitmap[mDynamicIndex].data,
                        mDynamicWaterBitmap[mDynamicIndex].width, mDynamicWaterBitmap[mDynamicIndex].height, xy[0], xy[1]);

                if (bAdvance) {
                    ++mDynamicFpsIndex;
                    if (mDynamicFpsIndex == mDynamicDrawCount) {
                        ++mDynamicIndex;
                        mDynamicFpsIndex = 0;
                    }
                }
            } else {
                if (mDynamicLooped)
                    mDynamicIndex = 0;
            }
        }
    }

    /**
     * Texture form of the animated watermark; like the static one it returns the texture produced
     * by drawBitmap, which may be null.
     */
    public TextureData effectDynamicWater(TextureData textureData, boolean bAdvance, boolean bMirror) {
        if (mDynamicWaterBitmap == null)
            return textureData;
        synchronized (mDynamicWaterLock) {
            if (mDynamicWaterBitmap == null)
                return textureData;
            if (mDynamicIndex < mDynamicWaterBitmap.length) {
                int xy[] = getBitmapXY(textureData.width, textureData.height,
                        mDynamicWaterBitmap[mDynamicIndex].width, mDynamicWaterBitmap[mDynamicIndex].height, mDynamicWaterBitmap[mDynamicIndex].rect, mDynamicWaterBitmap[mDynamicIndex].x,
                        mDynamicWaterBitmap[mDynamicIndex].y);
                textureData = mTextureEditor.drawBitmap(GLES20.GL_TEXTURE_2D, textureData.textureId, textureData.width, textureData.height,
                        mDynamicWaterBitmap[mDynamicIndex].bitmap, xy[0], xy[1]);
                if (bMirror && null != textureData) {
                    textureData.data = mTextureEditor.readPixels(textureData.frameBuffer, textureData.width, textureData.height, DataFormat.YUV420);
                }

                if (bAdvance) {
                    ++mDynamicFpsIndex;
                    if (mDynamicFpsIndex == mDynamicDrawCount) {
                        ++mDynamicIndex;
                        mDynamicFpsIndex = 0;
                    }
                }
            } else {
                if (mDynamicLooped)
                    mDynamicIndex = 0;
            }
            return textureData;
        }
    }

    /**
     * 添加涂鸦图片
     */
    public void addGraffiti(Bitmap bitmap, int x, int y) {
        // Unlike the watermarks, each call replaces the graffiti, and a null bitmap clears it.
        synchronized (mGraffitiLock) {
            mGraffitiBitmap = bitmap == null ? null : getBitmapData(bitmap, x, y);
        }
    }

    /**
     * Graffiti is placed at its raw x, y with no anchor corner applied.
     */
    private void effectGraffiti(boolean needMirror) {
        if (mGraffitiBitmap == null)
            return;
        synchronized (mGraffitiLock) {
            if (mGraffitiBitmap == null)
                return;
            addBitmap(mYUVData.data, mYUVData.width, mYUVData.height, mGraffitiBitmap.data,
                    mGraffitiBitmap.width, mGraffitiBitmap.height, mGraffitiBitmap.x, mGraffitiBitmap.y);
            if (needMirror) {
                addBitmap(mYUVMirrorData.data, mYUVMirrorData.width, mYUVMirrorData.height, mGraffitiBitmap.data,
                        mGraffitiBitmap.width, mGraffitiBitmap.height, mGraffitiBitmap.x, mGraffitiBitmap.y);
            }
        }
    }

    public void effectGraffiti(YUVData yuvData) {
        if (mGraffitiBitmap == null)
            return;
        synchronized (mGraffitiLock) {
            if (mGraffitiBitmap == null)
                return;
            addBitmap(yuvData.data, yuvData.width, yuvData.height, mGraffitiBitmap.data,
                    mGraffitiBitmap.width, mGraffitiBitmap.height, mGraffitiBitmap.x, mGraffitiBitmap.y);
        }
    }

    public TextureData effectGraffiti(TextureData textureData, boolean bMirror) {
        if (mGraffitiBitmap == null)
            return textureData;
        synchronized (mGraffitiLock) {
            if (mGraffitiBitmap == null)
                return textureData;
            textureData = mTextureEditor.drawBitmap(GLES20.GL_TEXTURE_2D, textureData.textureId, textureData.width, textureData.height,
                    mGraffitiBitmap.bitmap, mGraffitiBitmap.x, mGraffitiBitmap.y);
            if (bMirror && null != textureData) {
                textureData.data = mTextureEditor.readPixels(textureData.frameBuffer, textureData.width, textureData.height, DataFormat.YUV420);
            }
            return textureData;
        }
    }

    /**
     * Returns false on null buffers; otherwise places sou by its anchor, clamps it into des as
     * addBitmap does, and reports whether the native blend returned 0.
     */
    public boolean addBitmapToI420(byte[] des, int desW, int desH, byte[] sou, int souW, int souH, Rect rect, int x, int y) {
        if(des == null || sou == null)
            return false;

        int xy[] = getBitmapXY(desW, desH, souW, souH, rect, x, y);
        int ret = 0;
        //有可能出现图片太大旋转之后坐标就变负值或大于屏幕的情况,这里进行特殊处理
        x = xy[0];
        y = xy[1];
        ret = AddBitmap(des, desW, desH, sou, souW, souH,
                x < 0 ? 0 : (souW + x) > desW ? (desW - souW) : x,
                y < 0 ? 0 : (souH + y) > desH ? (desH - souH) : y);
        return ret == 0;
    }

    private int[] getBitmapXY(int desW, int desH, int souW, int souH, Rect rect, int x, int y) {
        int[] xy = new int[]{x, y};
        // A null anchor or leftTop returns x and y unchanged.
        if(rect != null && rect != Rect.leftTop){
            switch (rect){
                case center:
                    // Offsets from the centre are subtracted; a 200 by 100 overlay on 1280 by 720
                    // with x 10, y 20 lands at 530, 290.
                    x = (desW - souW) / 2 - x;
                    y = (desH - souH) / 2 - y;
                    break;
                case rightTop:
                    x = desW - souW - x;
                    break;
                // Without a break, rightBottom falls through to leftBottom so both coordinates are
                // mirrored; with the same sizes and offsets it lands at 1070, 600.
                case rightBottom:
                    x = desW - souW - x;
                case leftBottom:
                    y = desH - souH - y;
                    break;
            }
        }

        xy[0] = x;
        xy[1] = y;
        return xy;
    }

    private BitmapData getBitmapData(Bitmap bitmap, int x, int y) {
        BitmapData data = new BitmapData();
        data.width = bitmap.getWidth();
        data.height = bitmap.getHeight();
        data.x = x;
        data.y = y;
        // The buffer holds 4 bytes per pixel, which is the layout the native blend receives as the
        // overlay.
        ByteBuffer byteBuffer = ByteBuffer.allocate(data.width * data.height * 4);
        bitmap.copyPixelsToBuffer(byteBuffer);
        data.data = byteBuffer.array();
        data.bitmap = bitmap;
        return data;
    }

    /**
     * A negative coordinate becomes 0 and one that would overflow the frame is pulled back to
     * frame size minus overlay size; x 500 for a 200 wide overlay on a 640 wide frame becomes 440,
     * and an overlay wider than the frame still yields a negative x.
     */
    private void addBitmap(byte[] oriBitmap, int oriWidth, int oriHeight, byte[] addBitmap,
                           int addWidth, int addHeight, int x, int y) {
        //有可能出现图片太大旋转之后坐标就变负值或大于屏幕的情况,这里进行特殊处理
        x = x < 0 ? 0 : (addWidth + x) > oriWidth ? (oriWidth - addWidth) : x;
        y = y < 0 ? 0 : (addHeight + y) > oriHeight ? (oriHeight - addHeight) : y;
        AddBitmap(oriBitmap, oriWidth, oriHeight, addBitmap, addWidth, addHeight, x, y);
    }

    /**
     * Converts at the original size with no rotation, writing into a buffer the caller must size
     * for the result.
     */
    public void toI420(byte[] buffer, DataFormat dataFormat, int width, int height, byte[] i420_buffer) {
        TOYUV(buffer, dataFormat.ordinal(), width, height, 0, i420_buffer, width, height);
    }
}
