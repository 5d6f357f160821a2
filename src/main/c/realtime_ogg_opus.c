/*
 * JNI side of NativeEncoderBridge: a streaming Ogg Opus encoder on libopusenc. Each encode call
 * returns the Ogg pages that its PCM completes, flushed at once so pages follow the audio.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <opusenc.h>

typedef struct {
    OggOpusEnc *enc;
    OggOpusComments *comments;
    int channels;
    unsigned char carry[16]; /* bytes of a partial frame, kept for the next call */
    int carry_len;
} Encoder;

typedef struct {
    unsigned char *data;
    size_t len, cap;
} Bytes;

static void append(Bytes *out, const unsigned char *data, size_t len) {
    if (out->len + len > out->cap) {
        out->cap = (out->len + len) * 2;
        out->data = realloc(out->data, out->cap);
    }
    memcpy(out->data + out->len, data, len);
    out->len += len;
}

static jbyteArray take_pages(JNIEnv *env, Encoder *e) {
    Bytes out = {0};
    unsigned char *page;
    opus_int32 len;
    while (ope_encoder_get_page(e->enc, &page, &len, 1)) append(&out, page, (size_t)len);
    jbyteArray array = (*env)->NewByteArray(env, (jsize)out.len);
    if (out.len) (*env)->SetByteArrayRegion(env, array, 0, (jsize)out.len, (const jbyte *)out.data);
    free(out.data);
    return array;
}

JNIEXPORT jlong JNICALL Java_com_dortelix_valmerex_realtimeoggopus_NativeEncoderBridge_nativeCreate(
    JNIEnv *env, jobject self, jint sample_rate, jint channels, jint bit_rate) {
    if (sample_rate <= 0 || channels < 1 || channels > 2) return 0;
    int error = 0;
    OggOpusComments *comments = ope_comments_create();
    OggOpusEnc *enc = ope_encoder_create_pull(comments, sample_rate, channels, 0, &error);
    if (!enc || error != OPE_OK) {
        ope_comments_destroy(comments);
        return 0;
    }
    ope_encoder_ctl(enc, OPUS_SET_BITRATE(bit_rate));
    ope_encoder_ctl(enc, OPE_SET_DECISION_DELAY(0));
    ope_encoder_ctl(enc, OPE_SET_COMMENT_PADDING(0));
    Encoder *e = calloc(1, sizeof(Encoder));
    e->enc = enc;
    e->comments = comments;
    e->channels = channels;
    return (jlong)(intptr_t)e;
}

JNIEXPORT jbyteArray JNICALL Java_com_dortelix_valmerex_realtimeoggopus_NativeEncoderBridge_nativeTakeHeaders(
    JNIEnv *env, jobject self, jlong handle) {
    Encoder *e = (Encoder *)(intptr_t)handle;
    if (ope_encoder_flush_header(e->enc) != OPE_OK) return NULL;
    return take_pages(env, e);
}

JNIEXPORT jbyteArray JNICALL Java_com_dortelix_valmerex_realtimeoggopus_NativeEncoderBridge_nativeEncode(
    JNIEnv *env, jobject self, jlong handle, jbyteArray pcm) {
    Encoder *e = (Encoder *)(intptr_t)handle;
    jsize len = (*env)->GetArrayLength(env, pcm);
    int frame_bytes = 2 * e->channels;
    size_t total = (size_t)e->carry_len + (size_t)len;
    unsigned char *bytes = malloc(total + 1);
    memcpy(bytes, e->carry, (size_t)e->carry_len);
    (*env)->GetByteArrayRegion(env, pcm, 0, len, (jbyte *)(bytes + e->carry_len));
    int frames = (int)(total / (size_t)frame_bytes);
    e->carry_len = (int)(total - (size_t)frames * frame_bytes);
    memcpy(e->carry, bytes + (size_t)frames * frame_bytes, (size_t)e->carry_len);
    int ok = OPE_OK;
    if (frames > 0) {
        opus_int16 *samples = malloc((size_t)frames * e->channels * sizeof(opus_int16));
        for (int i = 0; i < frames * e->channels; i++) {
            samples[i] = (opus_int16)(bytes[2 * i] | (bytes[2 * i + 1] << 8)); /* little-endian */
        }
        ok = ope_encoder_write(e->enc, samples, frames);
        free(samples);
    }
    free(bytes);
    return ok == OPE_OK ? take_pages(env, e) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_com_dortelix_valmerex_realtimeoggopus_NativeEncoderBridge_nativeFinish(
    JNIEnv *env, jobject self, jlong handle) {
    Encoder *e = (Encoder *)(intptr_t)handle;
    if (ope_encoder_drain(e->enc) != OPE_OK) return NULL;
    return take_pages(env, e);
}

JNIEXPORT void JNICALL Java_com_dortelix_valmerex_realtimeoggopus_NativeEncoderBridge_nativeDestroy(
    JNIEnv *env, jobject self, jlong handle) {
    Encoder *e = (Encoder *)(intptr_t)handle;
    ope_encoder_destroy(e->enc);
    ope_comments_destroy(e->comments);
    free(e);
}
