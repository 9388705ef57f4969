package com.mm.android.direct.hdxpadLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.mm.android.avnetsdk.AVNetSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;

import recorder.StandInRecorder;

/**
 * The start (README, Start): the app from its launcher, SplashActivity, on a 1280x800 tablet,
 * until LivePreviewActivity shows the demo device's four channels. The first start has no saved
 * layout, so they are opened from the device tree as a user does. Prints the screen it reached
 * and saves it to target/start-screen.png. It uses the stand-in recorder listening on
 * 127.0.0.1:37777 (start.sh starts one) or, when none does, runs one itself.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		StandInRecorder recorder = null;
		try {
			new Socket("127.0.0.1", 37777).close();
		} catch (Exception e) {
			recorder = new StandInRecorder("--port", "37777");
			recorder.start();
		}
		try {
			// As in a new process: the SDK starts with the app, loading the shipped device list.
			AVNetSDK.AV_Cleanup();
			LivePreviewActivity live = Robolectric.buildActivity(LivePreviewActivity.class, AppRun.startFromSplash(0)).setup().get();
			AlertDialog message = null;
			for (int i = 0; i < 4; i++) {
				if (message != null) {
					message.dismiss();
				}
				final String channel = "Channel 0" + (i + 1);
				AppRun.openFromTree(live, i, "Demo Site", channel);
				final int window = i;
				AppRun.idleUntil(channel, 10000, new AppRun.Condition() {
					public boolean holds() {
						AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
						return AppRun.windowText(live, window) != null
								|| (dialog != null && dialog.isShowing() && !(dialog instanceof android.app.ProgressDialog));
					}
				});
				message = ShadowAlertDialog.getLatestAlertDialog();
				if (message != null && !message.isShowing()) {
					message = null;
				}
			}

			System.out.println("Reached " + live.getClass().getSimpleName() + ":");
			for (int i = 0; i < 4; i++) {
				String text = AppRun.windowText(live, i);
				System.out.println("  window " + (i + 1) + ": " + (text != null ? "playing " + text : "empty"));
			}
			if (message != null) {
				System.out.println("  message: " + ((ShadowAlertDialog) shadowOf(message)).getMessage().toString().trim());
			}

			View screen = live.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			screen.draw(canvas);
			if (message != null) {
				View dialog = message.getWindow().getDecorView();
				canvas.translate((screen.getWidth() - dialog.getWidth()) / 2, (screen.getHeight() - dialog.getHeight()) / 2);
				dialog.draw(canvas);
			}
			File png = new File(System.getProperty("basedir", "."), "target/start-screen.png");
			FileOutputStream out = new FileOutputStream(png);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Saved " + png.getCanonicalPath());
			assertEquals(View.VISIBLE, AppRun.window(live, 3).getVisibility());
			assertNotNull(live.findViewById(R.id.menu_height_layout));
		} finally {
			if (recorder != null) {
				recorder.stop();
			}
		}
	}
}
