package com.mm.android.avnetsdk.protocolstack;

/**
 * SMReceiverRequest matched by sequence ID (CMD_SMS_SET): m_transactionID goes into header bytes
 * 12..15 and the reply carries it back.
 */
public class SMReceiverSetRequest extends SMReceiverRequest {
    public int m_transactionID = 0;

    @Override
    public byte[] Serialize() {
        return serialize(ProtocolDefine.CMD_SMS_SET, m_transactionID);
    }
}
