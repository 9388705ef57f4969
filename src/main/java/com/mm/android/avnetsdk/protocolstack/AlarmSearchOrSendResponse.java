package com.mm.android.avnetsdk.protocolstack;

/**
 * The answer to AlarmSearchOrSendRequest (CMD_ALARM_SEARCH_ACK). An input or output query fills
 * mAlarmInfo when the recorder accepted it; a trigger-mode query always fills mAlarmTrriger,
 * with one mode per alarm output of mAlarmOutChannelCount, which the caller sets before sending.
 */
public class AlarmSearchOrSendResponse implements IPDU {

    public static class AlarmInfo {
        public int count;
        /** 1 on, 0 off, one per alarm. */
        public byte[] state;
        public boolean bSupportTriggerMode;
    }

    public static class AlarmTrriger {
        /** 0 auto, 1 on, 2 off, one per alarm output. */
        public byte[] trriger_mode;
        public int channel_count;
    }

    public int mAlarmOutChannelCount = 0;
    public AlarmInfo mAlarmInfo = null;
    public AlarmTrriger mAlarmTrriger = null;

    @Override
    public byte[] Serialize() {
        return null;
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        int nStart = ProtocolDefine.HEADER_SIZE;
        if (bData == null || bData.length < nStart + 1
                || (bData[0] & 0xFF) != ProtocolDefine.CMD_ALARM_SEARCH_ACK) {
            return false;
        }
        boolean bOK = bData[16] == 0 && bData.length >= nStart + 2;
        int nCount = bOK ? bData[nStart + 1] & 0xFF : 0;
        switch (bData[nStart]) {
        case ProtocolDefine.ALARM_SEARCH_INPUT:
        case ProtocolDefine.ALARM_SEARCH_OUTPUT:
            if (!bOK || bData.length < nStart + 3 + nCount) {
                return false;
            }
            mAlarmInfo = new AlarmInfo();
            mAlarmInfo.count = nCount;
            mAlarmInfo.bSupportTriggerMode = bData[nStart + 2] == 1;
            mAlarmInfo.state = new byte[nCount];
            System.arraycopy(bData, nStart + 3, mAlarmInfo.state, 0, nCount);
            return true;
        case ProtocolDefine.ALARM_SEARCH_TRIGGER_MODE:
            mAlarmTrriger = new AlarmTrriger();
            mAlarmTrriger.channel_count = nCount;
            mAlarmTrriger.trriger_mode = new byte[mAlarmOutChannelCount];
            int nCopy = Math.min(Math.min(nCount, mAlarmOutChannelCount), bData.length - nStart - 2);
            if (nCopy > 0) {
                System.arraycopy(bData, nStart + 2, mAlarmTrriger.trriger_mode, 0, nCopy);
            }
            return bOK;
        default:
            return false;
        }
    }
}
