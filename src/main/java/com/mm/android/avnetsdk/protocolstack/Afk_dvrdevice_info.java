package com.mm.android.avnetsdk.protocolstack;

/**
 * What login learns about a device; CDevice keeps one per logged-in device.
 */
public class Afk_dvrdevice_info {

    /**
     * Keys of the extra values kept through CDevice.setInfo and getInfo.
     */
    public enum afk_device_info_type {
        dit_recordprotocol_type,
    }

    public int channelcount;
    public int alarmoutputcount;
    public int protocol_version;
    public int IsQuickConfig;                // 1 = quick-config device
    public boolean bAutoRegister;
    public int sessionId;
    public String mac;                       // 12 upper-case hex digits, e.g. "001122AABBCC"
}
