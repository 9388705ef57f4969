package com.mm.android.avnetsdk.param;

/**
 * Told when the connection of a realplay, playback or talk handle goes off line; hLoginID is the
 * device it belongs to.
 */
public interface IAV_NetWorkListener {
	int onConnectStatus(AV_HANDLE hHandle, boolean bOnline, AV_HANDLE hLoginID, Object pUserParam);
}
