package com.mm.android.avnetsdk.protocolstack;

/**
 * A user-account query of one kind (header byte 17): USER_AUTH_LIST or USER_ACCOUNTS. No body.
 */
public class UARequest implements IPDU {
    private byte m_nKind = 0;

    public UARequest(byte nKind) {
        m_nKind = nKind;
    }

    @Override
    public byte[] Serialize() {
        byte[] data = ProtocolDefine.newPacket(ProtocolDefine.CMD_USER, 0);
        data[17] = m_nKind;
        return data;
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        return false;
    }
}
