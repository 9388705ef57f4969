package com.mm.android.avnetsdk.protocolstack;

/**
 * The reply to system information type 2: the disk-state blob as the device sent it (disk count,
 * then total MiB, free MiB and state per disk). m_buffer stays null when the device refused the
 * query.
 */
public class SI_DeviceDiskStateResponse implements IPDU {
    public byte[] m_buffer = null;

    @Override
    public byte[] Serialize() {
        return null;
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        if (bData == null || bData.length < ProtocolDefine.HEADER_SIZE || bData[16] != 0) {
            return false;
        }
        m_buffer = new byte[bData.length - ProtocolDefine.HEADER_SIZE];
        System.arraycopy(bData, ProtocolDefine.HEADER_SIZE, m_buffer, 0, m_buffer.length);
        return true;
    }
}
