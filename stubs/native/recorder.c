/* Stand-in for the native local recorder behind RecEngine: keeps the 16-bit PCM and the video frames that the engine
 * writes for each recording (audio of several uids mixed at their times) and on flush writes them to the recording
 * file, then calls back its path. The audio recording is a WAV file of that PCM; the AAC and MP4 files go through
 * MediaMuxerHelper when the Java muxer is in use (else straight to the file) as stand-in frames: a 4-byte tag
 * ("pcm " for 20 ms of PCM, "vid " for one video frame), a 4-byte little-endian length and the bytes. */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>
#include <sys/stat.h>
#include <sys/time.h>

#define REC_TYPE_AUDIO_WAV 4
#define MAX_TRACKS 16
#define MAX_SOURCES 8
#define MAX_RECS 64

typedef struct {
    unsigned char *p;
    size_t n, cap;
} Buf;

/* One recording: fmt 1 the audio-video recording of uid, fmt 2 the audio recording (uid 0). */
typedef struct {
    int used, fmt;
    long long uid, startMs;
    int rate, channels;               /* of the first audio frame */
    Buf pcm;                          /* interleaved 16-bit samples */
    long long src[MAX_SOURCES];       /* the uids mixed in and where each writes next (in sample frames) */
    size_t pos[MAX_SOURCES];
    int sources;
    Buf video;                        /* per frame: time ms (4), key (1), length (4), bytes */
    int width, height;
} Track;

typedef struct {
    char dir[1024];
    int hardware;
    int audioType;
    Track tracks[MAX_TRACKS];
} RecState;

static pthread_mutex_t recMu = PTHREAD_MUTEX_INITIALIZER;
static RecState *recs[MAX_RECS];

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

static void buf_grow(Buf *b, size_t n) {
    if (b->n + n > b->cap) {
        b->cap = (b->n + n) * 2;
        b->p = realloc(b->p, b->cap);
    }
}

static void buf_put(Buf *b, const void *data, size_t n) {
    buf_grow(b, n);
    memcpy(b->p + b->n, data, n);
    b->n += n;
}

/* The live recorder of the handle, under recMu; NULL once disposed. */
static RecState *rec_of(jlong handle) {
    for (int i = 0; handle && i < MAX_RECS; i++) {
        if (recs[i] == (RecState *) (intptr_t) handle) return recs[i];
    }
    return NULL;
}

static Track *track_of(RecState *s, long long uid, int fmt, int create) {
    Track *free_slot = NULL;
    for (int i = 0; i < MAX_TRACKS; i++) {
        Track *t = &s->tracks[i];
        if (t->used && t->fmt == fmt && t->uid == uid) return t;
        if (!t->used && !free_slot) free_slot = t;
    }
    if (!create || !free_slot) return NULL;
    memset(free_slot, 0, sizeof *free_slot);
    free_slot->used = 1;
    free_slot->fmt = fmt;
    free_slot->uid = uid;
    free_slot->startMs = now_ms();
    return free_slot;
}

/* Mixes the frame of source uid in at that source's position (a new source starts at the time since the recording
 * began), converted to the recording's rate and channels. */
static void track_audio(Track *t, long long uid, const int16_t *in, int frames, int rate, int ch) {
    if (!t->rate) { t->rate = rate; t->channels = ch; }
    int k = 0;
    while (k < t->sources && t->src[k] != uid) k++;
    if (k == t->sources) {
        if (k == MAX_SOURCES) return;
        t->src[k] = uid;
        t->pos[k] = t->sources++ == 0 ? 0 : (size_t) ((now_ms() - t->startMs) * t->rate / 1000);
    }
    size_t out = (size_t) frames * t->rate / rate, end = (t->pos[k] + out) * t->channels * 2;
    if (end > t->pcm.n) {
        buf_grow(&t->pcm, end - t->pcm.n);
        memset(t->pcm.p + t->pcm.n, 0, end - t->pcm.n);
        t->pcm.n = end;
    }
    int16_t *dst = (int16_t *) t->pcm.p + t->pos[k] * t->channels;
    for (size_t f = 0; f < out; f++) {
        for (int c = 0; c < t->channels; c++) {
            int v = dst[f * t->channels + c] + in[(f * rate / t->rate) * ch + c % ch];
            dst[f * t->channels + c] = (int16_t) (v > 32767 ? 32767 : v < -32768 ? -32768 : v);
        }
    }
    t->pos[k] += out;
}

static void track_free(Track *t) {
    free(t->pcm.p);
    free(t->video.p);
    t->used = 0;
}

/* A WAV file of the recorded PCM. */
static int write_wav(const char *path, Track *t) {
    FILE *f = fopen(path, "wb");
    if (!f) return 0;
    unsigned rate = t->rate ? t->rate : 16000, ch = t->channels ? t->channels : 1, data = (unsigned) t->pcm.n;
    unsigned char h[44];
    memcpy(h, "RIFF", 4); put_le(h + 4, 36 + data, 4); memcpy(h + 8, "WAVEfmt ", 8);
    put_le(h + 16, 16, 4); put_le(h + 20, 1, 2); put_le(h + 22, ch, 2); put_le(h + 24, rate, 4);
    put_le(h + 28, rate * ch * 2, 4); put_le(h + 32, ch * 2, 2); put_le(h + 34, 16, 2); memcpy(h + 36, "data", 4);
    put_le(h + 40, data, 4);
    fwrite(h, 1, sizeof h, f);
    fwrite(t->pcm.p, 1, t->pcm.n, f);
    fclose(f);
    return 1;
}

/* The stand-in frames of the track in time order, each handed to emit(tag, bytes, length, time us, key). */
typedef void (*Emit)(void *ctx, const char *tag, const unsigned char *p, unsigned n, long long us, int key);

static void track_frames(Track *t, Emit emit, void *ctx) {
    size_t chunk = (size_t) (t->rate ? t->rate : 16000) / 50 * (t->channels ? t->channels : 1) * 2, a = 0, v = 0;
    while (a < t->pcm.n || v < t->video.n) {
        long long aus = (long long) (a / chunk) * 20000;
        long long vus = v < t->video.n ? (long long) (t->video.p[v] | t->video.p[v + 1] << 8 | t->video.p[v + 2] << 16
                                                      | (unsigned) t->video.p[v + 3] << 24) * 1000 : 0;
        if (a < t->pcm.n && (v >= t->video.n || aus <= vus)) {
            unsigned n = (unsigned) (t->pcm.n - a < chunk ? t->pcm.n - a : chunk);
            emit(ctx, "pcm ", t->pcm.p + a, n, aus, 1);
            a += n;
        } else {
            unsigned n = t->video.p[v + 5] | t->video.p[v + 6] << 8 | t->video.p[v + 7] << 16 | (unsigned) t->video.p[v + 8] << 24;
            emit(ctx, "vid ", t->video.p + v + 9, n, vus, t->video.p[v + 4]);
            v += 9 + n;
        }
    }
}

static void frame_of(Buf *out, const char *tag, const unsigned char *p, unsigned n) {
    unsigned char h[8];
    memcpy(h, tag, 4);
    put_le(h + 4, n, 4);
    out->n = 0;
    buf_put(out, h, 8);
    buf_put(out, p, n);
}

static void emit_file(void *ctx, const char *tag, const unsigned char *p, unsigned n, long long us, int key) {
    Buf b = {0};
    frame_of(&b, tag, p, n);
    fwrite(b.p, 1, b.n, (FILE *) ctx);
    free(b.p);
}

/* Without the Java muxer: the stand-in frames straight to the file. */
static int write_plain(const char *path, Track *t) {
    FILE *f = fopen(path, "wb");
    if (!f) return 0;
    track_frames(t, emit_file, f);
    fclose(f);
    return 1;
}

typedef struct {
    JNIEnv *env;
    jobject muxer;
    jmethodID writeAudio, writeVideo;
} Muxing;

static void emit_muxer(void *ctx, const char *tag, const unsigned char *p, unsigned n, long long us, int key) {
    Muxing *m = ctx;
    JNIEnv *env = m->env;
    Buf b = {0};
    frame_of(&b, tag, p, n);
    jobject bb = (*env)->NewDirectByteBuffer(env, b.p, (jlong) b.n);
    if (tag[0] == 'p') {
        (*env)->CallIntMethod(env, m->muxer, m->writeAudio, bb, (jint) b.n, (jlong) us);
    } else {
        (*env)->CallIntMethod(env, m->muxer, m->writeVideo, bb, (jint) b.n, (jlong) us, key ? JNI_TRUE : JNI_FALSE);
    }
    (*env)->DeleteLocalRef(env, bb);
    free(b.p);
}

/* Drives MediaMuxerHelper: an audio track (and a video track when the recording has video), then the frames. */
static int write_muxed(JNIEnv *env, const char *path, Track *t) {
    jclass cls = (*env)->FindClass(env, "com/netease/nrtc/muxer/MediaMuxerHelper");
    if (!cls) { (*env)->ExceptionClear(env); return 0; }
    int video = t->video.n > 0;
    jobject muxer = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    jstring jpath = (*env)->NewStringUTF(env, path);
    jboolean ok = (*env)->CallBooleanMethod(env, muxer,
            (*env)->GetMethodID(env, cls, "init", "(Ljava/lang/String;I)Z"), jpath, video ? 0 : 2);
    if (ok) {
        static const int rates[] = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000};
        int rate = t->rate ? t->rate : 16000, ch = t->channels ? t->channels : 1, index = 8;
        for (int i = 0; i < 12; i++) if (rates[i] == rate) index = i;
        unsigned char csd[2] = {(unsigned char) (0x10 | index >> 1), (unsigned char) ((index & 1) << 7 | ch << 3)}; /* AAC-LC */
        static unsigned char sps[8] = {0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1e};
        static unsigned char pps[8] = {0, 0, 0, 1, 0x68, 0xce, 0x3c, 0x80};
        Muxing m = {env, muxer, (*env)->GetMethodID(env, cls, "writeAudio", "(Ljava/nio/ByteBuffer;IJ)I"),
                    (*env)->GetMethodID(env, cls, "writeVideo", "(Ljava/nio/ByteBuffer;IJZ)I")};
        (*env)->CallIntMethod(env, muxer, (*env)->GetMethodID(env, cls, "addAudioTrack", "(IILjava/nio/ByteBuffer;)I"),
                rate, ch, (*env)->NewDirectByteBuffer(env, csd, sizeof csd));
        if (video) {
            (*env)->CallIntMethod(env, muxer, (*env)->GetMethodID(env, cls, "addVideoTrack",
                    "(IILjava/nio/ByteBuffer;Ljava/nio/ByteBuffer;)I"), t->width, t->height,
                    (*env)->NewDirectByteBuffer(env, sps, sizeof sps), (*env)->NewDirectByteBuffer(env, pps, sizeof pps));
        }
        track_frames(t, emit_muxer, &m);
    }
    (*env)->CallVoidMethod(env, muxer, (*env)->GetMethodID(env, cls, "release", "()V"));
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return 0; }
    return ok;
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
    pthread_mutex_lock(&recMu);
    int i = 0;
    while (i < MAX_RECS && recs[i]) i++;
    if (i < MAX_RECS) recs[i] = s;
    pthread_mutex_unlock(&recMu);
    if (i == MAX_RECS) { free(s); return 0; }
    return (jlong) (intptr_t) s;
}

JNIEXPORT void JNICALL Java_com_netease_nrtc_rec_impl_RecEngine_dispose(JNIEnv *env, jobject thiz, jlong handle) {
    pthread_mutex_lock(&recMu);
    RecState *s = rec_of(handle);
    for (int i = 0; s && i < MAX_RECS; i++) if (recs[i] == s) recs[i] = NULL;
    for (int i = 0; s && i < MAX_TRACKS; i++) if (s->tracks[i].used) track_free(&s->tracks[i]);
    pthread_mutex_unlock(&recMu);
    free(s);
}

JNIEXPORT void JNICALL Java_com_netease_nrtc_rec_impl_RecEngine_setAudioType(JNIEnv *env, jobject thiz, jlong handle,
                                                                           jint type) {
    pthread_mutex_lock(&recMu);
    RecState *s = rec_of(handle);
    if (s) s->audioType = type;
    pthread_mutex_unlock(&recMu);
}

JNIEXPORT void JNICALL Java_com_netease_nrtc_rec_impl_RecEngine_writeAudio(JNIEnv *env, jobject thiz, jlong handle, jlong uid,
                                                                         jint fmt, jobject data, jint bytes, jint rate, jint ch) {
    const int16_t *in = data ? (*env)->GetDirectBufferAddress(env, data) : NULL;
    if (!in || rate <= 0 || ch <= 0 || bytes < 2 * ch) return;
    pthread_mutex_lock(&recMu);
    RecState *s = rec_of(handle);
    Track *t = s ? track_of(s, fmt == 2 ? 0 : uid, fmt, 1) : NULL;
    if (t) track_audio(t, uid, in, bytes / 2 / ch, rate, ch);
    pthread_mutex_unlock(&recMu);
}

JNIEXPORT void JNICALL Java_com_netease_nrtc_rec_impl_RecEngine_writeVideo(JNIEnv *env, jobject thiz, jlong handle, jlong uid,
                                                                         jbyteArray data, jint size, jint width, jint height,
                                                                         jboolean key) {
    if (!data || size <= 0 || size > (*env)->GetArrayLength(env, data)) return;
    pthread_mutex_lock(&recMu);
    RecState *s = rec_of(handle);
    Track *t = s ? track_of(s, uid, 1, 1) : NULL;
    if (t) {
        unsigned char h[9];
        put_le(h, (unsigned) (now_ms() - t->startMs), 4);
        h[4] = key;
        put_le(h + 5, (unsigned) size, 4);
        buf_put(&t->video, h, sizeof h);
        buf_grow(&t->video, (size_t) size);
        (*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *) (t->video.p + t->video.n));
        t->video.n += (size_t) size;
        if (!t->width) { t->width = width; t->height = height; }
    }
    pthread_mutex_unlock(&recMu);
}

/* fmt 1: the audio-video recording of uid; fmt 2: the audio recording. */
JNIEXPORT void JNICALL Java_com_netease_nrtc_rec_impl_RecEngine_flush(JNIEnv *env, jobject thiz, jlong handle,
                                                                    jlong uid, jint fmt) {
    Track t = {0};
    char path[1200];
    pthread_mutex_lock(&recMu);
    RecState *s = rec_of(handle);
    Track *kept = s ? track_of(s, fmt == 2 ? 0 : uid, fmt, 0) : NULL;
    if (kept) {
        t = *kept;
        kept->used = 0;
    }
    int wav = s && (s->audioType == REC_TYPE_AUDIO_WAV || !s->hardware), hardware = s && s->hardware;
    if (s) {
        make_dirs(s->dir);
        if (fmt == 1) {
            snprintf(path, sizeof path, "%s/%lld-%lld.mp4", s->dir, (long long) uid, now_ms());
        } else {
            snprintf(path, sizeof path, "%s/audio-%lld.%s", s->dir, now_ms(), wav ? "wav" : "aac");
        }
    }
    pthread_mutex_unlock(&recMu);
    if (!s) return;
    int ok = fmt == 2 && wav ? write_wav(path, &t) : hardware ? write_muxed(env, path, &t) : write_plain(path, &t);
    track_free(&t);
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
