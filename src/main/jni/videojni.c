/*
 * Native video decoding for VideoDecoder: one FFmpeg decoder per view (0..3). A decoded picture is
 * scaled to the view's bitmap and written into it through Bitmap.setPixels.
 */
#include <jni.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>

#define MAX_VIEWS 4

typedef struct {
	AVCodecContext *ctx;
	AVPacket *pkt;
	AVFrame *frame;
	struct SwsContext *sws;
	jobject bitmap;
	int width, height;
	uint32_t *pixels;
} View;

static View views[MAX_VIEWS];

static enum AVCodecID codec_id(int codec)
{
	switch (codec) {
	case 0x10: return AV_CODEC_ID_MPEG4;
	case 0x20:
	case 0x30: return AV_CODEC_ID_H264;
	default: return AV_CODEC_ID_MJPEG;
	}
}

static void destroy(JNIEnv *env, View *v)
{
	avcodec_free_context(&v->ctx);
	av_packet_free(&v->pkt);
	av_frame_free(&v->frame);
	sws_freeContext(v->sws);
	v->sws = NULL;
	av_freep(&v->pixels);
	if (v->bitmap)
		(*env)->DeleteGlobalRef(env, v->bitmap);
	v->bitmap = NULL;
}

JNIEXPORT jint JNICALL Java_com_dorlarel_android_decoder_VideoDecoder_nativeInitVideo(JNIEnv *env, jobject thiz, jobject bitmap, jint view, jint codec)
{
	if (view < 0 || view >= MAX_VIEWS)
		return -1;
	View *v = &views[view];
	destroy(env, v);
	jclass cls = (*env)->GetObjectClass(env, bitmap);
	v->width = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
	v->height = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
	const AVCodec *dec = avcodec_find_decoder(codec_id(codec));
	if (!dec || v->width <= 0 || v->height <= 0)
		return -1;
	v->ctx = avcodec_alloc_context3(dec);
	v->pkt = av_packet_alloc();
	v->frame = av_frame_alloc();
	v->pixels = av_malloc((size_t) v->width * v->height * 4);
	if (avcodec_open2(v->ctx, dec, NULL) < 0) {
		destroy(env, v);
		return -1;
	}
	v->bitmap = (*env)->NewGlobalRef(env, bitmap);
	return 0;
}

static jint decode(JNIEnv *env, jbyteArray buf, jint size, jint view)
{
	if (view < 0 || view >= MAX_VIEWS || !views[view].ctx || size <= 0)
		return -1;
	View *v = &views[view];
	if (av_new_packet(v->pkt, size) < 0)
		return -1;
	(*env)->GetByteArrayRegion(env, buf, 0, size, (jbyte *) v->pkt->data);
	int ret = avcodec_send_packet(v->ctx, v->pkt);
	av_packet_unref(v->pkt);
	if (ret < 0 || avcodec_receive_frame(v->ctx, v->frame) < 0)
		return 0;
	AVFrame *f = v->frame;
	v->sws = sws_getCachedContext(v->sws, f->width, f->height, f->format, v->width, v->height,
			AV_PIX_FMT_BGRA, SWS_BILINEAR, NULL, NULL, NULL);
	if (!v->sws)
		return -1;
	uint8_t *dst[4] = { (uint8_t *) v->pixels };
	int stride[4] = { v->width * 4 };
	sws_scale(v->sws, (const uint8_t * const *) f->data, f->linesize, 0, f->height, dst, stride);
	av_frame_unref(f);

	/* BGRA bytes are ARGB ints on a little-endian machine, as Bitmap.setPixels takes them. */
	jint count = v->width * v->height;
	jintArray argb = (*env)->NewIntArray(env, count);
	(*env)->SetIntArrayRegion(env, argb, 0, count, (jint *) v->pixels);
	jclass cls = (*env)->GetObjectClass(env, v->bitmap);
	(*env)->CallVoidMethod(env, v->bitmap, (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V"),
			argb, 0, v->width, 0, 0, v->width, v->height);
	(*env)->DeleteLocalRef(env, argb);
	if ((*env)->ExceptionCheck(env)) {	/* the bitmap was recycled while stopping */
		(*env)->ExceptionClear(env);
		return -1;
	}
	return count;
}

JNIEXPORT jint JNICALL Java_com_dorlarel_android_decoder_VideoDecoder_nativeDecodeVideo(JNIEnv *env, jobject thiz, jbyteArray buf, jint size, jint view)
{
	return decode(env, buf, size, view);
}

JNIEXPORT jint JNICALL Java_com_dorlarel_android_decoder_VideoDecoder_nativeDecodeVideo1(JNIEnv *env, jobject thiz, jbyteArray buf, jint size, jint view)
{
	return decode(env, buf, size, view);
}

JNIEXPORT jint JNICALL Java_com_dorlarel_android_decoder_VideoDecoder_nativeDecodeVideo2(JNIEnv *env, jobject thiz, jbyteArray buf, jint size, jint view)
{
	return decode(env, buf, size, view);
}

JNIEXPORT jint JNICALL Java_com_dorlarel_android_decoder_VideoDecoder_nativeDecodeVideo3(JNIEnv *env, jobject thiz, jbyteArray buf, jint size, jint view)
{
	return decode(env, buf, size, view);
}

JNIEXPORT jint JNICALL Java_com_dorlarel_android_decoder_VideoDecoder_nativeDestroyVideo(JNIEnv *env, jobject thiz, jint view)
{
	if (view < 0 || view >= MAX_VIEWS)
		return -1;
	destroy(env, &views[view]);
	return 0;
}
