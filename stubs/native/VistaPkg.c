/*
 * Stand-in for VistaPkg.dll, the Windows Vista / 7 common file dialog behind
 * com.t4l.io.VistaFileChooser (a Windows host). No dialog shows: it answers through the chooser's
 * callbacks as a user who takes the first choice would, and prints its answer.
 *   Open: the first file (every file, when several may be chosen) of the current folder, in name
 *         order, that the current filter accepts; the folder itself when only folders are chosen.
 *   Save: the selected file's name (or "Untitled") in the current folder, given the current
 *         filter's first suffix when it lacks one; the folder itself when only folders are chosen.
 * A current folder that does not exist, an open that finds nothing, or an exception thrown by a
 * callback (printed) cancels.
 * VistaFileChooser loads its library only on Vista or later, so here the JVM is given this one as
 * a host library: java -agentpath:target/native/libVistaPkg.so ... (see README).
 */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>

#define APPROVE 0
#define CANCEL 1

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved) {
	return JNI_OK;
}

/* Prints and clears an exception a callback threw, so the dialog can answer "cancel". */
static int failed(JNIEnv *env) {
	if (!(*env)->ExceptionCheck(env)) return 0;
	(*env)->ExceptionDescribe(env);
	return 1;
}

static jmethodID method(JNIEnv *env, jobject self, const char *name, const char *sig) {
	return (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), name, sig);
}

/* Calls a no-argument method of the chooser that returns a String; the result is malloc'ed. */
static char *text(JNIEnv *env, jobject self, const char *name) {
	jstring s = (*env)->CallObjectMethod(env, self, method(env, self, name, "()Ljava/lang/String;"));
	const char *c;
	char *copy;
	if (failed(env) || !s) return NULL;
	c = (*env)->GetStringUTFChars(env, s, NULL);
	copy = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return copy;
}

static int flag(JNIEnv *env, jobject self, const char *name) {
	return (*env)->CallBooleanMethod(env, self, method(env, self, name, "()Z"));
}

static int filterIndex(JNIEnv *env, jobject self) {
	int i = (*env)->CallIntMethod(env, self, method(env, self, "getFileFilterIndex", "()I"));
	return i < 0 ? 0 : i;
}

static int isDir(const char *path) {
	struct stat st;
	return path && stat(path, &st) == 0 && S_ISDIR(st.st_mode);
}

static char *join(const char *dir, const char *name) {
	char *path = malloc(strlen(dir) + strlen(name) + 2);
	sprintf(path, "%s/%s", dir, name);
	return path;
}

/* Hands the chosen paths to setSelectedFiles(String[]), prints them and frees them. */
static jint answer(JNIEnv *env, jobject self, const char *verb, char **paths, int n) {
	jobjectArray array = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
	int i;
	for (i = 0; i < n; i++) {
		(*env)->SetObjectArrayElement(env, array, i, (*env)->NewStringUTF(env, paths[i]));
		printf("VistaPkg %s: %s\n", verb, paths[i]);
		free(paths[i]);
	}
	if (n == 0) printf("VistaPkg %s: cancelled\n", verb);
	fflush(stdout);
	if (n == 0) return CANCEL;
	(*env)->CallVoidMethod(env, self, method(env, self, "setSelectedFiles", "([Ljava/lang/String;)V"), array);
	return failed(env) ? CANCEL : APPROVE;
}

JNIEXPORT jint JNICALL Java_com_t4l_io_VistaFileChooser_handleOpenDialog(JNIEnv *env, jobject self, jobject parent) {
	char *dir = text(env, self, "getCurrentDirectoryString");
	char **paths = NULL;
	struct dirent **names;
	int n = 0, count, i, multi, filter;
	jmethodID accept = method(env, self, "acceptFile", "(ILjava/lang/String;)Z");
	if (!isDir(dir)) {
		free(dir);
		return answer(env, self, "open", NULL, 0);
	}
	if (!flag(env, self, "isFileSelectionEnabled")) return answer(env, self, "open", &dir, 1);
	multi = flag(env, self, "isMultiSelectionEnabled");
	filter = filterIndex(env, self);
	count = scandir(dir, &names, NULL, alphasort);
	paths = malloc(sizeof(char *) * (count > 0 ? count : 1));
	for (i = 0; i < count; i++) {
		char *path = join(dir, names[i]->d_name);
		jstring s = (*env)->NewStringUTF(env, path);
		if (names[i]->d_name[0] != '.' && !isDir(path) && (n == 0 || multi)
				&& (*env)->CallBooleanMethod(env, self, accept, filter, s) && !failed(env))
			paths[n++] = path;
		else
			free(path);
		(*env)->DeleteLocalRef(env, s);
		free(names[i]);
	}
	if (count >= 0) free(names);
	free(dir);
	i = answer(env, self, "open", paths, n);
	free(paths);
	return i;
}

JNIEXPORT jint JNICALL Java_com_t4l_io_VistaFileChooser_handleSaveDialog(JNIEnv *env, jobject self, jobject parent) {
	char *dir = text(env, self, "getCurrentDirectoryString"), *name, *path;
	jobjectArray filters;
	int filter;
	if (!isDir(dir)) {
		free(dir);
		return answer(env, self, "save", NULL, 0);
	}
	if (!flag(env, self, "isFileSelectionEnabled")) return answer(env, self, "save", &dir, 1);
	name = text(env, self, "getSelectedShortFileName");
	if (!name || !*name) {
		free(name);
		name = strdup("Untitled");
	}
	/* the current filter's pattern, such as "*.gif;*.jpg", gives the default suffix */
	filters = (*env)->CallObjectMethod(env, self, method(env, self, "getFileFilters", "()[[Ljava/lang/String;"));
	if (failed(env)) {
		free(dir);
		free(name);
		return answer(env, self, "save", NULL, 0);
	}
	filter = filterIndex(env, self);
	if (filter < (*env)->GetArrayLength(env, filters)) {
		jobjectArray row = (*env)->GetObjectArrayElement(env, filters, filter);
		jstring pattern = (*env)->GetObjectArrayElement(env, row, 1);
		const char *p = (*env)->GetStringUTFChars(env, pattern, NULL);
		size_t len = strcspn(p, ";"), nlen = strlen(name);
		if (len > 2 && strncmp(p, "*.", 2) == 0 && strncmp(p + 2, "*", len - 2) != 0
				&& !(nlen > len - 1 && strncasecmp(name + nlen - (len - 1), p + 1, len - 1) == 0)) {
			name = realloc(name, nlen + len);
			memcpy(name + nlen, p + 1, len - 1);
			name[nlen + len - 1] = 0;
		}
		(*env)->ReleaseStringUTFChars(env, pattern, p);
	}
	path = join(dir, name);
	free(dir);
	free(name);
	return answer(env, self, "save", &path, 1);
}
