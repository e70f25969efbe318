/*
 * The native side of dk.jaltator.hockeysdk.HockeySDKPlugin: sets up the crash handler with the
 * path that crash dumps go to, and crashes on purpose.
 */
#include <jni.h>
#include <stdlib.h>

#include "breakpad.h"

JNIEXPORT void JNICALL Java_dk_jaltator_hockeysdk_HockeySDKPlugin_setUpBreakpad(JNIEnv *env, jobject plugin, jstring crashPath)
{
    const char *path = (*env)->GetStringUTFChars(env, crashPath, NULL);
    breakpad_install_handler(path);
    (*env)->ReleaseStringUTFChars(env, crashPath, path);
}

JNIEXPORT void JNICALL Java_dk_jaltator_hockeysdk_HockeySDKPlugin_nativeCrash(JNIEnv *env, jobject plugin)
{
    abort();
}
