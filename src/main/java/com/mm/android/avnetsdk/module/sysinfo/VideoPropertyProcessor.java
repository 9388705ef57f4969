package com.mm.android.avnetsdk.module.sysinfo;

import com.mm.android.avnetsdk.param.AV_IN_SysInfo;
import com.mm.android.avnetsdk.param.AV_OUT_SysInfo;
import com.mm.android.avnetsdk.protocolstack.IPDU;
import com.mm.android.avnetsdk.protocolstack.SI_VideoPropertyResponse;

/**
 * System information type 4: outParam.val becomes the encode power mode as an Integer. Fails
 * when the device gave none.
 */
public class VideoPropertyProcessor implements IInfoProcessor {

	@Override
	public boolean processPDU(IPDU repPDU, AV_IN_SysInfo inParam, AV_OUT_SysInfo outParam) {
		SI_VideoPropertyResponse rep = (SI_VideoPropertyResponse) repPDU;
		if (rep.m_nEncodeCap < 0) {
			return false;
		}
		outParam.val = Integer.valueOf(rep.m_nEncodeCap);
		return true;
	}
}
