/*
 * Parses the function-list reply, "NAME:x:y" entries joined by "&&", into flags. The constructor
 * maps every known name to 0. Deserialize raises a name to 1 when its entry has a non-empty third
 * field, and sets m_bHighVersion when "Json" appears anywhere in the body. Unknown names are
 * ignored. Flags are only raised, so reusing the object keeps earlier 1s.
 */
package com.mm.android.avnetsdk.protocolstack;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;

public class SI_DeviceFunListResponse implements IPDU {
    public boolean m_bHighVersion = false;
    public boolean m_success = true;
    private String[] mStrFuns = new String[] {
        "FTP", "SMTP", "NTP",
        "AUTOMAINTAIN", "VIDEOCOVER",
        "AUTOREGISTER", "DHCP", "UPNP",
        "COMMSNIFFER", "NETSNIFFER",
        "BURN", "VIDEOMATRIX", "AUDIODETECT",
        "STORE POSITION", "IPS SEARCH", "SNAP",
        "DEFAULTQUERY", "SHOWQUALITY",
        "CONFIGIMPORTEXPORT", "LOG",
        "SCHEDULE", "NWDEVTYPE", "IMPORTANTRECID",
        "ACFCONTROL", "ENCODE OPTION", "DAVINCIMODULE",
        "DAHUA.GPS", "DAHUA.MULTINET", "DAHUA.A4.9",
        "DAHUA.DEVICE.RECORD.GENERAL", "DAHUA_CONFIG",
        "HIDEFUNC", "DISKDAMAGELEVEL", "PLAYBACKSPEEDCONTROL",
        "HOLIDAYSCHEDULE","INTELATMPARSER","BACKUPVIDEOEXTFORMAT"
    };
    
    public HashMap<String, Integer> mFunMap = new HashMap<String, Integer>();
    public SI_DeviceFunListResponse() {
        for (int i = 0, len = mStrFuns.length; i < len; i++) {
            mFunMap.put(mStrFuns[i], 0);
        }
    }

    @Override
    public byte[] Serialize() {
        return null;
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        m_bHighVersion = false;
        if (bData == null || bData.length < ProtocolDefine.HEADER_SIZE) {
            m_success = false;
            return false;
        }
        int nLen = bData.length;
        int nOffset = 0;
        // A nonzero status only clears m_success; parsing still goes on and the method returns
        // true.
        if (bData[nOffset + 16] != 0) {
            m_success = false;
        }
        String strContent = null;
        try {
            // A header-only packet gives an empty string, which splits to one empty entry and
            // raises no flag.
            strContent = new String(bData, nOffset + ProtocolDefine.HEADER_SIZE, nLen - ProtocolDefine.HEADER_SIZE, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if(strContent.contains("Json")){
            m_bHighVersion = true;
        }

        String[] funs = strContent.split("&&");
        for (int j = 0; j < funs.length; j++) {
            String[] fun = funs[j].split(":");
            // "FTP:1:1" gives three parts and sets FTP; "FTP:1" and "FTP:1:" both give two parts,
            // because split drops trailing empties, so they are skipped. A third field of "0"
            // still counts.
            if (fun.length > 2 && fun[2] != null && !fun[2].equals("")) {
                // Locale.US keeps upper-casing independent of the device locale; a name with a
                // space, such as "STORE POSITION", must match with its space.
                String temp = fun[0].toUpperCase(Locale.US);
                if (mFunMap.containsKey(temp)) {
                    mFunMap.put(temp, 1);
                }
            }

        }
        return true;
    }

}
