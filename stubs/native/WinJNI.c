/*
 * Stand-in for the webcam half of WinJNI.dll, the Windows webcam driver bridge behind
 * com.t4l.util.jni.WinJNI and com.t4l.animation.WindowsVideoCapture (a device on a Windows host).
 * It is a camera that yields frames of the size asked for (640x480 when asked for -1 x -1; it
 * refuses sizes over 4096, as a camera refuses sizes it lacks), 30 a second, in WinJNI's layout
 * of 3 bytes per pixel (red, green, blue):
 *   red fades from the left edge to the right, blue from the right to the left, and green is a
 *   band pattern that scrolls down over time, so frames change and a mirrored frame is told apart.
 * Its settings dialog (a Swing option dialog titled "Video Source") chooses the picture:
 * "Colour" or "Black and white" (every pixel grey).
 * WinJNI loads its library only on Windows, so here the JVM is given this one as a host library:
 * java -agentpath:target/native/libWinJNI.so ... (see README).
 */
#include <jni.h>
#include <time.h>

static int width, height, opened, grey;
static long long lastFrame;

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved) {
	return JNI_OK;
}

static long long nowMillis(void) {
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

JNIEXPORT jint JNICALL Java_com_t4l_util_jni_WinJNI_openWebcam(JNIEnv *env, jclass c, jint w, jint h) {
	if (w == -1 && h == -1) {
		w = 640;
		h = 480;
	}
	if (w <= 0 || h <= 0 || w > 4096 || h > 4096) return -1;
	width = w;
	height = h;
	opened = 1;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_t4l_util_jni_WinJNI_getImageWidth(JNIEnv *env, jclass c) {
	return width;
}

JNIEXPORT jint JNICALL Java_com_t4l_util_jni_WinJNI_getImageHeight(JNIEnv *env, jclass c) {
	return height;
}

JNIEXPORT jint JNICALL Java_com_t4l_util_jni_WinJNI_readWebcamFrame(JNIEnv *env, jclass c, jbyteArray buffer) {
	long long now = nowMillis(), wait = lastFrame + 33 - now;
	jbyte *p;
	int x, y, shift;
	if (!opened || (*env)->GetArrayLength(env, buffer) < width * height * 3) return -1;
	if (wait > 0) {
		struct timespec t = { 0, wait * 1000000L };
		nanosleep(&t, NULL);
		now += wait;
	}
	lastFrame = now;
	shift = (int) (now / 33 * 4);
	p = (*env)->GetPrimitiveArrayCritical(env, buffer, NULL);
	for (y = 0; y < height; y++)
		for (x = 0; x < width; x++) {
			unsigned char *px = (unsigned char *) p + (y * width + x) * 3;
			int r = 255 - 255 * x / (width > 1 ? width - 1 : 1), b = 255 - r;
			int g = (y * 255 / height + shift) & 255;
			if (grey) r = g = b = (r * 3 + g * 6 + b) / 10;
			px[0] = r;
			px[1] = g;
			px[2] = b;
		}
	(*env)->ReleasePrimitiveArrayCritical(env, buffer, p, 0);
	return 0;
}

JNIEXPORT void JNICALL Java_com_t4l_util_jni_WinJNI_closeWebcam(JNIEnv *env, jclass c) {
	opened = 0;
}

JNIEXPORT void JNICALL Java_com_t4l_util_jni_WinJNI_showVideoSourceDialog(JNIEnv *env, jclass c) {
	jclass pane = (*env)->FindClass(env, "javax/swing/JOptionPane");
	jclass string = (*env)->FindClass(env, "java/lang/String");
	jmethodID show = (*env)->GetStaticMethodID(env, pane, "showOptionDialog",
			"(Ljava/awt/Component;Ljava/lang/Object;Ljava/lang/String;IILjavax/swing/Icon;[Ljava/lang/Object;Ljava/lang/Object;)I");
	jobjectArray choices = (*env)->NewObjectArray(env, 2, string, NULL);
	jint answer;
	(*env)->SetObjectArrayElement(env, choices, 0, (*env)->NewStringUTF(env, "Colour"));
	(*env)->SetObjectArrayElement(env, choices, 1, (*env)->NewStringUTF(env, "Black and white"));
	/* -1, -1: DEFAULT_OPTION, PLAIN_MESSAGE */
	answer = (*env)->CallStaticIntMethod(env, pane, show, NULL, (*env)->NewStringUTF(env, "Picture:"),
			(*env)->NewStringUTF(env, "Video Source"), -1, -1, NULL, choices,
			(*env)->GetObjectArrayElement(env, choices, grey));
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		return;
	}
	if (answer >= 0) grey = answer;
}
