/*
 * Native side of servicescreenshot: reads the visible frame of the framebuffer device and writes
 * it, as captured, to a BMP file. Flipping and the colour swap are done in Java.
 */
#include <jni.h>
#include <fcntl.h>
#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/ioctl.h>
#include <linux/fb.h>

#define FAILED "Failed to Open Bitmap"

static char prefix[PATH_MAX] = "/sdcard/screenshots/screenshot_";
static char device[64] = "/dev/graphics/fb0";
static char lastPath[PATH_MAX];
static int inverted = 0;
static int flipped = 0;

static jstring str(JNIEnv *env, const char *s) {
	return (*env)->NewStringUTF(env, s);
}

JNIEXPORT jint JNICALL Java_com_valvolio_screenshot_servicescreenshot_setOutputDirectory(JNIEnv *env, jobject self, jstring path) {
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	if (p == NULL)
		return -1;
	snprintf(prefix, sizeof(prefix), "%s", p);
	(*env)->ReleaseStringUTFChars(env, path, p);
	return 0;
}

JNIEXPORT jstring JNICALL Java_com_valvolio_screenshot_servicescreenshot_forceInvertColor(JNIEnv *env, jobject self) {
	inverted = 1;
	return str(env, "colors inverted");
}

JNIEXPORT jstring JNICALL Java_com_valvolio_screenshot_servicescreenshot_colorNormal(JNIEnv *env, jobject self) {
	inverted = 0;
	return str(env, "colors normal");
}

JNIEXPORT jstring JNICALL Java_com_valvolio_screenshot_servicescreenshot_flipImage(JNIEnv *env, jobject self) {
	flipped = 1;
	return str(env, "flip on");
}

JNIEXPORT jstring JNICALL Java_com_valvolio_screenshot_servicescreenshot_noFlipImage(JNIEnv *env, jobject self) {
	flipped = 0;
	return str(env, "flip off");
}

JNIEXPORT jstring JNICALL Java_com_valvolio_screenshot_servicescreenshot_StandardMethod(JNIEnv *env, jobject self) {
	strcpy(device, access("/dev/graphics/fb0", F_OK) == 0 ? "/dev/graphics/fb0" : "/dev/fb0");
	return str(env, device);
}

JNIEXPORT jstring JNICALL Java_com_valvolio_screenshot_servicescreenshot_getLastShotName(JNIEnv *env, jobject self) {
	return str(env, lastPath);
}

JNIEXPORT jstring JNICALL Java_com_valvolio_screenshot_servicescreenshot_getLastTitle(JNIEnv *env, jobject self) {
	const char *slash = strrchr(lastPath, '/');
	return str(env, slash ? slash + 1 : lastPath);
}

/* One colour channel of a pixel, scaled to 8 bits. */
static unsigned char channel(unsigned int pixel, struct fb_bitfield f) {
	unsigned int max = (1u << f.length) - 1;
	return max == 0 ? 0 : ((pixel >> f.offset) & max) * 255 / max;
}

static void le(unsigned char *p, unsigned int v, int n) {
	for (int i = 0; i < n; i++)
		p[i] = (v >> (8 * i)) & 0xFF;
}

JNIEXPORT jstring JNICALL Java_com_valvolio_screenshot_servicescreenshot_myMethod(JNIEnv *env, jobject self) {
	struct fb_var_screeninfo vi;
	int fd = open(device, O_RDONLY);
	if (fd < 0)
		return str(env, FAILED);
	if (ioctl(fd, FBIOGET_VSCREENINFO, &vi) < 0 || (vi.bits_per_pixel != 16 && vi.bits_per_pixel != 32)) {
		close(fd);
		return str(env, FAILED);
	}
	int bytes = vi.bits_per_pixel / 8;
	int width = vi.xres, height = vi.yres;
	size_t line = (size_t) vi.xres_virtual * bytes;
	size_t size = line * height;
	unsigned char *frame = malloc(size);
	off_t start = ((off_t) vi.yoffset * vi.xres_virtual + vi.xoffset) * bytes;
	size_t got = 0;
	ssize_t n = 0;
	if (frame != NULL && lseek(fd, start, SEEK_SET) == start)
		while (got < size && (n = read(fd, frame + got, size - got)) > 0)
			got += n;
	close(fd);
	if (frame == NULL || got < size) {
		free(frame);
		return str(env, FAILED);
	}

	for (int i = 0;; i++) {
		snprintf(lastPath, sizeof(lastPath), "%s%06d.bmp", prefix, i);
		if (access(lastPath, F_OK) != 0)
			break;
	}
	FILE *out = fopen(lastPath, "wb");
	if (out == NULL) {
		free(frame);
		return str(env, FAILED);
	}
	int stride = (width * 3 + 3) & ~3;
	unsigned char header[54] = { 'B', 'M' };
	le(header + 2, 54 + stride * height, 4);
	le(header + 10, 54, 4);
	le(header + 14, 40, 4);
	le(header + 18, width, 4);
	le(header + 22, height, 4);
	le(header + 26, 1, 2);
	le(header + 28, 24, 2);
	le(header + 34, stride * height, 4);
	fwrite(header, 1, sizeof(header), out);
	unsigned char *row = calloc(stride, 1);
	/* BMP rows go bottom-up, each pixel as blue, green, red. */
	for (int y = height - 1; row != NULL && y >= 0; y--) {
		for (int x = 0; x < width; x++) {
			unsigned char *p = frame + y * line + (size_t) x * bytes;
			unsigned int pixel = bytes == 2 ? p[0] | p[1] << 8 : p[0] | p[1] << 8 | p[2] << 16 | (unsigned int) p[3] << 24;
			row[x * 3] = channel(pixel, vi.blue);
			row[x * 3 + 1] = channel(pixel, vi.green);
			row[x * 3 + 2] = channel(pixel, vi.red);
		}
		fwrite(row, 1, stride, out);
	}
	free(row);
	free(frame);
	fclose(out);
	return str(env, inverted ? "2" : "1");
}
