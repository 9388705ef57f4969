package com.mm.android.avnetsdk.protocolstack;

/**
 * The reply to system information type 10, the talk formats, read as AudioFormatResponse.
 */
public class SI_TalkPropertyResponse extends AudioFormatResponse {
}
