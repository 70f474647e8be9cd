/*
 * Drives FacedetectActivity through its buttons and touches while Host's device process serves
 * live video. Each job is checked by what the device prints, what the screen shows, and what lands
 * in HTJ7 or on storage. Every test starts from liveMain, so the screen is already in playstatus 1
 * with decoded units. click and touch go through the real view dispatch; touch sends one pointer
 * at 100, 100 with equal down and event times.
 */
package com.galnotra.wanlimuwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The main screen's jobs against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FacedetectActivityTest extends Host {
	FacedetectActivity main;

	@Before
	public void start() throws Exception {
		main = liveMain();
	}

	void click(int id) {
		main.findViewById(id).performClick();
	}

	void touch(int action) {
		long now = SystemClock.uptimeMillis();
		// The point 100, 100 is what the device later prints in the POINT command.
		main.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100, 100, 0));
	}

	@Test
	public void startFindsTheDeviceAndShowsLiveVideo() throws Exception {
		// Start-up searched for the device and saved its address; the device process runs locally,
		// so the address is 127.0.0.1.
		assertEquals("127.0.0.1", RuntimeEnvironment.getApplication().getSharedPreferences("HTJ7", Context.MODE_PRIVATE).getString("ipaddr", ""));
		assertTrue(Host.services.containsKey(BackgroundService.class.getName()));
		assertTrue(Host.heard("live: request for channel 0"));
	}

	@Test
	public void brokenLiveStreamReconnects() throws Exception {
		// The decoder in use before the drop is kept, so the test can show it was stopped, not
		// just replaced.
		MediaCodec old = (MediaCodec) ScreenMirrorTest.field(main, "mCodec");
		int requests = Host.count("live: request");
		// "drop" makes the device cut the live connection. A new "live: request" line shows the
		// screen reconnected, and a rising mCount shows the new stream decodes.
		Host.tell("drop");
		assertTrue(Host.waitFor(() -> Host.count("live: request") > requests, 15000));
		int before = main.mCount;
		assertTrue(Host.waitFor(() -> main.mCount > before + 10, 5000));
		// The decoder of the broken stream was stopped: stop() frees the buffers it cached.
		assertNull(ScreenMirrorTest.field(old, "mCachedInputBuffers"));
	}

	@Test
	public void touchEntersFullScreenAndSendsPoints() throws Exception {
		// An ACTION_UP switches to full screen and hides the buttons. The following ACTION_DOWN
		// reaches the device as POINT with its coordinates.
		touch(MotionEvent.ACTION_UP);
		assertEquals(View.INVISIBLE, main.findViewById(R.id.switchbtn).getVisibility());
		touch(MotionEvent.ACTION_DOWN);
		assertTrue(Host.hears("command: POINT\t100\t100\t"));
		// Return leaves full screen, and the switch and capture buttons are shown again.
		click(R.id.returnbtn);
		assertEquals(View.VISIBLE, main.findViewById(R.id.switchbtn).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.capturebtn).getVisibility());
	}

	@Test
	public void captureSavesTheNextPictureAsJpeg() throws Exception {
		// capture clears MYCAPFile, presses capture and waits for the path to be toasted. The JPEG
		// lands in folder 1000 under the SD path at the live stream's 1280 by 720.
		File jpg = new File(Host.capture(main, 10000));
		assertEquals(new File(main.getSDPath(), "1000"), jpg.getParentFile());
		BitmapFactory.Options o = new BitmapFactory.Options();
		// With inJustDecodeBounds only the header is read, which fills outMimeType, outWidth and
		// outHeight without decoding pixels.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(jpg.getPath(), o);
		assertEquals("image/jpeg", o.outMimeType);
		assertEquals(1280, o.outWidth);
		assertEquals(720, o.outHeight);
		// The pixel at 560, 100 must be within 48 of pure blue in each channel, as Host.shows
		// compares.
		assertTrue(Host.shows(jpg.getPath(), 560, 100, 0x0000ff));
		assertNotNull(main.myjpgpictureView.getDrawable());
	}

	@Test
	public void switchChangesTheLiveChannel() throws Exception {
		// The first press moves the live connection to channel 1. The second press reaches the
		// device as a SWITCH command with 0.
		click(R.id.switchbtn);
		assertTrue(Host.hears("live: channel 1"));
		click(R.id.switchbtn);
		assertTrue(Host.hears("command: SWITCH\t0"));
	}

	@Test
	public void timeSyncSucceeds() throws Exception {
		// The success toast 同步时间成功 and a TIME command at the device must both follow one press.
		click(R.id.timesyncbtn);
		assertEquals("同步时间成功", ShadowToast.getTextOfLatestToast());
		assertTrue(Host.hears("command: TIME\t"));
	}

	@Test
	@Config(qualifiers = "w640dp-h360dp-land")
	public void settingsShowAndSaveTheDeviceState() throws Exception {
		click(R.id.configbtn);
		View save = main.findViewById(R.id.savebtn);
		int[] at = new int[2];
		save.getLocationInWindow(at);
		// The button must have a height, with its top at or below 0 and its bottom within the
		// decor view's height.
		assertTrue(save.getHeight() > 0 && at[1] >= 0 && at[1] + save.getHeight() <= main.getWindow().getDecorView().getHeight());
		assertTrue(((TextView) main.findViewById(R.id.versioninfo)).getText().toString().startsWith("版本:DVR_V1.00"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.myRadioGroupVGA).getVisibility());
		// The settings open with the state the device reported: 720x480 VGA and the line shown.
		assertEquals(R.id.vga720480, ((RadioGroup) main.findViewById(R.id.myRadioGroupVGA)).getCheckedRadioButtonId());
		assertEquals(R.id.lineshow, ((RadioGroup) main.findViewById(R.id.myRadioGroupreReverseLine)).getCheckedRadioButtonId());
		((RadioGroup) main.findViewById(R.id.myRadioGroupVGA)).check(R.id.vga1280480);
		((RadioGroup) main.findViewById(R.id.myRadioGroupVideo)).check(R.id.ntsc);
		((RadioGroup) main.findViewById(R.id.myRadioGroupreMirror)).check(R.id.mirrorenable);
		((RadioGroup) main.findViewById(R.id.myRadioGroupreReverseLine)).check(R.id.linehide);
		// The four choices set above reach the device as one SETVGA command with four values.
		click(R.id.savebtn);
		assertTrue(Host.hears("command: SETVGA\t3\t1\t1\t0"));
		// A second configbtn press closes the settings and hides their controls. A third reopens
		// them with 1280x480 still checked.
		click(R.id.configbtn);
		assertEquals(View.INVISIBLE, main.findViewById(R.id.myRadioGroupVGA).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.versioninfo).getVisibility());
		click(R.id.configbtn);
		assertEquals(R.id.vga1280480, ((RadioGroup) main.findViewById(R.id.myRadioGroupVGA)).getCheckedRadioButtonId());
		// After "novga" the device reports VGA output off. Reopened settings then show only the
		// version info, with the VGA group and save hidden.
		Host.tell("novga");
		assertTrue(Host.hears("VGA output off"));
		click(R.id.configbtn);
		click(R.id.configbtn);
		assertEquals(View.VISIBLE, main.findViewById(R.id.versioninfo).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.myRadioGroupVGA).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.savebtn).getVisibility());
		Host.tell("novga");
	}

	@Test
	public void searchSavesTheAddress() throws Exception {
		// Clearing ipaddr first makes the saved address come from this search. A new "search from"
		// line shows it reached the device.
		main.getSharedPreferences("HTJ7", Context.MODE_PRIVATE).edit().putString("ipaddr", "").commit();
		int searches = Host.count("search from");
		click(R.id.searchbtn);
		assertTrue(Host.waitFor(() -> Host.count("search from") > searches, 5000));
		assertEquals("127.0.0.1", main.getSharedPreferences("HTJ7", Context.MODE_PRIVATE).getString("ipaddr", ""));
		assertFalse(main.isFinishing());
	}
}
