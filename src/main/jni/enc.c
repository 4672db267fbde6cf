/*
 * JNI glue of SrsEncoder ("enc"): turns the camera's landscape NV21 preview frame into the
 * encoder's I420 or NV12 input, rotated by 0/90/180/270 and scaled to the encoder's resolution.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <libyuv.h>

static int out_width = 0;
static int out_height = 0;
static char preset[32] = "";

JNIEXPORT void JNICALL Java_com_example_vjencoder_jni_SrsEncoder_setEncoderResolution(
        JNIEnv *env, jclass clazz, jint width, jint height) {
    out_width = width;
    out_height = height;
}

JNIEXPORT void JNICALL Java_com_example_vjencoder_jni_SrsEncoder_setEncoderPreset(
        JNIEnv *env, jclass clazz, jstring jpreset) {
    const char *text = (*env)->GetStringUTFChars(env, jpreset, NULL);
    strncpy(preset, text, sizeof(preset) - 1);
    (*env)->ReleaseStringUTFChars(env, jpreset, text);
}

/* NV21 (width x height) to I420 of out_width x out_height in dst; 0 on success. */
static int nv21_to_i420(const uint8_t *src, int width, int height, jboolean flip, int rotate, uint8_t *dst) {
    int rw = (rotate == 90 || rotate == 270) ? height : width;
    int rh = (rotate == 90 || rotate == 270) ? width : height;
    int scale = rw != out_width || rh != out_height;
    uint8_t *rotated = scale ? malloc(rw * rh * 3 / 2) : dst;
    int dst_w = scale ? rw : out_width, dst_h = scale ? rh : out_height;
    uint8_t *y = rotated, *u = rotated + dst_w * dst_h, *v = u + dst_w * dst_h / 4;
    /* NV21 is NV12 with V first: write its chroma pairs with the U and V planes swapped. */
    int ret = NV12ToI420Rotate(src, width, src + width * height, width,
            y, dst_w, v, dst_w / 2, u, dst_w / 2, width, flip ? -height : height, (enum RotationMode) rotate);
    if (ret == 0 && scale) {
        ret = I420Scale(y, dst_w, u, dst_w / 2, v, dst_w / 2, dst_w, dst_h,
                dst, out_width, dst + out_width * out_height, out_width / 2,
                dst + out_width * out_height * 5 / 4, out_width / 2, out_width, out_height, kFilterBilinear);
    }
    if (scale) {
        free(rotated);
    }
    return ret;
}

static jbyteArray convert(JNIEnv *env, jbyteArray frame, jint width, jint height, jboolean flip, jint rotate, int nv12) {
    int size = out_width * out_height * 3 / 2;
    uint8_t *i420 = malloc(size);
    jbyte *src = (*env)->GetByteArrayElements(env, frame, NULL);
    int ret = nv21_to_i420((uint8_t *) src, width, height, flip, rotate, i420);
    (*env)->ReleaseByteArrayElements(env, frame, src, JNI_ABORT);
    jbyteArray result = NULL;
    if (ret == 0) {
        if (nv12) {
            uint8_t *out = malloc(size);
            int ysize = out_width * out_height;
            I420ToNV12(i420, out_width, i420 + ysize, out_width / 2, i420 + ysize * 5 / 4, out_width / 2,
                    out, out_width, out + ysize, out_width, out_width, out_height);
            free(i420);
            i420 = out;
        }
        result = (*env)->NewByteArray(env, size);
        (*env)->SetByteArrayRegion(env, result, 0, size, (jbyte *) i420);
    }
    free(i420);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_example_vjencoder_jni_SrsEncoder_NV21ToI420(
        JNIEnv *env, jclass clazz, jbyteArray frame, jint width, jint height, jboolean flip, jint rotate) {
    return convert(env, frame, width, height, flip, rotate, 0);
}

JNIEXPORT jbyteArray JNICALL Java_com_example_vjencoder_jni_SrsEncoder_NV21ToNV12(
        JNIEnv *env, jclass clazz, jbyteArray frame, jint width, jint height, jboolean flip, jint rotate) {
    return convert(env, frame, width, height, flip, rotate, 1);
}
