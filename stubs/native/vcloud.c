/* Stand-in for the video-effect native library: every call succeeds (0) and leaves the buffers as they are. */
#include <jni.h>
#define VE(name) Java_com_netease_vcloud_video_effect_VideoEffect_##name
JNIEXPORT jint JNICALL VE(InitAll)(JNIEnv *e, jclass c) { return 0; }
JNIEXPORT jint JNICALL VE(UnInitAll)(JNIEnv *e, jclass c) { return 0; }
JNIEXPORT jint JNICALL VE(TOYUV)(JNIEnv *e, jclass c, jbyteArray src, jint type, jint sw, jint sh, jint rot,
                                 jbyteArray dst, jint dw, jint dh) { return 0; }
JNIEXPORT jint JNICALL VE(TOARGB)(JNIEnv *e, jclass c, jbyteArray src, jint w, jint h, jint fmt, jbyteArray dst) { return 0; }
JNIEXPORT jint JNICALL VE(YUVScale)(JNIEnv *e, jclass c, jbyteArray src, jint sw, jint sh, jbyteArray dst, jint dw, jint dh) { return 0; }
JNIEXPORT jint JNICALL VE(YUVMirror)(JNIEnv *e, jclass c, jbyteArray src, jint w, jint h, jbyteArray dst) { return 0; }
JNIEXPORT jint JNICALL VE(AddBitmap)(JNIEnv *e, jclass c, jbyteArray ori, jint ow, jint oh, jbyteArray add, jint aw, jint ah,
                                     jint x, jint y) { return 0; }
JNIEXPORT jint JNICALL VE(glReadPixelsPBO)(JNIEnv *e, jclass c, jint x, jint y, jint w, jint h, jint stride, jint pad) { return 0; }
