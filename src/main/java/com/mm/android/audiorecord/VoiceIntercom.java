package com.mm.android.audiorecord;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.mm.android.avplaysdk.AVPlaySDK;

/**
 * Records the microphone for a talk. Its own thread reads 40 ms blocks of 16-bit samples, encodes
 * them to the asked format and hands each block to the listener.
 */
public class VoiceIntercom implements Runnable {
	private static VoiceIntercom m_instance = null;

	private AudioRecord m_audioRecord = null;
	private Thread m_recordThread = null;
	private volatile boolean m_bStop = true;
	private IVoiceIntercomListener m_listener = null;
	private AVPlaySDK.AUDIO_ENC_TYPE m_eAudioEncType = AVPlaySDK.AUDIO_ENC_TYPE.AET_PCM16;
	private int m_nBlockSamples = 0;

	public static synchronized VoiceIntercom instance() {
		if (m_instance == null) {
			m_instance = new VoiceIntercom();
		}
		return m_instance;
	}

	/**
	 * Any recording already running is stopped first. The microphone is always read as 16-bit
	 * linear samples, which G.711 needs; eAudioEncType alone sets the bytes handed on (its PCM
	 * types name their width), so eBitPerSample adds nothing to it.
	 */
	public synchronized boolean start(IVoiceIntercomListener listener, AVPlaySDK.SAMPLE_PERSEC eSamplePerSec,
			AVPlaySDK.BIT_PERSAMPLE eBitPerSample, AVPlaySDK.CHANNEL eChannel, AVPlaySDK.AUDIO_ENC_TYPE eAudioEncType) {
		stop();

		int nSampleRate = (eSamplePerSec == AVPlaySDK.SAMPLE_PERSEC.SAMPLE_PERSEC_16000) ? 16000 : 8000;
		int nMinBufSize = AudioRecord.getMinBufferSize(nSampleRate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		if (nMinBufSize <= 0) {
			return false;
		}
		m_nBlockSamples = nSampleRate / 25;
		try {
			m_audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, nSampleRate, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(nMinBufSize, m_nBlockSamples * 2 * 4));
			if (m_audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
				m_audioRecord.release();
				m_audioRecord = null;
				return false;
			}
			m_audioRecord.startRecording();
		} catch (Exception e) {
			e.printStackTrace();
			if (m_audioRecord != null) {
				m_audioRecord.release();
				m_audioRecord = null;
			}
			return false;
		}

		m_listener = listener;
		m_eAudioEncType = eAudioEncType;
		m_bStop = false;
		m_recordThread = new Thread(this);
		m_recordThread.start();
		return true;
	}

	/** Ends the recording thread and frees the microphone; false when nothing was recording. */
	public synchronized boolean stop() {
		if (m_recordThread == null) {
			return false;
		}
		m_bStop = true;
		try {
			m_recordThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		m_recordThread = null;
		try {
			m_audioRecord.stop();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		m_audioRecord.release();
		m_audioRecord = null;
		return true;
	}

	@Override
	public void run() {
		short[] samples = new short[m_nBlockSamples];
		while (!m_bStop) {
			int nRead = m_audioRecord.read(samples, 0, samples.length);
			if (nRead <= 0) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			byte[] data = encode(samples, nRead, m_eAudioEncType);
			if (!m_bStop) {
				m_listener.onVoiceData(data, 0, data.length);
			}
		}
	}

	private static byte[] encode(short[] samples, int nCount, AVPlaySDK.AUDIO_ENC_TYPE eAudioEncType) {
		byte[] data;
		switch (eAudioEncType) {
		case AET_PCM8:
			// 8-bit PCM is unsigned, 128 for silence.
			data = new byte[nCount];
			for (int i = 0; i < nCount; i++) {
				data[i] = (byte) ((samples[i] >> 8) + 128);
			}
			break;
		case AET_G711A:
			data = new byte[nCount];
			for (int i = 0; i < nCount; i++) {
				data[i] = linear2alaw(samples[i]);
			}
			break;
		case AET_G711U:
			data = new byte[nCount];
			for (int i = 0; i < nCount; i++) {
				data[i] = linear2ulaw(samples[i]);
			}
			break;
		default:
			// 16-bit PCM, little-endian.
			data = new byte[nCount * 2];
			for (int i = 0; i < nCount; i++) {
				data[2 * i] = (byte) samples[i];
				data[2 * i + 1] = (byte) (samples[i] >> 8);
			}
			break;
		}
		return data;
	}

	/** Segment end points of G.711 A-law (13-bit magnitudes) and mu-law (biased 14-bit). */
	private static final int[] SEG_AEND = { 0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF };
	private static final int[] SEG_UEND = { 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF, 0x1FFF };

	private static int segment(int nValue, int[] segEnds) {
		for (int i = 0; i < segEnds.length; i++) {
			if (nValue <= segEnds[i]) {
				return i;
			}
		}
		return segEnds.length;
	}

	/** ITU-T G.711 A-law code of a 16-bit sample (even bits inverted). */
	private static byte linear2alaw(short nSample) {
		int nValue = nSample >> 3;
		int nMask;
		if (nValue >= 0) {
			nMask = 0xD5;
		} else {
			nMask = 0x55;
			nValue = -nValue - 1;
		}
		int nSeg = segment(nValue, SEG_AEND);
		if (nSeg >= 8) {
			return (byte) (0x7F ^ nMask);
		}
		int nCode = nSeg << 4;
		nCode |= (nSeg < 2) ? (nValue >> 1) & 0x0F : (nValue >> nSeg) & 0x0F;
		return (byte) (nCode ^ nMask);
	}

	/** ITU-T G.711 mu-law code of a 16-bit sample. */
	private static byte linear2ulaw(short nSample) {
		int nValue = nSample >> 2;
		int nMask;
		if (nValue < 0) {
			nValue = -nValue;
			nMask = 0x7F;
		} else {
			nMask = 0xFF;
		}
		if (nValue > 8159) {
			nValue = 8159;
		}
		nValue += 0x84 >> 2;
		int nSeg = segment(nValue, SEG_UEND);
		if (nSeg >= 8) {
			return (byte) (0x7F ^ nMask);
		}
		int nCode = (nSeg << 4) | ((nValue >> (nSeg + 1)) & 0x0F);
		return (byte) (nCode ^ nMask);
	}
}
