/*
 * Live view of one channel and stream type: frames go to playView, or to dataListener when there
 * is no play view; netWorkListener is told when the connection drops.
 */
package com.mm.android.avnetsdk.param;

import com.mm.android.avplaysdk.IPlayView;

public class AV_IN_RealPlay {
	public int nChannelID;
	public int nSubType;
	public IPlayView playView;
	public IAV_DataListener dataListener;
	public Object objUserParam;
	public IAV_PlayerEventListener playerEventListener;
	public IAV_NetWorkListener netWorkListener;
}
