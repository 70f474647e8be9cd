/*
 * Checks BackgroundService against the device process Host runs: the notification it posts, how it
 * reacts to 10-byte messages on local port 40004, and the main screen's exit dialog. send(index)
 * opens one connection per message, writes ten zero bytes with a single 1 at index, and closes.
 * The tests expect byte 8 to open a new main screen only while the HTJ7 value "interface" is 0,
 * and byte 4 to finish that screen. They also expect the service's port to close once Host
 * destroys the services.
 */
package com.galnotra.wanlimuwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** BackgroundService's notification and the device's messages on 40004, and the exit dialog. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest extends Host {
	FacedetectActivity main;

	@Before
	public void start() throws Exception {
		// liveMain returns only after the screen reached playstatus 1 with decoded units, so every
		// test starts in live view.
		main = liveMain();
	}

	/**
	 * Each message is a fresh connection; for example, send(8) writes 0,0,0,0,0,0,0,0,1,0.
	 */
	static void send(int index) throws IOException {
		byte[] message = new byte[10];
		message[index] = 1;
		try (Socket s = new Socket("127.0.0.1", 40004)) {
			OutputStream out = s.getOutputStream();
			out.write(message);
			out.flush();
		}
	}

	@Test
	public void serviceNotifiesAndAnswersTheDevice() throws Exception {
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(R.id.app_notification_id);
		assertEquals(R.drawable.icon, n.icon);
		assertEquals(FacedetectActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		SharedPreferences prefs = main.getSharedPreferences("HTJ7", Context.MODE_PRIVATE);
		assertEquals(1, prefs.getInt("interface", -1));
		BackgroundService service = (BackgroundService) Host.services.get(BackgroundService.class.getName()).get();
		// The first send needs the service's server field to be set, or the port may not be
		// listening yet.
		assertTrue(Host.waitFor(() -> service.server != null, 5000));
		send(8);
		// A condition that is never true just runs the looper for a full second, so anything the
		// service started would have been launched by now.
		Host.waitFor(() -> false, 1000);
		assertEquals(1, Host.activities.size());

		// With interface at 0, the same byte 8 must now start a second main screen.
		prefs.edit().putInt("interface", 0).commit();
		send(8);
		assertTrue(Host.waitFor(() -> Host.activities.size() == 2, 5000));
		assertEquals(0, main.stopvideo);
		FacedetectActivity front = Host.last(FacedetectActivity.class);
		// The new screen must reach playstatus 1, the live-view state liveMain also waits for.
		assertTrue(Host.waitFor(() -> front.playstatus == 1, 10000));

		// Byte 4 finishes the front screen and leaves interface at 0.
		send(4);
		assertTrue(Host.waitFor(() -> front.isFinishing(), 5000));
		assertEquals(0, prefs.getInt("interface", -1));
		// Back in the app the first main screen, whose receiver 39 released, is on top again.
		main.findViewById(R.id.playbackbtn).performClick();
		assertTrue(Host.waitFor(() -> Host.last(Play.class) != null, 5000));

		// The map is cleared after the services are destroyed, so Host's After hook does not
		// destroy them again. The half-second wait gives the listener time to close before the
		// connect below.
		Host.tearDown();
		Host.services.clear();
		Host.waitFor(() -> false, 500);
		// A successful connect means 40004 still listens, so only the IOException path passes.
		try (Socket s = new Socket("127.0.0.1", 40004)) {
			throw new AssertionError("port 40004 still open");
		} catch (IOException expected) {
		}
	}

	@Test
	public void exitDialogCancelKeepsEverything() throws Exception {
		// The return button asks "退出?" in a dialog instead of leaving at once.
		main.findViewById(R.id.returnbtn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("退出?", shadowOf(dialog).getMessage().toString());
		// The negative button must only close the dialog. Live decoding goes on: mCount rises by
		// more than five. Interface stays at 1.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.waitFor(() -> false, 500);
		assertFalse(dialog.isShowing());
		assertFalse(main.isFinishing());
		int units = main.mCount;
		assertTrue(Host.waitFor(() -> main.mCount > units + 5, 5000));
		assertEquals(1, main.getSharedPreferences("HTJ7", Context.MODE_PRIVATE).getInt("interface", -1));
	}
}
