/*
 * Stand-in for the native VR renderer library (libvrrenderer), which is a device library
 * and not rebuilt here. It implements every native method of OvrContext and
 * LatencyCollector with plain per-handle state so that the Java side runs on a desktop JVM.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <stdio.h>
#include <time.h>

typedef struct {
    jint externalTex;
    jboolean vrMode;
    jint width, height;
    jint testMode;
    jboolean controller[4];
    jlong lastFrame;
} OvrStub;

#define CTX(h) ((OvrStub *) (intptr_t) (h))

JNIEXPORT jlong JNICALL Java_com_pelnonix_cloudgame_OvrContext_initializeNative(
        JNIEnv *env, jobject self, jobject activity, jobject streamer, jint tex, jobject ui) {
    OvrStub *c = calloc(1, sizeof(OvrStub));
    c->externalTex = tex;
    c->lastFrame = -1;
    return (jlong) (intptr_t) c;
}

JNIEXPORT void JNICALL Java_com_pelnonix_cloudgame_OvrContext_destroyNative(JNIEnv *env, jobject self, jlong h) {
    free(CTX(h));
}

JNIEXPORT void JNICALL Java_com_pelnonix_cloudgame_OvrContext_renderNative(JNIEnv *env, jobject self, jlong h, jlong frame) {
    CTX(h)->lastFrame = frame;
}

JNIEXPORT void JNICALL Java_com_pelnonix_cloudgame_OvrContext_enterVrModeNative(JNIEnv *env, jobject self, jlong h, jobject ui) {
    CTX(h)->vrMode = JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_pelnonix_cloudgame_OvrContext_leaveVrModeNative(JNIEnv *env, jobject self, jlong h) {
    CTX(h)->vrMode = JNI_FALSE;
}

/* Identity head rotation (quaternion x, y, z, w) and the hand at the origin. */
JNIEXPORT void JNICALL Java_com_pelnonix_cloudgame_OvrContext_fetchTrackingInfoNative(
        JNIEnv *env, jobject self, jlong h, jobject receiver, jfloatArray head, jfloatArray hand) {
    jsize n = (*env)->GetArrayLength(env, head);
    jfloat *r = (*env)->GetFloatArrayElements(env, head, NULL);
    for (jsize i = 0; i < n; i++) r[i] = (i == 3) ? 1.0f : 0.0f;
    (*env)->ReleaseFloatArrayElements(env, head, r, 0);
    n = (*env)->GetArrayLength(env, hand);
    jfloat *p = (*env)->GetFloatArrayElements(env, hand, NULL);
    for (jsize i = 0; i < n; i++) p[i] = 0.0f;
    (*env)->ReleaseFloatArrayElements(env, hand, p, 0);
}

JNIEXPORT void JNICALL Java_com_pelnonix_cloudgame_OvrContext_onChangeSettingsNative(JNIEnv *env, jobject self, jlong h, jint testMode) {
    CTX(h)->testMode = testMode;
}

JNIEXPORT jint JNICALL Java_com_pelnonix_cloudgame_OvrContext_getSurfaceTextureIDNative(JNIEnv *env, jobject self, jlong h) {
    return CTX(h)->externalTex;
}

JNIEXPORT jboolean JNICALL Java_com_pelnonix_cloudgame_OvrContext_isVrModeNative(JNIEnv *env, jobject self, jlong h) {
    return CTX(h)->vrMode;
}

JNIEXPORT void JNICALL Java_com_pelnonix_cloudgame_OvrContext_setFrameGeometryNative(JNIEnv *env, jobject self, jlong h, jint w, jint ht) {
    CTX(h)->width = w;
    CTX(h)->height = ht;
}

JNIEXPORT jboolean JNICALL Java_com_pelnonix_cloudgame_OvrContext_isRemoteBackButtonDown(JNIEnv *env, jobject self, jlong h) {
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_pelnonix_cloudgame_OvrContext_setControllerSwitchNative(
        JNIEnv *env, jobject self, jlong h, jboolean enabled, jboolean leftC1, jboolean leftC2, jboolean right) {
    OvrStub *c = CTX(h);
    c->controller[0] = enabled;
    c->controller[1] = leftC1;
    c->controller[2] = leftC2;
    c->controller[3] = right;
}

/* LatencyCollector: per-frame timestamps in a ring, latency printed at submit. */
#define FRAMES 256
static struct { jlong frame; double input, output; } timing[FRAMES];

static double nowMs(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000.0 + ts.tv_nsec / 1e6;
}

JNIEXPORT void JNICALL Java_com_pelnonix_cloudgame_LatencyCollector_DecoderInput(JNIEnv *env, jclass cls, jlong frame) {
    timing[frame % FRAMES].frame = frame;
    timing[frame % FRAMES].input = nowMs();
    timing[frame % FRAMES].output = -1;
}

JNIEXPORT void JNICALL Java_com_pelnonix_cloudgame_LatencyCollector_DecoderOutput(JNIEnv *env, jclass cls, jlong frame) {
    if (timing[frame % FRAMES].frame == frame) timing[frame % FRAMES].output = nowMs();
}

/* Printed through Java's System.out, so the JVM's own output carries it. */
JNIEXPORT void JNICALL Java_com_pelnonix_cloudgame_LatencyCollector_Submit(JNIEnv *env, jclass cls, jlong frame) {
    char line[160];
    if (timing[frame % FRAMES].frame != frame || timing[frame % FRAMES].output < 0) {
        snprintf(line, sizeof line, "latency frame %lld: not decoded", (long long) frame);
    } else {
        double now = nowMs();
        snprintf(line, sizeof line, "latency frame %lld: decode %.3f ms, total %.3f ms", (long long) frame,
                 timing[frame % FRAMES].output - timing[frame % FRAMES].input, now - timing[frame % FRAMES].input);
    }
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system,
            (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}
