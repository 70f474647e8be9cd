/*
 * Stand-in for libiMVR, the prebuilt H.264 decoder that FacedetectActivity binds to (the
 * original cannot be had). DecoderNal hands each unit to Debian's libavcodec and writes the
 * picture that comes out into the caller's array as RGB_565, through libswscale: as many of its
 * rows as the array holds.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <unistd.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static AVCodecContext *ctx;
static AVPacket *pkt;
static AVFrame *frame;
static struct SwsContext *sws;

#define FN(name) Java_com_galnotra_wanlimuwifi_FacedetectActivity_##name

static void uninit(void)
{
	avcodec_free_context(&ctx);
	av_packet_free(&pkt);
	av_frame_free(&frame);
	sws_freeContext(sws);
	sws = NULL;
}

JNIEXPORT jint JNICALL FN(InitDecoder)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	uninit();
	ctx = avcodec_alloc_context3(avcodec_find_decoder(AV_CODEC_ID_H264));
	ctx->flags |= AV_CODEC_FLAG_LOW_DELAY;
	ctx->thread_count = 1;
	pkt = av_packet_alloc();
	frame = av_frame_alloc();
	int ret = avcodec_open2(ctx, NULL, NULL);
	if (ret < 0)
		uninit();
	pthread_mutex_unlock(&lock);
	return ret < 0 ? -1 : 0;
}

JNIEXPORT jint JNICALL FN(UninitDecoder)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	uninit();
	pthread_mutex_unlock(&lock);
	return 0;
}

/* Answers the bytes of RGB_565 written when a picture came out, 0 when none did, -1 on error. */
JNIEXPORT jint JNICALL FN(DecoderNal)(JNIEnv *env, jobject self, jbyteArray in, jint insize, jbyteArray out)
{
	int ret = -1;
	pthread_mutex_lock(&lock);
	if (ctx == NULL || insize <= 0 || insize > (*env)->GetArrayLength(env, in))
		goto done;
	if (av_new_packet(pkt, insize) < 0)
		goto done;
	(*env)->GetByteArrayRegion(env, in, 0, insize, (jbyte *) pkt->data);
	ret = avcodec_send_packet(ctx, pkt);
	av_packet_unref(pkt);
	if (ret < 0)
		goto done;
	ret = 0;
	while (avcodec_receive_frame(ctx, frame) == 0) {
		int w = frame->width, h = frame->height, outlen = (*env)->GetArrayLength(env, out);
		if (w * h * 2 > outlen)
			h = outlen / (w * 2); /* a taller picture (1088 coded rows) gives the rows that fit */
		if (h == 0)
			continue;
		sws = sws_getCachedContext(sws, w, h, frame->format, w, h, AV_PIX_FMT_RGB565LE,
				SWS_BILINEAR, NULL, NULL, NULL);
		jbyte *pixels = (*env)->GetByteArrayElements(env, out, NULL);
		uint8_t *dst[4] = { (uint8_t *) pixels };
		int stride[4] = { w * 2 };
		sws_scale(sws, (const uint8_t * const *) frame->data, frame->linesize, 0, h, dst, stride);
		(*env)->ReleaseByteArrayElements(env, out, pixels, 0);
		ret = w * h * 2;
	}
done:
	pthread_mutex_unlock(&lock);
	return ret;
}

JNIEXPORT jint JNICALL FN(SleepMS)(JNIEnv *env, jobject self, jint us)
{
	return usleep(us);
}
