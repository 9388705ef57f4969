package com.mm.android.avplaysdk;

public interface IPlayListener {
	public int onSolutionChanged(IPlayHandle playHandle, int nWidth, int nHeight);
	public int onLostFrame(IPlayHandle playHandle);
	/**
	 * AVPlayer always passes 0 for both reserved values.
	 */
	public int onPlayPosition(IPlayHandle playHandle, int nReserved1, int nReserved2, int nCurTime);
	public int onNotSupportStream(IPlayHandle playHandle);
}
