package com.mm.android.avnetsdk.protocolstack;

/**
 * The device's answer to a new-config write (reply CMD_NEW_CONFIG_SET_ACK). nRetCode is the
 * reply's status (NEW_CONFIG_*), and bOK is true when it is NEW_CONFIG_OK.
 */
public class F5CommonResponse implements IPDU {
    public boolean bOK = false;
    public int nRetCode = -1;

    @Override
    public byte[] Serialize() {
        return null;
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        if (bData == null || bData.length < ProtocolDefine.HEADER_SIZE) {
            return false;
        }
        nRetCode = bData[16] & 0xFF;
        bOK = (nRetCode == ProtocolDefine.NEW_CONFIG_OK);
        return true;
    }
}
