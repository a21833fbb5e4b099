/*
 * Stand-in for the closed native encoder libvideoplus, which SoftEncoder loads.
 * It does not compress (bitRate is ignored): frames go into a YUV4MPEG2 file,
 * audio bytes into <file>.audio, snapshots into PGM pictures.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>

/* SoftEncoder's native method of that name */
#define NATIVE(name) Java_com_ixtanex_swencodesdk_SoftEncoder_##name

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static FILE *video, *audio, *livef;
static char path[4096], audioPath[4102];
static int vw, vh, vfps, snapPending, snapCount;

static void closeFile(FILE **f) {
	if (*f) fclose(*f);
	*f = NULL;
}

static FILE *openY4m(const char *name) {
	FILE *f = fopen(name, "wb");
	if (f) fprintf(f, "YUV4MPEG2 W%d H%d F%d:1\n", vw, vh, vfps);
	return f;
}

/* Closes the current recording and goes on into name and name.audio; 0, or -1 when they can't be opened. */
static int openRecording(JNIEnv *env, jstring name) {
	const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
	snprintf(path, sizeof path, "%s", chars);
	snprintf(audioPath, sizeof audioPath, "%s.audio", chars);
	(*env)->ReleaseStringUTFChars(env, name, chars);
	closeFile(&video);
	closeFile(&audio);
	video = openY4m(path);
	audio = fopen(audioPath, "wb");
	if (video && audio) return 0;
	closeFile(&video);
	closeFile(&audio);
	return -1;
}

/* Writes an NV21 frame as a Y4M FRAME: planes Y, U, V. */
static void writeFrame(FILE *f, const unsigned char *nv21, int ySize) {
	int i;
	fputs("FRAME\n", f);
	fwrite(nv21, 1, ySize, f);
	for (i = ySize + 1; i < ySize * 3 / 2; i += 2) fputc(nv21[i], f);
	for (i = ySize; i < ySize * 3 / 2; i += 2) fputc(nv21[i], f);
}

JNIEXPORT void JNICALL NATIVE(start)(JNIEnv *env, jobject obj, jint width,
		jint height, jint frameRate, jint bitRate, jstring addr) {
	pthread_mutex_lock(&lock);
	closeFile(&livef);
	vw = width;
	vh = height;
	vfps = frameRate;
	snapPending = snapCount = 0;
	openRecording(env, addr);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL NATIVE(encode)(JNIEnv *env, jobject obj, jbyteArray data,
		jint size, jint width, jint height, jboolean isAddWaterMark, jint srcW, jint srcH, jint startX, jint startY) {
	int x, y, ySize = width * height;
	unsigned char *frame;
	FILE *f;
	pthread_mutex_lock(&lock);
	if (!video || size < ySize * 3 / 2) {
		pthread_mutex_unlock(&lock);
		return -1;
	}
	frame = malloc(ySize * 3 / 2);
	(*env)->GetByteArrayRegion(env, data, 0, ySize * 3 / 2, (jbyte *)frame);
	for (y = startY < 0 ? 0 : startY; isAddWaterMark && y < startY + srcH && y < height; y++)
		for (x = startX < 0 ? 0 : startX; x < startX + srcW && x < width; x++)
			frame[y * width + x] = 255;
	writeFrame(video, frame, ySize);
	if (livef) writeFrame(livef, frame, ySize);
	if (snapPending) {
		char picture[sizeof path + 16];
		snprintf(picture, sizeof picture, "%s-%d.pgm", path, ++snapCount);
		if ((f = fopen(picture, "wb"))) {
			fprintf(f, "P5\n%d %d\n255\n", width, height);
			fwrite(frame, 1, ySize, f);
			fclose(f);
		}
		snapPending = 0;
	}
	free(frame);
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT void JNICALL NATIVE(pushaudioStream)(JNIEnv *env, jobject obj, jint ch,
		jbyteArray buffer, jint size) {
	jbyte *bytes = (*env)->GetByteArrayElements(env, buffer, NULL);
	pthread_mutex_lock(&lock);
	if (audio) fwrite(bytes, 1, size, audio);
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseByteArrayElements(env, buffer, bytes, JNI_ABORT);
}

JNIEXPORT void JNICALL NATIVE(snapshot)(JNIEnv *env, jobject obj) {
	pthread_mutex_lock(&lock);
	snapPending = 1;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL NATIVE(stop)(JNIEnv *env, jobject obj) {
	pthread_mutex_lock(&lock);
	closeFile(&video);
	closeFile(&audio);
	closeFile(&livef);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL NATIVE(cancel)(JNIEnv *env, jobject obj) {
	pthread_mutex_lock(&lock);
	if (video) {
		closeFile(&video);
		closeFile(&audio);
		remove(path);
		remove(audioPath);
	}
	closeFile(&livef);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL NATIVE(loop)(JNIEnv *env, jobject obj, jstring filename) {
	int ret;
	pthread_mutex_lock(&lock);
	ret = video ? openRecording(env, filename) : -1;
	pthread_mutex_unlock(&lock);
	return ret;
}

JNIEXPORT jint JNICALL NATIVE(live)(JNIEnv *env, jobject obj, jstring filename) {
	const char *name = (*env)->GetStringUTFChars(env, filename, NULL);
	int ret;
	pthread_mutex_lock(&lock);
	closeFile(&livef);
	if (video) livef = openY4m(name);
	ret = livef ? 0 : -1;
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, filename, name);
	return ret;
}
