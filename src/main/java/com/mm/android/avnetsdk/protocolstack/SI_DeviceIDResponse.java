package com.mm.android.avnetsdk.protocolstack;

import java.nio.charset.StandardCharsets;

/**
 * The reply to system information type 7: the device's serial number. m_strDeviceID stays null
 * when the device refused the query.
 */
public class SI_DeviceIDResponse implements IPDU {
    public String m_strDeviceID = null;

    @Override
    public byte[] Serialize() {
        return null;
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        if (bData == null || bData.length < ProtocolDefine.HEADER_SIZE || bData[16] != 0) {
            return false;
        }
        m_strDeviceID = new String(bData, ProtocolDefine.HEADER_SIZE, bData.length - ProtocolDefine.HEADER_SIZE, StandardCharsets.UTF_8);
        return true;
    }
}
