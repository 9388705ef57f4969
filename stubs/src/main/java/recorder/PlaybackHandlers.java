/*
 * Part of the stand-in for the video recorder (see StandInRecorder): its recordings, record
 * search, playback and download, and the system-information command (it answers type 25, record
 * enable; other handler files add the answers of their types with setSysInfoAnswer).
 *
 * Recordings: every day each channel has a video record at the top of each hour, RECORD_SECONDS
 * long, and a picture (a JPEG) at half past each hour. A video record is FRAME_RATE frames a
 * second in the stream format of the DHPlayer stand-in (made with its makeVideoFrame), a key frame
 * starting each second, each frame of its own colour (videoColour); its record type is the hour
 * % 3 (0 regular, 1 alarm, 2 motion). Pictures have record type 9 and show pictureColour.
 *
 * A search lists the records of a channel that overlap the range, oldest first, a page of at most
 * SEARCH_PAGE_SIZE. A download sends one record as CMD_PLAYBACK_DATA packets (one video frame, or
 * up to PICTURE_PART bytes of the picture, each), then CMD_PLAYBACK_END, as fast as the
 * connection takes them: on the login's main connection, or with protocol 6 on the sub-connection
 * the request names. A channel's playback (per login) keeps its pause state from file to file
 * until CMD_DOWNLOAD_STOP; a playback whose first file goes to a player starts paused unless the
 * client resumed it already. Pause holds the sending before the next packet; a seek moves the
 * file being sent to the key frame starting that second.
 */
package recorder;

import com.mm.android.avnetsdk.param.AV_Time;
import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;
import com.mm.android.avplaysdk.nativeplayer.DHPlayer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class PlaybackHandlers {

	public static final int FRAME_RATE = 8;
	public static final int RECORD_SECONDS = 4;
	public static final int PICTURE_RECORD_TYPE = 9;
	/** DIRINFO2 nAudioOrVideo of a video record; a picture has 0. */
	private static final int VIDEO = 16;
	private static final int WIDTH = 352;
	private static final int HEIGHT = 288;
	private static final int PICTURE_PART = 4096;
	/** The record types this recorder writes for video: regular, alarm, motion. */
	private static final int VIDEO_RECORD_TYPES = 3;

	/** Answers one system-information type. */
	public interface SysInfoAnswer {
		/** The reply body, or null when the recorder cannot answer (status 1). */
		byte[] answer(StandInRecorder recorder, StandInRecorder.Connection conn, int nSubType);
	}

	private static final Map<Integer, SysInfoAnswer> s_sysInfo = new ConcurrentHashMap<Integer, SysInfoAnswer>();

	private final StandInRecorder m_recorder;
	/** The channel playbacks of this recorder's logins. Guarded by this. */
	private final List<Playback> m_playbacks = new ArrayList<Playback>();

	private PlaybackHandlers(StandInRecorder recorder) {
		m_recorder = recorder;
	}

	public static void register(StandInRecorder recorder) {
		final PlaybackHandlers playback = new PlaybackHandlers(recorder);
		setSysInfoAnswer(25, new SysInfoAnswer() {
			public byte[] answer(StandInRecorder recorder, StandInRecorder.Connection conn, int nSubType) {
				// The recorder answers the new A5 record query, which lists pictures.
				byte[] body = new byte[4];
				ProtocolDefine.putInt(body, 0, 1);
				return body;
			}
		});
		recorder.setHandler(ProtocolDefine.CMD_SYSINFO, new StandInRecorder.CommandHandler() {
			public void handle(StandInRecorder.Connection conn, byte[] packet) throws IOException {
				playback.sysInfo(conn, packet);
			}
		});
		recorder.setHandler(ProtocolDefine.CMD_SEARCH_RECORD, new StandInRecorder.CommandHandler() {
			public void handle(StandInRecorder.Connection conn, byte[] packet) throws IOException {
				playback.search(conn, packet);
			}
		});
		recorder.setHandler(ProtocolDefine.CMD_DOWNLOAD, new StandInRecorder.CommandHandler() {
			public void handle(StandInRecorder.Connection conn, byte[] packet) {
				playback.download(conn, packet);
			}
		});
		recorder.setHandler(ProtocolDefine.CMD_DOWNLOAD_PAUSE, new StandInRecorder.CommandHandler() {
			public void handle(StandInRecorder.Connection conn, byte[] packet) {
				// A resume may come before the first file starts (the player asked for data at
				// once), so it makes the playback; a pause without one has nothing to hold.
				boolean bPause = packet[ProtocolDefine.HEADER_SIZE] == 1;
				Playback pb = playback.getPlayback(conn.getLogin(), packet[8] & 0xFF, !bPause);
				if (pb != null) {
					pb.setPaused(bPause);
				}
			}
		});
		recorder.setHandler(ProtocolDefine.CMD_DOWNLOAD_SEEK, new StandInRecorder.CommandHandler() {
			public void handle(StandInRecorder.Connection conn, byte[] packet) {
				Playback pb = playback.getPlayback(conn.getLogin(), packet[8] & 0xFF, false);
				if (pb != null) {
					pb.seek(ProtocolDefine.getInt(packet, ProtocolDefine.HEADER_SIZE),
							ProtocolDefine.getInt(packet, ProtocolDefine.HEADER_SIZE + 4));
				}
			}
		});
		recorder.setHandler(ProtocolDefine.CMD_DOWNLOAD_STOP, new StandInRecorder.CommandHandler() {
			public void handle(StandInRecorder.Connection conn, byte[] packet) {
				playback.stopPlayback(conn.getLogin(), packet[8] & 0xFF);
			}
		});
	}

	/** Sets the answer of a system-information type, for every recorder in this process. */
	public static void setSysInfoAnswer(int nType, SysInfoAnswer answer) {
		s_sysInfo.put(nType, answer);
	}

	/** The colour of frame nFrame (0-based) of the video record of that channel and hour. */
	public static int videoColour(int nChannel, int nHour, int nFrame) {
		return (nChannel % 8) * 32 << 16 | nHour * 10 << 8 | nFrame * 7;
	}

	/** The colour of the picture of that channel and hour. */
	public static int pictureColour(int nChannel, int nHour) {
		return 0xFFFFFF - videoColour(nChannel, nHour, 0);
	}

	// ---------------------------------------------------------------- commands

	private void sysInfo(StandInRecorder.Connection conn, byte[] packet) throws IOException {
		int nType = ProtocolDefine.getInt(packet, ProtocolDefine.HEADER_SIZE);
		int nSubType = ProtocolDefine.getInt(packet, ProtocolDefine.HEADER_SIZE + 4);
		SysInfoAnswer answer = s_sysInfo.get(nType);
		byte[] body = answer == null ? null : answer.answer(m_recorder, conn, nSubType);
		byte[] reply = StandInRecorder.packet(ProtocolDefine.CMD_SYSINFO_ACK, packet[8], body == null ? 1 : 0,
				body == null ? new byte[0] : body);
		reply[17] = (byte) nType;
		System.arraycopy(packet, 12, reply, 12, 4);
		conn.send(reply);
	}

	private void search(StandInRecorder.Connection conn, byte[] packet) throws IOException {
		int nBody = ProtocolDefine.HEADER_SIZE;
		int nChannel = packet[8] & 0xFF;
		long nFrom = readTime(packet, nBody);
		long nTo = readTime(packet, nBody + 8);
		int nRecordType = packet[nBody + 16] & 0xFF;
		boolean bNext = packet[nBody + 18] == 1;
		boolean bFull = packet[nBody + 19] == 1;
		boolean bNewA5 = packet[nBody + 20] == 1;

		byte[] reply;
		if (nChannel >= m_recorder.settings.channels || (nRecordType == PICTURE_RECORD_TYPE && !bNewA5)) {
			reply = StandInRecorder.packet(ProtocolDefine.CMD_SEARCH_RECORD_ACK, nChannel, 1, new byte[0]);
		} else {
			List<Record> found = find(nChannel, nFrom, nTo, nRecordType, bNext);
			byte[] entries = new byte[found.size() * ProtocolDefine.DIR_ENTRY_LEN];
			for (int i = 0; i < found.size(); i++) {
				found.get(i).putEntry(entries, i * ProtocolDefine.DIR_ENTRY_LEN, bFull);
			}
			reply = StandInRecorder.packet(ProtocolDefine.CMD_SEARCH_RECORD_ACK, nChannel, 0, entries);
		}
		System.arraycopy(packet, 12, reply, 12, 4);
		conn.send(reply);
	}

	private void download(StandInRecorder.Connection conn, byte[] packet) {
		StandInRecorder.Connection login = conn.getLogin();
		int nBody = ProtocolDefine.HEADER_SIZE;
		int nChannel = packet[8] & 0xFF;
		if (packet[nBody] != 1) {
			Playback pb = getPlayback(login, nChannel, false);
			if (pb != null) {
				pb.stopFile();
			}
			return;
		}
		boolean bToPlayer = packet[nBody + 1] == 1;
		int nType = packet[nBody + 2];
		int nConnectID = ProtocolDefine.getInt(packet, nBody + 4);
		int nEntry = nBody + 8;
		Record rec = null;
		if (nType == 0 && nChannel < m_recorder.settings.channels) {
			rec = Record.at(nChannel, readTime(packet, nEntry), packet[nEntry + 17] == 0);
		}
		StandInRecorder.Connection target = m_recorder.settings.protocol >= 6
				? m_recorder.getSubConnection(login, nConnectID) : login;
		if (rec == null || target == null) {
			System.err.println("recorder: refused download on channel " + nChannel);
			return;
		}
		getPlayback(login, nChannel, true).startFile(rec, target, bToPlayer);
	}

	private void stopPlayback(StandInRecorder.Connection login, int nChannel) {
		Playback pb;
		synchronized (this) {
			pb = getPlayback(login, nChannel, false);
			m_playbacks.remove(pb);
		}
		if (pb != null) {
			pb.stopFile();
		}
	}

	/** The login's playback of the channel; with bCreate a new one when it has none. */
	private synchronized Playback getPlayback(StandInRecorder.Connection login, int nChannel, boolean bCreate) {
		Iterator<Playback> it = m_playbacks.iterator();
		while (it.hasNext()) {
			Playback pb = it.next();
			if (!pb.login.isLoggedIn()) {
				it.remove();
			} else if (pb.login == login && pb.nChannel == nChannel) {
				return pb;
			}
		}
		if (!bCreate) {
			return null;
		}
		Playback pb = new Playback(login, nChannel);
		m_playbacks.add(pb);
		return pb;
	}

	/**
	 * The records of the channel overlapping nFrom..nTo (seconds), oldest first, at most one page.
	 * A later page leaves out records ending at nFrom, which the page before listed.
	 */
	private static List<Record> find(int nChannel, long nFrom, long nTo, int nRecordType, boolean bNext) {
		List<Record> found = new ArrayList<Record>();
		if (nRecordType != PICTURE_RECORD_TYPE && nRecordType >= VIDEO_RECORD_TYPES) {
			return found;
		}
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(nFrom * 1000);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		while (found.size() < ProtocolDefine.SEARCH_PAGE_SIZE && day.getTimeInMillis() / 1000 <= nTo) {
			for (int nHour = 0; nHour < 24 && found.size() < ProtocolDefine.SEARCH_PAGE_SIZE; nHour++) {
				Calendar at = (Calendar) day.clone();
				at.set(Calendar.HOUR_OF_DAY, nHour);
				if (nRecordType == PICTURE_RECORD_TYPE) {
					at.set(Calendar.MINUTE, 30);
				}
				Record rec = new Record(nChannel, at.getTimeInMillis() / 1000, nRecordType == PICTURE_RECORD_TYPE);
				if (nRecordType != 0 && rec.getRecordType() != nRecordType) {
					continue;
				}
				long nEnd = rec.getEnd();
				if ((bNext ? nEnd > nFrom : nEnd >= nFrom) && rec.nStart <= nTo) {
					found.add(rec);
				}
			}
			day.add(Calendar.DATE, 1);
		}
		return found;
	}

	/** A time in the 8-byte layout of the playback commands, as local seconds. */
	private static long readTime(byte[] data, int nOffset) {
		AV_Time time = new AV_Time((data[nOffset] & 0xFF) | (data[nOffset + 1] & 0xFF) << 8, data[nOffset + 2],
				data[nOffset + 3], data[nOffset + 4], data[nOffset + 5], data[nOffset + 6], 0);
		return ProtocolDefine.getSeconds(time);
	}

	// ---------------------------------------------------------------- recordings

	/** One recording: a video record or a picture. */
	private static class Record {
		final int nChannel;
		/** Local time in seconds, as ProtocolDefine.getSeconds gives it. */
		final long nStart;
		final boolean bPicture;
		final int nHour;

		Record(int nChannel, long nStart, boolean bPicture) {
			this.nChannel = nChannel;
			this.nStart = nStart;
			this.bPicture = bPicture;
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(nStart * 1000);
			nHour = cal.get(Calendar.HOUR_OF_DAY);
		}

		/** The recording of the channel starting at nStart, or null when there is none. */
		static Record at(int nChannel, long nStart, boolean bPicture) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(nStart * 1000);
			if (cal.get(Calendar.MINUTE) != (bPicture ? 30 : 0) || cal.get(Calendar.SECOND) != 0) {
				return null;
			}
			return new Record(nChannel, nStart, bPicture);
		}

		long getEnd() {
			return bPicture ? nStart : nStart + RECORD_SECONDS;
		}

		int getRecordType() {
			return bPicture ? PICTURE_RECORD_TYPE : nHour % VIDEO_RECORD_TYPES;
		}

		/** The packet bodies of the file: video frames, or parts of the picture. */
		List<byte[]> getParts() {
			List<byte[]> parts = new ArrayList<byte[]>();
			if (bPicture) {
				byte[] jpeg = jpeg(pictureColour(nChannel, nHour));
				for (int nPos = 0; nPos < jpeg.length; nPos += PICTURE_PART) {
					parts.add(Arrays.copyOfRange(jpeg, nPos, Math.min(jpeg.length, nPos + PICTURE_PART)));
				}
			} else {
				for (int i = 0; i < RECORD_SECONDS * FRAME_RATE; i++) {
					parts.add(DHPlayer.makeVideoFrame(i % FRAME_RATE == 0, FRAME_RATE, WIDTH, HEIGHT,
							(int) (nStart + i / FRAME_RATE), videoColour(nChannel, nHour, i)));
				}
			}
			return parts;
		}

		/** The second (from the start) a part begins, or -1 when playing cannot start there. */
		int getKeySecond(int nPart) {
			if (bPicture) {
				return nPart == 0 ? 0 : -1;
			}
			return nPart % FRAME_RATE == 0 ? nPart / FRAME_RATE : -1;
		}

		void putEntry(byte[] data, int nPos, boolean bFull) {
			int nSize = 0;
			for (byte[] part : getParts()) {
				nSize += part.length;
			}
			ProtocolDefine.putTime(data, nPos, ProtocolDefine.getAV_Time(nStart));
			ProtocolDefine.putTime(data, nPos + 8, ProtocolDefine.getAV_Time(getEnd()));
			data[nPos + 17] = (byte) (bPicture ? 0 : VIDEO);
			data[nPos + 19] = (byte) nChannel;
			ProtocolDefine.putInt(data, nPos + 20, (int) (nStart / 60));
			ProtocolDefine.putInt(data, nPos + 24, (nSize + 1023) / 1024);
			if (bFull) {
				data[nPos + 28] = (byte) getRecordType();
			}
		}

		private static byte[] jpeg(int nColour) {
			BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
			int[] pixels = new int[WIDTH * HEIGHT];
			Arrays.fill(pixels, nColour);
			image.setRGB(0, 0, WIDTH, HEIGHT, pixels, 0, WIDTH);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				ImageIO.write(image, "jpg", out);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			return out.toByteArray();
		}
	}

	// ---------------------------------------------------------------- playback

	/** A login's playback of one channel: its pause state and the file being sent. */
	private class Playback {
		final StandInRecorder.Connection login;
		final int nChannel;
		/** -1 until the client pauses, resumes or starts a file; then 1 paused, 0 running. */
		private int m_nPaused = -1;
		private Sender m_sender = null;

		Playback(StandInRecorder.Connection login, int nChannel) {
			this.login = login;
			this.nChannel = nChannel;
		}

		synchronized boolean isPaused() {
			return m_nPaused == 1;
		}

		synchronized void setPaused(boolean bPaused) {
			m_nPaused = bPaused ? 1 : 0;
			notifyAll();
		}

		void startFile(Record rec, StandInRecorder.Connection target, boolean bToPlayer) {
			stopFile();
			synchronized (this) {
				if (m_nPaused < 0) {
					m_nPaused = bToPlayer ? 1 : 0;
				}
				m_sender = new Sender(this, rec, target);
				m_sender.start();
			}
		}

		/** Stops the file being sent; nothing of it is sent after this returns. */
		void stopFile() {
			Sender sender;
			synchronized (this) {
				sender = m_sender;
				m_sender = null;
				if (sender != null) {
					sender.bRunning = false;
					notifyAll();
				}
			}
			if (sender != null && sender != Thread.currentThread()) {
				try {
					sender.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}

		synchronized void seek(int nSeconds, int nByte) {
			if (m_sender != null) {
				m_sender.seek(nSeconds, nByte);
			}
		}

		synchronized void fileDone(Sender sender) {
			if (m_sender == sender) {
				m_sender = null;
			}
		}
	}

	/** Sends one file of a playback on its own thread. Its fields are guarded by the playback. */
	private class Sender extends Thread {
		private final Playback m_playback;
		private final Record m_record;
		private final StandInRecorder.Connection m_target;
		private final List<byte[]> m_parts;
		volatile boolean bRunning = true;
		private int m_nNext = 0;

		Sender(Playback playback, Record record, StandInRecorder.Connection target) {
			super("recorder-playback-" + playback.nChannel);
			setDaemon(true);
			m_playback = playback;
			m_record = record;
			m_target = target;
			m_parts = record.getParts();
		}

		/** Moves to the first key part at or after nSeconds, or with nByte >= 0 at or after that byte. */
		void seek(int nSeconds, int nByte) {
			int nPos = 0;
			for (int i = 0; i < m_parts.size(); i++) {
				int nKey = m_record.getKeySecond(i);
				if (nKey >= 0 && (nByte >= 0 ? nPos >= nByte : nKey >= nSeconds)) {
					m_nNext = i;
					return;
				}
				nPos += m_parts.get(i).length;
			}
			m_nNext = m_parts.size();
		}

		@Override
		public void run() {
			try {
				while (true) {
					byte[] part;
					synchronized (m_playback) {
						while (bRunning && m_playback.isPaused()) {
							m_playback.wait();
						}
						if (!bRunning) {
							return;
						}
						if (m_nNext >= m_parts.size()) {
							break;
						}
						part = m_parts.get(m_nNext++);
					}
					if (!m_playback.login.isLoggedIn()) {
						return;
					}
					m_target.send(StandInRecorder.packet(ProtocolDefine.CMD_PLAYBACK_DATA, m_playback.nChannel, 0, part));
				}
				m_target.send(StandInRecorder.packet(ProtocolDefine.CMD_PLAYBACK_END, m_playback.nChannel, 0, new byte[0]));
			} catch (IOException e) {
				// The connection is gone.
			} catch (InterruptedException e) {
				// Ends the file.
			} finally {
				m_playback.fileDone(this);
			}
		}
	}
}
