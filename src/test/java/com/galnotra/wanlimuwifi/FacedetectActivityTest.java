package com.galnotra.wanlimuwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FacedetectActivityTest {
	@BeforeClass
	public static void device() throws Exception {
		Host.startDevice("stubs/media");
	}

	@AfterClass
	public static void stop() throws Exception {
		Host.stopDevice();
	}

	@Test
	public void startFindsTheDeviceAndShowsLiveVideo() throws Exception {
		Host.setUp(true);
		FacedetectActivity main = Host.launch(FacedetectActivity.class, null);
		assertEquals("127.0.0.1", RuntimeEnvironment.getApplication().getSharedPreferences("HTJ7", Context.MODE_PRIVATE).getString("ipaddr", ""));
		assertTrue(Host.waitFor(() -> main.mCount > 25, 10000));
		assertTrue(Host.services.containsKey(BackgroundService.class.getName()));
		assertTrue(Host.heard("live: request for channel 0"));
	}
}
