package com.mm.android.avnetsdk.protocolstack;

/**
 * isOK is true when the device stored the SMS settings (status 0).
 */
public class SMReceiverResponse implements IPDU {
    public boolean isOK = false;

    @Override
    public byte[] Serialize() {
        return null;
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        if (bData == null || bData.length < ProtocolDefine.HEADER_SIZE) {
            return false;
        }
        isOK = (bData[16] == 0);
        return true;
    }
}
