package com.mm.android.avnetsdk.protocolstack;

/**
 * Asks for config m_nConfigType (CONFIG_*) with sub type m_nParam on channel m_ChannelNo. Body:
 * the three numbers.
 */
public class ConfigGetRequest implements IPDU {
    public int m_nConfigType = 0;
    public int m_nParam = 0;
    public int m_ChannelNo = 0;

    @Override
    public byte[] Serialize() {
        byte[] data = ProtocolDefine.newPacket(ProtocolDefine.CMD_CONFIG_GET, 12);
        ProtocolDefine.putInt(data, ProtocolDefine.HEADER_SIZE, m_nConfigType);
        ProtocolDefine.putInt(data, ProtocolDefine.HEADER_SIZE + 4, m_nParam);
        ProtocolDefine.putInt(data, ProtocolDefine.HEADER_SIZE + 8, m_ChannelNo);
        return data;
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        return false;
    }
}
