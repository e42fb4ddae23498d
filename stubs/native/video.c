/* Stand-in for the native video engine (VideoNative, NativeVideoRenderer): keeps the last picture, draws it to the
 * registered render, "encodes" it as an H.264-framed packet of its raw luma and "decodes" such packets back into the picture. */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define VN(m) Java_com_netease_nrtc_video_VideoNative_##m
#define NVR(m) Java_com_netease_nrtc_video_render_NativeVideoRenderer_##m
#define MAX_WRAPS 64

typedef struct {
    jobject render;     /* IVideoRender */
    jclass rendererCls; /* NativeVideoRenderer */
} Wrap;

typedef struct {
    pthread_mutex_t mu;
    jobject sender;      /* FrameEncodedCallback */
    jobject snapshooter; /* ISnapshooter */
    Wrap *render;
    unsigned char *last; /* grey picture: Y plane only */
    int lastW, lastH, lastRot;
    int keyRequested, decodedKey;
    unsigned int encoded;
} Video;

static Wrap *wraps[MAX_WRAPS];
static pthread_mutex_t wrapMu = PTHREAD_MUTEX_INITIALIZER;

static void vdCheck(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static int vdWrapAlive(Wrap *w) {
    int alive = 0;
    pthread_mutex_lock(&wrapMu);
    for (int i = 0; w != NULL && i < MAX_WRAPS; i++) {
        alive |= wraps[i] == w;
    }
    pthread_mutex_unlock(&wrapMu);
    return alive;
}

static void vdKeep(Video *v, const unsigned char *y, int w, int h, int rot) {
    if (v->lastW != w || v->lastH != h) {
        free(v->last);
        v->last = malloc((size_t) w * h);
        v->lastW = w;
        v->lastH = h;
    }
    if (y != NULL) {
        memcpy(v->last, y, (size_t) w * h);
    } else {
        memset(v->last, 128, (size_t) w * h);
    }
    v->lastRot = rot;
}

/* Hands the last picture to the render as an I420 frame over native memory that the frame frees on release. */
static void vdRender(JNIEnv *env, Video *v) {
    Wrap *r = v->render;
    if (!vdWrapAlive(r) || v->last == NULL) {
        return;
    }
    int w = v->lastW, h = v->lastH, cw = (w + 1) / 2, ch = (h + 1) / 2;
    unsigned char *mem = malloc((size_t) w * h + (size_t) cw * ch * 2);
    memcpy(mem, v->last, (size_t) w * h);
    memset(mem + (size_t) w * h, 128, (size_t) cw * ch * 2);
    jint strides[3] = {w, cw, cw};
    jintArray js = (*env)->NewIntArray(env, 3);
    (*env)->SetIntArrayRegion(env, js, 0, 3, strides);
    jclass bbCls = (*env)->FindClass(env, "java/nio/ByteBuffer");
    jobjectArray planes = (*env)->NewObjectArray(env, 3, bbCls, NULL);
    (*env)->SetObjectArrayElement(env, planes, 0, (*env)->NewDirectByteBuffer(env, mem, (jlong) w * h));
    (*env)->SetObjectArrayElement(env, planes, 1, (*env)->NewDirectByteBuffer(env, mem + (size_t) w * h, (jlong) cw * ch));
    (*env)->SetObjectArrayElement(env, planes, 2, (*env)->NewDirectByteBuffer(env, mem + (size_t) w * h + (size_t) cw * ch, (jlong) cw * ch));
    jmethodID to = (*env)->GetStaticMethodID(env, r->rendererCls, "toI420Frame",
            "(III[I[Ljava/nio/ByteBuffer;J)Lcom/netease/nrtc/sdk/video/VideoFrame;");
    jobject frame = (*env)->CallStaticObjectMethod(env, r->rendererCls, to, w, h, v->lastRot, js, planes, (jlong) (intptr_t) mem);
    vdCheck(env);
    if (frame == NULL) {
        free(mem);
        return;
    }
    jclass rc = (*env)->GetObjectClass(env, r->render);
    (*env)->CallVoidMethod(env, r->render, (*env)->GetMethodID(env, rc, "renderFrame", "(Lcom/netease/nrtc/sdk/video/VideoFrame;)V"), frame);
    vdCheck(env);
    (*env)->DeleteLocalRef(env, rc);
    (*env)->DeleteLocalRef(env, frame);
    (*env)->DeleteLocalRef(env, planes);
    (*env)->DeleteLocalRef(env, js);
    (*env)->DeleteLocalRef(env, bbCls);
}

static void vdSetRef(JNIEnv *env, jobject *slot, jobject obj) {
    if (*slot != NULL) {
        (*env)->DeleteGlobalRef(env, *slot);
    }
    *slot = obj != NULL ? (*env)->NewGlobalRef(env, obj) : NULL;
}

#define VIDEO(h) Video *v = (Video *) (intptr_t) (h); if (v == NULL) return
#define LOCK pthread_mutex_lock(&v->mu)
#define UNLOCK pthread_mutex_unlock(&v->mu)

JNIEXPORT jlong JNICALL VN(createNative)(JNIEnv *env, jobject self, jlong audio) {
    Video *v = calloc(1, sizeof(Video));
    pthread_mutexattr_t attr;
    pthread_mutexattr_init(&attr);
    pthread_mutexattr_settype(&attr, PTHREAD_MUTEX_RECURSIVE);
    pthread_mutex_init(&v->mu, &attr);
    return (jlong) (intptr_t) v;
}

JNIEXPORT void JNICALL VN(disposeNative)(JNIEnv *env, jobject self, jlong h) {
    VIDEO(h);
    vdSetRef(env, &v->sender, NULL);
    vdSetRef(env, &v->snapshooter, NULL);
    pthread_mutex_destroy(&v->mu);
    free(v->last);
    free(v);
}

JNIEXPORT void JNICALL VN(registerSender)(JNIEnv *env, jobject self, jlong h, jobject cb) { VIDEO(h); LOCK; vdSetRef(env, &v->sender, cb); UNLOCK; }
JNIEXPORT void JNICALL VN(registerSnapshooter)(JNIEnv *env, jobject self, jlong h, jobject cb) { VIDEO(h); LOCK; vdSetRef(env, &v->snapshooter, cb); UNLOCK; }
JNIEXPORT void JNICALL VN(registerRender)(JNIEnv *env, jobject self, jlong h, jlong render) { VIDEO(h); LOCK; v->render = (Wrap *) (intptr_t) render; UNLOCK; }
JNIEXPORT void JNICALL VN(setSurfaceTextureHelper)(JNIEnv *env, jobject self, jlong h, jobject helper) {}
JNIEXPORT void JNICALL VN(setVideoHwAcceleration)(JNIEnv *env, jobject self, jlong h, jobject egl) {}

JNIEXPORT jint JNICALL VN(setFrameRate)(JNIEnv *env, jobject self, jlong h, jfloat rate) { return h != 0 ? 0 : -1; }
JNIEXPORT jint JNICALL VN(setBitrate)(JNIEnv *env, jobject self, jlong h, jint bps) { return h != 0 ? 0 : -1; }
JNIEXPORT jint JNICALL VN(requestKeyFrame)(JNIEnv *env, jobject self, jlong h) { VIDEO(h) -1; v->keyRequested = 1; return 0; }
JNIEXPORT jboolean JNICALL VN(registerAVRecording)(JNIEnv *env, jobject self, jlong h, jlong rec) { return h != 0 && rec != 0; }
JNIEXPORT jint JNICALL VN(registerReceiveCodec)(JNIEnv *env, jobject self, jlong h, jint payload, jint w, jint ht) { return h != 0 ? 0 : -1; }
JNIEXPORT jint JNICALL VN(registerSendCodec)(JNIEnv *env, jobject self, jlong h, jint payload, jint w, jint ht, jfloat fps,
                                             jint maxBitrate, jint minBitrate, jint maxQp, jboolean opaque, jstring tag) {
    return h != 0 ? 0 : -1;
}

/* The snapshot is the last picture as RGB_565 grey. */
JNIEXPORT void JNICALL VN(snapshot)(JNIEnv *env, jobject self, jlong h) {
    VIDEO(h);
    LOCK;
    if (v->snapshooter != NULL) {
        jclass c = (*env)->GetObjectClass(env, v->snapshooter);
        jmethodID m = (*env)->GetMethodID(env, c, "onSnapshotData", "(ZLjava/nio/ByteBuffer;II)V");
        if (v->last == NULL) {
            (*env)->CallVoidMethod(env, v->snapshooter, m, JNI_FALSE, NULL, 0, 0);
        } else {
            size_t n = (size_t) v->lastW * v->lastH;
            uint16_t *rgb = malloc(n * 2);
            for (size_t i = 0; i < n; i++) {
                unsigned l = v->last[i];
                rgb[i] = (uint16_t) (((l >> 3) << 11) | ((l >> 2) << 5) | (l >> 3));
            }
            jobject buf = (*env)->NewDirectByteBuffer(env, rgb, (jlong) n * 2);
            (*env)->CallVoidMethod(env, v->snapshooter, m, JNI_TRUE, buf, v->lastW, v->lastH);
            (*env)->DeleteLocalRef(env, buf);
            free(rgb);
        }
        vdCheck(env);
        (*env)->DeleteLocalRef(env, c);
    }
    UNLOCK;
}

/* A picture (I420, NV21 or YV12: the Y plane leads them all) becomes the last picture and is drawn. */
static jint vdShow(JNIEnv *env, Video *v, jbyteArray frame, jint length, jint width, jint height, jint rotationDegrees) {
    if (frame == NULL || width <= 0 || height <= 0 || length < width * height) {
        return -1;
    }
    jbyte *bytes = (*env)->GetByteArrayElements(env, frame, NULL);
    LOCK;
    vdKeep(v, (unsigned char *) bytes, width, height, rotationDegrees);
    vdRender(env, v);
    UNLOCK;
    (*env)->ReleaseByteArrayElements(env, frame, bytes, JNI_ABORT);
    return 0;
}

/* A captured picture becomes the preview. */
JNIEXPORT jint JNICALL VN(onFrameCaptured)(JNIEnv *env, jobject self, jlong h, jbyteArray frame, jint length, jint width, jint height,
                                           jint rotationDegrees, jint pixelFmt, jboolean useSpi, jint rotation, jint bitrate,
                                           jint targetFps, jint targetBitrate, jbyteArray data, jint audioSize) {
    VIDEO(h) -1;
    return vdShow(env, v, frame, length, width, height, rotationDegrees);
}

JNIEXPORT jint JNICALL VN(onTextureFrameCaptured)(JNIEnv *env, jobject self, jlong h, jint oes, jint width, jint height, jfloatArray matrix,
                                                  jint rotationDegrees, jlong timestampNs, jboolean renderRemote, jboolean uploadRgb, jint pixelFmt) {
    VIDEO(h) -1;
    if (width <= 0 || height <= 0) {
        return -1;
    }
    LOCK;
    vdKeep(v, NULL, width, height, rotationDegrees);
    Wrap *r = v->render;
    if (vdWrapAlive(r)) {
        jmethodID to = (*env)->GetStaticMethodID(env, r->rendererCls, "toTextureFrame", "(IIII[FJ)Lcom/netease/nrtc/sdk/video/VideoFrame;");
        jobject f = (*env)->CallStaticObjectMethod(env, r->rendererCls, to, width, height, rotationDegrees, oes, matrix, (jlong) 0);
        vdCheck(env);
        if (f != NULL) {
            jclass rc = (*env)->GetObjectClass(env, r->render);
            (*env)->CallVoidMethod(env, r->render, (*env)->GetMethodID(env, rc, "renderFrame", "(Lcom/netease/nrtc/sdk/video/VideoFrame;)V"), f);
            vdCheck(env);
            (*env)->DeleteLocalRef(env, rc);
        }
    }
    UNLOCK;
    return 0;
}

JNIEXPORT jint JNICALL VN(onRemoteFrameRending)(JNIEnv *env, jobject self, jlong h, jbyteArray data, jint size, jboolean isYV12,
                                                jint width, jint height, jint rotationDegrees, jlong tsMs, jboolean immediately) {
    VIDEO(h) -1;
    return vdShow(env, v, data, size, width, height, rotationDegrees);
}

JNIEXPORT jint JNICALL VN(renderCaptureFrame)(JNIEnv *env, jobject self, jlong h, jboolean mix, jint pixelFmt, jboolean needSnap) {
    VIDEO(h) -1;
    LOCK;
    vdRender(env, v);
    UNLOCK;
    return 0;
}

/* Packet: start code, NAL header (IDR 0x65 for key frames, else 0x41), width and height (16 bit each), sequence (32 bit),
 * then the picture's luma plane, width * height bytes. */
JNIEXPORT jint JNICALL VN(encodeCaptureFrame)(JNIEnv *env, jobject self, jlong h, jboolean keyFrame, jlong seq, jint samplePercent,
                                              jint avgLatency, jboolean aux) {
    VIDEO(h) -1;
    LOCK;
    if (v->last == NULL || v->sender == NULL) {
        UNLOCK;
        return -1;
    }
    int key = keyFrame || v->keyRequested || v->encoded == 0;
    v->keyRequested = 0;
    unsigned char p[13] = {0, 0, 0, 1, (unsigned char) (key ? 0x65 : 0x41),
                           (unsigned char) (v->lastW >> 8), (unsigned char) v->lastW, (unsigned char) (v->lastH >> 8), (unsigned char) v->lastH,
                           (unsigned char) (v->encoded >> 24), (unsigned char) (v->encoded >> 16), (unsigned char) (v->encoded >> 8), (unsigned char) v->encoded};
    v->encoded++;
    jint size = (jint) sizeof(p) + v->lastW * v->lastH;
    jbyteArray out = (*env)->NewByteArray(env, size);
    (*env)->SetByteArrayRegion(env, out, 0, sizeof(p), (jbyte *) p);
    (*env)->SetByteArrayRegion(env, out, sizeof(p), size - (jint) sizeof(p), (jbyte *) v->last);
    jclass c = (*env)->GetObjectClass(env, v->sender);
    (*env)->CallVoidMethod(env, v->sender, (*env)->GetMethodID(env, c, "onFrameEncoded", "([BII)V"), out, size, key ? 1 : 0);
    vdCheck(env);
    (*env)->DeleteLocalRef(env, c);
    (*env)->DeleteLocalRef(env, out);
    UNLOCK;
    return 0;
}

/* "Decodes" a packet of the form above into its picture and draws it; refuses other packets and anything before the first key frame. */
JNIEXPORT jint JNICALL VN(cacheVideoFrame)(JNIEnv *env, jobject self, jlong h, jbyteArray pic, jbyteArray aux, jint timeStampMs,
                                           jint width, jint height, jint payloadSize, jboolean keyFrame, jint frameIndex) {
    VIDEO(h) -1;
    if (pic == NULL) {
        return -1;
    }
    jsize n = (*env)->GetArrayLength(env, pic);
    if (payloadSize < n) {
        n = payloadSize;
    }
    unsigned char p[13] = {0};
    (*env)->GetByteArrayRegion(env, pic, 0, n < 13 ? n : 13, (jbyte *) p);
    width = (p[5] << 8) | p[6];
    height = (p[7] << 8) | p[8];
    if (n < 13 || p[0] != 0 || p[1] != 0 || p[2] != 0 || p[3] != 1 || width <= 0 || height <= 0 || n < 13 + width * height) {
        return -1;
    }
    LOCK;
    v->decodedKey |= keyFrame;
    if (!v->decodedKey) {
        UNLOCK;
        return -1;
    }
    jbyte *bytes = (*env)->GetByteArrayElements(env, pic, NULL);
    vdKeep(v, (unsigned char *) bytes + 13, width, height, 0);
    (*env)->ReleaseByteArrayElements(env, pic, bytes, JNI_ABORT);
    vdRender(env, v);
    UNLOCK;
    return 0;
}

/* ---------- render wrappers ---------- */

JNIEXPORT jlong JNICALL NVR(nativeWrapVideoRenderer)(JNIEnv *env, jclass cls, jobject render) {
    if (render == NULL) {
        return 0;
    }
    Wrap *w = calloc(1, sizeof(Wrap));
    w->render = (*env)->NewGlobalRef(env, render);
    w->rendererCls = (*env)->NewGlobalRef(env, cls);
    pthread_mutex_lock(&wrapMu);
    int i = 0;
    while (i < MAX_WRAPS && wraps[i] != NULL) {
        i++;
    }
    if (i < MAX_WRAPS) {
        wraps[i] = w;
    }
    pthread_mutex_unlock(&wrapMu);
    if (i == MAX_WRAPS) {
        (*env)->DeleteGlobalRef(env, w->render);
        (*env)->DeleteGlobalRef(env, w->rendererCls);
        free(w);
        return 0;
    }
    return (jlong) (intptr_t) w;
}

JNIEXPORT void JNICALL NVR(freeWrappedVideoRenderer)(JNIEnv *env, jclass cls, jlong handle) {
    Wrap *w = (Wrap *) (intptr_t) handle;
    int found = 0;
    pthread_mutex_lock(&wrapMu);
    for (int i = 0; i < MAX_WRAPS; i++) {
        if (wraps[i] == w) {
            wraps[i] = NULL;
            found = 1;
        }
    }
    pthread_mutex_unlock(&wrapMu);
    if (found) {
        (*env)->DeleteGlobalRef(env, w->render);
        (*env)->DeleteGlobalRef(env, w->rendererCls);
        free(w);
    }
}

JNIEXPORT void JNICALL NVR(releaseNativeFrame)(JNIEnv *env, jclass cls, jlong frame) {
    free((void *) (intptr_t) frame);
}
