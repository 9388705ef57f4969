package com.mm.android.avnetsdk.protocolstack;

/**
 * resultCode is the reply's status: 0 when the password was changed, otherwise the code that
 * ParamHelper.accountErrorConvert turns into an AV_ModifyPW_ErrorCode.
 */
public class UAModifyUserPWResponse implements IPDU {
    public int resultCode = -1;

    @Override
    public byte[] Serialize() {
        return null;
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        if (bData == null || bData.length < ProtocolDefine.HEADER_SIZE) {
            return false;
        }
        resultCode = bData[16] & 0xFF;
        return true;
    }
}
