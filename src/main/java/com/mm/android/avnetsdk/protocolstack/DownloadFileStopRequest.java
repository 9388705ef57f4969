/*
 * Builds a header-only CMD_DOWNLOAD_STOP packet that carries just the channel.
 */
package com.mm.android.avnetsdk.protocolstack;

/**
 * Ends the playback of a channel (see ProtocolDefine.CMD_DOWNLOAD_STOP).
 */
public class DownloadFileStopRequest implements IPDU {
    public int m_nChannelID = 0;

    @Override
    public byte[] Serialize() {
        byte[] data = ProtocolDefine.newPacket(ProtocolDefine.CMD_DOWNLOAD_STOP, 0);
        // Only the low 8 bits fit, so channel 256 sends 0.
        data[8] = (byte) m_nChannelID;
        return data;
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        return false;
    }
}
