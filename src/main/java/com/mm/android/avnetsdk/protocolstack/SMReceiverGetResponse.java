/*
 * Parses the device's SMS alarm settings from the reply body into the four public fields. A short
 * packet or a nonzero status in byte 16 returns false and leaves every field as it was.
 */
package com.mm.android.avnetsdk.protocolstack;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's SMS settings, from the "key:value\r\n" lines of SMReceiverRequest's body. A value
 * runs from the first ':' to the line end, so a title may hold ':'.
 */
public class SMReceiverGetResponse implements IPDU {
    public boolean m_enable = false;
    public int m_type = 0;
    public String m_title = null;
    public List<String> m_mobileNumbers = new ArrayList<String>();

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
        // Lines without ':' and keys other than the four below are skipped; a repeated Enable,
        // Type or Title line keeps the last value.
        for (String line : text.split("\r\n")) {
            int nColon = line.indexOf(':');
            if (nColon < 0) {
                continue;
            }
            String key = line.substring(0, nColon);
            String value = line.substring(nColon + 1);
            if ("Enable".equals(key)) {
                // Only the exact text "1" counts as enabled; "true" or " 1" give false.
                m_enable = "1".equals(value);
            } else if ("Type".equals(key)) {
                // A non-numeric Type value makes Integer.parseInt throw NumberFormatException out
                // of Deserialize.
                m_type = Integer.parseInt(value);
            } else if ("Title".equals(key)) {
                m_title = value;
            } else if ("Receivers".equals(key)) {
                // Empty pieces such as the middle of "a,,b" are dropped; the list is never
                // cleared, so a second Deserialize appends to the first one's numbers.
                for (String number : value.split(",")) {
                    if (number.length() > 0) {
                        m_mobileNumbers.add(number);
                    }
                }
            }
        }
        return true;
    }
}
