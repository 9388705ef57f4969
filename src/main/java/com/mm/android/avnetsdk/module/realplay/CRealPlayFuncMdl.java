/*
 * Entry layer that turns opaque handles into live-view objects. A login handle is cast to CDevice,
 * and the real-play handle given back is the CRealPlay object itself, which later stop and record
 * calls cast back. A null login handle sets AV_Invalid_Handle, and a null real-play handle in stop
 * calls sets AV_Illegal_Param.
 */
package com.mm.android.avnetsdk.module.realplay;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.CFuncMdl;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_RealPlay;
import com.mm.android.avnetsdk.param.AV_IN_StartRecord;
import com.mm.android.avnetsdk.param.AV_OUT_RealPlay;
import com.mm.android.avnetsdk.param.AV_OUT_StartRecord;

public class CRealPlayFuncMdl extends CFuncMdl {

	/**
	 * A new CRealPlay is made on each call; if its start fails, null is returned and no handle is
	 * handed out.
	 */
	public AV_HANDLE startRealPlay(AV_HANDLE hLoginID, AV_IN_RealPlay refInParam,
			AV_OUT_RealPlay refOutParam) {
		if(hLoginID == null) {
			CManager.instance().setLastError(AVNetSDK.AV_Invalid_Handle);
			return null;
		}
		CDevice device = (CDevice) hLoginID;
		CRealPlay realplay = new CRealPlay(device, refInParam.nChannelID);
		if(!realplay.startRealPlay(refInParam, refOutParam)){
			return null;
		}
		return realplay;
	}

	public boolean stopRealPlay(AV_HANDLE hRealPlay) {
		if(hRealPlay == null) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return false;
		}
		CRealPlay realplay = (CRealPlay) hRealPlay;
		return realplay.stopRealPlay();
	}
	
	/**
	 * Delegates directly; recording succeeds only if the live view was started with a play view.
	 */
	public boolean startRecord(AV_HANDLE hRealPlay, AV_IN_StartRecord inPara, AV_OUT_StartRecord outPara) {
		CRealPlay realplay = (CRealPlay)hRealPlay;
		return realplay.startRecord(inPara, outPara);
	}
	
	public boolean stopRecord(AV_HANDLE hRealPlay) {
		if(hRealPlay == null) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return false;
		}
		CRealPlay realplay = (CRealPlay) hRealPlay;
		return realplay.stopRecord();
	}
}
