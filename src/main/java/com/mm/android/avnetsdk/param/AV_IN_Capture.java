/*
 * Input of a snapshot request for one channel; the pictures come back through captureListener,
 * tagged with the channel and command serial.
 */
package com.mm.android.avnetsdk.param;

public class AV_IN_Capture {
	public int channelId;
	public int imageSize;
	public int interSnap;
	public int mode;
	public int quality;
	public IAV_CaptureDataListener captureListener;
}
