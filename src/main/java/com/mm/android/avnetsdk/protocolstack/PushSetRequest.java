package com.mm.android.avnetsdk.protocolstack;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Subscribes a registration ID to the recorder's alarm pushes (CMD_PUSH, PUSH_SET), answered
 * by F6CommonResponse with the same sequence ID. The body lines are Session, RegisterID,
 * PeriodOfValidity, DeveloperEmail, DeveloperPassword, AuthServerAddress, AuthServerPort,
 * PushServerAddress, PushServerPort, DevName, DevID and PushList, whose value lists each key of
 * m_pushList as "key=v,v" joined by ";" (e.g. "1=0,2;3=1").
 */
public class PushSetRequest implements IPDU {
    public int m_nSequenceID = 0;
    public int m_session = 0;
    public String m_registerId = null;
    public int m_periodOfValidity = 0;
    public String m_email = null;
    public String m_passWord = null;
    public Map<Integer, List<Integer>> m_pushList = null;
    public String m_strAuthServerAddr = null;
    public int m_nAuthServerPort = 0;
    public String m_strPushServerAddr = null;
    public int m_nPushServerPort = 0;
    public String m_strDevName = null;
    public String m_strDevID = null;

    @Override
    public byte[] Serialize() {
        StringBuilder pushList = new StringBuilder();
        if (m_pushList != null) {
            for (Map.Entry<Integer, List<Integer>> entry : m_pushList.entrySet()) {
                if (pushList.length() > 0) {
                    pushList.append(';');
                }
                pushList.append(entry.getKey()).append('=');
                List<Integer> values = entry.getValue();
                for (int i = 0; values != null && i < values.size(); i++) {
                    pushList.append(i > 0 ? "," : "").append(values.get(i));
                }
            }
        }
        String text = "Session:" + m_session + "\r\n"
                + "RegisterID:" + value(m_registerId) + "\r\n"
                + "PeriodOfValidity:" + m_periodOfValidity + "\r\n"
                + "DeveloperEmail:" + value(m_email) + "\r\n"
                + "DeveloperPassword:" + value(m_passWord) + "\r\n"
                + "AuthServerAddress:" + value(m_strAuthServerAddr) + "\r\n"
                + "AuthServerPort:" + m_nAuthServerPort + "\r\n"
                + "PushServerAddress:" + value(m_strPushServerAddr) + "\r\n"
                + "PushServerPort:" + m_nPushServerPort + "\r\n"
                + "DevName:" + value(m_strDevName) + "\r\n"
                + "DevID:" + value(m_strDevID) + "\r\n"
                + "PushList:" + pushList + "\r\n";
        return pushPacket(ProtocolDefine.PUSH_SET, m_nSequenceID, text);
    }

    /** A text value; null is sent as an empty value. */
    static String value(String text) {
        return text == null ? "" : text;
    }

    /** A CMD_PUSH packet with the action, the sequence ID and the text as its body. */
    static byte[] pushPacket(int nAction, int nSequenceID, String text) {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        byte[] data = ProtocolDefine.newPacket(ProtocolDefine.CMD_PUSH, body.length);
        ProtocolDefine.putInt(data, 12, nSequenceID);
        data[17] = (byte) nAction;
        System.arraycopy(body, 0, data, ProtocolDefine.HEADER_SIZE, body.length);
        return data;
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        return false;
    }
}
