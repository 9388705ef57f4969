package com.mm.android.avnetsdk.protocolstack.classstruct;

/**
 * One front-capture entry of system info type 32: an image size and the most frames it allows.
 */
public class ClassPrevideoCapture {
    public int iCifCaps;
    public int iFrameCaps;
}
