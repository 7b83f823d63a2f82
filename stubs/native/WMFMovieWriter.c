/*
 * Stand-in for WMFMovieWriter.dll, the Windows Media Foundation movie writer behind
 * com.t4l.win.jni.WMFMovieWriter (a Windows host). It implements the class's natives by recording
 * what it receives into the output file as text, one line per call:
 *   WMFMovieWriter stand-in
 *   video <width> <height>
 *   frame <duration in 100 ns> <pixel count>: <run>x<rrggbb> ...   (the pixels, run-length coded)
 *   audio / track <start> <end> <file> / write audio
 *   end
 * WMFMovieWriter loads its library only on Windows 7 or later, so here the JVM is given this one
 * as a host library: java -agentpath:target/native/libWMFMovieWriter.so ... (see README).
 */
#include <jni.h>
#include <stdio.h>

static FILE *out;

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved) {
	return JNI_OK;
}

JNIEXPORT jboolean JNICALL Java_com_t4l_win_jni_WMFMovieWriter_initializeN(JNIEnv *env, jobject self, jstring name) {
	const char *path = (*env)->GetStringUTFChars(env, name, NULL);
	if (out) fclose(out);
	out = fopen(path, "w");
	(*env)->ReleaseStringUTFChars(env, name, path);
	return out && fprintf(out, "WMFMovieWriter stand-in\n") > 0;
}

JNIEXPORT jboolean JNICALL Java_com_t4l_win_jni_WMFMovieWriter_initializeVideoStreamN(JNIEnv *env, jobject self, jint width, jint height) {
	return out && fprintf(out, "video %d %d\n", width, height) > 0;
}

JNIEXPORT jboolean JNICALL Java_com_t4l_win_jni_WMFMovieWriter_addFrameN(JNIEnv *env, jobject self, jintArray pixels, jlong duration) {
	jsize n = (*env)->GetArrayLength(env, pixels), i, start = 0;
	jint *p;
	if (!out) return JNI_FALSE;
	p = (*env)->GetIntArrayElements(env, pixels, NULL);
	fprintf(out, "frame %lld %d:", (long long) duration, (int) n);
	for (i = 1; i <= n; i++) {
		if (i == n || p[i] != p[start]) {
			fprintf(out, " %dx%06x", (int) (i - start), (unsigned) p[start] & 0xffffff);
			start = i;
		}
	}
	(*env)->ReleaseIntArrayElements(env, pixels, p, JNI_ABORT);
	return fprintf(out, "\n") > 0;
}

JNIEXPORT jboolean JNICALL Java_com_t4l_win_jni_WMFMovieWriter_initializeAudioN(JNIEnv *env, jobject self) {
	return out && fprintf(out, "audio\n") > 0;
}

JNIEXPORT jboolean JNICALL Java_com_t4l_win_jni_WMFMovieWriter_addAudioTrackN(JNIEnv *env, jobject self, jstring name, jlong start, jlong end) {
	const char *path;
	int ok;
	if (!out) return JNI_FALSE;
	path = (*env)->GetStringUTFChars(env, name, NULL);
	ok = fprintf(out, "track %lld %lld %s\n", (long long) start, (long long) end, path) > 0;
	(*env)->ReleaseStringUTFChars(env, name, path);
	return ok;
}

JNIEXPORT jboolean JNICALL Java_com_t4l_win_jni_WMFMovieWriter_writeAudioN(JNIEnv *env, jobject self) {
	return out && fprintf(out, "write audio\n") > 0;
}

JNIEXPORT jboolean JNICALL Java_com_t4l_win_jni_WMFMovieWriter_testN(JNIEnv *env, jobject self) {
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_t4l_win_jni_WMFMovieWriter_closeN(JNIEnv *env, jobject self) {
	int ok;
	if (!out) return JNI_FALSE;
	ok = fprintf(out, "end\n") > 0;
	ok = fclose(out) == 0 && ok;
	out = NULL;
	return ok;
}
