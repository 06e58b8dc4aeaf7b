/*
 * Stand-in for the USB camera (vendor id 1027, one interface, bulk IN endpoint 0x81) behind
 * usbfs. Linked into usb-jni with -Wl,--wrap=ioctl, it answers usb-jni's usbfs requests; every
 * other request goes on to the real ioctl. Claiming interface 0 opens, from its start, the file of
 * raw 8-bit frames named by the environment variable USBCAM_FRAMES (no such file: the claim
 * fails). Each bulk read takes one frame period (25 fps) and returns the file's next bytes; after
 * the last frame the camera sends nothing, and a read fails after its timeout.
 */
#include <errno.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <time.h>
#include <sys/ioctl.h>
#include <linux/usbdevice_fs.h>

#define FRAME_PERIOD_MS 40
#define IN_ENDPOINT 0x81

int __real_ioctl(int fd, unsigned long request, ...);

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static FILE *frames;

static void sleepMs(unsigned int ms) {
    struct timespec t = {ms / 1000, (ms % 1000) * 1000000L};
    nanosleep(&t, NULL);
}

static int claimInterface(const unsigned int *interface) {
    const char *path = getenv("USBCAM_FRAMES");
    if (*interface != 0) {
        errno = EINVAL;
        return -1;
    }
    pthread_mutex_lock(&lock);
    if (frames != NULL) {
        fclose(frames);
    }
    frames = path != NULL ? fopen(path, "rb") : NULL;
    int claimed = frames != NULL;
    pthread_mutex_unlock(&lock);
    if (!claimed) {
        errno = ENODEV;
        return -1;
    }
    return 0;
}

static int releaseInterface(void) {
    pthread_mutex_lock(&lock);
    if (frames != NULL) {
        fclose(frames);
        frames = NULL;
    }
    pthread_mutex_unlock(&lock);
    return 0;
}

static int bulkTransfer(const struct usbdevfs_bulktransfer *bulk) {
    size_t sent = 0;
    sleepMs(FRAME_PERIOD_MS);
    pthread_mutex_lock(&lock);
    if (frames != NULL && bulk->ep == IN_ENDPOINT) {
        sent = fread(bulk->data, 1, bulk->len, frames);
    }
    pthread_mutex_unlock(&lock);
    if (sent == 0) {
        sleepMs(bulk->timeout);
        errno = ETIMEDOUT;
        return -1;
    }
    return (int) sent;
}

int __wrap_ioctl(int fd, unsigned long request, ...) {
    va_list args;
    va_start(args, request);
    void *arg = va_arg(args, void *);
    va_end(args);
    switch (request) {
        case USBDEVFS_CLAIMINTERFACE:
            return claimInterface(arg);
        case USBDEVFS_RELEASEINTERFACE:
            return releaseInterface();
        case USBDEVFS_BULK:
            return bulkTransfer(arg);
        default:
            return __real_ioctl(fd, request, arg);
    }
}
