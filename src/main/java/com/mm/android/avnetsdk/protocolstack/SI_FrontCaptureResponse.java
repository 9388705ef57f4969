package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.protocolstack.classstruct.ClassPrevideoCapture;

/**
 * The reply to system information type 32: per capture size 8 bytes, the image size and the
 * most frames a second. m_preCapture stays null when the device refused the query.
 */
public class SI_FrontCaptureResponse implements IPDU {
    public ClassPrevideoCapture[] m_preCapture = null;

    @Override
    public byte[] Serialize() {
        return null;
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        if (bData == null || bData.length < ProtocolDefine.HEADER_SIZE || bData[16] != 0) {
            return false;
        }
        int nCount = (bData.length - ProtocolDefine.HEADER_SIZE) / 8;
        ClassPrevideoCapture[] captures = new ClassPrevideoCapture[nCount];
        for (int i = 0; i < nCount; i++) {
            int nOffset = ProtocolDefine.HEADER_SIZE + i * 8;
            captures[i] = new ClassPrevideoCapture();
            captures[i].iCifCaps = ProtocolDefine.getInt(bData, nOffset);
            captures[i].iFrameCaps = ProtocolDefine.getInt(bData, nOffset + 4);
        }
        m_preCapture = captures;
        return true;
    }
}
