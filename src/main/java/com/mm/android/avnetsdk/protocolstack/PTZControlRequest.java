package com.mm.android.avnetsdk.protocolstack;

/**
 * Moves the camera of one channel (CMD_PTZ_CONTROL); the recorder sends no reply. m_nType is
 * the PTZ command (0 up, 1 down, 2 left, 3 right, 4/5 zoom, 7/8 focus, 9/10 iris, 0x10 go to
 * preset m_nParm2, 0x20..0x23 diagonal moves); m_bStop ends a move.
 */
public class PTZControlRequest implements IPDU {
    public boolean m_bStop = false;
    public int m_nChannelId = 0;
    public int m_nType = 0;
    public int m_nParm1 = 0;
    public int m_nParm2 = 0;
    public int m_nParm3 = 0;

    @Override
    public byte[] Serialize() {
        byte[] data = ProtocolDefine.newPacket(ProtocolDefine.CMD_PTZ_CONTROL, 17);
        data[8] = (byte) m_nChannelId;
        int nStart = ProtocolDefine.HEADER_SIZE;
        ProtocolDefine.putInt(data, nStart, m_nType);
        ProtocolDefine.putInt(data, nStart + 4, m_nParm1);
        ProtocolDefine.putInt(data, nStart + 8, m_nParm2);
        ProtocolDefine.putInt(data, nStart + 12, m_nParm3);
        data[nStart + 16] = (byte) (m_bStop ? 1 : 0);
        return data;
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        return false;
    }
}
