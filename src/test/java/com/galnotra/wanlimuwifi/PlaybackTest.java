/*
 * Covers the recordings list and playing a recording on the main screen, against Host's device
 * process or a local socket on port 40002. openPlay goes from live view to Play through 回放. pick
 * taps a row and waits for a new main screen in playstatus 2. By then the workmode 1 that Play
 * wrote reads 0. A recording's end, a Return press or a bad packet each lead to a new Play. Switch
 * halts playback without leaving the screen.
 */
package com.galnotra.wanlimuwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.ListView;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Playback: the recordings list, a recording played on the main screen, and back to the list. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends Host {
	/** The main screen in live view, then 回放: the list of recordings. */
	Play openPlay() throws Exception {
		FacedetectActivity main = liveMain();
		main.findViewById(R.id.playbackbtn).performClick();
		// Pressing 回放 stops the video (stopvideo 0) and finishes the main screen before Play
		// appears.
		assertEquals(0, main.stopvideo);
		assertTrue(main.isFinishing());
		assertTrue(Host.waitFor(() -> Host.last(Play.class) != null, 5000));
		return Host.last(Play.class);
	}

	FacedetectActivity pick(Play play, int position) throws Exception {
		ListView list = (ListView) play.findViewById(R.id.ListView_catalog);
		// The view is null, because Play's listener reads only the position.
		list.performItemClick(null, position, position);
		SharedPreferences prefs = play.getSharedPreferences("HTJ7", Context.MODE_PRIVATE);
		assertEquals(position, prefs.getInt("pos", -1));
		// The last main screen is the one Play started after the tap.
		assertTrue(Host.waitFor(() -> Host.last(FacedetectActivity.class).playstatus == 2, 5000));
		assertEquals(0, prefs.getInt("workmode", -1));
		return Host.last(FacedetectActivity.class);
	}

	@Test
	public void pickedRecordingPlaysAndItsEndReturnsToPlay() throws Exception {
		Play play = openPlay();
		ListView list = (ListView) play.findViewById(R.id.ListView_catalog);
		// Two recordings are listed; row 0 plays at 1280 wide, row 1 at 1920 by 1080, and each
		// name shows up in the device's playback line.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("20261218_080000.h264", list.getAdapter().getItem(0));
		FacedetectActivity main = pick(play, 0);
		assertEquals(1280, main.videowidth);
		assertTrue(Host.hears("playback: 20261218_080000.h264"));
		// The captured playback frame must be close to yellow at 560, 100, unlike the live frame's
		// blue.
		assertTrue(Host.shows(Host.capture(main, 5000), 560, 100, 0xffff00));
		// Reaching the recording's end opens a new Play after more than 40 units and finishes the
		// main screen.
		assertTrue(Host.waitFor(() -> Host.last(Play.class) != play, 10000));
		assertTrue(Host.heard("playback: end"));
		assertTrue(main.mCount > 40);
		assertTrue(main.isFinishing());
	}

	@Test
	public void returnDuringPlaybackGoesBackToPlay() throws Exception {
		Play play = openPlay();
		FacedetectActivity main = pick(play, 1);
		assertEquals(1920, main.videowidth);
		assertEquals(1080, main.videoheight);
		assertTrue(Host.hears("playback: 20261218_090000.h264"));
		String jpg = Host.capture(main, 5000);
		// Two points of the 1920 by 1080 capture are checked: red near the top right and blue near
		// the bottom right.
		assertTrue(Host.shows(jpg, 1800, 100, 0xff0000));
		assertTrue(Host.shows(jpg, 1800, 1000, 0x0000ff));
		// Return during playback stops the video and opens a new Play.
		main.findViewById(R.id.returnbtn).performClick();
		assertEquals(0, main.stopvideo);
		assertTrue(Host.waitFor(() -> Host.last(Play.class) != play, 5000));
	}

	@Test
	public void switchDuringPlaybackStopsIt() throws Exception {
		FacedetectActivity main = pick(openPlay(), 0);
		assertTrue(Host.waitFor(() -> main.mCount > 5, 5000));
		// Switch halts decoding: mCount stays the same for a second. No second Play opens and no
		// SWITCH command reaches the device.
		main.findViewById(R.id.switchbtn).performClick();
		assertEquals(0, main.stopvideo);
		int units = main.mCount;
		Host.waitFor(() -> false, 1000);
		assertEquals(units, main.mCount);
		assertEquals(1, Host.activities.stream().filter(a -> a instanceof Play).count());
		assertEquals(0, Host.count("command: SWITCH"));
	}

	@Test
	public void packetWithWrongHeaderEndsPlayback() throws Exception {
		// The device process is replaced with a ServerSocket on 40002, so the test writes every
		// byte the app reads.
		Host.stopDevice();
		Host.setUp(true);
		FacedetectActivity main = Host.launch(FacedetectActivity.class, null);
		try (ServerSocket device = new ServerSocket(40002, 1, InetAddress.getByName("127.0.0.1"))) {
			// g_ip is set by hand, because no search ran. startvideo then connects straight to the
			// socket above.
			main.g_ip = "127.0.0.1";
			main.startvideo();
			try (Socket s = device.accept()) {
				// Reading exactly 44 bytes shows the app's request is at least that long before
				// any reply.
				assertEquals(44, s.getInputStream().readNBytes(44).length);
				OutputStream out = s.getOutputStream();
				// A 4106-byte packet, zero except 0x5F, 0x6E at 0 and 1 and 2 at 3. The app must
				// open Play without decoding a unit (mCount 0).
				byte[] packet = new byte[4106];
				packet[0] = 0x5F;
				packet[1] = 0x6E;
				packet[3] = 2;
				out.write(packet);
				assertTrue(Host.waitFor(() -> Host.last(Play.class) != null, 5000));
			}
		}
		assertEquals(0, main.mCount);
	}

	@Test
	public void playbackOpensWhenTheDeviceHasNoVideo() throws Exception {
		// An empty media directory gives the device no video. Play must still open after the two
		// SIZE commands.
		Host.startDevice(Files.createTempDirectory("media").toString());
		Host.setUp(true);
		FacedetectActivity main = Host.launch(FacedetectActivity.class, null);
		assertTrue(Host.waitFor(() -> Host.count("command: SIZE") == 2, 5000));
		main.findViewById(R.id.playbackbtn).performClick();
		assertTrue(Host.waitFor(() -> Host.last(Play.class) != null, 5000));
		// Stopping the device makes the next ensureDevice start a fresh one with stubs/media.
		Host.stopDevice();
	}

	@Test
	public void emptyDeviceListsNothingAndBackReturnsToMain() throws Exception {
		// Only live0.h264 is copied, so live view works but the recordings list is empty.
		Path media = Files.createTempDirectory("media");
		Files.copy(Paths.get("stubs/media/live0.h264"), media.resolve("live0.h264"));
		Host.startDevice(media.toString());
		Play play = openPlay();
		assertEquals(0, ((ListView) play.findViewById(R.id.ListView_catalog)).getAdapter().getCount());
		int mains = (int) Host.activities.stream().filter(a -> a instanceof FacedetectActivity).count();
		// onKeyDown is called directly. Play finishes and a new FacedetectActivity is launched.
		play.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(play.isFinishing());
		assertTrue(Host.waitFor(() -> Host.activities.stream().filter(a -> a instanceof FacedetectActivity).count() > mains, 5000));
		assertNotNull(Host.last(FacedetectActivity.class));
		Host.stopDevice();
	}
}
