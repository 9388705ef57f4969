package com.mm.android.avnetsdk.protocolstack;

/**
 * The answer to PushSetRequest and PushDelRequest (CMD_PUSH_ACK): bOK when its status is 0.
 */
public class F6CommonResponse implements IPDU {
    public boolean bOK = false;

    @Override
    public byte[] Serialize() {
        return null;
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        if (bData == null || bData.length < ProtocolDefine.HEADER_SIZE
                || (bData[0] & 0xFF) != ProtocolDefine.CMD_PUSH_ACK) {
            return false;
        }
        bOK = bData[16] == 0;
        return true;
    }
}
