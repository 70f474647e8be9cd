package com.galnotra.wanlimuwifi;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: the device stand-in, then the app under Robolectric with the host's part done, for
 * -Dstart.seconds (8) seconds; the app's log is printed and the screen saved as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class Start {
	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		Host.startDevice(System.getProperty("start.media", "stubs/media"));
		Host.setUp(true);
		FacedetectActivity main = Host.launch(FacedetectActivity.class, null);
		Host.waitFor(() -> false, 1000L * Integer.getInteger("start.seconds", 8));
		System.out.println("units handed to the video decoder: " + main.mCount);
		View root = Host.last(Activity.class).getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen saved as target/start.png");
		Host.stopDevice();
	}
}
