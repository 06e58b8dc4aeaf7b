/*
 * Stand-in for Android's libjnigraphics: AndroidBitmap_getInfo, lockPixels and unlockPixels for
 * ARGB_8888 bitmaps, done through Bitmap.getPixels / setPixels. Locking copies the bitmap's ARGB
 * ints into native RGBA bytes; unlocking writes them back.
 */
#include <pthread.h>
#include <stdlib.h>
#include <android/bitmap.h>

#define MAX_LOCKED 8

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct {
    jobject bitmap;
    uint32_t *pixels;
} locked[MAX_LOCKED];

/* ARGB ints and RGBA bytes differ in the places of red and blue. */
static void swapRedBlue(uint32_t *pixels, jsize count) {
    for (jsize i = 0; i < count; i++) {
        uint32_t c = pixels[i];
        pixels[i] = (c & 0xFF00FF00u) | (c >> 16 & 0xFF) | (c & 0xFF) << 16;
    }
}

static jint callInt(JNIEnv *env, jobject bitmap, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    return (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, name, "()I"));
}

/* Calls Bitmap.getPixels or setPixels(int[], 0, width, 0, 0, width, height). */
static void transferPixels(JNIEnv *env, jobject bitmap, const char *name, jintArray array,
                           jint width, jint height) {
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jmethodID method = (*env)->GetMethodID(env, cls, name, "([IIIIIII)V");
    (*env)->CallVoidMethod(env, bitmap, method, array, 0, width, 0, 0, width, height);
}

int AndroidBitmap_getInfo(JNIEnv *env, jobject jbitmap, AndroidBitmapInfo *info) {
    if (jbitmap == NULL || info == NULL) {
        return ANDROID_BITMAP_RESULT_BAD_PARAMETER;
    }
    info->width = callInt(env, jbitmap, "getWidth");
    info->height = callInt(env, jbitmap, "getHeight");
    info->stride = info->width * 4;
    info->format = ANDROID_BITMAP_FORMAT_RGBA_8888;
    info->flags = 0;
    return (*env)->ExceptionCheck(env) ? ANDROID_BITMAP_RESULT_JNI_EXCEPTION
                                       : ANDROID_BITMAP_RESULT_SUCCESS;
}

int AndroidBitmap_lockPixels(JNIEnv *env, jobject jbitmap, void **addrPtr) {
    AndroidBitmapInfo info;
    if (AndroidBitmap_getInfo(env, jbitmap, &info)) {
        return ANDROID_BITMAP_RESULT_BAD_PARAMETER;
    }
    jsize count = info.width * info.height;
    jintArray array = (*env)->NewIntArray(env, count);
    uint32_t *pixels = malloc((size_t) count * 4);
    if (array == NULL || pixels == NULL) {
        free(pixels);
        return ANDROID_BITMAP_RESULT_ALLOCATION_FAILED;
    }
    transferPixels(env, jbitmap, "getPixels", array, info.width, info.height);
    (*env)->GetIntArrayRegion(env, array, 0, count, (jint *) pixels);
    (*env)->DeleteLocalRef(env, array);
    if ((*env)->ExceptionCheck(env)) {
        free(pixels);
        return ANDROID_BITMAP_RESULT_JNI_EXCEPTION;
    }
    swapRedBlue(pixels, count);
    pthread_mutex_lock(&lock);
    int slot = 0;
    while (slot < MAX_LOCKED && locked[slot].bitmap != NULL) {
        slot++;
    }
    if (slot < MAX_LOCKED) {
        locked[slot].bitmap = (*env)->NewGlobalRef(env, jbitmap);
        locked[slot].pixels = pixels;
    }
    pthread_mutex_unlock(&lock);
    if (slot == MAX_LOCKED) {
        free(pixels);
        return ANDROID_BITMAP_RESULT_BAD_PARAMETER;
    }
    *addrPtr = pixels;
    return ANDROID_BITMAP_RESULT_SUCCESS;
}

int AndroidBitmap_unlockPixels(JNIEnv *env, jobject jbitmap) {
    uint32_t *pixels = NULL;
    pthread_mutex_lock(&lock);
    for (int slot = 0; slot < MAX_LOCKED && pixels == NULL; slot++) {
        if (locked[slot].bitmap != NULL && (*env)->IsSameObject(env, locked[slot].bitmap, jbitmap)) {
            (*env)->DeleteGlobalRef(env, locked[slot].bitmap);
            locked[slot].bitmap = NULL;
            pixels = locked[slot].pixels;
        }
    }
    pthread_mutex_unlock(&lock);
    if (pixels == NULL) {
        return ANDROID_BITMAP_RESULT_BAD_PARAMETER;
    }
    AndroidBitmapInfo info;
    AndroidBitmap_getInfo(env, jbitmap, &info);
    jsize count = info.width * info.height;
    swapRedBlue(pixels, count);
    jintArray array = (*env)->NewIntArray(env, count);
    (*env)->SetIntArrayRegion(env, array, 0, count, (jint *) pixels);
    transferPixels(env, jbitmap, "setPixels", array, info.width, info.height);
    (*env)->DeleteLocalRef(env, array);
    free(pixels);
    return ANDROID_BITMAP_RESULT_SUCCESS;
}
