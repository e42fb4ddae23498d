/* Stand-in for the video-effect native library (VideoEffect): does the pixel work on the CPU. Pictures are I420
 * unless a type says otherwise; a type is a VideoEffect.DataFormat ordinal (0 I420, 1 NV21, 2 NV12, 3 RGBA bytes).
 * TOYUV turns the source clockwise by 0/90/180/270 and scales it to the target size (nearest pixel); a 90/270 result
 * is dstHeight wide. TOARGB turns a YUV type into R,G,B,A bytes as an ARGB_8888 Bitmap holds them; AddBitmap blends such
 * premultiplied bytes over an I420 picture. Calls answer 0, or -1 for a type or rotation they do not know.
 * glReadPixelsPBO has no GPU to read and returns 0. */
#include <jni.h>
#define VE(name) Java_com_netease_vcloud_video_effect_VideoEffect_##name

typedef unsigned char u8;

static int veClip(int v) { return v < 0 ? 0 : v > 255 ? 255 : v; }

/* Y, U and V of pixel (x, y) of a w x h picture of the given type (BT.601, video range). */
static void vePixel(const u8 *s, int type, int w, int h, int x, int y, int *p) {
    const u8 *c = s + w * h;
    int cw = w / 2, ci = y / 2 * cw + x / 2;
    if (type == 3) {
        int r = s[4 * (y * w + x)], g = s[4 * (y * w + x) + 1], b = s[4 * (y * w + x) + 2];
        p[0] = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
        p[1] = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
        p[2] = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
        return;
    }
    p[0] = s[y * w + x];
    if (type == 0) {
        p[1] = c[ci];
        p[2] = c[cw * (h / 2) + ci];
    } else {
        p[1] = c[2 * ci + (type == 1)];
        p[2] = c[2 * ci + (type == 2)];
    }
}

/* Draws src turned clockwise by rot, mirrored left-right if asked, into the ow x oh I420 picture dst. */
static int veDraw(JNIEnv *e, jbyteArray src, int type, int sw, int sh, int rot, int mirror, jbyteArray dst, int ow, int oh) {
    if (type < 0 || type > 3 || (rot != 0 && rot != 90 && rot != 180 && rot != 270)) return -1;
    int turn = rot == 90 || rot == 270, rw = turn ? sh : sw, rh = turn ? sw : sh, n = ow * oh, q = ow / 2 * (oh / 2), p[3];
    u8 *s = (u8 *) (*e)->GetByteArrayElements(e, src, NULL), *d = (u8 *) (*e)->GetByteArrayElements(e, dst, NULL);
    for (int y = 0; y < oh; y++)
        for (int x = 0; x < ow; x++) {
            int rx = x * rw / ow, ry = y * rh / oh, ci = y / 2 * (ow / 2) + x / 2;
            if (mirror) rx = rw - 1 - rx;
            int sx = rot == 0 ? rx : rot == 90 ? ry : rot == 180 ? sw - 1 - rx : sw - 1 - ry;
            int sy = rot == 0 ? ry : rot == 90 ? sh - 1 - rx : rot == 180 ? sh - 1 - ry : rx;
            vePixel(s, type, sw, sh, sx, sy, p);
            d[y * ow + x] = p[0];
            if (!(x & 1) && !(y & 1) && x + 1 < ow && y + 1 < oh) {
                d[n + ci] = p[1];
                d[n + q + ci] = p[2];
            }
        }
    (*e)->ReleaseByteArrayElements(e, src, (jbyte *) s, JNI_ABORT);
    (*e)->ReleaseByteArrayElements(e, dst, (jbyte *) d, 0);
    return 0;
}

JNIEXPORT jint JNICALL VE(InitAll)(JNIEnv *e, jclass c) { return 0; }
JNIEXPORT jint JNICALL VE(UnInitAll)(JNIEnv *e, jclass c) { return 0; }

JNIEXPORT jint JNICALL VE(TOYUV)(JNIEnv *e, jclass c, jbyteArray src, jint type, jint sw, jint sh, jint rot,
                                 jbyteArray dst, jint dw, jint dh) {
    int turn = rot == 90 || rot == 270;
    return veDraw(e, src, type, sw, sh, rot, 0, dst, turn ? dh : dw, turn ? dw : dh);
}

JNIEXPORT jint JNICALL VE(TOARGB)(JNIEnv *e, jclass c, jbyteArray src, jint w, jint h, jint fmt, jbyteArray dst) {
    if (fmt < 0 || fmt > 2) return -1;
    u8 *s = (u8 *) (*e)->GetByteArrayElements(e, src, NULL), *d = (u8 *) (*e)->GetByteArrayElements(e, dst, NULL);
    for (int i = 0, p[3]; i < w * h; i++) {
        vePixel(s, fmt, w, h, i % w, i / w, p);
        int l = 298 * (p[0] - 16) + 128, u = p[1] - 128, v = p[2] - 128;
        d[4 * i] = veClip((l + 409 * v) >> 8);
        d[4 * i + 1] = veClip((l - 100 * u - 208 * v) >> 8);
        d[4 * i + 2] = veClip((l + 516 * u) >> 8);
        d[4 * i + 3] = 255;
    }
    (*e)->ReleaseByteArrayElements(e, src, (jbyte *) s, JNI_ABORT);
    (*e)->ReleaseByteArrayElements(e, dst, (jbyte *) d, 0);
    return 0;
}

JNIEXPORT jint JNICALL VE(YUVScale)(JNIEnv *e, jclass c, jbyteArray src, jint sw, jint sh, jbyteArray dst, jint dw, jint dh) {
    return veDraw(e, src, 0, sw, sh, 0, 0, dst, dw, dh);
}

JNIEXPORT jint JNICALL VE(YUVMirror)(JNIEnv *e, jclass c, jbyteArray src, jint w, jint h, jbyteArray dst) {
    return veDraw(e, src, 0, w, h, 0, 1, dst, w, h);
}

/* Premultiplied colour p (offset off at zero alpha) over old with alpha a. */
static u8 veBlend(int old, int p, int off, int a) { return veClip(p - off + (off * a + old * (255 - a) + 127) / 255); }

JNIEXPORT jint JNICALL VE(AddBitmap)(JNIEnv *e, jclass c, jbyteArray ori, jint ow, jint oh, jbyteArray add, jint aw, jint ah,
                                     jint x, jint y) {
    u8 *o = (u8 *) (*e)->GetByteArrayElements(e, ori, NULL), *b = (u8 *) (*e)->GetByteArrayElements(e, add, NULL);
    int n = ow * oh, q = ow / 2 * (oh / 2), p[3];
    for (int j = 0; j < ah; j++)
        for (int i = 0; i < aw; i++) {
            int px = x + i, py = y + j, a = b[4 * (j * aw + i) + 3], ci = py / 2 * (ow / 2) + px / 2;
            if (px < 0 || py < 0 || px >= ow || py >= oh) continue;
            vePixel(b, 3, aw, ah, i, j, p);
            o[py * ow + px] = veBlend(o[py * ow + px], p[0], 16, a);
            if (!(px & 1) && !(py & 1) && px + 1 < ow && py + 1 < oh) {
                o[n + ci] = veBlend(o[n + ci], p[1], 128, a);
                o[n + q + ci] = veBlend(o[n + q + ci], p[2], 128, a);
            }
        }
    (*e)->ReleaseByteArrayElements(e, add, (jbyte *) b, JNI_ABORT);
    (*e)->ReleaseByteArrayElements(e, ori, (jbyte *) o, 0);
    return 0;
}

JNIEXPORT jint JNICALL VE(glReadPixelsPBO)(JNIEnv *e, jclass c, jint x, jint y, jint w, jint h, jint stride, jint pad) { return 0; }
