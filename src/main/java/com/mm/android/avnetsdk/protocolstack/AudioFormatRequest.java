package com.mm.android.avnetsdk.protocolstack;

/**
 * Asks for the talk formats the device supports: system information SYSINFO_TALK_FORMAT.
 */
public class AudioFormatRequest extends SI_SystemInfoGetRequest {

    public AudioFormatRequest() {
        m_nType = ProtocolDefine.SYSINFO_TALK_FORMAT;
    }
}
