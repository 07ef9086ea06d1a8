/*
 * Stand-in for the Filament renderer: the native side of ParticleCpu, ParticleCpuManager and the
 * stand-in Engine (libfilament-standin). No particle is simulated or drawn: an engine keeps which
 * entities have a CPU particle component, and play, pause, stop and reset change nothing.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct Particle {
    jint entity;
    struct Particle *next;
} Particle;

/* The native engine; the ParticleCpuManager's native object is the same pointer. */
typedef struct {
    Particle *particles;
} Engine;

typedef struct {
    char *json;
} Builder;

#define TO_PTR(handle) ((void *) (intptr_t) (handle))
#define TO_HANDLE(ptr) ((jlong) (intptr_t) (ptr))

static Particle *findParticle(Engine *engine, jint entity) {
    for (Particle *p = engine->particles; p; p = p->next) {
        if (p->entity == entity) return p;
    }
    return NULL;
}

static void removeParticle(Engine *engine, jint entity) {
    for (Particle **link = &engine->particles; *link; link = &(*link)->next) {
        Particle *p = *link;
        if (p->entity == entity) {
            *link = p->next;
            free(p);
            return;
        }
    }
}

static int isBlank(const char *text) {
    for (; text && *text; text++) {
        if (!strchr(" \t\r\n", *text)) return 0;
    }
    return 1;
}

/* Engine */

JNIEXPORT jlong JNICALL
Java_com_google_android_filament_Engine_nCreateEngine(JNIEnv *env, jclass clazz) {
    return TO_HANDLE(calloc(1, sizeof(Engine)));
}

JNIEXPORT void JNICALL
Java_com_google_android_filament_Engine_nDestroyEngine(JNIEnv *env, jclass clazz, jlong nativeEngine) {
    Engine *engine = TO_PTR(nativeEngine);
    while (engine->particles) removeParticle(engine, engine->particles->entity);
    free(engine);
}

JNIEXPORT void JNICALL
Java_com_google_android_filament_Engine_nDestroyParticleCpuComponent(JNIEnv *env, jclass clazz,
        jlong nativeEngine, jint entity) {
    removeParticle(TO_PTR(nativeEngine), entity);
}

/* ParticleCpuManager */

JNIEXPORT jlong JNICALL
Java_com_google_android_filament_ParticleCpuManager_nCreateBuilder(JNIEnv *env, jclass clazz) {
    return TO_HANDLE(calloc(1, sizeof(Builder)));
}

JNIEXPORT void JNICALL
Java_com_google_android_filament_ParticleCpuManager_nDestroyBuilder(JNIEnv *env, jclass clazz,
        jlong nativeBuilder) {
    Builder *builder = TO_PTR(nativeBuilder);
    if (!builder) return;
    free(builder->json);
    free(builder);
}

JNIEXPORT void JNICALL
Java_com_google_android_filament_ParticleCpuManager_nBuilderJsonFile(JNIEnv *env, jclass clazz,
        jlong nativeBuilder, jstring json) {
    Builder *builder = TO_PTR(nativeBuilder);
    free(builder->json);
    builder->json = NULL;
    if (!json) return;
    const char *text = (*env)->GetStringUTFChars(env, json, NULL);
    if (!text) return;
    builder->json = strdup(text);
    (*env)->ReleaseStringUTFChars(env, json, text);
}

JNIEXPORT void JNICALL
Java_com_google_android_filament_ParticleCpuManager_nBuilderSetMaterialIns(JNIEnv *env, jclass clazz,
        jlong nativeBuilder, jlong nativeMaterialInstance) {
}

/* Gives the entity a component (replacing one it had); fails for blank JSON or entity 0. */
JNIEXPORT jboolean JNICALL
Java_com_google_android_filament_ParticleCpuManager_nBuilderBuild(JNIEnv *env, jclass clazz,
        jlong nativeBuilder, jlong nativeEngine, jint entity) {
    Builder *builder = TO_PTR(nativeBuilder);
    Engine *engine = TO_PTR(nativeEngine);
    if (!engine || entity == 0) {
        fprintf(stderr, "FilamentStandIn: ParticleCpu build for entity %d: no engine or null entity\n", entity);
        return JNI_FALSE;
    }
    if (isBlank(builder->json)) {
        fprintf(stderr, "FilamentStandIn: ParticleCpu build for entity %d: empty JSON\n", entity);
        return JNI_FALSE;
    }
    Particle *p = calloc(1, sizeof(Particle));
    if (!p) return JNI_FALSE;
    removeParticle(engine, entity);
    p->entity = entity;
    p->next = engine->particles;
    engine->particles = p;
    return JNI_TRUE;
}

JNIEXPORT jlong JNICALL
Java_com_google_android_filament_ParticleCpuManager_nGetParticle(JNIEnv *env, jclass clazz,
        jlong nativeManager, jint entity) {
    return TO_HANDLE(findParticle(TO_PTR(nativeManager), entity));
}

JNIEXPORT jboolean JNICALL
Java_com_google_android_filament_ParticleCpuManager_nHasComponent(JNIEnv *env, jclass clazz,
        jlong nativeManager, jint entity) {
    return findParticle(TO_PTR(nativeManager), entity) ? JNI_TRUE : JNI_FALSE;
}

/* ParticleCpu */

JNIEXPORT void JNICALL
Java_com_google_android_filament_ParticleCpu_nPlay(JNIEnv *env, jclass clazz, jlong nativeParticle) {
}

JNIEXPORT void JNICALL
Java_com_google_android_filament_ParticleCpu_nPause(JNIEnv *env, jclass clazz, jlong nativeParticle) {
}

JNIEXPORT void JNICALL
Java_com_google_android_filament_ParticleCpu_nStop(JNIEnv *env, jclass clazz, jlong nativeParticle) {
}

JNIEXPORT void JNICALL
Java_com_google_android_filament_ParticleCpu_nReset(JNIEnv *env, jclass clazz, jlong nativeParticle) {
}
