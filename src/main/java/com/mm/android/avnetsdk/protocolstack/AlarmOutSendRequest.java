package com.mm.android.avnetsdk.protocolstack;

/**
 * Switches one alarm input or output (CMD_ALARM_OUT); the recorder sends no reply.
 */
public class AlarmOutSendRequest implements IPDU {
    private int m_nType = 0;
    private int m_nAlarmId = 0;
    private int m_nControlflag = 0;

    /** Afkinc.DH_ALARMINPUT, DH_ALARMOUTPUT or DH_WIRELESS_ALARMOUT. */
    public void setType(int nType) {
        m_nType = nType;
    }

    /** 0-based number of the alarm. */
    public void setAlarmId(int nAlarmId) {
        m_nAlarmId = nAlarmId;
    }

    /** 1 on, 0 off. */
    public void setControlflag(int nControlflag) {
        m_nControlflag = nControlflag;
    }

    @Override
    public byte[] Serialize() {
        byte[] data = ProtocolDefine.newPacket(ProtocolDefine.CMD_ALARM_OUT, 3);
        data[ProtocolDefine.HEADER_SIZE] = (byte) m_nType;
        data[ProtocolDefine.HEADER_SIZE + 1] = (byte) m_nAlarmId;
        data[ProtocolDefine.HEADER_SIZE + 2] = (byte) m_nControlflag;
        return data;
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        return false;
    }
}
