/*
 * Receives GPS fixes, each tagged with its device's login handle.
 */
package com.mm.android.avnetsdk.param;

public interface IAV_GPSListener {
	void dealGPS(AV_HANDLE hLoginID, AV_GPSInfo gpsInfo);
}
