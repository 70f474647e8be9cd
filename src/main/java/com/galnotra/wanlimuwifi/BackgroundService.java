/*
 * An Android service that, on creation, posts a notification and starts a thread that accepts TCP
 * connections on a fixed port. It reads one message of up to 1000 bytes from each connection and
 * passes it to HandleMessageIn. A 10-byte message can reload the saved settings from shared
 * preferences, launch FacedetectActivity and broadcast command codes to receivers. onDestroy sets
 * the exit flag and closes the sockets so the blocked accept ends.
 */
package com.galnotra.wanlimuwifi;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class BackgroundService extends Service 
{
	int currentworkmode = 0;
	int currentfiletype = 0;
	int currentpos = 0;
	int currentinterface = 0;
	int currentfullscreen = 0;
	int currentpp = 0;
	String currentfilename = "/sd/123.h264";
	String currentip = "192.168.43.100";
	boolean exitListen = false;
	Thread listenThread;
	/**
	 * Command codes carried in the "type" int extra of the broadcast built by bgSendBroadcast.
	 */
	static final int BROADCAST_CLOSE = 39;
	static final int BROADCAST_EXIT = 40;
	int retval = 0;
	  @Override
	  public void onCreate() 
	  {
	    super.onCreate();
	    notificationMgr = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE); 
	    displayNotificationMessage("V3.00_160814");
	    // The listener runs on its own thread because accept blocks until a client connects.
	    listenThread = new Thread(null, new TCPListenServer(), "Service");
        listenThread.setPriority(Thread.NORM_PRIORITY);
        listenThread.start();
	  }
	  
	private void bgSendBroadcast(int cmd)
	{
		Intent msgintent = new Intent();
		msgintent.setAction("com.example.action.broadcast");
		Bundle mBundle = new Bundle();
		mBundle.putInt("type", cmd);
		Log.e("iMVR","type:"+cmd);
		msgintent.putExtras(mBundle);
		sendBroadcast(msgintent);
	}
	
	  @Override
	  public IBinder onBind(Intent intent) {
	    return null;
	  }

		void HandleMessageIn(byte buffer[],int inlen,String ip)
		{
			Log.e("iMVR","len:"+inlen);
			// Only a read of exactly 10 bytes is acted on. Other lengths are ignored, including -1
			// when the peer closes without sending.
			if (inlen==10)
			{
				
				Log.e("iMVR","data[8]:"+buffer[8]+"data[4]:"+buffer[4]+"currentinterface:"+currentinterface);
				// Bytes 8 and 4 are checked independently, so one message can both open the
				// activity and broadcast the exit code.
				if (buffer[8]==1)
				{
					// Reloading first makes currentinterface reflect the stored value rather than
					// this object's earlier field value.
					ReadConfig();
					if (currentinterface!=1)
					{
						
						bgSendBroadcast(BROADCAST_CLOSE);
						currentfullscreen = 1;
						// All fields are written back, with the just-read values unchanged apart
						// from fullscreen set to 1.
						SaveConfig();
						Intent intent = new Intent();
						// A start from a Service context needs NEW_TASK, since there is no calling
						// activity task.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setClass(BackgroundService.this,  FacedetectActivity.class);
						startActivity(intent);
					}
				}
				if (buffer[4]==1)
				{
					bgSendBroadcast(BROADCAST_EXIT);
				}
			}
		}
	  
	  ServerSocket server = null;
		Socket client = null;
		InputStream in = null;
		String RemoteIP;
	class TCPListenServer implements Runnable 
	{
		byte [] SockBuf = new byte[1000];
		public void run() 
		{
			Log.e("iMVR","run TCPListenServer");
			try 
			{
				server = new ServerSocket(40004);
				
				int readsize = 0;
				while (!exitListen)
				{
					// When onDestroy closes the server socket, this call throws IOException, which
					// ends the loop through the catch below.
					client = server.accept();//blocks until a client connects
					InputStream in = client.getInputStream();  

					// A single read per connection: only the bytes delivered by this first read
					// reach HandleMessageIn.
					readsize = in.read(SockBuf, 0,SockBuf.length);
					RemoteIP = client.getInetAddress().getHostAddress(); // client IP
					HandleMessageIn(SockBuf,readsize,RemoteIP);
					in.close();  
					client.close();
					client = null;
				}
				if (server!=null)
				{
					server.close();
					server = null;
				}
			} catch (IOException e) 
			{
				Log.e("iMVR","Exit(IOException)TCPListenServer");
			}
			Log.e("iMVR","Exit TCPListenServer");
		}
	}
	  @Override
	  public void onDestroy() 
	  {
		  // The flag is checked only between connections, so closing the sockets is what unblocks
		  // a waiting accept.
		  exitListen = true;
		  try 
		  {
		    if (client != null) 
		    {
		        client.close();
		        client = null;
		    }
		    if (server != null) 
		    {
		        server.close();
		        server = null;
		    }
		    if (in != null) 
		    {
		    	in.close();
		    	in = null;
		    }
		 	  } catch (IOException e)
		  {
			  Log.e("iMVR","exit onDestroy");
		 	  }
		  super.onDestroy();
	  }
	  private boolean SaveConfig()
		{
			// Keys must match those in ReadConfig exactly, including the "fullsreen" spelling.
			SharedPreferences sharedata	= this.getSharedPreferences("HTJ7", MODE_PRIVATE);
			SharedPreferences.Editor sharedata_editor		= sharedata.edit();
			sharedata_editor.putInt("pos", currentpos);
			sharedata_editor.putInt("workmode", currentworkmode);
			sharedata_editor.putInt("pp", currentpp);
			sharedata_editor.putInt("interface", currentinterface);
			sharedata_editor.putInt("fullsreen", currentfullscreen);
			sharedata_editor.putString("filename", currentfilename);
			sharedata_editor.putInt("filetype", currentfiletype);
			sharedata_editor.putString("ipaddr", currentip);
			// commit writes synchronously; the method returns true regardless of its result.
			sharedata_editor.commit();
			
			return true;
		}
		
		private boolean ReadConfig()
		{
			SharedPreferences sharedata	= this.getSharedPreferences("HTJ7", MODE_PRIVATE);
			currentpos = sharedata.getInt("pos", 0);
			currentworkmode = sharedata.getInt("workmode", 0);
			currentpp = sharedata.getInt("pp", 0);
			currentinterface = sharedata.getInt("interface", 0);
			currentfullscreen = sharedata.getInt("fullsreen", 0);
			// These defaults equal the field initializers, so a missing file leaves the state as
			// at construction.
			currentfilename = sharedata.getString("filename", "/sd/123.h264");
			currentfiletype = sharedata.getInt("filetype", 0);
			currentip = sharedata.getString("ipaddr", "192.168.43.100");
			return true;
		}
	  @Override
	  public void onStart(Intent intent, int startId)
	  {
	    super.onStart(intent, startId);
	  }

	  private NotificationManager notificationMgr;

	  private void displayNotificationMessage(String message)
	  {
	    // The notify call reuses the same id, so a repeated call replaces this notification;
	    // tapping it opens FacedetectActivity.
	    Notification notification = new Notification(R.drawable.icon, message,System.currentTimeMillis());
	    PendingIntent contentIntent = PendingIntent.getActivity(this, 0,new Intent(this, FacedetectActivity.class), 0);
	    notification.setLatestEventInfo(this, "\u4e07\u91cc\u76ee", message,contentIntent);
	    notificationMgr.notify(R.id.app_notification_id, notification);
	  }
}
