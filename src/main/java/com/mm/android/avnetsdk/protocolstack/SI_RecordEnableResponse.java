package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.protocolstack.classstruct.RecordEnable;

/**
 * The reply to system information type 25. m_recordEnable stays null when the device refused the
 * query or the reply is too short.
 */
public class SI_RecordEnableResponse implements IPDU {
    public RecordEnable m_recordEnable = null;

    @Override
    public byte[] Serialize() {
        return null;
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        if (bData == null || bData.length < ProtocolDefine.HEADER_SIZE + 4 || bData[16] != 0) {
            return false;
        }
        m_recordEnable = new RecordEnable();
        m_recordEnable.isSupportNewA5Query = ProtocolDefine.getInt(bData, ProtocolDefine.HEADER_SIZE);
        return true;
    }
}
