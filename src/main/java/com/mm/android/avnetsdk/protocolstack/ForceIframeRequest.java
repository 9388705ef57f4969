package com.mm.android.avnetsdk.protocolstack;

/**
 * Asks for a key frame next on the live streams of one channel (header byte 8); no body and no
 * reply.
 */
public class ForceIframeRequest implements IPDU {
    private int m_nChannelID = 0;

    public ForceIframeRequest(int nChannelID) {
        m_nChannelID = nChannelID;
    }

    @Override
    public byte[] Serialize() {
        byte[] data = ProtocolDefine.newPacket(ProtocolDefine.CMD_FORCE_IFRAME, 0);
        data[8] = (byte) m_nChannelID;
        return data;
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        return false;
    }
}
