/*
 * Stand-in for libffmpeg, the prebuilt FFmpeg build that FacedetectActivity loads by name before
 * libiMVR. It holds no code of its own: it brings Debian's FFmpeg libraries into the process.
 */
#include <libavcodec/avcodec.h>

unsigned ffmpeg_version(void)
{
	return avcodec_version();
}
