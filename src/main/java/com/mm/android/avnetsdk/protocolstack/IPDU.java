package com.mm.android.avnetsdk.protocolstack;

/**
 * A protocol data unit. Requests build their bytes in Serialize (header and body, as written to
 * the socket); responses parse a whole received packet, header included, in Deserialize and
 * return whether it was understood.
 */
public interface IPDU {

    public byte[] Serialize();

    public boolean Deserialize(byte[] bData);
}
