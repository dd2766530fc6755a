/*
 * Stand-in for the native audio engine libmotivicmidi (an audio renderer, not rebuilt here).
 * It plays nothing: each of NativeAudioEngine's seven functions prints one line with what it was
 * given to Java's System.out, so a run or a test shows what the app asked the engine to play.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static void say(JNIEnv *env, const char *line) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system,
        (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

/* Appends the array's values to line, `per` values to a group joined by '/'. */
static void append(JNIEnv *env, char *line, size_t size, jintArray values, int per) {
    jsize n = (*env)->GetArrayLength(env, values);
    jint *v = (*env)->GetIntArrayElements(env, values, NULL);
    for (jsize i = 0; i < n; i++) {
        size_t used = strlen(line);
        snprintf(line + used, size - used, "%s%d", i % per ? "/" : " ", v[i]);
    }
    (*env)->ReleaseIntArrayElements(env, values, v, JNI_ABORT);
}

#define FN(ret, name, ...) JNIEXPORT ret JNICALL Java_com_sytevio_motivicmidi_NativeAudioEngine_##name(JNIEnv *env, jobject self, ##__VA_ARGS__)

FN(jboolean, initEngine) { say(env, "engine: initEngine"); return JNI_TRUE; }
FN(void, pauseEngine) { say(env, "engine: pauseEngine"); }
FN(void, resumeEngine) { say(env, "engine: resumeEngine"); }
FN(void, stopEngine) { say(env, "engine: stopEngine"); }

FN(void, noteOn, jintArray notes, jint velocity) {
    char line[4096];
    snprintf(line, sizeof line, "engine: noteOn velocity %d notes", velocity);
    append(env, line, sizeof line, notes, 1);
    say(env, line);
}

FN(void, noteOff, jintArray notes) {
    char line[4096] = "engine: noteOff notes";
    append(env, line, sizeof line, notes, 1);
    say(env, line);
}

/* Each event is four ints: time in samples at 48 kHz, status, note, velocity. */
FN(void, scheduleMidiBatch, jintArray events) {
    char line[8192] = "engine: scheduleMidiBatch time/status/note/velocity";
    append(env, line, sizeof line, events, 4);
    say(env, line);
}
