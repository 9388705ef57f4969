/*
 * Part of the stand-in for the video recorder (see StandInRecorder): its PTZ cameras, alarm
 * inputs and outputs, two-way talk, snapshots, GPS receiver and alarm-push subscriptions, with
 * the wire format of ProtocolDefine (CMD_PTZ_CONTROL .. CMD_PUSH).
 *
 *   PTZ      each move command (types as PTZControlRequest lists) turns the channel's camera
 *            by its speed (param 2; the tilt of a diagonal move by param 1), the app repeating
 *            it while a button is held, and a stop ends the move; presets
 *            (param 2; 0x11 stores, 0x12 deletes, 0x10 goes to) hold pan, tilt and zoom.
 *   alarms   settings.alarmIn inputs (armed at start) and settings.alarmOut outputs (off at
 *            start) with a trigger mode each (0 auto, 1 on, 2 off; setting 1 or 2 switches the
 *            output). Trigger modes can be switched off with setTriggerModeSupported(false).
 *   talk     the speaker's audio reaches the microphone: while a login's talk runs, every block
 *            it sends comes back as CMD_TALK_DATA, a DHPlayer audio frame at TALK_SAMPLE_RATE.
 *   pictures JPEGs of the channel's camera view (its colour, and a white mark that follows pan,
 *            tilt and zoom) sent as CMD_SNAPSHOT_DATA parts, once or every interval until stopped.
 *   GPS      a vehicle driving from its start point; a report every interval (CSV as
 *            CGpsSubscibe reads it) until stopped, the keep time ends or the login ends.
 *   pushes   subscriptions kept by registration ID, for the login's own session only.
 * Tests reach this state with ControlHandlers.of(recorder).
 */
package recorder;

import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;
import com.mm.android.avplaysdk.nativeplayer.DHPlayer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import recorder.StandInRecorder.CommandHandler;
import recorder.StandInRecorder.Connection;

public class ControlHandlers {

	/** Talk audio is 8000 samples a second, mono, in the encoding the talk was started with. */
	public static final int TALK_SAMPLE_RATE = 8000;
	/** Largest snapshot part. */
	private static final int SNAPSHOT_PART = 8192;
	/** Where the GPS vehicle starts, in micro-degrees. */
	private static final long GPS_START_LAT = 30280000;
	private static final long GPS_START_LON = 120150000;

	private static final Map<StandInRecorder, ControlHandlers> s_instances = new WeakHashMap<StandInRecorder, ControlHandlers>();
	private static final ScheduledExecutorService s_timer = Executors.newScheduledThreadPool(2, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "recorder-timer");
			thread.setDaemon(true);
			return thread;
		}
	});

	/** One channel's camera. */
	public static class Camera {
		/** Degrees, 0..359. */
		public int pan = 0;
		/** Degrees, -90 (down) .. 90 (up). */
		public int tilt = 0;
		/** 1..100. */
		public int zoom = 1;
		/** 0..100. */
		public int focus = 50;
		/** 0..100. */
		public int iris = 50;
		/** The PTZ type of the move running, -1 when stopped. */
		public int moving = -1;
		/** Preset number -> { pan, tilt, zoom }. */
		public final Map<Integer, int[]> presets = new TreeMap<Integer, int[]>();

		Camera copy() {
			Camera c = new Camera();
			c.pan = pan;
			c.tilt = tilt;
			c.zoom = zoom;
			c.focus = focus;
			c.iris = iris;
			c.moving = moving;
			for (Map.Entry<Integer, int[]> entry : presets.entrySet()) {
				c.presets.put(entry.getKey(), entry.getValue().clone());
			}
			return c;
		}
	}

	/** A login's talk, snapshot timers and GPS subscription. */
	private static class LoginState {
		boolean bTalk = false;
		/** The channel the microphone audio goes out on, -1 while it is not asked for. */
		int nTalkChannel = -1;
		final Map<Integer, ScheduledFuture<?>> captures = new HashMap<Integer, ScheduledFuture<?>>();
		ScheduledFuture<?> gps = null;
	}

	/** 0 PAL, 1 NTSC. */
	private final int m_nVideoStandard;
	private final Camera[] m_cameras;
	private final boolean[] m_alarmIn;
	private final boolean[] m_alarmOut;
	private final int[] m_triggerModes;
	private boolean m_bTriggerMode = true;
	private final Map<Connection, LoginState> m_logins = new HashMap<Connection, LoginState>();
	private byte[] m_lastHeard = null;
	private long m_nHeardBytes = 0;
	private long m_nLat = GPS_START_LAT;
	private long m_nLon = GPS_START_LON;
	private int m_nHeading = 45;
	private final Map<String, Map<String, String>> m_pushes = new LinkedHashMap<String, Map<String, String>>();

	private ControlHandlers(StandInRecorder recorder) {
		m_nVideoStandard = recorder.settings.videoStandard;
		m_cameras = new Camera[recorder.settings.channels];
		for (int i = 0; i < m_cameras.length; i++) {
			m_cameras[i] = new Camera();
		}
		m_alarmIn = new boolean[recorder.settings.alarmIn];
		Arrays.fill(m_alarmIn, true);
		m_alarmOut = new boolean[recorder.settings.alarmOut];
		m_triggerModes = new int[recorder.settings.alarmOut];
	}

	public static void register(StandInRecorder recorder) {
		final ControlHandlers handlers = new ControlHandlers(recorder);
		synchronized (s_instances) {
			s_instances.put(recorder, handlers);
		}
		recorder.setHandler(ProtocolDefine.CMD_PTZ_CONTROL, new CommandHandler() {
			public void handle(Connection conn, byte[] packet) {
				handlers.ptz(packet);
			}
		});
		recorder.setHandler(ProtocolDefine.CMD_ALARM_SEARCH, new CommandHandler() {
			public void handle(Connection conn, byte[] packet) throws IOException {
				handlers.alarmSearch(conn, packet);
			}
		});
		recorder.setHandler(ProtocolDefine.CMD_ALARM_OUT, new CommandHandler() {
			public void handle(Connection conn, byte[] packet) {
				handlers.alarmOut(packet);
			}
		});
		recorder.setHandler(ProtocolDefine.CMD_TALK, new CommandHandler() {
			public void handle(Connection conn, byte[] packet) {
				handlers.talk(conn, packet);
			}
		});
		recorder.setHandler(ProtocolDefine.CMD_TALK_DATA_REQUEST, new CommandHandler() {
			public void handle(Connection conn, byte[] packet) {
				handlers.talkData(conn, packet);
			}
		});
		recorder.setHandler(ProtocolDefine.CMD_TALK_AUDIO, new CommandHandler() {
			public void handle(Connection conn, byte[] packet) throws IOException {
				handlers.talkAudio(conn, packet);
			}
		});
		recorder.setHandler(ProtocolDefine.CMD_CAPTURE, new CommandHandler() {
			public void handle(Connection conn, byte[] packet) throws IOException {
				handlers.capture(conn, packet);
			}
		});
		recorder.setHandler(ProtocolDefine.CMD_GPS_SUBSCRIBE, new CommandHandler() {
			public void handle(Connection conn, byte[] packet) {
				handlers.gpsSubscribe(conn, packet);
			}
		});
		recorder.setHandler(ProtocolDefine.CMD_PUSH, new CommandHandler() {
			public void handle(Connection conn, byte[] packet) throws IOException {
				handlers.push(conn, packet);
			}
		});
	}

	/** The handlers of a recorder, for reading and changing its state. */
	public static ControlHandlers of(StandInRecorder recorder) {
		synchronized (s_instances) {
			return s_instances.get(recorder);
		}
	}

	// ---------------------------------------------------------------- state for others

	/** A copy of the camera of channel nChannel. */
	public synchronized Camera getCamera(int nChannel) {
		return m_cameras[nChannel].copy();
	}

	public synchronized boolean isAlarmInOn(int nAlarm) {
		return m_alarmIn[nAlarm];
	}

	public synchronized boolean isAlarmOutOn(int nAlarm) {
		return m_alarmOut[nAlarm];
	}

	public synchronized int getTriggerMode(int nAlarm) {
		return m_triggerModes[nAlarm];
	}

	/** Whether the alarm outputs offer trigger modes (true at start). */
	public synchronized void setTriggerModeSupported(boolean bSupported) {
		m_bTriggerMode = bSupported;
	}

	/** The last block of talk audio the speaker got, as sent, or null. */
	public synchronized byte[] getLastHeard() {
		return m_lastHeard == null ? null : m_lastHeard.clone();
	}

	public synchronized long getHeardBytes() {
		return m_nHeardBytes;
	}

	/** Registration ID -> the subscription's fields as sent (PushSetRequest's keys). */
	public synchronized Map<String, Map<String, String>> getPushSubscriptions() {
		Map<String, Map<String, String>> copy = new LinkedHashMap<String, Map<String, String>>();
		for (Map.Entry<String, Map<String, String>> entry : m_pushes.entrySet()) {
			copy.put(entry.getKey(), new LinkedHashMap<String, String>(entry.getValue()));
		}
		return copy;
	}

	// ---------------------------------------------------------------- PTZ

	private synchronized void ptz(byte[] packet) {
		int nChannel = packet[8] & 0xFF;
		if (nChannel >= m_cameras.length || packet.length < ProtocolDefine.HEADER_SIZE + 17) {
			return;
		}
		int nStart = ProtocolDefine.HEADER_SIZE;
		int nType = ProtocolDefine.getInt(packet, nStart);
		int nParam1 = ProtocolDefine.getInt(packet, nStart + 4);
		int nParam2 = ProtocolDefine.getInt(packet, nStart + 8);
		boolean bStop = packet[nStart + 16] != 0;
		Camera camera = m_cameras[nChannel];
		if (bStop) {
			camera.moving = -1;
			return;
		}
		switch (nType) {
		case 0x00:
			tilt(camera, nParam2);
			break;
		case 0x01:
			tilt(camera, -nParam2);
			break;
		case 0x02:
			pan(camera, -nParam2);
			break;
		case 0x03:
			pan(camera, nParam2);
			break;
		case 0x04:
			camera.zoom = clamp(camera.zoom + nParam2, 1, 100);
			break;
		case 0x05:
			camera.zoom = clamp(camera.zoom - nParam2, 1, 100);
			break;
		case 0x07:
			camera.focus = clamp(camera.focus + nParam2, 0, 100);
			break;
		case 0x08:
			camera.focus = clamp(camera.focus - nParam2, 0, 100);
			break;
		case 0x09:
			camera.iris = clamp(camera.iris + nParam2, 0, 100);
			break;
		case 0x0A:
			camera.iris = clamp(camera.iris - nParam2, 0, 100);
			break;
		case 0x10: {
			int[] preset = camera.presets.get(nParam2);
			if (preset != null) {
				camera.pan = preset[0];
				camera.tilt = preset[1];
				camera.zoom = preset[2];
			}
			return;
		}
		case 0x11:
			camera.presets.put(nParam2, new int[] { camera.pan, camera.tilt, camera.zoom });
			return;
		case 0x12:
			camera.presets.remove(nParam2);
			return;
		case 0x20:
			pan(camera, -nParam2);
			tilt(camera, nParam1);
			break;
		case 0x21:
			pan(camera, nParam2);
			tilt(camera, nParam1);
			break;
		case 0x22:
			pan(camera, -nParam2);
			tilt(camera, -nParam1);
			break;
		case 0x23:
			pan(camera, nParam2);
			tilt(camera, -nParam1);
			break;
		default:
			System.err.println("recorder: unknown PTZ command 0x" + Integer.toHexString(nType));
			return;
		}
		camera.moving = nType;
	}

	private static void pan(Camera camera, int nDegrees) {
		camera.pan = ((camera.pan + nDegrees) % 360 + 360) % 360;
	}

	private static void tilt(Camera camera, int nDegrees) {
		camera.tilt = clamp(camera.tilt + nDegrees, -90, 90);
	}

	private static int clamp(int nValue, int nMin, int nMax) {
		return Math.max(nMin, Math.min(nMax, nValue));
	}

	// ---------------------------------------------------------------- alarms

	private void alarmSearch(Connection conn, byte[] packet) throws IOException {
		if (packet.length < ProtocolDefine.HEADER_SIZE + 1) {
			return;
		}
		int nType = packet[ProtocolDefine.HEADER_SIZE];
		byte[] body;
		int nStatus = 0;
		synchronized (this) {
			switch (nType) {
			case ProtocolDefine.ALARM_SEARCH_INPUT:
			case ProtocolDefine.ALARM_SEARCH_OUTPUT: {
				boolean[] states = nType == ProtocolDefine.ALARM_SEARCH_INPUT ? m_alarmIn : m_alarmOut;
				body = new byte[3 + states.length];
				body[1] = (byte) states.length;
				body[2] = (byte) (m_bTriggerMode ? 1 : 0);
				for (int i = 0; i < states.length; i++) {
					body[3 + i] = (byte) (states[i] ? 1 : 0);
				}
				break;
			}
			case ProtocolDefine.ALARM_SEARCH_TRIGGER_MODE:
				if (!m_bTriggerMode) {
					body = new byte[1];
					nStatus = 1;
					break;
				}
				body = new byte[2 + m_triggerModes.length];
				body[1] = (byte) m_triggerModes.length;
				for (int i = 0; i < m_triggerModes.length; i++) {
					body[2 + i] = (byte) m_triggerModes[i];
				}
				break;
			case ProtocolDefine.ALARM_SET_TRIGGER_MODE:
				// No reply.
				if (m_bTriggerMode) {
					for (int i = 0; i < m_triggerModes.length && ProtocolDefine.HEADER_SIZE + 1 + i < packet.length; i++) {
						setTriggerMode(i, packet[ProtocolDefine.HEADER_SIZE + 1 + i]);
					}
				}
				return;
			default:
				body = new byte[1];
				nStatus = 1;
				break;
			}
		}
		body[0] = (byte) nType;
		conn.send(StandInRecorder.packet(ProtocolDefine.CMD_ALARM_SEARCH_ACK, 0, nStatus, body));
	}

	private void setTriggerMode(int nAlarm, int nMode) {
		if (nMode < 0 || nMode > 2) {
			return;
		}
		m_triggerModes[nAlarm] = nMode;
		if (nMode == 1) {
			m_alarmOut[nAlarm] = true;
		} else if (nMode == 2) {
			m_alarmOut[nAlarm] = false;
		}
	}

	/** Afkinc.DH_ALARMINPUT arms or disarms an input, DH_ALARMOUTPUT switches an output. */
	private synchronized void alarmOut(byte[] packet) {
		if (packet.length < ProtocolDefine.HEADER_SIZE + 3) {
			return;
		}
		int nType = packet[ProtocolDefine.HEADER_SIZE];
		int nAlarm = packet[ProtocolDefine.HEADER_SIZE + 1] & 0xFF;
		boolean bOn = packet[ProtocolDefine.HEADER_SIZE + 2] != 0;
		if (nType == 1 && nAlarm < m_alarmIn.length) {
			m_alarmIn[nAlarm] = bOn;
		} else if (nType == 2 && nAlarm < m_alarmOut.length) {
			m_alarmOut[nAlarm] = bOn;
		} else {
			System.err.println("recorder: no alarm " + nAlarm + " of type " + nType);
		}
	}

	// ---------------------------------------------------------------- talk

	/** The state of conn's login; states of logins that have ended are dropped here. */
	private synchronized LoginState login(Connection conn) {
		Iterator<Map.Entry<Connection, LoginState>> it = m_logins.entrySet().iterator();
		while (it.hasNext()) {
			if (!it.next().getKey().isLoggedIn()) {
				it.remove();
			}
		}
		Connection login = conn.getLogin();
		LoginState state = m_logins.get(login);
		if (state == null) {
			state = new LoginState();
			m_logins.put(login, state);
		}
		return state;
	}

	private synchronized void talk(Connection conn, byte[] packet) {
		if (packet.length < ProtocolDefine.HEADER_SIZE + 2) {
			return;
		}
		LoginState state = login(conn);
		state.bTalk = packet[ProtocolDefine.HEADER_SIZE] != 0;
	}

	private synchronized void talkData(Connection conn, byte[] packet) {
		if (packet.length < ProtocolDefine.HEADER_SIZE + 2) {
			return;
		}
		LoginState state = login(conn);
		boolean bStart = packet[ProtocolDefine.HEADER_SIZE] != 0;
		state.nTalkChannel = bStart ? packet[8] & 0xFF : -1;
	}

	/** The speaker plays the block and the microphone hears it again. */
	private void talkAudio(Connection conn, byte[] packet) throws IOException {
		int nLen = packet.length - ProtocolDefine.HEADER_SIZE;
		int nChannel;
		int nEncode;
		synchronized (this) {
			LoginState state = login(conn);
			if (!state.bTalk || nLen <= 0) {
				return;
			}
			m_lastHeard = Arrays.copyOfRange(packet, ProtocolDefine.HEADER_SIZE, packet.length);
			m_nHeardBytes += nLen;
			nChannel = state.nTalkChannel;
			nEncode = packet[17] & 0xFF;
		}
		if (nChannel < 0) {
			return;
		}
		// Encodings other than the two G.711 laws are sent as 16-bit PCM.
		int nFrameEncode = (nEncode == DHPlayer.ENC_G711A || nEncode == DHPlayer.ENC_G711U) ? nEncode : DHPlayer.ENC_PCM16;
		byte[] frame = DHPlayer.makeAudioFrame(nFrameEncode, TALK_SAMPLE_RATE, (int) (System.currentTimeMillis() / 1000),
				packet, ProtocolDefine.HEADER_SIZE, nLen);
		conn.send(StandInRecorder.packet(ProtocolDefine.CMD_TALK_DATA, nChannel, 0, frame));
	}

	// ---------------------------------------------------------------- snapshots

	private void capture(final Connection conn, byte[] packet) throws IOException {
		if (packet.length < ProtocolDefine.HEADER_SIZE + 16) {
			return;
		}
		final int nChannel = packet[8] & 0xFF;
		final int nSerial = packet[25];
		int nStart = ProtocolDefine.HEADER_SIZE;
		final int nImageSize = ProtocolDefine.getInt(packet, nStart);
		int nInterval = ProtocolDefine.getInt(packet, nStart + 4);
		int nMode = ProtocolDefine.getInt(packet, nStart + 8);
		final int nQuality = ProtocolDefine.getInt(packet, nStart + 12);
		if (nChannel >= m_cameras.length) {
			return;
		}
		synchronized (this) {
			LoginState state = login(conn);
			cancel(state.captures.remove(nChannel));
			if (nMode == ProtocolDefine.CAPTURE_TIMED) {
				// A failed send throws, which ends the repetition.
				state.captures.put(nChannel, s_timer.scheduleAtFixedRate(new Runnable() {
					public void run() {
						try {
							sendSnapshot(conn, nChannel, nSerial, nImageSize, nQuality);
						} catch (IOException e) {
							throw new IllegalStateException(e);
						}
					}
				}, 0, Math.max(1, nInterval), TimeUnit.SECONDS));
				return;
			}
		}
		if (nMode == ProtocolDefine.CAPTURE_ONCE) {
			sendSnapshot(conn, nChannel, nSerial, nImageSize, nQuality);
		}
	}

	private static void cancel(ScheduledFuture<?> future) {
		if (future != null) {
			future.cancel(false);
		}
	}

	/** The picture in parts of at most SNAPSHOT_PART bytes, then an empty part that ends it. */
	private void sendSnapshot(Connection conn, int nChannel, int nSerial, int nImageSize, int nQuality) throws IOException {
		if (!conn.isLoggedIn()) {
			throw new IOException("login ended");
		}
		byte[] jpeg = snapshot(nChannel, nImageSize, nQuality);
		int nOffset = 0;
		while (true) {
			byte[] part = Arrays.copyOfRange(jpeg, nOffset, Math.min(jpeg.length, nOffset + SNAPSHOT_PART));
			byte[] data = StandInRecorder.packet(ProtocolDefine.CMD_SNAPSHOT_DATA, nChannel, 0, part);
			data[25] = (byte) nSerial;
			conn.send(data);
			if (part.length == 0) {
				break;
			}
			nOffset += part.length;
		}
	}

	/** Width and height of an image size (0 D1, 1 HD1, 2 BCIF, 3 CIF, 4 QCIF, 5 VGA, 6 QVGA); others are CIF. */
	private int[] imageSize(int nImageSize) {
		int nLines = m_nVideoStandard == 1 ? 480 : 576;
		switch (nImageSize) {
		case 0:
			return new int[] { 704, nLines };
		case 1:
			return new int[] { 352, nLines };
		case 2:
			return new int[] { 704, nLines / 2 };
		case 4:
			return new int[] { 176, nLines / 4 };
		case 5:
			return new int[] { 640, 480 };
		case 6:
			return new int[] { 320, 240 };
		default:
			return new int[] { 352, nLines / 2 };
		}
	}

	/** The channel's colour (0xRRGGBB): hues in steps of 60 degrees, channel 0 red. */
	public static int channelColour(int nChannel) {
		int[] colours = { 0xC03030, 0xC0C030, 0x30C030, 0x30C0C0, 0x3030C0, 0xC030C0 };
		return colours[nChannel % colours.length];
	}

	/**
	 * A JPEG of what the camera sees: the channel's colour, and a white mark that moves the other
	 * way when the camera pans or tilts and grows with the zoom. Quality 1..6 (6 best).
	 */
	byte[] snapshot(int nChannel, int nImageSize, int nQuality) throws IOException {
		int[] size = imageSize(nImageSize);
		int nWidth = size[0];
		int nHeight = size[1];
		Camera camera = getCamera(nChannel);
		int nMark = Math.max(4, nHeight * camera.zoom / 100 + nHeight / 10);
		int nMarkX = (360 - camera.pan) % 360 * nWidth / 360;
		int nMarkY = (camera.tilt + 90) * (nHeight - 1) / 180;
		int[] pixels = new int[nWidth * nHeight];
		for (int y = 0; y < nHeight; y++) {
			for (int x = 0; x < nWidth; x++) {
				boolean bMark = Math.abs(y - nMarkY) < nMark / 2
						&& Math.abs(((x - nMarkX) % nWidth + nWidth + nWidth / 2) % nWidth - nWidth / 2) < nMark / 2;
				pixels[y * nWidth + x] = bMark ? 0xFFFFFF : channelColour(nChannel);
			}
		}
		BufferedImage image = new BufferedImage(nWidth, nHeight, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, nWidth, nHeight, pixels, 0, nWidth);

		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(clamp(nQuality, 1, 6) / 6f);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MemoryCacheImageOutputStream stream = new MemoryCacheImageOutputStream(out);
		writer.setOutput(stream);
		writer.write(null, new IIOImage(image, null, null), param);
		writer.dispose();
		stream.close();
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- GPS

	private synchronized void gpsSubscribe(final Connection conn, byte[] packet) {
		if (packet.length < ProtocolDefine.HEADER_SIZE + 12) {
			return;
		}
		int nStart = ProtocolDefine.HEADER_SIZE;
		boolean bStart = ProtocolDefine.getInt(packet, nStart) != 0;
		int nKeepTime = ProtocolDefine.getInt(packet, nStart + 4);
		final int nInterval = Math.max(1, ProtocolDefine.getInt(packet, nStart + 8));
		final LoginState state = login(conn);
		cancel(state.gps);
		state.gps = null;
		if (!bStart) {
			return;
		}
		final long nEnd = nKeepTime > 0 ? System.currentTimeMillis() + nKeepTime * 1000L : Long.MAX_VALUE;
		// Throwing ends the repetition: at the end of the keep time, of the login or of the
		// connection.
		state.gps = s_timer.scheduleAtFixedRate(new Runnable() {
			public void run() {
				if (System.currentTimeMillis() >= nEnd || !conn.isLoggedIn()) {
					throw new IllegalStateException("subscription ended");
				}
				try {
					conn.send(StandInRecorder.packet(ProtocolDefine.CMD_GPS_DATA, 0, 0,
							gpsReport(nInterval).getBytes(StandardCharsets.UTF_8)));
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}
		}, nInterval, nInterval, TimeUnit.SECONDS);
	}

	/**
	 * Drives nSeconds on and reports: latitude + 90e6 and longitude + 180e6 in micro-degrees,
	 * speed (km/h), height (m), heading (degrees), time, antenna ok, position fixed, satellites.
	 */
	private synchronized String gpsReport(int nSeconds) {
		int nSpeed = 36;
		double dMetres = nSpeed / 3.6 * nSeconds;
		double dRad = Math.toRadians(m_nHeading);
		m_nLat += Math.round(dMetres * Math.cos(dRad) / 111320.0 * 1e6);
		m_nLon += Math.round(dMetres * Math.sin(dRad) / (111320.0 * Math.cos(Math.toRadians(m_nLat / 1e6))) * 1e6);
		m_nHeading = (m_nHeading + 5) % 360;
		String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		return (m_nLat + 90000000) + "," + (m_nLon + 180000000) + "," + nSpeed + ",12," + m_nHeading + "," + time
				+ ",1,1,8";
	}

	// ---------------------------------------------------------------- pushes

	/** Status 1 for another login's session, an empty registration ID or an unknown one to delete. */
	private void push(Connection conn, byte[] packet) throws IOException {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		String text = new String(packet, ProtocolDefine.HEADER_SIZE, packet.length - ProtocolDefine.HEADER_SIZE, StandardCharsets.UTF_8);
		for (String line : text.split("\r\n")) {
			int nColon = line.indexOf(':');
			if (nColon > 0) {
				fields.put(line.substring(0, nColon), line.substring(nColon + 1));
			}
		}
		String registerId = fields.get("RegisterID");
		int nStatus = 1;
		synchronized (this) {
			boolean bOwnSession = String.valueOf(conn.getLogin().sessionId).equals(fields.get("Session"));
			if (bOwnSession && registerId != null && registerId.length() > 0) {
				if (packet[17] == ProtocolDefine.PUSH_SET) {
					m_pushes.put(registerId, fields);
					nStatus = 0;
				} else if (packet[17] == ProtocolDefine.PUSH_DEL && m_pushes.remove(registerId) != null) {
					nStatus = 0;
				}
			}
		}
		byte[] reply = StandInRecorder.packet(ProtocolDefine.CMD_PUSH_ACK, 0, nStatus, new byte[0]);
		System.arraycopy(packet, 12, reply, 12, 4);
		conn.send(reply);
	}
}
