package com.galnotra.wanlimuwifi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part, which Robolectric leaves out: the device stand-in as a process, the hotspot on,
 * external storage mounted, a video codec as a phone has, and the activities and services the app
 * asks for launched.
 */
public class Host {
	@After
	public void endApp() {
		tearDown();
	}

	@AfterClass
	public static void endDevice() throws Exception {
		stopDevice();
	}

	/** The stand-in with its own media, the host's part, and the main screen showing live video. */
	public static FacedetectActivity liveMain() throws Exception {
		ensureDevice();
		setUp(true);
		FacedetectActivity main = launch(FacedetectActivity.class, null);
		if (!waitFor(() -> main.playstatus == 1 && main.mCount > 0, 10000)) {
			throw new AssertionError("no live video");
		}
		return main;
	}

	static Process device;
	static final List<String> said = new ArrayList<String>();
	public static final List<Activity> activities = new ArrayList<Activity>();
	public static final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();

	public static void startDevice(String media) throws Exception {
		stopDevice();
		said.clear();
		device = new ProcessBuilder("java", "stubs/Device.java", media, "target/screen.h264").redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			BufferedReader in = new BufferedReader(new InputStreamReader(device.getInputStream()));
			try {
				for (String l; (l = in.readLine()) != null;) {
					synchronized (said) {
						said.add(l);
					}
					System.out.println("device: " + l);
				}
			} catch (IOException e) {
			}
		});
		reader.setDaemon(true);
		reader.start();
		if (!waitFor(() -> heard("device ready"), 30000)) {
			throw new IllegalStateException("the device stand-in did not start");
		}
	}

	public static void ensureDevice() throws Exception {
		if (device == null) {
			startDevice("stubs/media");
		}
	}

	public static int count(String part) {
		int n = 0;
		synchronized (said) {
			for (String l : said) {
				if (l.contains(part)) {
					n++;
				}
			}
		}
		return n;
	}

	/** Ends what the app left running, as the system would when the test's app goes away. */
	public static void tearDown() {
		for (Activity a : activities) {
			if (a instanceof FacedetectActivity) {
				((FacedetectActivity) a).streaming = false;
				((FacedetectActivity) a).readyreconnect = false;
			}
		}
		for (ServiceController<? extends Service> s : services.values()) {
			s.destroy();
		}
	}

	public static void stopDevice() throws InterruptedException {
		if (device != null) {
			device.destroy();
			device.waitFor();
			device = null;
		}
	}

	/** A line for the stand-in's console: drop, novga. */
	public static void tell(String line) throws IOException {
		OutputStream out = device.getOutputStream();
		out.write((line + "\n").getBytes());
		out.flush();
	}

	/** Waits up to 5 seconds for the stand-in to print part. */
	public static boolean hears(String part) throws InterruptedException {
		return waitFor(() -> heard(part), 5000);
	}

	public static boolean heard(String part) {
		return count(part) > 0;
	}

	/** Presses 抓拍 and waits up to ms for the JPEG to be written and its path toasted: the path. */
	public static String capture(FacedetectActivity main, long ms) throws InterruptedException {
		FacedetectActivity.MYCAPFile = null;
		main.findViewById(R.id.capturebtn).performClick();
		if (!waitFor(() -> FacedetectActivity.MYCAPFile != null && FacedetectActivity.MYCAPFile.equals(ShadowToast.getTextOfLatestToast()), ms)) {
			throw new AssertionError("no capture");
		}
		return FacedetectActivity.MYCAPFile;
	}

	/** Whether the picture in file shows about the colour rgb (0xRRGGBB) at x, y. */
	public static boolean shows(String file, int x, int y, int rgb) {
		int p = BitmapFactory.decodeFile(file).getPixel(x, y);
		for (int shift = 0; shift < 24; shift += 8) {
			if (Math.abs((p >> shift & 0xff) - (rgb >> shift & 0xff)) > 48) {
				return false;
			}
		}
		return true;
	}

	/** The last activity launched of that class, or null. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T last(Class<T> cls) {
		for (int i = activities.size() - 1; i >= 0; i--) {
			if (cls.isInstance(activities.get(i))) {
				return (T) activities.get(i);
			}
		}
		return null;
	}

	public static void setUp(boolean hotspot) {
		ShadowHotspot.state = hotspot ? FacedetectActivity.WIFI_AP_STATE_ENABLED : FacedetectActivity.WIFI_AP_STATE_DISABLED;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaCodec.CodecConfig codec = new ShadowMediaCodec.CodecConfig(600000, 600000, (in, out) -> out.put(in));
		ShadowMediaCodec.addDecoder("video/avc", codec);
		ShadowMediaCodec.addEncoder("video/avc", codec);
		activities.clear();
		services.clear();
	}

	public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		activities.add(activity);
		return activity;
	}

	/** Runs the main looper until done answers true or the time is up, launching what the app starts. */
	public static boolean waitFor(BooleanSupplier done, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (RuntimeEnvironment.getApplication() != null) {
				shadowOf(Looper.getMainLooper()).idle();
				ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
				for (Intent i; (i = app.getNextStartedService()) != null;) {
					String name = i.getComponent().getClassName();
					if (!services.containsKey(name)) {
						services.put(name, Robolectric.buildService(Host.<Service>componentClass(i), i).create());
					}
					services.get(name).startCommand(0, 1);
				}
				for (Intent i; (i = app.getNextStartedActivity()) != null;) {
					if (i.getComponent() != null && i.getComponent().getPackageName().equals(BuildConfig.class.getPackage().getName())) {
						launch(Host.<Activity>componentClass(i), i);
					}
				}
			}
			if (done.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	static <T> Class<T> componentClass(Intent i) {
		try {
			return (Class<T>) Class.forName(i.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
