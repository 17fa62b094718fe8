/*
 * Stand-in for the cocos2d-x game's native library (libMyGame.so). It implements every `native`
 * method of the app's Java code and does no game work: each call is recorded as one line,
 * "Class.method(arg, arg, ...)", appended to the file named by the Java system property
 * "game.calls" (standard output when it is unset), where a run or a test can read it.
 */
#include <jni.h>
#include <stdio.h>
#include <stdarg.h>
#include <string.h>
#include <pthread.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void record(JNIEnv *env, const char *fmt, ...) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;)Ljava/lang/String;");
    jstring path = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty,
            (*env)->NewStringUTF(env, "game.calls"));
    pthread_mutex_lock(&lock);
    FILE *out = stdout;
    if (path != NULL) {
        const char *p = (*env)->GetStringUTFChars(env, path, NULL);
        out = fopen(p, "a");
        (*env)->ReleaseStringUTFChars(env, path, p);
    }
    if (out != NULL) {
        va_list args;
        va_start(args, fmt);
        vfprintf(out, fmt, args);
        va_end(args);
        fputc('\n', out);
        if (out == stdout) fflush(out); else fclose(out);
    }
    pthread_mutex_unlock(&lock);
}

/* Copies a Java string into buf ("null" for null). */
static const char *str(JNIEnv *env, jstring s, char *buf, size_t size) {
    if (s == NULL) return "null";
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return buf;
}

#define S(i, s) str(env, s, b##i, sizeof b##i)
#define BUFS char b1[512], b2[512], b3[512], b4[512]

#define APP(m) Java_com_jalvonia_figureskatinganimals2_AppActivity_##m
#define ALIB(m) Java_com_jalvonia_util_ALibJni_##m
#define INTER(m) Java_jp_tjkapp_adfurikun_interstitial_cocos2dx_AdfurikunInterstitialActivityBridge_##m
#define BANNER(m) Java_jp_tjkapp_adfurikun_banner_cocos2dx_AdfurikunBannerActivityBridge_##m
#define RECT(m) Java_jp_tjkapp_adfurikun_rectangle_cocos2dx_AdfurikunRectangleActivityBridge_##m

/* a call with one string */
#define CALL_S(F, cls, m) JNIEXPORT void JNICALL F(m)(JNIEnv *env, jclass c, jstring a) \
    { BUFS; record(env, cls "." #m "(%s)", S(1, a)); }
/* a string and a string */
#define CALL_SS(F, cls, m) JNIEXPORT void JNICALL F(m)(JNIEnv *env, jclass c, jstring a, jstring b) \
    { BUFS; record(env, cls "." #m "(%s, %s)", S(1, a), S(2, b)); }
/* a string and an int */
#define CALL_SI(F, cls, m) JNIEXPORT void JNICALL F(m)(JNIEnv *env, jclass c, jstring a, jint b) \
    { BUFS; record(env, cls "." #m "(%s, %d)", S(1, a), (int) b); }
/* a string and a boolean */
#define CALL_SZ(F, cls, m) JNIEXPORT void JNICALL F(m)(JNIEnv *env, jclass c, jstring a, jboolean b) \
    { BUFS; record(env, cls "." #m "(%s, %s)", S(1, a), b ? "true" : "false"); }

JNIEXPORT void JNICALL APP(DoPurchaseCallback)(JNIEnv *env, jclass c, jint result, jstring id) {
    BUFS;
    record(env, "AppActivity.DoPurchaseCallback(%d, %s)", (int) result, S(1, id));
}

JNIEXPORT void JNICALL APP(AddProductInfo)(JNIEnv *env, jclass c, jstring id, jstring price,
        jstring title, jstring desc) {
    BUFS;
    record(env, "AppActivity.AddProductInfo(%s, %s, %s, %s)", S(1, id), S(2, price), S(3, title),
            S(4, desc));
}

JNIEXPORT void JNICALL ALIB(callbackShowAlert)(JNIEnv *env, jclass c, jint code) {
    record(env, "ALibJni.callbackShowAlert(%d)", (int) code);
}

#define I "AdfurikunInterstitialActivityBridge"
CALL_SS(INTER, I, onAdClose)
CALL_SS(INTER, I, onClick)
CALL_SS(INTER, I, onFailedPlaying)
CALL_SS(INTER, I, onFinishedPlaying)
CALL_SS(INTER, I, onStartPlaying)
CALL_SI(INTER, I, onPrepareFailure)
CALL_SZ(INTER, I, onPrepareSuccess)

#define B "AdfurikunBannerActivityBridge"
CALL_S(BANNER, B, onBannerClicked)
CALL_SI(BANNER, B, onBannerLoadError)
CALL_S(BANNER, B, onBannerLoadFinish)
CALL_SI(BANNER, B, onBannerPlayFail)
CALL_SZ(BANNER, B, onBannerPlayFinish)
CALL_S(BANNER, B, onBannerPlayStart)

#define R "AdfurikunRectangleActivityBridge"
CALL_S(RECT, R, onRectangleLoadFinish)
CALL_SI(RECT, R, onRectangleLoadError)
CALL_S(RECT, R, onRectanglePlayStart)
CALL_SZ(RECT, R, onRectanglePlayFinish)
CALL_SI(RECT, R, onRectanglePlayFail)
CALL_S(RECT, R, onRectangleClicked)
