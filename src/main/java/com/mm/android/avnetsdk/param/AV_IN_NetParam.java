package com.mm.android.avnetsdk.param;

/**
 * nWaitTime is how long, in milliseconds, a request waits for the device's reply. 0 would mean
 * send without waiting, so it starts at 5000 for callers that never set it.
 */
public class AV_IN_NetParam {
	public int nWaitTime = 5000;
}
