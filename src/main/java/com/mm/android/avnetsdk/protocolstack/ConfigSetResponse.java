package com.mm.android.avnetsdk.protocolstack;

/**
 * nResultCode is the reply's status: 0 when the device stored the config.
 */
public class ConfigSetResponse implements IPDU {
    public int nResultCode = -1;

    @Override
    public byte[] Serialize() {
        return null;
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        if (bData == null || bData.length < ProtocolDefine.HEADER_SIZE) {
            return false;
        }
        nResultCode = bData[16] & 0xFF;
        return true;
    }
}
