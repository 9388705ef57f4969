package com.mm.android.avnetsdk.protocolstack;

/**
 * Asks for one kind of system information (m_nType, e.g. 25 for record enable). Every type uses
 * the same command; the reply names the type asked in header byte 17, so the reply finds the
 * query of its own type.
 */
public class SI_SystemInfoGetRequest implements IPDU {
    public int m_nType = 0;
    public int m_nSubType = 0;

    @Override
    public byte[] Serialize() {
        byte[] data = ProtocolDefine.newPacket(ProtocolDefine.CMD_SYSINFO, 8);
        ProtocolDefine.putInt(data, ProtocolDefine.HEADER_SIZE, m_nType);
        ProtocolDefine.putInt(data, ProtocolDefine.HEADER_SIZE + 4, m_nSubType);
        return data;
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        return false;
    }
}
