package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.utilty.ParseVersionSix;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * The device's answer to SessionRequest: "key:value\r\n" text from offset 32, parsed by
 * ParseVersionSix under the sequence ID of header bytes 12..15. Keys: FaultCode ("OK" on
 * success), Port and ConnectionID.
 */
public class SessionResponse implements IPDU {
    public HashMap<String, String> mMap = null;

    @Override
    public byte[] Serialize() {
        return null;
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        if (bData == null || bData.length < ProtocolDefine.HEADER_SIZE
                || (bData[0] & 0xFF) != ProtocolDefine.CMD_SESSION_ACK) {
            return false;
        }
        int nSequenceID = ProtocolDefine.getInt(bData, 12);
        String info = new String(bData, ProtocolDefine.HEADER_SIZE, bData.length - ProtocolDefine.HEADER_SIZE, StandardCharsets.UTF_8);
        ParseVersionSix.getInstance().Parse(nSequenceID, info);
        mMap = ParseVersionSix.getInstance().getKeyVaule(nSequenceID);
        return mMap != null;
    }
}
