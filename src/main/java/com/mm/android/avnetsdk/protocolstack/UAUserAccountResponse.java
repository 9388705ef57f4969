/*
 * Parses the user-account reply into mMapAllUser. Users are joined by "&&", each
 * "id:name:group:memo:rights", and are keyed by name to their right IDs.
 */
package com.mm.android.avnetsdk.protocolstack;

import android.util.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class UAUserAccountResponse implements IPDU {

    public Map<String, List<Integer>> mMapAllUser = new HashMap<String, List<Integer>>();

    @Override
    public byte[] Serialize() {
        return null;
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        Log.d("permission", "get UserAccount");
        try {
            // Decodes the body after the 32-byte header with the platform default charset; a null
            // array throws here and the method returns false.
            String strContent = new String(bData, 32, bData.length - 32);

            String[] allUser = strContent.split("&&");
            for (String user : allUser) {
                String[] user_values = user.split(":");
                // An entry with fewer than five fields throws, and the outer catch returns false,
                // keeping the users already added.
                String strUsername = user_values[1];
                String[] strAllAuths = user_values[4].split(",");
                List<Integer> lstAuth = new LinkedList<Integer>();
                for (String s : strAllAuths) {
                    try {
                        // "1, 2,x" gives [1, 2]: each part is trimmed, and any non-number is
                        // skipped alone.
                        lstAuth.add(Integer.parseInt(s.trim()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // A repeated user name replaces the earlier list.
                mMapAllUser.put(strUsername, lstAuth);
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();;
            return false;
        }
    }

}
