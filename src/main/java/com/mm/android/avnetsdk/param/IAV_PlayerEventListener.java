package com.mm.android.avnetsdk.param;

import java.util.List;

/**
 * Player callbacks, keyed by the handle the SDK handed out: changes in the stream, lost frames, an
 * unsupported encoding, the play position, the records a playback found, and the end of playback.
 */
public interface IAV_PlayerEventListener {
	void onResolutionChange(AV_HANDLE hHandle, int nWidth, int nHeight);

	void onFrameRateChange(AV_HANDLE hHandle, int nFrameRate);

	void onFrameLost(AV_HANDLE hHandle);

	void onNotSupportedEncode(AV_HANDLE hHandle);

	int onPlayPos(AV_HANDLE hPlayBackHandle, AV_PlayPosInfo pPlayPos, Object objUserParam);

	void onRecordInfo(Object outParam, AV_Time startTime, AV_Time endTime, List<RecordInfo> lstRecordInfo);

	void playBackFinish(AV_HANDLE hHandle);
}
