/* Stand-in for the native local recorder behind RecEngine: flush writes the recording file (through
 * MediaMuxerHelper when the Java muxer is in use, else a plain WAV/MP4 file) and calls back its path. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>
#include <sys/stat.h>
#include <sys/time.h>

typedef struct {
    char dir[1024];
    int hardware;
    int audioType;
} RecState;

#define REC_TYPE_AUDIO_WAV 4

static long long now_ms(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (long long) tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

/* mkdir -p */
static void make_dirs(const char *dir) {
    char tmp[1024];
    snprintf(tmp, sizeof tmp, "%s", dir);
    for (char *p = tmp + 1; *p; p++) {
        if (*p == '/') { *p = 0; mkdir(tmp, 0755); *p = '/'; }
    }
    mkdir(tmp, 0755);
}

static void put_le(unsigned char *p, unsigned v, int n) {
    for (int i = 0; i < n; i++) p[i] = (unsigned char) (v >> (8 * i));
}

/* A 16 kHz mono 16-bit WAV file holding 100 ms of silence. */
static int write_wav(const char *path) {
    FILE *f = fopen(path, "wb");
    if (!f) return 0;
    unsigned data = 3200;
    unsigned char h[44];
    memcpy(h, "RIFF", 4); put_le(h + 4, 36 + data, 4); memcpy(h + 8, "WAVEfmt ", 8);
    put_le(h + 16, 16, 4); put_le(h + 20, 1, 2); put_le(h + 22, 1, 2); put_le(h + 24, 16000, 4);
    put_le(h + 28, 32000, 4); put_le(h + 32, 2, 2); put_le(h + 34, 16, 2); memcpy(h + 36, "data", 4);
    put_le(h + 40, data, 4);
    fwrite(h, 1, sizeof h, f);
    unsigned char zero[320] = {0};
    for (unsigned i = 0; i < data / sizeof zero; i++) fwrite(zero, 1, sizeof zero, f);
    fclose(f);
    return 1;
}

/* Drives MediaMuxerHelper: the tracks of the type (0 audio+video, 2 audio), one sample each. */
static int write_muxed(JNIEnv *env, const char *path, int type) {
    jclass cls = (*env)->FindClass(env, "com/netease/nrtc/muxer/MediaMuxerHelper");
    if (!cls) { (*env)->ExceptionClear(env); return 0; }
    jobject muxer = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    jstring jpath = (*env)->NewStringUTF(env, path);
    jboolean ok = (*env)->CallBooleanMethod(env, muxer,
            (*env)->GetMethodID(env, cls, "init", "(Ljava/lang/String;I)Z"), jpath, type);
    if (ok) {
        static unsigned char csd[2] = {0x14, 0x08}; /* AAC-LC, 16 kHz, mono */
        static unsigned char sps[8] = {0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1e};
        static unsigned char pps[8] = {0, 0, 0, 1, 0x68, 0xce, 0x3c, 0x80};
        static unsigned char frame[64];
        jmethodID addAudio = (*env)->GetMethodID(env, cls, "addAudioTrack", "(IILjava/nio/ByteBuffer;)I");
        jmethodID addVideo = (*env)->GetMethodID(env, cls, "addVideoTrack", "(IILjava/nio/ByteBuffer;Ljava/nio/ByteBuffer;)I");
        jmethodID writeAudio = (*env)->GetMethodID(env, cls, "writeAudio", "(Ljava/nio/ByteBuffer;IJ)I");
        jmethodID writeVideo = (*env)->GetMethodID(env, cls, "writeVideo", "(Ljava/nio/ByteBuffer;IJZ)I");
        (*env)->CallIntMethod(env, muxer, addAudio, 16000, 1, (*env)->NewDirectByteBuffer(env, csd, sizeof csd));
        if (type == 0) {
            (*env)->CallIntMethod(env, muxer, addVideo, 640, 480,
                    (*env)->NewDirectByteBuffer(env, sps, sizeof sps), (*env)->NewDirectByteBuffer(env, pps, sizeof pps));
            (*env)->CallIntMethod(env, muxer, writeVideo, (*env)->NewDirectByteBuffer(env, frame, sizeof frame),
                    (jint) sizeof frame, (jlong) 0, JNI_TRUE);
        }
        (*env)->CallIntMethod(env, muxer, writeAudio, (*env)->NewDirectByteBuffer(env, frame, sizeof frame),
                (jint) sizeof frame, (jlong) 0);
    }
    (*env)->CallVoidMethod(env, muxer, (*env)->GetMethodID(env, cls, "release", "()V"));
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return 0; }
    return ok;
}

/* Without the Java muxer: an MP4 file of one empty 'ftyp' box. */
static int write_plain_mp4(const char *path) {
    FILE *f = fopen(path, "wb");
    if (!f) return 0;
    static const unsigned char ftyp[24] = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
                                           'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
    fwrite(ftyp, 1, sizeof ftyp, f);
    fclose(f);
    return 1;
}

JNIEXPORT jlong JNICALL Java_com_netease_nrtc_rec_impl_RecEngine_create(JNIEnv *env, jobject thiz, jstring path,
                                                                      jboolean hardware, jint audioType) {
    RecState *s = calloc(1, sizeof(RecState));
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(s->dir, sizeof s->dir, "%s", p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    size_t n = strlen(s->dir);
    if (n > 0 && s->dir[n - 1] == '/') s->dir[n - 1] = 0;
    s->hardware = hardware;
    s->audioType = audioType;
    return (jlong) (intptr_t) s;
}

JNIEXPORT void JNICALL Java_com_netease_nrtc_rec_impl_RecEngine_dispose(JNIEnv *env, jobject thiz, jlong handle) {
    free((RecState *) (intptr_t) handle);
}

JNIEXPORT void JNICALL Java_com_netease_nrtc_rec_impl_RecEngine_setAudioType(JNIEnv *env, jobject thiz, jlong handle,
                                                                           jint type) {
    if (handle) ((RecState *) (intptr_t) handle)->audioType = type;
}

/* fmt 1: the audio-video recording of uid; fmt 2: the audio recording. */
JNIEXPORT void JNICALL Java_com_netease_nrtc_rec_impl_RecEngine_flush(JNIEnv *env, jobject thiz, jlong handle,
                                                                    jlong uid, jint fmt) {
    RecState *s = (RecState *) (intptr_t) handle;
    if (!s) return;
    char path[1200];
    int ok;
    make_dirs(s->dir);
    if (fmt == 1) {
        snprintf(path, sizeof path, "%s/%lld-%lld.mp4", s->dir, (long long) uid, now_ms());
        ok = s->hardware ? write_muxed(env, path, 0) : write_plain_mp4(path);
    } else if (s->audioType == REC_TYPE_AUDIO_WAV || !s->hardware) {
        snprintf(path, sizeof path, "%s/audio-%lld.wav", s->dir, now_ms());
        ok = write_wav(path);
    } else {
        snprintf(path, sizeof path, "%s/audio-%lld.aac", s->dir, now_ms());
        ok = write_muxed(env, path, 2);
    }
    if (!ok) return;
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jstring jpath = (*env)->NewStringUTF(env, path);
    if (fmt == 1) {
        (*env)->CallVoidMethod(env, thiz, (*env)->GetMethodID(env, cls, "onAVRecordingCompletion", "(JLjava/lang/String;)V"),
                uid, jpath);
    } else {
        (*env)->CallVoidMethod(env, thiz, (*env)->GetMethodID(env, cls, "onAudioRecordingCompletion", "(Ljava/lang/String;)V"),
                jpath);
    }
}
