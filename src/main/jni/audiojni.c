/*
 * Native audio decoding for AudioDecoder: one FFmpeg decoder for the AudioData codec value,
 * writing 16-bit PCM into the frame buffer handed in at init.
 */
#include <jni.h>
#include <string.h>
#include <libavcodec/avcodec.h>

static AVCodecContext *ctx;
static AVPacket *pkt;
static AVFrame *frame;
static jbyteArray frameBuf;
static int skip;	/* bytes of frame header before the samples */

JNIEXPORT jint JNICALL Java_com_dorlarel_android_decoder_AudioDecoder_nativeDestroyAudio(JNIEnv *env, jobject thiz)
{
	avcodec_free_context(&ctx);
	av_packet_free(&pkt);
	av_frame_free(&frame);
	if (frameBuf)
		(*env)->DeleteGlobalRef(env, frameBuf);
	frameBuf = NULL;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_dorlarel_android_decoder_AudioDecoder_nativeInitAudio(JNIEnv *env, jobject thiz, jbyteArray buf, jint codec, jint size)
{
	enum AVCodecID id;
	int bits = 0, block = 0;
	Java_com_dorlarel_android_decoder_AudioDecoder_nativeDestroyAudio(env, thiz);
	skip = 0;
	switch (codec) {
	case 16: case 32: case 33: id = AV_CODEC_ID_ADPCM_IMA_WAV; bits = 4; block = 164; break;
	case 48: case 52: id = AV_CODEC_ID_PCM_MULAW; break;
	case 49: id = AV_CODEC_ID_PCM_ALAW; break;
	case 64: case 65: case 66: case 67: id = AV_CODEC_ID_ADPCM_G726; bits = codec - 62; break;
	case 147: id = AV_CODEC_ID_PCM_MULAW; skip = 4; break;
	default: return -1;
	}
	const AVCodec *dec = avcodec_find_decoder(id);
	if (!dec)
		return -1;
	ctx = avcodec_alloc_context3(dec);
	ctx->sample_rate = 8000;
	av_channel_layout_default(&ctx->ch_layout, 1);
	ctx->bits_per_coded_sample = bits;
	ctx->block_align = block;
	if (avcodec_open2(ctx, dec, NULL) < 0) {
		avcodec_free_context(&ctx);
		return -1;
	}
	pkt = av_packet_alloc();
	frame = av_frame_alloc();
	frameBuf = (*env)->NewGlobalRef(env, buf);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_dorlarel_android_decoder_AudioDecoder_nativeDecodeAudio(JNIEnv *env, jobject thiz, jbyteArray buf, jint balign)
{
	int len = balign - skip;
	if (!ctx || len <= 0 || balign > (*env)->GetArrayLength(env, buf))
		return -1;
	if (av_new_packet(pkt, len) < 0)
		return -1;
	(*env)->GetByteArrayRegion(env, buf, skip, len, (jbyte *) pkt->data);
	int ret = avcodec_send_packet(ctx, pkt);
	av_packet_unref(pkt);
	int out = 0, cap = (*env)->GetArrayLength(env, frameBuf);
	while (ret >= 0 && avcodec_receive_frame(ctx, frame) >= 0) {
		/* mono: the one plane holds the 16-bit samples, planar or not */
		int n = frame->nb_samples * 2;
		if (n > cap - out)
			n = cap - out;
		(*env)->SetByteArrayRegion(env, frameBuf, out, n, (jbyte *) frame->data[0]);
		out += n;
		av_frame_unref(frame);
	}
	return out;
}
