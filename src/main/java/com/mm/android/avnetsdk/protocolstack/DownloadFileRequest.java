/*
 * Builds a fixed-size CMD_DOWNLOAD packet. The channel is in header byte 8, followed by an 8-byte
 * control block: start, to-player and type bytes, then the connect ID at offset 4. After that
 * comes a DIR_ENTRY_LEN file entry copied field by field from RecordFileInfo.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.param.RecordFileInfo;

/**
 * Starts or stops sending one record file (see ProtocolDefine.CMD_DOWNLOAD). A stop needs no
 * file, and its entry is sent as zeros.
 */
public class DownloadFileRequest implements IPDU {
    public int m_nChannelID = 0;
    public boolean m_bStart = false;
    public boolean m_bToPlayer = false;
    public int m_nType = 0;
    public int m_nConnectID = 0;
    public RecordFileInfo m_fileInfo = null;

    @Override
    public byte[] Serialize() {
        // The size never depends on m_bStart, so a start and a stop packet have the same length.
        byte[] data = ProtocolDefine.newPacket(ProtocolDefine.CMD_DOWNLOAD, 8 + ProtocolDefine.DIR_ENTRY_LEN);
        int nBody = ProtocolDefine.HEADER_SIZE;
        // Only the low 8 bits of the channel are sent, so channel 257 goes out as 1.
        data[8] = (byte) m_nChannelID;
        data[nBody] = (byte) (m_bStart ? 1 : 0);
        data[nBody + 1] = (byte) (m_bToPlayer ? 1 : 0);
        data[nBody + 2] = (byte) m_nType;
        ProtocolDefine.putInt(data, nBody + 4, m_nConnectID);
        // A start with a null m_fileInfo also leaves the entry unwritten.
        if (m_bStart && m_fileInfo != null) {
            // Entry layout: start time at 0 and end time at 8, then single bytes at 16..19, start
            // cluster at 20, file size at 24, and single bytes at 28..30.
            int nPos = nBody + 8;
            ProtocolDefine.putTime(data, nPos, m_fileInfo.startTime);
            ProtocolDefine.putTime(data, nPos + 8, m_fileInfo.endTime);
            data[nPos + 16] = m_fileInfo.alarm;
            data[nPos + 17] = m_fileInfo.nAudioOrVideo;
            data[nPos + 18] = m_fileInfo.nDriveNo;
            data[nPos + 19] = m_fileInfo.nCardNo;
            ProtocolDefine.putInt(data, nPos + 20, m_fileInfo.nStartCluster);
            ProtocolDefine.putInt(data, nPos + 24, m_fileInfo.nFileSize);
            data[nPos + 28] = m_fileInfo.RecType;
            data[nPos + 29] = m_fileInfo.HInt;
            data[nPos + 30] = m_fileInfo.ImportantRecID;
        }
        return data;
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        return false;
    }
}
