package com.mm.android.avnetsdk.param;

/**
 * Told when a logged-in device goes off line.
 */
public interface ConnectStatusListener {
	int onConnectStatus(AV_HANDLE hLoginID, boolean bOnline, String strDevIp, int nDevPort, Object refUserParam);
}
