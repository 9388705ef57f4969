/*
 * Turns one page of a record search reply into DIRINFO2 entries, each DIR_ENTRY_LEN bytes of the
 * body read at fixed offsets. A short packet or a nonzero status in byte 16 returns false and
 * keeps the previous array.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.protocolstack.classstruct.DIRINFO2;

/**
 * One page of a record search, the entries in the layout ProtocolDefine describes. m_searchResult
 * is empty when the device refused the search.
 */
public class SearchRecordResponse implements IPDU {
    public DIRINFO2[] m_searchResult = new DIRINFO2[0];

    @Override
    public byte[] Serialize() {
        return null;
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        if (bData == null || bData.length < ProtocolDefine.HEADER_SIZE || bData[16] != 0) {
            return false;
        }
        // Integer division drops a trailing partial entry, so a body of 2.5 entries yields 2.
        int nCount = (bData.length - ProtocolDefine.HEADER_SIZE) / ProtocolDefine.DIR_ENTRY_LEN;
        m_searchResult = new DIRINFO2[nCount];
        for (int i = 0; i < nCount; i++) {
            int nPos = ProtocolDefine.HEADER_SIZE + i * ProtocolDefine.DIR_ENTRY_LEN;
            DIRINFO2 dir = new DIRINFO2();
            // The year is two bytes, low byte first; bytes 0xD0 0x07 give 0x07D0 = 2000. The &
            // 0xFF is needed because Java bytes are signed, and 0xD0 would otherwise sign-extend
            // to a negative int.
            dir.nSYear = (bData[nPos] & 0xFF) | (bData[nPos + 1] & 0xFF) << 8;
            // One-byte fields are copied as signed bytes; bytes 7 and 15 of each entry are not
            // read.
            dir.nSMonth = bData[nPos + 2];
            dir.nSDay = bData[nPos + 3];
            dir.nSHour = bData[nPos + 4];
            dir.nSMin = bData[nPos + 5];
            dir.nSSec = bData[nPos + 6];
            dir.nEYear = (bData[nPos + 8] & 0xFF) | (bData[nPos + 9] & 0xFF) << 8;
            dir.nEMonth = bData[nPos + 10];
            dir.nEDay = bData[nPos + 11];
            dir.nEHour = bData[nPos + 12];
            dir.nEMin = bData[nPos + 13];
            dir.nESec = bData[nPos + 14];
            dir.alarm = bData[nPos + 16];
            dir.nAudioOrVideo = bData[nPos + 17];
            dir.nDriveNo = bData[nPos + 18];
            dir.nCardNo = bData[nPos + 19];
            // Start cluster and file size are the four-byte values at entry offsets 20 and 24,
            // read by ProtocolDefine.getInt.
            dir.nStartCluster = ProtocolDefine.getInt(bData, nPos + 20);
            dir.nFileSize = ProtocolDefine.getInt(bData, nPos + 24);
            dir.RecType = bData[nPos + 28];
            dir.HInt = bData[nPos + 29];
            dir.ImportantRecID = bData[nPos + 30];
            m_searchResult[i] = dir;
        }
        return true;
    }
}
