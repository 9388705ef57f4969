package com.mm.android.avnetsdk.protocolstack;

import java.nio.charset.StandardCharsets;

/**
 * Changes accountName's password (kind USER_MODIFY_PASSWORD in header byte 17). Body: the name,
 * old password, new password and the new one again, each ended by a 0 byte (UTF-8).
 */
public class UAModifyUserPWRequest implements IPDU {
    private int m_nKind = 0;
    public String accountName = null;
    public String oldPassword = null;
    public String newPassword = null;
    public String checkPassword = null;

    public UAModifyUserPWRequest(int nKind) {
        m_nKind = nKind;
    }

    @Override
    public byte[] Serialize() {
        String text = accountName + "\0" + oldPassword + "\0" + newPassword + "\0" + checkPassword + "\0";
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        byte[] data = ProtocolDefine.newPacket(ProtocolDefine.CMD_USER, body.length);
        data[17] = (byte) m_nKind;
        System.arraycopy(body, 0, data, ProtocolDefine.HEADER_SIZE, body.length);
        return data;
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        return false;
    }
}
