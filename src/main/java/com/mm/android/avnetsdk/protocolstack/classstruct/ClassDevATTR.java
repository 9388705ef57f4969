package com.mm.android.avnetsdk.protocolstack.classstruct;

/**
 * Device attributes of system info type 1, one byte each as received.
 */
public class ClassDevATTR {
    public byte iVerMaj;
    public byte iVerSub;
    public byte iVideoInCaps;
    public byte iAudioInCaps;
    public byte iAlarmInCaps;
    public byte iAlarmOutCaps;
}
