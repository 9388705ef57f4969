/*
 * Stand-in for the video recorder (DVR/NVR) that the app logs in to: a TCP server on 127.0.0.1
 * speaking the wire format described in ProtocolDefine, with the users, channel count, device
 * type and MAC of its RecorderSettings. It keeps real state: logins with session IDs, the
 * sub-connections that belong to them, and the time of each connection's last packet; a login
 * that sends nothing for the keep-alive time is dropped, and stop() drops every connection.
 *
 * Run it in-process (new StandInRecorder("--port", "0", ...).start(), getPort(), stop()) or as
 * its own process: java -cp target/classes recorder.StandInRecorder --port 37777 [--key value...]
 *
 * Commands are dispatched by code (header byte 0) to a CommandHandler; a new command is taught
 * with setHandler(code, handler) in registerHandlers(). A connection that has not logged in
 * may only send CMD_LOGIN or CMD_SUB_CONNECT; anything else from it is ignored.
 */
package recorder;

import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInRecorder {

	/** Answers one command. packet is the whole packet, header included. */
	public interface CommandHandler {
		void handle(Connection conn, byte[] packet) throws IOException;
	}

	public final RecorderSettings settings;
	private final Map<Integer, CommandHandler> m_handlers = new ConcurrentHashMap<Integer, CommandHandler>();
	private final List<Connection> m_connections = new CopyOnWriteArrayList<Connection>();
	private ServerSocket m_server = null;
	private Thread m_acceptThread = null;
	private Thread m_watchThread = null;
	private volatile boolean m_bRunning = false;
	private int m_nNextSession = 1;

	public StandInRecorder(String... args) throws IOException {
		this(RecorderSettings.parse(args));
	}

	public StandInRecorder(RecorderSettings settings) {
		this.settings = settings;
		registerHandlers();
	}

	public void setHandler(int nCommand, CommandHandler handler) {
		m_handlers.put(nCommand, handler);
	}

	private void registerHandlers() {
		setHandler(ProtocolDefine.CMD_LOGIN, new CommandHandler() {
			public void handle(Connection conn, byte[] packet) throws IOException {
				login(conn, packet);
			}
		});
		setHandler(ProtocolDefine.CMD_HEARTBEAT, new CommandHandler() {
			public void handle(Connection conn, byte[] packet) {
				// Every packet already renewed the connection's time.
			}
		});
		setHandler(ProtocolDefine.CMD_LOGOUT, new CommandHandler() {
			public void handle(Connection conn, byte[] packet) {
				conn.close();
			}
		});
		setHandler(ProtocolDefine.CMD_SUB_CONNECT, new CommandHandler() {
			public void handle(Connection conn, byte[] packet) throws IOException {
				subConnect(conn, packet);
			}
		});
		ControlHandlers.register(this);
		LiveHandlers.register(this);
		PlaybackHandlers.register(this);
		ConfigHandlers.register(this);
	}

	private void login(Connection conn, byte[] packet) throws IOException {
		int nBodyLen = packet.length - ProtocolDefine.HEADER_SIZE;
		int nSep = ProtocolDefine.HEADER_SIZE;
		while (nSep < packet.length && packet[nSep] != 0) {
			nSep++;
		}
		String user = new String(packet, ProtocolDefine.HEADER_SIZE, nSep - ProtocolDefine.HEADER_SIZE, StandardCharsets.UTF_8);
		String password = nSep < packet.length ? new String(packet, nSep + 1, packet.length - nSep - 1, StandardCharsets.UTF_8) : "";

		int nStatus;
		if (nBodyLen <= 0 || !settings.users.containsKey(user)) {
			nStatus = ProtocolDefine.LOGIN_ERR_USERNAME;
		} else if (!settings.users.get(user).equals(password)) {
			nStatus = ProtocolDefine.LOGIN_ERR_PASSWORD;
		} else if (conn.isLoggedIn()) {
			nStatus = ProtocolDefine.LOGIN_ERR_RELOGIN;
		} else {
			nStatus = ProtocolDefine.LOGIN_OK;
		}

		byte[] reply;
		if (nStatus != ProtocolDefine.LOGIN_OK) {
			reply = packet(ProtocolDefine.CMD_LOGIN_ACK, 0, nStatus, new byte[0]);
		} else {
			synchronized (this) {
				conn.sessionId = m_nNextSession++;
			}
			conn.user = user;
			byte[] type = settings.deviceType.getBytes(StandardCharsets.UTF_8);
			byte[] body = new byte[ProtocolDefine.LOGIN_ACK_DEVICE_TYPE + type.length];
			body[ProtocolDefine.LOGIN_ACK_PROTOCOL] = (byte) settings.protocol;
			body[ProtocolDefine.LOGIN_ACK_CHANNELS] = (byte) settings.channels;
			body[ProtocolDefine.LOGIN_ACK_ALARM_IN] = (byte) settings.alarmIn;
			body[ProtocolDefine.LOGIN_ACK_ALARM_OUT] = (byte) settings.alarmOut;
			body[ProtocolDefine.LOGIN_ACK_VIDEO_STANDARD] = (byte) settings.videoStandard;
			body[ProtocolDefine.LOGIN_ACK_QUICK_CONFIG] = (byte) (settings.quickConfig ? 1 : 0);
			body[ProtocolDefine.LOGIN_ACK_AUTO_REGISTER] = (byte) (settings.autoRegister ? 1 : 0);
			body[ProtocolDefine.LOGIN_ACK_EXTRA_STREAM] = (byte) (settings.extraStream ? 1 : 0);
			ProtocolDefine.putInt(body, ProtocolDefine.LOGIN_ACK_SESSION, conn.sessionId);
			System.arraycopy(settings.mac, 0, body, ProtocolDefine.LOGIN_ACK_MAC, 6);
			System.arraycopy(type, 0, body, ProtocolDefine.LOGIN_ACK_DEVICE_TYPE, type.length);
			reply = packet(ProtocolDefine.CMD_LOGIN_ACK, 0, nStatus, body);
			reply[9] = (byte) (settings.tcpOverUdp ? ProtocolDefine.SUB_CONNECT_TCP_OVER_UDP : 0);
		}
		conn.send(reply);
	}

	private void subConnect(Connection conn, byte[] packet) throws IOException {
		int nStatus = 1;
		if (packet.length >= ProtocolDefine.HEADER_SIZE + 8) {
			int nSession = ProtocolDefine.getInt(packet, ProtocolDefine.HEADER_SIZE);
			for (Connection login : m_connections) {
				if (login.main == null && login.isLoggedIn() && login.sessionId == nSession) {
					conn.connectId = ProtocolDefine.getInt(packet, ProtocolDefine.HEADER_SIZE + 4);
					conn.main = login;
					nStatus = 0;
					break;
				}
			}
		}
		byte[] reply = packet(ProtocolDefine.CMD_SUB_CONNECT_ACK, packet[8], nStatus, new byte[0]);
		reply[9] = packet[9];
		conn.send(reply);
	}

	/** A packet with the command, channel, status and body set. */
	public static byte[] packet(int nCommand, int nChannel, int nStatus, byte[] body) {
		byte[] data = ProtocolDefine.newPacket(nCommand, body.length);
		data[8] = (byte) nChannel;
		data[16] = (byte) nStatus;
		System.arraycopy(body, 0, data, ProtocolDefine.HEADER_SIZE, body.length);
		return data;
	}

	public synchronized void start() throws IOException {
		m_server = new ServerSocket();
		m_server.setReuseAddress(true);
		m_server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), settings.port));
		m_bRunning = true;
		m_acceptThread = new Thread("recorder-accept") {
			public void run() {
				acceptLoop();
			}
		};
		m_acceptThread.start();
		m_watchThread = new Thread("recorder-keepalive") {
			public void run() {
				watchLoop();
			}
		};
		m_watchThread.setDaemon(true);
		m_watchThread.start();
	}

	/** Stops listening and drops every connection. */
	public synchronized void stop() {
		if (!m_bRunning) {
			return;
		}
		m_bRunning = false;
		try {
			m_server.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		for (Connection conn : m_connections) {
			conn.close();
		}
		try {
			m_acceptThread.join();
			m_watchThread.interrupt();
			m_watchThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public int getPort() {
		return m_server.getLocalPort();
	}

	/** The users of the current logins, one entry per login. */
	public List<String> getLoggedInUsers() {
		List<String> users = new ArrayList<String>();
		for (Connection conn : m_connections) {
			if (conn.main == null && conn.isLoggedIn()) {
				users.add(conn.user);
			}
		}
		return users;
	}

	/** The open sub-connection of a login registered under nConnectId, or null. */
	public Connection getSubConnection(Connection login, int nConnectId) {
		for (Connection conn : m_connections) {
			if (conn.main == login && conn.connectId == nConnectId) {
				return conn;
			}
		}
		return null;
	}

	private void acceptLoop() {
		while (m_bRunning) {
			try {
				final Connection conn = new Connection(m_server.accept());
				m_connections.add(conn);
				new Thread("recorder-conn-" + conn.socket.getPort()) {
					public void run() {
						readLoop(conn);
					}
				}.start();
			} catch (IOException e) {
				if (m_bRunning) {
					e.printStackTrace();
				}
			}
		}
	}

	private void readLoop(Connection conn) {
		try {
			while (true) {
				byte[] packet = conn.readPacket();
				conn.lastPacketTime = System.currentTimeMillis();
				int nCommand = packet[0] & 0xFF;
				if (!conn.isLoggedIn() && nCommand != ProtocolDefine.CMD_LOGIN && nCommand != ProtocolDefine.CMD_SUB_CONNECT) {
					continue;
				}
				CommandHandler handler = m_handlers.get(nCommand);
				if (handler == null) {
					System.err.println("recorder: no handler for command 0x" + Integer.toHexString(nCommand));
				} else {
					handler.handle(conn, packet);
				}
			}
		} catch (IOException e) {
			// The client went away or the connection was closed here.
		} finally {
			conn.close();
		}
	}

	/** Drops logins and unauthenticated connections that sent nothing for the keep-alive time. */
	private void watchLoop() {
		while (m_bRunning) {
			long now = System.currentTimeMillis();
			for (Connection conn : m_connections) {
				if (conn.main == null && now - conn.lastPacketTime > settings.keepAliveSeconds * 1000L) {
					conn.close();
				}
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** One TCP connection: a login (main connection) or a sub-connection of one. */
	public class Connection {
		public final Socket socket;
		private final InputStream m_in;
		private final OutputStream m_out;
		/** The logged-in user of a main connection, null before login and after it ends. */
		public volatile String user = null;
		public int sessionId = 0;
		/** For a sub-connection, the login it belongs to; null for a main connection. */
		public volatile Connection main = null;
		public int connectId = -1;
		volatile long lastPacketTime = System.currentTimeMillis();

		Connection(Socket socket) throws IOException {
			this.socket = socket;
			socket.setTcpNoDelay(true);
			m_in = socket.getInputStream();
			m_out = socket.getOutputStream();
		}

		public boolean isLoggedIn() {
			return main != null ? main.user != null : user != null;
		}

		/** The main connection of this login: itself, or the one a sub-connection belongs to. */
		public Connection getLogin() {
			return main != null ? main : this;
		}

		public void send(byte[] packet) throws IOException {
			synchronized (m_out) {
				m_out.write(packet);
				m_out.flush();
			}
		}

		byte[] readPacket() throws IOException {
			byte[] header = new byte[ProtocolDefine.HEADER_SIZE];
			readFully(header, 0, header.length);
			int nBodyLen = ProtocolDefine.getInt(header, 4);
			if (nBodyLen < 0) {
				throw new IOException("bad body length " + nBodyLen);
			}
			byte[] packet = new byte[ProtocolDefine.HEADER_SIZE + nBodyLen];
			System.arraycopy(header, 0, packet, 0, header.length);
			readFully(packet, header.length, nBodyLen);
			return packet;
		}

		private void readFully(byte[] buf, int nOffset, int nLen) throws IOException {
			while (nLen > 0) {
				int n = m_in.read(buf, nOffset, nLen);
				if (n < 0) {
					throw new EOFException();
				}
				nOffset += n;
				nLen -= n;
			}
		}

		/** Ends this connection; for a main connection also its login and its sub-connections. */
		public void close() {
			if (!m_connections.remove(this)) {
				return;
			}
			user = null;
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			for (Connection sub : m_connections) {
				if (sub.main == this) {
					sub.close();
				}
			}
		}
	}

	public static void main(String[] args) throws Exception {
		final StandInRecorder recorder = new StandInRecorder(args);
		recorder.start();
		System.out.println("StandInRecorder listening on 127.0.0.1:" + recorder.getPort());
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				recorder.stop();
			}
		});
		recorder.m_acceptThread.join();
	}
}
