/*
 * shuati_stream: native side of top.calnono.shuati.ContinuousTsMuxer.
 * Remuxes one clip (MP4) to MPEG-TS by stream copy with FFmpeg's libavformat, its timestamps moved
 * to the clip's place on the continuous timeline. The TS muxer of a token stays open between
 * clips, so the next clip of the same stream continues its continuity counters and timestamps.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#include <libavformat/avformat.h>
#include <libavutil/opt.h>

typedef struct Stream {
    char *token;
    AVFormatContext *out;   /* mpegts muxer; its output is reopened for every clip */
    int64_t *last_dts;      /* last dts written per output stream, in its time base */
    int64_t end_ms;         /* declared end of the last clip on the timeline */
    int busy, released;
    struct Stream *next;
} Stream;

static Stream *streams;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void unlink_stream(Stream *s) {
    for (Stream **p = &streams; *p; p = &(*p)->next) {
        if (*p == s) { *p = s->next; return; }
    }
}

static void free_stream(Stream *s) {
    if (s->out) {
        avio_closep(&s->out->pb);
        avformat_free_context(s->out);
    }
    free(s->last_dts);
    free(s->token);
    free(s);
}

static Stream *find_stream(const char *token) {
    for (Stream *s = streams; s; s = s->next) if (!strcmp(s->token, token)) return s;
    return NULL;
}

/* True when the muxer was set up for the same streams as this clip carries. */
static int same_layout(AVFormatContext *out, AVFormatContext *in, const int *map, int count) {
    if ((int) out->nb_streams != count) return 0;
    for (unsigned i = 0; i < in->nb_streams; i++) {
        if (map[i] < 0) continue;
        AVCodecParameters *a = in->streams[i]->codecpar, *b = out->streams[map[i]]->codecpar;
        if (a->codec_id != b->codec_id || a->extradata_size != b->extradata_size
                || (a->extradata_size && memcmp(a->extradata, b->extradata, a->extradata_size))) return 0;
    }
    return 1;
}

static Stream *new_stream(const char *token, AVFormatContext *in, const int *map, int count) {
    Stream *s = calloc(1, sizeof(Stream));
    if (!s) return NULL;
    s->token = strdup(token);
    s->last_dts = malloc(sizeof(int64_t) * count);
    if (!s->token || !s->last_dts || avformat_alloc_output_context2(&s->out, NULL, "mpegts", NULL) < 0) {
        free_stream(s);
        return NULL;
    }
    for (unsigned i = 0; i < in->nb_streams; i++) {
        if (map[i] < 0) continue;
        AVStream *o = avformat_new_stream(s->out, NULL);
        if (!o || avcodec_parameters_copy(o->codecpar, in->streams[i]->codecpar) < 0) {
            free_stream(s);
            return NULL;
        }
        o->codecpar->codec_tag = 0;
        o->time_base = in->streams[i]->time_base;
    }
    for (int i = 0; i < count; i++) s->last_dts[i] = AV_NOPTS_VALUE;
    s->end_ms = -1;
    return s;
}

/* Writes every packet of in to s's muxer, each moved by start_ms. */
static const char *copy_packets(Stream *s, AVFormatContext *in, const int *map, int64_t start_ms) {
    AVPacket *pkt = av_packet_alloc();
    const char *error = NULL;
    int r;
    if (!pkt) return "out of memory";
    while ((r = av_read_frame(in, pkt)) >= 0) {
        int o = map[pkt->stream_index];
        /* Packets the container marks as discarded (such as audio priming) are not presented. */
        if (o < 0 || (pkt->flags & AV_PKT_FLAG_DISCARD)) { av_packet_unref(pkt); continue; }
        AVStream *ost = s->out->streams[o];
        av_packet_rescale_ts(pkt, in->streams[pkt->stream_index]->time_base, ost->time_base);
        int64_t shift = av_rescale_q(start_ms, (AVRational) {1, 1000}, ost->time_base);
        if (pkt->pts != AV_NOPTS_VALUE) pkt->pts += shift;
        if (pkt->dts != AV_NOPTS_VALUE) pkt->dts += shift;
        /* A clip running past its declared length must not step behind what was written. */
        if (pkt->dts != AV_NOPTS_VALUE && s->last_dts[o] != AV_NOPTS_VALUE && pkt->dts <= s->last_dts[o]) {
            pkt->dts = s->last_dts[o] + 1;
            if (pkt->pts != AV_NOPTS_VALUE && pkt->pts < pkt->dts) pkt->pts = pkt->dts;
        }
        if (pkt->dts != AV_NOPTS_VALUE) s->last_dts[o] = pkt->dts;
        pkt->stream_index = o;
        pkt->pos = -1;
        if (av_interleaved_write_frame(s->out, pkt) < 0) { error = "TS write failed"; break; }
    }
    if (!error && r != AVERROR_EOF) error = "clip read failed";
    /* Flushes the interleaving queue, then the muxer's buffered PES data. */
    if (!error && (av_interleaved_write_frame(s->out, NULL) < 0 || av_write_frame(s->out, NULL) < 0)) {
        error = "TS flush failed";
    }
    av_packet_free(&pkt);
    return error;
}

static const char *remux(const char *token, const char *input, int64_t start_ms, int64_t duration_ms,
                         const char *output) {
    AVFormatContext *in = NULL;
    int *map = NULL, count = 0, fresh = 0;
    const char *error = NULL;
    Stream *s = NULL;
    if (avformat_open_input(&in, input, NULL, NULL) < 0) return "clip cannot be opened";
    if (avformat_find_stream_info(in, NULL) < 0) { error = "clip is not media"; goto done; }
    map = malloc(sizeof(int) * (in->nb_streams + 1));
    if (!map) { error = "out of memory"; goto done; }
    for (unsigned i = 0; i < in->nb_streams; i++) {
        enum AVMediaType type = in->streams[i]->codecpar->codec_type;
        map[i] = type == AVMEDIA_TYPE_VIDEO || type == AVMEDIA_TYPE_AUDIO ? count++ : -1;
    }
    if (!count) { error = "clip has no audio or video"; goto done; }

    pthread_mutex_lock(&lock);
    s = find_stream(token);
    /* Only the clip that starts where the last one ended continues the stream. */
    if (s && (s->end_ms != start_ms || !same_layout(s->out, in, map, count))) {
        unlink_stream(s);
        free_stream(s);
        s = NULL;
    }
    if (!s && (s = new_stream(token, in, map, count)) != NULL) {
        fresh = 1;
        s->next = streams;
        streams = s;
    }
    if (s) s->busy = 1;
    pthread_mutex_unlock(&lock);
    if (!s) { error = "TS muxer setup failed"; goto done; }

    if (avio_open(&s->out->pb, output, AVIO_FLAG_WRITE) < 0) error = "TS output cannot be written";
    else if (fresh) {
        AVDictionary *options = NULL;
        /* Timestamps are written as given, without the muxer's own delay. */
        av_dict_set(&options, "mpegts_copyts", "1", 0);
        if (avformat_write_header(s->out, &options) < 0) error = "TS header failed";
        av_dict_free(&options);
    } else {
        /* Every segment starts with its own PAT and PMT. */
        av_opt_set(s->out->priv_data, "mpegts_flags", "+resend_headers", 0);
    }
    if (!error) error = copy_packets(s, in, map, start_ms);
    if (!error && (avio_flush(s->out->pb), s->out->pb->error < 0)) error = "TS write failed";
    avio_closep(&s->out->pb);

    pthread_mutex_lock(&lock);
    s->busy = 0;
    s->end_ms = start_ms + duration_ms;
    /* A failed muxer is not continued, and one released meanwhile is freed now. */
    if (error || s->released) {
        if (!s->released) unlink_stream(s);
        free_stream(s);
    }
    pthread_mutex_unlock(&lock);
done:
    free(map);
    avformat_close_input(&in);
    return error;
}

JNIEXPORT void JNICALL Java_top_calnono_shuati_ContinuousTsMuxer_remux(JNIEnv *env, jclass cls,
        jstring token, jstring input, jlong start, jlong duration, jstring output) {
    const char *t = (*env)->GetStringUTFChars(env, token, NULL);
    const char *i = (*env)->GetStringUTFChars(env, input, NULL);
    const char *o = (*env)->GetStringUTFChars(env, output, NULL);
    const char *error = remux(t, i, start, duration, o);
    (*env)->ReleaseStringUTFChars(env, token, t);
    (*env)->ReleaseStringUTFChars(env, input, i);
    (*env)->ReleaseStringUTFChars(env, output, o);
    if (error) (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), error);
}

JNIEXPORT void JNICALL Java_top_calnono_shuati_ContinuousTsMuxer_release(JNIEnv *env, jclass cls,
        jstring token) {
    const char *t = (*env)->GetStringUTFChars(env, token, NULL);
    pthread_mutex_lock(&lock);
    Stream *s = find_stream(t);
    if (s) {
        unlink_stream(s);
        /* A remux still running frees it when it ends. */
        if (s->busy) s->released = 1;
        else free_stream(s);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, token, t);
}
