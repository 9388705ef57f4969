package com.mm.android.avplaysdk.render;

/**
 * Callbacks of a native player to its owner.
 */
public interface IRenderListener {
	/**
	 * nInfoType 0 = video info, 1 = list info, 2 = stream not supported.
	 */
	public void onVideoInfo(int nInfoType, int nFrameRate, int nWidth, int nHeight, int nTime);
	public void onAudioInfo(int nChannels, int nBitsPerSample, int nSamplesPerSecond);
	public void onAudioData(byte[] audioData, int nOffset, int nDataLen);
	public void onLostFrame();
	public void onListInfo(int nListSize);
	public void onPlayPosition(int nCurTime);
	public void onFrameData(byte[] avData, int nOffset, int nLen);
}
