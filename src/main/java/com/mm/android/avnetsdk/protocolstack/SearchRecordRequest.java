package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.param.AV_Time;

/**
 * Asks for one page of the record files of a channel in a time range (see
 * ProtocolDefine.CMD_SEARCH_RECORD).
 */
public class SearchRecordRequest implements IPDU {
    private AV_Time m_startTime = null;
    private AV_Time m_endTime = null;
    private int m_nChannelID = 0;
    private int m_nRecordType = 0;
    private int m_nSubType = 0;
    private int m_nFindNext = 0;
    private boolean m_bFullEntry = true;
    private boolean m_bNewA5 = false;

    /**
     * nFindNext is 0 for the first page and 1 for a later one, whose start time is the previous
     * page's last end time. bFullEntry asks for whole DIRINFO2 entries; bNewA5 uses the new A5
     * query, which picture records (record type 9) need.
     */
    public void setParam(AV_Time startTime, AV_Time endTime, int nChannelID, int nRecordType,
            int nSubType, int nFindNext, boolean bFullEntry, boolean bNewA5) {
        m_startTime = startTime;
        m_endTime = endTime;
        m_nChannelID = nChannelID;
        m_nRecordType = nRecordType;
        m_nSubType = nSubType;
        m_nFindNext = nFindNext;
        m_bFullEntry = bFullEntry;
        m_bNewA5 = bNewA5;
    }

    @Override
    public byte[] Serialize() {
        byte[] data = ProtocolDefine.newPacket(ProtocolDefine.CMD_SEARCH_RECORD, 21);
        int nBody = ProtocolDefine.HEADER_SIZE;
        data[8] = (byte) m_nChannelID;
        ProtocolDefine.putTime(data, nBody, m_startTime);
        ProtocolDefine.putTime(data, nBody + 8, m_endTime);
        data[nBody + 16] = (byte) m_nRecordType;
        data[nBody + 17] = (byte) m_nSubType;
        data[nBody + 18] = (byte) m_nFindNext;
        data[nBody + 19] = (byte) (m_bFullEntry ? 1 : 0);
        data[nBody + 20] = (byte) (m_bNewA5 ? 1 : 0);
        return data;
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        return false;
    }
}
