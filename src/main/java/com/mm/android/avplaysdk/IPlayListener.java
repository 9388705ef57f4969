package com.mm.android.avplaysdk;

public interface IPlayListener {
	public int onSolutionChanged(IPlayHandle playHandle, int nWidth, int nHeight);
	public int onLostFrame(IPlayHandle playHandle);
	/**
	 * AVPlayer passes 0 for both start and end times; AVFilePlayer passes the file's.
	 */
	public int onPlayPosition(IPlayHandle playHandle, int nStartTime, int nEndTime, int nCurTime);
	public int onNotSupportStream(IPlayHandle playHandle);
}
