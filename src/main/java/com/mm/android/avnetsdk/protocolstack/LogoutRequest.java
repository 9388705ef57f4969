package com.mm.android.avnetsdk.protocolstack;

/**
 * Ends the login on the main connection; no body and no reply.
 */
public class LogoutRequest implements IPDU {

    @Override
    public byte[] Serialize() {
        return ProtocolDefine.newPacket(ProtocolDefine.CMD_LOGOUT, 0);
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        return false;
    }
}
