package com.mm.android.avnetsdk.protocolstack;

/**
 * Asks who gets the device's SMS alarms. m_sequence goes into header bytes 12..15, and the reply
 * carries it back. No body.
 */
public class SMReceiverGetRequest implements IPDU {
    public int m_sequence = 0;

    @Override
    public byte[] Serialize() {
        byte[] data = ProtocolDefine.newPacket(ProtocolDefine.CMD_SMS_GET, 0);
        ProtocolDefine.putInt(data, 12, m_sequence);
        return data;
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        return false;
    }
}
