package com.mm.android.avnetsdk.protocolstack;

/**
 * One block of recorded talk audio for the recorder's speaker (CMD_TALK_AUDIO): m_nBufLen bytes
 * of m_audioBuf from m_nBufOffset, in encoding m_nEncodeType. No reply.
 */
public class AudioTalkDataSend implements IPDU {
    public byte[] m_audioBuf = null;
    public int m_nBufLen = 0;
    public int m_nBufOffset = 0;
    public int m_nChannel = 0;
    public int m_nEncodeType = 0;

    @Override
    public byte[] Serialize() {
        byte[] data = ProtocolDefine.newPacket(ProtocolDefine.CMD_TALK_AUDIO, m_nBufLen);
        data[8] = (byte) m_nChannel;
        data[17] = (byte) m_nEncodeType;
        System.arraycopy(m_audioBuf, m_nBufOffset, data, ProtocolDefine.HEADER_SIZE, m_nBufLen);
        return data;
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        return false;
    }
}
