package com.mm.android.avnetsdk.protocolstack;

/**
 * The reply to SMReceiverSetRequest, read as SMReceiverResponse.
 */
public class SMReceiverSetResponse extends SMReceiverResponse {
}
