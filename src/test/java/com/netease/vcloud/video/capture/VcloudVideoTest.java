/*
 * Robolectric tests for the video capture and effect classes. A proxy recorder implements any
 * callback interface and appends each call's name and arguments to two parallel lists, which tests
 * compare with expected sequences. The camera test runs the factory capturer through start, switch
 * and stop; the selector and decimator tests check size, fps and rate choices; the VideoEffect
 * tests run a stubbed subclass through native conversion, rotation, mirroring, scaling and
 * overlays on small hand-computed buffers.
 */
package com.netease.vcloud.video.capture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;

import com.netease.vcloud.video.AbstractLog;
import com.netease.vcloud.video.capture.camera.SupportedVideoSize;
import com.netease.vcloud.video.effect.VideoEffect;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VcloudVideoTest {
    /**
     * calls and args grow together, so index i in both describes the same invocation.
     */
    private final List<String> calls = new ArrayList<>();
    private final List<Object[]> args = new ArrayList<>();

    @SuppressWarnings("unchecked")
    private <T> T recorder(Class<T> type) {
        // Every method answers null, so it only suits interfaces whose methods return void or
        // objects.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            calls.add(m.getName());
            args.add(a);
            return null;
        });
    }

    private static List<SupportedVideoSize> sizes(int... wh) {
        List<SupportedVideoSize> list = new ArrayList<>();
        // Arguments come in width, height pairs.
        for (int i = 0; i < wh.length; i += 2) list.add(new SupportedVideoSize(wh[i], wh[i + 1]));
        return list;
    }

    @Test
    public void cameraFromFactoryStartsWithNearestFormat() throws Exception {
        VideoCapturer capturer = VideoCapturerFactory.createCameraCapturer(true,
                recorder(CameraVideoCapturer.CameraEventsHandler.class), false);
        capturer.initialize(RuntimeEnvironment.getApplication(), recorder(CapturerObserver.class), null);
        // Asks for 640x360 at 30 fps; the capturer settles on 1280x720, the same pick
        // findBestSizeWithAspect makes below.
        capturer.startCapture(640, 360, 30);
        Object[] frame = args.get(calls.indexOf("onByteBufferFrameCaptured"));
        CaptureConfig format = (CaptureConfig) frame[2];
        assertEquals("1280x720@[30.0:30.0]", format.toString());
        // One frame of 4:2:0 YUV is width*height*3/2 = 1,382,400 bytes.
        assertEquals(1280 * 720 * 3 / 2, ((byte[]) frame[1]).length);
        ((CameraVideoCapturer) capturer).switchCamera(recorder(CameraVideoCapturer.CameraSwitchHandler.class));
        capturer.stopCapture();
        assertEquals(Arrays.asList("onCameraOpening", "onCapturerStarted", "onByteBufferFrameCaptured",
                "onFirstFrameAvailable", "onCameraSwitchDone", "onCapturerStopped", "onCameraClosed"), calls);
        // args[1] belongs to onCapturerStarted, whose first argument is true.
        assertEquals(true, args.get(1)[0]);
    }

    @Test
    public void selectorPicksNearestSizeAndFps() {
        // 640x480 and 480x640 hold the same pixel count, so both comparators call them equal.
        assertEquals(0, new PixelCountComparator().compare(new SupportedVideoSize(640, 480), new SupportedVideoSize(480, 640)));
        assertEquals(0, new PixelCountOrderComparator().compare(new SupportedVideoSize(640, 480), new SupportedVideoSize(480, 640)));
        // For 640x360 the 16:9 size 1280x720 wins over the nearer 640x480, while
        // findSmallestSizeAtLeast takes 640x480, the smallest size covering 640x360.
        assertEquals("1280x720", CaptureFormatSelector.findBestSizeWithAspect(sizes(320, 240, 1280, 720, 640, 480), 640, 360).toString());
        assertEquals("640x480", CaptureFormatSelector.findSmallestSizeAtLeast(sizes(320, 240, 1280, 720, 640, 480), 640, 360).toString());
        // No size reaches 4000x3000, and the answer is 1280x720 rather than the 4:3 320x240.
        assertEquals("1280x720", CaptureFormatSelector.findBestSizeWithAspect(sizes(320, 240, 1280, 720), 4000, 3000).toString());
        // Fps ranges are in thousandths, shown as [30.0:30.0] in the format string; the exact 30
        // fps range beats 15 to 30.
        CaptureConfig.FpsRange exact = new CaptureConfig.FpsRange(30000, 30000);
        assertEquals(exact, CaptureFormatSelector.findClosestFpsRange(
                Arrays.asList(new CaptureConfig.FpsRange(15000, 30000), exact), 30));
    }

    @Test
    public void decimatorPassesTargetRateOfFasterStream() {
        AbstractLog.VcloudLog log = recorder(AbstractLog.VcloudLog.class);
        VideoDecimator decimator = new VideoDecimator();
        // Set before the log is installed, so this change records nothing.
        decimator.setTargetFrameRate(5);
        AbstractLog.init(log);
        decimator.setTargetFrameRate(10);
        // Removing the log again leaves exactly one recorded call.
        AbstractLog.init(null);
        assertArrayEquals(new Object[]{"VideoDecimator_J", "set target frame rate:10"}, args.get(0));
        assertEquals(1, calls.size());

        int kept = 0;
        for (int i = 0; i < 90; i++) {
            // 33 ms steps on the shadow clock make a 30 fps input.
            ShadowSystemClock.advanceBy(Duration.ofMillis(33));
            decimator.updateIncomingFrame();
            // The first 30 frames are warm-up and not counted; of the next 60, about one in three
            // passes at 10 of 30 fps, so 20 give or take 2.
            if (!decimator.dropFrame() && i >= 30) kept++;
        }
        assertEquals(30, decimator.getInputFrameRate());
        assertEquals(10, decimator.getDecimatedFrameRate());
        assertTrue("kept " + kept, kept >= 18 && kept <= 22);
    }

    @Test
    public void videoEffectSubclassConvertsThroughNativeLibrary() {
        VideoEffect effect = new PlainEffect();
        effect.init(RuntimeEnvironment.getApplication(), false, false);
        effect.addWaterMark(Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888), VideoEffect.Rect.rightBottom, 4, 4);
        // 640x480 NV21 rotated by 90 comes out 480 wide and 640 high; both outputs are full 4:2:0
        // buffers.
        VideoEffect.YUVData[] out = effect.TOYUV420(new byte[640 * 480 * 3 / 2], VideoEffect.DataFormat.NV21,
                640, 480, 90, 90, 640, 480, true, true);
        assertEquals(480, out[0].width);
        assertEquals(640, out[0].height);
        assertEquals(640 * 480 * 3 / 2, out[0].data.length);
        assertEquals(640 * 480 * 3 / 2, out[1].data.length);

        // A 320x240 output rotated 90 is 240 wide; the byte copy is 320*240*3/2 = 115200 bytes.
        VideoEffect.TextureData[] tex = effect.dealInTexture(GLES20.GL_TEXTURE_2D, 7, 640, 480, 90, 90, 320, 240, true, true);
        assertEquals(240, tex[0].width);
        assertEquals(320 * 240 * 3 / 2, tex[1].data.length);
        // A null target image is refused with false.
        assertFalse(effect.addBitmapToI420(null, 640, 480, new byte[800], 20, 10, VideoEffect.Rect.center, 0, 0));
        assertTrue(effect.addBitmapToI420(out[0].data, 640, 480, new byte[800], 20, 10, VideoEffect.Rect.center, 0, 0));
        effect.unInit();
        // After unInit the texture path returns null.
        assertEquals(null, effect.dealInTexture(GLES20.GL_TEXTURE_2D, 7, 640, 480, 0, 0, 0, 0, false, false));
    }

    @Test
    public void videoEffectConvertsScalesMirrorsAndMarksPixels() {
        VideoEffect effect = new PlainEffect();
        effect.init(RuntimeEnvironment.getApplication(), false, false);
        // 4x2 NV21: Y ramp 0..7, then V,U of the left and the right half; turned 90 degrees it is 2x4
        byte[] nv21 = {0, 1, 2, 3, 4, 5, 6, 7, 10, 20, 30, 40};
        // Rotation turns column 0 (4 at the bottom, 0 at the top) into the first row 4, 0; chroma
        // leaves in I420 order, U plane 20, 40 and then V plane 10, 30.
        VideoEffect.YUVData[] out = effect.TOYUV420(nv21, VideoEffect.DataFormat.NV21, 4, 2, 90, 90, 4, 2, true, false);
        assertArrayEquals(new byte[]{4, 0, 5, 1, 6, 2, 7, 3, 20, 40, 10, 30}, out[0].data);
        // The second output is mirrored, so each row is reversed: 0, 4 instead of 4, 0.
        assertArrayEquals(new byte[]{0, 4, 1, 5, 2, 6, 3, 7, 20, 40, 10, 30}, out[1].data);
        // 2x2 RGBA: red, green / blue, white
        byte[] rgba = {-1, 0, 0, -1, 0, -1, 0, -1, 0, 0, -1, -1, -1, -1, -1, -1};
        assertTrue(effect.addBitmapToI420(out[0].data, 2, 4, rgba, 2, 2, VideoEffect.Rect.rightBottom, 0, 0));
        // The 2x2 mark at rightBottom of the 2x4 image covers rows 2 and 3: their Y bytes become
        // 82, 144, 41, 235 and the second chroma row becomes 90 and 240, the same values toI420
        // gives below.
        assertArrayEquals(new byte[]{4, 0, 5, 1, 82, (byte) 144, 41, (byte) 235, 20, 90, 10, (byte) 240}, out[0].data);
        byte[] i420 = new byte[6];
        // 2x2 I420 is 4 Y bytes, then one U and one V.
        effect.toI420(rgba, VideoEffect.DataFormat.RGBA, 2, 2, i420);
        assertArrayEquals(new byte[]{82, (byte) 144, 41, (byte) 235, 90, (byte) 240}, i420);

        byte[] scaled = new byte[24];
        VideoEffect.YUVScale(new byte[]{1, 2, 3, 4, 5, 6}, 2, 2, scaled, 4, 4);
        // Doubling 2x2 to 4x4 repeats each Y in both directions, and the single U (5) and V (6)
        // each fill a 2x2 plane: 16 + 4 + 4 = 24 bytes.
        assertArrayEquals(new byte[]{1, 1, 2, 2, 1, 1, 2, 2, 3, 3, 4, 4, 3, 3, 4, 4, 5, 5, 5, 5, 6, 6, 6, 6}, scaled);
        byte[] argb = new byte[16];
        // Y 82 with U 90 and V 240, the red pixel from above, converts back to near-red
        // first-pixel bytes 255, 1, 0, 255.
        assertEquals(0, VideoEffect.TOARGB(new byte[]{82, 82, 82, 82, 90, (byte) 240}, 2, 2, VideoEffect.DataFormat.NV12.ordinal(), argb));
        assertArrayEquals(new byte[]{-1, 1, 0, -1}, Arrays.copyOf(argb, 4));
    }

    @Test
    public void graffitiIsRemovedByNoBitmap() {
        VideoEffect effect = new PlainEffect();
        effect.init(RuntimeEnvironment.getApplication(), false, false);
        byte[] nv21 = {0, 1, 2, 3, 4, 5, 6, 7, 10, 20, 30, 40};
        // Cloned so later conversions cannot change the reference copy.
        byte[] plain = effect.TOYUV420(nv21, VideoEffect.DataFormat.NV21, 4, 2, 0, 0, 4, 2, false, false)[0].data.clone();
        Bitmap white = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        effect.addGraffiti(white, 0, 0);
        // With the final flag set, the white graffiti changes the output.
        assertFalse(Arrays.equals(plain, effect.TOYUV420(nv21, VideoEffect.DataFormat.NV21, 4, 2, 0, 0, 4, 2, false, true)[0].data));
        effect.addGraffiti(null, 0, 0);
        // addGraffiti(null) removes it, and the output matches the plain copy again.
        assertArrayEquals(plain, effect.TOYUV420(nv21, VideoEffect.DataFormat.NV21, 4, 2, 0, 0, 4, 2, false, true)[0].data);
    }

    /**
     * Stubs every filter hook so the tests run only VideoEffect's own conversion code;
     * filterBufferToRGBA passes the buffer through unchanged and filterTexture hands back the same
     * texture id.
     */
    static class PlainEffect extends VideoEffect {
        public boolean filterInit(Context context) { return true; }
        public boolean filterInitWithoutGLContext(Context context) { return true; }
        public void cameraSwitchDown() { }
        public int filterBitmapToTexture(Bitmap bitmap, int width, int height) { return 0; }
        public byte[] filterBufferToRGBA(DataFormat format, byte[] buffer, int width, int height) { return buffer; }
        public byte[] filterBitmapToRGBA(Bitmap bitmap, int width, int height) { return null; }
        public byte[] filterTextureToRGBA(int textureId, int width, int height) { return null; }
        public int filterTexture(int textureId, int width, int height) { return textureId; }
        public void filterUnInit() { }
        public void setFilterType(FilterType filterType) { }
        public void setFilterLevel(float filterLevel) { }
        public void setBeautyLevel(int beautyLevel) { }
        public void setBrightness(float brightness) { }
        public void setContrast(float contrast) { }
        public void setHue(float hue) { }
        public void setSharpen(float sharpen) { }
        public void setSaturation(float saturation) { }
    }
}
