package com.mm.android.avnetsdk.protocolstack;

import java.nio.charset.StandardCharsets;

/**
 * Asks for config m_cfgName (e.g. "Encode") of channel m_nChannel. m_nSequence goes into header
 * bytes 12..15, and the reply carries it back. Body: channel, name.
 */
public class NewConfigGetRequest implements IPDU {
    public String m_cfgName = null;
    public int m_nChannel = 0;
    public int m_nSequence = 0;

    @Override
    public byte[] Serialize() {
        byte[] name = m_cfgName.getBytes(StandardCharsets.UTF_8);
        byte[] data = ProtocolDefine.newPacket(ProtocolDefine.CMD_NEW_CONFIG_GET, 4 + name.length);
        ProtocolDefine.putInt(data, 12, m_nSequence);
        ProtocolDefine.putInt(data, ProtocolDefine.HEADER_SIZE, m_nChannel);
        System.arraycopy(name, 0, data, ProtocolDefine.HEADER_SIZE + 4, name.length);
        return data;
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        return false;
    }
}
