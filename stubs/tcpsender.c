/*
 * Stand-in for libtcpsender, the prebuilt client of the car video device that TcpSender binds to
 * (the original cannot be had). It speaks to the device (or to Device.java, the stand-in beside
 * it) over the network:
 *   search:    UDP "SEARCH" to $IMVR_SEARCH_ADDR (default 192.168.43.255, the phone hotspot's
 *              broadcast address), port 40001; the device answers "IMVR <name>" from its address.
 *   commands:  TCP 40001, one line asked and one line answered per connection (GB2312 text).
 *   playback:  the 44-byte command of DownFileCMD on TCP 40002; packets of 4106 bytes, a 10-byte
 *              header (5F 6F 00 02, flag 0 data / 1 end, 00, sequence) and 4096 bytes of video.
 *   screen:    TCP 40005, each buffer sent as length and flags (4 bytes each, big-endian) and data.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define FN(name) Java_com_galnotra_wanlimuwifi_TcpSender_##name
#define CMD_PORT 40001
#define SCREEN_PORT 40005
#define MAX_FILES 256

static char devip[64];
static char devname[64];
static int screen_fd = -1;
static int nfiles;
static int filetype[MAX_FILES];
static char filename[MAX_FILES][64];

static void put_bytes(JNIEnv *env, jbyteArray arr, const char *s)
{
	int len = (*env)->GetArrayLength(env, arr), n = strlen(s);
	(*env)->SetByteArrayRegion(env, arr, 0, n < len ? n : len, (const jbyte *) s);
}

/* The string's bytes in GB2312, as the device takes them; the caller frees them. */
static char *gb2312(JNIEnv *env, jstring s)
{
	jclass cls = (*env)->GetObjectClass(env, s);
	jmethodID get = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
	jbyteArray arr = (*env)->CallObjectMethod(env, s, get, (*env)->NewStringUTF(env, "GB2312"));
	int n = (*env)->GetArrayLength(env, arr);
	char *out = calloc(n + 1, 1);
	(*env)->GetByteArrayRegion(env, arr, 0, n, (jbyte *) out);
	return out;
}

static int connect_to(int port)
{
	struct sockaddr_in addr = { .sin_family = AF_INET, .sin_port = htons(port) };
	if (inet_pton(AF_INET, devip, &addr.sin_addr) != 1)
		return -1;
	int fd = socket(AF_INET, SOCK_STREAM, 0);
	fcntl(fd, F_SETFL, O_NONBLOCK);
	if (connect(fd, (struct sockaddr *) &addr, sizeof addr) < 0 && errno != EINPROGRESS) {
		close(fd);
		return -1;
	}
	struct pollfd p = { .fd = fd, .events = POLLOUT };
	int err = 0;
	socklen_t len = sizeof err;
	if (poll(&p, 1, 2000) != 1 || getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len) < 0 || err) {
		close(fd);
		return -1;
	}
	fcntl(fd, F_SETFL, 0);
	struct timeval tv = { 3, 0 };
	setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
	return fd;
}

/* Sends one command line and reads the answer's line into reply; -1 when the device is not there. */
static int command(const char *req, char *reply, int cap)
{
	int fd = connect_to(CMD_PORT), n = 0, r;
	if (fd < 0)
		return -1;
	if (send(fd, req, strlen(req), MSG_NOSIGNAL) < 0 || send(fd, "\n", 1, MSG_NOSIGNAL) < 0) {
		close(fd);
		return -1;
	}
	while (n < cap - 1 && (r = read(fd, reply + n, cap - 1 - n)) > 0)
		n += r;
	close(fd);
	reply[n] = 0;
	char *nl = strchr(reply, '\n');
	if (nl)
		*nl = 0;
	return n > 0 ? (int) strlen(reply) : -1;
}

/* Field i of the answer to req, split on tabs, or NULL. */
static char *field(const char *req, int i, char *buf, int cap)
{
	if (command(req, buf, cap) < 0)
		return NULL;
	char *save, *f = strtok_r(buf, "\t", &save);
	while (f && i--)
		f = strtok_r(NULL, "\t", &save);
	return f;
}

static int int_field(const char *req, int i, int fail)
{
	char buf[512], *f = field(req, i, buf, sizeof buf);
	return f ? atoi(f) : fail;
}

static int ok(const char *req)
{
	char buf[64];
	return command(req, buf, sizeof buf) >= 0 && strcmp(buf, "OK") == 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL FN(SearchDevice)(JNIEnv *env, jclass cls, jbyteArray ip)
{
	const char *to = getenv("IMVR_SEARCH_ADDR");
	struct sockaddr_in addr = { .sin_family = AF_INET, .sin_port = htons(CMD_PORT) };
	if (inet_pton(AF_INET, to ? to : "192.168.43.255", &addr.sin_addr) != 1)
		return 0;
	int fd = socket(AF_INET, SOCK_DGRAM, 0), on = 1, found = 0;
	setsockopt(fd, SOL_SOCKET, SO_BROADCAST, &on, sizeof on);
	if (sendto(fd, "SEARCH", 6, 0, (struct sockaddr *) &addr, sizeof addr) == 6) {
		struct pollfd p = { .fd = fd, .events = POLLIN };
		char buf[128];
		socklen_t len = sizeof addr;
		int n;
		if (poll(&p, 1, 1500) == 1
				&& (n = recvfrom(fd, buf, sizeof buf - 1, 0, (struct sockaddr *) &addr, &len)) > 5
				&& memcmp(buf, "IMVR ", 5) == 0) {
			buf[n] = 0;
			inet_ntop(AF_INET, &addr.sin_addr, devip, sizeof devip);
			snprintf(devname, sizeof devname, "%.63s", buf + 5);
			put_bytes(env, ip, devip);
			found = 1;
		}
	}
	close(fd);
	return found;
}

JNIEXPORT jint JNICALL FN(getdevip)(JNIEnv *env, jclass cls, jbyteArray ip)
{
	put_bytes(env, ip, devip);
	return strlen(devip);
}

JNIEXPORT jint JNICALL FN(getdevname)(JNIEnv *env, jclass cls, jbyteArray name)
{
	put_bytes(env, name, devname);
	return strlen(devname);
}

JNIEXPORT jint JNICALL FN(setip)(JNIEnv *env, jclass cls, jstring ip)
{
	const char *s = (*env)->GetStringUTFChars(env, ip, NULL);
	snprintf(devip, sizeof devip, "%s", s);
	(*env)->ReleaseStringUTFChars(env, ip, s);
	return 0;
}

JNIEXPORT jint JNICALL FN(GetVideoWidth)(JNIEnv *env, jclass cls)
{
	return int_field("SIZE", 0, 0);
}

JNIEXPORT jint JNICALL FN(GetVideoHeight)(JNIEnv *env, jclass cls)
{
	return int_field("SIZE", 1, 0);
}

JNIEXPORT jint JNICALL FN(SwitchChn)(JNIEnv *env, jclass cls, jint chn)
{
	char req[32];
	snprintf(req, sizeof req, "SWITCH\t%d", chn);
	return ok(req);
}

JNIEXPORT jint JNICALL FN(TimeSync)(JNIEnv *env, jclass cls)
{
	char req[64];
	time_t now = time(NULL);
	strftime(req, sizeof req, "TIME\t%Y-%m-%d %H:%M:%S", localtime(&now));
	return ok(req);
}

JNIEXPORT jint JNICALL FN(getDevInfo)(JNIEnv *env, jclass cls, jbyteArray version)
{
	char buf[128];
	if (command("INFO", buf, sizeof buf) < 0)
		return -1;
	put_bytes(env, version, buf);
	return 0;
}

/* The VGA answer holds output, video standard, mirror and reverse line; output 100: no VGA. */
JNIEXPORT jint JNICALL FN(GetVGA)(JNIEnv *env, jclass cls)
{
	return int_field("VGA", 0, -1);
}

JNIEXPORT jint JNICALL FN(GetVGAVideo)(JNIEnv *env, jclass cls)
{
	return int_field("VGA", 1, -1);
}

JNIEXPORT jint JNICALL FN(GetVGAMirror)(JNIEnv *env, jclass cls)
{
	return int_field("VGA", 2, -1);
}

JNIEXPORT jint JNICALL FN(GetVGAReverseLine)(JNIEnv *env, jclass cls)
{
	return int_field("VGA", 3, -1);
}

JNIEXPORT jint JNICALL FN(SetVGA)(JNIEnv *env, jclass cls, jint vga, jint video, jint mirror, jint line)
{
	char req[64];
	snprintf(req, sizeof req, "SETVGA\t%d\t%d\t%d\t%d", vga, video, mirror, line);
	return ok(req);
}

JNIEXPORT jint JNICALL FN(getwifiinfo)(JNIEnv *env, jclass cls)
{
	return int_field("WIFI", 0, -1);
}

JNIEXPORT jint JNICALL FN(getwifiencrypt)(JNIEnv *env, jclass cls)
{
	return int_field("WIFI", 1, -1);
}

static jint wifi_text(JNIEnv *env, jbyteArray arr, int i)
{
	char buf[512], *f = field("WIFI", i, buf, sizeof buf);
	if (f == NULL)
		return -1;
	put_bytes(env, arr, f);
	return strlen(f);
}

JNIEXPORT jint JNICALL FN(getwifissid)(JNIEnv *env, jclass cls, jbyteArray ssid)
{
	return wifi_text(env, ssid, 2);
}

JNIEXPORT jint JNICALL FN(getwifipwd)(JNIEnv *env, jclass cls, jbyteArray pwd)
{
	return wifi_text(env, pwd, 3);
}

JNIEXPORT jint JNICALL FN(setwifiinfo)(JNIEnv *env, jclass cls, jint mode, jint encrypt, jstring ssid, jstring pwd)
{
	char *s = gb2312(env, ssid), *p = gb2312(env, pwd), req[512];
	snprintf(req, sizeof req, "SETWIFI\t%d\t%d\t%s\t%s", mode, encrypt, s, p);
	free(s);
	free(p);
	return ok(req);
}

JNIEXPORT jint JNICALL FN(SendScreenPoint)(JNIEnv *env, jclass cls, jint x, jint y, jint width, jint height)
{
	char req[96];
	snprintf(req, sizeof req, "POINT\t%d\t%d\t%d\t%d", x, y, width, height);
	return ok(req);
}

/* Asks the device for its recordings, each answered as type and name; answers their number. */
JNIEXPORT jint JNICALL FN(GetFile)(JNIEnv *env, jclass cls)
{
	static char buf[MAX_FILES * 72];
	nfiles = 0;
	if (command("FILES", buf, sizeof buf) < 0)
		return -1;
	char *save, *t = strtok_r(buf, "\t", &save), *name;
	while (t && nfiles < MAX_FILES && (name = strtok_r(NULL, "\t", &save))) {
		filetype[nfiles] = atoi(t);
		snprintf(filename[nfiles++], sizeof filename[0], "%s", name);
		t = strtok_r(NULL, "\t", &save);
	}
	return nfiles;
}

JNIEXPORT jint JNICALL FN(GetFileNum)(JNIEnv *env, jclass cls)
{
	return nfiles;
}

JNIEXPORT jint JNICALL FN(GetFileName)(JNIEnv *env, jclass cls, jint index, jbyteArray name)
{
	if (index < 0 || index >= nfiles)
		return -1;
	put_bytes(env, name, filename[index]);
	return strlen(filename[index]);
}

JNIEXPORT jint JNICALL FN(GetFileType)(JNIEnv *env, jclass cls, jint index)
{
	return index < 0 || index >= nfiles ? -1 : filetype[index];
}

/* Writes the 44-byte download command: 5F 6F 00 02, the index (big-endian) and the file name. */
JNIEXPORT jint JNICALL FN(DownFileCMD)(JNIEnv *env, jclass cls, jint index, jbyteArray name, jbyteArray cmd)
{
	jbyte out[44] = { 0x5F, 0x6F, 0, 2, index >> 24, index >> 16, index >> 8, index };
	int n = (*env)->GetArrayLength(env, name);
	(*env)->GetByteArrayRegion(env, name, 0, n < 36 ? n : 36, out + 8);
	if ((*env)->GetArrayLength(env, cmd) < 44)
		return -1;
	(*env)->SetByteArrayRegion(env, cmd, 0, 44, out);
	return 44;
}

/* Answers 4096 with the video bytes in out, 1 at the end of the recording, -1 for a bad packet. */
JNIEXPORT jint JNICALL FN(GetFileVideo)(JNIEnv *env, jclass cls, jbyteArray packet, jbyteArray out)
{
	jbyte head[10];
	if ((*env)->GetArrayLength(env, packet) < 4106 || (*env)->GetArrayLength(env, out) < 4096)
		return -1;
	(*env)->GetByteArrayRegion(env, packet, 0, 10, head);
	if (head[0] != 0x5F || head[1] != 0x6F || head[2] != 0 || head[3] != 2)
		return -1;
	if (head[4] == 1)
		return 1;
	jbyte *data = (*env)->GetByteArrayElements(env, packet, NULL);
	(*env)->SetByteArrayRegion(env, out, 0, 4096, data + 10);
	(*env)->ReleaseByteArrayElements(env, packet, data, JNI_ABORT);
	return 4096;
}

/* The client keeps no network buffer of its own between calls: nothing is left to end. */
JNIEXPORT jint JNICALL FN(ExitNetBuf)(JNIEnv *env, jclass cls)
{
	return 0;
}

JNIEXPORT jint JNICALL FN(SleepMS)(JNIEnv *env, jclass cls, jint us)
{
	return usleep(us);
}

JNIEXPORT jint JNICALL FN(ConnectScreen)(JNIEnv *env, jclass cls)
{
	if (screen_fd < 0)
		screen_fd = connect_to(SCREEN_PORT);
	return screen_fd;
}

JNIEXPORT jint JNICALL FN(SendMuxScreen)(JNIEnv *env, jclass cls, jint length, jint flags, jbyteArray data)
{
	if (screen_fd < 0 || length < 0 || length > (*env)->GetArrayLength(env, data))
		return -1;
	unsigned char head[8] = { length >> 24, length >> 16, length >> 8, length, flags >> 24, flags >> 16, flags >> 8, flags };
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	int ret = send(screen_fd, head, 8, MSG_NOSIGNAL) == 8 && send(screen_fd, bytes, length, MSG_NOSIGNAL) == length ? length : -1;
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	return ret;
}

JNIEXPORT jint JNICALL FN(CloseScreen)(JNIEnv *env, jclass cls)
{
	if (screen_fd >= 0)
		close(screen_fd);
	screen_fd = -1;
	return 0;
}
