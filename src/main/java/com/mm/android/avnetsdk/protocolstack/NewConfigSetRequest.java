package com.mm.android.avnetsdk.protocolstack;

import java.nio.charset.StandardCharsets;

/**
 * Writes m_buffer (JSON text) as config m_strCfgName of channel m_nChannel. m_nSequence goes
 * into header bytes 12..15; the F5CommonResponse carries it back. Body: channel, name length,
 * name, the JSON.
 */
public class NewConfigSetRequest implements IPDU {
    public int m_nSequence = 0;
    public byte[] m_buffer = null;
    public int m_nChannel = 0;
    public String m_strCfgName = null;

    @Override
    public byte[] Serialize() {
        byte[] name = m_strCfgName.getBytes(StandardCharsets.UTF_8);
        byte[] data = ProtocolDefine.newPacket(ProtocolDefine.CMD_NEW_CONFIG_SET, 8 + name.length + m_buffer.length);
        ProtocolDefine.putInt(data, 12, m_nSequence);
        ProtocolDefine.putInt(data, ProtocolDefine.HEADER_SIZE, m_nChannel);
        ProtocolDefine.putInt(data, ProtocolDefine.HEADER_SIZE + 4, name.length);
        System.arraycopy(name, 0, data, ProtocolDefine.HEADER_SIZE + 8, name.length);
        System.arraycopy(m_buffer, 0, data, ProtocolDefine.HEADER_SIZE + 8 + name.length, m_buffer.length);
        return data;
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        return false;
    }
}
