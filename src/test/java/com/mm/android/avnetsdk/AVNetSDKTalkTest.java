/*
 * Runs the SDK's talk against a StandInRecorder on the loopback address, with Robolectric's audio
 * shadows acting as the phone's microphone and speaker. setUp feeds every microphone read from
 * SAMPLES at about real-time pace and captures played buffers into played. It then starts the
 * recorder, the SDK and a login, and tearDown undoes this in reverse order. The test checks the
 * bytes the recorder heard, the PCM the phone played back, and that stopping the talk stops the
 * flow.
 */
package com.mm.android.avnetsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_IN_Talk;
import com.mm.android.avnetsdk.param.AV_OUT_Login;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import recorder.ControlHandlers;
import recorder.StandInRecorder;

/**
 * Two-way talk as PushRealPlayActivity starts it (G.711 A-law, 8000 Hz, no data listener): the
 * microphone's audio reaches the recorder's speaker, and what the recorder's microphone hears
 * (the speaker again) is played on the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class AVNetSDKTalkTest {
	/**
	 * Cycled into every microphone read from index 0, so each read begins with these eight.
	 */
	private static final short[] SAMPLES = { 0, 1000, -1000, 32767, -32768, 100, -100, 4000 };
	/** SAMPLES in A-law. */
	private static final byte[] ALAW = { (byte) 0xD5, (byte) 0xFA, (byte) 0x7A, (byte) 0xAA, (byte) 0x2A,
			(byte) 0xD3, (byte) 0x53, (byte) 0x9A };

	private StandInRecorder recorder;
	private AV_HANDLE login;
	/**
	 * Guarded by its own lock, since the speaker callback may run on a different thread from the
	 * test.
	 */
	private final List<byte[]> played = new ArrayList<byte[]>();

	private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = new ShadowAudioTrack.OnAudioDataWrittenListener() {
		@Override
		public void onAudioDataWritten(AudioTrack audioTrack, byte[] audioData, AudioFormat format) {
			synchronized (played) {
				played.add(audioData.clone());
			}
		}
	};

	@Before
	public void setUp() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int nOffset, int nSize, boolean bBlocking) {
				for (int i = 0; i < nSize; i++) {
					// Indexed by i, not nOffset + i, so each read restarts at SAMPLES[0].
					audioData[nOffset + i] = SAMPLES[i % SAMPLES.length];
				}
				try {
					// About real time for the 40 ms blocks VoiceIntercom reads.
					Thread.sleep(nSize / 8);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return nSize;
			}
		});
		ShadowAudioTrack.addAudioDataListener(speaker);
		recorder = new StandInRecorder("--port", "0");
		recorder.start();
		assertTrue(AVNetSDK.AV_Startup(null));
		AV_IN_Login in = new AV_IN_Login();
		in.strDevIP = "127.0.0.1";
		in.nDevPort = recorder.getPort();
		in.strUsername = "admin";
		in.strPassword = "admin";
		login = AVNetSDK.AV_Login(in, new AV_OUT_Login());
		assertNotNull(login);
	}

	@After
	public void tearDown() {
		// Logs out while the recorder still runs; the shadow listener and source are removed so
		// the next test starts without them.
		AVNetSDK.AV_Logout(login);
		recorder.stop();
		AVNetSDK.AV_Cleanup();
		ShadowAudioTrack.removeAudioDataListener(speaker);
		ShadowAudioRecord.clearSource();
	}

	private static void waitFor(String what, long nTimeoutMs, PlayCheck check) throws InterruptedException {
		long nEnd = System.currentTimeMillis() + nTimeoutMs;
		while (!check.holds()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < nEnd);
			Thread.sleep(10);
		}
	}

	private interface PlayCheck {
		boolean holds();
	}

	private static short sample(byte[] pcm, int nIndex) {
		// Little-endian: the low byte is masked and the high byte keeps its sign, so 0x18, 0xFC
		// gives -1024 | 24 = -1000.
		return (short) ((pcm[2 * nIndex] & 0xFF) | (pcm[2 * nIndex + 1] << 8));
	}

	@Test
	public void microphoneReachesTheRecorderAndItsAudioIsPlayed() throws Exception {
		AV_IN_Talk in = new AV_IN_Talk();
		in.nChannelID = 0;
		// The recorder's bytes are compared with ALAW, so this encode type must yield A-law.
		in.nEncodeType = 2;
		in.nBitsPerSample = 16;
		in.nSamplesPerSecond = 8000;
		AV_HANDLE talk = AVNetSDK.AV_StartTalk(login, in, null);
		assertNotNull(talk);

		final ControlHandlers device = ControlHandlers.of(recorder);
		waitFor("audio at the recorder", 5000, new PlayCheck() {
			public boolean holds() {
				return device.getHeardBytes() > 0;
			}
		});
		byte[] heard = device.getLastHeard();
		// One byte per A-law sample: 320 bytes are one 40 ms read.
		assertEquals(320, heard.length);
		assertArrayEquals(ALAW, Arrays.copyOf(heard, ALAW.length));

		waitFor("audio from the recorder on the speaker", 5000, new PlayCheck() {
			public boolean holds() {
				synchronized (played) {
					return !played.isEmpty();
				}
			}
		});
		byte[] pcm;
		synchronized (played) {
			pcm = played.get(0);
		}
		// A-law keeps each sample within its segment's step.
		for (int i = 0; i < SAMPLES.length; i++) {
			// The bound is 8 at 0, 39 at ±1000 and 1031 at 32767.
			int nTolerance = Math.abs(SAMPLES[i]) / 32 + 8;
			assertTrue("sample " + i + " is " + sample(pcm, i), Math.abs(sample(pcm, i) - SAMPLES[i]) <= nTolerance);
		}

		AVNetSDK.AV_StopTalk(talk);
		// Lets audio already in flight arrive; after that the count must not grow for 300 ms.
		Thread.sleep(200);
		long nHeard = device.getHeardBytes();
		Thread.sleep(300);
		assertEquals(nHeard, device.getHeardBytes());
	}
}
