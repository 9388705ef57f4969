package com.mm.android.avnetsdk.protocolstack;

/**
 * Pauses or resumes the playback of a channel (see ProtocolDefine.CMD_DOWNLOAD_PAUSE). The
 * protocol version and connect ID are set only from protocol version 6.
 */
public class DownloadFilePauseRequest implements IPDU {
    private int m_nChannelID = 0;
    private boolean m_bPause = false;
    public int mProtocalVer = 0;
    public int mConnectId = 0;

    public void setChannelID(int nChannelID) {
        m_nChannelID = nChannelID;
    }

    public void setPause(boolean bPause) {
        m_bPause = bPause;
    }

    @Override
    public byte[] Serialize() {
        byte[] data = ProtocolDefine.newPacket(ProtocolDefine.CMD_DOWNLOAD_PAUSE, 8);
        int nBody = ProtocolDefine.HEADER_SIZE;
        data[8] = (byte) m_nChannelID;
        data[nBody] = (byte) (m_bPause ? 1 : 0);
        data[nBody + 1] = (byte) mProtocalVer;
        ProtocolDefine.putInt(data, nBody + 4, mConnectId);
        return data;
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        return false;
    }
}
