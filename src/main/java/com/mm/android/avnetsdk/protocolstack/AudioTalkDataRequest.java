package com.mm.android.avnetsdk.protocolstack;

/**
 * Starts or stops the talk audio of one channel (CMD_TALK_DATA_REQUEST): while it runs the recorder
 * sends what its microphone hears as CMD_TALK_DATA. No reply.
 */
public class AudioTalkDataRequest implements IPDU {
    public boolean m_bStart = false;
    public int m_nEncodeType = 0;
    public int m_nChannelID = 0;

    @Override
    public byte[] Serialize() {
        byte[] data = ProtocolDefine.newPacket(ProtocolDefine.CMD_TALK_DATA_REQUEST, 2);
        data[8] = (byte) m_nChannelID;
        data[ProtocolDefine.HEADER_SIZE] = (byte) (m_bStart ? 1 : 0);
        data[ProtocolDefine.HEADER_SIZE + 1] = (byte) m_nEncodeType;
        return data;
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        return false;
    }
}
