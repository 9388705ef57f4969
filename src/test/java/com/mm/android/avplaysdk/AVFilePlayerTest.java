/*
 * Plays a generated recording through AVPlaySDK with a Robolectric view and checks what the player
 * reports to PlayerTestSupport.Events. The first test waits for a position, switches to
 * frame-by-frame mode to seek and step, snapshots the shown frame, then resumes until the end. The
 * second opens, plays and stops twice, stopping the engine in between. The third checks the error
 * for a missing file.
 */
package com.mm.android.avplaysdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.mm.android.avplaysdk.engine.EngineModel;
import com.mm.android.avplaysdk.nativeplayer.DHPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * A recorded file played through AVPlaySDK.openFile: positions carry the file's start and end
 * from the I-frame index, a seek starts at the key frame at or before the time, and the end
 * position (the finish) is reported.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AVFilePlayerTest {
	private static final int T0 = 1400000000;
	/**
	 * Key frames and the others differ by 255 in two channels, far beyond near's tolerance, so a
	 * snapshot tells them apart.
	 */
	private static final int KEY_COLOUR = 0xFF0000;
	private static final int OTHER_COLOUR = 0x0000FF;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** 6 seconds at 25 fps, a key frame every 2 seconds, some audio between the frames. */
	private File makeFile() throws Exception {
		File file = folder.newFile("record.dav");
		FileOutputStream out = new FileOutputStream(file);
		// 640 bytes of 16-bit PCM are 320 samples, 40 ms at 8000 Hz, the same as one frame at 25
		// fps.
		byte[] samples = new byte[640];
		for (int nSecond = 0; nSecond < 6; nSecond++) {
			for (int i = 0; i < 25; i++) {
				// Key frames fall on the first frame of seconds 0, 2 and 4, so at T0, T0 + 2 and
				// T0 + 4; every frame within a second shares the time T0 + nSecond.
				boolean bKey = i == 0 && nSecond % 2 == 0;
				out.write(DHPlayer.makeVideoFrame(bKey, 25, 32, 24, T0 + nSecond, bKey ? KEY_COLOUR : OTHER_COLOUR));
				out.write(DHPlayer.makeAudioFrame(DHPlayer.ENC_PCM16, 8000, T0 + nSecond, samples, 0, samples.length));
			}
		}
		out.close();
		return file;
	}

	@Test
	public void playsSeeksToAKeyFrameAndReachesTheEnd() throws Exception {
		File file = makeFile();
		final PlayerTestSupport.Events events = new PlayerTestSupport.Events();
		final IPlayHandle h = AVPlaySDK.openFile(file.getPath(), false);
		assertNotNull(h);
		assertTrue(AVPlaySDK.play(h, PlayerTestSupport.newView(), events));

		PlayerTestSupport.waitFor("a position with the file's times", 5000, new PlayerTestSupport.Condition() {
			public boolean holds() {
				int[] position = events.lastPosition();
				// Skips positions whose start is still 0.
				return position != null && position[0] != 0;
			}
		});
		assertEquals(T0, events.lastPosition()[0]);
		// The end is the last key frame's time, T0 + 4, not the last frame's T0 + 5.
		assertEquals(T0 + 4, events.lastPosition()[1]);

		// Frame by frame, so each playOneFrame takes exactly one frame.
		AVPlaySDK.setPlayOneFrameMode(h, true);
		Thread.sleep(100);
		assertTrue(AVPlaySDK.setPlayPos(h, T0 + 3));
		// Cleared under the same lock the callbacks take, so positions.get(0) is the first report
		// after the seek.
		synchronized (events) {
			events.positions.clear();
		}
		PlayerTestSupport.waitFor("the first frame after the seek", 5000, new PlayerTestSupport.Condition() {
			public boolean holds() {
				AVPlaySDK.playOneFrame(h);
				return events.lastPosition() != null;
			}
		});
		// A seek to T0 + 3 starts at the key frame at T0 + 2.
		assertArrayEquals(new int[] { T0, T0 + 4, T0 + 2 }, events.positions.get(0));
		File snap = new File(folder.getRoot(), "seek.jpg");
		assertTrue(AVPlaySDK.snapPicture(h, snap.getPath(), 90));
		assertTrue(PlayerTestSupport.near(PlayerTestSupport.centreColour(snap), KEY_COLOUR));

		AVPlaySDK.setPlayOneFrameMode(h, false);
		PlayerTestSupport.waitFor("the end position", 5000, new PlayerTestSupport.Condition() {
			public boolean holds() {
				int[] position = events.lastPosition();
				// Not null here, since the cleared list has had a report since the seek.
				return position[2] == position[1];
			}
		});
		assertTrue(AVPlaySDK.stop(h));
		AVPlaySDK.closeFile(h);
	}

	@Test
	public void playsAgainAfterTheEngineStops() throws Exception {
		File file = makeFile();
		for (int nRun = 0; nRun < 2; nRun++) {
			final PlayerTestSupport.Events events = new PlayerTestSupport.Events();
			IPlayHandle h = AVPlaySDK.openFile(file.getPath(), false);
			assertTrue(AVPlaySDK.play(h, PlayerTestSupport.newView(), events));
			PlayerTestSupport.waitFor("a position in run " + nRun, 5000, new PlayerTestSupport.Condition() {
				public boolean holds() {
					return events.lastPosition() != null;
				}
			});
			assertTrue(AVPlaySDK.stop(h));
			AVPlaySDK.closeFile(h);
			// The engine is stopped after each run, so the second run checks that play starts it
			// again.
			assertTrue(EngineModel.instance().stop());
		}
	}

	@Test
	public void aMissingFileDoesNotPlay() {
		IPlayHandle h = AVPlaySDK.openFile(new File(folder.getRoot(), "none.dav").getPath(), false);
		// The failure is checked at play and through getLastError; closeFile is still called on
		// whatever openFile returned.
		assertTrue(!AVPlaySDK.play(h, PlayerTestSupport.newView(), new PlayerTestSupport.Events()));
		assertEquals(AVPlaySDK.AVPLAY_FILE_ERROR, AVPlaySDK.getLastError());
		AVPlaySDK.closeFile(h);
	}
}
