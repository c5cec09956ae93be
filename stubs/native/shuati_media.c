/*
 * Stand-in: native side of stubs.media.ShadowMediaExtractor and ShadowMediaMuxer, which take the
 * place of Android's MediaExtractor and MediaMuxer under Robolectric. It hands the container work
 * to FFmpeg's libavformat: reading samples from a media file and writing samples into an MP4.
 * Samples pass through as the container holds them (H.264 stays length-prefixed), and codec
 * configuration is the container's extradata.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#include <libavcodec/codec_desc.h>
#include <libavformat/avformat.h>
#include <libavutil/channel_layout.h>

typedef struct {
    AVFormatContext *in;
    AVPacket *pkt;
    int has;    /* pkt holds the current sample */
} Extractor;

static const AVRational MICROS = {1, 1000000};

static void throw_error(JNIEnv *env, const char *type, const char *message) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, type), message);
}

static Extractor *extractor(jlong handle) { return (Extractor *) (intptr_t) handle; }

JNIEXPORT jlong JNICALL Java_stubs_media_ShadowMediaExtractor_open(JNIEnv *env, jclass cls, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    Extractor *e = calloc(1, sizeof(Extractor));
    int ok = e && avformat_open_input(&e->in, p, NULL, NULL) >= 0;
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (ok && avformat_find_stream_info(e->in, NULL) >= 0 && (e->pkt = av_packet_alloc()) != NULL) {
        return (jlong) (intptr_t) e;
    }
    if (e) avformat_close_input(&e->in);
    free(e);
    throw_error(env, "java/io/IOException", "cannot read media file");
    return 0;
}

JNIEXPORT jint JNICALL Java_stubs_media_ShadowMediaExtractor_tracks(JNIEnv *env, jclass cls, jlong h) {
    return extractor(h)->in->nb_streams;
}

/* "type,codec,width,height,sampleRate,channels,durationUs" of one track. */
JNIEXPORT jstring JNICALL Java_stubs_media_ShadowMediaExtractor_info(JNIEnv *env, jclass cls, jlong h, jint i) {
    AVFormatContext *in = extractor(h)->in;
    AVStream *st = in->streams[i];
    AVCodecParameters *par = st->codecpar;
    int64_t duration = st->duration != AV_NOPTS_VALUE ? av_rescale_q(st->duration, st->time_base, MICROS)
            : in->duration;
    const char *type = av_get_media_type_string(par->codec_type);
    char text[256];
    snprintf(text, sizeof text, "%s,%s,%d,%d,%d,%d,%lld", type ? type : "unknown",
             avcodec_get_name(par->codec_id), par->width, par->height, par->sample_rate,
             par->ch_layout.nb_channels, (long long) duration);
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jbyteArray JNICALL Java_stubs_media_ShadowMediaExtractor_extradata(JNIEnv *env, jclass cls, jlong h, jint i) {
    AVCodecParameters *par = extractor(h)->in->streams[i]->codecpar;
    if (par->extradata_size <= 0) return NULL;
    jbyteArray data = (*env)->NewByteArray(env, par->extradata_size);
    (*env)->SetByteArrayRegion(env, data, 0, par->extradata_size, (const jbyte *) par->extradata);
    return data;
}

/* Moves to the next sample of a track in mask; false at the end. */
JNIEXPORT jboolean JNICALL Java_stubs_media_ShadowMediaExtractor_next(JNIEnv *env, jclass cls, jlong h, jlong mask) {
    Extractor *e = extractor(h);
    av_packet_unref(e->pkt);
    e->has = 0;
    while (av_read_frame(e->in, e->pkt) >= 0) {
        int i = e->pkt->stream_index;
        /* Samples the container marks as discarded (such as audio priming) are not presented. */
        if (i < 64 && (mask >> i & 1) && !(e->pkt->flags & AV_PKT_FLAG_DISCARD)) return e->has = 1;
        av_packet_unref(e->pkt);
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_stubs_media_ShadowMediaExtractor_track(JNIEnv *env, jclass cls, jlong h) {
    Extractor *e = extractor(h);
    return e->has ? e->pkt->stream_index : -1;
}

JNIEXPORT jlong JNICALL Java_stubs_media_ShadowMediaExtractor_time(JNIEnv *env, jclass cls, jlong h) {
    Extractor *e = extractor(h);
    if (!e->has) return -1;
    int64_t ts = e->pkt->pts != AV_NOPTS_VALUE ? e->pkt->pts : e->pkt->dts;
    return av_rescale_q(ts, e->in->streams[e->pkt->stream_index]->time_base, MICROS);
}

JNIEXPORT jboolean JNICALL Java_stubs_media_ShadowMediaExtractor_key(JNIEnv *env, jclass cls, jlong h) {
    Extractor *e = extractor(h);
    return e->has && (e->pkt->flags & AV_PKT_FLAG_KEY);
}

JNIEXPORT jbyteArray JNICALL Java_stubs_media_ShadowMediaExtractor_data(JNIEnv *env, jclass cls, jlong h) {
    Extractor *e = extractor(h);
    if (!e->has) return NULL;
    jbyteArray data = (*env)->NewByteArray(env, e->pkt->size);
    (*env)->SetByteArrayRegion(env, data, 0, e->pkt->size, (const jbyte *) e->pkt->data);
    return data;
}

JNIEXPORT void JNICALL Java_stubs_media_ShadowMediaExtractor_close(JNIEnv *env, jclass cls, jlong h) {
    Extractor *e = extractor(h);
    if (!e) return;
    av_packet_free(&e->pkt);
    avformat_close_input(&e->in);
    free(e);
}

static AVFormatContext *muxer(jlong handle) { return (AVFormatContext *) (intptr_t) handle; }

JNIEXPORT jlong JNICALL Java_stubs_media_ShadowMediaMuxer_create(JNIEnv *env, jclass cls, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    AVFormatContext *out = NULL;
    if (avformat_alloc_output_context2(&out, NULL, "mp4", p) >= 0 && avio_open(&out->pb, p, AVIO_FLAG_WRITE) < 0) {
        avformat_free_context(out);
        out = NULL;
    }
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (!out) throw_error(env, "java/io/IOException", "cannot create MP4 file");
    return (jlong) (intptr_t) out;
}

JNIEXPORT jint JNICALL Java_stubs_media_ShadowMediaMuxer_addStream(JNIEnv *env, jclass cls, jlong h,
        jstring codec, jint width, jint height, jint rate, jint channels, jbyteArray extradata) {
    const char *name = (*env)->GetStringUTFChars(env, codec, NULL);
    const AVCodecDescriptor *desc = avcodec_descriptor_get_by_name(name);
    (*env)->ReleaseStringUTFChars(env, codec, name);
    AVStream *st = desc ? avformat_new_stream(muxer(h), NULL) : NULL;
    if (!st) {
        throw_error(env, "java/lang/IllegalStateException", "unsupported track");
        return -1;
    }
    AVCodecParameters *par = st->codecpar;
    par->codec_type = desc->type;
    par->codec_id = desc->id;
    if (desc->type == AVMEDIA_TYPE_VIDEO) {
        par->width = width;
        par->height = height;
    } else {
        par->sample_rate = rate;
        av_channel_layout_default(&par->ch_layout, channels);
    }
    if (extradata) {
        jsize size = (*env)->GetArrayLength(env, extradata);
        par->extradata = av_mallocz(size + AV_INPUT_BUFFER_PADDING_SIZE);
        par->extradata_size = size;
        (*env)->GetByteArrayRegion(env, extradata, 0, size, (jbyte *) par->extradata);
    }
    st->time_base = MICROS;
    return st->index;
}

JNIEXPORT void JNICALL Java_stubs_media_ShadowMediaMuxer_start(JNIEnv *env, jclass cls, jlong h) {
    if (avformat_write_header(muxer(h), NULL) < 0) throw_error(env, "java/lang/IllegalStateException", "MP4 header failed");
}

/* Android's muxer takes presentation times only: the shadow works out the decoding times. */
JNIEXPORT void JNICALL Java_stubs_media_ShadowMediaMuxer_write(JNIEnv *env, jclass cls, jlong h, jint track,
        jbyteArray data, jlong ptsUs, jlong dtsUs, jboolean key) {
    AVFormatContext *out = muxer(h);
    AVPacket *pkt = av_packet_alloc();
    jsize size = (*env)->GetArrayLength(env, data);
    if (!pkt || av_new_packet(pkt, size) < 0 || track < 0 || track >= (jint) out->nb_streams) {
        av_packet_free(&pkt);
        throw_error(env, "java/lang/IllegalStateException", "bad sample");
        return;
    }
    (*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *) pkt->data);
    pkt->stream_index = track;
    pkt->pts = av_rescale_q(ptsUs, MICROS, out->streams[track]->time_base);
    pkt->dts = av_rescale_q(dtsUs, MICROS, out->streams[track]->time_base);
    if (key) pkt->flags |= AV_PKT_FLAG_KEY;
    int r = av_interleaved_write_frame(out, pkt);
    av_packet_free(&pkt);
    if (r < 0) throw_error(env, "java/lang/IllegalStateException", "MP4 sample write failed");
}

JNIEXPORT void JNICALL Java_stubs_media_ShadowMediaMuxer_stop(JNIEnv *env, jclass cls, jlong h) {
    if (av_write_trailer(muxer(h)) < 0) throw_error(env, "java/lang/IllegalStateException", "MP4 trailer failed");
}

JNIEXPORT void JNICALL Java_stubs_media_ShadowMediaMuxer_free(JNIEnv *env, jclass cls, jlong h) {
    AVFormatContext *out = muxer(h);
    if (!out) return;
    avio_closep(&out->pb);
    avformat_free_context(out);
}
