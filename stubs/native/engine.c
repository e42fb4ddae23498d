/* Stand-in for the native media transport and tracer (NEMediaEngine, Trace): keeps who is logged into each channel in the process,
 * passes audio, video and notices between them, counts what passed (bytes, packets, waits) and calls the sinks back. */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define MAX_PEERS 64
#define MAX_INBOX 100

/* One received audio frame: 16-bit PCM as the sender's voice engine gave it. */
typedef struct Pcm {
    jlong uid;
    long long sentUs;
    jint rate, channels, bytes;
    struct Pcm *next;
    unsigned char data[];
} Pcm;

/* What passed: sent (audio, video key and other frames), received, dropped unplayed, and the wait of audio between send and playout. */
typedef struct {
    long long aPackets, aBytes, iPackets, iBytes, pPackets, pBytes;
    long long rxAudio, rxVideo, rxBytes, lost;
    long long delayUs, delays;
} Traffic;

typedef struct {
    jlong uid;
    Traffic t;
} Member;

typedef struct Engine {
    jobject sink;
    jlong channel;
    jlong uid;
    jint clientType;
    int logged;
    jlong subs[MAX_PEERS]; /* uids whose video this engine subscribed to */
    int subCount;
    jlong stopped[MAX_PEERS]; /* uids whose video this engine stopped receiving */
    int stopCount;
    Pcm *inbox; /* audio sent to this engine, oldest first */
    int inboxCount;
    Traffic sum, mark; /* since login; at the last net stats read */
    long long markUs;
    int rtt;
    Member members[MAX_PEERS]; /* what came from each uid */
    int memberCount;
    struct Engine *next;
} Engine;

static Engine *engines;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static FILE *traceFile;

/* ---------- helpers ---------- */

static void check(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static void callVoid(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    if (m != NULL) {
        va_list args;
        va_start(args, sig);
        (*env)->CallVoidMethodV(env, obj, m, args);
        va_end(args);
    }
    check(env);
    (*env)->DeleteLocalRef(env, cls);
}

static jlong callLong(JNIEnv *env, jobject obj, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, cls, name, "()J");
    jlong v = m != NULL ? (*env)->CallLongMethod(env, obj, m) : 0;
    check(env);
    (*env)->DeleteLocalRef(env, cls);
    return v;
}

static jint callInt(JNIEnv *env, jobject obj, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, cls, name, "()I");
    jint v = m != NULL ? (*env)->CallIntMethod(env, obj, m) : 0;
    check(env);
    (*env)->DeleteLocalRef(env, cls);
    return v;
}

static jobject newObject(JNIEnv *env, const char *clsName, const char *sig, ...) {
    jclass cls = (*env)->FindClass(env, clsName);
    jobject obj = NULL;
    if (cls != NULL) {
        jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", sig);
        if (ctor != NULL) {
            va_list args;
            va_start(args, sig);
            obj = (*env)->NewObjectV(env, cls, ctor, args);
            va_end(args);
        }
        (*env)->DeleteLocalRef(env, cls);
    }
    check(env);
    return obj;
}

static jobject callObject(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    jobject v = m != NULL ? (*env)->CallObjectMethod(env, obj, m) : NULL;
    check(env);
    (*env)->DeleteLocalRef(env, cls);
    return v;
}

static int has(const jlong *list, int n, jlong uid) {
    for (int i = 0; i < n; i++) {
        if (list[i] == uid) {
            return 1;
        }
    }
    return 0;
}

static long long nowUs(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000000 + ts.tv_nsec / 1000;
}

/* What came to e from uid, under the lock. */
static Traffic *from(Engine *e, jlong uid) {
    for (int i = 0; i < e->memberCount; i++) {
        if (e->members[i].uid == uid) {
            return &e->members[i].t;
        }
    }
    Member *m = &e->members[e->memberCount < MAX_PEERS ? e->memberCount++ : MAX_PEERS - 1];
    memset(m, 0, sizeof(Member));
    m->uid = uid;
    return &m->t;
}

static void setLong(JNIEnv *env, jobject obj, const char *name, jlong value) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID f = (*env)->GetFieldID(env, cls, name, "J");
    if (f != NULL) {
        (*env)->SetLongField(env, obj, f, value);
    }
    check(env);
    (*env)->DeleteLocalRef(env, cls);
}

static void setInt(JNIEnv *env, jobject obj, const char *name, jint value) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID f = (*env)->GetFieldID(env, cls, name, "I");
    if (f != NULL) {
        (*env)->SetIntField(env, obj, f, value);
    }
    check(env);
    (*env)->DeleteLocalRef(env, cls);
}

/* An RTCStats of the given names and values. */
static jobject rtcStats(JNIEnv *env, const char **names, const long long *values, int n) {
    jobject map = newObject(env, "java/util/HashMap", "()V");
    jclass longCls = (*env)->FindClass(env, "java/lang/Long");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, longCls, "valueOf", "(J)Ljava/lang/Long;");
    jclass mapCls = (*env)->GetObjectClass(env, map);
    jmethodID put = (*env)->GetMethodID(env, mapCls, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    for (int i = 0; i < n; i++) {
        jstring key = (*env)->NewStringUTF(env, names[i]);
        jobject value = (*env)->CallStaticObjectMethod(env, longCls, valueOf, (jlong) values[i]);
        (*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, map, put, key, value));
        (*env)->DeleteLocalRef(env, key);
        (*env)->DeleteLocalRef(env, value);
    }
    jclass statsCls = (*env)->FindClass(env, "com/netease/nrtc/stats/RTCStats");
    jobject stats = (*env)->CallStaticObjectMethod(env, statsCls,
            (*env)->GetStaticMethodID(env, statsCls, "create", "(Ljava/util/Map;)Lcom/netease/nrtc/stats/RTCStats;"), map);
    check(env);
    (*env)->DeleteLocalRef(env, longCls);
    (*env)->DeleteLocalRef(env, mapCls);
    (*env)->DeleteLocalRef(env, statsCls);
    return stats;
}

/* Drops the queued audio of an engine, under the lock. */
static void clearInbox(Engine *e) {
    while (e->inbox != NULL) {
        Pcm *p = e->inbox;
        e->inbox = p->next;
        free(p);
    }
    e->inboxCount = 0;
}

/* The pooled stats objects come from their static obtain(). */
static jobject obtain(JNIEnv *env, const char *clsName, const char *sig) {
    jclass cls = (*env)->FindClass(env, clsName);
    jobject obj = NULL;
    if (cls != NULL) {
        jmethodID m = (*env)->GetStaticMethodID(env, cls, "obtain", sig);
        if (m != NULL) {
            obj = (*env)->CallStaticObjectMethod(env, cls, m);
        }
        (*env)->DeleteLocalRef(env, cls);
    }
    check(env);
    return obj;
}

/* Collects, under the lock, global refs to the sinks and uids of the other logged-in engines of a channel. */
static int peersOf(JNIEnv *env, Engine *self, jobject *sinks, jlong *uids) {
    int n = 0;
    pthread_mutex_lock(&mu);
    for (Engine *e = engines; e != NULL && n < MAX_PEERS; e = e->next) {
        if (e != self && e->logged && e->channel == self->channel) {
            sinks[n] = (*env)->NewGlobalRef(env, e->sink);
            uids[n] = e->uid;
            n++;
        }
    }
    pthread_mutex_unlock(&mu);
    return n;
}

static void releasePeers(JNIEnv *env, jobject *sinks, int n) {
    for (int i = 0; i < n; i++) {
        (*env)->DeleteGlobalRef(env, sinks[i]);
    }
}

/* ---------- Trace ---------- */

static void traceLine(JNIEnv *env, char level, jstring tag, jlong uid, jstring text) {
    if (traceFile == NULL) {
        return;
    }
    const char *t = tag != NULL ? (*env)->GetStringUTFChars(env, tag, NULL) : NULL;
    const char *m = text != NULL ? (*env)->GetStringUTFChars(env, text, NULL) : NULL;
    fprintf(traceFile, "%ld %c [%s] %lld %s\n", (long) time(NULL), level, t ? t : "", (long long) uid, m ? m : "");
    fflush(traceFile);
    if (t) (*env)->ReleaseStringUTFChars(env, tag, t);
    if (m) (*env)->ReleaseStringUTFChars(env, text, m);
}

JNIEXPORT jint JNICALL Java_com_netease_nrtc_base_Trace_nativeSetTraceFile(JNIEnv *env, jclass c, jstring folder, jboolean append) {
    if (folder == NULL) {
        return -1;
    }
    const char *dir = (*env)->GetStringUTFChars(env, folder, NULL);
    char path[4096];
    snprintf(path, sizeof(path), "%s/nrtc_trace.log", dir);
    (*env)->ReleaseStringUTFChars(env, folder, dir);
    if (traceFile != NULL) {
        fclose(traceFile);
    }
    traceFile = fopen(path, append ? "a" : "w");
    return traceFile != NULL ? 0 : -1;
}

JNIEXPORT void JNICALL Java_com_netease_nrtc_base_Trace_nativeSetTraceFilter(JNIEnv *env, jclass c, jint filter) {}
JNIEXPORT void JNICALL Java_com_netease_nrtc_base_Trace_nativeCreate(JNIEnv *env, jclass c) {}

JNIEXPORT void JNICALL Java_com_netease_nrtc_base_Trace_nativeDispose(JNIEnv *env, jclass c) {
    if (traceFile != NULL) {
        fclose(traceFile);
        traceFile = NULL;
    }
}

JNIEXPORT void JNICALL Java_com_netease_nrtc_base_Trace_nativeInfo(JNIEnv *env, jclass c, jstring tag, jlong uid, jstring text) { traceLine(env, 'I', tag, uid, text); }
JNIEXPORT void JNICALL Java_com_netease_nrtc_base_Trace_nativeError(JNIEnv *env, jclass c, jstring tag, jlong uid, jstring text) { traceLine(env, 'E', tag, uid, text); }
JNIEXPORT void JNICALL Java_com_netease_nrtc_base_Trace_nativeDebug(JNIEnv *env, jclass c, jstring tag, jlong uid, jstring text) { traceLine(env, 'D', tag, uid, text); }
JNIEXPORT void JNICALL Java_com_netease_nrtc_base_Trace_nativeWarn(JNIEnv *env, jclass c, jstring tag, jlong uid, jstring text) { traceLine(env, 'W', tag, uid, text); }

/* ---------- NEMediaEngine ---------- */

#define NE(name) Java_com_netease_nrtc_internal_NEMediaEngine_##name
#define E(h) ((Engine *) (intptr_t) (h))

JNIEXPORT jint JNICALL NE(nativeVersion)(JNIEnv *env, jclass c) { return 470; }

JNIEXPORT jlong JNICALL NE(nativeCreate)(JNIEnv *env, jobject thiz, jobject sink) {
    Engine *e = calloc(1, sizeof(Engine));
    if (e == NULL) {
        return 0;
    }
    e->sink = (*env)->NewGlobalRef(env, sink);
    pthread_mutex_lock(&mu);
    e->next = engines;
    engines = e;
    pthread_mutex_unlock(&mu);
    return (jlong) (intptr_t) e;
}

JNIEXPORT jint JNICALL NE(nativeDispose)(JNIEnv *env, jobject thiz, jlong h) {
    Engine *e = E(h);
    if (e == NULL) {
        return -1;
    }
    pthread_mutex_lock(&mu);
    for (Engine **p = &engines; *p != NULL; p = &(*p)->next) {
        if (*p == e) {
            *p = e->next;
            break;
        }
    }
    clearInbox(e);
    pthread_mutex_unlock(&mu);
    (*env)->DeleteGlobalRef(env, e->sink);
    free(e);
    return 0;
}

/* Logs in at once (code 200); every other engine logged into the same channel and this one hear of each other. */
JNIEXPORT jint JNICALL NE(nativeLogin)(JNIEnv *env, jobject thiz, jlong h, jobject config) {
    Engine *e = E(h);
    if (e == NULL || config == NULL) {
        return -1;
    }
    jlong channel = callLong(env, config, "getChannelId");
    jlong uid = callLong(env, config, "getClientId");
    jint clientType = callInt(env, config, "getClientType");
    pthread_mutex_lock(&mu);
    e->channel = channel;
    e->uid = uid;
    e->clientType = clientType;
    e->logged = 1;
    e->subCount = 0;
    e->stopCount = 0;
    clearInbox(e);
    memset(&e->sum, 0, sizeof(Traffic));
    e->mark = e->sum;
    e->markUs = nowUs();
    e->rtt = 0;
    e->memberCount = 0;
    pthread_mutex_unlock(&mu);

    jstring ip = (*env)->NewStringUTF(env, "127.0.0.1");
    jobject res = newObject(env, "com/netease/nrtc/internal/LoginResInfo", "(ILjava/lang/String;I)V", 200, ip, 0);
    callVoid(env, e->sink, "onLogin", "(Lcom/netease/nrtc/internal/LoginResInfo;)V", res);

    jobject sinks[MAX_PEERS];
    jlong uids[MAX_PEERS];
    int n = peersOf(env, e, sinks, uids);
    for (int i = 0; i < n; i++) {
        jobject mine = newObject(env, "com/netease/nrtc/internal/PeopleJoinInfo", "(II)V", clientType, 0);
        callVoid(env, sinks[i], "onPeopleJoined", "(JLcom/netease/nrtc/internal/PeopleJoinInfo;)V", uid, mine);
        jobject theirs = newObject(env, "com/netease/nrtc/internal/PeopleJoinInfo", "(II)V", clientType, 0);
        callVoid(env, e->sink, "onPeopleJoined", "(JLcom/netease/nrtc/internal/PeopleJoinInfo;)V", uids[i], theirs);
        jobject c1 = newObject(env, "com/netease/nrtc/internal/ConnectInfo", "(JZ)V", uid, JNI_FALSE);
        callVoid(env, sinks[i], "onConnected", "(Lcom/netease/nrtc/internal/ConnectInfo;)V", c1);
        jobject c2 = newObject(env, "com/netease/nrtc/internal/ConnectInfo", "(JZ)V", uids[i], JNI_FALSE);
        callVoid(env, e->sink, "onConnected", "(Lcom/netease/nrtc/internal/ConnectInfo;)V", c2);
    }
    releasePeers(env, sinks, n);
    return 0;
}

/* The others of the channel hear this uid leave; this sink hears the logout finish. */
JNIEXPORT jint JNICALL NE(nativeLogout)(JNIEnv *env, jobject thiz, jlong h, jint encoderFreezeTime, jint decoderFreezeTime, jint audioFreezeTime) {
    Engine *e = E(h);
    if (e == NULL) {
        return -1;
    }
    jobject sinks[MAX_PEERS];
    jlong uids[MAX_PEERS];
    int n = peersOf(env, e, sinks, uids);
    pthread_mutex_lock(&mu);
    e->logged = 0;
    clearInbox(e);
    pthread_mutex_unlock(&mu);
    for (int i = 0; i < n; i++) {
        callVoid(env, sinks[i], "onPeopleLeft", "(JI)V", e->uid, 0);
    }
    releasePeers(env, sinks, n);
    callVoid(env, e->sink, "onLogoutFinished", "()V");
    return 0;
}

JNIEXPORT jint JNICALL NE(nativeRelogin)(JNIEnv *env, jobject thiz, jlong h) { return 0; }
JNIEXPORT jint JNICALL NE(nativeSetVideoBitrateThreshold)(JNIEnv *env, jobject thiz, jlong h, jint maxRate, jint minRate) { return 0; }
JNIEXPORT jint JNICALL NE(nativeSetAudioBitrateRttThreshold)(JNIEnv *env, jobject thiz, jlong h, jint maxRate, jint minRate, jint rttMax, jint rttMin) { return 0; }
JNIEXPORT jint JNICALL NE(nativeSetQosParams)(JNIEnv *env, jobject thiz, jlong h, jint videoEncodeMode, jint videoEncodeCode,
        jint lowerNetType, jint audioQosMode, jboolean audioFullBandwidth, jint videoStrategyType, jint offVideoThreshold,
        jint enableOfflineMode, jint arqMode) { return 0; }
JNIEXPORT jint JNICALL NE(nativeSetVideoRealBitrate)(JNIEnv *env, jobject thiz, jlong h, jlong bitrate) { return 0; }
JNIEXPORT jint JNICALL NE(nativeSetNetType)(JNIEnv *env, jobject thiz, jlong h, jint type) { return 0; }
JNIEXPORT jint JNICALL NE(nativeSetMode)(JNIEnv *env, jobject thiz, jlong h, jint mode) { return 0; }
/* A stopped uid's video no longer reaches this engine (see nativeSendVideo). */
JNIEXPORT jint JNICALL NE(nativeSetVideoJitterState)(JNIEnv *env, jobject thiz, jlong h, jlong uid, jboolean start) {
    Engine *e = E(h);
    if (e == NULL) {
        return -1;
    }
    pthread_mutex_lock(&mu);
    for (int i = 0; i < e->stopCount; i++) {
        if (e->stopped[i] == uid) {
            e->stopped[i--] = e->stopped[--e->stopCount];
        }
    }
    if (!start && e->stopCount < MAX_PEERS) {
        e->stopped[e->stopCount++] = uid;
    }
    pthread_mutex_unlock(&mu);
    return 0;
}

/* A sent frame is queued at every other logged-in engine of the channel (the oldest go past MAX_INBOX); nativeGetAudio hands it out there. */
JNIEXPORT jint JNICALL NE(nativeSendAudio)(JNIEnv *env, jobject thiz, jlong h, jobject frame) {
    Engine *self = E(h);
    if (self == NULL || frame == NULL) {
        return -1;
    }
    jobject buf = callObject(env, frame, "getData", "()Ljava/nio/ByteBuffer;");
    unsigned char *src = buf != NULL ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
    jint ch = callInt(env, frame, "getNumChannels");
    jint rate = callInt(env, frame, "getSampleRateHz");
    jint bytes = callInt(env, frame, "getSamplesPerChannel") * ch * 2;
    if (src == NULL || ch <= 0 || bytes <= 0 || bytes > (*env)->GetDirectBufferCapacity(env, buf)) {
        return -1;
    }
    int sent = 0;
    pthread_mutex_lock(&mu);
    for (Engine *e = engines; e != NULL && self->logged; e = e->next) {
        Pcm *p = e != self && e->logged && e->channel == self->channel ? malloc(sizeof(Pcm) + bytes) : NULL;
        if (p == NULL) {
            continue;
        }
        *p = (Pcm) {self->uid, nowUs(), rate, ch, bytes, NULL};
        memcpy(p->data, src, bytes);
        sent = 1;
        e->sum.rxAudio++;
        e->sum.rxBytes += bytes;
        from(e, self->uid)->rxAudio++;
        from(e, self->uid)->rxBytes += bytes;
        Pcm **tail = &e->inbox;
        while (*tail != NULL) {
            tail = &(*tail)->next;
        }
        *tail = p;
        if (++e->inboxCount > MAX_INBOX) {
            p = e->inbox;
            e->inbox = p->next;
            e->inboxCount--;
            e->sum.lost++;
            from(e, p->uid)->lost++;
            free(p);
        }
    }
    self->sum.aPackets += sent;
    self->sum.aBytes += sent * bytes;
    pthread_mutex_unlock(&mu);
    (*env)->DeleteLocalRef(env, buf);
    return 0;
}

/* For the voice stand-in: the uids whose audio waits at the engine whose sink is the given frame handler. */
int neAudioSenders(JNIEnv *env, jobject handler, jlong *uids, int max) {
    int n = 0;
    pthread_mutex_lock(&mu);
    for (Engine *e = engines; e != NULL; e = e->next) {
        for (Pcm *p = e->inbox; p != NULL && n < max && (*env)->IsSameObject(env, e->sink, handler); p = p->next) {
            if (!has(uids, n, p->uid)) {
                uids[n++] = p->uid;
            }
        }
    }
    pthread_mutex_unlock(&mu);
    return n;
}

/* The encoded frame goes to the sinks of the channel's engines that subscribed to this uid and did not stop receiving it; the stand-in packet carries width and height at bytes 5-8. */
JNIEXPORT jint JNICALL NE(nativeSendVideo)(JNIEnv *env, jobject thiz, jlong h, jbyteArray data, jint size, jint type) {
    Engine *self = E(h);
    if (self == NULL || data == NULL || size <= 0) {
        return -1;
    }
    jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
    jint w = size >= 9 ? ((unsigned char) b[5] << 8 | (unsigned char) b[6]) : 0;
    jint hgt = size >= 9 ? ((unsigned char) b[7] << 8 | (unsigned char) b[8]) : 0;
    jobject sinks[MAX_PEERS];
    int n = 0;
    pthread_mutex_lock(&mu);
    for (Engine *e = engines; e != NULL && n < MAX_PEERS; e = e->next) {
        for (int i = 0; e != self && e->logged && e->channel == self->channel && !has(e->stopped, e->stopCount, self->uid)
                && i < e->subCount; i++) {
            if (e->subs[i] == self->uid) {
                sinks[n++] = (*env)->NewGlobalRef(env, e->sink);
                e->sum.rxVideo++;
                e->sum.rxBytes += size;
                from(e, self->uid)->rxVideo++;
                from(e, self->uid)->rxBytes += size;
                break;
            }
        }
    }
    if (n > 0) {
        *(type == 1 ? &self->sum.iPackets : &self->sum.pPackets) += 1;
        *(type == 1 ? &self->sum.iBytes : &self->sum.pBytes) += size;
    }
    pthread_mutex_unlock(&mu);
    for (int i = 0; i < n; i++) {
        jbyteArray frame = (*env)->NewByteArray(env, size);
        (*env)->SetByteArrayRegion(env, frame, 0, size, b);
        callVoid(env, sinks[i], "onReceiveVideo", "([BJIIIZ)V", frame, self->uid, w, hgt, 0, type == 1 ? JNI_TRUE : JNI_FALSE);
        (*env)->DeleteLocalRef(env, frame);
    }
    releasePeers(env, sinks, n);
    (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
    return 0;
}

JNIEXPORT jobject JNICALL NE(nativeGetSessionInfo)(JNIEnv *env, jobject thiz, jlong h) {
    return obtain(env, "com/netease/nrtc/internal/SessionInfo", "()Lcom/netease/nrtc/internal/SessionInfo;");
}
JNIEXPORT jlong JNICALL NE(nativeGetSessionTotalSendBytes)(JNIEnv *env, jobject thiz, jlong h) {
    Engine *e = E(h);
    return e != NULL ? e->sum.aBytes + e->sum.iBytes + e->sum.pBytes : 0;
}
JNIEXPORT jlong JNICALL NE(nativeGetSessionTotalRecvBytes)(JNIEnv *env, jobject thiz, jlong h) {
    Engine *e = E(h);
    return e != NULL ? e->sum.rxBytes : 0;
}
/* Each periodic stats read gives what was sent since the last one (packets, kbps) and the rtt (twice the mean wait of audio
 * between send and playout, either way); it also reports every peer's link quality: in-process peers are on loopback, level 0 (best). */
JNIEXPORT jobject JNICALL NE(nativeGetNetStatInfo)(JNIEnv *env, jobject thiz, jlong h) {
    Engine *e = E(h);
    jobject info = obtain(env, "com/netease/nrtc/stats/NetStatInfo", "()Lcom/netease/nrtc/stats/NetStatInfo;");
    if (e != NULL && info != NULL) {
        pthread_mutex_lock(&mu);
        Traffic d = e->sum;
        long long ms = (nowUs() - e->markUs) / 1000 + 1;
        d.aPackets -= e->mark.aPackets, d.aBytes -= e->mark.aBytes, d.iPackets -= e->mark.iPackets, d.iBytes -= e->mark.iBytes;
        d.pPackets -= e->mark.pPackets, d.pBytes -= e->mark.pBytes, d.delayUs -= e->mark.delayUs, d.delays -= e->mark.delays;
        e->rtt = d.delays > 0 ? (int) (2 * d.delayUs / d.delays / 1000) : e->rtt;
        e->mark = e->sum;
        e->markUs = nowUs();
        pthread_mutex_unlock(&mu);
        setInt(env, info, "rtt", e->rtt);
        setLong(env, info, "audioN", d.aPackets);
        setLong(env, info, "audioK", d.aBytes * 8 / ms);
        setLong(env, info, "audioSendBitrateKbps", d.aBytes * 8 / ms);
        setLong(env, info, "videoIFrameN", d.iPackets);
        setLong(env, info, "videoIFrameK", d.iBytes * 8 / ms);
        setLong(env, info, "videoPFrameN", d.pPackets);
        setLong(env, info, "videoPFrameK", d.pBytes * 8 / ms);
        setLong(env, info, "videoSendBitrateKbps", (d.iBytes + d.pBytes) * 8 / ms);
        setInt(env, info, "audioTotalPtks", (jint) e->sum.aPackets);
        setInt(env, info, "videoTotalPtks", (jint) (e->sum.iPackets + e->sum.pPackets));
    }
    if (e != NULL) {
        jobject sinks[MAX_PEERS];
        jlong uids[MAX_PEERS];
        int n = peersOf(env, e, sinks, uids);
        for (int i = 0; i < n; i++) {
            callVoid(env, e->sink, "onNetQualityChange", "(JILcom/netease/nrtc/stats/NetStatInfo;)V", uids[i], 0, NULL);
        }
        releasePeers(env, sinks, n);
    }
    return info;
}
/* What came from uid: audio and video bytes. */
JNIEXPORT jobject JNICALL NE(nativeGetUserStats)(JNIEnv *env, jobject thiz, jlong h, jlong uid) {
    Engine *e = E(h);
    jobject stats = obtain(env, "com/netease/nrtc/stats/RemoteClientStats", "()Lcom/netease/nrtc/stats/RemoteClientStats;");
    if (e != NULL && stats != NULL) {
        pthread_mutex_lock(&mu);
        Traffic t = *from(e, uid);
        pthread_mutex_unlock(&mu);
        setLong(env, stats, "audioRcvBytes", t.rxBytes * t.rxAudio / (t.rxAudio + t.rxVideo + 1));
        setLong(env, stats, "videoRcvBytes", t.rxBytes * t.rxVideo / (t.rxAudio + t.rxVideo + 1));
    }
    return stats;
}
/* The oldest frame queued here from uid, in a pooled frame; null when there is none. */
JNIEXPORT jobject JNICALL NE(nativeGetAudio)(JNIEnv *env, jobject thiz, jlong h, jlong uid, jint type) {
    Engine *e = E(h);
    Pcm *p = NULL;
    if (e == NULL) {
        return NULL;
    }
    pthread_mutex_lock(&mu);
    for (Pcm **q = &e->inbox; *q != NULL; q = &(*q)->next) {
        if ((*q)->uid == uid) {
            p = *q;
            *q = p->next;
            e->inboxCount--;
            break;
        }
    }
    /* the wait counts for both ends: this engine (in all and from uid) and the sender */
    Traffic *t[3] = {p != NULL ? &e->sum : NULL, p != NULL ? from(e, uid) : NULL, NULL};
    for (Engine *s = engines; p != NULL && s != NULL; s = s->next) {
        t[2] = s->logged && s->channel == e->channel && s->uid == uid ? &s->sum : t[2];
    }
    for (int i = 0; i < 3; i++) {
        if (t[i] != NULL) {
            t[i]->delayUs += nowUs() - p->sentUs;
            t[i]->delays++;
        }
    }
    pthread_mutex_unlock(&mu);
    if (p == NULL) {
        return NULL;
    }
    jobject frame = obtain(env, "com/netease/nrtc/voice/frame/WrappedNativeAudioFrame", "()Lcom/netease/nrtc/voice/frame/WrappedNativeAudioFrame;");
    jobject buf = frame != NULL ? callObject(env, frame, "getData", "()Ljava/nio/ByteBuffer;") : NULL;
    unsigned char *dst = buf != NULL ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
    if (dst != NULL) {
        jint n = p->bytes < (*env)->GetDirectBufferCapacity(env, buf) ? p->bytes : (jint) (*env)->GetDirectBufferCapacity(env, buf);
        memcpy(dst, p->data, n);
        callVoid(env, frame, "setNumChannels", "(I)V", p->channels);
        callVoid(env, frame, "setSampleRateHz", "(I)V", p->rate);
        callVoid(env, frame, "setSamplesPerChannel", "(I)V", n / 2 / p->channels);
    }
    free(p);
    return frame;
}
/* A key-frame request goes to the sink of the engine of the channel that sends uid's video. */
JNIEXPORT jint JNICALL NE(nativeRequestKeyFrame)(JNIEnv *env, jobject thiz, jlong h, jlong uid) {
    Engine *self = E(h);
    if (self == NULL) {
        return -1;
    }
    jobject sinks[MAX_PEERS];
    jlong uids[MAX_PEERS];
    int n = peersOf(env, self, sinks, uids);
    for (int i = 0; i < n; i++) {
        if (uids[i] == uid) {
            callVoid(env, sinks[i], "onRequestKeyFrame", "(J)V", self->uid);
        }
    }
    releasePeers(env, sinks, n);
    return 0;
}
JNIEXPORT jobject JNICALL NE(nativeGetVideoJitterBufferStats)(JNIEnv *env, jobject thiz, jlong h, jlong uid) {
    return obtain(env, "com/netease/nrtc/stats/VideoJitterStats", "()Lcom/netease/nrtc/stats/VideoJitterStats;");
}
/* The audio of uid at this engine: frames received, dropped unplayed, still queued, and their mean wait (ms) before playout. */
JNIEXPORT jobject JNICALL NE(nativeGetAudioRxInfo)(JNIEnv *env, jobject thiz, jlong h, jlong uid) {
    Engine *e = E(h);
    jobject info = obtain(env, "com/netease/nrtc/stats/AudioRxInfo", "()Lcom/netease/nrtc/stats/AudioRxInfo;");
    if (e != NULL && info != NULL) {
        int queued = 0;
        pthread_mutex_lock(&mu);
        Traffic t = *from(e, uid);
        for (Pcm *p = e->inbox; p != NULL; p = p->next) {
            queued += p->uid == uid;
        }
        pthread_mutex_unlock(&mu);
        setLong(env, info, "normalPacketCount", t.rxAudio - t.lost);
        setLong(env, info, "gapPacketCount", t.lost);
        setLong(env, info, "jbNormal", t.delays);
        setLong(env, info, "jbFrameListSize", queued);
        setLong(env, info, "jbBufferDelay", t.delays > 0 ? t.delayUs / t.delays / 1000 : 0);
    }
    return info;
}
JNIEXPORT jobject JNICALL NE(nativeGetAVSyncStat)(JNIEnv *env, jobject thiz, jlong h, jlong uid) {
    return obtain(env, "com/netease/nrtc/stats/AVSyncStat", "()Lcom/netease/nrtc/stats/AVSyncStat;");
}
/* Once a session: what this engine sent, and what it received from the others. */
JNIEXPORT jobject JNICALL NE(nativeGetOnceNetStatInfo)(JNIEnv *env, jobject thiz, jlong h) {
    Engine *e = E(h);
    if (e == NULL) {
        return NULL;
    }
    const char *names[] = {"tx_bytes", "a_tx_packets", "v_tx_packets", "rtt"};
    long long values[] = {e->sum.aBytes + e->sum.iBytes + e->sum.pBytes, e->sum.aPackets, e->sum.iPackets + e->sum.pPackets,
                          e->sum.delays > 0 ? 2 * e->sum.delayUs / e->sum.delays / 1000 : e->rtt};
    return rtcStats(env, names, values, 4);
}
JNIEXPORT jobject JNICALL NE(nativeGetOnceUserStats)(JNIEnv *env, jobject thiz, jlong h) {
    Engine *e = E(h);
    if (e == NULL) {
        return NULL;
    }
    const char *names[] = {"members", "rx_bytes", "a_rx_packets", "v_rx_packets", "a_lost"};
    long long values[] = {e->memberCount, e->sum.rxBytes, e->sum.rxAudio, e->sum.rxVideo, e->sum.lost};
    return rtcStats(env, names, values, 5);
}
JNIEXPORT jint JNICALL NE(nativeSetAudioCodecType)(JNIEnv *env, jobject thiz, jlong h, jint type) { return 0; }

JNIEXPORT jint JNICALL NE(nativeGetVideoDefaultBitrate)(JNIEnv *env, jobject thiz, jlong h, jint w, jint hgt, jint fps, jint quality) {
    long long bitrate = (long long) w * hgt * (fps > 0 ? fps : 15) / 10;
    return bitrate < 100000 ? 100000 : (jint) bitrate;
}

JNIEXPORT jint JNICALL NE(nativeSetAudioQualityMode)(JNIEnv *env, jobject thiz, jlong h, jint mode) { return 0; }
JNIEXPORT jint JNICALL NE(nativeSetLiveUrl)(JNIEnv *env, jobject thiz, jlong h, jstring url) { return 0; }
JNIEXPORT jint JNICALL NE(nativeSetAudience)(JNIEnv *env, jobject thiz, jlong h, jboolean audience) { return 0; }
JNIEXPORT jint JNICALL NE(nativeSetAudioBitrate)(JNIEnv *env, jobject thiz, jlong h, jint bitrate) { return 0; }

/* The others of the channel hear event for this uid: a publish change (msg NULL) or a notice msg. */
static void tellPeers(JNIEnv *env, Engine *e, const char *event, jstring msg) {
    jobject sinks[MAX_PEERS];
    jlong uids[MAX_PEERS];
    int n = peersOf(env, e, sinks, uids);
    for (int i = 0; i < n; i++) {
        if (msg == NULL) {
            callVoid(env, sinks[i], event, "(J)V", e->uid);
        } else {
            callVoid(env, sinks[i], event, "(Ljava/lang/String;J)V", msg, e->uid);
        }
    }
    releasePeers(env, sinks, n);
}

/* A notice of this uid (mute, video on or off) reaches the others of the channel. */
JNIEXPORT jint JNICALL NE(nativeSendNotify)(JNIEnv *env, jobject thiz, jlong h, jstring msg) {
    Engine *e = E(h);
    if (e == NULL || msg == NULL) {
        return -1;
    }
    tellPeers(env, e, "onNotify", msg);
    return 0;
}

JNIEXPORT jint JNICALL NE(nativePublishVideo)(JNIEnv *env, jobject thiz, jlong h, jobject profile) {
    Engine *e = E(h);
    if (e == NULL || profile == NULL) {
        return -1;
    }
    jint w = callInt(env, profile, "getWidth");
    jint hgt = callInt(env, profile, "getHeight");
    jint fps = callInt(env, profile, "getFrameRate");
    callVoid(env, e->sink, "onPublishVideoResult", "(IIII)V", 200, w, hgt, fps);
    tellPeers(env, e, "onRemotePublishVideo", NULL);
    return 0;
}

JNIEXPORT jint JNICALL NE(nativeUnpublishVideo)(JNIEnv *env, jobject thiz, jlong h) {
    Engine *e = E(h);
    if (e == NULL) {
        return -1;
    }
    callVoid(env, e->sink, "onUnpublishVideoResult", "(I)V", 200);
    tellPeers(env, e, "onRemoteUnpublishVideo", NULL);
    return 0;
}

JNIEXPORT jint JNICALL NE(nativeSubscribeVideo)(JNIEnv *env, jobject thiz, jlong h, jlong uid) {
    Engine *e = E(h);
    if (e == NULL) {
        return -1;
    }
    jobject sinks[MAX_PEERS];
    jlong uids[MAX_PEERS];
    int n = peersOf(env, e, sinks, uids);
    releasePeers(env, sinks, n);
    if (!has(uids, n, uid)) {
        /* RoomServerCode.ROOM_SERVER_REQUEST_USER_NOT_EXIST: no such uid in the channel */
        callVoid(env, e->sink, "onSubscribeVideoResult", "(JI)V", uid, 405);
        return 405;
    }
    pthread_mutex_lock(&mu);
    if (e->subCount < MAX_PEERS) {
        e->subs[e->subCount++] = uid;
    }
    pthread_mutex_unlock(&mu);
    callVoid(env, e->sink, "onSubscribeVideoResult", "(JI)V", uid, 200);
    return 0;
}

JNIEXPORT jint JNICALL NE(nativeUnsubscribeVideo)(JNIEnv *env, jobject thiz, jlong h, jlong uid) {
    Engine *e = E(h);
    if (e == NULL) {
        return -1;
    }
    pthread_mutex_lock(&mu);
    for (int i = 0; i < e->subCount; i++) {
        if (e->subs[i] == uid) {
            e->subs[i--] = e->subs[--e->subCount];
        }
    }
    pthread_mutex_unlock(&mu);
    callVoid(env, e->sink, "onUnsubscribeVideoResult", "(JI)V", uid, 200);
    return 0;
}

JNIEXPORT jint JNICALL NE(nativeSubscribeActiveAudio)(JNIEnv *env, jobject thiz, jlong h) {
    Engine *e = E(h);
    if (e == NULL) {
        return -1;
    }
    callVoid(env, e->sink, "onSubscribeAudioResult", "(I)V", 200);
    return 0;
}

JNIEXPORT jint JNICALL NE(nativeUnsubscribeActiveAudio)(JNIEnv *env, jobject thiz, jlong h) {
    Engine *e = E(h);
    if (e == NULL) {
        return -1;
    }
    callVoid(env, e->sink, "onUnsubscribeAudioResult", "(I)V", 200);
    return 0;
}
