package com.mm.android.avnetsdk.protocolstack;

/**
 * Starts or stops the recorder's GPS reports (CMD_GPS_SUBSCRIBE); the reports come as
 * CMD_GPS_DATA. No reply.
 */
public class GPSSubscribeRequest implements IPDU {
    private boolean m_bStart = false;
    private int m_nKeepTime = 0;
    private int m_nInterval = 0;

    /** nKeepTime and nInterval are in seconds; a keep time of 0 lasts until stopped. */
    public GPSSubscribeRequest(boolean bStart, int nKeepTime, int nInterval) {
        m_bStart = bStart;
        m_nKeepTime = nKeepTime;
        m_nInterval = nInterval;
    }

    @Override
    public byte[] Serialize() {
        byte[] data = ProtocolDefine.newPacket(ProtocolDefine.CMD_GPS_SUBSCRIBE, 12);
        int nStart = ProtocolDefine.HEADER_SIZE;
        ProtocolDefine.putInt(data, nStart, m_bStart ? 1 : 0);
        ProtocolDefine.putInt(data, nStart + 4, m_nKeepTime);
        ProtocolDefine.putInt(data, nStart + 8, m_nInterval);
        return data;
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        return false;
    }
}
