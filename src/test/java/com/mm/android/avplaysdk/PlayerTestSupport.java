/*
 * Shared helpers for the player tests: a ready view, a listener that records positions and sizes
 * under its own lock, a polling wait, and colour checks on snapshot files.
 */
package com.mm.android.avplaysdk;

import static org.junit.Assert.assertTrue;

import android.view.SurfaceView;

import com.mm.android.avplaysdk.render.BasicGLSurfaceView;

import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** The view the app gives a player, and a listener that keeps what the player reports. */
class PlayerTestSupport {

	static BasicGLSurfaceView newView() {
		BasicGLSurfaceView view = new BasicGLSurfaceView(RuntimeEnvironment.getApplication());
		// Fails at once if the view cannot initialise; its messages are ignored.
		assertTrue(view.init(new IViewListener() {
			@Override
			public void onViewMessage(int nMsgType, SurfaceView view, int nParam2) {
			}
		}));
		return view;
	}

	/** Positions as { start, end, current }, and sizes as { width, height }. */
	static class Events implements IPlayListener {
		final List<int[]> positions = new ArrayList<int[]>();
		final List<int[]> sizes = new ArrayList<int[]>();

		@Override
		public synchronized int onSolutionChanged(IPlayHandle playHandle, int nWidth, int nHeight) {
			sizes.add(new int[] { nWidth, nHeight });
			return 0;
		}

		@Override
		public int onLostFrame(IPlayHandle playHandle) {
			return 0;
		}

		@Override
		public synchronized int onPlayPosition(IPlayHandle playHandle, int nStart, int nEnd, int nCurTime) {
			positions.add(new int[] { nStart, nEnd, nCurTime });
			return 0;
		}

		@Override
		public int onNotSupportStream(IPlayHandle playHandle) {
			return 0;
		}

		synchronized int[] lastPosition() {
			// Returns null until the first position report.
			return positions.isEmpty() ? null : positions.get(positions.size() - 1);
		}
	}

	interface Condition {
		boolean holds();
	}

	/**
	 * Polls every 10 ms and fails with what once nTimeoutMs have passed; a condition that already
	 * holds returns at once.
	 */
	static void waitFor(String what, long nTimeoutMs, Condition condition) throws InterruptedException {
		long nEnd = System.currentTimeMillis() + nTimeoutMs;
		while (!condition.holds()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < nEnd);
			Thread.sleep(10);
		}
	}

	/** The colour at the centre of a JPEG file, read by the JDK's own decoder. */
	static int centreColour(File jpeg) throws Exception {
		BufferedImage image = ImageIO.read(jpeg);
		// Masks off alpha so the result compares with plain RGB values.
		return image.getRGB(image.getWidth() / 2, image.getHeight() / 2) & 0xFFFFFF;
	}

	static boolean near(int nRgb, int nExpected) {
		// Checks blue, green and red in turn, each within 12: 0xF40600 is near 0xFF0000, since red
		// differs by 11 and green by 6.
		for (int nShift = 0; nShift <= 16; nShift += 8) {
			if (Math.abs(((nRgb >> nShift) & 0xFF) - ((nExpected >> nShift) & 0xFF)) > 12) {
				return false;
			}
		}
		return true;
	}
}
