package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.utilty.SequenceHelper;

import java.nio.charset.StandardCharsets;

/**
 * Protocol 6: asks the device for a connection to carry one stream of a channel. Header byte 8 is
 * the channel and bytes 12..15 a new sequence ID, under which SessionResponse parses the reply.
 * Body: "Channel:<channel>\r\n" (UTF-8).
 */
public class SessionRequest implements IPDU {
    private int m_nChannelID = 0;
    private int m_nSequenceID = 0;

    public SessionRequest(int nChannelID) {
        m_nChannelID = nChannelID;
        m_nSequenceID = SequenceHelper.getNextID();
    }

    @Override
    public byte[] Serialize() {
        byte[] text = ("Channel:" + m_nChannelID + "\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] data = ProtocolDefine.newPacket(ProtocolDefine.CMD_SESSION, text.length);
        data[8] = (byte) m_nChannelID;
        ProtocolDefine.putInt(data, 12, m_nSequenceID);
        System.arraycopy(text, 0, data, ProtocolDefine.HEADER_SIZE, text.length);
        return data;
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        return false;
    }
}
