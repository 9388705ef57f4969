package com.mm.android.avnetsdk.protocolstack;

/**
 * Asks for media ability m_nInfoType (MEDIA_ABILITY_*) of m_nChannelID, whose meaning depends on
 * the info type. Body: the two numbers.
 */
public class MediaAbilityGetRequest implements IPDU {
    public int m_nChannelID = 0;
    public int m_nInfoType = 0;

    @Override
    public byte[] Serialize() {
        byte[] data = ProtocolDefine.newPacket(ProtocolDefine.CMD_MEDIA_ABILITY, 8);
        ProtocolDefine.putInt(data, ProtocolDefine.HEADER_SIZE, m_nChannelID);
        ProtocolDefine.putInt(data, ProtocolDefine.HEADER_SIZE + 4, m_nInfoType);
        return data;
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        return false;
    }
}
