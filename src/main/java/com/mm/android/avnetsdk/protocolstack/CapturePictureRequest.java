package com.mm.android.avnetsdk.protocolstack;

/**
 * Asks the recorder for snapshots of one channel, or stops them (mode CAPTURE_STOP), with
 * CMD_CAPTURE. There is no reply: the pictures come as CMD_SNAPSHOT_DATA parts carrying the
 * channel and the command serial.
 */
public class CapturePictureRequest implements IPDU {
    private int m_nChannelId = 0;
    private int m_nCmdSerial = 0;
    private int m_nImageSize = 0;
    private int m_nInterSnap = 0;
    private int m_nMode = 0;
    private int m_nQuality = 0;

    public void setChannelId(int nChannelId) {
        m_nChannelId = nChannelId;
    }

    /** Sent in one byte, so serials from SequenceHelper (1..127) come back unchanged. */
    public void setCmdSerial(int nCmdSerial) {
        m_nCmdSerial = nCmdSerial;
    }

    public void setImageSize(int nImageSize) {
        m_nImageSize = nImageSize;
    }

    public void setInterSnap(int nInterSnap) {
        m_nInterSnap = nInterSnap;
    }

    public void setMode(int nMode) {
        m_nMode = nMode;
    }

    public void setQuality(int nQuality) {
        m_nQuality = nQuality;
    }

    @Override
    public byte[] Serialize() {
        byte[] data = ProtocolDefine.newPacket(ProtocolDefine.CMD_CAPTURE, 16);
        data[8] = (byte) m_nChannelId;
        data[25] = (byte) m_nCmdSerial;
        int nStart = ProtocolDefine.HEADER_SIZE;
        ProtocolDefine.putInt(data, nStart, m_nImageSize);
        ProtocolDefine.putInt(data, nStart + 4, m_nInterSnap);
        ProtocolDefine.putInt(data, nStart + 8, m_nMode);
        ProtocolDefine.putInt(data, nStart + 12, m_nQuality);
        return data;
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        return false;
    }
}
