/*
 * Receives snapshot bytes together with the channel and the command serial that
 * CapturePictureRequest sent.
 */
package com.mm.android.avnetsdk.param;

public interface IAV_CaptureDataListener {
	void captureData(int channelId, int cmdSerial, byte[] data);
}
