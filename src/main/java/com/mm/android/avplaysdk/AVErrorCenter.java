package com.mm.android.avplaysdk;

/**
 * Holds the play library's last error code (the AVPLAY_ values of AVPlaySDK). One value for the
 * whole process, since errors may be put on the render thread and read on the UI thread.
 */
public class AVErrorCenter {
	private static int m_nLastError = 0;

	public static synchronized void put(int nError) {
		m_nLastError = nError;
	}

	public static synchronized int get() {
		return m_nLastError;
	}
}
