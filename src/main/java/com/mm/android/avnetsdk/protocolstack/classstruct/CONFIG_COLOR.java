package com.mm.android.avnetsdk.protocolstack.classstruct;

/**
 * Named only by NativeProtocolHelper's signatures; no Java code reads its fields.
 */
public class CONFIG_COLOR {
}
