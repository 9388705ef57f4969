/*
 * Parses a CMD_LOGIN_ACK packet. The status comes from header byte 16, and on LOGIN_OK the device
 * facts are read at fixed LOGIN_ACK_* offsets in the body, ending with the device type text, which
 * runs to the packet's end. A refused login still returns true, so callers must check m_nResult,
 * not just the return value.
 */
package com.mm.android.avnetsdk.protocolstack;

import java.nio.charset.StandardCharsets;

/**
 * The device's answer to LoginRequest. m_nResult is the LOGIN_* status; the device facts are
 * filled only when it is LOGIN_OK.
 */
public class LoginResponse implements IPDU {
    public int m_nResult = -1;
    public int m_nProtocolVersion = 0;
    public int m_nChannelCount = 0;
    public int m_nAlarmOutCount = 0;
    public int m_nVideoStandard = 0;
    public int m_nQuickConfig = 0;
    public boolean m_bAutoRegister = false;
    public boolean m_bExtraStream = false;
    public int m_nSessionID = 0;
    /** 12 upper-case hex digits, e.g. "001122AABBCC". */
    public String m_strMac = null;
    public String m_strDeviceType = null;

    @Override
    public byte[] Serialize() {
        return null;
    }

    /**
     * False when the packet is not a login reply or a successful reply is too short to hold the
     * device facts.
     */
    @Override
    public boolean Deserialize(byte[] bData) {
        // Any other command in byte 0 is rejected before a field changes, so the object keeps its
        // defaults.
        if (bData == null || bData.length < ProtocolDefine.HEADER_SIZE
                || (bData[0] & 0xFF) != ProtocolDefine.CMD_LOGIN_ACK) {
            return false;
        }
        m_nResult = bData[16] & 0xFF;
        // On refusal every device fact keeps its default (0, false or null).
        if (m_nResult != ProtocolDefine.LOGIN_OK) {
            return true;
        }
        int nStart = ProtocolDefine.HEADER_SIZE;
        // The device type is read last, so a body that reaches its offset is taken to hold every
        // earlier field. A packet of exactly that length yields an empty type string.
        if (bData.length < nStart + ProtocolDefine.LOGIN_ACK_DEVICE_TYPE) {
            return false;
        }
        // Masking reads each byte as 0..255, so 0xF0 becomes 240 rather than -16.
        m_nProtocolVersion = bData[nStart + ProtocolDefine.LOGIN_ACK_PROTOCOL] & 0xFF;
        m_nChannelCount = bData[nStart + ProtocolDefine.LOGIN_ACK_CHANNELS] & 0xFF;
        m_nAlarmOutCount = bData[nStart + ProtocolDefine.LOGIN_ACK_ALARM_OUT] & 0xFF;
        m_nVideoStandard = bData[nStart + ProtocolDefine.LOGIN_ACK_VIDEO_STANDARD] & 0xFF;
        m_nQuickConfig = bData[nStart + ProtocolDefine.LOGIN_ACK_QUICK_CONFIG] & 0xFF;
        // Only a byte of exactly 1 counts as true; 2 or 0xFF give false.
        m_bAutoRegister = 1 == bData[nStart + ProtocolDefine.LOGIN_ACK_AUTO_REGISTER];
        m_bExtraStream = 1 == bData[nStart + ProtocolDefine.LOGIN_ACK_EXTRA_STREAM];
        m_nSessionID = ProtocolDefine.getInt(bData, nStart + ProtocolDefine.LOGIN_ACK_SESSION);
        StringBuilder mac = new StringBuilder();
        // Each of the six MAC bytes becomes two digits, so 0x0A gives "0A".
        for (int i = 0; i < 6; i++) {
            mac.append(String.format("%02X", bData[nStart + ProtocolDefine.LOGIN_ACK_MAC + i] & 0xFF));
        }
        m_strMac = mac.toString();
        int nTypeStart = nStart + ProtocolDefine.LOGIN_ACK_DEVICE_TYPE;
        // Everything from the offset to the end becomes the type, including any trailing zero
        // bytes.
        m_strDeviceType = new String(bData, nTypeStart, bData.length - nTypeStart, StandardCharsets.UTF_8);
        return true;
    }
}
