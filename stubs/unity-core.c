/*
 * Stand-in for libunity-core, the game engine's native library that SmoSdkApplication loads in its
 * static block (the real one can't be had). It implements the three native hooks the Java side
 * declares and records each call as a system property "unity-core.<hook>", so a run can see that
 * the hooks ran.
 */
#include <jni.h>

static void record(JNIEnv *env, const char *key, jstring value) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID set = (*env)->GetStaticMethodID(env, system, "setProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    (*env)->CallStaticObjectMethod(env, system, set, (*env)->NewStringUTF(env, key), value);
}

JNIEXPORT void JNICALL Java_com_ss_fire_SmoSdkApplication_attachBContext(JNIEnv *env, jobject app, jobject base) {
    record(env, "unity-core.attachBContext", (*env)->NewStringUTF(env, "called"));
}

JNIEXPORT void JNICALL Java_com_ss_fire_SmoSdkApplication_onCreate(JNIEnv *env, jobject app, jobject context,
        jobject assets, jint versionCode) {
    char buf[16];
    int i = 15, v = versionCode < 0 ? 0 : versionCode;
    buf[i] = 0;
    do { buf[--i] = (char) ('0' + v % 10); v /= 10; } while (v > 0);
    record(env, "unity-core.onCreate", (*env)->NewStringUTF(env, buf + i));
}

JNIEXPORT void JNICALL Java_com_ss_fire_SmoSdkApplication_setConfig(JNIEnv *env, jobject app, jstring path) {
    record(env, "unity-core.setConfig", path);
}
