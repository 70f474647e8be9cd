/*
 * Shows the device's recordings as a list and hands the chosen one to the main screen. On creation
 * it asks TcpSender for the file list, reads each name by index into a 64-byte buffer, decodes it
 * as GB2312 and fills a ListView. A tap stores the position, the file type TcpSender reports for
 * that position, and workmode 1 in the HTJ7 preferences. It then starts FacedetectActivity and
 * finishes. Back also starts FacedetectActivity and finishes, but writes nothing to HTJ7.
 */
package com.galnotra.wanlimuwifi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Lists the device's recordings through TcpSender; a pick is saved in HTJ7 and played by
 * FacedetectActivity.
 */
public class Play extends Activity
{
	/**
	 * Backs the list adapter; it is filled once in onCreate, in the order of the device's file
	 * indices.
	 */
	ArrayList<String> filenames = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.play);

		// GetFile is called first, and only then are the count and the names read from TcpSender.
		TcpSender.GetFile();
		int num = TcpSender.GetFileNum();
		Log.e("iMVR", "filenum:" + num);
		for (int i = 0; i < num; i++) {
			byte[] bname = new byte[64];
			TcpSender.GetFileName(i, bname);
			try {
				// trim() also drops the zero bytes that pad a name shorter than 64 bytes, since
				// trim removes every char up to U+0020.
				filenames.add(new String(bname, "GB2312").trim());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		ListView list = findViewById(R.id.ListView_catalog);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, filenames));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SharedPreferences sharedata = getSharedPreferences("HTJ7", MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedata.edit();
				editor.putInt("pos", position);
				// The file type is looked up by the same list position, so a row and its type both
				// come from index position.
				editor.putInt("filetype", TcpSender.GetFileType(position));
				editor.putInt("workmode", 1);
				// commit() writes synchronously, so all three values are stored before
				// FacedetectActivity is started.
				editor.commit();
				Intent intent = new Intent();
				intent.setClass(Play.this, FacedetectActivity.class);
				Play.this.startActivity(intent);
				Play.this.finish();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Any other key falls through to the default handling below untouched.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.setClass(Play.this, FacedetectActivity.class);
			Play.this.startActivity(intent);
			Play.this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
