/*
 * Feeds a generated playback stream to AVPlaySDK in 100-byte pieces, counts each notifyInputData
 * call in m_notified, and records what the player plays to a file. Sending waits for a first
 * request and runs until the first refusal. It then waits for a new notification and sends the
 * rest. The recording must equal the stream byte for byte.
 */
package com.mm.android.avplaysdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mm.android.avplaysdk.nativeplayer.DHPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Back-pressure of a playback stream as CPlayBack uses it: when inputData returns false the
 * network is paused and the buffer is not sent again; notifyInputData resumes it. Every frame
 * still reaches the player, which the recording of the played frames shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AVPlayBackPlayerTest {
	private static final int T0 = 1400000000;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Holds the nRemainTime of each notifyInputData call; locked because the listener may be
	 * called on another thread.
	 */
	private final List<Integer> m_notified = new ArrayList<Integer>();

	private int notifiedCount() {
		synchronized (m_notified) {
			return m_notified.size();
		}
	}

	@Test
	public void refusedInputPausesAndNotifyResumesWithNoFrameLost() throws Exception {
		// 14 s of video at 100 fps, sent in 100-byte pieces that cut through frames.
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		for (int i = 0; i < 1400; i++) {
			// A key frame every 100 frames (one a second) with times T0 to T0 + 13; passing i as
			// the colour makes each frame's bytes differ.
			stream.write(DHPlayer.makeVideoFrame(i % 100 == 0, 100, 16, 16, T0 + i / 100, i));
		}
		final byte[] data = stream.toByteArray();

		final IPlayHandle h = AVPlaySDK.openStream(null, 500, AVPlaySDK.AV_STREAM_MODE_PLAY_BACK, false,
				new IInputDataListener() {
					@Override
					public void notifyInputData(int nRemainTime) {
						synchronized (m_notified) {
							m_notified.add(nRemainTime);
						}
					}
				});
		final PlayerTestSupport.Events events = new PlayerTestSupport.Events();
		assertTrue(AVPlaySDK.play(h, PlayerTestSupport.newView(), events));
		File record = new File(folder.getRoot(), "played.dav");
		assertTrue(AVPlaySDK.startRecord(h, record.getPath()));
		AVPlaySDK.setPlaySpeed(h, 1);
		AVPlaySDK.setPlaySpeed(h, 1);

		// CPlayBack sends nothing until the player first asks for data.
		PlayerTestSupport.waitFor("the first request", 5000, new PlayerTestSupport.Condition() {
			public boolean holds() {
				return notifiedCount() > 0;
			}
		});

		int nSent = 0;
		boolean bRefused = false;
		while (nSent < data.length && !bRefused) {
			int nLen = Math.min(100, data.length - nSent);
			// The payload sits after 32 unused bytes, and inputData is told that offset and the
			// piece's length.
			byte[] packet = new byte[32 + nLen];
			System.arraycopy(data, nSent, packet, 32, nLen);
			bRefused = !AVPlaySDK.inputData(h, packet, 32, nLen);
			// Advances even for the refused piece, since the player keeps a refused buffer;
			// sending it again would duplicate bytes and fail the final comparison.
			nSent += nLen;
		}
		assertTrue("the player never refused input", bRefused);
		// The refusal must come before the stream ends, or no resume would be tested.
		assertTrue(nSent < data.length);

		final int nBefore = notifiedCount();
		PlayerTestSupport.waitFor("notifyInputData after the refusal", 10000, new PlayerTestSupport.Condition() {
			public boolean holds() {
				// Waits for a call made after the refusal, not one already counted.
				return notifiedCount() > nBefore;
			}
		});
		while (nSent < data.length) {
			int nLen = Math.min(100, data.length - nSent);
			byte[] packet = new byte[32 + nLen];
			System.arraycopy(data, nSent, packet, 32, nLen);
			// Results are ignored here; the byte comparison at the end still shows whether
			// anything was lost or repeated.
			AVPlaySDK.inputData(h, packet, 32, nLen);
			nSent += nLen;
		}

		PlayerTestSupport.waitFor("every frame to reach the player", 15000, new PlayerTestSupport.Condition() {
			public boolean holds() {
				// The recording grows as frames are played, so its length reaching the stream's
				// means every byte reached the player.
				return record.length() >= data.length;
			}
		});
		PlayerTestSupport.waitFor("the last second played", 15000, new PlayerTestSupport.Condition() {
			public boolean holds() {
				int[] position = events.lastPosition();
				// T0 + 13 is the time of frames 1300 to 1399, the last second.
				return position != null && position[2] == T0 + 13;
			}
		});
		AVPlaySDK.stopRecord(h);
		assertArrayEquals(data, Files.readAllBytes(record.toPath()));
		synchronized (m_notified) {
			assertFalse(m_notified.isEmpty());
		}
		AVPlaySDK.stop(h);
		AVPlaySDK.closeStream(h);
	}
}
