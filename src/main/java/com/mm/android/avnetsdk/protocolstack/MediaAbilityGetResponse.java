package com.mm.android.avnetsdk.protocolstack;

/**
 * The media ability asked for, text or blob as the device sent it. m_retBuffer stays null when
 * the device refused the query.
 */
public class MediaAbilityGetResponse implements IPDU {
    public byte[] m_retBuffer = null;

    @Override
    public byte[] Serialize() {
        return null;
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        if (bData == null || bData.length < ProtocolDefine.HEADER_SIZE || bData[16] != 0) {
            return false;
        }
        m_retBuffer = new byte[bData.length - ProtocolDefine.HEADER_SIZE];
        System.arraycopy(bData, ProtocolDefine.HEADER_SIZE, m_retBuffer, 0, m_retBuffer.length);
        return true;
    }
}
