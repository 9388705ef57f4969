/*
 * Plays PCM audio through an AudioTrack in streaming mode. inputData gathers small pieces in
 * m_smoothBuf until at least 4096 bytes are held, then queues them as one chunk in m_lstAudioData,
 * and a playback thread drains that list and writes each chunk to the track. playSound stops any
 * earlier track, then configures and starts a new track and thread; stopSound signals the thread
 * through m_bStop, joins it and releases the track. m_lstAudioData is the shared structure guarded
 * by its own lock.
 */
package com.mm.android.avplaysdk.render;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.ArrayList;
import java.util.List;

public class AudioRender implements Runnable {
	private final static int MAX_SMOOTH_AUDIO_LEN = 4096;
	/**
	 * 4096 * 5 / 4 = 5120 bytes, leaving room for input that crosses the 4096-byte threshold.
	 */
	private final static int MAX_SMOOTH_BUF_LEN = MAX_SMOOTH_AUDIO_LEN * 5 / 4;
	private boolean m_bStop = false;
	private Thread m_audioPlayThread;
	private byte[] m_smoothBuf = new byte[MAX_SMOOTH_BUF_LEN];
	private int m_nCurAudioLen = 0;
	private int m_nBufSize = 0;
	private AudioTrack m_audioTrack = null;
	private List<byte[]> m_lstAudioData = new ArrayList<byte[]>();

	
	public void clearBuffer(){
		synchronized (m_lstAudioData) {
			m_lstAudioData.clear();
		}
	}
	
	
	public boolean playSound(int nChannels, int nBitsPerSample, int nSamplesPerSecond) {
		int channelConfig = 0;
		int audioFormat = 0;

		if (1 == nChannels) {
			channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		} else if (2 == nChannels) {
			channelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
		} else {
			return false;
		}

		if (8 == nBitsPerSample) {
			audioFormat = AudioFormat.ENCODING_PCM_8BIT;
		} else if (16 == nBitsPerSample) {
			audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		} else {
			return false;
		}

		int sampleRateInHz = nSamplesPerSecond;

		stopSound();
		// Four times the platform minimum buffer size, to give the track headroom against write
		// gaps.
		m_nBufSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat) * 4;
		m_audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz, channelConfig, audioFormat, m_nBufSize,
				AudioTrack.MODE_STREAM);
		try {
			m_audioTrack.play();
			m_bStop = false;
			m_lstAudioData.clear();
			m_nCurAudioLen = 0;

			// A Thread can be started only once; stopSound nulls this field, so each playSound
			// normally gets a fresh thread.
			if (null == m_audioPlayThread) {
				m_audioPlayThread = new Thread(this);
			}
			m_audioPlayThread.start();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public boolean stopSound() {
		if (null == m_audioTrack) {
			return false;
		}
		if (null != m_audioPlayThread) {
			try {
				// Set before join so the playback loop sees it and returns.
				m_bStop = true;
				m_audioPlayThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		m_audioPlayThread = null;

		try {
			m_audioTrack.stop();
			m_audioTrack.release();
			m_audioTrack = null;
			m_lstAudioData.clear();
			m_nCurAudioLen = 0;
		} catch (Exception e) {
			e.printStackTrace();
			// The track is still released when stop throws, so it does not stay allocated.
			m_audioTrack.release();
			m_audioTrack = null;
			m_lstAudioData.clear();
			return false;
		}
		return true;
	}

	public int inputData(byte[] audioData, int nOffset, int nDataLen) {
		if (null == m_audioTrack) {
			return -1;
		}
		System.arraycopy(audioData, nOffset, m_smoothBuf, m_nCurAudioLen, nDataLen);
		m_nCurAudioLen += nDataLen;
		// Example: with 1000-byte inputs, the fifth call reaches 5000 bytes, which is at least
		// 4096, so one 5000-byte chunk is queued.
		if (m_nCurAudioLen < MAX_SMOOTH_AUDIO_LEN) {
			return 0;
		}
		byte[] byAudioData = new byte[m_nCurAudioLen];
		System.arraycopy(m_smoothBuf, 0, byAudioData, 0, m_nCurAudioLen);
		synchronized (m_lstAudioData) {
			// When more than five chunks are waiting, the backlog is dropped and only the newest
			// chunk is kept, which bounds latency.
			if (m_lstAudioData.size() > 5) {
				m_lstAudioData.clear();
			}
			m_lstAudioData.add(byAudioData);
			m_nCurAudioLen = 0;
		}
		return 0;
	}
	
	/**
	 * Returns a fixed 0; volume is not read from the track.
	 */
	public short getVolume() {
		return 0;
	}

	/**
	 * Always returns true without changing the track.
	 */
	public boolean setVolume(short nVolume) {
		return true;
	}

	@Override
	public void run() {
		byte[] audioData;
		List<byte[]> audioList = new ArrayList<byte[]>();
		while (!m_bStop) {
			boolean bNoData = false;
			synchronized (m_lstAudioData) {
				if (0 == m_lstAudioData.size()) {
					bNoData = true;
				}
				// The whole list is moved out under the lock, so the blocking AudioTrack.write
				// runs without holding it and inputData is not stalled.
				audioList.clear();
				for (byte[] data : m_lstAudioData) {
					audioList.add(data);
				}
				m_lstAudioData.clear();
			}
			// Sleeps only when nothing was queued, so queued audio is written without delay.
			if (bNoData) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			while (0 != audioList.size()) {
				audioData = audioList.get(0);
				audioList.remove(0);
				// Checked per chunk, so stopSound's join does not wait for the rest of the batch.
				if (m_bStop) {
					break;
				}
				int nRet = m_audioTrack.write(audioData, 0, audioData.length);
				if (640 == nRet && AudioTrack.ERROR_INVALID_OPERATION != nRet && AudioTrack.ERROR_BAD_VALUE != nRet) {
					continue;
				}
			}
		}
	}

}
