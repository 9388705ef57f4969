package com.mm.android.avnetsdk.protocolstack;

/**
 * Ends the alarm pushes of a registration ID (CMD_PUSH, PUSH_DEL), answered by
 * F6CommonResponse with the same sequence ID. Body lines: Session, RegisterID.
 */
public class PushDelRequest implements IPDU {
    public int m_nSequenceID = 0;
    public int m_session = 0;
    public String m_strRegisterId = null;

    @Override
    public byte[] Serialize() {
        String text = "Session:" + m_session + "\r\n"
                + "RegisterID:" + PushSetRequest.value(m_strRegisterId) + "\r\n";
        return PushSetRequest.pushPacket(ProtocolDefine.PUSH_DEL, m_nSequenceID, text);
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        return false;
    }
}
