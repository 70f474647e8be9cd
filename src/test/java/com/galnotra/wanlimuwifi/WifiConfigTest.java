/*
 * Robolectric tests for the Wi-Fi settings screen, which is opened from the main activity while
 * live video plays. Both tests reach the screen through open(). Settings sent with SETWIFI are
 * expected back the next time the screen opens, so the device's Wi-Fi state carries over between
 * the two opens in one test.
 */
package com.galnotra.wanlimuwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Wi-Fi settings screen, opened from the main screen's WiFi button. */
@RunWith(RobolectricTestRunner.class)
public class WifiConfigTest extends Host {
	/**
	 * Reuses the last main activity unless it is missing or finishing, and otherwise falls back to
	 * liveMain(). It waits up to 10 s for playback, then clicks WiFi and expects the main activity
	 * to stop video and finish. Last, it waits up to 5 s for a WifiConfig that is not finishing.
	 */
	WifiConfig open() throws Exception {
		FacedetectActivity main = Host.last(FacedetectActivity.class);
		if (main == null || main.isFinishing()) {
			main = liveMain();
		}
		// The lambda needs an effectively final copy, because main may be reassigned above.
		FacedetectActivity live = main;
		assertTrue(Host.waitFor(() -> live.playstatus == 1 && live.mCount > 0, 10000));
		main.findViewById(R.id.wifibtn).performClick();
		assertEquals(0, main.stopvideo);
		assertTrue(main.isFinishing());
		assertTrue(Host.waitFor(() -> Host.last(WifiConfig.class) != null && !Host.last(WifiConfig.class).isFinishing(), 5000));
		return Host.last(WifiConfig.class);
	}

	String checked(WifiConfig wifi) {
		RadioGroup rg = (RadioGroup) wifi.findViewById(R.id.rg);
		return ((RadioButton) rg.findViewById(rg.getCheckedRadioButtonId())).getText().toString();
	}

	String text(WifiConfig wifi, int id) {
		return ((EditText) wifi.findViewById(id)).getText().toString().trim();
	}

	@Test
	public void showsAndSendsTheDeviceWifi() throws Exception {
		WifiConfig wifi = open();
		assertEquals("AP模式", checked(wifi));
		assertEquals(2, ((Spinner) wifi.findViewById(R.id.Encrytype)).getSelectedItemPosition());
		assertEquals("CarDVR_0001", text(wifi, R.id.ssid));
		assertEquals("12345678", text(wifi, R.id.upass));

		((RadioButton) ((RadioGroup) wifi.findViewById(R.id.rg)).getChildAt(1)).setChecked(true);
		((Spinner) wifi.findViewById(R.id.Encrytype)).setSelection(1);
		((EditText) wifi.findViewById(R.id.ssid)).setText("车载_01");
		((EditText) wifi.findViewById(R.id.upass)).setText("pass1234");
		wifi.findViewById(R.id.btn).performClick();
		// The non-ASCII SSID has to reach the device's command line intact.
		assertTrue(Host.hears("command: SETWIFI\t1\t1\t车载_01\tpass1234"));
		assertTrue(wifi.isFinishing());

		// Reopening passes only if the values sent above were kept and reported again.
		WifiConfig again = open();
		assertEquals("STA模式", checked(again));
		assertEquals(1, ((Spinner) again.findViewById(R.id.Encrytype)).getSelectedItemPosition());
		assertEquals("车载_01", text(again, R.id.ssid));
		assertEquals("pass1234", text(again, R.id.upass));
	}

	@Test
	public void cancelAndBackSendNothing() throws Exception {
		// Counting SETWIFI first means commands sent by earlier tests in the run don't affect the
		// final check.
		int sent = Host.count("SETWIFI");
		WifiConfig wifi = open();
		((EditText) wifi.findViewById(R.id.ssid)).setText("other");
		wifi.findViewById(R.id.cancel).performClick();
		assertTrue(wifi.isFinishing());
		WifiConfig again = open();
		again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(again.isFinishing());
		// After back, the main activity must come back live with playstatus 1 within 10 s.
		assertTrue(Host.waitFor(() -> !Host.last(FacedetectActivity.class).isFinishing() && Host.last(FacedetectActivity.class).playstatus == 1, 10000));
		// Neither cancel nor back adds a SETWIFI, even though the SSID was edited before
		// cancelling.
		assertEquals(sent, Host.count("SETWIFI"));
	}
}
