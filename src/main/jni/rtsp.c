/*
 * Native RTSP for RTSPStreamParser: one session read by libavformat (RTSP over TCP) on a native
 * thread that keeps a one-frame slot filled; the parser thread takes frames from the slot.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <sys/time.h>
#include <unistd.h>
#include <libavformat/avformat.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_t worker;
static int running;
static volatile int stopping, failed, slot_full;
static char url[1024];
static uint8_t *slot;
static int slot_size;
static const char *slot_codec;
static struct timeval slot_time;
static jobject owner;	/* the parser whose session runs */

/* The stream's RTP encoding name, as the parser tests it. */
static const char *encoding(enum AVCodecID id)
{
	switch (id) {
	case AV_CODEC_ID_MJPEG: return "JPEG";
	case AV_CODEC_ID_H264: return "H264";
	case AV_CODEC_ID_MPEG4: return "MP4V-ES";
	case AV_CODEC_ID_PCM_MULAW: return "PCMU";
	case AV_CODEC_ID_PCM_ALAW: return "PCMA";
	case AV_CODEC_ID_ADPCM_G726: return "G726-32";
	default: return NULL;
	}
}

static int interrupted(void *opaque)
{
	return stopping;
}

static void *run(void *arg)
{
	AVFormatContext *fc = avformat_alloc_context();
	AVDictionary *opts = NULL;
	AVPacket *pkt = av_packet_alloc();
	fc->interrupt_callback.callback = interrupted;
	av_dict_set(&opts, "rtsp_transport", "tcp", 0);
	av_dict_set(&opts, "timeout", "10000000", 0);
	if (avformat_open_input(&fc, url, NULL, &opts) < 0) {
		failed = 1;
	} else {
		while (!stopping && av_read_frame(fc, pkt) >= 0) {
			while (slot_full && !stopping)
				usleep(5000);
			pthread_mutex_lock(&lock);
			av_free(slot);
			slot = av_malloc(pkt->size);
			memcpy(slot, pkt->data, pkt->size);
			slot_size = pkt->size;
			slot_codec = encoding(fc->streams[pkt->stream_index]->codecpar->codec_id);
			gettimeofday(&slot_time, NULL);
			slot_full = 1;
			pthread_mutex_unlock(&lock);
			av_packet_unref(pkt);
		}
		failed = 1;	/* the session ended */
		avformat_close_input(&fc);
	}
	av_dict_free(&opts);
	av_packet_free(&pkt);
	if (fc)
		avformat_free_context(fc);
	return NULL;
}

/* Ends the running session, if any, and forgets its parser. */
static void stop_session(JNIEnv *env)
{
	if (running) {
		stopping = 1;
		pthread_join(worker, NULL);
		running = 0;
	}
	pthread_mutex_lock(&lock);
	av_freep(&slot);
	slot_full = 0;
	if (owner)
		(*env)->DeleteGlobalRef(env, owner);
	owner = NULL;
	pthread_mutex_unlock(&lock);
}

static int owns(JNIEnv *env, jobject thiz)
{
	return owner && (*env)->IsSameObject(env, owner, thiz);
}

JNIEXPORT jstring JNICALL Java_com_dorlarel_android_net_RTSPStreamParser_goStop(JNIEnv *env, jobject thiz)
{
	if (owns(env, thiz))
		stop_session(env);
	return (*env)->NewStringUTF(env, "stopped");
}

JNIEXPORT void JNICALL Java_com_dorlarel_android_net_RTSPStreamParser_stringFromJNI(JNIEnv *env, jobject thiz)
{
	stop_session(env);
	jstring s = (*env)->GetObjectField(env, thiz, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "rtspURL", "Ljava/lang/String;"));
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(url, sizeof url, "%s", c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	avformat_network_init();
	stopping = failed = 0;
	owner = (*env)->NewGlobalRef(env, thiz);
	running = pthread_create(&worker, NULL, run, NULL) == 0;
	failed = !running;
}

JNIEXPORT jstring JNICALL Java_com_dorlarel_android_net_RTSPStreamParser_goCancel(JNIEnv *env, jobject thiz, jbyteArray buf)
{
	const char *status = "wait";
	jclass cls = (*env)->GetObjectClass(env, thiz);
	/* A stopped parser is told the session failed; one whose session has not started yet waits. */
	if (!(*env)->GetBooleanField(env, thiz, (*env)->GetFieldID(env, cls, "mRun", "Z")))
		return (*env)->NewStringUTF(env, "fail");
	pthread_mutex_lock(&lock);
	if (!owns(env, thiz)) {
		/* not started yet */
	} else if (slot_full && buf) {
		int n = slot_size < (*env)->GetArrayLength(env, buf) ? slot_size : (*env)->GetArrayLength(env, buf);
		(*env)->SetByteArrayRegion(env, buf, 0, n, (jbyte *) slot);
		(*env)->SetIntField(env, thiz, (*env)->GetFieldID(env, cls, "realFrameSize", "I"), n);
		(*env)->SetObjectField(env, thiz, (*env)->GetFieldID(env, cls, "codecType", "Ljava/lang/String;"),
				slot_codec ? (*env)->NewStringUTF(env, slot_codec) : NULL);
		(*env)->SetIntField(env, thiz, (*env)->GetFieldID(env, cls, "timeSec", "I"), (jint) slot_time.tv_sec);
		(*env)->SetIntField(env, thiz, (*env)->GetFieldID(env, cls, "timeUsec", "I"), (jint) slot_time.tv_usec);
		status = "ok";
	} else if (failed) {
		status = "fail";
	}
	pthread_mutex_unlock(&lock);
	return (*env)->NewStringUTF(env, status);
}

JNIEXPORT jstring JNICALL Java_com_dorlarel_android_net_RTSPStreamParser_goContinue(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&lock);
	if (owns(env, thiz))
		slot_full = 0;
	pthread_mutex_unlock(&lock);
	return (*env)->NewStringUTF(env, "continue");
}
