/*
 * Part of the stand-in for the video recorder (see StandInRecorder): live video. Media requests
 * start and stop a stream per channel and stream type (0 main, 1 extra). A stream sends, at
 * FRAME_RATE a second, one video frame and one audio frame in the stream format of the DHPlayer
 * stand-in (made with its makeVideoFrame / makeAudioFrame): a picture of one colour per channel,
 * and a tone per channel. It runs until stopped, until its connection closes or its login ends.
 *
 * The connection a stream goes on: protocol 6 names it in the request (the connection ID the
 * session request handed out); a protocol-5 quick-config device that did not register itself
 * sends each channel on the sub-connection registered under the channel number; otherwise the
 * login's main connection. A channel the recorder lacks, an extra stream it does not offer, or a
 * missing connection refuses the request: nothing is sent.
 */
package recorder;

import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;
import com.mm.android.avplaysdk.nativeplayer.DHPlayer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LiveHandlers {

	/** Video frames a second; each video frame comes with 1000 / FRAME_RATE ms of audio. */
	private static final int FRAME_RATE = 10;
	/** A stream starts with a key frame and sends one a second after that. */
	private static final int KEY_INTERVAL = FRAME_RATE;
	private static final int AUDIO_RATE = 8000;
	/** Picture colour (R G B) of channel n % 8. */
	private static final int[] COLOURS = { 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0x00FFFF, 0xFF00FF, 0xFFFFFF, 0x808080 };

	/** The running streams of every recorder in this process. */
	private static final List<Stream> s_streams = new CopyOnWriteArrayList<Stream>();

	private final StandInRecorder m_recorder;
	private int m_nNextConnectionID = 1;

	private LiveHandlers(StandInRecorder recorder) {
		m_recorder = recorder;
	}

	public static void register(StandInRecorder recorder) {
		final LiveHandlers live = new LiveHandlers(recorder);
		recorder.setHandler(ProtocolDefine.CMD_MEDIA, new StandInRecorder.CommandHandler() {
			public void handle(StandInRecorder.Connection conn, byte[] packet) {
				live.media(conn, packet);
			}
		});
		recorder.setHandler(ProtocolDefine.CMD_FORCE_IFRAME, new StandInRecorder.CommandHandler() {
			public void handle(StandInRecorder.Connection conn, byte[] packet) {
				live.forceIframe(conn, packet);
			}
		});
		recorder.setHandler(ProtocolDefine.CMD_SESSION, new StandInRecorder.CommandHandler() {
			public void handle(StandInRecorder.Connection conn, byte[] packet) throws IOException {
				live.session(conn, packet);
			}
		});
	}

	/**
	 * The running streams of a recorder, each as "channel type connection", e.g. "2 main sub 2"
	 * (channel 2, main stream, on the sub-connection with ID 2) or "0 extra main".
	 */
	public static List<String> getStreams(StandInRecorder recorder) {
		List<String> streams = new ArrayList<String>();
		for (Stream stream : s_streams) {
			if (stream.recorder == recorder) {
				streams.add(stream.nChannel + " " + (stream.nType == 0 ? "main" : "extra") + " "
						+ (stream.target == stream.login ? "main" : "sub " + stream.target.connectId));
			}
		}
		return streams;
	}

	private void media(StandInRecorder.Connection conn, byte[] packet) {
		StandInRecorder.Connection login = conn.getLogin();
		int nKind = packet[17];
		int nBody = ProtocolDefine.HEADER_SIZE;
		if (nKind == ProtocolDefine.MEDIA_KIND_ALL) {
			int nCount = (packet.length - nBody) / 2;
			for (int nChannel = 0; nChannel < nCount; nChannel++) {
				int nStart = packet[nBody + nChannel];
				int nType = packet[nBody + nCount + nChannel];
				if (nStart == ProtocolDefine.MEDIA_START) {
					start(login, nChannel, nType, channelConnection(login, nChannel));
				} else if (nStart == ProtocolDefine.MEDIA_STOP) {
					stop(login, nChannel, nType, -1);
				}
			}
		} else if (nKind == ProtocolDefine.MEDIA_KIND_ONE || nKind == ProtocolDefine.MEDIA_KIND_CONNECTION) {
			int nChannel = packet[8] & 0xFF;
			int nStart = packet[nBody];
			int nType = packet[nBody + 1];
			int nConnectID = nKind == ProtocolDefine.MEDIA_KIND_CONNECTION ? ProtocolDefine.getInt(packet, nBody + 4) : -1;
			if (nStart == ProtocolDefine.MEDIA_START) {
				start(login, nChannel, nType, nConnectID >= 0 ? m_recorder.getSubConnection(login, nConnectID)
						: channelConnection(login, nChannel));
			} else if (nStart == ProtocolDefine.MEDIA_STOP) {
				stop(login, nChannel, nType, nConnectID);
			}
		} else {
			System.err.println("recorder: unknown media request kind " + nKind);
		}
	}

	/** Where a stream of the channel goes when the request does not name a connection. */
	private StandInRecorder.Connection channelConnection(StandInRecorder.Connection login, int nChannel) {
		RecorderSettings settings = m_recorder.settings;
		if (settings.protocol == 5 && settings.quickConfig && !settings.autoRegister) {
			return m_recorder.getSubConnection(login, nChannel);
		}
		return login;
	}

	private void start(StandInRecorder.Connection login, int nChannel, int nType, StandInRecorder.Connection target) {
		RecorderSettings settings = m_recorder.settings;
		if (nChannel >= settings.channels || nType < 0 || nType > 1 || (nType == 1 && !settings.extraStream) || target == null) {
			System.err.println("recorder: refused live stream " + nType + " of channel " + nChannel);
			return;
		}
		synchronized (s_streams) {
			for (Stream stream : s_streams) {
				if (stream.login == login && stream.target == target && stream.nChannel == nChannel && stream.nType == nType) {
					return;
				}
			}
			Stream stream = new Stream(login, target, nChannel, nType);
			s_streams.add(stream);
			stream.start();
		}
	}

	/** Stops the login's streams of that channel and type; with nConnectID >= 0 only the one on that connection. */
	private void stop(StandInRecorder.Connection login, int nChannel, int nType, int nConnectID) {
		synchronized (s_streams) {
			for (Stream stream : s_streams) {
				if (stream.login == login && stream.nChannel == nChannel && stream.nType == nType
						&& (nConnectID < 0 || (stream.target != login && stream.target.connectId == nConnectID))) {
					stream.bRunning = false;
					s_streams.remove(stream);
				}
			}
		}
	}

	private void forceIframe(StandInRecorder.Connection conn, byte[] packet) {
		int nChannel = packet[8] & 0xFF;
		for (Stream stream : s_streams) {
			if (stream.login == conn.getLogin() && stream.nChannel == nChannel) {
				stream.bForceKey = true;
			}
		}
	}

	/**
	 * Protocol 6: hands out a connection ID for one stream of the channel named in the text, with
	 * the port to connect to. The reply carries the request's sequence ID.
	 */
	private void session(StandInRecorder.Connection conn, byte[] packet) throws IOException {
		if (m_recorder.settings.protocol < 6) {
			System.err.println("recorder: session request needs protocol 6");
			return;
		}
		String text = new String(packet, ProtocolDefine.HEADER_SIZE, packet.length - ProtocolDefine.HEADER_SIZE, StandardCharsets.UTF_8);
		int nChannel = -1;
		for (String line : text.split("\r\n")) {
			String[] keyValue = line.split(":", 2);
			if (keyValue.length == 2 && "Channel".equals(keyValue[0])) {
				try {
					nChannel = Integer.parseInt(keyValue[1].trim());
				} catch (NumberFormatException e) {
					nChannel = -1;
				}
			}
		}
		String reply;
		if (nChannel < 0 || nChannel >= m_recorder.settings.channels) {
			reply = "FaultCode:NoSuchChannel\r\n";
		} else {
			int nConnectionID;
			synchronized (this) {
				nConnectionID = m_nNextConnectionID++;
			}
			reply = "FaultCode:OK\r\nPort:" + m_recorder.getPort() + "\r\nConnectionID:" + nConnectionID + "\r\n";
		}
		byte[] data = StandInRecorder.packet(ProtocolDefine.CMD_SESSION_ACK, packet[8], 0, reply.getBytes(StandardCharsets.UTF_8));
		System.arraycopy(packet, 12, data, 12, 4);
		conn.send(data);
	}

	/** One live stream and the thread that sends it. */
	private class Stream extends Thread {
		final StandInRecorder recorder = m_recorder;
		final StandInRecorder.Connection login;
		final StandInRecorder.Connection target;
		final int nChannel;
		final int nType;
		volatile boolean bRunning = true;
		volatile boolean bForceKey = false;

		Stream(StandInRecorder.Connection login, StandInRecorder.Connection target, int nChannel, int nType) {
			super("recorder-live-" + nChannel + "-" + nType);
			setDaemon(true);
			this.login = login;
			this.target = target;
			this.nChannel = nChannel;
			this.nType = nType;
		}

		@Override
		public void run() {
			boolean bNtsc = recorder.settings.videoStandard == 1;
			int nWidth = nType == 0 ? 704 : 352;
			int nHeight = (bNtsc ? 480 : 576) / (nType == 0 ? 1 : 2);
			int nColour = COLOURS[nChannel % COLOURS.length];
			// A tone of 300 Hz + 100 Hz per channel, 16-bit mono.
			double dStep = 2 * Math.PI * (300 + 100 * nChannel) / AUDIO_RATE;
			double dPhase = 0;
			byte[] samples = new byte[2 * AUDIO_RATE / FRAME_RATE];
			long nNext = System.currentTimeMillis();
			try {
				for (int nFrame = 0; bRunning && login.isLoggedIn(); nFrame++) {
					int nTime = (int) (System.currentTimeMillis() / 1000);
					boolean bKey = nFrame % KEY_INTERVAL == 0 || bForceKey;
					bForceKey = false;
					send(DHPlayer.makeVideoFrame(bKey, FRAME_RATE, nWidth, nHeight, nTime, nColour));
					for (int i = 0; i < samples.length; i += 2) {
						int nSample = (int) (8000 * Math.sin(dPhase));
						dPhase += dStep;
						samples[i] = (byte) nSample;
						samples[i + 1] = (byte) (nSample >> 8);
					}
					send(DHPlayer.makeAudioFrame(DHPlayer.ENC_PCM16, AUDIO_RATE, nTime, samples, 0, samples.length));
					nNext += 1000 / FRAME_RATE;
					long nWait = nNext - System.currentTimeMillis();
					if (nWait > 0) {
						Thread.sleep(nWait);
					}
				}
			} catch (IOException e) {
				// The connection is gone.
			} catch (InterruptedException e) {
				// Ends the stream.
			}
			s_streams.remove(this);
		}

		private void send(byte[] frame) throws IOException {
			byte[] data = StandInRecorder.packet(ProtocolDefine.CMD_REALPLAY_DATA, nChannel, 0, frame);
			data[10] = (byte) nType;
			target.send(data);
		}
	}
}
