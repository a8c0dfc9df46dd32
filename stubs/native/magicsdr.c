/* Stand-in for the app's Qt/C++ native library (the radio engine driving a USB radio device, not
 * in this repo): MediaService's three native methods, each writing its name to stderr. */
#include <jni.h>
#include <stdio.h>

static void say(const char *name)
{
    fprintf(stderr, "%s\n", name);
    fflush(stderr);
}

JNIEXPORT void JNICALL Java_com_talnotix_magicsdr_MediaService_startPlayback(JNIEnv *env, jclass cls)
{
    say("startPlayback");
}

JNIEXPORT void JNICALL Java_com_talnotix_magicsdr_MediaService_pausePlayback(JNIEnv *env, jclass cls)
{
    say("pausePlayback");
}

JNIEXPORT void JNICALL Java_com_talnotix_magicsdr_MediaService_stopPlayback(JNIEnv *env, jclass cls)
{
    say("stopPlayback");
}
