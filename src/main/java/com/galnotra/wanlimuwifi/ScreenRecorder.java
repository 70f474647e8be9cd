/*
 * Streams the screen as H.264 to the native TCP sender from its own thread. prepareEncoder builds
 * an AVC encoder fed by an input surface, and run mirrors the MediaProjection onto a virtual
 * display that draws into that surface. run then optionally starts an audio sender thread and
 * loops in recordVirtualDisplay, which passes each encoded output buffer to
 * TcpSender.SendMuxScreen until quit() sets the shared atomic flag. release runs in a finally
 * block and tears everything down, ending with TcpSender.CloseScreen.
 */
package com.galnotra.wanlimuwifi;

import android.annotation.SuppressLint;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class ScreenRecorder extends Thread {
    private static final int FRAME_RATE = 15;
    private static final int IFRAME_INTERVAL = 10;
    private static final String MIME_TYPE = "video/avc";
    private static final String TAG = "iMVR";
    private static final int TIMEOUT_US = 0;
    /**
     * Assigned on the audio thread in AudioSenderThread and read by StopAudioSender on this
     * thread; it stays null until that thread has run.
     */
    AudioSender iMVR_AudioSender;
    private int mBitRate;
    private int mDpi;
    private String mDstPath;
    private MediaCodec mEncoder;
    private int mHeight;
    private MediaProjection mMediaProjection;
    private Surface mSurface;
    private VirtualDisplay mVirtualDisplay;
    private int mWidth;
    /**
     * Gates both StartAudioSender in run and StopAudioSender in release, so audio is started and
     * stopped together.
     */
    private boolean hasaudio = true;
    /**
     * Atomic so that a quit() call from another thread is seen by the encoding loop on its next
     * check.
     */
    private AtomicBoolean mQuit = new AtomicBoolean(false);
    @SuppressLint({"NewApi"})
    private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

    /**
     * Width and height are in pixels, bitrate in bits per second, and dpi is the density given to
     * the virtual display; the thread is named with TAG.
     */
    public ScreenRecorder(int width, int height, int bitrate, int dpi, MediaProjection mp, String dstPath) {
        super(TAG);
        this.mWidth = width;
        this.mHeight = height;
        this.mBitRate = bitrate;
        this.mDpi = dpi;
        this.mMediaProjection = mp;
        this.mDstPath = dstPath;
    }

    public ScreenRecorder(MediaProjection mp) {
        // Defaults to 1280x720 at 768000 bits per second, which is 768 kbit/s, with density 1.
        this(1280, 720, 768000, 1, mp, "/sdcard/test.mp4");
    }

    /**
     * Only sets the flag; the loop exits on its next pass, and release then runs from run's
     * finally block.
     */
    public final void quit() {
        this.mQuit.set(true);
    }

    @Override
    @SuppressLint({"NewApi"})
    public void run() {
        try {
            try {
                prepareEncoder();
                // Must follow prepareEncoder, because mSurface is created there; passing it as the
                // display surface makes every mirrored frame an encoder input.
                this.mVirtualDisplay = this.mMediaProjection.createVirtualDisplay(TAG + "-display", this.mWidth, this.mHeight, this.mDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, this.mSurface, null, null);
                Log.e(TAG, "created virtual display: " + this.mVirtualDisplay);
                // Audio is started before the loop because recordVirtualDisplay blocks until quit.
                if (this.hasaudio) {
                    StartAudioSender();
                }
                recordVirtualDisplay();
            } catch (IOException e) {
                // Failures from createEncoderByType surface as an unchecked exception, and the
                // finally block still runs release.
                throw new RuntimeException(e);
            }
        } finally {
            // Runs on both normal quit and exceptions; release null-checks the encoder, display
            // and projection because setup may have stopped early.
            release();
        }
    }

    @SuppressLint({"NewApi"})
    private void recordVirtualDisplay() {
        while (!this.mQuit.get()) {
            // A timeout of 0 returns at once; negative results such as try-again or format-changed
            // codes are passed over and the loop polls again.
            int index = this.mEncoder.dequeueOutputBuffer(this.mBufferInfo, TIMEOUT_US);
            if (index >= 0) {
                encodeToVideoTrack(index);
                // Each buffer must go back to the codec or it runs out of output buffers; render
                // is false because output goes to the sender, not to a surface.
                this.mEncoder.releaseOutputBuffer(index, false);
            }
        }
    }

    /**
     * Copies the encoded frame at index into a new array and sends it with flags 0; a send
     * exception is only printed, so that frame is dropped and the loop continues.
     */
    @SuppressLint({"NewApi"})
    private void encodeToVideoTrack(int index) {
        ByteBuffer encodedData = this.mEncoder.getOutputBuffer(index);
        // The array is sized from BufferInfo.size and filled from the buffer's current position,
        // which getOutputBuffer() sets to the offset, so it holds the whole frame either way.
        byte[] outData = new byte[this.mBufferInfo.size];
        encodedData.get(outData);
        try {
            // With size 1000 and offset 16, all 1000 bytes of the frame are sent.
            TcpSender.SendMuxScreen(outData.length, 0, outData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only logs the encoder's current output format; it changes no state.
     */
    @SuppressLint({"NewApi"})
    private void resetOutputFormat() {
        MediaFormat newFormat = this.mEncoder.getOutputFormat();
        Log.e(TAG, "output format changed.\n new format: " + newFormat.toString());
    }

    @SuppressLint({"NewApi"})
    private void prepareEncoder() throws IOException {
        // COLOR_FormatSurface makes the encoder take frames from its input surface; at 15 fps with
        // a 10-second key-frame interval, a key frame comes about every 150 frames.
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, this.mWidth, this.mHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, this.mBitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        Log.e(TAG, "created video format: " + format);
        this.mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
        // Without the encode flag createInputSurface() would fail.
        this.mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The input surface has to be created after configure and before start.
        this.mSurface = this.mEncoder.createInputSurface();
        Log.e(TAG, "created input surface: " + this.mSurface);
        this.mEncoder.start();
    }

    /**
     * Stops audio first, then stops and releases the encoder, releases the virtual display, stops
     * the projection and closes the native screen connection.
     */
    @SuppressLint({"NewApi"})
    private void release() {
        Log.e(TAG, "============release================");
        if (this.hasaudio) {
            StopAudioSender();
        }
        if (this.mEncoder != null) {
            this.mEncoder.stop();
            this.mEncoder.release();
            // Nulling the encoder means a second call skips stopping it again.
            this.mEncoder = null;
        }
        if (this.mVirtualDisplay != null) {
            this.mVirtualDisplay.release();
        }
        if (this.mMediaProjection != null) {
            this.mMediaProjection.stop();
        }
        TcpSender.CloseScreen();
    }

    /**
     * Does nothing while the audio thread has not yet assigned the sender.
     */
    private void StopAudioSender() {
        if (this.iMVR_AudioSender != null) {
            this.iMVR_AudioSender.stopRecording();
        }
    }

    /**
     * Runs the audio sender on a separate maximum-priority thread so the encoding loop is not held
     * up; the sender is stored only when that thread runs.
     */
    private void StartAudioSender() {
        AudioSenderThread m_AudioSender = new AudioSenderThread();
        Thread m_AudioSenderThread = new Thread(m_AudioSender);
        m_AudioSenderThread.setPriority(Thread.MAX_PRIORITY);
        m_AudioSenderThread.start();
        Log.w(TAG, "StartAudioSender");
    }

    /**
     * Creates the AudioSender, stores it in the outer field for StopAudioSender, and starts
     * recording.
     */
    class AudioSenderThread implements Runnable {
        @Override
        public void run() {
            ScreenRecorder.this.iMVR_AudioSender = new AudioSender();
            ScreenRecorder.this.iMVR_AudioSender.startRecording();
        }
    }
}
