/*
 * Runs the main screen without a device process, with the hotspot off, and with storage removed,
 * checking what still works and that nothing extra starts. buttonsAskForTheDeviceWifi presses each
 * device button and expects the 请连接设备wifi toast. It then expects one activity, no service and
 * playstatus still 0.
 */
package com.galnotra.wanlimuwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The main screen without the hotspot or without a device answering. */
@RunWith(RobolectricTestRunner.class)
public class NoDeviceTest extends Host {
	void buttonsAskForTheDeviceWifi(FacedetectActivity main) throws Exception {
		for (int id : new int[] { R.id.timesyncbtn, R.id.configbtn, R.id.syncbtn, R.id.switchbtn, R.id.playbackbtn }) {
			// The toast is reset before each press, so each check sees the toast of its own
			// button.
			ShadowToast.reset();
			main.findViewById(id).performClick();
			assertEquals("请连接设备wifi", ShadowToast.getTextOfLatestToast());
		}
		// Half a second of looper time lets Host launch anything a press started, so the counts
		// below would catch it.
		Host.waitFor(() -> false, 500);
		assertEquals(1, Host.activities.size());
		assertTrue(Host.services.isEmpty());
		assertEquals(0, main.playstatus);
	}

	@Test
	public void withoutDeviceOrHotspotButtonsAskForIt() throws Exception {
		// First case: hotspot on but no device process. Second case: device running but hotspot
		// off, where no search must reach the device.
		Host.stopDevice();
		Host.setUp(true);
		buttonsAskForTheDeviceWifi(Host.launch(FacedetectActivity.class, null));

		Host.startDevice("stubs/media");
		Host.setUp(false);
		buttonsAskForTheDeviceWifi(Host.launch(FacedetectActivity.class, null));
		assertTrue(Host.heard("device ready"));
		assertEquals(0, Host.count("search from"));
	}

	@Test
	public void withoutStorageLiveViewRunsAndCaptureSavesNothing() throws Exception {
		Host.ensureDevice();
		Host.setUp(true);
		// This must come after setUp, which mounts storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		FacedetectActivity main = Host.launch(FacedetectActivity.class, null);
		assertTrue(Host.waitFor(() -> main.playstatus == 1 && main.mCount > 0, 10000));
		main.findViewById(R.id.capturebtn).performClick();
		// MYCAP back at 0 shows the capture was handled, yet no toast or thumbnail follows when
		// there is no storage.
		assertTrue(Host.waitFor(() -> FacedetectActivity.MYCAP == 0, 10000));
		Host.waitFor(() -> false, 500);
		assertNull(ShadowToast.getLatestToast());
		assertNull(main.myjpgpictureView.getDrawable());
	}

	@Test
	public void timeSyncFailsWhenTheDeviceStopsAnswering() throws Exception {
		FacedetectActivity main = liveMain();
		// The device stops after live view began, so time sync fails with 同步时间失败 and no Play
		// opens.
		Host.stopDevice();
		main.findViewById(R.id.timesyncbtn).performClick();
		assertEquals("同步时间失败", ShadowToast.getTextOfLatestToast());
		assertNull(Host.last(Play.class));
	}
}
