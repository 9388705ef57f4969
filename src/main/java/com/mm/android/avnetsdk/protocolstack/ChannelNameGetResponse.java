package com.mm.android.avnetsdk.protocolstack;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The channel names and the name format the device uses (m_nProVer, header byte 17), which a
 * later ChannelNameSetRequest must use too. CHANNEL_NAME_SLOTS holds a fixed slot of GBK text per
 * channel, CHANNEL_NAME_TEXT the names joined by "&&".
 */
public class ChannelNameGetResponse implements IPDU {
    public String[] m_strChnNames = null;
    public int m_nProVer = 0;

    @Override
    public byte[] Serialize() {
        return null;
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        if (bData == null || bData.length < ProtocolDefine.HEADER_SIZE || bData[16] != 0) {
            return false;
        }
        int nStart = ProtocolDefine.HEADER_SIZE;
        m_nProVer = bData[17] & 0xFF;
        if (m_nProVer == ProtocolDefine.CHANNEL_NAME_SLOTS) {
            int nCount = (bData.length - nStart) / ProtocolDefine.CHANNEL_NAME_SLOT_LEN;
            m_strChnNames = new String[nCount];
            for (int i = 0; i < nCount; i++) {
                int nSlot = nStart + i * ProtocolDefine.CHANNEL_NAME_SLOT_LEN;
                int nLen = 0;
                while (nLen < ProtocolDefine.CHANNEL_NAME_SLOT_LEN && bData[nSlot + nLen] != 0) {
                    nLen++;
                }
                m_strChnNames[i] = new String(bData, nSlot, nLen, Charset.forName("GBK"));
            }
        } else {
            String strNames = new String(bData, nStart, bData.length - nStart, StandardCharsets.UTF_8);
            // -1 keeps empty names at the end.
            m_strChnNames = strNames.split("&&", -1);
        }
        return true;
    }
}
