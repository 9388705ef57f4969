package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.param.AV_Audio_Format;

/**
 * The device's talk formats (system information SYSINFO_TALK_FORMAT): 12 bytes each, encoding,
 * samples a second and bits a sample. The count stays 0 when the device refused the query.
 */
public class AudioFormatResponse implements IPDU {
    public int m_audioFormatCount = 0;
    public AV_Audio_Format[] m_audioFormat = new AV_Audio_Format[0];

    @Override
    public byte[] Serialize() {
        return null;
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        if (bData == null || bData.length < ProtocolDefine.HEADER_SIZE || bData[16] != 0) {
            return false;
        }
        int nCount = (bData.length - ProtocolDefine.HEADER_SIZE) / 12;
        m_audioFormat = new AV_Audio_Format[nCount];
        for (int i = 0; i < nCount; i++) {
            int nOffset = ProtocolDefine.HEADER_SIZE + i * 12;
            m_audioFormat[i] = new AV_Audio_Format(ProtocolDefine.getInt(bData, nOffset),
                    ProtocolDefine.getInt(bData, nOffset + 4), ProtocolDefine.getInt(bData, nOffset + 8));
        }
        m_audioFormatCount = nCount;
        return true;
    }
}
