package com.mm.android.avnetsdk.protocolstack;

/**
 * Asks for the names of every channel. No body.
 */
public class ChannelNameGetRequest implements IPDU {

    @Override
    public byte[] Serialize() {
        return ProtocolDefine.newPacket(ProtocolDefine.CMD_CHANNEL_NAME_GET, 0);
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        return false;
    }
}
