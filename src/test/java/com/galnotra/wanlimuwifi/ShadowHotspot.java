package com.galnotra.wanlimuwifi;

import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/** The host's part: the phone's hotspot state, which Robolectric always reports as 0. */
@Implements(WifiManager.class)
public class ShadowHotspot extends ShadowWifiManager {
	public static int state = FacedetectActivity.WIFI_AP_STATE_ENABLED;

	@Implementation
	protected int getWifiApState() {
		return state;
	}
}
