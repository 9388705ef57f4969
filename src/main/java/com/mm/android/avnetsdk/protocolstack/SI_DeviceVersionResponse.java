package com.mm.android.avnetsdk.protocolstack;

import java.nio.charset.StandardCharsets;

/**
 * The reply to system information type 8: the device's software version. m_strVersion stays
 * null when the device refused the query.
 */
public class SI_DeviceVersionResponse implements IPDU {
    public String m_strVersion = null;

    @Override
    public byte[] Serialize() {
        return null;
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        if (bData == null || bData.length < ProtocolDefine.HEADER_SIZE || bData[16] != 0) {
            return false;
        }
        m_strVersion = new String(bData, ProtocolDefine.HEADER_SIZE, bData.length - ProtocolDefine.HEADER_SIZE, StandardCharsets.UTF_8);
        return true;
    }
}
