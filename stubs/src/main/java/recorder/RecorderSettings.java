/*
 * Settings of the stand-in for the video recorder (see StandInRecorder): its port, users,
 * channel count, device type, MAC and the other facts it reports at login. They come from
 * arguments "--key value" and, with "--settings FILE", from a properties file using the same
 * keys (arguments win). Users are "--user name:password" (repeatable) or "user.NAME=PASSWORD"
 * lines in the file; with none given the recorder has the user admin with password admin.
 *
 *   port 37777, channels 4, device-type DVR, mac 00:11:22:33:44:55, protocol 5,
 *   video-standard 0 (PAL; 1 = NTSC), alarm-in 4, alarm-out 2, quick-config 0,
 *   auto-register 0, extra-stream 1, tcp-over-udp 0, keepalive 30 (seconds without any packet
 *   after which a login is dropped)
 */
package recorder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class RecorderSettings {
	public int port = 37777;
	public final Map<String, String> users = new LinkedHashMap<String, String>();
	public int channels = 4;
	public String deviceType = "DVR";
	public byte[] mac = parseMac("00:11:22:33:44:55");
	public int protocol = 5;
	public int videoStandard = 0;
	public int alarmIn = 4;
	public int alarmOut = 2;
	public boolean quickConfig = false;
	public boolean autoRegister = false;
	public boolean extraStream = true;
	public boolean tcpOverUdp = false;
	public int keepAliveSeconds = 30;

	public static RecorderSettings parse(String... args) throws IOException {
		Properties props = new Properties();
		for (int i = 0; i + 1 < args.length; i += 2) {
			if ("--settings".equals(args[i])) {
				InputStream in = new FileInputStream(args[i + 1]);
				try {
					props.load(in);
				} finally {
					in.close();
				}
			}
		}
		for (int i = 0; i < args.length; i += 2) {
			if (!args[i].startsWith("--") || i + 1 >= args.length) {
				throw new IllegalArgumentException("expected --key value at " + args[i]);
			}
			String key = args[i].substring(2);
			if ("user".equals(key)) {
				String[] nameAndPassword = args[i + 1].split(":", 2);
				props.setProperty("user." + nameAndPassword[0], nameAndPassword.length > 1 ? nameAndPassword[1] : "");
			} else if (!"settings".equals(key)) {
				props.setProperty(key, args[i + 1]);
			}
		}

		RecorderSettings s = new RecorderSettings();
		for (String key : props.stringPropertyNames()) {
			String value = props.getProperty(key).trim();
			if (key.startsWith("user.")) {
				s.users.put(key.substring(5), value);
			} else if ("port".equals(key)) {
				s.port = Integer.parseInt(value);
			} else if ("channels".equals(key)) {
				s.channels = Integer.parseInt(value);
			} else if ("device-type".equals(key)) {
				s.deviceType = value;
			} else if ("mac".equals(key)) {
				s.mac = parseMac(value);
			} else if ("protocol".equals(key)) {
				s.protocol = Integer.parseInt(value);
			} else if ("video-standard".equals(key)) {
				s.videoStandard = Integer.parseInt(value);
			} else if ("alarm-in".equals(key)) {
				s.alarmIn = Integer.parseInt(value);
			} else if ("alarm-out".equals(key)) {
				s.alarmOut = Integer.parseInt(value);
			} else if ("quick-config".equals(key)) {
				s.quickConfig = parseFlag(value);
			} else if ("auto-register".equals(key)) {
				s.autoRegister = parseFlag(value);
			} else if ("extra-stream".equals(key)) {
				s.extraStream = parseFlag(value);
			} else if ("tcp-over-udp".equals(key)) {
				s.tcpOverUdp = parseFlag(value);
			} else if ("keepalive".equals(key)) {
				s.keepAliveSeconds = Integer.parseInt(value);
			} else {
				throw new IllegalArgumentException("unknown setting " + key);
			}
		}
		if (s.users.isEmpty()) {
			s.users.put("admin", "admin");
		}
		return s;
	}

	private static boolean parseFlag(String value) {
		return "1".equals(value) || "true".equalsIgnoreCase(value);
	}

	/** "00:11:22:33:44:55", "00-11-22-33-44-55" or "001122334455". */
	static byte[] parseMac(String text) {
		String hex = text.replace(":", "").replace("-", "");
		if (hex.length() != 12) {
			throw new IllegalArgumentException("bad MAC " + text);
		}
		byte[] mac = new byte[6];
		for (int i = 0; i < 6; i++) {
			mac[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return mac;
	}
}
