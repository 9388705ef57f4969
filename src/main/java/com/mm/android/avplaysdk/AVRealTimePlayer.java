package com.mm.android.avplaysdk;

import com.mm.android.avplaysdk.nativeplayer.DHPlayer;

/**
 * Plays a live stream: every buffer given to inputData goes straight to the native player.
 */
public class AVRealTimePlayer extends AVPlayer
{
	public AVRealTimePlayer(AVPlaySDK.AV_FILE_HEADER fileHead)
	{
	}

	@Override
	public boolean inputData(byte[] streamData, int nOffset, int nDataLen)
	{
		if (0 == m_nativePlayer)
		{
			return false;
		}
		return DHPlayer.inputData(m_nativePlayer, streamData, nOffset, nDataLen);
	}
}
