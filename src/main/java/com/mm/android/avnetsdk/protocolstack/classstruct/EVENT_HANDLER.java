package com.mm.android.avnetsdk.protocolstack.classstruct;

/**
 * Event handling of a CONFIG_MOTIONDETECT; no Java code reads its fields.
 */
public class EVENT_HANDLER {
}
