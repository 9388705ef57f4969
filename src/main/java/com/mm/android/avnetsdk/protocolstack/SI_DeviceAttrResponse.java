/*
 * Parses the device-attribute reply: the six bytes after the 32-byte header become the version and
 * the channel and alarm counts; Serialize returns null.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.protocolstack.classstruct.ClassDevATTR;

public class SI_DeviceAttrResponse implements IPDU {

    public ClassDevATTR mDevAttr = null;

    @Override
    public byte[] Serialize() {
        return null;
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        // The object is replaced before the length check, so a short packet leaves a zeroed
        // ClassDevATTR, not null; bytes above 127 come through negative.
        this.mDevAttr = new ClassDevATTR();
        int nStart = ProtocolDefine.HEADER_SIZE;
        if (bData == null || bData.length < nStart + 6) {
            return false;
        }
        mDevAttr.iVerMaj = bData [nStart ];
        mDevAttr.iVerSub = bData [nStart + 1];
        mDevAttr.iVideoInCaps = bData[nStart +2];
        mDevAttr.iAudioInCaps = bData[nStart +3];
        mDevAttr.iAlarmInCaps = bData [nStart + 4];
        mDevAttr.iAlarmOutCaps = bData [  nStart + 5];

        return true;
    }
}
