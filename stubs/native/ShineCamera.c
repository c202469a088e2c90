/*
 * Stand-in for the camera library libShineCamera.so behind com.alrilin.NativeCamera.
 * There is no camera device: takePhoto fills the YV12 buffer (width*height luma bytes, then the
 * two quarter-size chroma planes) with a plain mid-grey frame and returns 0.
 */
#include <jni.h>
#include <string.h>

JNIEXPORT jint JNICALL Java_com_alrilin_NativeCamera_takePhoto(JNIEnv *env, jobject obj, jint width, jint height, jbyteArray image, jint len)
{
    jlong n = (jlong) width * height * 3 / 2;
    jbyte *p;

    if (n > len)
        n = len;
    if (n > (*env)->GetArrayLength(env, image))
        n = (*env)->GetArrayLength(env, image);
    if (n > 0) {
        p = (*env)->GetPrimitiveArrayCritical(env, image, NULL);
        memset(p, 128, n);
        (*env)->ReleasePrimitiveArrayCritical(env, image, p, 0);
    }
    return 0;
}
