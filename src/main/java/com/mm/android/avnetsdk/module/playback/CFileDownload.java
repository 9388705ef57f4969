package com.mm.android.avnetsdk.module.playback;

import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.param.RecordFileInfo;
import com.mm.android.avnetsdk.protocolstack.DownloadFileRequest;

/**
 * Asks the device to send one record file of a channel, or to stop the file it is sending there.
 * Nothing is awaited: CPlayBack.OnEvent moves on to the next file on the receive thread, which
 * must stay free to read. The file arrives as playback data and ends with the end-of-file event.
 */
public class CFileDownload {
	private CDevice m_device = null;
	private int m_nType = 0;
	private RecordFileInfo m_fileInfo = null;
	private int m_nChannelID = 0;
	private int m_nProtocolVersion = 0;
	private int m_nConnectID = -1;

	/**
	 * nType 0 downloads a record file. fileInfo may be null when the object only stops. From
	 * protocol version 6 the stream runs on the sub connection nConnectID.
	 */
	public CFileDownload(CDevice device, int nType, RecordFileInfo fileInfo, int nChannelID,
			int nProtocolVersion, int nConnectID) {
		m_device = device;
		m_nType = nType;
		m_fileInfo = fileInfo;
		m_nChannelID = nChannelID;
		m_nProtocolVersion = nProtocolVersion;
		m_nConnectID = nConnectID;
	}

	public boolean stopDownload() {
		return sendRequest(false, false);
	}

	/**
	 * bToPlayer is true when the data feeds a player, which asks for it through a resume.
	 */
	public boolean startDownload(boolean bToPlayer) {
		if (m_fileInfo == null) {
			return false;
		}
		return sendRequest(true, bToPlayer);
	}

	private boolean sendRequest(boolean bStart, boolean bToPlayer) {
		DownloadFileRequest pdu = new DownloadFileRequest();
		pdu.m_nChannelID = m_nChannelID;
		pdu.m_bStart = bStart;
		pdu.m_bToPlayer = bToPlayer;
		pdu.m_nType = m_nType;
		pdu.m_fileInfo = m_fileInfo;
		// Before protocol version 6 the channel ID also serves as the connect ID.
		pdu.m_nConnectID = (m_nProtocolVersion >= 6) ? m_nConnectID : m_nChannelID;

		COperate op = new COperate();
		op.setSendPDU(pdu);
		return m_device.pushOperate(op) == 0;
	}
}
