package com.mm.android.avnetsdk.protocolstack;

/**
 * The config asked for as JSON text (UTF-8). m_buffer stays null when the device refused the
 * query.
 */
public class NewConfigGetResponse implements IPDU {
    public byte[] m_buffer = null;

    @Override
    public byte[] Serialize() {
        return null;
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        if (bData == null || bData.length < ProtocolDefine.HEADER_SIZE || bData[16] != 0) {
            return false;
        }
        m_buffer = new byte[bData.length - ProtocolDefine.HEADER_SIZE];
        System.arraycopy(bData, ProtocolDefine.HEADER_SIZE, m_buffer, 0, m_buffer.length);
        return true;
    }
}
