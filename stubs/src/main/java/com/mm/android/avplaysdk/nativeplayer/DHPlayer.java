/*
 * Stand-in for the vendor's native decoder and renderer library behind
 * com.mm.android.avplaysdk.nativeplayer.DHPlayer: players that split a stream into frames,
 * decode video to RGB and audio to PCM, and call back IRenderListener; indexers that split a
 * stream and report key frames; and the engine that moves frames from an indexer to a player.
 * Everything is plain Java; handles are ids in maps, 0 is never a valid handle.
 *
 * Stream format (the stand-in recorder sends it, recordings hold it): frames back to back, each a
 * 20-byte header and a payload. Numbers are little-endian, like the network packets.
 *   bytes 0..3    magic "SFRM"
 *   byte 4        type: 'I' video key frame, 'P' video frame, 'A' audio
 *   byte 5        video: frames per second; audio: encoding (ENC_PCM16, ENC_G711A, ENC_G711U)
 *   bytes 6..7    video: width; audio: sample rate in Hz
 *   bytes 8..9    video: height; audio: 0
 *   bytes 10..11  0
 *   bytes 12..15  time of the frame in seconds (the clock of ProtocolDefine.getAV_Time)
 *   bytes 16..19  payload length
 *   payload       video: 3 bytes R, G, B, the colour of the whole picture; audio: mono samples,
 *                 16 bit little-endian for ENC_PCM16, one byte each for G.711
 * makeVideoFrame and makeAudioFrame build frames. A stream may be cut anywhere; bytes that are no
 * frame are skipped up to the next magic. A P frame is decoded only after a key frame, so a
 * stream or a seek must begin with an 'I' frame to be shown from its first frame.
 *
 * Time is counted in video time: each video frame lasts 1000 / frame rate ms.
 *
 * inputStream and inputData always take the bytes they are given. inputStream returns false when
 * the indexer holds INDEXER_FULL_TIME ms or more after taking them ("taken, now full": send no
 * more until told), true otherwise; an indexer with an index listener keeps no frames and is never
 * full. Only an unknown handle returns false without taking anything.
 */
package com.mm.android.avplaysdk.nativeplayer;

import com.mm.android.avplaysdk.indexer.IIndexListener;
import com.mm.android.avplaysdk.indexer.IndexInfo;
import com.mm.android.avplaysdk.render.IRenderListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DHPlayer {

	public static final int FRAME_HEADER_LEN = 20;
	public static final int ENC_PCM16 = 1;
	public static final int ENC_G711A = 2;
	public static final int ENC_G711U = 4;

	/** An indexer without an index listener is full from this much video, in ms. */
	public static final int INDEXER_FULL_TIME = 10000;
	/** A player holding more video frames than this is behind and drops up to a key frame. */
	private static final int MAX_PLAY_LIST = 100;
	/** Largest audio chunk handed to onAudioData (AudioRender takes at most 1025 bytes a call). */
	private static final int AUDIO_CHUNK = 1024;
	private static final int MAX_PAYLOAD = 1 << 20;

	private static final byte[] MAGIC = { 'S', 'F', 'R', 'M' };

	private static final Map<Long, Player> s_players = new HashMap<Long, Player>();
	private static final Map<Long, Indexer> s_indexers = new HashMap<Long, Indexer>();
	private static final Map<Long, Long> s_engines = new HashMap<Long, Long>();
	private static long s_nNextHandle = 1;
	private static int s_nStartCount = 0;

	// ---------------------------------------------------------------- library

	/** 0: started. The stand-in has no decoder to fail, so -1 and -2 do not occur. */
	public static synchronized int startup(String strAppPath) {
		s_nStartCount++;
		return 0;
	}

	/** Undoes one startup; false when the library was not started. */
	public static synchronized boolean cleanup() {
		if (s_nStartCount == 0) {
			return false;
		}
		s_nStartCount--;
		return true;
	}

	// ---------------------------------------------------------------- players

	/**
	 * A player. bPureAudio: the stream has no picture to show, so the player's own thread plays
	 * its audio while it plays; otherwise audio is played as decodeOneVideoFrame passes it.
	 */
	public static long createPlayer(int nPort, int nDelayTime, boolean bPureAudio) {
		Player player = new Player();
		player.bPureAudio = bPureAudio;
		synchronized (DHPlayer.class) {
			long hPlayer = s_nNextHandle++;
			s_players.put(hPlayer, player);
			return hPlayer;
		}
	}

	public static void destroyPlayer(long hPlayer) {
		stop(hPlayer);
		synchronized (DHPlayer.class) {
			s_players.remove(hPlayer);
		}
	}

	public static void setRenderListener(long hPlayer, IRenderListener renderListener) {
		Player player = getPlayer(hPlayer);
		if (player != null) {
			player.listener = renderListener;
		}
	}

	public static boolean play(long hPlayer, int nBufferTime) {
		final Player player = getPlayer(hPlayer);
		if (player == null) {
			return false;
		}
		synchronized (player) {
			if (player.bPlaying) {
				return true;
			}
			player.bPlaying = true;
			if (player.bPureAudio) {
				player.audioThread = new Thread(new Runnable() {
					public void run() {
						while (player.bPlaying) {
							List<Frame> audio = new ArrayList<Frame>();
							synchronized (player) {
								while (!player.frames.isEmpty()) {
									Frame frame = player.removeFirst();
									if (frame.isAudio() && player.bSound) {
										audio.add(frame);
									}
								}
							}
							playAudio(player, audio);
							try {
								Thread.sleep(20);
							} catch (InterruptedException e) {
								return;
							}
						}
					}
				}, "DHPlayer audio " + hPlayer);
				player.audioThread.start();
			}
		}
		return true;
	}

	public static void stop(long hPlayer) {
		Player player = getPlayer(hPlayer);
		if (player == null) {
			return;
		}
		Thread audioThread;
		synchronized (player) {
			player.bPlaying = false;
			player.clear();
			audioThread = player.audioThread;
			player.audioThread = null;
		}
		if (audioThread != null && audioThread != Thread.currentThread()) {
			try {
				audioThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/** Audio from now on goes to onAudioInfo (first, and on a format change) and onAudioData. */
	public static boolean playSound(long hPlayer) {
		Player player = getPlayer(hPlayer);
		if (player == null) {
			return false;
		}
		synchronized (player.audioLock) {
			player.bSound = true;
			player.nAudioRate = 0;
		}
		return true;
	}

	public static boolean stopSound(long hPlayer) {
		Player player = getPlayer(hPlayer);
		if (player == null) {
			return false;
		}
		synchronized (player.audioLock) {
			player.bSound = false;
		}
		return true;
	}

	/**
	 * Stream bytes for a player that is fed directly (live). Frames go to the play list at once;
	 * always true for a known player.
	 */
	public static boolean inputData(long hPlayer, byte[] data, int nOffset, int nLen) {
		Player player = getPlayer(hPlayer);
		if (player == null) {
			return false;
		}
		List<Frame> frames;
		synchronized (player) {
			frames = player.splitter.split(data, nOffset, nLen);
		}
		addFrames(player, frames);
		return true;
	}

	/**
	 * Takes the next video frame of the play list. Audio frames before it are played when sound is
	 * on. The frame is decoded into rgbData as width * height * 3 bytes R, G, B, rows from the
	 * top, and dataInfo gets { width, height, time }. Returns the bytes written (with bDecode
	 * false the frame is taken and nothing is written); 0 when no video frame is queued; -1 for an
	 * unknown player; and -(width * height * 3) when rgbData is null or too small, with dataInfo
	 * set and the frame left queued.
	 *
	 * Calls onVideoInfo(0, ...) on the first frame and whenever size or frame rate change,
	 * onPlayPosition when the frame's second differs from the last reported one, and onListInfo
	 * with the number of video frames left.
	 */
	public static int decodeOneVideoFrame(long hPlayer, byte[] rgbData, int[] dataInfo, boolean bDecode) {
		Player player = getPlayer(hPlayer);
		if (player == null) {
			return -1;
		}
		List<Frame> audio = new ArrayList<Frame>();
		Frame video = null;
		boolean bVideoInfo = false;
		boolean bPosition = false;
		boolean bUnsupported = false;
		int nRet = 0;
		int nListSize;
		synchronized (player) {
			while (!player.frames.isEmpty()) {
				Frame frame = player.frames.getFirst();
				if (frame.isAudio()) {
					player.removeFirst();
					if (player.bSound) {
						audio.add(frame);
					}
					continue;
				}
				if (!frame.isVideo()) {
					player.removeFirst();
					if (!player.bUnsupported) {
						// Reported once per player.
						bUnsupported = true;
						player.bUnsupported = true;
					}
					continue;
				}
				if (player.bNeedKey && !frame.isKey()) {
					player.removeFirst();
					continue;
				}
				int nNeed = frame.nWidth * frame.nHeight * 3;
				dataInfo[0] = frame.nWidth;
				dataInfo[1] = frame.nHeight;
				dataInfo[2] = frame.nTime;
				if (bDecode && nNeed > 0 && (rgbData == null || rgbData.length < nNeed)) {
					nRet = -nNeed;
					break;
				}
				player.removeFirst();
				player.bNeedKey = false;
				video = frame;
				if (bDecode) {
					fillColour(rgbData, nNeed, frame);
				}
				nRet = nNeed;
				bVideoInfo = frame.nWidth != player.nWidth || frame.nHeight != player.nHeight
						|| frame.nRate != player.nFrameRate;
				player.nWidth = frame.nWidth;
				player.nHeight = frame.nHeight;
				player.nFrameRate = frame.nRate;
				bPosition = frame.nTime != player.nLastPos;
				player.nLastPos = frame.nTime;
				break;
			}
			nListSize = player.nVideoCount;
		}
		playAudio(player, audio);
		IRenderListener listener = player.listener;
		if (listener != null) {
			if (bUnsupported) {
				listener.onVideoInfo(2, 0, 0, 0, 0);
			}
			if (bVideoInfo) {
				listener.onVideoInfo(0, video.nRate, video.nWidth, video.nHeight, video.nTime);
			}
			if (bPosition) {
				listener.onPlayPosition(video.nTime);
			}
			listener.onListInfo(nListSize);
		}
		return nRet;
	}

	/** Drops every queued frame; the next frame shown is a key frame. */
	public static void clearPlayList(long hPlayer) {
		Player player = getPlayer(hPlayer);
		if (player != null) {
			synchronized (player) {
				player.clear();
			}
		}
	}

	// ---------------------------------------------------------------- indexers

	/** An indexer: without an index listener it queues frames for sendData. */
	public static long createIndexer() {
		synchronized (DHPlayer.class) {
			long hIndexer = s_nNextHandle++;
			s_indexers.put(hIndexer, new Indexer());
			return hIndexer;
		}
	}

	public static void destroyIndexer(long hIndexer) {
		synchronized (DHPlayer.class) {
			s_indexers.remove(hIndexer);
		}
	}

	/**
	 * With a listener the indexer keeps no frames: it calls onAddOneIndex for each key frame with
	 * its time and its byte position counted from the first byte the indexer was given.
	 */
	public static void setIndexListener(long hIndexer, IIndexListener indexListener) {
		Indexer indexer = getIndexer(hIndexer);
		if (indexer != null) {
			indexer.listener = indexListener;
		}
	}

	/** See the top of this file for what false means. */
	public static boolean inputStream(long hIndexer, byte[] data, int nOffset, int nLen) {
		Indexer indexer = getIndexer(hIndexer);
		if (indexer == null) {
			return false;
		}
		List<Frame> frames;
		IIndexListener listener;
		boolean bFull = false;
		synchronized (indexer) {
			frames = indexer.splitter.split(data, nOffset, nLen);
			listener = indexer.listener;
			if (listener == null) {
				indexer.frames.addAll(frames);
				bFull = videoTime(indexer.frames) >= INDEXER_FULL_TIME;
			}
		}
		if (listener != null) {
			for (Frame frame : frames) {
				if (frame.isKey()) {
					IndexInfo indexInfo = new IndexInfo();
					indexInfo.nDateTime = frame.nTime;
					indexInfo.nFilePos = frame.nPos;
					listener.onAddOneIndex(indexInfo);
				}
			}
		}
		return !bFull;
	}

	/** Drops the queued frames and any partial frame; the next bytes start a new stream. */
	public static void clearIndexList(long hIndexer) {
		Indexer indexer = getIndexer(hIndexer);
		if (indexer != null) {
			synchronized (indexer) {
				indexer.frames.clear();
				indexer.splitter.reset();
			}
		}
	}

	/** ms of video queued in the indexer. */
	public static int getIndexRemainTime(long hIndexer) {
		Indexer indexer = getIndexer(hIndexer);
		if (indexer == null) {
			return 0;
		}
		synchronized (indexer) {
			return videoTime(indexer.frames);
		}
	}

	// ---------------------------------------------------------------- engine

	/** An engine that wants each indexer to hold nMinThreshold ms of video. */
	public static long createEngine(long nMinThreshold) {
		synchronized (DHPlayer.class) {
			long hEngine = s_nNextHandle++;
			s_engines.put(hEngine, nMinThreshold);
			return hEngine;
		}
	}

	public static boolean destroyEngine(long hEngine) {
		synchronized (DHPlayer.class) {
			return s_engines.remove(hEngine) != null;
		}
	}

	/**
	 * Moves frames from the indexer to the player until the player holds nMinThreshold ms of
	 * video or the indexer is empty. Returns 1 when the indexer is left with less than the
	 * engine's threshold (its source should send more), 2 when the player already held enough so
	 * nothing moved (pending requests can go), 0 otherwise, and -1 for an unknown handle.
	 */
	public static int sendData(long hEngine, long hIndexer, long hPlayer, int nMinThreshold) {
		Long nEngineThreshold;
		synchronized (DHPlayer.class) {
			nEngineThreshold = s_engines.get(hEngine);
		}
		Indexer indexer = getIndexer(hIndexer);
		Player player = getPlayer(hPlayer);
		if (nEngineThreshold == null || indexer == null || player == null) {
			return -1;
		}
		int nHeld;
		synchronized (player) {
			nHeld = videoTime(player.frames);
		}
		List<Frame> frames = new ArrayList<Frame>();
		int nRemain;
		synchronized (indexer) {
			while (nHeld < nMinThreshold && !indexer.frames.isEmpty()) {
				Frame frame = indexer.frames.removeFirst();
				frames.add(frame);
				nHeld += frame.duration();
			}
			nRemain = videoTime(indexer.frames);
		}
		addFrames(player, frames);
		if (nRemain < nEngineThreshold) {
			return 1;
		}
		return frames.isEmpty() ? 2 : 0;
	}

	// ---------------------------------------------------------------- frames for others

	/** One video frame whose whole picture is nRgb (0xRRGGBB). */
	public static byte[] makeVideoFrame(boolean bKey, int nFrameRate, int nWidth, int nHeight, int nTime, int nRgb) {
		byte[] frame = header(bKey ? 'I' : 'P', nFrameRate, nWidth, nHeight, nTime, 3);
		frame[FRAME_HEADER_LEN] = (byte) (nRgb >> 16);
		frame[FRAME_HEADER_LEN + 1] = (byte) (nRgb >> 8);
		frame[FRAME_HEADER_LEN + 2] = (byte) nRgb;
		return frame;
	}

	/** One audio frame of nLen bytes of samples in encoding nEncodeType (ENC_*). */
	public static byte[] makeAudioFrame(int nEncodeType, int nSampleRate, int nTime, byte[] samples, int nOffset, int nLen) {
		byte[] frame = header('A', nEncodeType, nSampleRate, 0, nTime, nLen);
		System.arraycopy(samples, nOffset, frame, FRAME_HEADER_LEN, nLen);
		return frame;
	}

	private static byte[] header(char cType, int nByte5, int nWord6, int nWord8, int nTime, int nPayloadLen) {
		byte[] frame = new byte[FRAME_HEADER_LEN + nPayloadLen];
		System.arraycopy(MAGIC, 0, frame, 0, 4);
		frame[4] = (byte) cType;
		frame[5] = (byte) nByte5;
		putShort(frame, 6, nWord6);
		putShort(frame, 8, nWord8);
		putInt(frame, 12, nTime);
		putInt(frame, 16, nPayloadLen);
		return frame;
	}

	// ---------------------------------------------------------------- internals

	private static class Frame {
		byte[] raw;
		char cType;
		/** Header byte 5: video frames per second; audio encoding (ENC_*). */
		int nRate;
		/** Header bytes 6..7: video width; audio sample rate in Hz. */
		int nWidth;
		int nHeight;
		int nTime;
		long nPos;

		boolean isAudio() {
			return cType == 'A';
		}

		boolean isVideo() {
			return cType == 'I' || cType == 'P';
		}

		boolean isKey() {
			return cType == 'I';
		}

		int duration() {
			return isVideo() ? 1000 / (nRate > 0 ? nRate : 25) : 0;
		}
	}

	/** Cuts a byte stream into frames; keeps a partial frame until the rest arrives. */
	private static class Splitter {
		private byte[] m_buf = new byte[8192];
		private int m_nLen = 0;
		/** Stream position of m_buf[0]. */
		private long m_nBasePos = 0;

		void reset() {
			m_nLen = 0;
			m_nBasePos = 0;
		}

		List<Frame> split(byte[] data, int nOffset, int nLen) {
			if (m_nLen + nLen > m_buf.length) {
				byte[] buf = new byte[Math.max(m_buf.length * 2, m_nLen + nLen)];
				System.arraycopy(m_buf, 0, buf, 0, m_nLen);
				m_buf = buf;
			}
			System.arraycopy(data, nOffset, m_buf, m_nLen, nLen);
			m_nLen += nLen;

			List<Frame> frames = new ArrayList<Frame>();
			int nPos = 0;
			while (m_nLen - nPos >= 4) {
				if (!isMagic(nPos)) {
					nPos++;
					continue;
				}
				if (m_nLen - nPos < FRAME_HEADER_LEN) {
					break;
				}
				int nPayloadLen = getInt(m_buf, nPos + 16);
				if (nPayloadLen < 0 || nPayloadLen > MAX_PAYLOAD) {
					nPos++;
					continue;
				}
				int nFrameLen = FRAME_HEADER_LEN + nPayloadLen;
				if (m_nLen - nPos < nFrameLen) {
					break;
				}
				Frame frame = new Frame();
				frame.raw = new byte[nFrameLen];
				System.arraycopy(m_buf, nPos, frame.raw, 0, nFrameLen);
				frame.cType = (char) m_buf[nPos + 4];
				frame.nRate = m_buf[nPos + 5] & 0xFF;
				frame.nWidth = getShort(m_buf, nPos + 6);
				frame.nHeight = getShort(m_buf, nPos + 8);
				frame.nTime = getInt(m_buf, nPos + 12);
				frame.nPos = m_nBasePos + nPos;
				frames.add(frame);
				nPos += nFrameLen;
			}
			System.arraycopy(m_buf, nPos, m_buf, 0, m_nLen - nPos);
			m_nLen -= nPos;
			m_nBasePos += nPos;
			return frames;
		}

		private boolean isMagic(int nPos) {
			for (int i = 0; i < 4; i++) {
				if (m_buf[nPos + i] != MAGIC[i]) {
					return false;
				}
			}
			return true;
		}
	}

	private static class Player {
		volatile IRenderListener listener;
		boolean bPureAudio;
		volatile boolean bPlaying;
		final Splitter splitter = new Splitter();
		final LinkedList<Frame> frames = new LinkedList<Frame>();
		int nVideoCount = 0;
		boolean bNeedKey = true;
		int nWidth = 0;
		int nHeight = 0;
		int nFrameRate = 0;
		int nLastPos = -1;
		boolean bUnsupported = false;
		Thread audioThread;
		/** Guards bSound, nAudioRate and the calls into the audio listener. */
		final Object audioLock = new Object();
		volatile boolean bSound = false;
		int nAudioRate = 0;

		Frame removeFirst() {
			Frame frame = frames.removeFirst();
			if (frame.isVideo()) {
				nVideoCount--;
			}
			return frame;
		}

		void clear() {
			frames.clear();
			nVideoCount = 0;
			bNeedKey = true;
			nLastPos = -1;
			splitter.reset();
		}
	}

	private static class Indexer {
		volatile IIndexListener listener;
		final Splitter splitter = new Splitter();
		final LinkedList<Frame> frames = new LinkedList<Frame>();
	}

	private static synchronized Player getPlayer(long hPlayer) {
		return s_players.get(hPlayer);
	}

	private static synchronized Indexer getIndexer(long hIndexer) {
		return s_indexers.get(hIndexer);
	}

	private static int videoTime(List<Frame> frames) {
		int nTime = 0;
		for (Frame frame : frames) {
			nTime += frame.duration();
		}
		return nTime;
	}

	/**
	 * Queues frames on the player and hands each to onFrameData (for recording). When the player
	 * has fallen behind, frames before the newest key frame are dropped and onLostFrame is called.
	 */
	private static void addFrames(Player player, List<Frame> frames) {
		if (frames.isEmpty()) {
			return;
		}
		boolean bLost = false;
		synchronized (player) {
			for (Frame frame : frames) {
				player.frames.add(frame);
				if (frame.isVideo()) {
					player.nVideoCount++;
				}
			}
			if (player.nVideoCount > MAX_PLAY_LIST) {
				int nKey = player.frames.size() - 1;
				while (nKey > 0 && !player.frames.get(nKey).isKey()) {
					nKey--;
				}
				if (nKey <= 0) {
					player.clear();
				} else {
					for (int i = 0; i < nKey; i++) {
						player.removeFirst();
					}
				}
				bLost = true;
			}
		}
		IRenderListener listener = player.listener;
		if (listener != null) {
			for (Frame frame : frames) {
				listener.onFrameData(frame.raw, 0, frame.raw.length);
			}
			if (bLost) {
				listener.onLostFrame();
			}
		}
	}

	private static void fillColour(byte[] rgbData, int nLen, Frame frame) {
		byte r = 0, g = 0, b = 0;
		if (frame.raw.length >= FRAME_HEADER_LEN + 3) {
			r = frame.raw[FRAME_HEADER_LEN];
			g = frame.raw[FRAME_HEADER_LEN + 1];
			b = frame.raw[FRAME_HEADER_LEN + 2];
		}
		for (int i = 0; i + 2 < nLen; i += 3) {
			rgbData[i] = r;
			rgbData[i + 1] = g;
			rgbData[i + 2] = b;
		}
	}

	/** Decodes audio frames to PCM16 and hands them on in chunks, while sound is on. */
	private static void playAudio(Player player, List<Frame> audio) {
		if (audio.isEmpty()) {
			return;
		}
		synchronized (player.audioLock) {
			IRenderListener listener = player.listener;
			if (!player.bSound || listener == null) {
				return;
			}
			for (Frame frame : audio) {
				byte[] pcm = decodeAudio(frame);
				if (pcm == null) {
					continue;
				}
				if (frame.nWidth != player.nAudioRate) {
					player.nAudioRate = frame.nWidth;
					listener.onAudioInfo(1, 16, frame.nWidth);
				}
				for (int i = 0; i < pcm.length; i += AUDIO_CHUNK) {
					listener.onAudioData(pcm, i, Math.min(AUDIO_CHUNK, pcm.length - i));
				}
			}
		}
	}

	private static byte[] decodeAudio(Frame frame) {
		int nLen = frame.raw.length - FRAME_HEADER_LEN;
		if (frame.nRate == ENC_PCM16) {
			byte[] pcm = new byte[nLen & ~1];
			System.arraycopy(frame.raw, FRAME_HEADER_LEN, pcm, 0, pcm.length);
			return pcm;
		}
		if (frame.nRate != ENC_G711A && frame.nRate != ENC_G711U) {
			return null;
		}
		byte[] pcm = new byte[nLen * 2];
		for (int i = 0; i < nLen; i++) {
			int nCode = frame.raw[FRAME_HEADER_LEN + i] & 0xFF;
			int nSample = frame.nRate == ENC_G711A ? alaw2linear(nCode) : ulaw2linear(nCode);
			pcm[2 * i] = (byte) nSample;
			pcm[2 * i + 1] = (byte) (nSample >> 8);
		}
		return pcm;
	}

	/** ITU-T G.711 A-law expansion to a 16-bit sample. */
	private static int alaw2linear(int nCode) {
		nCode ^= 0x55;
		int t = (nCode & 0x0F) << 4;
		int nSeg = (nCode & 0x70) >> 4;
		if (nSeg == 0) {
			t += 8;
		} else {
			t = (t + 0x108) << (nSeg - 1);
		}
		return (nCode & 0x80) != 0 ? t : -t;
	}

	/** ITU-T G.711 mu-law expansion to a 16-bit sample. */
	private static int ulaw2linear(int nCode) {
		nCode = ~nCode;
		int t = ((nCode & 0x0F) << 3) + 0x84;
		t <<= (nCode & 0x70) >> 4;
		return (nCode & 0x80) != 0 ? 0x84 - t : t - 0x84;
	}

	private static void putShort(byte[] data, int nOffset, int nValue) {
		data[nOffset] = (byte) nValue;
		data[nOffset + 1] = (byte) (nValue >> 8);
	}

	private static void putInt(byte[] data, int nOffset, int nValue) {
		data[nOffset] = (byte) nValue;
		data[nOffset + 1] = (byte) (nValue >> 8);
		data[nOffset + 2] = (byte) (nValue >> 16);
		data[nOffset + 3] = (byte) (nValue >> 24);
	}

	private static int getShort(byte[] data, int nOffset) {
		return (data[nOffset] & 0xFF) | ((data[nOffset + 1] & 0xFF) << 8);
	}

	private static int getInt(byte[] data, int nOffset) {
		return (data[nOffset] & 0xFF) | ((data[nOffset + 1] & 0xFF) << 8)
				| ((data[nOffset + 2] & 0xFF) << 16) | ((data[nOffset + 3] & 0xFF) << 24);
	}
}
