/*
 * Stand-in for libAudioPlayer, the app's JNI layer over a commercial audio engine (players read
 * from the APK, reverb, EQ, pitch, and a sequencer that plays queued sounds one after another).
 * The engine is an output renderer and is not rebuilt: this plain C stand-in renders no audio. It
 * keeps each player's and sequencer's state so SoundService runs: assets are opened through the
 * AssetManager it is given, every set* is read back by the matching get*, and the sequencer plays
 * its queue on its own thread and reports each finished item through
 * SoundService.playerCallback(name, tag).
 */
#define _POSIX_C_SOURCE 200809L
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

#define ITEM_MS 50

typedef struct {
    char *path;
    int looping, playing, closed, has_reverb;
    float volume, pitch, wet, dry, mix, room, low, mid, high;
} Player;

typedef struct Item {
    char *path;
    int tag;
    double pitch;
    struct Item *next;
} Item;

typedef struct Seq {
    char *name;
    char **paths;
    int npaths;
    jlong handle;
    jobject service;
    Item *queue;
    double volume;
    int playing, alive, skip;
    unsigned gen;
    struct Seq *next;
} Seq;

static JavaVM *jvm;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cond = PTHREAD_COND_INITIALIZER;
static Player *players;
static jlong nplayers;
static Seq *seqs;
static jlong nseqs;
static jint sample_rate, buffer_size;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    jvm = vm;
    return JNI_VERSION_1_6;
}

/* A malloc'd copy of a Java string, NULL for a null one. */
static char *cstr(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

/* Called with lock held. */
static Player *player(jlong h) {
    return h > 0 && h <= nplayers ? &players[h - 1] : NULL;
}

static jlong add_player(char *path, int looping) {
    pthread_mutex_lock(&lock);
    players = realloc(players, (nplayers + 1) * sizeof(Player));
    Player *p = &players[nplayers++];
    memset(p, 0, sizeof(Player));
    p->path = path;
    p->looping = looping;
    p->volume = p->pitch = 1.0f;
    p->low = p->mid = p->high = 1.0f;
    jlong h = nplayers;
    pthread_mutex_unlock(&lock);
    return h;
}

JNIEXPORT jstring JNICALL Java_com_pelbenex_traincontroller_SoundService_stringFromJNI(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "AudioPlayer stand-in");
}

JNIEXPORT jlong JNICALL Java_com_pelbenex_traincontroller_SoundService_AudioPlayer(JNIEnv *env, jobject thiz,
        jobject manager, jstring apkPath, jstring path, jstring key, jboolean looping) {
    // The asset is read through AssetManager.open(path); a missing asset throws and gives 0.
    jclass mc = (*env)->GetObjectClass(env, manager);
    jmethodID open = (*env)->GetMethodID(env, mc, "open", "(Ljava/lang/String;)Ljava/io/InputStream;");
    jobject in = (*env)->CallObjectMethod(env, manager, open, path);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    jclass ic = (*env)->GetObjectClass(env, in);
    (*env)->CallVoidMethod(env, in, (*env)->GetMethodID(env, ic, "close", "()V"));
    (*env)->ExceptionClear(env);
    return add_player(cstr(env, path), looping);
}

JNIEXPORT jlong JNICALL Java_com_pelbenex_traincontroller_SoundService_AudioPlayer2(JNIEnv *env, jobject thiz,
        jobject manager, jstring apkPath, jstring key, jlong start, jlong length) {
    // The sound is the span [start, start + length) of the APK file; 0 when that span isn't there.
    char *apk = cstr(env, apkPath);
    struct stat st;
    int ok = apk != NULL && stat(apk, &st) == 0 && start >= 0 && length > 0 && start + length <= st.st_size;
    free(apk);
    return ok ? add_player(cstr(env, key), 0) : 0;
}

JNIEXPORT void JNICALL Java_com_pelbenex_traincontroller_SoundService_onPlay(JNIEnv *env, jobject thiz,
        jlong h, jfloat volume, jboolean reset) {
    pthread_mutex_lock(&lock);
    Player *p = player(h);
    if (p) {
        p->playing = 1;
        p->closed = 0;
        p->volume = volume;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_pelbenex_traincontroller_SoundService_onStop(JNIEnv *env, jobject thiz, jlong h) {
    pthread_mutex_lock(&lock);
    Player *p = player(h);
    if (p) p->playing = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_pelbenex_traincontroller_SoundService_onClose(JNIEnv *env, jobject thiz, jlong h) {
    pthread_mutex_lock(&lock);
    Player *p = player(h);
    if (p) {
        p->playing = 0;
        p->closed = 1;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_pelbenex_traincontroller_SoundService_setGlobalParams(JNIEnv *env, jobject thiz,
        jint sampleRate, jint bufferSize) {
    pthread_mutex_lock(&lock);
    sample_rate = sampleRate;
    buffer_size = bufferSize;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_pelbenex_traincontroller_SoundService_setLooping(JNIEnv *env, jobject thiz,
        jlong h, jboolean looping) {
    pthread_mutex_lock(&lock);
    Player *p = player(h);
    if (p) p->looping = looping;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_pelbenex_traincontroller_SoundService_setVolume(JNIEnv *env, jobject thiz,
        jlong h, jfloat volume) {
    pthread_mutex_lock(&lock);
    Player *p = player(h);
    if (p) p->volume = volume;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_pelbenex_traincontroller_SoundService_setReverb(JNIEnv *env, jobject thiz,
        jlong h, jfloat wet, jfloat dry, jfloat mix, jfloat roomsize) {
    // A negative value leaves that part unchanged.
    pthread_mutex_lock(&lock);
    Player *p = player(h);
    if (p) {
        if (wet >= 0) p->wet = wet;
        if (dry >= 0) p->dry = dry;
        if (mix >= 0) p->mix = mix;
        if (roomsize >= 0) p->room = roomsize;
        if (mix > 0) p->has_reverb = 1;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_pelbenex_traincontroller_SoundService_setEQ(JNIEnv *env, jobject thiz,
        jlong h, jfloat low, jfloat mid, jfloat high) {
    pthread_mutex_lock(&lock);
    Player *p = player(h);
    if (p) {
        p->low = low;
        p->mid = mid;
        p->high = high;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jfloat JNICALL Java_com_pelbenex_traincontroller_SoundService_getVolume(JNIEnv *env, jobject thiz, jlong h) {
    pthread_mutex_lock(&lock);
    Player *p = player(h);
    jfloat v = p ? p->volume : 0;
    pthread_mutex_unlock(&lock);
    return v;
}

JNIEXPORT jfloat JNICALL Java_com_pelbenex_traincontroller_SoundService_getReverbMix(JNIEnv *env, jobject thiz, jlong h) {
    pthread_mutex_lock(&lock);
    Player *p = player(h);
    jfloat v = p ? p->mix : 0;
    pthread_mutex_unlock(&lock);
    return v;
}

JNIEXPORT void JNICALL Java_com_pelbenex_traincontroller_SoundService_setPitch(JNIEnv *env, jobject thiz,
        jlong h, jfloat pitch) {
    pthread_mutex_lock(&lock);
    Player *p = player(h);
    if (p) p->pitch = pitch;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jfloat JNICALL Java_com_pelbenex_traincontroller_SoundService_getPitch(JNIEnv *env, jobject thiz, jlong h) {
    pthread_mutex_lock(&lock);
    Player *p = player(h);
    jfloat v = p ? p->pitch : 0;
    pthread_mutex_unlock(&lock);
    return v;
}

JNIEXPORT jboolean JNICALL Java_com_pelbenex_traincontroller_SoundService_hasReverb(JNIEnv *env, jobject thiz, jlong h) {
    pthread_mutex_lock(&lock);
    Player *p = player(h);
    jboolean v = p && p->has_reverb;
    pthread_mutex_unlock(&lock);
    return v;
}

/*
 * The sequencer of that name, made when missing. Its callbacks go to the SoundService object of
 * the latest call. Called with lock held.
 */
static Seq *seq(JNIEnv *env, jobject thiz, const char *name) {
    Seq *s;
    for (s = seqs; s != NULL; s = s->next) {
        if (strcmp(s->name, name) == 0) break;
    }
    if (s == NULL) {
        s = calloc(1, sizeof(Seq));
        s->name = strdup(name);
        s->handle = ++nseqs;
        s->volume = 1.0;
        s->next = seqs;
        seqs = s;
    }
    if (s->service != NULL) (*env)->DeleteGlobalRef(env, s->service);
    s->service = (*env)->NewGlobalRef(env, thiz);
    return s;
}

static void clear_queue(Seq *s) {
    while (s->queue != NULL) {
        Item *it = s->queue;
        s->queue = it->next;
        free(it->path);
        free(it);
    }
}

/*
 * Plays the queue in order, each item for ITEM_MS, then calls playerCallback(path, tag). An empty
 * queue waits for more items until sequencerStop.
 */
static void *run(void *arg) {
    Seq *s = arg;
    JNIEnv *env;
    (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL);
    pthread_mutex_lock(&lock);
    while (s->playing) {
        Item *it = s->queue;
        if (it == NULL) {
            pthread_cond_wait(&cond, &lock);
            continue;
        }
        s->queue = it->next;
        s->skip = 0;
        unsigned gen = s->gen;
        struct timespec end;
        clock_gettime(CLOCK_REALTIME, &end);
        end.tv_nsec += ITEM_MS * 1000000L;
        if (end.tv_nsec >= 1000000000L) {
            end.tv_sec++;
            end.tv_nsec -= 1000000000L;
        }
        while (s->gen == gen && !s->skip && pthread_cond_timedwait(&cond, &lock, &end) != ETIMEDOUT) {
        }
        // An item cut off by sequencerStop is not reported.
        if (s->gen == gen) {
            jobject service = (*env)->NewLocalRef(env, s->service);
            pthread_mutex_unlock(&lock);
            jclass c = (*env)->GetObjectClass(env, service);
            jmethodID cb = (*env)->GetMethodID(env, c, "playerCallback", "(Ljava/lang/String;I)V");
            jstring name = (*env)->NewStringUTF(env, it->path);
            (*env)->CallVoidMethod(env, service, cb, name, (jint) it->tag);
            (*env)->ExceptionClear(env);
            (*env)->DeleteLocalRef(env, name);
            (*env)->DeleteLocalRef(env, c);
            (*env)->DeleteLocalRef(env, service);
            pthread_mutex_lock(&lock);
        }
        free(it->path);
        free(it);
    }
    s->alive = 0;
    pthread_mutex_unlock(&lock);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

JNIEXPORT jlong JNICALL Java_com_pelbenex_traincontroller_SoundService_sequencerInit(JNIEnv *env, jobject thiz,
        jobject manager, jstring apkPath, jstring sequencerName, jobjectArray pathArray) {
    char *name = cstr(env, sequencerName);
    if (name == NULL || pathArray == NULL) {
        free(name);
        return 0;
    }
    int n = (*env)->GetArrayLength(env, pathArray);
    char **paths = calloc(n, sizeof(char *));
    for (int i = 0; i < n; i++) {
        jstring p = (*env)->GetObjectArrayElement(env, pathArray, i);
        paths[i] = cstr(env, p);
        (*env)->DeleteLocalRef(env, p);
    }
    pthread_mutex_lock(&lock);
    Seq *s = seq(env, thiz, name);
    for (int i = 0; i < s->npaths; i++) free(s->paths[i]);
    free(s->paths);
    s->paths = paths;
    s->npaths = n;
    jlong h = s->handle;
    pthread_mutex_unlock(&lock);
    free(name);
    return h;
}

JNIEXPORT void JNICALL Java_com_pelbenex_traincontroller_SoundService_sequencerAdd(JNIEnv *env, jobject thiz,
        jstring sequencerName, jstring path, jint tag, jboolean clear, jdouble pitch) {
    char *name = cstr(env, sequencerName);
    char *p = cstr(env, path);
    if (name != NULL && p != NULL) {
        Item *it = calloc(1, sizeof(Item));
        it->path = p;
        it->tag = tag;
        it->pitch = pitch;
        pthread_mutex_lock(&lock);
        Seq *s = seq(env, thiz, name);
        if (clear) clear_queue(s);
        Item **end = &s->queue;
        while (*end != NULL) end = &(*end)->next;
        *end = it;
        pthread_cond_broadcast(&cond);
        pthread_mutex_unlock(&lock);
    } else {
        free(p);
    }
    free(name);
}

JNIEXPORT void JNICALL Java_com_pelbenex_traincontroller_SoundService_sequencerPlay(JNIEnv *env, jobject thiz,
        jstring sequencerName) {
    char *name = cstr(env, sequencerName);
    if (name == NULL) return;
    pthread_mutex_lock(&lock);
    Seq *s = seq(env, thiz, name);
    s->playing = 1;
    if (!s->alive) {
        pthread_t t;
        pthread_attr_t attr;
        pthread_attr_init(&attr);
        pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
        s->alive = pthread_create(&t, &attr, run, s) == 0;
        pthread_attr_destroy(&attr);
    }
    pthread_cond_broadcast(&cond);
    pthread_mutex_unlock(&lock);
    free(name);
}

JNIEXPORT void JNICALL Java_com_pelbenex_traincontroller_SoundService_sequencerNext(JNIEnv *env, jobject thiz,
        jstring sequencerName) {
    // Ends the current item now, so the next one starts.
    char *name = cstr(env, sequencerName);
    if (name == NULL) return;
    pthread_mutex_lock(&lock);
    seq(env, thiz, name)->skip = 1;
    pthread_cond_broadcast(&cond);
    pthread_mutex_unlock(&lock);
    free(name);
}

JNIEXPORT void JNICALL Java_com_pelbenex_traincontroller_SoundService_sequencerStop(JNIEnv *env, jobject thiz,
        jstring sequencerName) {
    char *name = cstr(env, sequencerName);
    if (name == NULL) return;
    pthread_mutex_lock(&lock);
    Seq *s = seq(env, thiz, name);
    clear_queue(s);
    s->playing = 0;
    s->gen++;
    pthread_cond_broadcast(&cond);
    pthread_mutex_unlock(&lock);
    free(name);
}

JNIEXPORT void JNICALL Java_com_pelbenex_traincontroller_SoundService_sequencerSetVolume(JNIEnv *env, jobject thiz,
        jstring sequencerName, jdouble volume) {
    char *name = cstr(env, sequencerName);
    if (name == NULL) return;
    pthread_mutex_lock(&lock);
    seq(env, thiz, name)->volume = volume;
    pthread_mutex_unlock(&lock);
    free(name);
}
