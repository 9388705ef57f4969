package com.mm.android.avnetsdk.param;

/**
 * Takes a handle's raw stream in place of the player: realplay and playback use it when they have
 * no play view, talk whenever it is set. The SDK passes null for pReserved.
 */
public interface IAV_DataListener {
	int onData(AV_HANDLE hHandle, byte[] pBuffer, int nOffset, int nBufLen, Object pReserved, Object pUserParam);
}
