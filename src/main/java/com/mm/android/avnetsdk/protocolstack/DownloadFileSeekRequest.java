package com.mm.android.avnetsdk.protocolstack;

/**
 * Moves the record file a channel is sending (see ProtocolDefine.CMD_DOWNLOAD_SEEK).
 * m_nOffsetTime is in seconds from the file's start; m_nOffsetByte -1 seeks by that time.
 */
public class DownloadFileSeekRequest implements IPDU {
    public int m_nChannelID = 0;
    public int m_nConnectID = 0;
    public int m_nOffsetByte = -1;
    public int m_nOffsetTime = 0;
    public int m_nProtocolVersion = 0;

    @Override
    public byte[] Serialize() {
        byte[] data = ProtocolDefine.newPacket(ProtocolDefine.CMD_DOWNLOAD_SEEK, 13);
        int nBody = ProtocolDefine.HEADER_SIZE;
        data[8] = (byte) m_nChannelID;
        ProtocolDefine.putInt(data, nBody, m_nOffsetTime);
        ProtocolDefine.putInt(data, nBody + 4, m_nOffsetByte);
        ProtocolDefine.putInt(data, nBody + 8, m_nConnectID);
        data[nBody + 12] = (byte) m_nProtocolVersion;
        return data;
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        return false;
    }
}
