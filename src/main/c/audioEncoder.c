/* Native side of com.prirara.media.FFAudioEncoder: 16-bit interleaved PCM in, raw AAC-LC frames out,
 * through libavcodec's built-in "aac" encoder. One handle holds one encoder. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <libavcodec/avcodec.h>

typedef struct {
    AVCodecContext *ctx;
    AVFrame *frame;
    AVPacket *pkt;
    uint8_t *pcm;        /* PCM waiting for a whole frame */
    int pcmLen, pcmCap;
    int64_t pts;
    int draining, eofSent;
} Encoder;

#define ENC(h) ((Encoder *)(intptr_t)(h))

static void freeEncoder(Encoder *e) {
    avcodec_free_context(&e->ctx);
    av_frame_free(&e->frame);
    av_packet_free(&e->pkt);
    free(e->pcm);
    memset(e, 0, sizeof(*e));
}

/* Sends the next frame of buffered PCM, or while draining the last part frame and then the end.
 * Returns 0 when there is nothing to send. */
static int sendFrame(Encoder *e) {
    int ch = e->ctx->ch_layout.nb_channels, frameBytes = e->ctx->frame_size * ch * 2;
    int n = e->pcmLen < frameBytes ? e->pcmLen : frameBytes, i, c;
    if (n < frameBytes && !e->draining) return 0;
    if (n == 0) {
        if (e->eofSent) return 0;
        e->eofSent = 1;
        return avcodec_send_frame(e->ctx, NULL) == 0;
    }
    if (av_frame_make_writable(e->frame) < 0) return 0;
    e->frame->nb_samples = n / (ch * 2);
    for (i = 0; i < e->frame->nb_samples; i++) {
        for (c = 0; c < ch; c++) {
            const uint8_t *p = e->pcm + (i * ch + c) * 2;
            ((float *)e->frame->data[c])[i] = (int16_t)(p[0] | p[1] << 8) / 32768.0f;
        }
    }
    e->frame->pts = e->pts;
    e->pts += e->frame->nb_samples;
    e->pcmLen -= n;
    memmove(e->pcm, e->pcm + n, e->pcmLen);
    return avcodec_send_frame(e->ctx, e->frame) == 0;
}

JNIEXPORT jlong JNICALL Java_com_prirara_media_FFAudioEncoder_createAudioEncoder(JNIEnv *env, jobject thiz) {
    return (jlong)(intptr_t)calloc(1, sizeof(Encoder));
}

JNIEXPORT void JNICALL Java_com_prirara_media_FFAudioEncoder_deleteAudioEncoder(JNIEnv *env, jobject thiz, jlong h) {
    freeEncoder(ENC(h));
    free(ENC(h));
}

JNIEXPORT jint JNICALL Java_com_prirara_media_FFAudioEncoder_initAudioEncoder(JNIEnv *env, jobject thiz, jlong h,
        jint sampleRate, jint channelCount, jint bitRate) {
    Encoder *e = ENC(h);
    const AVCodec *codec = avcodec_find_encoder_by_name("aac");
    freeEncoder(e);
    if (!codec || !(e->ctx = avcodec_alloc_context3(codec))) return -1;
    e->ctx->sample_fmt = AV_SAMPLE_FMT_FLTP;
    e->ctx->sample_rate = sampleRate;
    av_channel_layout_default(&e->ctx->ch_layout, channelCount);
    if (bitRate > 0) e->ctx->bit_rate = bitRate;
    e->ctx->profile = FF_PROFILE_AAC_LOW;
    e->ctx->time_base = (AVRational){1, sampleRate};
    e->ctx->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
    if (avcodec_open2(e->ctx, codec, NULL) < 0) {
        freeEncoder(e);
        return -1;
    }
    e->frame = av_frame_alloc();
    e->pkt = av_packet_alloc();
    if (!e->frame || !e->pkt) {
        freeEncoder(e);
        return -1;
    }
    e->frame->format = AV_SAMPLE_FMT_FLTP;
    e->frame->nb_samples = e->ctx->frame_size;
    av_channel_layout_copy(&e->frame->ch_layout, &e->ctx->ch_layout);
    if (av_frame_get_buffer(e->frame, 0) < 0) {
        freeEncoder(e);
        return -1;
    }
    return 0;
}

JNIEXPORT void JNICALL Java_com_prirara_media_FFAudioEncoder_releaseAudioEncoder(JNIEnv *env, jobject thiz, jlong h) {
    freeEncoder(ENC(h));
}

/* Drains: what is buffered goes out as a last (short) frame, then getAAC returns the rest and null. */
JNIEXPORT void JNICALL Java_com_prirara_media_FFAudioEncoder_flushAudioEncoder(JNIEnv *env, jobject thiz, jlong h) {
    ENC(h)->draining = 1;
}

JNIEXPORT void JNICALL Java_com_prirara_media_FFAudioEncoder_putPCM(JNIEnv *env, jobject thiz, jlong h,
        jbyteArray data, jint bytes) {
    Encoder *e = ENC(h);
    if (!e->ctx || e->draining || bytes <= 0) return;
    if (e->pcmLen + bytes > e->pcmCap) {
        uint8_t *p = realloc(e->pcm, e->pcmLen + bytes);
        if (!p) return;
        e->pcm = p;
        e->pcmCap = e->pcmLen + bytes;
    }
    (*env)->GetByteArrayRegion(env, data, 0, bytes, (jbyte *)e->pcm + e->pcmLen);
    e->pcmLen += bytes;
}

JNIEXPORT jbyteArray JNICALL Java_com_prirara_media_FFAudioEncoder_getAAC(JNIEnv *env, jobject thiz, jlong h) {
    Encoder *e = ENC(h);
    jbyteArray out;
    int ret;
    if (!e->ctx) return NULL;
    while ((ret = avcodec_receive_packet(e->ctx, e->pkt)) == AVERROR(EAGAIN)) {
        if (!sendFrame(e)) return NULL;
    }
    if (ret < 0) return NULL;
    out = (*env)->NewByteArray(env, e->pkt->size);
    if (out) (*env)->SetByteArrayRegion(env, out, 0, e->pkt->size, (const jbyte *)e->pkt->data);
    av_packet_unref(e->pkt);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_com_prirara_media_FFAudioEncoder_getConfig(JNIEnv *env, jobject thiz, jlong h) {
    Encoder *e = ENC(h);
    jbyteArray out;
    if (!e->ctx || e->ctx->extradata_size <= 0) return NULL;
    out = (*env)->NewByteArray(env, e->ctx->extradata_size);
    if (out) (*env)->SetByteArrayRegion(env, out, 0, e->ctx->extradata_size, (const jbyte *)e->ctx->extradata);
    return out;
}
