/*
 * A playback's start, current and end times, as handed to IAV_PlayerEventListener.onPlayPos.
 */
package com.mm.android.avnetsdk.param;

public class AV_PlayPosInfo {
	public AV_Time startTime;
	public AV_Time curTime;
	public AV_Time endTime;
}
