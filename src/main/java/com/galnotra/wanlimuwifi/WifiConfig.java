/*
 * Shows and edits the device's Wi-Fi settings. onCreate reads mode, encryption type, SSID and
 * password from TcpSender, then checks the matching radio button, selects the spinner entry and
 * fills the text fields. The save button maps the checked label and spinner text back to numbers
 * and passes them, with the trimmed SSID and password, to TcpSender.setwifiinfo. Save, cancel,
 * back and home each start FacedetectActivity and finish this activity.
 */
package com.galnotra.wanlimuwifi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.io.UnsupportedEncodingException;

public class WifiConfig extends Activity
{
	/**
	 * Mode 0 shows as OFF, 1 as STA模式 and anything else as AP模式; type is an index into NONE, WPA,
	 * WPA2.
	 */
	int m_mode = 0, m_type = 0;
	String m_ssid, m_passwd;
	public EditText ssidEt;
	public EditText upassEt;
	private Spinner spinner_encrypt;

	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// 保持屏幕常亮
		getWindow()
				.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.register);

		// TcpSender fills these 30-byte buffers, which are decoded as GB2312. If that charset is
		// unavailable, m_ssid and m_passwd stay null.
		byte[] t_ssid = new byte[30];
		byte[] t_pwd = new byte[30];
		m_mode = TcpSender.getwifiinfo();
		m_type = TcpSender.getwifiencrypt();
		TcpSender.getwifissid(t_ssid);
		TcpSender.getwifipwd(t_pwd);

		try {
			m_ssid = new String(t_ssid, "GB2312");
			m_passwd = new String(t_pwd, "GB2312");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		final RadioGroup rg = findViewById(R.id.rg);
		spinner_encrypt = findViewById(R.id.Encrytype);
		ssidEt = findViewById(R.id.ssid);
		upassEt = findViewById(R.id.upass);

		// Buttons are matched by label text, so these literals must equal the layout's labels, and
		// the first match is checked.
		for (int i = 0; i < rg.getChildCount(); i++) {
			RadioButton rdo = (RadioButton) rg.getChildAt(i);
			if (m_mode == 0) {
				if (rdo.getText().toString().equals("OFF")) {
					rdo.setChecked(true);
					break;
				}
			} else if (m_mode == 1) {
				if (rdo.getText().toString().equals("STA模式")) {
					rdo.setChecked(true);
					break;
				}
			} else {
				if (rdo.getText().toString().equals("AP模式")) {
					rdo.setChecked(true);
					break;
				}
			}
		}

		ssidEt.setText(m_ssid);
		upassEt.setText(m_passwd);
		final String frames[] = { "NONE", "WPA", "WPA2" };
		ArrayAdapter<String> adapterframes = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, frames);
		adapterframes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_encrypt.setAdapter(adapterframes);
		// Selections follow the order of frames; any other type keeps the spinner's default
		// selection.
		switch (m_type) {
		case 0:
			spinner_encrypt.setSelection(0);
			break;
		case 1:
			spinner_encrypt.setSelection(1);
			break;
		case 2:
			spinner_encrypt.setSelection(2);
			break;
		}
		
		Button cancelbtn = findViewById(R.id.cancel);
		cancelbtn.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(WifiConfig.this, FacedetectActivity.class);
				WifiConfig.this.startActivity(intent);
				WifiConfig.this.finish();
			}
		});
		Button btn = findViewById(R.id.btn);

		btn.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View view) {
				// Trimming means leading or trailing spaces never reach setwifiinfo.
				m_ssid = ssidEt.getText().toString().trim();
				m_passwd = upassEt.getText().toString().trim();

				String transfer = "";
				for (int i = 0; i < rg.getChildCount(); i++) {
					RadioButton rdo = (RadioButton) rg.getChildAt(i);
					if (rdo.isChecked()) {
						transfer = rdo.getText().toString();
						break;
					}
				}

				// If no button is checked, transfer stays empty and falls through to mode 2.
				if (transfer.equals("OFF")) {
					m_mode = 0;
					Log.e("iMVR", "mode0");
				} else if (transfer.equals("STA模式")) {
					m_mode = 1;
					Log.e("iMVR", "mode1");
				} else {
					m_mode = 2;
					Log.e("iMVR", "mode2");
				}

				// Any spinner text other than NONE and WPA maps to type 2.
				String t_frames = (String) spinner_encrypt.getSelectedItem();
				if (t_frames.equals("NONE")) {
					m_type = 0;
					Log.e("iMVR", "0");
				} else if (t_frames.equals("WPA")) {
					m_type = 1;
					Log.e("iMVR", "1");
				} else {
					m_type = 2;
					Log.e("iMVR", "2");
				}

				TcpSender.setwifiinfo(m_mode, m_type, m_ssid, m_passwd);

				Intent intent = new Intent();
				intent.setClass(WifiConfig.this, FacedetectActivity.class);
				WifiConfig.this.startActivity(intent);
				WifiConfig.this.finish();
			}
		});
	}

	/**
	 * Loads the four fields from the wifi preferences, defaulting to mode 1 and type 0 when keys
	 * are absent, and returns true in every case.
	 */
	private boolean ReadWiFiConfigure()
	{
		SharedPreferences sharedata = getSharedPreferences("wifi", MODE_PRIVATE);
		m_mode = sharedata.getInt("mode", 1);
		m_type = sharedata.getInt("encrypttype", 0);
		m_ssid = sharedata.getString("ssid", "Car_0001");
		m_passwd = sharedata.getString("passwd", "123123");
		return true;
	}

	/**
	 * Writes the four fields under the same keys ReadWiFiConfigure reads, so a save followed by a
	 * read restores the same values.
	 */
	private boolean SaveWiFiConfigure()
	{
		SharedPreferences sharedata = getSharedPreferences("wifi", MODE_PRIVATE);
		Editor editor = sharedata.edit();// 设置Editor对象
		editor.putInt("mode", m_mode);
		editor.putInt("encrypttype", m_type);
		editor.putString("ssid", m_ssid);
		editor.putString("passwd", m_passwd);
		editor.commit();// 确认提交
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back and Home both reopen FacedetectActivity and finish this activity before the default
		// key handling runs.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_HOME:
			Intent intent = new Intent();
			intent.setClass(WifiConfig.this, FacedetectActivity.class);
			WifiConfig.this.startActivity(intent);
			WifiConfig.this.finish();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
}
