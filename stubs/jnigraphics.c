/*
 * Stand-in for Android's libjnigraphics: AndroidBitmap_getInfo, lockPixels and unlockPixels for
 * ARGB_8888 bitmaps, done through Bitmap.getPixels / setPixels. Locking copies the bitmap's ARGB
 * ints into native RGBA bytes; unlocking writes them back.
 */
#include <stdlib.h>
#include <android/bitmap.h>

#define MAX_LOCKED 8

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
    int slot = 0;
    while (slot < MAX_LOCKED && locked[slot].bitmap != NULL) {
        slot++;
    }
    if (slot == MAX_LOCKED || AndroidBitmap_getInfo(env, jbitmap, &info)) {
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
    locked[slot].bitmap = (*env)->NewGlobalRef(env, jbitmap);
    locked[slot].pixels = pixels;
    *addrPtr = pixels;
    return ANDROID_BITMAP_RESULT_SUCCESS;
}

int AndroidBitmap_unlockPixels(JNIEnv *env, jobject jbitmap) {
    for (int slot = 0; slot < MAX_LOCKED; slot++) {
        if (locked[slot].bitmap == NULL || !(*env)->IsSameObject(env, locked[slot].bitmap, jbitmap)) {
            continue;
        }
        AndroidBitmapInfo info;
        AndroidBitmap_getInfo(env, jbitmap, &info);
        jsize count = info.width * info.height;
        uint32_t *pixels = locked[slot].pixels;
        swapRedBlue(pixels, count);
        jintArray array = (*env)->NewIntArray(env, count);
        (*env)->SetIntArrayRegion(env, array, 0, count, (jint *) pixels);
        transferPixels(env, jbitmap, "setPixels", array, info.width, info.height);
        (*env)->DeleteLocalRef(env, array);
        (*env)->DeleteGlobalRef(env, locked[slot].bitmap);
        locked[slot].bitmap = NULL;
        locked[slot].pixels = NULL;
        free(pixels);
        return ANDROID_BITMAP_RESULT_SUCCESS;
    }
    return ANDROID_BITMAP_RESULT_BAD_PARAMETER;
}
