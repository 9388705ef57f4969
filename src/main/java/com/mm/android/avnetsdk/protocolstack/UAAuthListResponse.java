package com.mm.android.avnetsdk.protocolstack;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's rights, "id:right" entries joined by "&&". Monitor and Replay rights go into
 * m_mapIntAuth by channel (Monitor_03 is channel 2; plain Monitor, every channel, is key -1);
 * every right also goes into m_mapStrAuth by name, the ones that are not Monitor or Replay under
 * ACCOUNT.
 */
public class UAAuthListResponse implements IPDU {
    public Map<AuthType, Map<Integer, Integer>> m_mapIntAuth = new HashMap<AuthType, Map<Integer, Integer>>();
    public Map<AuthType, Map<String, Integer>> m_mapStrAuth = new HashMap<AuthType, Map<String, Integer>>();

    @Override
    public byte[] Serialize() {
        return null;
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        if (bData == null || bData.length < ProtocolDefine.HEADER_SIZE || bData[16] != 0) {
            return false;
        }
        String text = new String(bData, ProtocolDefine.HEADER_SIZE, bData.length - ProtocolDefine.HEADER_SIZE, StandardCharsets.UTF_8);
        for (String entry : text.split("&&")) {
            String[] fields = entry.split(":");
            if (fields.length < 2) {
                continue;
            }
            int nID = Integer.parseInt(fields[0].trim());
            String name = fields[1];
            String[] parts = name.split("_");
            AuthType type = AuthType.ACCOUNT;
            if ("Monitor".equals(parts[0])) {
                type = AuthType.MONITOR;
            } else if ("Replay".equals(parts[0])) {
                type = AuthType.REPLAY;
            }
            if (type != AuthType.ACCOUNT) {
                int nChannel = parts.length > 1 ? Integer.parseInt(parts[1]) - 1 : -1;
                if (!m_mapIntAuth.containsKey(type)) {
                    m_mapIntAuth.put(type, new HashMap<Integer, Integer>());
                }
                m_mapIntAuth.get(type).put(nChannel, nID);
            }
            if (!m_mapStrAuth.containsKey(type)) {
                m_mapStrAuth.put(type, new HashMap<String, Integer>());
            }
            m_mapStrAuth.get(type).put(name, nID);
        }
        return true;
    }
}
