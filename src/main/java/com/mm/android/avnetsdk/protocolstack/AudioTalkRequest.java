package com.mm.android.avnetsdk.protocolstack;

/**
 * Starts or stops a talk with the recorder (CMD_TALK); the recorder sends no reply.
 */
public class AudioTalkRequest implements IPDU {
    public boolean m_bStart = false;
    /** 1 PCM, 2 G.711A, 4 G.711U. */
    public int m_nEncodeType = 0;

    @Override
    public byte[] Serialize() {
        byte[] data = ProtocolDefine.newPacket(ProtocolDefine.CMD_TALK, 2);
        data[ProtocolDefine.HEADER_SIZE] = (byte) (m_bStart ? 1 : 0);
        data[ProtocolDefine.HEADER_SIZE + 1] = (byte) m_nEncodeType;
        return data;
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        return false;
    }
}
