/*
 * Runs a landscape viewer that finds a device on the Wi-Fi network through TcpSender, pulls an
 * H.264 stream from it over TCP and renders it on a SurfaceView. A live stream comes from port
 * 40003 and a recorded file from port 40002. onCreate reads saved settings, searches for the
 * device and starts either a file playback or a live link through StartTCP. Both paths end in
 * ThreadShow, startvideo and the readFile thread. That thread splits the byte stream into NAL
 * units with MergeBuffer and feeds each one to the MediaCodec in onFrame. It can also save a JPEG
 * snapshot through the native decoder. The UI thread and the reader share the volatile flags
 * streaming and stopvideo. Every exit path clears streaming, polls until stopvideo drops to 0 and
 * only then calls CloseDecoder. The activity also mirrors the phone screen through MediaProjection
 * and ScreenRecorder, edits device output settings and keeps its state in SharedPreferences.
 */
package com.galnotra.wanlimuwifi;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;

public class FacedetectActivity extends Activity implements OnClickListener{ 
	
   /**
    * Snapshot request flag, set to 1 by the capture button. The reader thread checks it on every
    * decoded frame and clears it just before it writes a JPEG. It is static, so a request survives
    * across instances of the activity.
    */
   public static int MYCAP = 0;
   /**
    * Full path of the last snapshot written by the reader thread; showjpgThumbnail loads the
    * thumbnail from this path.
    */
   public static String MYCAPFile;
   
   TextView Contrast;
   public TextView vgaTextView;
   private RadioGroup RadioGroupVGA;
   public TextView MirrorTextView;
   private RadioGroup RadioGroupMirror;
   public TextView ReverseLineTextView;
   private RadioGroup RadioGroupReverseLine;
   public TextView VideoTextView;
   private RadioGroup RadioGroupVideo;
   
   
   /**
    * Device output settings mirrored from the four radio groups. The config button fills them from
    * the device and the save button sends all four back with TcpSender.SetVGA.
    */
   int currentVGA = 0;
   int currentVideo = 0;
   int currentMirror = 0;
   int currentReverseLine = 0;
   public TextView versioninfo;
   
   
   private ImageButton mswitchbtn;
   private ImageButton mplaybackbtn;
   private ImageButton mtimesyncbtn;
   private ImageButton mcapturebtn;
   private ImageButton mwifibtn;
   private ImageButton msearchbtn;
   private ImageButton mconfigbtn;
   private ImageButton msavebtn;
   private ImageButton mreturnbtn;
   private ImageButton msyncbtn;
   
   SeekBar mSeekBarL;
   SeekBar mSeekBarS;
   SeekBar mSeekBarD;
   TextView Saturation;
   TextView light;
   /**
    * These current* values are the ones SaveConfig writes and ReadConfig restores under the same
    * keys.
    */
   int currentpp = 0;
   int currentworkmode =  0;
   int currentfiletype = 0;
   int currentpos = 0;
   int currentinterface = 0;
   int currentfullscreen = 0;
   String currentfilename = "/sd/123.h264";
   String currentip = "192.168.3.100";
   /**
    * playpos is the file position passed to DownFileCMD in file mode. When filetype is 0 the
    * decoder is sized 1280x720; any other value gives 1920x1080.
    */
   int  playpos = 0;
   int  filetype = 0;
   
   /**
    * Channel number sent by SwitchChn; it follows isswitch, so each live-mode tap of the switch
    * button alternates between 0 and 1.
    */
   int chn = 0;
   boolean isswitch = false; 
   /**
    * Tracks whether the settings panel is open; the config button flips it after each tap.
    */
   boolean adjusted = false;
   
   boolean hascap = false;
   public ImageView myjpgpictureView;
   public ImageView mypictureView;
   ActionBar.LayoutParams oldlp;
   WifiInfo wifiInfo;
   WifiManager wifiManager;
   /**
    * Becomes true once the device reports a video width of at least 100, and is false while no
    * usable stream is known.
    */
   boolean islink = false;
   /**
    * Gates every device button. It is set only when the phone's hotspot is enabling or enabled and
    * SearchDevice returns 1; the reconnect loop clears and resets it.
    */
   boolean hascarssid = false;
   /**
    * Screen-mirroring state, toggled by the sync button. onActivityResult sets it back to false
    * when no projection is granted.
    */
   boolean startsync = false;
   Thread readFileThread;
   /**
    * Loop condition of ReConnectTCPClient. ReleaseBroadCast clears it, so every exit path that
    * unregisters the receiver also ends the reconnect watcher.
    */
   volatile boolean readyreconnect = true;
   /**
    * 0 means nothing is playing, 1 a live stream (set by TCPClient and the reconnect loop), 2 a
    * file playback (set in onCreate). The switch and return buttons branch on it.
    */
   public int playstatus = 0;
   boolean fullscreen = false;

   int screen_height;
   int screen_width;
   
   
   private MediaProjectionManager mMediaProjectionManager;
   private static final int REQUEST_CODE = 1;
   private ScreenRecorder mRecorder;
   
   /**
    * Values compared with the result of the reflective getWifiApState call; 14 is also returned
    * when the reflection fails.
    */
   public static final int WIFI_AP_STATE_DISABLING = 10;  
   public static final int WIFI_AP_STATE_DISABLED = 11;  
   public static final int WIFI_AP_STATE_ENABLING = 12;  
   public static final int WIFI_AP_STATE_ENABLED = 13;  
   public static final int WIFI_AP_STATE_FAILED = 14;  
   /**
    * Touch point and screen size handed from StartSendPoint to the PointClient thread through
    * these shared fields.
    */
   public int g_screenx;
   public int g_screeny;
   public int g_startx;
   public int g_starty;
   public SurfaceView mSurfaceView;
   /**
    * Held from onCreate to onDestroy.
    */
   WifiManager.MulticastLock lock;
   
   static {
       System.loadLibrary("ffmpeg");
       System.loadLibrary("iMVR");
   }
  
   /**
    * InitDecoder and UninitDecoder bracket each run of the reader loop. DecoderNal is used only
    * for snapshots, where it decodes SPS, PPS and a frame into the RGB_565 pixel buffer.
    */
   private native int InitDecoder();
   private native int UninitDecoder();
   private native int DecoderNal(byte[] in,int insize,byte[] out);
   private native int SleepMS(int us);


   public static final int FLAG_HOMEKEY_DISPATCHED = 0x80000000;
   
   private static final String MIME_TYPE = "video/avc";	 
	
   private static final int VIDEO_WIDTH = 1280;
   private static final int VIDEO_HEIGHT = 720;
   
   private static final int HEAD_OFFSET = 512;
   private static final int TIME_INTERNAL = 30; 
   /**
    * Hardware decoder that renders straight to mSurfaceView. OpenDecoder creates it, and
    * CloseDecoder releases it and sets it back to null.
    */
   private MediaCodec mCodec;


      
   private String h264Path = "/mnt/sdcard/720pq.h264";
   private File h264File = new File(h264Path);
   
   
   
   private InputStream is = null;
   private FileInputStream fs = null;
   /**
    * Count of frames queued to the decoder, used only to build presentation timestamps in onFrame.
    */
   int mCount = 0;
   public int videowidth = 1280;
   public int videoheight = 720;
   String g_ip;

   /**
    * Rolling window of the last four stream bytes, shifted in by MergeBuffer. It equals 1 exactly
    * when the last bytes were 00 00 00 01. It starts at a value that cannot match, and the reader
    * sets it to -1 after each match so the same start code is not seen twice.
    */
   int mTrans = 0xf0f0f0f;
   /**
    * Chooses the reader's mode: true for the live port and request, false for file download and
    * paced playback.
    */
   boolean islive = false;
   boolean bRecord = false;
   /**
    * Condition of both reader loops. The UI thread sets it false to make the reader leave after
    * its current blocking read.
    */
   volatile boolean streaming = true;
   /**
    * True while the control buttons are shown and the surface is inset; false in full-screen mode.
    * ToggleFullScreen and NowScale flip it.
    */
   boolean isScale = true;
   /**
    * Set to 1 when the reader thread starts and back to 0 when it finishes, including early exits
    * on a failed connect. Exit paths poll it after clearing streaming.
    */
   volatile int stopvideo = 0;
   /**
    * Set by the reader when a socket read throws IOException; ReConnectTCPClient then searches
    * again and restarts the stream.
    */
   boolean g_needreconnect = false;
   boolean opencodec = false;
   
 
   /**
    * Sets up the window and layout, registers the broadcast receiver, checks the hotspot, searches
    * for the device and then starts playback or live streaming. After that it wires every button.
    * The order matters, because the device search and ReadConfig must finish before the branch on
    * currentworkmode.
    */
   @Override
   @SuppressLint("NewApi")
   public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      	getWindow().setFlags(FLAG_HOMEKEY_DISPATCHED, FLAG_HOMEKEY_DISPATCHED);
      	// requestWindowFeature has to come before setContentView, which is why all window flags
      	// are set before the layout is chosen.
      	requestWindowFeature(Window. FEATURE_NO_TITLE);
      	getWindow().setFlags(WindowManager.LayoutParams. FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams. FLAG_KEEP_SCREEN_ON);
      	getWindow().setFlags(WindowManager.LayoutParams. FLAG_FULLSCREEN, WindowManager.LayoutParams. FLAG_FULLSCREEN); 
      	DisplayMetrics metric = new DisplayMetrics();    	 
      	getWindowManager().getDefaultDisplay().getMetrics(metric);
      	screen_width = metric.widthPixels;
      	screen_height = metric.heightPixels;
      
      	Log.e("iMVR","width:"+screen_width+"height:"+screen_height);
      	// Screens narrower than 1080 pixels get the compact layout. For example, a 1024-pixel-wide
      	// display loads login1024 and a 1920-pixel one loads login.
      	if(screen_width < 1080)
      	{
      	    setContentView(R.layout.login1024);
      	}
      	else
      	{
      	    setContentView(R.layout.login);
      	}
        mSurfaceView = findViewById(R.id.surfaceView1);
        mSurfaceView.setFocusable(true);  
        mSurfaceView.setFocusableInTouchMode(true);
        mSurfaceView.setVisibility(View.VISIBLE);
        
        g_ip = "192.168.1.1"; 
    	IntentFilter intentFilter = new IntentFilter();  
		intentFilter.addAction("com.example.action.broadcast"); 
		serviceReceiver = new ServiceBroadcastReceiver();  
		// From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts from
		// other apps cannot reach it. Older versions use the plain overload.
		if (android.os.Build.VERSION.SDK_INT >= 33) {
			this.registerReceiver(serviceReceiver,intentFilter,Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(serviceReceiver,intentFilter);
		}
		
		int currentapiVersion=android.os.Build.VERSION.SDK_INT;
		Log.e("iMVR","Version:"+currentapiVersion);
		// The projection manager exists only above API 20. The sync button refuses to run below
		// LOLLIPOP, so it never reaches the null manager on older systems.
		if (currentapiVersion > 20) {
            startsync = false;
            mMediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
		}
        mswitchbtn = findViewById(R.id.switchbtn);
        mplaybackbtn = findViewById(R.id.playbackbtn);
        mtimesyncbtn = findViewById(R.id.timesyncbtn);
        mcapturebtn = findViewById(R.id.capturebtn);
        mreturnbtn = findViewById(R.id.returnbtn);
        mconfigbtn = findViewById(R.id.configbtn);
        msyncbtn = findViewById(R.id.syncbtn);
        msavebtn = findViewById(R.id.savebtn);
        mwifibtn = findViewById(R.id.wifibtn);
        msearchbtn = findViewById(R.id.searchbtn);
        
        mSeekBarL = findViewById(R.id.progressbarL);
        mSeekBarS = findViewById(R.id.progressbarS);
        mSeekBarD = findViewById(R.id.progressbarD);
        light = findViewById(R.id.light);
        Contrast = findViewById(R.id.contrast);
        Saturation = findViewById(R.id.saturation);
        versioninfo = findViewById(R.id.versioninfo);
        light.setVisibility(View.INVISIBLE);
        Contrast.setVisibility(View.INVISIBLE);
        Saturation.setVisibility(View.INVISIBLE);
        mSeekBarL.setVisibility(View.INVISIBLE);
        mSeekBarS.setVisibility(View.INVISIBLE);
        mSeekBarD.setVisibility(View.INVISIBLE);
        mSeekBarL.setProgress(50);
        mSeekBarS.setProgress(50);
        mSeekBarD.setProgress(50);
        
        this.wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
            		      		
        // The connection info is read only to log the SSID and the phone's address.
        this.wifiInfo = this.wifiManager.getConnectionInfo();
    	Log.e("iMVR","wifiInfo"+this.wifiInfo.toString());  
    	Log.e("iMVR","SSID"+this.wifiInfo.getSSID()); 
    	int ipAddress = this.wifiInfo.getIpAddress();  
    	String ip = intToIp(ipAddress);  
    	Log.e("iMVR","ip"+ip); 
    	     
    	lock = this.wifiManager.createMulticastLock("multicast.test");
		
		lock.acquire(); 
				
		// A device search happens only when the phone itself is acting as a hotspot. Otherwise
		// hascarssid stays false and the device buttons only show a toast.
		if(isApEnabled(getApplicationContext())){
 		    Log.e("iMVR","wifi open");
		    hascarssid = true;
 		}
		else 
		{ 			
		    Log.e("iMVR","wifi close");
		}               
		
        vgaTextView = findViewById(R.id.VGA_OutputView);
        RadioGroupVGA = findViewById(R.id.myRadioGroupVGA); 
        VideoTextView = findViewById(R.id.Video_OutputView);
        RadioGroupVideo = findViewById(R.id.myRadioGroupVideo);
        MirrorTextView = findViewById(R.id.Video_MirrorView);
        RadioGroupMirror = findViewById(R.id.myRadioGroupreMirror);
        ReverseLineTextView = findViewById(R.id.Video_ReverseLineView);        
        RadioGroupReverseLine = findViewById(R.id.myRadioGroupreReverseLine);
        myjpgpictureView = findViewById(R.id.myjpgpicture);
        mypictureView = findViewById(R.id.mypicture);
        TcpSender.Load();
    	Log.e("iMVR", "mobile ip:"+TcpSender.getLocalIpAddress());
    	playstatus = 0;
    	chn = 0;
    	ReadConfig();    	
           
        msearchbtn.setVisibility(View.INVISIBLE);
        // Snapshot directory under external storage. It is created only when storage is mounted,
        // because getSDPath returns null otherwise.
        String tmppath =  getSDPath() + "/" + "1000"; 
        File destDir2 = new File(tmppath); 
        if (getSDPath() != null && !destDir2.exists()) { 
           destDir2.mkdirs(); 
        }         
		if (hascarssid) {
			// SearchDevice fills a 16-byte buffer. String.trim then strips the trailing NUL
			// padding, since it removes every character up to U+0020.
			byte[] devip = new byte[16];
			byte[] devname = new byte[16];
			int ret = TcpSender.SearchDevice(devip);
			Log.e("iMVR", "=======ret:" + ret);
			if (ret == 1) {
				TcpSender.getdevip(devip);
				TcpSender.getdevname(devname);
				try {
					g_ip = new String(devip, "GB2312");
					g_ip = g_ip.trim();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				TcpSender.setip(g_ip);
				currentip = g_ip;
				SaveConfig();
				Log.e("iMVR", "g_ipxxxxxxxx:" + g_ip);
			}
			else
			{
				hascarssid = false;
			}
		}
		Log.e("iMVR", "====xxxxxxxxxxxxxxxxxxx=currentworkmode==xxxx=====:" +currentworkmode);
   	    if(hascarssid)
   	    {
		mypictureView.setVisibility(View.INVISIBLE);
	    mSurfaceView.setVisibility(View.VISIBLE);
		// A non-zero saved work mode means a file was chosen on another screen. The mode is reset
		// to 0 and saved so the next launch goes live. The saved position and file type are then
		// used for one file playback.
		if(currentworkmode != 0)
		{
		playpos = currentpos;
		filetype = currentfiletype;
		currentinterface = 0;
		currentworkmode = 0;
		SaveConfig();
        Log.e("iMVR", "====xxxxxxxxxxxxxxxxxxx=playpos==xxxx=====:" +playpos);
		if(filetype == 0)
		{
		videowidth = 1280;
		videoheight = 720;	
		}
		else 
		{
	    videowidth = 1920;
		videoheight = 1080;	
		}
        Log.e("iMVR", "currentfiletype:" +filetype);
		islink = true;
	    islive = false;
	    new Thread(new ThreadShow()).start(); 
	    playstatus = 2;
		}
		else
		{
    	// Live path: the background service is started and interface 1 is saved before StartTCP
    	// queries the stream on a worker thread.
    	startService(new Intent(FacedetectActivity.this, BackgroundService.class));
		currentinterface = 1;
		SaveConfig();
	    StartTCP();	
		}
   	    }
		// Tapping the placeholder image reveals the video surface, but only once a link exists.
		mypictureView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			    if(islink)
			    {
				mypictureView.setVisibility(View.INVISIBLE);
			    mSurfaceView.setVisibility(View.VISIBLE);
			    }
			}
       });
		myjpgpictureView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("iMVR","aas");
			}
      });
		
		// The three seek bars are reset to 50 elsewhere; here their user changes are only logged.
		mSeekBarL.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){ 
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { 
					if(fromUser){  
						int brightnesscoff =  seekBar.getProgress();   
						Log.e("iMVR","LonProgressChangedcoff:"+brightnesscoff+"fromUser:"+fromUser);
					}  
			}    
			@Override
			public void onStartTrackingTouch(SeekBar arg0) { 
			} 
			@Override  
			public void onStopTrackingTouch(SeekBar arg0) { 
			}  
		});         
		
		mSeekBarD.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){ 
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { 
					if(fromUser){  
						int saturationcoff =  seekBar.getProgress();   
						Log.e("iMVR","DonProgressChangedcoff:"+saturationcoff+"fromUser:"+fromUser);
					}  
			}    
			@Override
			public void onStartTrackingTouch(SeekBar arg0) { 
			} 
			@Override  
			public void onStopTrackingTouch(SeekBar arg0) { 
			}  
		});  
		
		mSeekBarS.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){ 
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { 
					if(fromUser){  
						  int contrastcoff =  seekBar.getProgress();   
						  Log.e("iMVR","SonProgressChangedcoff:"+contrastcoff+"fromUser:"+fromUser);
					}  
			}    
			@Override
			public void onStartTrackingTouch(SeekBar arg0) { 
			} 
			@Override  
			public void onStopTrackingTouch(SeekBar arg0) { 
			}  
		});  
		
		
		// Teardown order before leaving for the Wi-Fi setup screen. The receiver and reconnect
		// loop stop first, then the recorder, then TcpSender.ExitNetBuf. Streaming is then cleared
		// and stopvideo polled up to 80 times, so CloseDecoder does not release mCodec while the
		// reader is still queuing into it.
		mwifibtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(hascarssid)
				{
					Log.e("iMVR","0");
					ReleaseBroadCast();
				    if (mRecorder != null) {
		                mRecorder.quit();
		                mRecorder = null;
		            }
					TcpSender.ExitNetBuf();
				    Log.e("iMVR","stopvideo:"+stopvideo);
					if(stopvideo == 1)
					{
					    streaming = false;
						for(int mm = 0 ; mm < 80 && stopvideo != 0; mm++)
						{
						    TcpSender.SleepMS(100000);
						}
					}
				    Log.e("iMVR","2");
					try {
						CloseDecoder();
					} catch (IOException e) {
						e.printStackTrace();
					}
					Log.e("iMVR","3");
					Intent intent = new Intent(); 
				    intent.setClass(FacedetectActivity.this,WifiConfig.class);
				    startActivity(intent);
				    finish();
				}
			}
       });
		// Repeats the device search and saves the found address. The button is hidden at startup.
		msearchbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				byte[] devip = new byte[16];
				byte[] devname = new byte[16];
				int ret = TcpSender.SearchDevice(devip);
				if(ret == 1)
				{
				    TcpSender.getdevip(devip);
				    TcpSender.getdevname(devname);
					try {
						g_ip = new String(devip,"GB2312");
						g_ip = g_ip.trim();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					TcpSender.setip(g_ip);
					currentip = g_ip;
					SaveConfig();	
				}
			}
      });
		 
		msavebtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					TcpSender.SetVGA(currentVGA,currentVideo,currentMirror,currentReverseLine);
				}
	      });
		
		mconfigbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!hascarssid)
				{
					Toast toast=Toast.makeText(getApplicationContext(), "请连接设备wifi", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				else
				{
					if(!adjusted)
					{
						byte[] version = new byte[16];	
					    // A return of 0 means the version bytes were filled and can be shown.
					    int ret = TcpSender.getDevInfo(version);
					    if(ret == 0)
					    {
					    	versioninfo.setText("版本:"+new String(version));
					    }
					    currentVGA = TcpSender.GetVGA();
						if(currentVGA < 0)
						{			
							RadioGroupVGA.setVisibility(View.INVISIBLE);
							vgaTextView.setVisibility(View.INVISIBLE);
							RadioGroupVideo.setVisibility(View.INVISIBLE);
							VideoTextView.setVisibility(View.INVISIBLE);
							MirrorTextView.setVisibility(View.INVISIBLE);
							RadioGroupMirror.setVisibility(View.INVISIBLE);
							ReverseLineTextView.setVisibility(View.INVISIBLE);
							RadioGroupReverseLine.setVisibility(View.INVISIBLE);
							msavebtn.setVisibility(View.INVISIBLE);

						}
					    currentVideo = TcpSender.GetVGAVideo();
					    // A VGA value of 100 keeps the radios unchecked and hides the settings
					    // controls below. Values 0 to 3 select the matching resolution radio, and
					    // the video, mirror and reverse-line values of 0 or 1 select their radios.
					    if(currentVGA != 100)
					    {
						if(currentVGA == 0)
							RadioGroupVGA.check(R.id.vgadisable);
						else if(currentVGA == 1)
						    RadioGroupVGA.check(R.id.vga720480);
						else if(currentVGA == 2)
							RadioGroupVGA.check(R.id.vga800600);
						else if(currentVGA == 3)
							RadioGroupVGA.check(R.id.vga1280480);
						
						if(currentVideo == 0)
							RadioGroupVideo.check(R.id.pal);
						else if(currentVideo == 1)
							RadioGroupVideo.check(R.id.ntsc);
						
						currentMirror = TcpSender.GetVGAMirror();
						currentReverseLine = TcpSender.GetVGAReverseLine();
						if(currentMirror == 0)
							RadioGroupMirror.check(R.id.mirrordisable);
						else if(currentMirror == 1)
						    RadioGroupMirror.check(R.id.mirrorenable);
						
						if(currentReverseLine == 0)
							RadioGroupReverseLine.check(R.id.linehide);
						else if(currentReverseLine == 1)
						    RadioGroupReverseLine.check(R.id.lineshow);
					    }  
						versioninfo.setVisibility(View.VISIBLE); 
						if(currentVGA == 100)
						{
							RadioGroupVGA.setVisibility(View.INVISIBLE);
							vgaTextView.setVisibility(View.INVISIBLE);
							RadioGroupVideo.setVisibility(View.INVISIBLE);
							VideoTextView.setVisibility(View.INVISIBLE);
							MirrorTextView.setVisibility(View.INVISIBLE);
							RadioGroupMirror.setVisibility(View.INVISIBLE);
							ReverseLineTextView.setVisibility(View.INVISIBLE);
							RadioGroupReverseLine.setVisibility(View.INVISIBLE);
							msavebtn.setVisibility(View.INVISIBLE);
						}
						else
						{
							RadioGroupVGA.setVisibility(View.VISIBLE);
							vgaTextView.setVisibility(View.VISIBLE);
							RadioGroupVideo.setVisibility(View.VISIBLE);
							VideoTextView.setVisibility(View.VISIBLE);
							MirrorTextView.setVisibility(View.VISIBLE);
							RadioGroupMirror.setVisibility(View.VISIBLE);
							ReverseLineTextView.setVisibility(View.VISIBLE);
							RadioGroupReverseLine.setVisibility(View.VISIBLE);
							msavebtn.setVisibility(View.VISIBLE);
						}
					}
					else
					{	
						// Second tap: every settings control is hidden again before adjusted flips
						// back.
						versioninfo.setVisibility(View.INVISIBLE); 
						RadioGroupVGA.setVisibility(View.INVISIBLE);
						vgaTextView.setVisibility(View.INVISIBLE);
						RadioGroupVideo.setVisibility(View.INVISIBLE);
						VideoTextView.setVisibility(View.INVISIBLE);
						MirrorTextView.setVisibility(View.INVISIBLE);
						RadioGroupMirror.setVisibility(View.INVISIBLE);
						ReverseLineTextView.setVisibility(View.INVISIBLE);
						RadioGroupReverseLine.setVisibility(View.INVISIBLE);
						msavebtn.setVisibility(View.INVISIBLE);
					}
					adjusted = !adjusted;
				}
			}
       });
		
		msyncbtn.setOnClickListener(new OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				if(!hascarssid)
				{
					Toast toast=Toast.makeText(getApplicationContext(), "请连接设备wifi", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				else
				{
					int currentapiVersion=android.os.Build.VERSION.SDK_INT;
					Log.e("iMVR","Version:"+currentapiVersion);
					// Mirroring needs MediaProjection, which starts at LOLLIPOP.
					if(currentapiVersion < android.os.Build.VERSION_CODES.LOLLIPOP)
					{
						Toast toast=Toast.makeText(getApplicationContext(), "系统版本太低", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
					else
					{

						// Stopping only quits the recorder. Starting first needs ConnectScreen to
						// return a positive value and then asks for the capture permission;
						// onActivityResult handles the reply.
						if(startsync)
						{
							Log.e("iMVR","exit sync");
						    if (mRecorder != null) {				    	
				                mRecorder.quit();
				                mRecorder = null;
				            }
						}
						else
						{
							int ret = TcpSender.ConnectScreen();
							if(ret > 0){
 							Log.e("iMVR","xxxx start sync");
					    	Intent captureIntent = mMediaProjectionManager.createScreenCaptureIntent();
					        startActivityForResult(captureIntent, REQUEST_CODE);
							}
							else
							{
								// Returning here skips the toggle, so a failed ConnectScreen
								// leaves startsync false.
								return;
							}
						}
						startsync = !startsync;
					}
                
				}
			}
      });
		
		mswitchbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!hascarssid)
				{
					Toast toast=Toast.makeText(getApplicationContext(), "请连接设备wifi", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				else
				{
				    mSeekBarL.setProgress(50);
				    mSeekBarS.setProgress(50);
				    mSeekBarD.setProgress(50);
				    // During file playback (playstatus 2) the switch stops the stream and closes
				    // the decoder. During live view (playstatus 1) it only alternates the channel.
				    // Either branch needs the reader to be running.
				    if(stopvideo == 1 && playstatus == 2)
					{	
				    TcpSender.ExitNetBuf();
				    if(stopvideo == 1)
					{
					    streaming = false;
						for(int mm = 0 ; mm < 30 && stopvideo != 0; mm++)
						{
						    TcpSender.SleepMS(100000);
						}
					}
					try {
						CloseDecoder();
					} catch (IOException e) {
						e.printStackTrace();
					}
					}
				    if(stopvideo == 1 && playstatus == 1)
				    {
						isswitch = !isswitch;
						if(isswitch)
					    chn = 1;
						else
					    chn = 0;
						Log.e("iMVR","chn:"+chn);
					    TcpSender.SwitchChn(chn);
					    
				    }
				 }
		    }	
		});

        mplaybackbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!hascarssid)
				{
					Toast toast=Toast.makeText(getApplicationContext(), "请连接设备wifi", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				else
				{
				// Same stop sequence as the Wi-Fi button, but it waits at most 30 polls before
				// closing the decoder and opening the playback screen.
				ReleaseBroadCast(); 
                if (mRecorder != null) {
                    mRecorder.quit();
                    mRecorder = null;
                }
				TcpSender.ExitNetBuf();
				if(stopvideo == 1)
				{
				    streaming = false;
					for(int mm = 0 ; mm < 30 && stopvideo != 0; mm++)
					{
					    TcpSender.SleepMS(100000);
					}
				}
				try {
					CloseDecoder();
				} catch (IOException e) {
					e.printStackTrace();
				}
				Intent intent = new Intent(); 
			    intent.setClass(FacedetectActivity.this,Play.class);
			    startActivity(intent);
		        finish();
				}
			}
       });
		
		mtimesyncbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {	
				if(!hascarssid)
				{
					Toast toast=Toast.makeText(getApplicationContext(), "请连接设备wifi", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				else
				{
				int retval =  TcpSender.TimeSync();
				// TimeSync returns 0 on success; any other value shows the failure toast.
				if(retval == 0)
				{
					Toast toast=Toast.makeText(getApplicationContext(), "同步时间成功", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				else
				{
					Toast toast=Toast.makeText(getApplicationContext(), "同步时间失败", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				}
			}
       });
	 
		mcapturebtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {	
				Log.e("iMVR","capture");
			    // Only raises the flag; the reader thread saves the next frame whose header byte
			    // matches.
			    MYCAP = 1;
			}
       });
		
		mreturnbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {	
				Log.e("iMVR","isScale:"+isScale);
				// In full-screen mode the return button only restores the inset layout. When a
				// file is playing it stops and returns to the playback screen. Otherwise it asks
				// before exiting.
				if(!isScale)
				{
				ToggleFullScreen();
				}
				else
				{
					if(playstatus == 2 && stopvideo == 1)
					{
						currentinterface = 0;
						SaveConfig();
					    ReleaseBroadCast();
						TcpSender.ExitNetBuf();	
						if(stopvideo == 1)
						{
						    streaming = false;
							for(int mm = 0 ; mm < 30 && stopvideo != 0; mm++)
							{
							    TcpSender.SleepMS(100000);
							}
						}
						try {
							CloseDecoder();
						} catch (IOException e) {
							e.printStackTrace();
						}
						Intent intent = new Intent(); 
					    intent.setClass(FacedetectActivity.this,Play.class);
					    startActivity(intent);
				        finish();
					}
					else
					{
			        ShowHintDialog();
					}
				}
			}
		});
		
       // Each radio group only records its selection in the matching current* field; nothing
       // reaches the device until the save button is pressed.
       RadioGroupMirror.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
    	   @Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(R.id.mirrordisable==checkedId)
					currentMirror = 0;
				if(R.id.mirrorenable==checkedId)
					currentMirror = 1;
			}

		});

       RadioGroupReverseLine.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
    	   @Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(R.id.linehide==checkedId)
					currentReverseLine = 0;
				if(R.id.lineshow==checkedId)
					currentReverseLine = 1;
			}

		});
              
       RadioGroupVGA.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
    	   @Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(R.id.vgadisable==checkedId)
					currentVGA = 0;
				if(R.id.vga720480==checkedId)
					currentVGA = 1;
				if(R.id.vga800600==checkedId)
					currentVGA = 2;
				if(R.id.vga1280480==checkedId)
					currentVGA = 3;
			}

		});
       RadioGroupVideo.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
    	   @Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(R.id.pal==checkedId)
					currentVideo = 0;
				if(R.id.ntsc==checkedId)
					currentVideo = 1;
		}
	  });
   }
   
   
    /**
     * A press in full-screen live view sends the raw touch point with the screen size to the
     * device. Releasing in inset mode switches to full screen. Every event is consumed by
     * returning true.
     */
    @Override
	public boolean onTouchEvent(MotionEvent event) {
    	switch (event.getAction()) 
        {
            case MotionEvent.ACTION_DOWN:
            	if(islive && !isScale)
            	{ 			
                  Log.e("iMVR", "ACTION_DOWN x:" + event.getRawX()+"y:" + event.getRawY());
                  int   startx=(int)event.getRawX();
                  int   starty=(int)event.getRawY();
                  StartSendPoint(startx,starty,screen_width,screen_height);
            	}               
            break;
            case MotionEvent.ACTION_UP:
               Log.e("iMVR", "ACTION_UP");
               if(isScale)
				ToggleFullScreen();			
            break;
        } 
    	return true;
	}
    
    
    /**
     * The point goes into shared fields that the new thread reads, so the network call stays off
     * the UI thread. A later touch can overwrite the fields before an earlier thread reads them.
     */
    public void StartSendPoint(int startx,int starty,int screenx,int screeny) {
    	g_startx=startx;
        g_starty=starty;
        g_screenx=screenx;
        g_screeny=screeny;
        Log.e("iMVR", "g_startx:" + g_startx+"g_starty:" + g_starty+"g_screenx:" + g_screenx+"g_screeny:" + g_screeny);
        PointClient m_pointclient = new PointClient();
        Thread pointThread = new Thread(m_pointclient);
        pointThread.start();
    }

class PointClient implements Runnable{
	@Override
	public void run() {
     TcpSender.SendScreenPoint(g_startx,g_starty,g_screenx,g_screeny);
	}
}

    public void StartTCP() {
        TCPClient m_tcpclient = new TCPClient();
        Thread tcpThread = new Thread(m_tcpclient);
        tcpThread.start();
    }
    
    /**
     * Asks the device for the stream size. A width below 100 is taken to mean no link. Otherwise
     * it hides the placeholder, starts the reconnect watcher and launches the live reader.
     */
    class TCPClient implements Runnable{
		@Override
		public void run() {
		    videowidth = TcpSender.GetVideoWidth();
		    videoheight = TcpSender.GetVideoHeight();
    	    if(videowidth < 100)
    		    {
    		    	islink = false;
    		    }
    	    else
    	    {
    		    islink = true;
    		    runOnUiThread(new Runnable() {
    		    	@Override
    		    	public void run() {
    		    		mypictureView.setVisibility(View.INVISIBLE);
    		    	}
    		    });
    		    ReConnectTCP();
    		    islive = true;
    		    new Thread(new ThreadShow()).start(); 	
    		    playstatus = 1;
    	    }
		}
    }
    
    public void ReConnectTCP() {
        ReConnectTCPClient m_reconnecttcpclient = new ReConnectTCPClient();
        Thread reconnecttcpThread = new Thread(m_reconnecttcpclient);
        reconnecttcpThread.start();
    }
    
    
    /**
     * Polls every 500 ms while readyreconnect is set. When the reader has flagged a lost socket,
     * it waits 1 s, searches for the device again, waits 2 s and re-reads the size. It restarts
     * the reader only for a width of at least 100, and otherwise keeps retrying on later passes.
     */
    class ReConnectTCPClient implements Runnable{
		@Override
		public void run() {
			while(readyreconnect)
			{
				if(g_needreconnect)
				{
					hascarssid = false;
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				    Log.e("iMVR","=======vview.needreconnect 1==========");
					byte[] devip = new byte[16];
					byte[] devname = new byte[16];
					int ret = TcpSender.SearchDevice(devip);
					Log.e("iMVR","=======ret:"+ret);
					if(ret == 1)
					{
					    TcpSender.getdevip(devip);
					    TcpSender.getdevname(devname);
					    try {
							g_ip = new String(devip,"GB2312");
							g_ip = g_ip.trim();
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						TcpSender.setip(g_ip);
						currentip = g_ip;
						SaveConfig();	
						Log.e("iMVR", "g_ipxxxxxxxx:" + g_ip);
						hascarssid = true;
					}
					else
					{
						hascarssid = false;
					}
					if(hascarssid)
					{
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						videowidth = TcpSender.GetVideoWidth();
						Log.e("iMVR", "videowidth:" + videowidth);
						videoheight = TcpSender.GetVideoHeight();
						Log.e("iMVR", "videoheight:" + videoheight);
						if(videowidth < 100)
						{
							islink = false;
						}
						else
						{
							g_needreconnect = false;
							islink = true;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mypictureView.setVisibility(View.INVISIBLE);
									mSurfaceView.setVisibility(View.VISIBLE);
								}
							});
							new Thread(new ThreadShow()).start(); 	
							playstatus = 1;
						}
					}
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
    }
    
    /**
     * Handles the capture-permission reply. A null projection resets startsync. Otherwise a
     * 1280x720 recorder at 1500000 is started on a file named like record-1280x720-<millis>.h264,
     * and the task moves to the background so the mirrored screen is the rest of the phone.
     */
    @SuppressLint("NewApi")
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        MediaProjection mediaProjection = mMediaProjectionManager.getMediaProjection(resultCode,data);

        if (mediaProjection == null) {
            Log.e("@@", "=======media projection is null==========");
            startsync = false;
            return;
        }
        File file = new File(Environment.getExternalStorageDirectory(),
                "record-" + VIDEO_WIDTH + "x" + VIDEO_HEIGHT + "-" + System.currentTimeMillis() + ".h264");
        mRecorder = new ScreenRecorder(VIDEO_WIDTH, VIDEO_HEIGHT, 1500000, 1, mediaProjection, file.getAbsolutePath());
        mRecorder.start();
        moveTaskToBack(true);
    }
    
	/**
	 * Calls the hidden getWifiApState method through reflection. Any failure, such as the method
	 * being missing, is reported as WIFI_AP_STATE_FAILED, so isApEnabled then returns false.
	 */
	public int getWifiApState(Context mContext) {  
        WifiManager manager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);  
        int i;  
        try {  
            Method method = manager.getClass().getMethod("getWifiApState");  
            i = (Integer) method.invoke(manager);  
            Log.e("iMVR","wifi state:  " + i);  
        } catch (Exception e) {  
            Log.e("iMVR", "Cannot get WiFi AP state" + e);  
            i= WIFI_AP_STATE_FAILED;  
        }  
        return i;  
} 
       
	/**
	 * Counts both enabling and enabled as on, so a hotspot that is still starting still allows the
	 * device search.
	 */
	public boolean isApEnabled(Context mContext) {  
	       int state =getWifiApState(mContext);  
           return WIFI_AP_STATE_ENABLING == state || WIFI_AP_STATE_ENABLED == state;  
	} 

    /**
     * Reads the kernel ARP table line by line, splits on runs of spaces and keeps the first column
     * of every line with at least four fields. A read failure is printed and whatever was
     * collected so far is returned.
     */
    private ArrayList<String> getConnectedHotIP() {
        ArrayList<String> connectedIP = new ArrayList<String>();
        try {
            BufferedReader br = new BufferedReader(new FileReader("/proc/net/arp"));
            String line;
            while ((line = br.readLine()) != null) {
                String[] splitted = line.split(" +");
                if ((splitted != null) && (splitted.length >= 4)) {
                    String ip = splitted[0];
                    connectedIP.add(ip);
                }
            }
            br.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return connectedIP;
    }

    public void printHotIp() {
        ArrayList<String> connectedIP = getConnectedHotIP();
        StringBuilder resultList = new StringBuilder();
        for (String ip : connectedIP) {
            resultList.append(ip);
            resultList.append("\n");
        }
        Log.e("iMVR","---->>heww resultList="+ resultList);
    }

    @Override
    protected void onDestroy() {
    	// Balances the single acquire in onCreate.
    	lock.release();
    	super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
   
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	// HOME is consumed without action. BACK saves interface 0, unregisters the receiver, opens
    	// the home screen and ends the process with System.exit, so the super call below is never
    	// reached for it.
    	if( event.getKeyCode() == KeyEvent.KEYCODE_HOME)
    	{
    		Log.e("iMVR","homexxxxxxxxxxxxxxxxxxxxxx");
    		return true;
    	}
    	else
    	if(keyCode == KeyEvent.KEYCODE_HOME )
    	{
    		Log.e("iMVR","homexxxxxxxxxxxxxxxxxxx");
    		return true;
    	}	 
    	else if(keyCode == KeyEvent.KEYCODE_BACK)
    	{
 		currentinterface = 0;
		SaveConfig();
    	ReleaseBroadCast();
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(home);
    	System.exit(0);
    	}
    	return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Same visibility flip as ToggleFullScreen, but it leaves the surface layout unchanged.
     */
    public void NowScale() {

    	isScale = !isScale;		
		if(isScale)
		{
	    	mswitchbtn.setVisibility(View.VISIBLE);
	    	mplaybackbtn.setVisibility(View.VISIBLE);
	    	mtimesyncbtn.setVisibility(View.VISIBLE);
	    	mcapturebtn.setVisibility(View.VISIBLE);
	    	mwifibtn.setVisibility(View.VISIBLE);
	    	mconfigbtn.setVisibility(View.VISIBLE);
	    	msyncbtn.setVisibility(View.VISIBLE);
	    	myjpgpictureView.setVisibility(View.VISIBLE);
		    mypictureView.setVisibility(View.INVISIBLE);
		}
	    else
	    {
    	    mswitchbtn.setVisibility(View.INVISIBLE);
    	    mplaybackbtn.setVisibility(View.INVISIBLE);
    	    mtimesyncbtn.setVisibility(View.INVISIBLE);
    	    mcapturebtn.setVisibility(View.INVISIBLE);
		    mypictureView.setVisibility(View.INVISIBLE);
    	    mwifibtn.setVisibility(View.INVISIBLE);
    	    mconfigbtn.setVisibility(View.INVISIBLE);
    	    msyncbtn.setVisibility(View.INVISIBLE);
    	    myjpgpictureView.setVisibility(View.INVISIBLE);
	    }
    }
    
    /**
     * Flips between inset mode and full screen. In inset mode the surface is screen_width - 300
     * wide with a 150-pixel left margin. For a 1920-pixel screen that gives 1620 pixels, with 150
     * free on each side for the buttons. Full screen uses MATCH_PARENT and hides every control.
     */
    public void ToggleFullScreen() {
          

    	isScale = !isScale;		
		if(isScale)
		{
			Log.e("iMVR","false");
	    	mswitchbtn.setVisibility(View.VISIBLE);
	    	mplaybackbtn.setVisibility(View.VISIBLE);
	    	mtimesyncbtn.setVisibility(View.VISIBLE);
	    	mcapturebtn.setVisibility(View.VISIBLE);
	    	mwifibtn.setVisibility(View.VISIBLE);
	    	mconfigbtn.setVisibility(View.VISIBLE);
	    	msyncbtn.setVisibility(View.VISIBLE);
	    	myjpgpictureView.setVisibility(View.VISIBLE);
		    mypictureView.setVisibility(View.INVISIBLE);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screen_width - 300, screen_height);  
			params.leftMargin = 150;   
			params.topMargin = 0; 
			mSurfaceView.setLayoutParams(params);
			
		}
	    else
	    {
	    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);  
			mSurfaceView.setLayoutParams(params);
    	    mswitchbtn.setVisibility(View.INVISIBLE);
			mplaybackbtn.setVisibility(View.INVISIBLE);
			mtimesyncbtn.setVisibility(View.INVISIBLE);
			mcapturebtn.setVisibility(View.INVISIBLE);	
	    	mypictureView.setVisibility(View.INVISIBLE);
			mwifibtn.setVisibility(View.INVISIBLE);
			mconfigbtn.setVisibility(View.INVISIBLE);
			msyncbtn.setVisibility(View.INVISIBLE);
			myjpgpictureView.setVisibility(View.INVISIBLE);
	    }
    }
    
    /**
     * Waits one second before starting the decoder and reader.
     */
    class ThreadShow implements Runnable {
		@Override
		public void run() {
			try {
				Thread.sleep(1000);
				startvideo();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
    
    /**
     * Runs on the ThreadShow worker. A failure in OpenDecoder is only printed, and the reader
     * thread is started anyway.
     */
    public void startvideo() { 
    	try {
			OpenDecoder();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	readFileThread = new Thread(readFile);
        readFileThread.start();
    }
   
    Runnable readFile = new Runnable() {
  
    	
    @Override
    public void run() {
    int i = 0;    
    Socket sock = null;
    InputStream is = null;
    OutputStream os = null;

    boolean bFirst = true;
    boolean bFindPPS = true;

    boolean gameover = false;

    int NalBufUsed = 0;
    int SockBufUsed = 0;
    int nalLen = 0;
    // Fixed lengths of the saved SPS and PPS copies, counted from the start code. Only these many
    // bytes are kept and replayed for snapshots.
    int spslen = 13;
    int ppslen = 8;
	byte sps[] = new byte[spslen];
	byte pps[] = new byte[ppslen];
    // Holds one NAL unit, its leading 00 00 00 01 included, while its bytes are gathered across
    // socket reads.
    byte[] NalBuf = new byte[600000];
    byte[] SockBuf = new byte[8192];

	// RGB_565 uses two bytes per pixel, so 1280x720 needs 1,843,200 bytes. The buffer and bitmap
	// are sized from the video size at the moment the thread starts.
	byte[] mPixel=new byte[videowidth*videoheight*2];
	ByteBuffer buffer=ByteBuffer.wrap(mPixel);
	Bitmap VideoBit=Bitmap.createBitmap(videowidth,videoheight, Config.RGB_565);  
	buffer.position(0);
	
	for(i=0;i<mPixel.length;i++)
		mPixel[i]=0;
		
	// File mode reads exact 4106-byte chunks. GetFileVideo turns each chunk into SockBuf and must
	// report 4096 bytes.
	byte[] FileBuf = new byte[4106]; 
	byte[]  TmpBuf = new byte[4106]; 
	byte[] DownCMD = new byte[100];
	
	Log.e("iMVR","stopvideo=1=  xxxxxxx =false");
	int bytesRead = 0;
	// Marks the reader as running before connecting. Each early return below resets it, so waiters
	// never poll forever on a failed connect.
	stopvideo = 1;
	
    try {  
     // File mode: DownFileCMD builds the request for playpos into DownCMD, and its first 44 bytes
     // are sent on port 40002. Both modes set a 15-second read timeout, and a blocking read that
     // times out then ends up in the IOException branch.
     if(islive == false){   
       String filename = "/sd/123.h264";
       byte[] filenameBytes  = filename.getBytes("UTF-8");
	   
	   TcpSender.DownFileCMD(playpos,filenameBytes,DownCMD);
       Log.e("iMVR","DownCMD3");   
       
      try {
    	sock = new Socket();
        SocketAddress socketAddress = new InetSocketAddress(g_ip,40002);  
        sock.setSoTimeout(15000); 
		sock.connect(socketAddress); 
      } catch (IOException e) {
		stopvideo = 0;
		Log.e("iMVR","InetSocketAddress");  
	    return; 
	  }
		
	  is = sock.getInputStream();  
      os = sock.getOutputStream();
      os.write(DownCMD, 0, 44); 
    }
    else
    {
       Log.e("iMVR","islive==true");	
       try {
    	sock = new Socket();
        SocketAddress socketAddress = new InetSocketAddress(g_ip,40003);  
        sock.setSoTimeout(15000); 
		sock.connect(socketAddress); 
      } catch (IOException e) {
		stopvideo = 0;
		Log.e("iMVR","InetSocketAddress");  
	    return; 
	  }
		
	  is = sock.getInputStream();  
      os = sock.getOutputStream();
       
      // Fixed 12-byte request sent right after the live connection opens.
      SockBuf[0] = 0x5F;
      SockBuf[1] = 0x6F;
      SockBuf[2] = 0x0;
      SockBuf[3] = 0x3;
      SockBuf[4] = 0x0;
      SockBuf[5] = 0x0;
      SockBuf[6] = 0x56;
      SockBuf[7] = 0x49;
      SockBuf[8] = 0x44;
      SockBuf[9] = 0x45;
      SockBuf[10] = 0x4F;
      SockBuf[11] = 0x0;
      os.write(SockBuf, 0, 12); 
    }
    }
    catch (IOException ex)
    {
      Log.e("iMVR","---------write-----");
    }     
  
 	// Prepares the native decoder, which is used only for snapshots; UninitDecoder releases it
 	// after the loop.
 	InitDecoder();
 	streaming = true;
	boolean sockerr = false;
	while(streaming)
	 {		
     try {
	  if(islive == false)
	  {
	  sockerr = false;
	  int TmpSize = 0;
	  int TmpNum = 4106;
	  // Gathers exactly 4106 bytes even when reads arrive short. For example, reads of 3000 and
	  // then 1106 give TmpSize 3000 and then 4106. A read of 0 or less ends playback as finished.
	  while(streaming)
		{
			bytesRead = is.read(FileBuf, 0, TmpNum-TmpSize);
		    if(bytesRead <= 0)
		    {
		    	sockerr = true;	
		    	gameover = true;  
		        break;
		    }
		    System.arraycopy(FileBuf,0,TmpBuf,TmpSize,bytesRead); 
		    TmpSize += bytesRead;
		    if(TmpSize == TmpNum)
		    {
		    	break;
		    }
		}
		if(sockerr)
		{    
		   break;
		}
		bytesRead = TcpSender.GetFileVideo(TmpBuf, SockBuf); 
	    // Any result other than 4096 ends the file playback and sets gameover, so the playback
	    // screen opens after cleanup.
	    if(bytesRead == 1 || bytesRead != 4096)
		{
		   Log.e("iMVR","bytesRead==1");	
		   gameover = true;  
		   break;
		}
	  }
	  else
	  {
        // Live mode takes whatever a single read returns, up to 8192 bytes, and splits it
        // directly.
        bytesRead = is.read(SockBuf, 0, SockBuf.length);
	    
        if(bytesRead <= 0)
	    {
		  Log.e("iMVR","<0  ---bytesRead:"+bytesRead);
		  break;
		}
	  }
		SockBufUsed = 0;     		
    } catch (UnknownHostException e) {
			e.printStackTrace();
		      if(islive==false)
		gameover = true;
		Log.e("iMVR","1");
        break;
	} catch (IOException e) {
        Log.e("iMVR","2");
            g_needreconnect = true;
		break;
  	} catch (Exception e) {
   		Log.e("iMVR","3");
	    if(islive == false)
		gameover = true;
		break;
	} 
 
    // Feeds the block through MergeBuffer until it is used up. Each found start code means NalBuf
    // now holds the previous NAL followed by the 4 bytes of the new code, so NalBufUsed - 4 is the
    // length of the previous NAL including its own start code.
    while (bytesRead - SockBufUsed > 0) { 
		nalLen = MergeBuffer(NalBuf, NalBufUsed, SockBuf, SockBufUsed, bytesRead - SockBufUsed);		
        NalBufUsed += nalLen;
        SockBufUsed += nalLen;
		// Runs at most once per start code because mTrans is set to -1 at once. The break is a way
		// to skip to the next MergeBuffer call without the reset below.
		while (mTrans == 1) {	
			mTrans = -1;  
			
			// The first start code only opens the first NAL, since there is nothing before it to
			// decode.
			if (bFirst == true) {
				bFirst = false;
			} else {
				if (bFindPPS == true) {
					// Until the first SPS (type 7 in the low five bits of the header byte)
					// arrives, every other NAL is dropped. The buffer is reset to just a start
					// code, so decoding starts from a complete parameter set.
					if ((NalBuf[4] & 0x1f) != 7) { 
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
		         
		         onFrame(NalBuf, 0, NalBufUsed - 4);
		        
		         // Header bytes 0x67 and 0x68 are SPS and PPS with nal_ref_idc 3. Their leading
		         // bytes are kept so a snapshot can prime the native decoder.
		         if(NalBuf[4] == 103)
		         {
		            System.arraycopy(NalBuf,0,sps,0,spslen);	
		         }
		         if(NalBuf[4] == 104)
		         {
		            System.arraycopy(NalBuf,0,pps,0,ppslen); 	
		         }
		         if(MYCAP == 1)
		         {
		        // A snapshot is taken only on header byte 0x65, an IDR slice with nal_ref_idc 3.
		        // The decoder needs SPS, then PPS, then the frame, in that order, to produce a
		        // picture in mPixel.
		        if(NalBuf[4] == 101)
		        {
	                MYCAP = 0;
					DecoderNal(sps,spslen,mPixel);
	                DecoderNal(pps,ppslen,mPixel);
	                DecoderNal(NalBuf,NalBufUsed-4,mPixel);
	                buffer.position(0);
	                VideoBit.copyPixelsFromBuffer(buffer);
	                FileOutputStream out;
	                final Calendar c = Calendar.getInstance(); 
	                int mYear = c.get(Calendar.YEAR); 
	                int mMonth = c.get(Calendar.MONTH) + 1; 
	                int mDay = c.get(Calendar.DAY_OF_MONTH);
	                int mHour = c.get(Calendar.HOUR_OF_DAY); 
	                int mMinute = c.get(Calendar.MINUTE);
	                int mSecond = c.get(Calendar.SECOND);
	                String sMonth;
	                String sDay;
	                String sHour;
	                String sMinute;
	                String sSecond;
	                 
	                sMonth = String.valueOf(mMonth);
	                sDay = String.valueOf(mDay);
	                sHour = String.valueOf(mHour);
	                sMinute = String.valueOf(mMinute);
	                sSecond = String.valueOf(mSecond); 
	                
	                
	                // Each date field is padded to two digits, so month 3 becomes "03" and the
	                // name always has 14 digits before .jpg.
	                if(mMonth < 10) sMonth = "0" + String.valueOf(mMonth);
	                if(mDay < 10) sDay = "0" + String.valueOf(mDay); 
	                if(mHour < 10) sHour = "0" + String.valueOf(mHour);
	                if(mMinute < 10) sMinute = "0" + String.valueOf(mMinute);
	                if(mSecond < 10) sSecond = "0" + String.valueOf(mSecond);
	                
	                MYCAPFile = getSDPath() + "/" + "1000" + "/" + mYear + sMonth + sDay + sHour + sMinute + sSecond + ".jpg";
	       	        File file2 = new File(MYCAPFile);
	                boolean saved = false;
	                try {
	            	   out = new FileOutputStream(file2);
	            	   try {
	                   if (VideoBit.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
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
	            	    
	               // Only a written file is announced to the media scanner. showjpg then passes
	               // the thumbnail work to the UI thread through the handler.
	               if (saved) {
	               Intent intent=new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);  
	       	       Uri uri=Uri.fromFile(new File(MYCAPFile));  
	       	       intent.setData(uri);  
	       	       getApplicationContext().sendBroadcast(intent);
	               showjpg();
	               }
		        }
		        }
		         
			    // File playback pauses after each frame so the decoder is not fed as fast as the
			    // socket delivers. Live frames are passed on without a pause.
			    if(islive==false)
                   TcpSender.SleepMS(40000);
			}
				
			NalBuf[0] = 0;
			NalBuf[1] = 0;
			NalBuf[2] = 0;
			NalBuf[3] = 1;  
			NalBufUsed = 4;
		}
      }
	 }
   
    // Both directions are shut down before the streams and the socket are closed; each step is
    // skipped when that object was never created.
    try {  
    	if(sock != null)
    	{
    	sock.shutdownInput(); 
        sock.shutdownOutput();  
    	}
        if(os != null)
        {
        os.close();             
        }
        if(is != null)
        {
        is.close();  
        }
        if(sock != null)
        {
        sock.close();  
        }
    } catch (IOException e) {  
    	   Log.e("iMVR", e.getMessage());  
     }
    // Clearing the flag releases the UI-thread wait loops, which then close the MediaCodec.
    stopvideo = 0;
    UninitDecoder();
    Log.e("iMVR", "=======================game over==========================");
    
    // Only a file that ran to its end, or failed while reading it, sends the user back to the
    // playback screen. Live streams and stops requested by the user do not.
    if(islive==false && gameover)
    {
        selectfile();
    }
  }   
 };
     

    
 
 /**
  * Closes any earlier codec first, so calling this again does not leave the old instance running.
  * It is configured with the surface, so decoded frames render without copying.
  */
 @SuppressLint("NewApi")
 public void OpenDecoder() throws IOException {
	Log.e("iMVR","g_width:" + videowidth + "g_hight:" + videoheight); 
	CloseDecoder();
 	mCodec = MediaCodec.createDecoderByType(MIME_TYPE);   
 	MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, videowidth, videoheight);
    mCodec.configure(mediaFormat, mSurfaceView.getHolder().getSurface(), null, 0); 
 	mCodec.start();              
 	
 }
 	
 /**
  * The null check makes repeated calls harmless, as several exit paths may call it after one
  * another.
  */
 public void CloseDecoder() throws IOException {
	 if (mCodec == null) {
		 return;
	 }
	 mCodec.stop();
	 mCodec.release();
	 mCodec = null;
 }

 /**
  * Non-blocking with a timeout of 0. If no input buffer is free, the NAL is dropped and false is
  * returned. Timestamps assume 20 fps, so frame 3 gets 3 * 1000000 / 20 = 150000 us. All outputs
  * ready at that moment are released with render set to true, which draws them to the surface.
  */
 public boolean onFrame(byte[] buf, int offset, int length) {
	 long TIMEOUT_US = 0;
	 ByteBuffer[] inputBuffers = mCodec.getInputBuffers();
	 int inputBufferIndex = mCodec.dequeueInputBuffer(TIMEOUT_US);
	 if (inputBufferIndex >= 0) {
   
	 	ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
	 	inputBuffer.clear();
	 	inputBuffer.put(buf, offset, length);
	 	mCodec.queueInputBuffer(inputBufferIndex, 0, length, mCount * 1000000L / 20, 0);
	 	mCount++;
	 } else {
	 	return false;
	 }

	 MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
	 int outputBufferIndex = mCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
	 while (outputBufferIndex >= 0) {

	 	mCodec.releaseOutputBuffer(outputBufferIndex, true);
	 	outputBufferIndex = mCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
	 }
	 return true;
 	}
    

	// Appends bytes to the NAL buffer until a 00 00 00 01 start code is seen; returns the bytes consumed.
	int MergeBuffer(byte[] NalBuf, int NalBufUsed, byte[] SockBuf,
			int SockBufUsed, int SockRemain) {
		int i = 0;
		byte Temp;

		// mTrans persists between calls, so a start code split across two socket reads is still
		// found. The count returned includes the code's final byte. For example, with SockRemain
		// 10 and 00 00 00 01 at offsets 2 to 5, the loop stops after offset 5 and returns 6.
		for (i = 0; i < SockRemain; i++) {
			Temp = SockBuf[i + SockBufUsed];
			NalBuf[i + NalBufUsed] = Temp;

			mTrans <<= 8;
			mTrans |= Temp;
			if (mTrans == 1) {
				i++;
				break;
			}
		}
		return i;
	}
	
	public String intToIp(int i) {       
    return (i >> 24 & 0xFF) + "." +       
    ((i >> 16 ) & 0xFF) + "." +       
    ((i >> 8 ) & 0xFF) +  "." +       
    (i & 0xFF) ; 
 } 
	
    /**
     * The first decode only reads the image size. The sample factor is the larger of the two
     * target/source ratios cast to int. For a 1280x720 file into 130x130 the ratios are 0.10 and
     * 0.18, so the factor is 0, which BitmapFactory treats as 1. The full image is then scaled to
     * exactly w by h, without keeping the aspect ratio.
     */
    public Bitmap convertToBitmap(String path, int w, int h) {  
    	Bitmap VideoBit;
  
        // 获得图片的宽高，并不把图片加载到内存中  
        BitmapFactory.Options opts = new BitmapFactory.Options();  
        opts.inJustDecodeBounds = true;  
        opts.inPreferredConfig = Config.ARGB_8888;  
        BitmapFactory.decodeFile(path, opts);  

        int width = opts.outWidth; 
        int height = opts.outHeight;  
        Log.e("iMVR","width:"+width+"height:"+height);
        float scaleWidth = 0.f, scaleHeight = 0.f;  
        float scale = 0;
        scaleWidth = ((float) w) / width; 
        scaleHeight = ((float) h) / height;    
        opts.inJustDecodeBounds = false;  
        scale = Math.max(scaleWidth, scaleHeight);
        opts.inSampleSize = (int)scale;  
        WeakReference<Bitmap> weak = new WeakReference<Bitmap>(BitmapFactory.decodeFile(path, opts));  
        VideoBit = Bitmap.createScaledBitmap(weak.get(), w, h, true);   
        return VideoBit;
      
	}
    
    /**
     * Called on the reader thread. It posts a message with what = 4 so the thumbnail is drawn on
     * the thread that created handler.
     */
    public void showjpg()
    {
    	 Message msg= new Message();
         msg.what = 4;
         handler.sendMessage(msg);
    }
    
    /**
     * Touches views, so it must run on the UI thread. It shows a 130x130 thumbnail of MYCAPFile
     * and a toast with the path.
     */
    public void showjpgThumbnail()
    {
    	    Bitmap b;
    	    b = convertToBitmap(MYCAPFile,130,130);
    	    myjpgpictureView.setImageBitmap(b);
    	    hascap = true;
            Toast toast=Toast.makeText(getApplicationContext(), MYCAPFile, Toast.LENGTH_LONG);
    	    toast.setGravity(Gravity.CENTER, 0, 0);
    	    toast.show();
    }
    
    
	/**
	 * Created while the activity is constructed, so it runs on the main looper. Any message with
	 * what above 1 refreshes the thumbnail.
	 */
	private Handler handler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
 	    if (msg.what > 1) {
        	showjpgThumbnail();
		}
	}
  };
  
  
	/**
	 * Called from the reader thread when a file ends. It unregisters the receiver before leaving
	 * for the playback screen.
	 */
	public void selectfile() {
	    ReleaseBroadCast();
	    Intent intent = new Intent();
    	intent.setClass(FacedetectActivity.this,Play.class);
 	    startActivity(intent);
        finish();
	}
    
    /**
     * Returns null when external storage is not mounted; callers build paths from the result.
     */
    public String getSDPath(){ 
        File sdDir = null; 
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                                Environment.MEDIA_MOUNTED);   //判断sd卡是否存在 
        if   (sdCardExist)   
        {                                
          sdDir = Environment.getExternalStorageDirectory();//获取跟目录 
      }   
       return sdDir == null ? null : sdDir.toString(); 
    } 
       
    @Override
    public void onClick(View v) {
    }
    

    /**
     * Deletes directories depth-first, so each directory is empty by the time its own delete runs.
     * It returns true whenever the path existed, whatever the individual deletes returned.
     */
    public boolean deleteFile(File file) {
        boolean flag = false;

        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File files[] = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    this.deleteFile(files[i]);
                }
            }
            file.delete();
            flag = true;
        }
        return flag;
    }
    
    /**
     * commit writes synchronously, so the values are stored before the screen changes or
     * System.exit that follow several callers. The key "fullsreen" must stay spelled as it is, to
     * match ReadConfig and existing data.
     */
    private boolean SaveConfig()
    {    	
    	SharedPreferences sharedata = getSharedPreferences("HTJ7",MODE_PRIVATE);
    	SharedPreferences.Editor editor = sharedata.edit();
    	editor.putInt("pos",currentpos);
    	editor.putInt("workmode",currentworkmode);
    	editor.putInt("pp",currentpp);
    	editor.putInt("interface",currentinterface);
    	editor.putInt("fullsreen",currentfullscreen);
    	editor.putString("filename",currentfilename);
    	editor.putInt("filetype",currentfiletype);
    	editor.putString("ipaddr", currentip);
    	editor.commit();
    	return true;
    }

    /**
     * Defaults apply on first run or for missing keys. A work mode of 0 means live view, and
     * position 0 means the start of the file.
     */
    private boolean ReadConfig()
    {    	
    	SharedPreferences sharedata = getSharedPreferences("HTJ7",MODE_PRIVATE);
		currentpos = sharedata.getInt("pos", 0);
		currentworkmode = sharedata.getInt("workmode", 0);
		currentpp = sharedata.getInt("pp", 0);
		currentinterface = sharedata.getInt("interface", 0);
		currentfullscreen = sharedata.getInt("fullsreen", 0);
		currentfilename = sharedata.getString("filename", "/sd/123.h264");
		currentfiletype = sharedata.getInt("filetype", 0);
		currentip = sharedata.getString("ipaddr", "192.168.43.100");
    	return true;
    }
    
    /**
     * Stops the reconnect loop, the reader and the recorder but keeps the activity and the decoder
     * open.
     */
    private void BroadCastReleaseMain() {
    	ReleaseBroadCast();
		if(stopvideo == 1)
		{
		    streaming = false;
			for(int mm = 0 ; mm < 30 && stopvideo != 0; mm++)
			{
			    TcpSender.SleepMS(100000);
			}
		}
        if (mRecorder != null) {
            mRecorder.quit();
            mRecorder = null;
        }      	
    }
    
    /**
     * Same stop sequence as BroadCastReleaseMain. It then saves interface 0 and shows the home
     * screen before finishing.
     */
    private void BroadCastExitApp() {
    	ReleaseBroadCast();
		if(stopvideo == 1)
		{
		    streaming = false;
			for(int mm = 0 ; mm < 30 && stopvideo != 0; mm++)
			{
			    TcpSender.SleepMS(100000);
			}
		}
        if (mRecorder != null) {           
            mRecorder.quit();
            mRecorder = null;
        } 
		currentinterface = 0;
		SaveConfig();
		Intent intent = new Intent(Intent.ACTION_MAIN);  
        intent.addCategory(Intent.CATEGORY_HOME);  
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
        startActivity(intent);         
        finish();
    }
    
    private void ShowHintDialog() { 
	    	 AlertDialog.Builder normalDia = new AlertDialog.Builder(this); 
	    	 normalDia.setIcon(R.drawable.icon); 
	    	 normalDia.setTitle("万里目"); 
	    	 normalDia.setMessage("退出?");
	    	 // On confirm it runs the usual stop sequence, saves interface 0, opens the home
	    	 // screen and ends the process; cancel does nothing.
	    	 normalDia.setPositiveButton("确定", new DialogInterface.OnClickListener() { 
			     @Override
			     public void onClick(DialogInterface dialog, int which) { 
			    	 
			    	ReleaseBroadCast();
			    	currentinterface = 0;
					SaveConfig();
			    	
					if(stopvideo == 1)
					{
					    streaming = false;
						for(int mm = 0 ; mm < 30 && stopvideo != 0; mm++)
						{
						    TcpSender.SleepMS(100000);
						}
					}
			        if (mRecorder != null) {
			            mRecorder.quit();
			            mRecorder = null;
			        }
        					
        			Intent intent = new Intent(Intent.ACTION_MAIN);  
			        intent.addCategory(Intent.CATEGORY_HOME);  
			        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
			        startActivity(intent);
			    	System.exit(0);
			    }
			  }); 
			  normalDia.setNegativeButton("取消", new DialogInterface.OnClickListener() { 
			
			   @Override 
			   public void onClick(DialogInterface dialog, int which) { 
			   } 
			  }); 
			  normalDia.create().show(); 
			 } 
	      
	      private class ServiceBroadcastReceiver extends BroadcastReceiver{  
		  	  @Override  
			  public void onReceive(Context context, Intent intent) {  
	    		  if(intent.getAction().equals("com.example.action.broadcast")){  
 
	    			  // The type extra selects the action. The close and exit codes come from
	    			  // BackgroundService, and 9 makes the receiver unregister itself.
	    			  int type = intent.getExtras().getInt("type");  
					  if(type == BackgroundService.BROADCAST_CLOSE) {
					  	BroadCastReleaseMain();
					  }
					  else if(type == 9) {
					  	// Clearing the field after unregistering keeps ReleaseBroadCast from
					  	// unregistering again, which would throw IllegalArgumentException.
					  	unregisterReceiver(this);
					  	serviceReceiver = null;
					  }
					  else if(type == BackgroundService.BROADCAST_EXIT){
					  	BroadCastExitApp();
					  }

	    		  }
		  	  }
	      }      
	      
	      ServiceBroadcastReceiver serviceReceiver;

	      /**
	       * Also ends the reconnect watcher. The null check makes it safe to call from every exit
	       * path, even after type 9 has already unregistered the receiver.
	       */
	      public void ReleaseBroadCast() {
	      	readyreconnect = false;
	      	if (serviceReceiver != null) {
	      		unregisterReceiver(serviceReceiver);
	      		serviceReceiver = null;
	      	}
	      }
}
