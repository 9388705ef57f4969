/*
 * Builds one CMD_CHANNEL_NAME_SET packet from the names and format given to the constructor. mType
 * picks the body layout and is also written to header byte 17, where ChannelNameGetResponse reads
 * m_nProVer, so names read in one format go back in the same one.
 */
package com.mm.android.avnetsdk.protocolstack;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Names every channel at once, in the name format mType the device reported with its names
 * (ChannelNameGetResponse). A name longer than its slot is cut at the slot. No reply.
 */
public class ChannelNameSetRequest implements IPDU {
    public String[] mChannelNames = null;
    public int mType = 0;

    public ChannelNameSetRequest(String[] names, int proVer) {
        mChannelNames = names;
        mType = proVer;
    }

    @Override
    public byte[] Serialize() {
        byte[] body;
        // In the slot format each name owns CHANNEL_NAME_SLOT_LEN bytes at i times that length. A
        // shorter name leaves the rest of its slot unwritten, which ChannelNameGetResponse reads
        // as the end of the name at the first 0.
        if (mType == ProtocolDefine.CHANNEL_NAME_SLOTS) {
            body = new byte[mChannelNames.length * ProtocolDefine.CHANNEL_NAME_SLOT_LEN];
            for (int i = 0; i < mChannelNames.length; i++) {
                byte[] name = mChannelNames[i].getBytes(Charset.forName("GBK"));
                // The copy stops at the slot length so a long name cannot spill into the next
                // channel's slot.
                System.arraycopy(name, 0, body, i * ProtocolDefine.CHANNEL_NAME_SLOT_LEN,
                        Math.min(name.length, ProtocolDefine.CHANNEL_NAME_SLOT_LEN));
            }
        } else {
            // "&&" goes only between names, so {"A", "", "B"} becomes "A&&&&B". The response's
            // split("&&", -1) reads that back as the same three names.
            StringBuilder names = new StringBuilder();
            for (int i = 0; i < mChannelNames.length; i++) {
                if (i > 0) {
                    names.append("&&");
                }
                names.append(mChannelNames[i]);
            }
            body = names.toString().getBytes(StandardCharsets.UTF_8);
        }
        byte[] data = ProtocolDefine.newPacket(ProtocolDefine.CMD_CHANNEL_NAME_SET, body.length);
        data[17] = (byte) mType;
        // The body goes right after the header, into the body.length bytes the packet was sized
        // for.
        System.arraycopy(body, 0, data, ProtocolDefine.HEADER_SIZE, body.length);
        return data;
    }

    @Override
    public boolean Deserialize(byte[] bData) {
        return false;
    }
}
