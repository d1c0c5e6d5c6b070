/*
 * Stand-in for libcrashlytics, the native crash handler, which can't be had on this host.
 * Its nativeInit takes a crash file path whose folder exists and is writable, refuses an empty
 * one, and writes nothing: no handler is installed.
 */
#include <jni.h>
#include <libgen.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

JNIEXPORT jboolean JNICALL Java_com_crashlytics_android_ndk_JniNativeApi_nativeInit(
        JNIEnv *env, jobject self, jstring crashFilePath, jobject assetManager) {
    const char *path = (*env)->GetStringUTFChars(env, crashFilePath, NULL);
    char copy[4096];
    struct stat st;
    jboolean ok = JNI_FALSE;

    if (path[0] != '\0' && strlen(path) < sizeof copy) {
        const char *folder = dirname(strcpy(copy, path));
        ok = stat(folder, &st) == 0 && S_ISDIR(st.st_mode) && access(folder, W_OK) == 0;
    }
    (*env)->ReleaseStringUTFChars(env, crashFilePath, path);
    return ok;
}
