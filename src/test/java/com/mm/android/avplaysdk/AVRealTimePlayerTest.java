/*
 * Feeds frames to a real-time AVPlaySDK stream through input, which places each frame after the
 * header space inputData skips. It then checks the reports, a snapshot and a size change. A second
 * test plays with no view and collects exceptions from every thread, to show that a speed change
 * throws none.
 */
package com.mm.android.avplaysdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mm.android.avplaysdk.nativeplayer.DHPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Live data given to AVPlaySDK.inputData the way CRealPlay gives it (after a 32-byte header)
 * reaches the view: the size is reported and a snapshot shows the current picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AVRealTimePlayerTest {
	private static final int T0 = 1400000000;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static boolean input(IPlayHandle h, byte[] frame) {
		// The frame goes after 32 unused bytes; inputData gets offset 32 and the frame's length.
		byte[] packet = new byte[32 + frame.length];
		System.arraycopy(frame, 0, packet, 32, frame.length);
		return AVPlaySDK.inputData(h, packet, 32, packet.length - 32);
	}

	@Test
	public void liveFramesReachTheViewAndTheSnapshot() throws Exception {
		final PlayerTestSupport.Events events = new PlayerTestSupport.Events();
		IPlayHandle h = AVPlaySDK.openStream(null, 500, AVPlaySDK.AV_STREAM_MODE_REAL_TIME, false, null);
		assertTrue(AVPlaySDK.play(h, PlayerTestSupport.newView(), events));

		// One key frame followed by five others, all 64 x 48 at T0.
		assertTrue(input(h, DHPlayer.makeVideoFrame(true, 25, 64, 48, T0, 0x00FF00)));
		for (int i = 0; i < 5; i++) {
			assertTrue(input(h, DHPlayer.makeVideoFrame(false, 25, 64, 48, T0, 0x00FF00)));
		}
		PlayerTestSupport.waitFor("the first frame", 5000, new PlayerTestSupport.Condition() {
			public boolean holds() {
				return events.lastPosition() != null;
			}
		});
		assertArrayEquals(new int[] { 64, 48 }, events.sizes.get(0));
		// Live positions carry the frame's own time as the current time.
		assertEquals(T0, events.lastPosition()[2]);

		File snap = new File(folder.getRoot(), "live.jpg");
		assertTrue(AVPlaySDK.snapPicture(h, snap.getPath(), 90));
		BufferedImage image = ImageIO.read(snap);
		assertEquals(64, image.getWidth());
		assertEquals(48, image.getHeight());
		assertTrue(PlayerTestSupport.near(PlayerTestSupport.centreColour(snap), 0x00FF00));

		// A new size is reported when it arrives.
		input(h, DHPlayer.makeVideoFrame(true, 25, 32, 16, T0 + 1, 0x00FF00));
		PlayerTestSupport.waitFor("the new size", 5000, new PlayerTestSupport.Condition() {
			public boolean holds() {
				synchronized (events) {
					// Exactly two entries, since frames of an unchanged size are not reported
					// again.
					return events.sizes.size() == 2;
				}
			}
		});
		assertArrayEquals(new int[] { 32, 16 }, events.sizes.get(1));

		assertTrue(AVPlaySDK.stop(h));
		AVPlaySDK.closeStream(h);
	}

	@Test
	public void aPlayerWithNoViewTakesASpeedChange() throws Exception {
		final List<Throwable> thrown = Collections.synchronizedList(new ArrayList<Throwable>());
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// An exception on a player thread would not fail the test by itself, so every uncaught one
		// is collected and checked at the end.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable e) {
				thrown.add(e);
			}
		});
		try {
			// Played with no view, as a talk is.
			IPlayHandle h = AVPlaySDK.openStream(null, 500, AVPlaySDK.AV_STREAM_MODE_REAL_TIME, false, null);
			assertTrue(AVPlaySDK.play(h, null, new PlayerTestSupport.Events()));
			assertTrue(AVPlaySDK.setPlaySpeed(h, 1));
			// Gives the player's threads time to act on the change.
			Thread.sleep(200);
			assertTrue(AVPlaySDK.stop(h));
			AVPlaySDK.closeStream(h);
		} finally {
			// Restored even on failure, so later tests keep the old handler.
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		assertEquals(Collections.emptyList(), thrown);
	}
}
