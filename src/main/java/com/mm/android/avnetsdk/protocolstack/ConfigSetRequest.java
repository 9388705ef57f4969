package com.mm.android.avnetsdk.protocolstack;

/**
 * Writes the first mBufLen bytes of mBuf as config mConfigType with sub type mParam on channel
 * m_ChannelNo. Body: the three numbers, then the blob.
 */
public class ConfigSetRequest implements IPDU {
    public int mConfigType = 0;
    public int mParam = 0;
    public int m_ChannelNo = 0;
    public byte[] mBuf = null;
    public int mBufLen = 0;

    @Override
    public byte[] Serialize() {
        byte[] data = ProtocolDefine.newPacket(ProtocolDefine.CMD_CONFIG_SET, 12 + mBufLen);
        ProtocolDefine.putInt(data, ProtocolDefine.HEADER_SIZE, mConfigType);
        ProtocolDefine.putInt(data, ProtocolDefine.HEADER_SIZE + 4, mParam);
        ProtocolDefine.putInt(data, ProtocolDefine.HEADER_SIZE + 8, m_ChannelNo);
        System.arraycopy(mBuf, 0, data, ProtocolDefine.HEADER_SIZE + 12, mBufLen);
        return data;
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        return false;
    }
}
