package com.mm.android.avnetsdk.protocolstack;

/**
 * Starts or stops live streams (CMD_MEDIA); nothing is awaited. Header byte 17 is the kind.
 * MEDIA_KIND_ALL: one entry per channel, body = the MEDIA_STOP/START/KEEP bytes of every channel,
 * then the stream type of every channel; header byte 18 is the minor connection, byte 19 the sub
 * ack. MEDIA_KIND_ONE and MEDIA_KIND_CONNECTION: header byte 8 is the channel, body byte 0 the
 * start flag, byte 1 the stream type, bytes 4..7 the channel (kind one) or the protocol-6
 * connection ID the stream is sent on (kind connection).
 */
public class MediaRequest implements IPDU {
    private int m_nKind = 0;
    private byte[] m_mediaStart = null;
    private byte[] m_mediaType = null;
    private int m_nMinorConnect = 0;
    private int m_nSubAck = 0;
    private int m_nChannelID = 0;
    private int m_nStart = 0;
    private int m_nConnectID = 0;
    private int m_nSubType = 0;

    public MediaRequest(int nKind, byte[] mediaStart, byte[] mediaType, int nMinorConnect, int nSubAck) {
        m_nKind = nKind;
        m_mediaStart = mediaStart;
        m_mediaType = mediaType;
        m_nMinorConnect = nMinorConnect;
        m_nSubAck = nSubAck;
    }

    public MediaRequest(int nKind, int nChannelID, int nStart, int nConnectID, int nSubType) {
        m_nKind = nKind;
        m_nChannelID = nChannelID;
        m_nStart = nStart;
        m_nConnectID = nConnectID;
        m_nSubType = nSubType;
    }

    @Override
    public byte[] Serialize() {
        byte[] data;
        if (m_nKind == ProtocolDefine.MEDIA_KIND_ALL) {
            int nCount = m_mediaStart.length;
            data = ProtocolDefine.newPacket(ProtocolDefine.CMD_MEDIA, 2 * nCount);
            System.arraycopy(m_mediaStart, 0, data, ProtocolDefine.HEADER_SIZE, nCount);
            System.arraycopy(m_mediaType, 0, data, ProtocolDefine.HEADER_SIZE + nCount, nCount);
            data[18] = (byte) m_nMinorConnect;
            data[19] = (byte) m_nSubAck;
        } else {
            data = ProtocolDefine.newPacket(ProtocolDefine.CMD_MEDIA, 8);
            data[8] = (byte) m_nChannelID;
            data[ProtocolDefine.HEADER_SIZE] = (byte) m_nStart;
            data[ProtocolDefine.HEADER_SIZE + 1] = (byte) m_nSubType;
            ProtocolDefine.putInt(data, ProtocolDefine.HEADER_SIZE + 4, m_nConnectID);
        }
        data[17] = (byte) m_nKind;
        return data;
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        return false;
    }
}
