package com.mm.android.avnetsdk.protocolstack;

/**
 * The first packet on a sub-connection: it names the login (session ID) and the connect ID the
 * connection serves. Header byte 8 is the connect ID's low byte, byte 9 the transport
 * (SUB_CONNECT_TCP_OVER_UDP or 0).
 */
public class SubConnectRequest implements IPDU {
    private int m_nSessionID = 0;
    private int m_nConnectID = 0;
    private boolean m_bTcpOverUdp = false;

    public SubConnectRequest(int nSessionID, int nConnectID, boolean bTcpOverUdp) {
        m_nSessionID = nSessionID;
        m_nConnectID = nConnectID;
        m_bTcpOverUdp = bTcpOverUdp;
    }

    @Override
    public byte[] Serialize() {
        byte[] data = ProtocolDefine.newPacket(ProtocolDefine.CMD_SUB_CONNECT, 8);
        data[8] = (byte) m_nConnectID;
        data[9] = (byte) (m_bTcpOverUdp ? ProtocolDefine.SUB_CONNECT_TCP_OVER_UDP : 0);
        ProtocolDefine.putInt(data, ProtocolDefine.HEADER_SIZE, m_nSessionID);
        ProtocolDefine.putInt(data, ProtocolDefine.HEADER_SIZE + 4, m_nConnectID);
        return data;
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        return false;
    }
}
