/*
 * Draws VideoFrames through an EglRenderer onto this SurfaceView's surface and sizes the view to
 * the video. renderFrame records the rotated frame size under layoutLock, reports first-frame and
 * resolution events, and posts a surface resize and a relayout to the main thread. onMeasure then
 * feeds that size to VideoLayoutMeasure, and updateSurfaceSize may give the surface buffer a
 * fixed, smaller size. The SurfaceHolder callbacks create the EGL surface and tear it down. A
 * session id, guarded by sessionLock, records the attached session, and zero means no session is
 * attached.
 */
package com.netease.nrtc.video.render;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.thread.ThreadUtils;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.gl.DefaultGlDrawer;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.gl.GlDrawer;

import java.util.concurrent.CountDownLatch;

public class SurfaceViewRenderer extends SurfaceView implements SurfaceHolder.Callback, EglRenderer.FpsReporter, IVideoRender {
    private static final String TAG = "SurfaceViewRenderer";
    /**
     * When true, the surface buffer is capped at the frame resolution and shaped to the layout's
     * aspect instead of following the layout size.
     */
    private boolean enableFixedSize;
    private int frameRotation;
    private boolean isFirstFrameRendered;
    private RendererEvents rendererEvents;
    /**
     * The rotated frame size and rotation are written on the thread that calls renderFrame and
     * read on the main thread, always under layoutLock.
     */
    private int rotatedFrameHeight;
    private int rotatedFrameWidth;
    private long sessionId;
    private final Object sessionLock;
    /**
     * Holds the size last passed to setFixedSize, or zero while the surface follows the layout; it
     * is used to skip calls that would change nothing.
     */
    private int surfaceHeight;
    private int surfaceWidth;
    private final EglRenderer eglRenderer;
    /**
     * Guards the frame size and rotation, the first-frame flag, the surface size, enableFixedSize
     * and videoLayoutMeasure.
     */
    private final Object layoutLock;
    private final RenderCommon.VideoLayoutMeasure videoLayoutMeasure;

    public SurfaceViewRenderer(Context context) {
        super(context);
        this.sessionId = 0;
        this.sessionLock = new Object();
        this.videoLayoutMeasure = new RenderCommon.VideoLayoutMeasure();
        this.layoutLock = new Object();
        this.eglRenderer = new EglRenderer(this);
        // Registers this view so that surfaceCreated and surfaceDestroyed reach the EglRenderer.
        getHolder().addCallback(this);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.sessionId = 0;
        this.sessionLock = new Object();
        this.videoLayoutMeasure = new RenderCommon.VideoLayoutMeasure();
        this.layoutLock = new Object();
        this.eglRenderer = new EglRenderer(this);
        getHolder().addCallback(this);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.sessionId = 0;
        this.sessionLock = new Object();
        this.videoLayoutMeasure = new RenderCommon.VideoLayoutMeasure();
        this.layoutLock = new Object();
        this.eglRenderer = new EglRenderer(this);
        getHolder().addCallback(this);
    }

    @TargetApi(21)
    public SurfaceViewRenderer(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        this.sessionId = 0;
        this.sessionLock = new Object();
        this.videoLayoutMeasure = new RenderCommon.VideoLayoutMeasure();
        this.layoutLock = new Object();
        this.eglRenderer = new EglRenderer(this);
        getHolder().addCallback(this);
    }

    private void updateFrameDimensionsAndReportEvents(VideoFrame videoFrame) {
        synchronized (this.layoutLock) {
            // Fires once per init, because init clears the flag.
            if (!this.isFirstFrameRendered) {
                this.isFirstFrameRendered = true;
                Trace.info(TAG, getAttachedSession(), "Reporting first rendered frame.");
                if (this.rendererEvents != null) {
                    this.rendererEvents.onFirstFrameRendered();
                }
            }
            // Rotation is compared as well, so a rotation change on a square frame is still
            // reported. The event passes the unrotated buffer size together with the rotation.
            if (this.rotatedFrameWidth != videoFrame.getRotatedWidth() || this.rotatedFrameHeight != videoFrame.getRotatedHeight() || this.frameRotation != videoFrame.getRotation()) {
                Trace.debug(TAG, getAttachedSession(), "Reporting frame resolution changed to " + videoFrame.getBuffer().getWidth() + "x" + videoFrame.getBuffer().getHeight() + " with rotation " + videoFrame.getRotation());
                if (this.rendererEvents != null) {
                    this.rendererEvents.onFrameResolutionChanged(videoFrame.getBuffer().getWidth(), videoFrame.getBuffer().getHeight(), videoFrame.getRotation());
                }
                this.rotatedFrameWidth = videoFrame.getRotatedWidth();
                this.rotatedFrameHeight = videoFrame.getRotatedHeight();
                this.frameRotation = videoFrame.getRotation();
                // The resize and relayout are posted because this runs on the rendering thread,
                // while surface size and layout changes belong on the main thread.
                post(() -> {
                    updateSurfaceSize();
                    requestLayout();
                });
            }
        }
    }

    private void updateSurfaceSize() {
        synchronized (this.layoutLock) {
            if (this.enableFixedSize && this.rotatedFrameWidth != 0 && this.rotatedFrameHeight != 0 && getWidth() != 0 && getHeight() != 0) {
                float layoutAspectRatio = (float) getWidth() / getHeight();
                int drawnFrameWidth;
                int drawnFrameHeight;
                // Example: a 1080x1920 layout (aspect 0.5625) with a 1280x720 frame (aspect 1.78).
                // Since 1.78 > 0.5625, width = (int)(720 * 0.5625) = 405 and height = 720, so the
                // buffer takes the layout's shape at no more than the frame's resolution.
                if ((float) this.rotatedFrameWidth / this.rotatedFrameHeight > layoutAspectRatio) {
                    drawnFrameWidth = (int) (this.rotatedFrameHeight * layoutAspectRatio);
                    drawnFrameHeight = this.rotatedFrameHeight;
                } else {
                    drawnFrameWidth = this.rotatedFrameWidth;
                    drawnFrameHeight = (int) (drawnFrameWidth / layoutAspectRatio);
                }
                int width = Math.min(getWidth(), drawnFrameWidth);
                int height = Math.min(getHeight(), drawnFrameHeight);
                Trace.debug(TAG, getAttachedSession(), "updateSurfaceSize. Layout size: " + getWidth() + "x" + getHeight() + ", frame size: " + this.rotatedFrameWidth + "x" + this.rotatedFrameHeight + ", requested surface size: " + width + "x" + height + ", old surface size: " + this.surfaceWidth + "x" + this.surfaceHeight);
                // setFixedSize is called only when the size actually changes.
                if (!(width == this.surfaceWidth && height == this.surfaceHeight)) {
                    this.surfaceWidth = width;
                    this.surfaceHeight = height;
                    getHolder().setFixedSize(width, height);
                }
            } else {
                // When the scaler is off or any size is still unknown, the recorded size is
                // cleared and the surface is sized from the layout again.
                this.surfaceHeight = 0;
                this.surfaceWidth = 0;
                getHolder().setSizeFromLayout();
            }
        }
    }

    public void addFrameListener(EglRenderer.FrameListener frameListener, float scale) {
        this.eglRenderer.addFrameListener(frameListener, scale);
    }

    public void addFrameListener(EglRenderer.FrameListener frameListener, float scale, GlDrawer glDrawer) {
        this.eglRenderer.addFrameListener(frameListener, scale, glDrawer);
    }

    @Override
    public final boolean attachToSession(long sessionId) {
        boolean attached = true;
        synchronized (this.sessionLock) {
            // If a session is already attached, the call succeeds only for that same id, so
            // attaching the same id again returns true.
            if (this.sessionId != 0) {
                if (sessionId != this.sessionId) {
                    attached = false;
                }
            } else {
                this.sessionId = sessionId;
                this.eglRenderer.setSessionId(this.sessionId);
                // Attaching id 0 stores 0, which leaves the view unattached, and returns false.
                if (this.sessionId == 0) {
                    attached = false;
                }
            }
        }
        return attached;
    }

    public void clearImage() {
        this.eglRenderer.clearImage();
    }

    public final void detachFromSession() {
        synchronized (this.sessionLock) {
            this.sessionId = 0;
            this.eglRenderer.setSessionId(this.sessionId);
        }
    }

    @Override
    public final long getAttachedSession() {
        long attachedSession;
        synchronized (this.sessionLock) {
            attachedSession = this.sessionId;
        }
        return attachedSession;
    }

    @Override
    public void init(EglBase.Context context, RendererEvents rendererEvents) {
        init(context, rendererEvents, EglBase.CONFIG_PLAIN, new DefaultGlDrawer());
    }

    public void init(EglBase.Context context, RendererEvents rendererEvents, int[] configAttributes, GlDrawer glDrawer) {
        // rendererEvents is set outside the lock. The layout state is reset so the next frame is
        // reported again as a first frame and as a resolution change.
        this.rendererEvents = rendererEvents;
        synchronized (this.layoutLock) {
            this.rotatedFrameWidth = 0;
            this.rotatedFrameHeight = 0;
            this.frameRotation = 0;
            this.isFirstFrameRendered = false;
        }
        this.eglRenderer.init(context, configAttributes, glDrawer);
    }

    public void init(EglBase.Context context, int[] configAttributes, RendererEvents rendererEvents) {
        // Here the configuration comes before the events argument, the reverse of the
        // four-argument overload.
        init(context, rendererEvents, configAttributes, new DefaultGlDrawer());
    }

    @Override
    public final boolean initialize() {
        return true;
    }

    @Override
    public final boolean isAttachedToSession() {
        boolean attached;
        synchronized (this.sessionLock) {
            attached = this.sessionId != 0;
        }
        return attached;
    }

    @Override
    public final boolean isExternalRender() {
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        ThreadUtils.checkIsOnMainThread();
        // The laid-out view's aspect ratio goes to the EglRenderer before the surface size is
        // recomputed from the new width and height.
        this.eglRenderer.setLayoutAspectRatio((float) (right - left) / (bottom - top));
        updateSurfaceSize();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        ThreadUtils.checkIsOnMainThread();
        Point measure;
        synchronized (this.layoutLock) {
            // The frame size is read under layoutLock because renderFrame writes it from another
            // thread.
            measure = this.videoLayoutMeasure.measure(widthSpec, heightSpec, this.rotatedFrameWidth, this.rotatedFrameHeight);
        }
        setMeasuredDimension(measure.x, measure.y);
        Trace.debug(TAG, getAttachedSession(), "onMeasure(). New size: " + measure.x + "x" + measure.y);
    }

    @Override
    public void onReportedFps(float fps) {
        if (this.rendererEvents != null) {
            // The fps is truncated, so 29.97 is reported as 29.
            this.rendererEvents.onFrameRateReported((int) fps);
        }
    }

    @Override
    public void refreshLayout() {
        // Posting lets this be called from any thread, while requestLayout itself runs on the main
        // thread.
        post(this::requestLayout);
    }

    @Override
    public void release() {
        this.eglRenderer.release();
        // Detaching clears the session id here and in the EglRenderer, so isAttachedToSession
        // returns false afterwards.
        detachFromSession();
    }

    public void removeFrameListener(EglRenderer.FrameListener frameListener) {
        this.eglRenderer.removeFrameListener(frameListener);
    }

    @Override
    public void renderFrame(VideoFrame videoFrame) {
        // Events and size bookkeeping happen before drawing. The frame is released once
        // renderFrame returns, so this call uses up the caller's reference.
        updateFrameDimensionsAndReportEvents(videoFrame);
        this.eglRenderer.renderFrame(videoFrame);
        videoFrame.release();
    }

    public void setEnableHardwareScaler(boolean enabled) {
        synchronized (this.layoutLock) {
            this.enableFixedSize = enabled;
        }
        // The change is applied at once, which switches between a fixed surface size and layout
        // sizing.
        updateSurfaceSize();
    }

    @Override
    public void setMirror(boolean mirror) {
        this.eglRenderer.setMirror(mirror);
    }

    @Override
    public void setScalingType(RenderCommon.ScalingType scalingType) {
        synchronized (this.layoutLock) {
            this.videoLayoutMeasure.setScalingType(scalingType);
        }
    }

    public void setScalingType(RenderCommon.ScalingType scalingTypeMatchOrientation, RenderCommon.ScalingType scalingTypeMismatchOrientation) {
        synchronized (this.layoutLock) {
            this.videoLayoutMeasure.setScalingTypes(scalingTypeMatchOrientation, scalingTypeMismatchOrientation);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        ThreadUtils.checkIsOnMainThread();
        Trace.info(TAG, getAttachedSession(), "surfaceChanged: format: " + format + " size: " + width + "x" + height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Trace.info(TAG, getAttachedSession(), "surfaceCreated ");
        ThreadUtils.checkIsOnMainThread();
        // Clearing the recorded size makes updateSurfaceSize call setFixedSize again for the new
        // surface, even when the size is the same.
        this.eglRenderer.createEglSurface(surfaceHolder.getSurface());
        synchronized (this.layoutLock) {
            this.surfaceHeight = 0;
            this.surfaceWidth = 0;
        }
        updateSurfaceSize();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        ThreadUtils.checkIsOnMainThread();
        // Blocks the main thread until the callback passed to release counts the latch down, or
        // the 500 timeout runs out. This gives rendering a chance to stop before the surface goes
        // away.
        CountDownLatch countDownLatch = new CountDownLatch(1);
        this.eglRenderer.release(countDownLatch::countDown);
        ThreadUtils.awaitUninterruptibly(countDownLatch, 500);
        Trace.info(TAG, getAttachedSession(), "surfaceDestroyed ");
    }
}
