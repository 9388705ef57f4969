/*
 * Stand-in for the vendor's native transport library (the library behind com.mm.android.tplayer).
 * The network SDK calls startup once before any connection and cleanup at the end; the sockets
 * themselves are plain java.net here, so this only keeps the library's started state.
 */
package com.mm.android.tplayer;

public class TPObject {

	/** The only interface version this library offers. */
	private static final int VERSION = 1;

	private static int s_nStartCount = 0;

	/**
	 * Starts the library for interface version nVersion. Returns 0, or -1 for a version it does
	 * not offer. Each successful startup needs its own cleanup.
	 */
	public static synchronized int startup(int nVersion) {
		if (nVersion != VERSION) {
			return -1;
		}
		s_nStartCount++;
		return 0;
	}

	/** Undoes one startup; does nothing when the library is not started. */
	public static synchronized void cleanup() {
		if (s_nStartCount > 0) {
			s_nStartCount--;
		}
	}
}
