/*
 * Stand-in for VideoCaptureInterface, the Windows DirectShow video capture and playback layer
 * (classes com.dornetor.theatre3.video.DirectShowVideoInput and NativeUtils). It decodes nothing:
 * a camera or a video file opens at the asked size and gives blank frames of that size. Only the
 * natives the code calls are here; the colour keyer settings, the texture upload (the GL stand-in
 * draws nothing) and the window call are accepted.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* One open video per _nativeId of the Java object. */
typedef struct { int width, height; } Video;

static Video *videos;
static int nVideos;

static jfieldID idField(JNIEnv *env, jobject self) {
    return (*env)->GetFieldID(env, (*env)->FindClass(env, "com/dornetor/theatre3/video/DirectShowVideoInput"), "_nativeId", "I");
}

static Video *videoOf(JNIEnv *env, jobject self) {
    int id = (*env)->GetIntField(env, self, idField(env, self));
    return id >= 0 && id < nVideos ? &videos[id] : NULL;
}

static jint openVideo(JNIEnv *env, jobject self, int width, int height) {
    Video *v;
    videos = realloc(videos, (nVideos + 1) * sizeof(Video));
    v = &videos[nVideos];
    v->width = width;
    v->height = height;
    (*env)->SetIntField(env, self, idField(env, self), nVideos);
    return nVideos++;
}

/* The file must exist; a file: URL or a Windows path with backslashes is taken as a local path. */
static int openFile(JNIEnv *env, jstring filePath) {
    const char *chars = (*env)->GetStringUTFChars(env, filePath, NULL);
    char *path = strdup(strncmp(chars, "file:", 5) == 0 ? chars + 5 : chars), *p;
    FILE *f;
    (*env)->ReleaseStringUTFChars(env, filePath, chars);
    for (p = path; *p; p++) if (*p == '\\') *p = '/';
    for (p = path; p[0] == '/' && p[1] == '/'; p++);
    f = fopen(p, "rb");
    free(path);
    if (f) {
        fclose(f);
        return 1;
    }
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/Exception"), "Could not open video file");
    return 0;
}

#define VIDEO(type, name) JNIEXPORT type JNICALL Java_com_dornetor_theatre3_video_DirectShowVideoInput_##name

/* VideoHolder passes the wanted width and height as bitsPerPixel and nBitmaps; -1 keeps 320x240. */
VIDEO(jint, initializeFromFile)(JNIEnv *env, jobject self, jstring filePath, jstring options, jboolean looping, jint bitsPerPixel, jint nBitmaps) {
    if (!openFile(env, filePath)) return -1;
    return openVideo(env, self, bitsPerPixel > 0 ? bitsPerPixel : 320, nBitmaps > 0 ? nBitmaps : 240);
}

/* VideoInputFactory passes the window bounds' width and height as x and y. */
VIDEO(jint, initializeFromFileToWindow)(JNIEnv *env, jobject self, jstring filePath, jstring options, jboolean looping, jint bitsPerPixel, jint nBitmaps, jint x, jint y, jstring windowName, jint nVerticalSections) {
    if (!openFile(env, filePath)) return -1;
    return openVideo(env, self, x, y);
}

VIDEO(jint, initializeFromCamera)(JNIEnv *env, jobject self, jint id, jstring options, jint width, jint height) {
    return openVideo(env, self, width, height);
}

VIDEO(jint, getWidth)(JNIEnv *env, jobject self) {
    Video *v = videoOf(env, self);
    return v ? v->width : 0;
}

VIDEO(jint, getHeight)(JNIEnv *env, jobject self) {
    Video *v = videoOf(env, self);
    return v ? v->height : 0;
}

/* A blank frame of the opened size; a longer buffer keeps the rest. */
VIDEO(void, getFrame___3I)(JNIEnv *env, jobject self, jintArray buffer) {
    Video *v = videoOf(env, self);
    jsize n = (*env)->GetArrayLength(env, buffer);
    jint *pixels;
    if (v && v->width * v->height < n) n = v->width * v->height;
    pixels = (*env)->GetIntArrayElements(env, buffer, NULL);
    memset(pixels, 0, n * sizeof(jint));
    (*env)->ReleaseIntArrayElements(env, buffer, pixels, 0);
}

JNIEXPORT void JNICALL Java_com_dornetor_theatre3_o3_video_DirectShowVideoInput3D_uploadFrameAsTexture(JNIEnv *env, jobject self, jobject renderer, jint textureID, jint format, jint flags) {
}

/* Playback and the keyer settings change nothing in a blank frame. */
VIDEO(void, setLoop)(JNIEnv *env, jobject self, jboolean loop) {
}

VIDEO(void, play)(JNIEnv *env, jobject self) {
}

VIDEO(void, stopNative)(JNIEnv *env, jobject self) {
}

VIDEO(void, closeVideo)(JNIEnv *env, jobject self) {
}

VIDEO(void, setColorKeyer)(JNIEnv *env, jobject self, jint keyer) {
}

VIDEO(void, setColorKeyTreshold)(JNIEnv *env, jobject self, jint treshold) {
}

VIDEO(void, setColorKeySpillSuppression)(JNIEnv *env, jobject self, jboolean status) {
}

VIDEO(void, setColorKeyParameter)(JNIEnv *env, jobject self, jint parameter, jint value) {
}

VIDEO(void, makeReferenceImage)(JNIEnv *env, jobject self) {
}

/* There are no native windows to raise. */
JNIEXPORT void JNICALL Java_com_dornetor_theatre3_video_NativeUtils_setWindowAlwaysOnTop(JNIEnv *env, jclass cls, jstring title, jboolean top) {
}
