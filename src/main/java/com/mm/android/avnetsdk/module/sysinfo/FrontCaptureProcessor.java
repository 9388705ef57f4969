package com.mm.android.avnetsdk.module.sysinfo;

import com.mm.android.avnetsdk.param.AV_IN_SysInfo;
import com.mm.android.avnetsdk.param.AV_OUT_SysInfo;
import com.mm.android.avnetsdk.protocolstack.IPDU;
import com.mm.android.avnetsdk.protocolstack.SI_FrontCaptureResponse;

/**
 * System information type 32: outParam.val becomes the front capture sizes
 * (ClassPrevideoCapture[]). Fails when the device gave none.
 */
public class FrontCaptureProcessor implements IInfoProcessor {

	@Override
	public boolean processPDU(IPDU repPDU, AV_IN_SysInfo inParam, AV_OUT_SysInfo outParam) {
		SI_FrontCaptureResponse rep = (SI_FrontCaptureResponse) repPDU;
		if (rep.m_preCapture == null) {
			return false;
		}
		outParam.val = rep.m_preCapture;
		return true;
	}
}
