package com.mm.android.avnetsdk.protocolstack;

/**
 * Asks for the alarm inputs, the alarm outputs or the outputs' trigger modes, or sets the
 * trigger modes (CMD_ALARM_SEARCH, type ALARM_SEARCH_* / ALARM_SET_TRIGGER_MODE).
 */
public class AlarmSearchOrSendRequest implements IPDU {
    private int m_nType = 0;
    private byte[] m_mode = null;

    public void setType(int nType) {
        m_nType = nType;
    }

    /** The trigger mode of each alarm output, sent with ALARM_SET_TRIGGER_MODE. */
    public void setMode(byte[] mode) {
        m_mode = mode;
    }

    @Override
    public byte[] Serialize() {
        int nModeLen = (m_nType == ProtocolDefine.ALARM_SET_TRIGGER_MODE && m_mode != null) ? m_mode.length : 0;
        byte[] data = ProtocolDefine.newPacket(ProtocolDefine.CMD_ALARM_SEARCH, 1 + nModeLen);
        data[ProtocolDefine.HEADER_SIZE] = (byte) m_nType;
        if (nModeLen > 0) {
            System.arraycopy(m_mode, 0, data, ProtocolDefine.HEADER_SIZE + 1, nModeLen);
        }
        return data;
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        return false;
    }
}
