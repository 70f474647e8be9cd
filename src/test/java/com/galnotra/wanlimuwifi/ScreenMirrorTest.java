/*
 * Tests the 同屏 screen mirror. A tap connects to the device's screen port and asks for capture
 * consent with request code 1, and the test answers through onActivityResult. consent builds the
 * Intent the system would return: a Binder whose IMediaProjection is a proxy that records each
 * method name it is called with. field reads private fields by reflection, and
 * FacedetectActivityTest uses it too. logged scans Robolectric's captured log for a tag and a
 * message prefix.
 */
package com.galnotra.wanlimuwifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** Screen mirroring: the 同屏 button, the consent, ScreenRecorder and AudioSender. */
@RunWith(RobolectricTestRunner.class)
public class ScreenMirrorTest extends Host {
	FacedetectActivity main;

	@Before
	public void start() throws Exception {
		main = liveMain();
	}

	ShadowActivity.IntentForResult tapSync() throws Exception {
		// One tap must both reach the device ("screen: connected") and start the consent activity
		// for result with code 1.
		main.findViewById(R.id.syncbtn).performClick();
		assertTrue(Host.hears("screen: connected"));
		ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(1, asked.requestCode);
		return asked;
	}

	/** The host's part: the system's consent, with a projection that records what it is asked. */
	static Intent consent(List<String> calls) {
		Binder binder = new Binder();
		IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
				new Class<?>[] { IMediaProjection.class }, (proxy, method, args) -> {
					calls.add(method.getName());
					Class<?> r = method.getReturnType();
					return r == boolean.class ? Boolean.TRUE : r == int.class ? 0 : method.getName().equals("asBinder") ? binder : null;
				});
		// attachInterface makes queryLocalInterface return the proxy for this descriptor, so the
		// framework uses it directly instead of a remote call.
		binder.attachInterface(projection, "android.media.projection.IMediaProjection");
		Intent data = new Intent();
		// EXTRA_MEDIA_PROJECTION is the extra MediaProjectionManager reads the projection's binder
		// from.
		data.putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
		return data;
	}

	static boolean logged(String tag, String start) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.startsWith(start)) {
				return true;
			}
		}
		return false;
	}

	static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only in the owner's own class, not its superclasses.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	@Test
	public void syncRecordsTheScreenUntilTheSecondTap() throws Exception {
		tapSync();
		List<String> calls = new ArrayList<String>();
		// RESULT_OK with the consent must start the recorder, which logs its virtual display, and
		// the audio sender.
		main.onActivityResult(1, Activity.RESULT_OK, consent(calls));
		assertTrue(Host.waitFor(() -> logged("iMVR", "StartSendAudio"), 5000));
		assertTrue(logged("iMVR", "created virtual display: VirtualDisplay{"));

		// Robolectric renders no screen into the encoder's surface: the host hands it a frame.
		byte[] frame = Arrays.copyOf(Files.readAllBytes(Paths.get("stubs/media/live0.h264")), 1000);
		// The frame goes straight into the recorder's encoder. Host's codec copies input to
		// output, so the same 1000 bytes reach the device.
		MediaCodec encoder = (MediaCodec) field(field(main, "mRecorder"), "mEncoder");
		int in = encoder.dequeueInputBuffer(0);
		encoder.getInputBuffer(in).put(frame);
		encoder.queueInputBuffer(in, 0, frame.length, 0, 0);
		assertTrue(Host.hears("screen: 1000 bytes"));

		// The second tap closes the connection after 1000 bytes and calls stop on the projection.
		// The device's file must hold exactly the frame.
		main.findViewById(R.id.syncbtn).performClick();
		assertTrue(Host.hears("screen: closed after 1000 bytes"));
		assertTrue(calls.contains("stop"));
		assertTrue(logged("iMVR", "stopRecording"));
		assertArrayEquals(frame, Files.readAllBytes(Paths.get("target/screen.h264")));
	}

	@Test
	public void refusedConsentStartsNothing() throws Exception {
		tapSync();
		// A cancelled consent with no data creates no recorder and logs that the projection is
		// null. The screen stays live in playstatus 1.
		main.onActivityResult(1, Activity.RESULT_CANCELED, null);
		Host.waitFor(() -> false, 1000);
		assertNull(field(main, "mRecorder"));
		assertTrue(logged("@@", "=======media projection is null"));
		assertFalse(main.isFinishing());
		assertEquals(1, main.playstatus);
	}
}
