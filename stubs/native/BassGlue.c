/*
 * Stand-in for BassGlue, the JNI glue to the BASS sound library (class
 * com.dornetor.theatre3.audiosystem.bass.Bass). It plays nothing. Only the natives the code calls
 * are here: the device initialises, samples and streams load from a file or a memory buffer and
 * get handles, and channels report position and length from the data's byte length, read as
 * 8-bit mono at 44100 Hz (44100 bytes a second). A channel plays from ChannelPlay until
 * ChannelStop or until its length has passed (unless its loop flag 4 is set).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <pthread.h>

#define RATE 44100
#define LOOP_FLAG 4
#define ERR_OK 0
#define ERR_FILEOPEN 2
#define ERR_HANDLE 5
#define ERR_INIT 8
#define ERR_ALREADY 14
#define ERR_NOCHAN 18
#define ERR_DEVICE 23
/* Handles: samples are SAMPLE_BASE + index, channels (sample channels and streams) CHANNEL_BASE + index. */
#define SAMPLE_BASE 0x10000
#define CHANNEL_BASE 0x20000

typedef struct { long long length; int freq, volume, pan, flags, max; } Sample;
typedef struct { int sample; long long length; int freq, volume, pan, flags, playing; long long pos0; double started; } Channel;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int error, initialised;
static Sample *samples;
static int nSamples;
static Channel *channels;
static int nChannels;

static double now(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec + t.tv_nsec / 1e9;
}

static Sample *sampleOf(int handle) {
    int i = handle - SAMPLE_BASE;
    if (i >= 0 && i < nSamples) return &samples[i];
    error = ERR_HANDLE;
    return NULL;
}

static Channel *channelOf(int handle) {
    int i = handle - CHANNEL_BASE;
    if (i >= 0 && i < nChannels) return &channels[i];
    error = ERR_HANDLE;
    return NULL;
}

/* Current byte position; a channel that has run past its end stops there. */
static long long position(Channel *c) {
    long long pos = c->pos0;
    if (c->playing) pos += (long long) ((now() - c->started) * RATE);
    if (pos >= c->length) {
        if (c->playing && (c->flags & LOOP_FLAG) && c->length > 0) return pos % c->length;
        pos = c->length;
        c->playing = 0;
        c->pos0 = pos;
    }
    return pos;
}

static int newChannel(int sample, long long length, int volume, int flags) {
    Channel *c;
    channels = realloc(channels, (nChannels + 1) * sizeof(Channel));
    c = &channels[nChannels];
    memset(c, 0, sizeof(Channel));
    c->sample = sample;
    c->length = length;
    c->freq = RATE;
    c->volume = volume;
    c->flags = flags;
    return CHANNEL_BASE + nChannels++;
}

/* Byte length of the data: the given length in memory, else the file's size from offset (the path
 * comes in Windows form, so backslashes become slashes); -1 when the file can't be opened. */
static long long dataLength(JNIEnv *env, jboolean mem, jobject file, jint offset, jint length) {
    char *path, *p;
    FILE *f;
    long long size;
    if (mem) return length;
    path = strdup((const char *) (*env)->GetDirectBufferAddress(env, file));
    for (p = path; *p; p++) if (*p == '\\') *p = '/';
    f = fopen(path, "rb");
    free(path);
    if (!f) return -1;
    fseek(f, 0, SEEK_END);
    size = ftell(f) - offset;
    fclose(f);
    if (length > 0 && length < size) size = length;
    return size < 0 ? 0 : size;
}

#define BASS(type, name) JNIEXPORT type JNICALL Java_com_dornetor_theatre3_audiosystem_bass_Bass_##name

/* Device 0 is the null device, 1 the stand-in's silent output, then no more. */
BASS(jstring, GetDeviceDescription)(JNIEnv *env, jclass cls, jint devi) {
    if (devi == 0) return (*env)->NewStringUTF(env, "No sound");
    if (devi == 1) return (*env)->NewStringUTF(env, "Silent stand-in output");
    return NULL;
}

BASS(jint, ErrorGetCode)(JNIEnv *env, jclass cls) {
    return error;
}

BASS(jboolean, Init)(JNIEnv *env, jclass cls, jint devi, jint freq, jint flags, jint win, jint dsguid) {
    pthread_mutex_lock(&lock);
    error = devi < -1 || devi > 1 ? ERR_DEVICE : initialised ? ERR_ALREADY : ERR_OK;
    if (!error) initialised = 1;
    pthread_mutex_unlock(&lock);
    return !error;
}

BASS(jboolean, Start)(JNIEnv *env, jclass cls) {
    error = initialised ? ERR_OK : ERR_INIT;
    return !error;
}

BASS(jboolean, Stop)(JNIEnv *env, jclass cls) {
    int i;
    pthread_mutex_lock(&lock);
    error = initialised ? ERR_OK : ERR_INIT;
    for (i = 0; i < nChannels; i++) {
        channels[i].pos0 = position(&channels[i]);
        channels[i].playing = 0;
    }
    pthread_mutex_unlock(&lock);
    return !error;
}

/* Releases the device with every sample and stream. */
BASS(jboolean, Free)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    error = initialised ? ERR_OK : ERR_INIT;
    initialised = 0;
    nSamples = nChannels = 0;
    pthread_mutex_unlock(&lock);
    return !error;
}

BASS(jint, SampleLoad)(JNIEnv *env, jclass cls, jboolean mem, jobject file, jint offset, jint length, jint max, jint flags) {
    long long size = dataLength(env, mem, file, offset, length);
    Sample *s;
    int handle = 0;
    pthread_mutex_lock(&lock);
    if (!initialised) error = ERR_INIT;
    else if (size < 0) error = ERR_FILEOPEN;
    else {
        samples = realloc(samples, (nSamples + 1) * sizeof(Sample));
        s = &samples[nSamples];
        s->length = size;
        s->freq = RATE;
        s->volume = 100;
        s->pan = 0;
        s->flags = flags;
        s->max = max < 1 ? 1 : max;
        handle = SAMPLE_BASE + nSamples++;
        error = ERR_OK;
    }
    pthread_mutex_unlock(&lock);
    return handle;
}

/* A stopped channel of the sample is reused; when max channels play, the oldest is taken over. */
BASS(jint, SampleGetChannel)(JNIEnv *env, jclass cls, jint handle, jboolean onlynew) {
    Sample *s;
    int i, count = 0, oldest = -1, result = 0;
    pthread_mutex_lock(&lock);
    if ((s = sampleOf(handle)) != NULL) {
        for (i = 0; i < nChannels && !result; i++) {
            if (channels[i].sample != handle) continue;
            count++;
            if (oldest < 0 || channels[i].started < channels[oldest].started) oldest = i;
            position(&channels[i]);
            if (!onlynew && !channels[i].playing) result = CHANNEL_BASE + i;
        }
        if (result) {
            channels[result - CHANNEL_BASE].volume = s->volume;
            channels[result - CHANNEL_BASE].pos0 = 0;
        } else if (count < s->max) result = newChannel(handle, s->length, s->volume, s->flags);
        else if (!onlynew) {
            channels[oldest].playing = 0;
            channels[oldest].pos0 = 0;
            result = CHANNEL_BASE + oldest;
        }
        error = result ? ERR_OK : ERR_NOCHAN;
    }
    pthread_mutex_unlock(&lock);
    return result;
}

BASS(jboolean, SampleGetInfo)(JNIEnv *env, jclass cls, jint handle, jobject info) {
    jclass c = (*env)->GetObjectClass(env, info);
    Sample *s;
    pthread_mutex_lock(&lock);
    if ((s = sampleOf(handle)) != NULL) {
        (*env)->SetIntField(env, info, (*env)->GetFieldID(env, c, "freq", "I"), s->freq);
        (*env)->SetIntField(env, info, (*env)->GetFieldID(env, c, "volume", "I"), s->volume);
        (*env)->SetIntField(env, info, (*env)->GetFieldID(env, c, "pan", "I"), s->pan);
        (*env)->SetIntField(env, info, (*env)->GetFieldID(env, c, "flags", "I"), s->flags);
        (*env)->SetIntField(env, info, (*env)->GetFieldID(env, c, "length", "I"), (jint) s->length);
        (*env)->SetIntField(env, info, (*env)->GetFieldID(env, c, "max", "I"), s->max);
        error = ERR_OK;
    }
    pthread_mutex_unlock(&lock);
    return s != NULL;
}

/* Takes the defaults that later channels start with: freq, volume, pan and flags. */
BASS(jboolean, SampleSetInfo)(JNIEnv *env, jclass cls, jint handle, jobject info) {
    jclass c = (*env)->GetObjectClass(env, info);
    Sample *s;
    pthread_mutex_lock(&lock);
    if ((s = sampleOf(handle)) != NULL) {
        s->freq = (*env)->GetIntField(env, info, (*env)->GetFieldID(env, c, "freq", "I"));
        s->volume = (*env)->GetIntField(env, info, (*env)->GetFieldID(env, c, "volume", "I"));
        s->pan = (*env)->GetIntField(env, info, (*env)->GetFieldID(env, c, "pan", "I"));
        s->flags = (*env)->GetIntField(env, info, (*env)->GetFieldID(env, c, "flags", "I"));
        error = ERR_OK;
    }
    pthread_mutex_unlock(&lock);
    return s != NULL;
}

BASS(jboolean, SampleStop)(JNIEnv *env, jclass cls, jint handle) {
    int i;
    Sample *s;
    pthread_mutex_lock(&lock);
    if ((s = sampleOf(handle)) != NULL) {
        for (i = 0; i < nChannels; i++) {
            if (channels[i].sample == handle) channels[i].playing = 0;
        }
        error = ERR_OK;
    }
    pthread_mutex_unlock(&lock);
    return s != NULL;
}

BASS(jint, StreamCreateFile)(JNIEnv *env, jclass cls, jboolean mem, jobject file, jint offset, jint length, jint flags) {
    long long size = dataLength(env, mem, file, offset, length);
    int handle = 0;
    pthread_mutex_lock(&lock);
    if (!initialised) error = ERR_INIT;
    else if (size < 0) error = ERR_FILEOPEN;
    else {
        handle = newChannel(0, size, 100, flags);
        error = ERR_OK;
    }
    pthread_mutex_unlock(&lock);
    return handle;
}

BASS(jlong, StreamGetLength)(JNIEnv *env, jclass cls, jint handle) {
    Channel *c;
    long long length = -1;
    pthread_mutex_lock(&lock);
    if ((c = channelOf(handle)) != NULL) {
        length = c->length;
        error = ERR_OK;
    }
    pthread_mutex_unlock(&lock);
    return length;
}

/* Takes a channel or a sample handle. */
BASS(jfloat, ChannelBytes2Seconds)(JNIEnv *env, jclass cls, jint handle, jlong pos) {
    float seconds = -1;
    pthread_mutex_lock(&lock);
    if (channelOf(handle) != NULL || sampleOf(handle) != NULL) {
        seconds = (float) pos / RATE;
        error = ERR_OK;
    }
    pthread_mutex_unlock(&lock);
    return seconds;
}

BASS(jboolean, ChannelGetAttributes)(JNIEnv *env, jclass cls, jint handle, jintArray freq, jintArray volume, jintArray pan) {
    Channel *c;
    pthread_mutex_lock(&lock);
    if ((c = channelOf(handle)) != NULL) {
        if (freq) (*env)->SetIntArrayRegion(env, freq, 0, 1, &c->freq);
        if (volume) (*env)->SetIntArrayRegion(env, volume, 0, 1, &c->volume);
        if (pan) (*env)->SetIntArrayRegion(env, pan, 0, 1, &c->pan);
        error = ERR_OK;
    }
    pthread_mutex_unlock(&lock);
    return c != NULL;
}

/* freq -1, volume -1 and pan -101 leave that value unchanged. */
BASS(jboolean, ChannelSetAttributes)(JNIEnv *env, jclass cls, jint handle, jint freq, jint volume, jint pan) {
    Channel *c;
    pthread_mutex_lock(&lock);
    if ((c = channelOf(handle)) != NULL) {
        if (freq != -1) c->freq = freq;
        if (volume != -1) c->volume = volume;
        if (pan != -101) c->pan = pan;
        error = ERR_OK;
    }
    pthread_mutex_unlock(&lock);
    return c != NULL;
}

BASS(jboolean, ChannelGetInfo)(JNIEnv *env, jclass cls, jint handle, jobject info) {
    jclass k = (*env)->GetObjectClass(env, info);
    Channel *c;
    pthread_mutex_lock(&lock);
    if ((c = channelOf(handle)) != NULL) {
        (*env)->SetIntField(env, info, (*env)->GetFieldID(env, k, "freq", "I"), c->freq);
        (*env)->SetIntField(env, info, (*env)->GetFieldID(env, k, "chans", "I"), 1);
        (*env)->SetIntField(env, info, (*env)->GetFieldID(env, k, "flags", "I"), c->flags);
        error = ERR_OK;
    }
    pthread_mutex_unlock(&lock);
    return c != NULL;
}

BASS(jboolean, ChannelSetFlags)(JNIEnv *env, jclass cls, jint handle, jint flags) {
    Channel *c;
    pthread_mutex_lock(&lock);
    if ((c = channelOf(handle)) != NULL) {
        position(c);
        c->flags = flags;
        error = ERR_OK;
    }
    pthread_mutex_unlock(&lock);
    return c != NULL;
}

BASS(jlong, ChannelGetPosition)(JNIEnv *env, jclass cls, jint handle) {
    Channel *c;
    long long pos = -1;
    pthread_mutex_lock(&lock);
    if ((c = channelOf(handle)) != NULL) {
        pos = position(c);
        error = ERR_OK;
    }
    pthread_mutex_unlock(&lock);
    return pos;
}

/* 1 while playing, else 0. */
BASS(jint, ChannelIsActive)(JNIEnv *env, jclass cls, jint handle) {
    Channel *c;
    int active = 0;
    pthread_mutex_lock(&lock);
    if ((c = channelOf(handle)) != NULL) {
        position(c);
        active = c->playing;
        error = ERR_OK;
    }
    pthread_mutex_unlock(&lock);
    return active;
}

/* restart plays from the start; otherwise from where the channel stopped (the start once it ended). */
BASS(jboolean, ChannelPlay)(JNIEnv *env, jclass cls, jint handle, jboolean restart) {
    Channel *c;
    pthread_mutex_lock(&lock);
    if ((c = channelOf(handle)) != NULL) {
        long long pos = position(c);
        c->pos0 = restart || pos >= c->length ? 0 : pos;
        c->started = now();
        c->playing = 1;
        error = ERR_OK;
    }
    pthread_mutex_unlock(&lock);
    return c != NULL;
}

BASS(jboolean, ChannelStop)(JNIEnv *env, jclass cls, jint handle) {
    Channel *c;
    pthread_mutex_lock(&lock);
    if ((c = channelOf(handle)) != NULL) {
        c->pos0 = position(c);
        c->playing = 0;
        error = ERR_OK;
    }
    pthread_mutex_unlock(&lock);
    return c != NULL;
}
