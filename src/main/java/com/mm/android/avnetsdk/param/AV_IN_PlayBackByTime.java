package com.mm.android.avnetsdk.param;

import com.mm.android.avplaysdk.IPlayView;

/**
 * bAutoDown starts true, so the playback starts downloading the first file at once and goes on
 * to the next file by itself.
 */
public class AV_IN_PlayBackByTime {
	public int nChannelID;
	public int nSubType;
	public int nRecordType;
	public AV_Time stuStartTime;
	public AV_Time stuEndTime;
	public String FilePath;
	public boolean bOneFile;
	public boolean bAutoDown = true;
	public IAV_DownFileListener downLoadListener;
	public Object pUserParam;
	public IPlayView playView;
	public IAV_DataListener dataListener;
	public IAV_PlayerEventListener playerEventListener;
	public IAV_NetWorkListener netWorkListener;
}
