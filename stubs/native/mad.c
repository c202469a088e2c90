/*
 * Stand-in for the native MP3 decoder library libmad.so behind com.alrilin.libmad.NativeMP3Decoder.
 * Decodes with Debian's libmad (linked by soname, libmad.so.0).
 *
 * One file at a time, kept whole in memory. initAudioPlayer returns 0, or -1 when the file cannot
 * be read or holds no MP3 frame. getAudioSamplerate gives the file's rate. getAudioBuf fills up to
 * bufsize samples, one per PCM frame (stereo mixed down), and zero-fills the rest; it returns the
 * number of samples decoded, 0 at the end. AudioTrackMp3Play plays this stream as stereo at half
 * the rate, so the file lasts its real length.
 */
#include <jni.h>
#include <mad.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static unsigned char *data;
static struct mad_stream stream;
static struct mad_frame frame;
static struct mad_synth synth;
static int opened;
static int samplerate;
static unsigned int pos; /* next sample of synth.pcm */

static void closefile(void)
{
    if (opened) {
        mad_synth_finish(&synth);
        mad_frame_finish(&frame);
        mad_stream_finish(&stream);
        opened = 0;
    }
    free(data);
    data = NULL;
    samplerate = 0;
}

/* Decodes the next frame into synth; 0 at the end of the data. */
static int nextframe(void)
{
    for (;;) {
        if (mad_frame_decode(&frame, &stream) == 0) {
            mad_synth_frame(&synth, &frame);
            pos = 0;
            return 1;
        }
        if (!MAD_RECOVERABLE(stream.error))
            return 0;
    }
}

static jshort scale(mad_fixed_t s)
{
    s += 1L << (MAD_F_FRACBITS - 16);
    if (s >= MAD_F_ONE)
        s = MAD_F_ONE - 1;
    else if (s < -MAD_F_ONE)
        s = -MAD_F_ONE;
    return (jshort) (s >> (MAD_F_FRACBITS + 1 - 16));
}

JNIEXPORT jint JNICALL Java_com_alrilin_libmad_NativeMP3Decoder_initAudioPlayer(JNIEnv *env, jobject obj, jstring jpath, jint offset)
{
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    FILE *f = fopen(path, "rb");
    long len = -1, skip = 0;
    int ret = -1;

    (*env)->ReleaseStringUTFChars(env, jpath, path);
    pthread_mutex_lock(&lock);
    closefile();
    if (f != NULL && fseek(f, 0, SEEK_END) == 0 && (len = ftell(f)) > offset && offset >= 0) {
        len -= offset;
        data = malloc(len + MAD_BUFFER_GUARD);
        if (data != NULL && fseek(f, offset, SEEK_SET) == 0 && fread(data, 1, len, f) == (size_t) len) {
            memset(data + len, 0, MAD_BUFFER_GUARD);
            /* step over an ID3v2 tag: 10-byte header, size in 7-bit bytes */
            if (len > 10 && memcmp(data, "ID3", 3) == 0)
                skip = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f));
            if (skip > len)
                skip = 0;
            mad_stream_init(&stream);
            mad_frame_init(&frame);
            mad_synth_init(&synth);
            opened = 1;
            mad_stream_buffer(&stream, data + skip, len - skip + MAD_BUFFER_GUARD);
            if (nextframe()) {
                samplerate = frame.header.samplerate;
                ret = 0;
            }
        }
        if (ret != 0)
            closefile();
    }
    pthread_mutex_unlock(&lock);
    if (f != NULL)
        fclose(f);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_alrilin_libmad_NativeMP3Decoder_getAudioBuf(JNIEnv *env, jobject obj, jshortArray buf, jint bufsize)
{
    jint n = 0;
    jshort *out;

    if (bufsize > (*env)->GetArrayLength(env, buf))
        bufsize = (*env)->GetArrayLength(env, buf);
    if (bufsize <= 0)
        return 0;
    pthread_mutex_lock(&lock);
    out = (*env)->GetPrimitiveArrayCritical(env, buf, NULL);
    while (opened && n < bufsize) {
        if (pos >= synth.pcm.length) {
            if (!nextframe())
                break;
            continue;
        }
        if (synth.pcm.channels == 2)
            out[n++] = scale(synth.pcm.samples[0][pos] / 2 + synth.pcm.samples[1][pos] / 2);
        else
            out[n++] = scale(synth.pcm.samples[0][pos]);
        pos++;
    }
    if (n > 0)
        memset(out + n, 0, (bufsize - n) * sizeof(jshort));
    (*env)->ReleasePrimitiveArrayCritical(env, buf, out, 0);
    pthread_mutex_unlock(&lock);
    return n;
}

JNIEXPORT jint JNICALL Java_com_alrilin_libmad_NativeMP3Decoder_getAudioSamplerate(JNIEnv *env, jobject obj)
{
    return samplerate;
}

JNIEXPORT void JNICALL Java_com_alrilin_libmad_NativeMP3Decoder_closeAduioFile(JNIEnv *env, jobject obj)
{
    pthread_mutex_lock(&lock);
    closefile();
    pthread_mutex_unlock(&lock);
}
