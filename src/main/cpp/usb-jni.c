/*
 * usb-jni: the natives of VpJni (usbfs access to the camera) and GrayToColor (gray frames into
 * the locked preview bitmap).
 */
#include <jni.h>
#include <stdint.h>
#include <sys/ioctl.h>
#include <linux/usbdevice_fs.h>
#include <android/bitmap.h>

#define FRAME_WIDTH 640
#define FRAME_HEIGHT 480
#define FRAME_SIZE (FRAME_WIDTH * FRAME_HEIGHT)
#define IN_ENDPOINT 0x81
#define READ_TIMEOUT_MS 1000
#define PARTS 3

static int usbFd = -1;
static unsigned char *frameBuffer;
/* The bitmap that this thread has locked: the converter and a starting activity may overlap. */
static __thread uint32_t *pixels;
static __thread AndroidBitmapInfo bitmapInfo;

JNIEXPORT jint JNICALL
Java_com_example_usbstream_VpJni_initUsbDevice(JNIEnv *env, jobject thiz, jint retries) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID open = (*env)->GetMethodID(env, cls, "openUSBDevice", "()I");
    unsigned int interface = 0;
    for (int i = 0; i < retries; i++) {
        int fd = (*env)->CallIntMethod(env, thiz, open);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
            continue;
        }
        if (fd >= 0 && ioctl(fd, USBDEVFS_CLAIMINTERFACE, &interface) == 0) {
            usbFd = fd;
            return 0;
        }
    }
    return -1;
}

JNIEXPORT jint JNICALL
Java_com_example_usbstream_VpJni_getFrameWidth(JNIEnv *env, jobject thiz) {
    return FRAME_WIDTH;
}

JNIEXPORT jint JNICALL
Java_com_example_usbstream_VpJni_getFrameHeight(JNIEnv *env, jobject thiz) {
    return FRAME_HEIGHT;
}

JNIEXPORT void JNICALL
Java_com_example_usbstream_VpJni_setFrameBuffer(JNIEnv *env, jobject thiz, jobject buffer) {
    frameBuffer = buffer != NULL ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
}

JNIEXPORT jint JNICALL
Java_com_example_usbstream_VpJni_readUsbDevice(JNIEnv *env, jobject thiz) {
    struct usbdevfs_bulktransfer bulk = {
        .ep = IN_ENDPOINT, .len = FRAME_SIZE, .timeout = READ_TIMEOUT_MS, .data = frameBuffer
    };
    if (usbFd < 0 || frameBuffer == NULL) {
        return -1;
    }
    return ioctl(usbFd, USBDEVFS_BULK, &bulk) == FRAME_SIZE ? 0 : -1;
}

JNIEXPORT void JNICALL
Java_com_example_usbstream_VpJni_jniUsbClose(JNIEnv *env, jobject thiz) {
    unsigned int interface = 0;
    if (usbFd >= 0) {
        ioctl(usbFd, USBDEVFS_RELEASEINTERFACE, &interface);
        usbFd = -1;
    }
}

JNIEXPORT void JNICALL
Java_com_example_usbstream_GrayToColor_lockBitmap(JNIEnv *env, jobject thiz, jobject bitmap) {
    void *locked = NULL;
    if (AndroidBitmap_getInfo(env, bitmap, &bitmapInfo) == ANDROID_BITMAP_RESULT_SUCCESS
            && AndroidBitmap_lockPixels(env, bitmap, &locked) == ANDROID_BITMAP_RESULT_SUCCESS) {
        pixels = locked;
    } else {
        pixels = NULL;
    }
}

JNIEXPORT void JNICALL
Java_com_example_usbstream_GrayToColor_unlockBitmap(JNIEnv *env, jobject thiz, jobject bitmap) {
    if (pixels != NULL) {
        AndroidBitmap_unlockPixels(env, bitmap);
        pixels = NULL;
    }
}

/* An opaque RGBA_8888 pixel whose red, green and blue are all the gray value. */
static uint32_t gray(unsigned char value) {
    return 0xFF000000u | (uint32_t) value << 16 | (uint32_t) value << 8 | value;
}

JNIEXPORT void JNICALL
Java_com_example_usbstream_GrayToColor_initBitmap(JNIEnv *env, jobject thiz, jint frameSize) {
    if (pixels == NULL) {
        return;
    }
    for (int i = 0; i < frameSize; i++) {
        pixels[i] = gray(0);
    }
}

JNIEXPORT void JNICALL
Java_com_example_usbstream_GrayToColor_convert(JNIEnv *env, jobject thiz, jobject buffer,
        jint xOff, jint yOff, jint wid, jint hei, jint resizeW, jint resizeH, jint part) {
    /* The activity drops its buffers when it is destroyed, while a worker may still convert. */
    const unsigned char *frame = buffer != NULL ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
    if (pixels == NULL || frame == NULL || part < 0 || part >= PARTS) {
        return;
    }
    int band = (resizeH + PARTS - 1) / PARTS;
    int last = (part + 1) * band < resizeH ? (part + 1) * band : resizeH;
    for (int y = part * band; y < last; y++) {
        const unsigned char *src = frame + (size_t) (y + yOff) * wid + xOff;
        uint32_t *dst = (uint32_t *) ((char *) pixels + (size_t) y * bitmapInfo.stride);
        for (int x = 0; x < resizeW; x++) {
            dst[x] = gray(src[x]);
        }
    }
}
