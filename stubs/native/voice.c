/* Stand-in for the native voice engine (VoiceEngineNative, AudioEffectLoader): keeps settings, passes captured frames on, plays out
 * the frames the transport received, plays mixing files through AudioFileDecoder paced by the audio decoded, and cached
 * effects (looped as asked) on a 10 ms clock. */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define VE(m) Java_com_netease_nrtc_voice_VoiceEngineNative_##m
#define MAX_EFFECTS 16
#define MAX_SPEAKERS 64

int neAudioSenders(JNIEnv *env, jobject handler, jlong *uids, int max); /* engine.c */

typedef struct {
    int id;         /* 0 = free slot */
    int lengthMs;
    int posMs;
    int loops;      /* plays left, this one included */
    int playing;
    int paused;
} Effect;

typedef struct {
    JavaVM *vm;
    jobject cb;             /* AudioNativeCallback */
    jobject handler;        /* the callback's frame handler: the sink of the transport that receives for this engine */
    jobject loader;         /* AudioEffectLoader */
    jclass frameCls;        /* WrappedNativeAudioFrame */
    jclass decoderCls;      /* AudioFileDecoder */
    jclass fileCls;
    pthread_mutex_t mu;
    pthread_t worker;
    int running;
    /* settings */
    int sampleRate, channels;
    int sending, recording, loopback, processing;
    int level, ticks;   /* peak of the last captured frame; worker ticks */
    int capPeak, sentPeak, capInterval; /* since the last getAudioStats: peaks captured and sent, ms between frames */
    long long lastCapMs;
    int aec, ns, nsLevel;   /* echo cancel on, noise suppression on, its mode */
    jlong spkIds[MAX_SPEAKERS];
    int spkLevels[MAX_SPEAKERS], spkCount; /* peak of each uid played out since the last report */
    /* mixing */
    jobject decoder, mixFile;   /* AudioFileDecoder on the java.io.File mixed */
    int mixing, mixLoop, mixCycles, mixPaused;
    long long mixStartMs, mixOffsetMs, mixTotalMs;
    long long mixDecodedUs; /* audio decoded so far: the file's position */
    Effect effects[MAX_EFFECTS];
} Voice;

static long long vNowMs(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static void vCheck(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static Voice *vGet(JNIEnv *env, jobject self) {
    jclass c = (*env)->GetObjectClass(env, self);
    jfieldID f = (*env)->GetFieldID(env, c, "handle", "J");
    (*env)->DeleteLocalRef(env, c);
    return (Voice *) (intptr_t) (*env)->GetLongField(env, self, f);
}

static jmethodID vMethod(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    jclass c = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, c, name, sig);
    (*env)->DeleteLocalRef(env, c);
    return m;
}

static Effect *vEffect(Voice *v, jlong id) {
    for (int i = 0; i < MAX_EFFECTS; i++) {
        if (v->effects[i].id != 0 && v->effects[i].id == id) {
            return &v->effects[i];
        }
    }
    return NULL;
}

static void vDropDecoder(JNIEnv *env, Voice *v) {
    if (v->decoder != NULL) {
        (*env)->CallVoidMethod(env, v->decoder, vMethod(env, v->decoder, "release", "()V"));
        vCheck(env);
        (*env)->DeleteGlobalRef(env, v->decoder);
        v->decoder = NULL;
    }
}

static void vReleaseDecoder(JNIEnv *env, Voice *v) {
    vDropDecoder(env, v);
    if (v->mixFile != NULL) {
        (*env)->DeleteGlobalRef(env, v->mixFile);
        v->mixFile = NULL;
    }
    v->mixing = 0;
}

/* A decoder ready at the start of the file, or NULL. */
static jobject vOpenDecoder(JNIEnv *env, Voice *v, jobject file) {
    jobject d = (*env)->NewObject(env, v->decoderCls, (*env)->GetMethodID(env, v->decoderCls, "<init>", "()V"));
    jboolean ok = (*env)->CallBooleanMethod(env, d, vMethod(env, d, "initBlock", "(Ljava/io/File;)Z"), file);
    vCheck(env);
    if (!ok) {
        (*env)->CallVoidMethod(env, d, vMethod(env, d, "release", "()V"));
        vCheck(env);
        return NULL;
    }
    return d;
}

/* One step of the mixing file: decode up to the time played so far, counting the PCM decoded (16-bit samples at the
 * track's rate and channels); 0 while it goes on, else the event. */
static int vMixStep(JNIEnv *env, Voice *v, long long *played) {
    jobject d = v->decoder;
    long long target = v->mixOffsetMs + vNowMs() - v->mixStartMs;
    for (int n = 0; n < 8 && v->mixDecodedUs / 1000 <= target; n++) {
        jboolean more = (*env)->CallBooleanMethod(env, d, vMethod(env, d, "decodeFrame", "()Z"));
        vCheck(env);
        if ((*env)->CallBooleanMethod(env, d, vMethod(env, d, "isOutputReady", "()Z"))) {
            jobject out = (*env)->CallObjectMethod(env, d, vMethod(env, d, "getOutputBuffer", "()Ljava/nio/ByteBuffer;"));
            jint limit = (*env)->CallIntMethod(env, out, vMethod(env, out, "limit", "()I"));
            jint rate = (*env)->CallIntMethod(env, d, vMethod(env, d, "getSampleRate", "()I"));
            jint ch = (*env)->CallIntMethod(env, d, vMethod(env, d, "getChannelCount", "()I"));
            vCheck(env);
            (*env)->DeleteLocalRef(env, out);
            if (rate > 0 && ch > 0) {
                v->mixDecodedUs += (long long) limit / (2 * ch) * 1000000 / rate;
            }
        }
        if (!more) {
            jboolean eos = (*env)->CallBooleanMethod(env, d, vMethod(env, d, "isOutputEos", "()Z"));
            if (!eos) {
                return 3102;
            }
            if (v->mixLoop || --v->mixCycles > 0) {
                /* the next cycle reads the file anew: the host's extractor cannot seek back */
                jobject next = vOpenDecoder(env, v, v->mixFile);
                if (next == NULL) {
                    return 3102;
                }
                vDropDecoder(env, v);
                v->decoder = (*env)->NewGlobalRef(env, next);
                (*env)->DeleteLocalRef(env, next);
                v->mixStartMs = vNowMs();
                v->mixOffsetMs = 0;
                v->mixDecodedUs = 0;
                *played = 0;
                return 0;
            }
            *played = v->mixTotalMs;
            return 3104;
        }
    }
    *played = target < v->mixTotalMs ? target : v->mixTotalMs;
    return 0;
}

/* Playout: each frame the transport holds for this engine is fetched through onGetAudioFrame (null while that uid is muted);
 * the peak of each uid's frames is its level until the next report. */
static void vPlayout(JNIEnv *env, Voice *v) {
    jlong uids[MAX_SPEAKERS];
    int n = v->handler != NULL ? neAudioSenders(env, v->handler, uids, MAX_SPEAKERS) : 0;
    jmethodID get = n > 0 ? vMethod(env, v->cb, "onGetAudioFrame", "(JI)Lcom/netease/nrtc/voice/frame/WrappedNativeAudioFrame;") : NULL;
    for (int i = 0; i < n; i++) {
        jobject f;
        for (int k = 0; k < MAX_SPEAKERS && (f = (*env)->CallObjectMethod(env, v->cb, get, uids[i], 0)) != NULL; k++) {
            jobject data = (*env)->CallObjectMethod(env, f, vMethod(env, f, "getData", "()Ljava/nio/ByteBuffer;"));
            unsigned char *pcm = data != NULL ? (*env)->GetDirectBufferAddress(env, data) : NULL;
            int bytes = (*env)->CallIntMethod(env, f, vMethod(env, f, "getSamplesPerChannel", "()I"))
                        * (*env)->CallIntMethod(env, f, vMethod(env, f, "getNumChannels", "()I")) * 2;
            int peak = 0, s = 0;
            for (int j = 0; pcm != NULL && j + 1 < bytes; j += 2) {
                int sample = abs((int16_t) (pcm[j] | (pcm[j + 1] << 8)));
                peak = sample > peak ? sample : peak;
            }
            while (s < v->spkCount && v->spkIds[s] != uids[i]) {
                s++;
            }
            if (s == v->spkCount && s < MAX_SPEAKERS) {
                v->spkIds[v->spkCount] = uids[i];
                v->spkLevels[v->spkCount++] = 0;
            }
            if (s < v->spkCount && peak > v->spkLevels[s]) {
                v->spkLevels[s] = peak;
            }
            (*env)->CallVoidMethod(env, f, vMethod(env, f, "recycle", "()V"));
            (*env)->DeleteLocalRef(env, data);
            (*env)->DeleteLocalRef(env, f);
        }
        vCheck(env);
    }
}

static void *vWorker(void *arg) {
    Voice *v = (Voice *) arg;
    JNIEnv *env;
    (*v->vm)->AttachCurrentThread(v->vm, (void **) &env, NULL);
    while (1) {
        int effectDone[MAX_EFFECTS];
        int doneCount = 0, mixEvent = 0, mixReport = 0;
        long long played = 0, total = 0;
        vPlayout(env, v);
        pthread_mutex_lock(&v->mu);
        if (!v->running) {
            pthread_mutex_unlock(&v->mu);
            break;
        }
        if (v->mixing && !v->mixPaused && v->decoder != NULL) {
            mixEvent = vMixStep(env, v, &played);
            total = v->mixTotalMs;
            mixReport = 1;
            if (mixEvent != 0) {
                vReleaseDecoder(env, v);
            }
        }
        for (int i = 0; i < MAX_EFFECTS; i++) {
            Effect *e = &v->effects[i];
            if (e->id != 0 && e->playing && !e->paused) {
                e->posMs += 10;
                if (e->posMs >= e->lengthMs) {
                    e->posMs = 0;
                    if (--e->loops <= 0) {
                        e->playing = 0;
                        effectDone[doneCount++] = e->id;
                    }
                }
            }
        }
        int report = (v->sending || v->spkCount > 0) && ++v->ticks % 20 == 0;
        int level = v->level;
        pthread_mutex_unlock(&v->mu);
        if (report) {
            /* every 200 ms while sending or playing out: the uids played out and their levels, the captured level as the total */
            jlongArray ids = (*env)->NewLongArray(env, v->spkCount);
            jintArray levels = (*env)->NewIntArray(env, v->spkCount);
            (*env)->SetLongArrayRegion(env, ids, 0, v->spkCount, v->spkIds);
            (*env)->SetIntArrayRegion(env, levels, 0, v->spkCount, v->spkLevels);
            (*env)->CallVoidMethod(env, v->cb, vMethod(env, v->cb, "onReportSpeaker", "(I[J[II)V"), v->spkCount, ids, levels, level);
            v->spkCount = 0;
            vCheck(env);
            (*env)->DeleteLocalRef(env, ids);
            (*env)->DeleteLocalRef(env, levels);
        }
        if (mixReport) {
            (*env)->CallVoidMethod(env, v->cb, vMethod(env, v->cb, "onAudioMixingProgress", "(JJ)V"), (jlong) played, (jlong) total);
            vCheck(env);
        }
        if (mixEvent != 0) {
            (*env)->CallVoidMethod(env, v->cb, vMethod(env, v->cb, "onAudioMixingEvent", "(I)V"), mixEvent);
            vCheck(env);
        }
        for (int i = 0; i < doneCount; i++) {
            (*env)->CallVoidMethod(env, v->cb, vMethod(env, v->cb, "onAudioEffectPlayEvent", "(II)V"), effectDone[i], 0);
            vCheck(env);
        }
        usleep(10000);
    }
    (*v->vm)->DetachCurrentThread(v->vm);
    return NULL;
}

/* ---------- engine ---------- */

JNIEXPORT jlong JNICALL VE(nativeCreate)(JNIEnv *env, jclass cls, jobject cb) {
    Voice *v = calloc(1, sizeof(Voice));
    (*env)->GetJavaVM(env, &v->vm);
    v->cb = (*env)->NewGlobalRef(env, cb);
    jclass cc = (*env)->GetObjectClass(env, cb);
    jfieldID hf = (*env)->GetFieldID(env, cc, "audioFrameHandler", "Lcom/netease/nrtc/engine/impl/AudioFrameHandler;");
    vCheck(env);
    jobject handler = hf != NULL ? (*env)->GetObjectField(env, cb, hf) : NULL;
    v->handler = handler != NULL ? (*env)->NewGlobalRef(env, handler) : NULL;
    jclass c = (*env)->FindClass(env, "com/netease/nrtc/voice/frame/WrappedNativeAudioFrame");
    v->frameCls = (*env)->NewGlobalRef(env, c);
    c = (*env)->FindClass(env, "com/netease/nrtc/voice/codec/AudioFileDecoder");
    v->decoderCls = (*env)->NewGlobalRef(env, c);
    c = (*env)->FindClass(env, "java/io/File");
    v->fileCls = (*env)->NewGlobalRef(env, c);
    vCheck(env);
    v->sampleRate = 16000;
    v->channels = 1;
    pthread_mutexattr_t attr;
    pthread_mutexattr_init(&attr);
    pthread_mutexattr_settype(&attr, PTHREAD_MUTEX_RECURSIVE);
    pthread_mutex_init(&v->mu, &attr);
    v->running = 1;
    pthread_create(&v->worker, NULL, vWorker, v);
    return (jlong) (intptr_t) v;
}

JNIEXPORT void JNICALL VE(nativeDispose)(JNIEnv *env, jclass cls, jlong h) {
    Voice *v = (Voice *) (intptr_t) h;
    if (v == NULL) {
        return;
    }
    pthread_mutex_lock(&v->mu);
    v->running = 0;
    pthread_mutex_unlock(&v->mu);
    pthread_join(v->worker, NULL);
    vReleaseDecoder(env, v);
    if (v->loader != NULL) {
        (*env)->CallVoidMethod(env, v->loader, vMethod(env, v->loader, "setNativePlayerId", "(J)V"), (jlong) 0);
        vCheck(env);
        (*env)->DeleteGlobalRef(env, v->loader);
    }
    (*env)->DeleteGlobalRef(env, v->cb);
    if (v->handler != NULL) {
        (*env)->DeleteGlobalRef(env, v->handler);
    }
    (*env)->DeleteGlobalRef(env, v->frameCls);
    (*env)->DeleteGlobalRef(env, v->decoderCls);
    (*env)->DeleteGlobalRef(env, v->fileCls);
    pthread_mutex_destroy(&v->mu);
    free(v);
}

JNIEXPORT void JNICALL VE(applyConfig)(JNIEnv *env, jobject self, jint codec, jint rate, jint frame, jint bitrate, jint channels,
                                       jint complexity, jboolean fec, jboolean dtx, jint loss, jint redundancy, jint mode) {
    Voice *v = vGet(env, self);
    v->sampleRate = rate > 0 ? rate : 16000;
    v->channels = channels > 0 ? channels : 1;
}

JNIEXPORT jboolean JNICALL VE(isRunning)(JNIEnv *env, jobject self) { return vGet(env, self)->sending; }
JNIEXPORT jint JNICALL VE(startSend)(JNIEnv *env, jobject self) { vGet(env, self)->sending = 1; return 0; }
JNIEXPORT jint JNICALL VE(stopSend)(JNIEnv *env, jobject self) { vGet(env, self)->sending = 0; return 0; }
JNIEXPORT jint JNICALL VE(getAudioSource)(JNIEnv *env, jobject self, jboolean aux) { return 7; }
JNIEXPORT void JNICALL VE(setCachePath)(JNIEnv *env, jobject self, jstring path) {}
JNIEXPORT jint JNICALL VE(setFrameRate)(JNIEnv *env, jobject self, jint rate) { return 0; }
JNIEXPORT void JNICALL VE(setCaptureGain)(JNIEnv *env, jobject self, jfloat gain) {}
JNIEXPORT void JNICALL VE(onInputDeviceChanged)(JNIEnv *env, jobject self, jint old, jboolean changed) {}
JNIEXPORT jint JNICALL VE(getSampleRate)(JNIEnv *env, jobject self) { return vGet(env, self)->sampleRate; }
JNIEXPORT jint JNICALL VE(getChannelCount)(JNIEnv *env, jobject self) { return vGet(env, self)->channels; }
JNIEXPORT jint JNICALL VE(setProfile)(JNIEnv *env, jobject self, jint profile) { return 0; }
JNIEXPORT jint JNICALL VE(configureCapture)(JNIEnv *env, jobject self, jint rate, jint channels, jboolean agc, jfloat gain) {
    Voice *v = vGet(env, self);
    if (rate <= 0 || channels <= 0) {
        return -1;
    }
    v->sampleRate = rate;
    v->channels = channels;
    return 0;
}
JNIEXPORT void JNICALL VE(setPlaybackVolume)(JNIEnv *env, jobject self, jfloat vol) {}
JNIEXPORT void JNICALL VE(setPlaybackMute)(JNIEnv *env, jobject self, jboolean mute) {}
JNIEXPORT jint JNICALL VE(enableAudioProcessing)(JNIEnv *env, jobject self, jboolean agc, jboolean ans) {
    vGet(env, self)->processing = agc || ans;
    vGet(env, self)->ns = ans;
    return 0;
}
JNIEXPORT jboolean JNICALL VE(isAudioProcessing)(JNIEnv *env, jobject self) { return vGet(env, self)->processing; }
JNIEXPORT jint JNICALL VE(sendRawFrame)(JNIEnv *env, jobject self, jbyteArray buf, jint len, jint rate, jint ch) {
    return vGet(env, self)->sending ? 0 : -1;
}
JNIEXPORT jint JNICALL VE(getAudioDeviceState)(JNIEnv *env, jobject self, jint type) { return vGet(env, self)->sending ? 1 : 0; }

static jobject vObtain(JNIEnv *env, const char *cls) {
    jclass c = (*env)->FindClass(env, cls);
    if (c == NULL) {
        vCheck(env);
        return NULL;
    }
    char sig[160];
    snprintf(sig, sizeof(sig), "()L%s;", cls);
    jobject o = (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, "obtain", sig));
    vCheck(env);
    (*env)->DeleteLocalRef(env, c);
    return o;
}

static void vSetInt(JNIEnv *env, jobject o, const char *setter, int value) {
    (*env)->CallVoidMethod(env, o, vMethod(env, o, setter, "(I)V"), value);
    vCheck(env);
}

/* The echo and noise settings given. */
JNIEXPORT jobject JNICALL VE(getConfigStats)(JNIEnv *env, jobject self) {
    Voice *v = vGet(env, self);
    jobject o = vObtain(env, "com/netease/nrtc/stats/AudioConfigStats");
    if (o != NULL) {
        vSetInt(env, o, "setApmAecType", v->aec);
        vSetInt(env, o, "setApmNsType", v->ns);
        vSetInt(env, o, "setApmNsLevel", v->nsLevel);
    }
    return o;
}

/* The captured frames since the last call: their interval and the peaks captured and sent. */
JNIEXPORT jobject JNICALL VE(getAudioStats)(JNIEnv *env, jobject self) {
    Voice *v = vGet(env, self);
    jobject o = vObtain(env, "com/netease/nrtc/stats/AudioStats");
    if (o != NULL) {
        pthread_mutex_lock(&v->mu);
        vSetInt(env, o, "setCaptureInterval", v->capInterval);
        vSetInt(env, o, "setMaxCapturedEnergy", v->capPeak);
        vSetInt(env, o, "setMaxSentEnergy", v->sentPeak);
        v->capPeak = v->sentPeak = 0;
        pthread_mutex_unlock(&v->mu);
    }
    return o;
}
JNIEXPORT jobject JNICALL VE(getApmStats)(JNIEnv *env, jobject self) { return vObtain(env, "com/netease/nrtc/stats/ApmStats"); }

JNIEXPORT jint JNICALL VE(startRecording)(JNIEnv *env, jobject self) { vGet(env, self)->recording = 1; return 0; }
JNIEXPORT jint JNICALL VE(stopRecording)(JNIEnv *env, jobject self) {
    Voice *v = vGet(env, self);
    if (!v->recording) {
        return -1;
    }
    v->recording = 0;
    return 0;
}
JNIEXPORT jint JNICALL VE(setRecordGain)(JNIEnv *env, jobject self, jfloat gain) { return 0; }
JNIEXPORT jint JNICALL VE(enableDenoise)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT void JNICALL VE(enableEarback)(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL VE(disableEarback)(JNIEnv *env, jobject self) {}
JNIEXPORT jint JNICALL VE(setVoiceProcessing)(JNIEnv *env, jobject self, jboolean on) { return 0; }
JNIEXPORT jint JNICALL VE(setCaptureDevice)(JNIEnv *env, jobject self, jint type) { return 0; }
JNIEXPORT jint JNICALL VE(getSpeakerLevels)(JNIEnv *env, jobject self, jlongArray ids) { return 0; }
JNIEXPORT jint JNICALL VE(setRecordVolume)(JNIEnv *env, jobject self, jint vol) { return 0; }
JNIEXPORT jint JNICALL VE(setSpeakerVolume)(JNIEnv *env, jobject self, jint vol) { return 0; }
JNIEXPORT void JNICALL VE(setEchoCancel)(JNIEnv *env, jobject self, jboolean on) { vGet(env, self)->aec = on; }
JNIEXPORT jint JNICALL VE(setVad)(JNIEnv *env, jobject self, jboolean on) { return 0; }
JNIEXPORT jint JNICALL VE(setVolumeLevel)(JNIEnv *env, jobject self, jint level) { return 0; }
JNIEXPORT jint JNICALL VE(setNoiseSuppression)(JNIEnv *env, jobject self, jint mode) { vGet(env, self)->nsLevel = mode; return 0; }
JNIEXPORT jint JNICALL VE(setAutoGain)(JNIEnv *env, jobject self, jboolean on) { return 0; }
JNIEXPORT jint JNICALL VE(setAgcLevel)(JNIEnv *env, jobject self, jint level) { return 0; }
JNIEXPORT jint JNICALL VE(setEchoLevel)(JNIEnv *env, jobject self, jint level) { return 0; }
JNIEXPORT jint JNICALL VE(startLoopback)(JNIEnv *env, jobject self) { vGet(env, self)->loopback = 1; return 0; }
JNIEXPORT jboolean JNICALL VE(stopLoopback)(JNIEnv *env, jobject self) {
    Voice *v = vGet(env, self);
    int was = v->loopback;
    v->loopback = 0;
    return was;
}

/* A captured frame: while sending, it goes back out through onSendAudioFrame in a pooled native frame. */
JNIEXPORT jint JNICALL VE(pushAudioFrame)(JNIEnv *env, jobject self, jobject buf, jint bytes, jint time, jint ch, jint rate, jint flag) {
    Voice *v = vGet(env, self);
    if (!v->sending) {
        return -1;
    }
    void *src = (*env)->GetDirectBufferAddress(env, buf);
    if (src == NULL || ch <= 0 || bytes <= 0) {
        return -1;
    }
    jobject frame = (*env)->CallStaticObjectMethod(env, v->frameCls,
            (*env)->GetStaticMethodID(env, v->frameCls, "obtain", "()Lcom/netease/nrtc/voice/frame/WrappedNativeAudioFrame;"));
    vCheck(env);
    if (frame == NULL) {
        return -1;
    }
    jobject data = (*env)->CallObjectMethod(env, frame, vMethod(env, frame, "getData", "()Ljava/nio/ByteBuffer;"));
    void *dst = data != NULL ? (*env)->GetDirectBufferAddress(env, data) : NULL;
    jlong cap = data != NULL ? (*env)->GetDirectBufferCapacity(env, data) : 0;
    int n = bytes < cap ? bytes : (int) cap;
    if (dst != NULL) {
        memcpy(dst, src, n);
    }
    int peak = 0;
    for (int i = 0; i + 1 < n; i += 2) {
        int sample = (int16_t) (((unsigned char *) src)[i] | (((unsigned char *) src)[i + 1] << 8));
        peak = abs(sample) > peak ? abs(sample) : peak;
    }
    v->level = peak;
    long long now = vNowMs();
    pthread_mutex_lock(&v->mu);
    v->capInterval = v->lastCapMs != 0 ? (int) (now - v->lastCapMs) : 0;
    v->lastCapMs = now;
    v->capPeak = peak > v->capPeak ? peak : v->capPeak;
    pthread_mutex_unlock(&v->mu);
    (*env)->CallVoidMethod(env, frame, vMethod(env, frame, "setNumChannels", "(I)V"), ch);
    (*env)->CallVoidMethod(env, frame, vMethod(env, frame, "setSampleRateHz", "(I)V"), rate);
    (*env)->CallVoidMethod(env, frame, vMethod(env, frame, "setSamplesPerChannel", "(I)V"), n / 2 / ch);
    (*env)->CallVoidMethod(env, frame, vMethod(env, frame, "setTimeStamp", "(J)V"), (jlong) vNowMs());
    jint ret = (*env)->CallIntMethod(env, v->cb, vMethod(env, v->cb, "onSendAudioFrame",
            "(JLcom/netease/nrtc/voice/frame/WrappedNativeAudioFrame;)I"), (jlong) 0, frame);
    vCheck(env);
    if (ret == 0) {
        pthread_mutex_lock(&v->mu);
        v->sentPeak = peak > v->sentPeak ? peak : v->sentPeak;
        pthread_mutex_unlock(&v->mu);
    }
    (*env)->CallVoidMethod(env, frame, vMethod(env, frame, "recycle", "()V"));
    vCheck(env);
    return ret;
}

/* ---------- mixing ---------- */

JNIEXPORT jint JNICALL VE(startAudioMixing)(JNIEnv *env, jobject self, jstring path, jboolean loop, jboolean replace, jint cycles, jfloat volume) {
    Voice *v = vGet(env, self);
    if (path == NULL) {
        return -1;
    }
    jobject file = (*env)->NewObject(env, v->fileCls, (*env)->GetMethodID(env, v->fileCls, "<init>", "(Ljava/lang/String;)V"), path);
    jobject d = vOpenDecoder(env, v, file);
    if (d == NULL) {
        return -1;
    }
    jlong us = (*env)->CallLongMethod(env, d, vMethod(env, d, "getDurationUs", "()J"));
    pthread_mutex_lock(&v->mu);
    vReleaseDecoder(env, v);
    v->decoder = (*env)->NewGlobalRef(env, d);
    v->mixFile = (*env)->NewGlobalRef(env, file);
    v->mixTotalMs = us / 1000;
    v->mixLoop = loop;
    v->mixCycles = cycles > 0 ? cycles : 1;
    v->mixStartMs = vNowMs();
    v->mixOffsetMs = 0;
    v->mixDecodedUs = 0;
    v->mixPaused = 0;
    v->mixing = 1;
    pthread_mutex_unlock(&v->mu);
    return 0;
}

JNIEXPORT jint JNICALL VE(pauseAudioMixing)(JNIEnv *env, jobject self) {
    Voice *v = vGet(env, self);
    pthread_mutex_lock(&v->mu);
    int ret = v->mixing && !v->mixPaused ? 0 : -1;
    if (ret == 0) {
        v->mixOffsetMs += vNowMs() - v->mixStartMs;
        v->mixPaused = 1;
    }
    pthread_mutex_unlock(&v->mu);
    return ret;
}

JNIEXPORT jint JNICALL VE(resumeAudioMixing)(JNIEnv *env, jobject self) {
    Voice *v = vGet(env, self);
    pthread_mutex_lock(&v->mu);
    int ret = v->mixing && v->mixPaused ? 0 : -1;
    if (ret == 0) {
        v->mixStartMs = vNowMs();
        v->mixPaused = 0;
    }
    pthread_mutex_unlock(&v->mu);
    return ret;
}

JNIEXPORT jint JNICALL VE(setAudioMixingSendVolume)(JNIEnv *env, jobject self, jfloat volume) {
    Voice *v = vGet(env, self);
    return !v->mixing || volume < 0 ? -1 : 0;
}

JNIEXPORT jint JNICALL VE(setAudioMixingPlaybackVolume)(JNIEnv *env, jobject self, jfloat volume) {
    Voice *v = vGet(env, self);
    return !v->mixing || volume < 0 ? -1 : 0;
}

JNIEXPORT jint JNICALL VE(stopAudioMixing)(JNIEnv *env, jobject self) {
    Voice *v = vGet(env, self);
    pthread_mutex_lock(&v->mu);
    int was = v->mixing;
    vReleaseDecoder(env, v);
    pthread_mutex_unlock(&v->mu);
    return was ? 0 : -1;
}

JNIEXPORT jint JNICALL VE(setMixingProgress)(JNIEnv *env, jobject self, jlong ms) {
    Voice *v = vGet(env, self);
    int ret = -1;
    pthread_mutex_lock(&v->mu);
    if (v->mixing && v->decoder != NULL && ms >= 0 && ms <= v->mixTotalMs) {
        jboolean ok = (*env)->CallBooleanMethod(env, v->decoder, vMethod(env, v->decoder, "seekTo", "(J)Z"), ms * 1000);
        vCheck(env);
        if (ok) {
            v->mixOffsetMs = ms;
            v->mixStartMs = vNowMs();
            v->mixDecodedUs = ms * 1000;
            ret = 0;
        }
    }
    pthread_mutex_unlock(&v->mu);
    return ret;
}

JNIEXPORT jboolean JNICALL VE(setAudioMixingPosition)(JNIEnv *env, jobject self, jlong pos, jlong duration) {
    return VE(setMixingProgress)(env, self, pos) == 0;
}

/* ---------- effects ---------- */

JNIEXPORT jint JNICALL VE(setEffectLoader)(JNIEnv *env, jobject self, jobject loader) {
    Voice *v = vGet(env, self);
    if (v->loader != NULL) {
        (*env)->DeleteGlobalRef(env, v->loader);
        v->loader = NULL;
    }
    if (loader == NULL) {
        return 0;
    }
    v->loader = (*env)->NewGlobalRef(env, loader);
    (*env)->CallVoidMethod(env, loader, vMethod(env, loader, "setNativePlayerId", "(J)V"), (jlong) (intptr_t) v);
    vCheck(env);
    return 0;
}

static jint vEffectOp(JNIEnv *env, jobject self, jlong id, int op, int loops) {
    Voice *v = vGet(env, self);
    pthread_mutex_lock(&v->mu);
    Effect *e = vEffect(v, id);
    if (e != NULL) {
        switch (op) {
            case 0: e->playing = 1; e->paused = 0; e->posMs = 0; e->loops = loops; break;   /* start */
            case 1: e->playing = 0; e->paused = 0; e->posMs = 0; break;   /* stop, release */
            case 2: e->paused = 1; break;                                  /* pause */
            case 3: e->paused = 0; break;                                  /* resume */
            case 4: e->posMs = 0; break;                                   /* position */
        }
    }
    pthread_mutex_unlock(&v->mu);
    return e != NULL ? 0 : -1;
}

JNIEXPORT jint JNICALL VE(startAudioEffect)(JNIEnv *env, jobject self, jlong id, jint loops) {
    return vEffectOp(env, self, id, 0, loops > 0 ? loops : 1);
}
JNIEXPORT jint JNICALL VE(stopAudioEffect)(JNIEnv *env, jobject self, jlong id) { return vEffectOp(env, self, id, 1, 0); }
JNIEXPORT jint JNICALL VE(pauseAudioEffect)(JNIEnv *env, jobject self, jlong id) { return vEffectOp(env, self, id, 2, 0); }
JNIEXPORT void JNICALL VE(resumeAudioEffect)(JNIEnv *env, jobject self, jlong id) { vEffectOp(env, self, id, 3, 0); }
JNIEXPORT void JNICALL VE(releaseAudioEffect)(JNIEnv *env, jobject self, jlong id) { vEffectOp(env, self, id, 1, 0); }
JNIEXPORT jint JNICALL VE(setAudioEffectPosition)(JNIEnv *env, jobject self, jlong id) { return vEffectOp(env, self, id, 4, 0); }

JNIEXPORT jboolean JNICALL VE(setEffectEnabled)(JNIEnv *env, jobject self, jlong id, jboolean on) {
    Voice *v = vGet(env, self);
    pthread_mutex_lock(&v->mu);
    int found = vEffect(v, id) != NULL;
    pthread_mutex_unlock(&v->mu);
    return found;
}

JNIEXPORT jboolean JNICALL VE(isAudioEffectPlaying)(JNIEnv *env, jobject self, jlong id) {
    Voice *v = vGet(env, self);
    pthread_mutex_lock(&v->mu);
    Effect *e = vEffect(v, id);
    int playing = e != NULL && e->playing && !e->paused;
    pthread_mutex_unlock(&v->mu);
    return playing;
}

JNIEXPORT jint JNICALL Java_com_netease_nrtc_voice_effect_AudioEffectLoader_cacheAudioEffect(
        JNIEnv *env, jobject self, jlong player, jint id, jobject buffer, jint size, jint rate, jint channels) {
    Voice *v = (Voice *) (intptr_t) player;
    if (v == NULL || id == 0 || size <= 0 || rate <= 0 || channels <= 0) {
        return -1;
    }
    int ret = -1;
    pthread_mutex_lock(&v->mu);
    Effect *e = vEffect(v, id);
    for (int i = 0; e == NULL && i < MAX_EFFECTS; i++) {
        if (v->effects[i].id == 0) {
            e = &v->effects[i];
        }
    }
    if (e != NULL) {
        memset(e, 0, sizeof(Effect));
        e->id = id;
        e->lengthMs = (int) ((long long) size * 1000 / ((long long) rate * channels * 2));
        ret = 0;
    }
    pthread_mutex_unlock(&v->mu);
    return ret;
}

JNIEXPORT void JNICALL Java_com_netease_nrtc_voice_effect_AudioEffectLoader_unloadCache(JNIEnv *env, jobject self, jlong player, jint id) {
    Voice *v = (Voice *) (intptr_t) player;
    if (v == NULL) {
        return;
    }
    pthread_mutex_lock(&v->mu);
    Effect *e = vEffect(v, id);
    if (e != NULL) {
        e->id = 0;
    }
    pthread_mutex_unlock(&v->mu);
}
