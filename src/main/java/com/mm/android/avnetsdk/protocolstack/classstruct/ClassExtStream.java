/*
 * Plain holder for an extra-stream value and a capture size mask array, which starts null.
 */
package com.mm.android.avnetsdk.protocolstack.classstruct;

public class ClassExtStream {
    public int ExtraStream;
    public int[] CaptureSizeMask;
}
