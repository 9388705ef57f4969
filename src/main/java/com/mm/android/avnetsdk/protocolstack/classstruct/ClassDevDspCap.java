/*
 * Holds the three capability counts that NativeProtocolHelper.getDevDspCap returns.
 */
package com.mm.android.avnetsdk.protocolstack.classstruct;

public class ClassDevDspCap {
    public int MaxEncodePower;
    public int ChannelMaxSetSync;
    public int MaxSupportChannel;
}
