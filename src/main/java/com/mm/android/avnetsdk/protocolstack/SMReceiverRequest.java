package com.mm.android.avnetsdk.protocolstack;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Sets who gets the device's SMS alarms (CMD_SMS_CONFIG, reply matched by type). Body:
 * "key:value\r\n" lines Enable, Type, Title, Receivers (the numbers joined by ",").
 */
public class SMReceiverRequest implements IPDU {
    public boolean m_enable = false;
    public List<String> m_mobileNumbers = null;
    public String m_title = null;
    public int m_type = 0;

    @Override
    public byte[] Serialize() {
        return serialize(ProtocolDefine.CMD_SMS_CONFIG, 0);
    }

    /** The packet of command nCommand with sequence ID nSequence and this request's body. */
    protected byte[] serialize(int nCommand, int nSequence) {
        StringBuilder text = new StringBuilder();
        text.append("Enable:").append(m_enable ? 1 : 0).append("\r\n");
        text.append("Type:").append(m_type).append("\r\n");
        text.append("Title:").append(m_title == null ? "" : m_title).append("\r\n");
        text.append("Receivers:");
        if (m_mobileNumbers != null) {
            for (int i = 0; i < m_mobileNumbers.size(); i++) {
                if (i > 0) {
                    text.append(",");
                }
                text.append(m_mobileNumbers.get(i));
            }
        }
        text.append("\r\n");
        byte[] body = text.toString().getBytes(StandardCharsets.UTF_8);
        byte[] data = ProtocolDefine.newPacket(nCommand, body.length);
        ProtocolDefine.putInt(data, 12, nSequence);
        System.arraycopy(body, 0, data, ProtocolDefine.HEADER_SIZE, body.length);
        return data;
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        return false;
    }
}
