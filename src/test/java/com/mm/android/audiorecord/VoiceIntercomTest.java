/*
 * Feeds a repeating sample pattern to the microphone through Robolectric's ShadowAudioRecord,
 * opens a recording with AVPlaySDK and checks the first encoded block, then checks that closing
 * stops delivery. The listener keeps the first block and its thread and counts blocks under its
 * own monitor, on which firstEightCodes waits. release stops the VoiceIntercom singleton and
 * clears the source after every test.
 */
package com.mm.android.audiorecord;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mm.android.avplaysdk.AVPlaySDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;

/**
 * Talk audio from the microphone is encoded to the format the device asked for, and closing the
 * recording ends its thread.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceIntercomTest {
	/**
	 * Each read fills from the caller's offset and starts again at SAMPLES[0], so every block
	 * begins with these eight values whatever its size.
	 */
	private static final short[] SAMPLES = { 0, 1000, -1000, 32767, -32768, 100, -100, 4000 };

	private byte[] m_firstBlock = null;
	private Thread m_thread = null;
	private int m_nBlocks = 0;

	private final IVoiceIntercomListener m_listener = new IVoiceIntercomListener() {
		@Override
		public synchronized void onVoiceData(byte[] voiceData, int nOffset, int nDataLength) {
			// Only the first block is kept, and only its nDataLength bytes from nOffset, so
			// nothing outside the block reaches the comparison.
			if (m_firstBlock == null) {
				m_firstBlock = Arrays.copyOfRange(voiceData, nOffset, nOffset + nDataLength);
				// closingEndsTheRecordingThread checks that this thread has ended.
				m_thread = Thread.currentThread();
			}
			m_nBlocks++;
			notifyAll();
		}
	};

	@Before
	public void microphone() {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int nOffset, int nSize, boolean bBlocking) {
				for (int i = 0; i < nSize; i++) {
					audioData[nOffset + i] = SAMPLES[i % SAMPLES.length];
				}
				return nSize;
			}
		});
	}

	@After
	public void release() {
		VoiceIntercom.instance().stop();
		ShadowAudioRecord.clearSource();
	}

	/**
	 * Waits up to five seconds in 100 ms steps; wait releases the monitor so the callback can
	 * enter. G.711 gives one byte per 16-bit sample, so 320 bytes are 320 samples, 40 ms at 8000
	 * Hz. If no block arrives, the length check throws.
	 */
	private byte[] firstEightCodes(AVPlaySDK.AUDIO_ENC_TYPE eType) throws InterruptedException {
		assertTrue(AVPlaySDK.openAudioRecord(m_listener, AVPlaySDK.SAMPLE_PERSEC.SAMPLE_PERSEC_8000,
				AVPlaySDK.BIT_PERSAMPLE.BIT_PERSAMPLE_16, AVPlaySDK.CHANNEL.CHANNEL_MONO, eType));
		synchronized (m_listener) {
			long nEnd = System.currentTimeMillis() + 5000;
			while (m_firstBlock == null && System.currentTimeMillis() < nEnd) {
				m_listener.wait(100);
			}
			assertEquals(320, m_firstBlock.length);
			return Arrays.copyOf(m_firstBlock, 8);
		}
	}

	@Test
	public void encodesALaw() throws Exception {
		assertArrayEquals(new byte[] { (byte) 0xD5, (byte) 0xFA, (byte) 0x7A, (byte) 0xAA, (byte) 0x2A,
				(byte) 0xD3, (byte) 0x53, (byte) 0x9A }, firstEightCodes(AVPlaySDK.AUDIO_ENC_TYPE.AET_G711A));
	}

	@Test
	public void encodesMuLaw() throws Exception {
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xCE, (byte) 0x4E, (byte) 0x80, (byte) 0x00,
				(byte) 0xF2, (byte) 0x72, (byte) 0xAF }, firstEightCodes(AVPlaySDK.AUDIO_ENC_TYPE.AET_G711U));
	}

	@Test
	public void closingEndsTheRecordingThread() throws Exception {
		firstEightCodes(AVPlaySDK.AUDIO_ENC_TYPE.AET_G711A);
		assertTrue(AVPlaySDK.closeAudioRecord());
		// Checked right after close, so closeAudioRecord must not return before the recording
		// thread has ended.
		assertFalse(m_thread.isAlive());
		int nBlocks;
		synchronized (m_listener) {
			nBlocks = m_nBlocks;
		}
		// The count must not change over 100 ms, so no block arrives after close; a second close
		// then reports false.
		Thread.sleep(100);
		synchronized (m_listener) {
			assertEquals(nBlocks, m_nBlocks);
		}
		assertFalse(AVPlaySDK.closeAudioRecord());
	}
}
