/*
 * Keeps, per sequence number, a map of key/value pairs parsed from CRLF-separated "key:value"
 * text, behind a lazily created single instance. Parse builds a new map and replaces any earlier
 * one for that seq; getKeyVaule returns it, or null if that seq was never parsed.
 */
package com.mm.android.avnetsdk.utilty;

import java.util.HashMap;

public class ParseVersionSix {
    private static ParseVersionSix mParseVersionSix = null;
    private HashMap<Integer, HashMap<String, String>> mParseMap = new HashMap<>();

    public static ParseVersionSix getInstance() {
        if (mParseVersionSix == null) {
            mParseVersionSix = new ParseVersionSix();
        }
        return  mParseVersionSix;
    }

    private ParseVersionSix() {
    }

    public void Parse(int seq, String info) {
        // Null info stores nothing, so getKeyVaule keeps returning the earlier map for that seq,
        // or null.
        if (info != null) {
            String [] ss = info.split("\r\n");
            int len = ss.length;
            HashMap<String, String> map = new HashMap<>();
            for (int i = 0; i < len; i++) {
                // Each line must contain a colon, or keyValue[1] throws. "a:b:c" keeps "b:c" as
                // the value.
                String [] keyValue = ss[i].split(":", 2);
                String key = keyValue[0];
                String value = keyValue[1];
                // A repeated key keeps the value from its last line.
                map.put(key, value);
            }
            synchronized (mParseMap) {
                mParseMap.put(seq, map);
            }
        }
    }

    public HashMap<String, String> getKeyVaule(int seq) {
        HashMap<String, String> result = null;
        synchronized (mParseMap) {
            if (mParseMap.containsKey(seq)) {
                result = mParseMap.get(seq);
            }
        }
        return result;
    }
}
