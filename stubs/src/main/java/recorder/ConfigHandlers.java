/*
 * Part of the stand-in for the video recorder (see StandInRecorder): its configuration, system
 * information (every type but 25, through PlaybackHandlers.setSysInfoAnswer), talk formats, SMS
 * receivers and user accounts, in the formats ProtocolDefine describes; the config blobs are laid
 * out as the stand-in native library (stubs/native/NativeProtocolHelper.c) reads them.
 *
 * Each channel has a name and two streams. The main stream is fixed: D1 at the standard's full
 * frame rate (25 PAL, 30 NTSC). The extra stream may take the sizes in EXTRA_SIZES no larger than
 * a quarter of the main picture, 1 to the full frame rate, CBR or VBR, quality 1..6 and a bit rate
 * of 1..MAX_BIT_RATE kbit/s; a set asking anything else is refused and changes nothing. The
 * encode power mode is 1, one budget over all channels that holds every main and extra stream at
 * their largest. A recorder of protocol 6 or more takes its configs as JSON too ("Json" in its
 * function list) and sends channel names as text; older ones send names in 32-byte GBK slots.
 *
 * Rights: Account, Monitor and Replay (every channel) and Monitor_NN / Replay_NN per channel. The
 * user admin has every right; every other user may watch every channel and play back every
 * channel but the last, and has no Account right. A user may change their own password; changing
 * another's needs the Account right.
 */
package recorder;

import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;
import com.mm.android.avnetsdk.utilty.ResolutionTransform;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registering creates one ConfigHandlers whose state every handler shares, so the methods that
 * touch channels or SMS settings lock on it, while user accounts lock on the settings' user map
 * instead. Each handler reads its request packet, answers from that state, and hands the reply to
 * the connection; most replies echo the request's byte 8, and several also copy bytes 12 to 15
 * back. Each set first builds new values apart from the live ones, checks them with isValid or the
 * phone-number and password rules, and stores them only when every check passes.
 */
public class ConfigHandlers {

	/** Image sizes (ResolutionTransform codes) of the main stream and those the extra stream has. */
	private static final int MAIN_SIZE = 0;
	private static final int[] EXTRA_SIZES = { 3, 4, 6 };
	private static final int ENCODE_MODE = 1;
	private static final int MAX_BIT_RATE = 8192;
	private static final int MAIN_BIT_RATE = 2048;
	/** Talk formats: encoding (1 PCM, 2 G.711A, 4 G.711U), samples a second, bits a sample. */
	private static final int[][] TALK_FORMATS = { { 2, 8000, 16 }, { 1, 8000, 16 }, { 4, 8000, 16 } };
	private static final String ADMIN = "admin";
	private static final String ENCODE = "Encode";
	private static final int ENCODE_RECORD_LEN = 20;
	private static final int EXT_STREAM_MASKS = 64;
	/** Disk of the recorder: total and free MiB, fixed as its recordings (a fixed schedule) are. */
	private static final int DISK_TOTAL = 1907729;
	private static final int DISK_FREE = 1523112;

	/** One channel's name and extra stream. */
	private static class Channel {
		String name;
		int videoEnable = 1;
		int avEnable = 1;
		int audioEnable = 0;
		int imageSize = EXTRA_SIZES[0];
		int frames;
		int bitRateControl = 0;
		int quality = 4;
		int gop;
		int bitRate = 512;
	}

	private final StandInRecorder m_recorder;
	private final int m_nFullFrames;
	/** Guarded by this, as are the SMS settings. */
	private final Channel[] m_channels;
	private boolean m_bSmsEnable = false;
	private int m_nSmsType = 0;
	private String m_strSmsTitle = "";
	private List<String> m_smsReceivers = new ArrayList<String>();

	private ConfigHandlers(StandInRecorder recorder) {
		m_recorder = recorder;
		m_nFullFrames = recorder.settings.videoStandard == 1 ? 30 : 25;
		m_channels = new Channel[recorder.settings.channels];
		for (int i = 0; i < m_channels.length; i++) {
			m_channels[i] = new Channel();
			m_channels[i].name = "Channel " + (i + 1);
			m_channels[i].frames = m_nFullFrames;
			m_channels[i].gop = 2 * m_nFullFrames;
		}
	}

	public static void register(StandInRecorder recorder) {
		final ConfigHandlers config = new ConfigHandlers(recorder);
		recorder.setHandler(ProtocolDefine.CMD_CHANNEL_NAME_GET, new StandInRecorder.CommandHandler() {
			public void handle(StandInRecorder.Connection conn, byte[] packet) throws IOException {
				conn.send(config.channelNames(packet));
			}
		});
		recorder.setHandler(ProtocolDefine.CMD_CHANNEL_NAME_SET, new StandInRecorder.CommandHandler() {
			public void handle(StandInRecorder.Connection conn, byte[] packet) {
				config.setChannelNames(packet);
			}
		});
		recorder.setHandler(ProtocolDefine.CMD_CONFIG_GET, new StandInRecorder.CommandHandler() {
			public void handle(StandInRecorder.Connection conn, byte[] packet) throws IOException {
				conn.send(config.getConfig(packet));
			}
		});
		recorder.setHandler(ProtocolDefine.CMD_CONFIG_SET, new StandInRecorder.CommandHandler() {
			public void handle(StandInRecorder.Connection conn, byte[] packet) throws IOException {
				conn.send(config.setConfig(packet));
			}
		});
		recorder.setHandler(ProtocolDefine.CMD_MEDIA_ABILITY, new StandInRecorder.CommandHandler() {
			public void handle(StandInRecorder.Connection conn, byte[] packet) throws IOException {
				conn.send(config.mediaAbility(packet));
			}
		});
		recorder.setHandler(ProtocolDefine.CMD_NEW_CONFIG_GET, new StandInRecorder.CommandHandler() {
			public void handle(StandInRecorder.Connection conn, byte[] packet) throws IOException {
				conn.send(config.getNewConfig(packet));
			}
		});
		recorder.setHandler(ProtocolDefine.CMD_NEW_CONFIG_SET, new StandInRecorder.CommandHandler() {
			public void handle(StandInRecorder.Connection conn, byte[] packet) throws IOException {
				conn.send(config.setNewConfig(packet));
			}
		});
		recorder.setHandler(ProtocolDefine.CMD_SMS_SET, new StandInRecorder.CommandHandler() {
			public void handle(StandInRecorder.Connection conn, byte[] packet) throws IOException {
				conn.send(config.setSms(packet, ProtocolDefine.CMD_SMS_SET_ACK));
			}
		});
		recorder.setHandler(ProtocolDefine.CMD_SMS_CONFIG, new StandInRecorder.CommandHandler() {
			public void handle(StandInRecorder.Connection conn, byte[] packet) throws IOException {
				conn.send(config.setSms(packet, ProtocolDefine.CMD_SMS_CONFIG_ACK));
			}
		});
		recorder.setHandler(ProtocolDefine.CMD_SMS_GET, new StandInRecorder.CommandHandler() {
			public void handle(StandInRecorder.Connection conn, byte[] packet) throws IOException {
				conn.send(config.getSms(packet));
			}
		});
		recorder.setHandler(ProtocolDefine.CMD_USER, new StandInRecorder.CommandHandler() {
			public void handle(StandInRecorder.Connection conn, byte[] packet) throws IOException {
				conn.send(config.user(conn, packet));
			}
		});

		PlaybackHandlers.setSysInfoAnswer(ProtocolDefine.SYSINFO_DEVICE_ATTR, new SysInfo(ProtocolDefine.SYSINFO_DEVICE_ATTR));
		PlaybackHandlers.setSysInfoAnswer(ProtocolDefine.SYSINFO_DISK, new SysInfo(ProtocolDefine.SYSINFO_DISK));
		PlaybackHandlers.setSysInfoAnswer(ProtocolDefine.SYSINFO_VIDEO_PROPERTY, new SysInfo(ProtocolDefine.SYSINFO_VIDEO_PROPERTY));
		PlaybackHandlers.setSysInfoAnswer(ProtocolDefine.SYSINFO_DEVICE_ID, new SysInfo(ProtocolDefine.SYSINFO_DEVICE_ID));
		PlaybackHandlers.setSysInfoAnswer(ProtocolDefine.SYSINFO_VERSION, new SysInfo(ProtocolDefine.SYSINFO_VERSION));
		PlaybackHandlers.setSysInfoAnswer(ProtocolDefine.SYSINFO_TALK_FORMAT, new SysInfo(ProtocolDefine.SYSINFO_TALK_FORMAT));
		PlaybackHandlers.setSysInfoAnswer(ProtocolDefine.SYSINFO_FUNCTIONS, new SysInfo(ProtocolDefine.SYSINFO_FUNCTIONS));
		PlaybackHandlers.setSysInfoAnswer(ProtocolDefine.SYSINFO_FRONT_CAPTURE, new SysInfo(ProtocolDefine.SYSINFO_FRONT_CAPTURE));
	}

	/** The answer of one system-information type; every answer follows from the recorder's settings. */
	private static class SysInfo implements PlaybackHandlers.SysInfoAnswer {
		private final int m_nType;

		SysInfo(int nType) {
			m_nType = nType;
		}

		public byte[] answer(StandInRecorder recorder, StandInRecorder.Connection conn, int nSubType) {
			RecorderSettings s = recorder.settings;
			int nFullFrames = s.videoStandard == 1 ? 30 : 25;
			switch (m_nType) {
			case ProtocolDefine.SYSINFO_DEVICE_ATTR:
				return new byte[] { (byte) s.protocol, 0, (byte) s.channels, (byte) s.channels, (byte) s.alarmIn, (byte) s.alarmOut };
			case ProtocolDefine.SYSINFO_DISK:
				return ints(1, DISK_TOTAL, DISK_FREE, 1);
			case ProtocolDefine.SYSINFO_VIDEO_PROPERTY:
				return ints(ENCODE_MODE);
			case ProtocolDefine.SYSINFO_DEVICE_ID:
				return hex(s.mac).getBytes(StandardCharsets.UTF_8);
			case ProtocolDefine.SYSINFO_VERSION:
				return ("2.0." + s.protocol).getBytes(StandardCharsets.UTF_8);
			case ProtocolDefine.SYSINFO_TALK_FORMAT: {
				int[] values = new int[TALK_FORMATS.length * 3];
				for (int i = 0; i < TALK_FORMATS.length; i++) {
					System.arraycopy(TALK_FORMATS[i], 0, values, i * 3, 3);
				}
				return ints(values);
			}
			case ProtocolDefine.SYSINFO_FUNCTIONS:
				return ("FTP:1:1&&NTP:1:1&&SNAP:1:1&&ENCODE OPTION:1:1" + (isJson(s) ? "&&CONFIG:1:Json" : ""))
						.getBytes(StandardCharsets.UTF_8);
			case ProtocolDefine.SYSINFO_FRONT_CAPTURE: {
				int[] values = new int[(1 + EXTRA_SIZES.length) * 2];
				values[0] = MAIN_SIZE;
				values[1] = nFullFrames;
				for (int i = 0; i < EXTRA_SIZES.length; i++) {
					values[2 + i * 2] = EXTRA_SIZES[i];
					values[3 + i * 2] = nFullFrames;
				}
				return ints(values);
			}
			default:
				return null;
			}
		}
	}

	private static boolean isJson(RecorderSettings s) {
		return s.protocol >= 6;
	}

	// ---------------------------------------------------------------- channel names

	private synchronized byte[] channelNames(byte[] packet) {
		int nFormat = isJson(m_recorder.settings) ? ProtocolDefine.CHANNEL_NAME_TEXT : ProtocolDefine.CHANNEL_NAME_SLOTS;
		byte[] body;
		if (nFormat == ProtocolDefine.CHANNEL_NAME_SLOTS) {
			body = new byte[m_channels.length * ProtocolDefine.CHANNEL_NAME_SLOT_LEN];
			for (int i = 0; i < m_channels.length; i++) {
				byte[] name = m_channels[i].name.getBytes(Charset.forName("GBK"));
				System.arraycopy(name, 0, body, i * ProtocolDefine.CHANNEL_NAME_SLOT_LEN, name.length);
			}
		} else {
			StringBuilder names = new StringBuilder();
			for (int i = 0; i < m_channels.length; i++) {
				names.append(i > 0 ? "&&" : "").append(m_channels[i].name);
			}
			body = names.toString().getBytes(StandardCharsets.UTF_8);
		}
		byte[] reply = StandInRecorder.packet(ProtocolDefine.CMD_CHANNEL_NAME_GET_ACK, 0, 0, body);
		reply[17] = (byte) nFormat;
		return reply;
	}

	/** A name list of the wrong length, or a slot name too long, leaves every name as it was. */
	private synchronized void setChannelNames(byte[] packet) {
		int nBody = packet.length - ProtocolDefine.HEADER_SIZE;
		String[] names;
		if (packet[17] == ProtocolDefine.CHANNEL_NAME_SLOTS) {
			if (nBody != m_channels.length * ProtocolDefine.CHANNEL_NAME_SLOT_LEN) {
				return;
			}
			names = new String[m_channels.length];
			for (int i = 0; i < names.length; i++) {
				int nSlot = ProtocolDefine.HEADER_SIZE + i * ProtocolDefine.CHANNEL_NAME_SLOT_LEN;
				int nLen = 0;
				while (nLen < ProtocolDefine.CHANNEL_NAME_SLOT_LEN && packet[nSlot + nLen] != 0) {
					nLen++;
				}
				names[i] = new String(packet, nSlot, nLen, Charset.forName("GBK"));
			}
		} else {
			names = new String(packet, ProtocolDefine.HEADER_SIZE, nBody, StandardCharsets.UTF_8).split("&&", -1);
			if (names.length != m_channels.length) {
				return;
			}
			for (String name : names) {
				if (name.getBytes(Charset.forName("GBK")).length > ProtocolDefine.CHANNEL_NAME_SLOT_LEN) {
					return;
				}
			}
		}
		for (int i = 0; i < names.length; i++) {
			m_channels[i].name = names[i];
		}
	}

	// ---------------------------------------------------------------- configs

	private synchronized byte[] getConfig(byte[] packet) {
		int nType = ProtocolDefine.getInt(packet, ProtocolDefine.HEADER_SIZE);
		int nSubType = ProtocolDefine.getInt(packet, ProtocolDefine.HEADER_SIZE + 4);
		byte[] body = null;
		if (nType == ProtocolDefine.CONFIG_ENCODE && nSubType == 0) {
			body = new byte[m_channels.length * ENCODE_RECORD_LEN];
			for (int i = 0; i < m_channels.length; i++) {
				Channel c = m_channels[i];
				int nRec = i * ENCODE_RECORD_LEN;
				byte[] fields = { MAIN_SIZE, (byte) m_nFullFrames, (byte) c.videoEnable, (byte) c.avEnable, (byte) c.audioEnable,
						(byte) c.imageSize, (byte) c.frames, (byte) c.bitRateControl, (byte) c.quality };
				System.arraycopy(fields, 0, body, nRec, fields.length);
				ProtocolDefine.putInt(body, nRec + 12, c.gop);
				ProtocolDefine.putInt(body, nRec + 16, c.bitRate);
			}
		} else if (nType == ProtocolDefine.CONFIG_DSP_CAP && nSubType == 1) {
			int nPower = m_channels.length * m_nFullFrames * (ResolutionTransform.GetFenbianLv(MAIN_SIZE, m_recorder.settings.videoStandard)
					+ ResolutionTransform.GetFenbianLv(EXTRA_SIZES[0], m_recorder.settings.videoStandard));
			body = ints(nPower, m_channels.length, m_channels.length);
		}
		return reply(ProtocolDefine.CMD_CONFIG_GET_ACK, packet, body);
	}

	/** Only the encode options can be set, and of them only the extra stream's; main fields are ignored. */
	private synchronized byte[] setConfig(byte[] packet) {
		int nType = ProtocolDefine.getInt(packet, ProtocolDefine.HEADER_SIZE);
		int nSubType = ProtocolDefine.getInt(packet, ProtocolDefine.HEADER_SIZE + 4);
		int nBlob = ProtocolDefine.HEADER_SIZE + 12;
		int nStatus = 1;
		if (nType == ProtocolDefine.CONFIG_ENCODE && nSubType == 0
				&& packet.length - nBlob == m_channels.length * ENCODE_RECORD_LEN) {
			Channel[] next = new Channel[m_channels.length];
			nStatus = 0;
			for (int i = 0; i < next.length; i++) {
				int nRec = nBlob + i * ENCODE_RECORD_LEN;
				Channel c = new Channel();
				c.name = m_channels[i].name;
				c.videoEnable = packet[nRec + 2];
				c.avEnable = packet[nRec + 3];
				c.audioEnable = packet[nRec + 4];
				c.imageSize = packet[nRec + 5];
				c.frames = packet[nRec + 6];
				c.bitRateControl = packet[nRec + 7];
				c.quality = packet[nRec + 8];
				c.gop = ProtocolDefine.getInt(packet, nRec + 12);
				c.bitRate = ProtocolDefine.getInt(packet, nRec + 16);
				if (!isValid(c)) {
					nStatus = 1;
				}
				next[i] = c;
			}
			if (nStatus == 0) {
				System.arraycopy(next, 0, m_channels, 0, next.length);
			}
		}
		return StandInRecorder.packet(ProtocolDefine.CMD_CONFIG_SET_ACK, packet[8], nStatus, new byte[0]);
	}

	private boolean isValid(Channel c) {
		return c.imageSize >= 0 && c.imageSize < 32 && (extraSizeMask(MAIN_SIZE) & (1 << c.imageSize)) != 0
				&& c.frames >= 1 && c.frames <= m_nFullFrames
				&& (c.bitRateControl == 0 || c.bitRateControl == 1)
				&& c.quality >= 1 && c.quality <= 6
				&& c.bitRate >= 1 && c.bitRate <= MAX_BIT_RATE
				&& (c.videoEnable == 0 || c.videoEnable == 1) && (c.audioEnable == 0 || c.audioEnable == 1);
	}

	/** The extra sizes allowed while the main stream has size nMainSize, a bit per size. */
	private int extraSizeMask(int nMainSize) {
		int nStandard = m_recorder.settings.videoStandard;
		int nMask = 0;
		for (int nSize : EXTRA_SIZES) {
			if (ResolutionTransform.GetFenbianLv(nSize, nStandard) * 4 <= ResolutionTransform.GetFenbianLv(nMainSize, nStandard)) {
				nMask |= 1 << nSize;
			}
		}
		return nMask;
	}

	private synchronized byte[] mediaAbility(byte[] packet) {
		int nChannelID = ProtocolDefine.getInt(packet, ProtocolDefine.HEADER_SIZE);
		int nInfoType = ProtocolDefine.getInt(packet, ProtocolDefine.HEADER_SIZE + 4);
		byte[] body = null;
		if (nInfoType == ProtocolDefine.MEDIA_ABILITY_EXTRA_RESOLUTIONS) {
			int nChannel = (nChannelID >> 8) - 1;
			if ((nChannelID & 0xFF) == 2 && nChannel >= 0 && nChannel < m_channels.length) {
				StringBuilder lines = new StringBuilder();
				int nMask = extraSizeMask(MAIN_SIZE);
				for (int nSize = 0; nSize < 32; nSize++) {
					if ((nMask & (1 << nSize)) != 0) {
						lines.append("ExtraResolution_1:").append(nSize).append('&').append(m_nFullFrames).append("\r\n");
					}
				}
				body = lines.toString().getBytes(StandardCharsets.UTF_8);
			}
		} else if (nInfoType == ProtocolDefine.MEDIA_ABILITY_EXTRA_STREAM) {
			int[] values = new int[1 + EXT_STREAM_MASKS];
			values[0] = 0x01 | (m_recorder.settings.extraStream ? 0x02 : 0);
			for (int nMain = 0; nMain < EXT_STREAM_MASKS; nMain++) {
				values[1 + nMain] = m_recorder.settings.extraStream ? extraSizeMask(nMain) : 0;
			}
			body = ints(values);
		}
		return reply(ProtocolDefine.CMD_MEDIA_ABILITY_ACK, packet, body);
	}

	// ---------------------------------------------------------------- JSON configs

	private synchronized byte[] getNewConfig(byte[] packet) {
		int nChannel = ProtocolDefine.getInt(packet, ProtocolDefine.HEADER_SIZE);
		String name = new String(packet, ProtocolDefine.HEADER_SIZE + 4, packet.length - ProtocolDefine.HEADER_SIZE - 4, StandardCharsets.UTF_8);
		byte[] body = null;
		if (isJson(m_recorder.settings) && ENCODE.equals(name) && nChannel >= 0 && nChannel < m_channels.length) {
			body = encodeJson(nChannel).getBytes(StandardCharsets.UTF_8);
		}
		byte[] reply = reply(ProtocolDefine.CMD_NEW_CONFIG_GET_ACK, packet, body);
		System.arraycopy(packet, 12, reply, 12, 4);
		return reply;
	}

	private String encodeJson(int nChannel) {
		Channel c = m_channels[nChannel];
		int nStandard = m_recorder.settings.videoStandard;
		int[] main = ResolutionTransform.GetWidthHeight(MAIN_SIZE, nStandard);
		int[] extra = ResolutionTransform.GetWidthHeight(c.imageSize, nStandard);
		return "{\"Encode\":{\"Name\":" + quote(c.name)
				+ ",\"MainFormat\":[{\"AudioEn\":1,\"VideoEn\":1,\"Video\":{\"Width\":" + main[0] + ",\"Height\":" + main[1]
				+ ",\"FPS\":" + m_nFullFrames + ",\"BitRateControl\":\"CBR\",\"BitRate\":" + MAIN_BIT_RATE
				+ ",\"Quality\":4,\"GOP\":" + 2 * m_nFullFrames + "}}]"
				+ ",\"ExtraFormat\":[{\"AudioEn\":" + c.audioEnable + ",\"VideoEn\":" + c.videoEnable + ",\"Video\":{\"Width\":"
				+ extra[0] + ",\"Height\":" + extra[1] + ",\"BitRateControl\":\"" + (c.bitRateControl == 0 ? "CBR" : "VBR")
				+ "\",\"BitRate\":" + c.bitRate + ",\"FPS\":" + c.frames + ",\"Quality\":" + c.quality + ",\"GOP\":" + c.gop
				+ "}}]}}";
	}

	/**
	 * Takes the name and the extra stream of an Encode document; the main stream must stay as it
	 * is (NEW_CONFIG_ERR_CANNOT_SET otherwise). Anything missing, unknown or out of range is
	 * NEW_CONFIG_ERR_PARAM.
	 */
	@SuppressWarnings("unchecked")
	private synchronized byte[] setNewConfig(byte[] packet) {
		int nBody = ProtocolDefine.HEADER_SIZE;
		int nStatus = ProtocolDefine.NEW_CONFIG_ERR_PARAM;
		try {
			int nChannel = ProtocolDefine.getInt(packet, nBody);
			int nNameLen = ProtocolDefine.getInt(packet, nBody + 4);
			String name = new String(packet, nBody + 8, nNameLen, StandardCharsets.UTF_8);
			int nJson = nBody + 8 + nNameLen;
			String json = new String(packet, nJson, packet.length - nJson, StandardCharsets.UTF_8);
			if (isJson(m_recorder.settings) && ENCODE.equals(name) && nChannel >= 0 && nChannel < m_channels.length) {
				Map<String, Object> encode = (Map<String, Object>) ((Map<String, Object>) new JsonReader(json).read()).get(ENCODE);
				Map<String, Object> mainVideo = (Map<String, Object>) ((Map<String, Object>) ((List<Object>) encode.get("MainFormat")).get(0)).get("Video");
				Map<String, Object> extra = (Map<String, Object>) ((List<Object>) encode.get("ExtraFormat")).get(0);
				Map<String, Object> video = (Map<String, Object>) extra.get("Video");
				int nStandard = m_recorder.settings.videoStandard;
				int[] main = ResolutionTransform.GetWidthHeight(MAIN_SIZE, nStandard);
				Channel c = new Channel();
				c.name = (String) encode.get("Name");
				c.avEnable = m_channels[nChannel].avEnable;
				c.audioEnable = intOf(extra, "AudioEn");
				c.videoEnable = intOf(extra, "VideoEn");
				// A size of the other video standard is refused like an unknown one.
				c.imageSize = ResolutionTransform.getImageSize(intOf(video, "Width"), intOf(video, "Height"));
				int[] size = ResolutionTransform.GetWidthHeight(c.imageSize, nStandard);
				if (size[0] != intOf(video, "Width") || size[1] != intOf(video, "Height")) {
					c.imageSize = -1;
				}
				c.frames = intOf(video, "FPS");
				String control = (String) video.get("BitRateControl");
				c.bitRateControl = "CBR".equals(control) ? 0 : "VBR".equals(control) ? 1 : -1;
				c.quality = intOf(video, "Quality");
				c.bitRate = intOf(video, "BitRate");
				c.gop = intOf(video, "GOP");
				if (intOf(mainVideo, "Width") != main[0] || intOf(mainVideo, "Height") != main[1] || intOf(mainVideo, "FPS") != m_nFullFrames) {
					nStatus = ProtocolDefine.NEW_CONFIG_ERR_CANNOT_SET;
				} else if (c.name != null && c.name.getBytes(Charset.forName("GBK")).length <= ProtocolDefine.CHANNEL_NAME_SLOT_LEN
						&& isValid(c)) {
					m_channels[nChannel] = c;
					nStatus = ProtocolDefine.NEW_CONFIG_OK;
				}
			}
		} catch (RuntimeException e) {
			// Bad JSON, a missing key or a value of the wrong kind: a parameter error.
		}
		byte[] reply = StandInRecorder.packet(ProtocolDefine.CMD_NEW_CONFIG_SET_ACK, packet[8], nStatus, new byte[0]);
		System.arraycopy(packet, 12, reply, 12, 4);
		return reply;
	}

	private static int intOf(Map<String, Object> map, String key) {
		return ((Number) map.get(key)).intValue();
	}

	private static String quote(String text) {
		StringBuilder out = new StringBuilder("\"");
		for (char ch : text.toCharArray()) {
			if (ch == '"' || ch == '\\') {
				out.append('\\').append(ch);
			} else if (ch < 0x20) {
				out.append(String.format("\\u%04x", (int) ch));
			} else {
				out.append(ch);
			}
		}
		return out.append('"').toString();
	}

	/** Reads one JSON value: objects as Map, arrays as List, numbers as Double, and strings, booleans, null. */
	private static class JsonReader {
		private final String m_text;
		private int m_nPos = 0;

		JsonReader(String text) {
			m_text = text;
		}

		Object read() {
			Object value = value();
			skipSpace();
			if (m_nPos != m_text.length()) {
				throw new IllegalArgumentException("text after the JSON value at " + m_nPos);
			}
			return value;
		}

		private Object value() {
			skipSpace();
			char ch = peek();
			if (ch == '{') {
				Map<String, Object> map = new LinkedHashMap<String, Object>();
				m_nPos++;
				skipSpace();
				if (peek() == '}') {
					m_nPos++;
					return map;
				}
				do {
					skipSpace();
					String key = string();
					skipSpace();
					expect(':');
					map.put(key, value());
					skipSpace();
				} while (take(','));
				expect('}');
				return map;
			} else if (ch == '[') {
				List<Object> list = new ArrayList<Object>();
				m_nPos++;
				skipSpace();
				if (peek() == ']') {
					m_nPos++;
					return list;
				}
				do {
					list.add(value());
					skipSpace();
				} while (take(','));
				expect(']');
				return list;
			} else if (ch == '"') {
				return string();
			} else if (m_text.startsWith("true", m_nPos)) {
				m_nPos += 4;
				return Boolean.TRUE;
			} else if (m_text.startsWith("false", m_nPos)) {
				m_nPos += 5;
				return Boolean.FALSE;
			} else if (m_text.startsWith("null", m_nPos)) {
				m_nPos += 4;
				return null;
			}
			int nStart = m_nPos;
			while (m_nPos < m_text.length() && "+-0123456789.eE".indexOf(m_text.charAt(m_nPos)) >= 0) {
				m_nPos++;
			}
			return Double.valueOf(m_text.substring(nStart, m_nPos));
		}

		private String string() {
			expect('"');
			StringBuilder out = new StringBuilder();
			while (true) {
				char ch = m_text.charAt(m_nPos++);
				if (ch == '"') {
					return out.toString();
				}
				if (ch == '\\') {
					char esc = m_text.charAt(m_nPos++);
					switch (esc) {
					case 'n': out.append('\n'); break;
					case 'r': out.append('\r'); break;
					case 't': out.append('\t'); break;
					case 'b': out.append('\b'); break;
					case 'f': out.append('\f'); break;
					case 'u':
						out.append((char) Integer.parseInt(m_text.substring(m_nPos, m_nPos + 4), 16));
						m_nPos += 4;
						break;
					default: out.append(esc); break;
					}
				} else {
					out.append(ch);
				}
			}
		}

		private void skipSpace() {
			while (m_nPos < m_text.length() && Character.isWhitespace(m_text.charAt(m_nPos))) {
				m_nPos++;
			}
		}

		private char peek() {
			if (m_nPos >= m_text.length()) {
				throw new IllegalArgumentException("JSON ends early");
			}
			return m_text.charAt(m_nPos);
		}

		private boolean take(char ch) {
			if (m_nPos < m_text.length() && m_text.charAt(m_nPos) == ch) {
				m_nPos++;
				return true;
			}
			return false;
		}

		private void expect(char ch) {
			if (!take(ch)) {
				throw new IllegalArgumentException("expected " + ch + " at " + m_nPos);
			}
		}
	}

	// ---------------------------------------------------------------- SMS

	/** Receivers must be phone numbers (digits, optionally after a '+'); otherwise nothing changes. */
	private synchronized byte[] setSms(byte[] packet, int nReply) {
		boolean bEnable = false;
		int nType = 0;
		String title = "";
		List<String> receivers = new ArrayList<String>();
		int nStatus = 0;
		String text = new String(packet, ProtocolDefine.HEADER_SIZE, packet.length - ProtocolDefine.HEADER_SIZE, StandardCharsets.UTF_8);
		try {
			for (String line : text.split("\r\n")) {
				int nColon = line.indexOf(':');
				if (nColon < 0) {
					continue;
				}
				String key = line.substring(0, nColon);
				String value = line.substring(nColon + 1);
				if ("Enable".equals(key)) {
					bEnable = "1".equals(value);
				} else if ("Type".equals(key)) {
					nType = Integer.parseInt(value);
				} else if ("Title".equals(key)) {
					title = value;
				} else if ("Receivers".equals(key)) {
					for (String number : value.split(",")) {
						if (number.length() > 0) {
							if (!number.matches("\\+?[0-9]+")) {
								nStatus = 1;
							}
							receivers.add(number);
						}
					}
				}
			}
		} catch (NumberFormatException e) {
			nStatus = 1;
		}
		if (nStatus == 0) {
			m_bSmsEnable = bEnable;
			m_nSmsType = nType;
			m_strSmsTitle = title;
			m_smsReceivers = receivers;
		}
		byte[] reply = StandInRecorder.packet(nReply, packet[8], nStatus, new byte[0]);
		System.arraycopy(packet, 12, reply, 12, 4);
		return reply;
	}

	private synchronized byte[] getSms(byte[] packet) {
		StringBuilder receivers = new StringBuilder();
		for (String number : m_smsReceivers) {
			receivers.append(receivers.length() > 0 ? "," : "").append(number);
		}
		String text = "Enable:" + (m_bSmsEnable ? 1 : 0) + "\r\nType:" + m_nSmsType + "\r\nTitle:" + m_strSmsTitle
				+ "\r\nReceivers:" + receivers + "\r\n";
		byte[] reply = StandInRecorder.packet(ProtocolDefine.CMD_SMS_GET_ACK, packet[8], 0, text.getBytes(StandardCharsets.UTF_8));
		System.arraycopy(packet, 12, reply, 12, 4);
		return reply;
	}

	// ---------------------------------------------------------------- users

	/** Right IDs: Account 1, Monitor 2, Replay 3, then Monitor_NN and Replay_NN per channel. */
	private int monitorID(int nChannel) {
		return 4 + nChannel;
	}

	private int replayID(int nChannel) {
		return 4 + m_channels.length + nChannel;
	}

	private List<Integer> rightsOf(String user) {
		List<Integer> rights = new ArrayList<Integer>();
		if (ADMIN.equals(user)) {
			rights.add(1);
			rights.add(2);
			rights.add(3);
			return rights;
		}
		for (int i = 0; i < m_channels.length; i++) {
			rights.add(monitorID(i));
		}
		for (int i = 0; i < m_channels.length - 1; i++) {
			rights.add(replayID(i));
		}
		return rights;
	}

	private byte[] user(StandInRecorder.Connection conn, byte[] packet) {
		int nKind = packet[17];
		byte[] reply;
		if (nKind == ProtocolDefine.USER_AUTH_LIST) {
			StringBuilder text = new StringBuilder("1:Account&&2:Monitor&&3:Replay");
			for (int i = 0; i < m_channels.length; i++) {
				text.append(String.format("&&%d:Monitor_%02d", monitorID(i), i + 1));
			}
			for (int i = 0; i < m_channels.length; i++) {
				text.append(String.format("&&%d:Replay_%02d", replayID(i), i + 1));
			}
			reply = StandInRecorder.packet(ProtocolDefine.CMD_USER_ACK, 0, 0, text.toString().getBytes(StandardCharsets.UTF_8));
		} else if (nKind == ProtocolDefine.USER_ACCOUNTS) {
			StringBuilder text = new StringBuilder();
			int nID = 1;
			synchronized (m_recorder.settings.users) {
				for (String name : m_recorder.settings.users.keySet()) {
					StringBuilder rights = new StringBuilder();
					for (int nRight : rightsOf(name)) {
						rights.append(rights.length() > 0 ? "," : "").append(nRight);
					}
					text.append(nID > 1 ? "&&" : "").append(nID).append(':').append(name).append(':')
							.append(ADMIN.equals(name) ? "admin" : "user").append("::").append(rights);
					nID++;
				}
			}
			reply = StandInRecorder.packet(ProtocolDefine.CMD_USER_ACK, 0, 0, text.toString().getBytes(StandardCharsets.UTF_8));
		} else if (nKind == ProtocolDefine.USER_MODIFY_PASSWORD) {
			reply = StandInRecorder.packet(ProtocolDefine.CMD_USER_ACK, 0, modifyPassword(conn, packet), new byte[0]);
		} else {
			reply = StandInRecorder.packet(ProtocolDefine.CMD_USER_ACK, 0, 1, new byte[0]);
		}
		reply[17] = (byte) nKind;
		return reply;
	}

	/**
	 * 0 changed; 1 no such user; 2 wrong old password; 3 the new passwords differ; 4 another
	 * user's password without the Account right; 5 a new password empty or longer than 32 bytes;
	 * 6 a new password equal to the user name.
	 */
	private int modifyPassword(StandInRecorder.Connection conn, byte[] packet) {
		String[] fields = new String(packet, ProtocolDefine.HEADER_SIZE, packet.length - ProtocolDefine.HEADER_SIZE, StandardCharsets.UTF_8)
				.split("\0", -1);
		if (fields.length < 4) {
			return 1;
		}
		String name = fields[0];
		String newPassword = fields[2];
		Map<String, String> users = m_recorder.settings.users;
		synchronized (users) {
			if (!users.containsKey(name)) {
				return 1;
			}
			if (!users.get(name).equals(fields[1])) {
				return 2;
			}
			if (!newPassword.equals(fields[3])) {
				return 3;
			}
			String login = conn.getLogin().user;
			if (!name.equals(login) && !rightsOf(login).contains(1)) {
				return 4;
			}
			int nLen = newPassword.getBytes(StandardCharsets.UTF_8).length;
			if (nLen == 0 || nLen > 32) {
				return 5;
			}
			if (newPassword.equals(name)) {
				return 6;
			}
			users.put(name, newPassword);
		}
		return 0;
	}

	// ---------------------------------------------------------------- helpers

	/** A reply with the request's channel: status 0 and body, or status 1 and no body when body is null. */
	private static byte[] reply(int nCommand, byte[] request, byte[] body) {
		return StandInRecorder.packet(nCommand, request[8], body == null ? 1 : 0, body == null ? new byte[0] : body);
	}

	private static byte[] ints(int... values) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] four = new byte[4];
		for (int value : values) {
			ProtocolDefine.putInt(four, 0, value);
			out.write(four, 0, 4);
		}
		return out.toByteArray();
	}

	private static String hex(byte[] bytes) {
		StringBuilder out = new StringBuilder();
		for (byte b : bytes) {
			out.append(String.format("%02X", b & 0xFF));
		}
		return out.toString();
	}
}
