/*
 * Displays an H.264 video stream received over TCP. run() on a worker thread connects either to a
 * live channel or to a fixed file-download endpoint, splits the incoming bytes into NAL units at
 * 00 00 00 01 start codes, and passes each unit to the native decoder, which fills mPixel. onDraw
 * copies mPixel through buffer into the RGB_565 bitmap, scales it to the view, may apply one color
 * adjustment, and on a capture request saves the frame as a JPEG. CommonInit must run before
 * onDraw or either stream starts, and SaveScreenSize supplies the activity used for callbacks.
 */
package com.galnotra.wanlimuwifi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Calendar;

class VideoView extends View  implements Runnable {
	static {
		// Both libraries load when the class is first initialized, and DecoderNal, InitDecoder,
		// UninitDecoder and SleepMS bind against them, so a missing library makes class
		// initialization fail.
		System.loadLibrary("ffmpeg");
		System.loadLibrary("iMVR");
	}

	Context mContext;

	public VideoView(Context context) {
		super(context);
		mContext = context;
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	int screen_width, screen_height;
	FacedetectActivity mainActivity;

	public void SaveScreenSize(int srn_width, int srn_height,
			FacedetectActivity main) {
		screen_width = srn_width;
		screen_height = srn_height;
		mainActivity = main;
	}

	public void CommonInit(int m_w, int m_h) {
		videow = m_w;
		videoh = m_h;
		// Two bytes per pixel match RGB_565, so 640x480 gives 614400 bytes. buffer wraps this same
		// array, which means whatever the decoder writes into mPixel is what onDraw copies out.
		mPixel = new byte[m_w * m_h * 2];
		buffer = ByteBuffer.wrap(mPixel);
		VideoBit = Bitmap.createBitmap(videow, videoh, Bitmap.Config.RGB_565);
		buffer.position(0);
		for (int i = 0; i < mPixel.length; i++)
			mPixel[i] = 0;
	}

	String IP, PORT;

	/**
	 * Live mode: sets islive and starts run() on a new thread, which connects to port 40003
	 * whatever port number is passed; a port that is not a number connects nowhere.
	 */
	public void NetVideo(String ip, String port, int chn) {
		islive = true;
		IP = ip;
		PORT = port;
		playbackchn = chn;
		new Thread(this).start();
	}

	/**
	 * Playback mode: playpos goes into the download command that run() sends to the fixed address
	 * on port 40002.
	 */
	public void FileVideo(int pos) {
		islive = false;
		playpos = pos;

		new Thread(this).start();
	}

	ByteBuffer buffer;

	Bitmap VideoBit;

	public native int DecoderNal(byte[] nalbuf, int buflen, byte[] VideoPixel);

	public native int InitDecoder();

	public native int UninitDecoder();

	public native int SleepMS(int us);

	byte[] mPixel;

	Paint mPaint = null;

	Canvas mCanvas = null;

	Matrix mMatrix = new Matrix();

	/**
	 * Sliding window over the last four bytes MergeBuffer copied. It equals 1 only right after 00
	 * 00 00 01, and its starting value cannot reach 1 before four bytes have shifted in.
	 */
	int mTrans = 0x0f0f0f0f;

	boolean islive = false;

	boolean bRecord = false;

	private String rootPath;

	public String getSDPath() {
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();// 获取根目录
		}
		// When no card is mounted there is no path: null.
		return sdDir == null ? null : sdDir.toString();
	}

	boolean streaming = true;

	boolean isScale = true;

	int stopvideo = 0, playpos = 0;

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int m_brightness;
		float m_saturation;
		float m_contrast;
		// copyPixelsFromBuffer reads from the current position and advances it, so without this
		// rewind the next frame would start at the end of the buffer.
		buffer.position(0);
		VideoBit.copyPixelsFromBuffer(buffer);
		Bitmap dstbmp1 = null;
		// Stretches the frame over the whole canvas: a 640x480 frame on a 1280x720 canvas scales
		// by 2.0 horizontally and 1.5 vertically.
		if (isScale == false) {
			mMatrix.reset();
			float scale_height = (float) canvas.getHeight() / VideoBit.getHeight();
			float scale_width = (float) canvas.getWidth() / VideoBit.getWidth();
			mMatrix.postScale(scale_width, scale_height);
			dstbmp1 = Bitmap.createBitmap(VideoBit, 0, 0, VideoBit.getWidth(),
					VideoBit.getHeight(), mMatrix, true);
			canvas.drawBitmap(dstbmp1, 0, 0, null);
		} else {
			// The frame is shifted right by xx (104 on a 1024-wide screen, otherwise 150) and
			// scaled into the remaining width, e.g. (1280 - 150) / 640 = 1.765625.
			int xx = 150;
			if (screen_width == 1024) {
				xx = 104;
			}
			canvas.save();
			canvas.translate(xx, 0);
			mMatrix.reset();
			float scale_height = (float) canvas.getHeight() / VideoBit.getHeight();
			float scale_width = (float) (canvas.getWidth() - xx) / VideoBit.getWidth();
			mMatrix.postScale(scale_width, scale_height);

			dstbmp1 = Bitmap.createBitmap(VideoBit, 0, 0, VideoBit.getWidth(),
					VideoBit.getHeight(), mMatrix, true);

			ColorMatrix cMatrix = new ColorMatrix();
			Paint paint = new Paint();

			// Only one adjustment applies per draw, selected by whochange; any other value draws
			// with no filter. Brightness adds brightness - 127 to each RGB channel, so 200 adds
			// 73.
			if (whochange == 1) {
				m_brightness = brightness - 127;
				cMatrix.set(new float[] { 1, 0, 0, 0, m_brightness, 0, 1, 0, 0,
						m_brightness, 0, 0, 1, 0, m_brightness, 0, 0, 0, 1, 0 });
				paint.setColorFilter(new ColorMatrixColorFilter(cMatrix));
			} else if (whochange == 2) {
				// 100 gives 1.0, which leaves colors unchanged; 0 gives grayscale.
				m_saturation = saturation / 100.0f;
				cMatrix.setSaturation(m_saturation);
				paint.setColorFilter(new ColorMatrixColorFilter(cMatrix));
			} else if (whochange == 3) {
				// Scales RGB by (contrast + 64) / 128, so 64 leaves the image unchanged and 192
				// doubles each channel.
				m_contrast = (float) ((contrast + 64) / 128.0);
				cMatrix.set(new float[] { m_contrast, 0, 0, 0, 0, 0,
						m_contrast, 0, 0, 0, 0, 0, m_contrast, 0, 0, 0, 0, 0,
						1, 0 });
				paint.setColorFilter(new ColorMatrixColorFilter(cMatrix));
			}
			// Extra horizontal shrink chosen by screen width, on top of the translation; for
			// example 1920 uses 0.91 and 1024 falls to 0.88.
			if (screen_width > 1920) {
				canvas.scale(0.93f, 1.0f);
			} else if (screen_width > 1280 && screen_width <= 1920) {
				canvas.scale(0.91f, 1.0f);
			} else if (screen_width == 1280) {
				canvas.scale(0.87f, 1.0f);
			} else if (screen_width < 1280 && screen_width > 1024) {
				canvas.scale(0.85f, 1.0f);
			} else {
				canvas.scale(0.88f, 1.0f);
			}

			canvas.drawBitmap(dstbmp1, 0, 0, paint);
			// Undoes the translate and the scale so that later drawing on this canvas is
			// unaffected.
			canvas.restore();
		}

		// Clearing the flag first makes one request save one frame. The saved bitmap is dstbmp1,
		// the scaled frame without the color filter and without the extra shrink.
		if (FacedetectActivity.MYCAP == 1) {
			FacedetectActivity.MYCAP = 0;
			Calendar c = Calendar.getInstance();
			int mYear = c.get(Calendar.YEAR); // 获取当前年份
			int mMonth = c.get(Calendar.MONTH) + 1;// 获取当前月份
			int mDay = c.get(Calendar.DAY_OF_MONTH);// 获取当前月份的日期号码
			int mHour = c.get(Calendar.HOUR_OF_DAY);
			int mMinute = c.get(Calendar.MINUTE);
			int mSecond = c.get(Calendar.SECOND);
			String sMonth = String.valueOf(mMonth), sDay = String.valueOf(mDay), sHour = String
					.valueOf(mHour), sMinute = String.valueOf(mMinute), sSecond = String
					.valueOf(mSecond);
			if (mMonth < 10)
				sMonth = "0" + String.valueOf(mMonth);
			if (mDay < 10)
				sDay = "0" + String.valueOf(mDay);
			if (mHour < 10)
				sHour = "0" + String.valueOf(mHour);
			if (mMinute < 10)
				sMinute = "0" + String.valueOf(mMinute);
			if (mSecond < 10)
				sSecond = "0" + String.valueOf(mSecond);
			// Fields below ten are zero-padded, so the names sort by time. The file goes in folder
			// 1000 under the external storage root.
			FacedetectActivity.MYCAPFile = getSDPath() + "/" + "1000" + "/" + mYear
					+ sMonth + sDay + sHour + sMinute + sSecond + ".jpg";

			File file = new File(FacedetectActivity.MYCAPFile);
			boolean saved = false;
			// Any failure here, such as a folder that cannot be written, is caught and logged, and
			// then nothing further happens.
			try {
				FileOutputStream out = new FileOutputStream(file);
				try {
					if (dstbmp1.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
						out.flush();
						saved = true;
					}
				} finally {
					out.close();
				}
			} catch (Exception e) {
				saved = false;
				Log.e("iMVR", "capture not saved: " + e);
			}

			// The media scanner is told about the file, and the activity is asked to show it, only
			// after a successful write.
			if (saved) {
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri uri = Uri.fromFile(new File(FacedetectActivity.MYCAPFile));
				intent.setData(uri);
				mContext.sendBroadcast(intent);

				mainActivity.showjpg();
			}

		}
	}

	int videow = 0, videoh = 0;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch down in the shifted layout calls NowScale. A lift in the stretched layout during
		// a live stream sends raw screen coordinates together with the screen size.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (isScale) {
				mainActivity.NowScale();
			}
			break;

		case MotionEvent.ACTION_UP:
			if (islive == true) {
				Log.e("iMVR", "ACTION_UP x:" + event.getRawX() + "y:"
						+ event.getRawY());
				if (isScale == false) {
					int startx = (int) event.getRawX();
					int starty = (int) event.getRawY();
					mainActivity.StartSendPoint(startx, starty, screen_width,
							screen_height);
				}
			}
			break;

		default:
			break;
		}

		// Consuming ACTION_DOWN is what makes the view receive the matching ACTION_UP.
		return true;
	}

	/**
	 * Key downs and multiples are consumed here; key ups are not.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		return false;
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		return true;
	}

	/**
	 * Copies bytes from SockBuf at SockBufUsed into NalBuf at NalBufUsed. It stops just after a
	 * start code completes, or when input or NalBuf's free space runs out, and returns the count
	 * copied. Input 41 00 00 00 01 65 copies 5 bytes and leaves mTrans at 1, with the start code
	 * at the end of NalBuf.
	 */
	int MergeBuffer(byte[] NalBuf, int NalBufUsed, byte[] SockBuf,
			int SockBufUsed, int SockRemain) {
		int i = 0;
		byte Temp;
		int limit = Math.min(SockRemain, NalBuf.length - NalBufUsed);

		for (i = 0; i < limit; i++) {
			Temp = SockBuf[i + SockBufUsed];
			NalBuf[i + NalBufUsed] = Temp;

			mTrans = mTrans << 8;
			// Temp is a signed byte, so values above 0x7F set the upper bits; the next three
			// shifts push those bits out again.
			mTrans = mTrans | Temp;
			if (mTrans == 1) {
				// Counts the start-code byte just copied, because break skips the loop's own
				// increment.
				i++;
				break;
			}
		}
		return i;
	}

	int brightness = 0, saturation = 0, contrast = 0;
	boolean colorchange = false;
	int whochange = 0;

	boolean needreconnect = false;

	int playbackchn = 0;
	int touch = 0;
	int startcapture = 0;

	@Override
	public void run() {
		boolean bFirst = true;
		boolean gameover = false;
		boolean bFindPPS = true;
		Socket sock = null;
		InputStream is = null;
		OutputStream os = null;
		int PORT_Video = 0;
		int NalBufUsed = 0;
		int SockBufUsed = 0;
		int nalLen;
		// NalBuf holds one unit plus its leading four-byte start code, up to 300000 bytes in
		// total.
		int MaxNalSize = 300 * 1000;
		int sockerr = 0;
		int bytesRead = 0;
		byte[] NalBuf = new byte[MaxNalSize];
		byte[] SockBuf = new byte[2048 * 4];
		byte[] FileBuf = new byte[2048 * 2 + 10];
		byte[] TmpBuf = new byte[2048 * 2 + 10];
		byte[] DownCMD = new byte[100];
		String filename;
		// stopvideo stays 1 while this thread runs and is reset to 0 on the early returns and at
		// the end.
		stopvideo = 1;

		try // try/catch块开始
		{

			if (!islive) {
				filename = "/sd/123.h264";
				byte[] filenameBytes = filename.getBytes("UTF-8");
				// Packs playpos and the file name into DownCMD; 44 bytes of it are sent after
				// connecting.
				TcpSender.DownFileCMD(playpos, filenameBytes, DownCMD);
				Log.e("iMVR", "DownCMD3");
			}

			sock = new Socket();

			InetSocketAddress isa;
			String ip;
			if (!islive) {
				ip = "192.168.1.1";
				PORT_Video = 40002;
			} else {
				ip = IP;
				// 端口参数只做格式检查，视频连接固定使用 40003 端口
				try {
					Integer.parseInt(PORT);
				} catch (NumberFormatException e) {
					stopvideo = 0;
					Log.e("iMVR", "PORT:" + PORT);
					return;
				}
				PORT_Video = 40003;
			}

			try {
				isa = new InetSocketAddress(ip, PORT_Video);
				// A blocked read gives up after 15 seconds, and the timeout surfaces as an
				// IOException in the read loop below.
				sock.setSoTimeout(15000);// 超时
				sock.connect(isa);// 连接视频服务器
			} catch (IOException e) {
				stopvideo = 0;
				Log.e("iMVR", "InetSocketAddress");
				return;
			}

			is = sock.getInputStream();

			os = sock.getOutputStream();

			try {
				// Live mode sends a 12-byte request whose byte 5 carries the channel number.
				byte[] mMagic = new byte[12];
				if (!islive) {
					// 发送消息包
					os.write(DownCMD, 0, 44);

				} else {
					mMagic[0] = 95;
					mMagic[1] = 111;
					mMagic[2] = 0;
					mMagic[3] = 3;
					mMagic[4] = 0;
					mMagic[5] = (byte) (playbackchn);

					mMagic[6] = 86;
					mMagic[7] = 73;
					mMagic[8] = 68;
					mMagic[9] = 69;
					mMagic[10] = 79;
					mMagic[11] = 0;

					os.write(mMagic, 0, 12);
				}
			} catch (IOException e) {
				Log.e("iMVR", "---------write-----");
			}
		}

		catch (IOException e) // catch子句
		{
			Log.e("iMVR", "---------write-----");
		} // try/catch块结束

		streaming = true;
		InitDecoder();

		while (streaming) {
			try {
				if (!islive) {
					// Playback data arrives as 4106-byte records. Partial reads accumulate in
					// TmpBuf until a whole record is in, and GetFileVideo must yield exactly 4096
					// bytes into SockBuf or playback ends.
					int total = 2 * 2048 + 10;
					int CurrentSize = 0;
					sockerr = 0;
					while (streaming) {

						bytesRead = is.read(FileBuf, 0, total - CurrentSize);
						if (bytesRead <= 0) {
							sockerr = 1;
							break;
						}

						System.arraycopy(FileBuf, 0, TmpBuf, CurrentSize,
								bytesRead);
						CurrentSize += bytesRead;
						if (CurrentSize == total) {
							break;
						}
					}
					if (sockerr == 1) {
						gameover = true;
						break;
					}
					bytesRead = TcpSender.GetFileVideo(TmpBuf, SockBuf);
					if (bytesRead == 1) {
						Log.e("iMVR", "bytesRead==1");
						gameover = true;
						break;
					}
					if (bytesRead != 2048 * 2) {
						Log.e("iMVR", "bytesRead==1");
						gameover = true;
						break;
					}
				} else {
					// Live mode takes whatever one read returns, up to 8192 bytes. End of stream
					// leaves the loop without setting gameover.
					bytesRead = is.read(SockBuf, 0, SockBuf.length);
					if (bytesRead <= 0) {
						Log.e("iMVR", "<0  ---bytesRead:" + bytesRead);
						break;
					}
				}

				SockBufUsed = 0;

			} catch (UnknownHostException e)
			{
				e.printStackTrace();
				if (islive == false)
					gameover = true;
				Log.e("iMVR", "1");
				break;

			} catch (IOException e)// 不能从服务器读取数据
			{
				Log.e("iMVR", "2");
				// Read failures, including the timeout, set needreconnect and leave the loop.
				needreconnect = true;
				break;

			} catch (Exception e)// 其他异常
			{
				Log.e("iMVR", "3");
				if (islive == false)
					gameover = true;
				break;
			}

			// Each MergeBuffer call consumes up to the next start code, so one read can yield
			// several units.
			while (bytesRead - SockBufUsed > 0) {
				{
					nalLen = MergeBuffer(NalBuf, NalBufUsed, SockBuf,
							SockBufUsed, bytesRead - SockBufUsed);
					NalBufUsed += nalLen;
					SockBufUsed += nalLen;
					// A unit that fills NalBuf without reaching a start code is dropped. The
					// buffer restarts as just a start code.
					if (mTrans != 1 && NalBufUsed >= NalBuf.length) {
						NalBuf[0] = 0;
						NalBuf[1] = 0;
						NalBuf[2] = 0;
						NalBuf[3] = 1;
						NalBufUsed = 4;
					}
				}

				// mTrans == 1 means NalBuf now ends with the next unit's start code. Setting
				// mTrans to all ones makes this loop run exactly once.
				while (mTrans == 1) {
					mTrans = 0xffffffff;
					// The first start code only marks where the stream begins, and the bytes
					// before it are discarded.
					if (bFirst == true) {
						bFirst = false;
					} else {
						// Units are discarded until one arrives whose H.264 NAL type (low five
						// bits of NalBuf[4]) is 7. From then on, every unit is decoded.
						if (bFindPPS) {
							if ((NalBuf[4] & 0x1f) != 7) {
								bFindPPS = true;
								NalBuf[0] = 0;
								NalBuf[1] = 0;
								NalBuf[2] = 0;
								NalBuf[3] = 1;
								NalBufUsed = 4;
								break;
							} else {
								bFindPPS = false;
							}
						}

						// Passes the unit without its trailing four start-code bytes. A positive
						// result means mPixel holds a new picture, and postInvalidate schedules
						// onDraw from this worker thread.
						if (DecoderNal(NalBuf, NalBufUsed - 4, mPixel) > 0) {

							postInvalidate();

						}
						// Playback is paced by a native sleep after each unit, while live units
						// are decoded as fast as they arrive.
						if (!islive)
							SleepMS(30 * 1000);
					}

					// The start code that ended this unit becomes the head of the next one.
					NalBuf[0] = 0;
					NalBuf[1] = 0;
					NalBuf[2] = 0;
					NalBuf[3] = 1;
					NalBufUsed = 4;
				}
			}
		}

		try {
			if (sock != null) {
				sock.shutdownInput();
				sock.shutdownOutput();
			}
			if (os != null)
				os.close();
			if (is != null)
				is.close();
			if (sock != null)
				sock.close();
		} catch (IOException e) {
			Log.e("iMVR", e.getMessage());
		}

		UninitDecoder();
		stopvideo = 0;
		Log.e("iMVR",
				"=======================game over==========================");
		// Only a playback ended by end of data, a bad record, or a non-I/O exception returns to
		// file selection.
		if (islive == false && gameover == true) {
			mainActivity.selectfile();
		}
	}
}
