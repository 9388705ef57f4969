package com.mm.android.avnetsdk.protocolstack;

/**
 * The reply to system information type 4: the device's encode power mode (0 to 4, see
 * ProtocolDefine). m_nEncodeCap stays -1 when the device refused the query.
 */
public class SI_VideoPropertyResponse implements IPDU {
    public int m_nEncodeCap = -1;

    @Override
    public byte[] Serialize() {
        return null;
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        if (bData == null || bData.length < ProtocolDefine.HEADER_SIZE + 4 || bData[16] != 0) {
            return false;
        }
        m_nEncodeCap = ProtocolDefine.getInt(bData, ProtocolDefine.HEADER_SIZE);
        return true;
    }
}
