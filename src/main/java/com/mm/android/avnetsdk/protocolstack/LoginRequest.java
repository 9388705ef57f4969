/*
 * Builds the CMD_LOGIN packet from the name and password given to the constructor. Both are
 * encoded as UTF-8 into the body after the header.
 */
package com.mm.android.avnetsdk.protocolstack;

import java.nio.charset.StandardCharsets;

/**
 * The first packet on a device's main connection. Body: user name, a 0 byte, password (UTF-8).
 */
public class LoginRequest implements IPDU {
    private String m_strUsername = null;
    private String m_strPassword = null;

    public LoginRequest(String strUsername, String strPassword) {
        m_strUsername = strUsername;
        m_strPassword = strPassword;
    }

    @Override
    public byte[] Serialize() {
        byte[] user = m_strUsername.getBytes(StandardCharsets.UTF_8);
        byte[] password = m_strPassword.getBytes(StandardCharsets.UTF_8);
        // Body size is user bytes, one separator byte, then password bytes. For example, "admin"
        // and "1234" give 5 + 1 + 4 = 10.
        byte[] data = ProtocolDefine.newPacket(ProtocolDefine.CMD_LOGIN, user.length + 1 + password.length);
        System.arraycopy(user, 0, data, ProtocolDefine.HEADER_SIZE, user.length);
        // The byte at HEADER_SIZE + user.length is skipped and never written here, so it stays as
        // the separator.
        System.arraycopy(password, 0, data, ProtocolDefine.HEADER_SIZE + user.length + 1, password.length);
        return data;
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        return false;
    }
}
