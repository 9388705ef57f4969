package com.mm.android.avnetsdk.protocolstack;

/**
 * Sent on a device's main connection every 2 seconds; no body and no reply.
 */
public class HeartbeatRequest implements IPDU {

    @Override
    public byte[] Serialize() {
        return ProtocolDefine.newPacket(ProtocolDefine.CMD_HEARTBEAT, 0);
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        return false;
    }
}
