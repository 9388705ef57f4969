package com.mm.android.avnetsdk.module.sysinfo;

import com.mm.android.avnetsdk.param.AV_IN_SysInfo;
import com.mm.android.avnetsdk.param.AV_OUT_SysInfo;
import com.mm.android.avnetsdk.protocolstack.IPDU;
import com.mm.android.avnetsdk.protocolstack.SI_RecordEnableResponse;

/**
 * System information type 25: outParam.val becomes the device's RecordEnable. Fails when the
 * device gave none.
 */
public class RecordEnableProcessor implements IInfoProcessor {

	@Override
	public boolean processPDU(IPDU repPDU, AV_IN_SysInfo inParam, AV_OUT_SysInfo outParam) {
		SI_RecordEnableResponse rep = (SI_RecordEnableResponse) repPDU;
		if (rep.m_recordEnable == null) {
			return false;
		}
		outParam.val = rep.m_recordEnable;
		return true;
	}
}
