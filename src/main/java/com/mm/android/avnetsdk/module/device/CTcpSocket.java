package com.mm.android.avnetsdk.module.device;

import com.mm.android.avnetsdk.protocolstack.HeartbeatRequest;
import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * One TCP connection to a device: the main connection or a sub-connection. connect and register
 * run on the caller's thread; after startReceive a receive thread reads whole packets (the
 * 32-byte header, then the body length it gives) and hands them to the operate data. When the
 * connection is lost without close() having been called, the device is told once.
 */
public class CTcpSocket implements Runnable {

	/** Disconnect notices of all sockets run one at a time, so a device hears of it once. */
	static final Object s_disConnectLock = new Object();

	/** The device's reply to the register (first) packet, header included. */
	public byte[] m_registerAck = null;

	private CDevice m_device = null;
	private COperateData m_operateData = null;
	private Socket m_socket = null;
	private InputStream m_input = null;
	private OutputStream m_output = null;
	private final Object m_writeLock = new Object();
	private volatile boolean m_bClosed = false;

	public CTcpSocket() {
	}

	public void setDevice(CDevice device) {
		m_device = device;
	}

	public void setOperateData(COperateData operateData) {
		m_operateData = operateData;
	}

	/**
	 * Opens the connection, giving up after nWaitTime ms.
	 */
	public boolean connect(String strIp, int nPort, int nWaitTime) {
		try {
			m_socket = new Socket();
			m_socket.connect(new InetSocketAddress(strIp, nPort), nWaitTime);
			m_socket.setTcpNoDelay(true);
			m_input = m_socket.getInputStream();
			m_output = m_socket.getOutputStream();
			return true;
		} catch (IOException e) {
			close();
			return false;
		} catch (IllegalArgumentException e) {
			close();
			return false;
		}
	}

	/**
	 * Sends the first packet of the connection and reads the device's reply into m_registerAck,
	 * waiting at most nWaitTime ms. False when nothing whole arrived in time.
	 */
	public boolean register(byte[] request, int nWaitTime) {
		try {
			m_socket.setSoTimeout(nWaitTime);
			if (write(0, request) != 0) {
				return false;
			}
			m_registerAck = readPacket();
			m_socket.setSoTimeout(0);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Starts the receive thread. */
	public void startReceive() {
		Thread thread = new Thread(this, "CTcpSocket " + m_socket.getRemoteSocketAddress());
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Writes data from nOffset to its end. Returns 0, or -1 when the connection is not open or
	 * the write failed.
	 */
	public int write(int nOffset, byte[] data) {
		OutputStream output = m_output;
		if (m_bClosed || output == null || data == null) {
			return -1;
		}
		synchronized (m_writeLock) {
			try {
				output.write(data, nOffset, data.length - nOffset);
				output.flush();
			} catch (IOException e) {
				return -1;
			}
		}
		return 0;
	}

	public void heartbeat() {
		write(0, new HeartbeatRequest().Serialize());
	}

	/**
	 * Closes the connection on purpose; the receive thread then ends without a disconnect notice.
	 * It does not wait for that thread, so it may run on it.
	 */
	public void close() {
		m_bClosed = true;
		if (m_socket != null) {
			try {
				m_socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void run() {
		try {
			while (!m_bClosed) {
				byte[] packet = readPacket();
				COperateData operateData = m_operateData;
				if (operateData != null) {
					try {
						operateData.onPacket(packet);
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (IOException e) {
			// Lost or closed; told below unless close() was called.
		}

		synchronized (s_disConnectLock) {
			if (!m_bClosed) {
				close();
				if (m_device != null) {
					m_device.onDisConnect();
				}
			}
		}
	}

	private byte[] readPacket() throws IOException {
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
			int n = m_input.read(buf, nOffset, nLen);
			if (n < 0) {
				throw new EOFException();
			}
			nOffset += n;
			nLen -= n;
		}
	}
}
