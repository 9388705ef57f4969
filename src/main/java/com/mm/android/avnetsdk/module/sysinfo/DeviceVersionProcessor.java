package com.mm.android.avnetsdk.module.sysinfo;

import com.mm.android.avnetsdk.param.AV_IN_SysInfo;
import com.mm.android.avnetsdk.param.AV_OUT_SysInfo;
import com.mm.android.avnetsdk.protocolstack.IPDU;
import com.mm.android.avnetsdk.protocolstack.SI_DeviceVersionResponse;

/**
 * System information type 8: outParam.val becomes the software version (String). Fails when
 * the device gave none.
 */
public class DeviceVersionProcessor implements IInfoProcessor {

	@Override
	public boolean processPDU(IPDU repPDU, AV_IN_SysInfo inParam, AV_OUT_SysInfo outParam) {
		SI_DeviceVersionResponse rep = (SI_DeviceVersionResponse) repPDU;
		if (rep.m_strVersion == null) {
			return false;
		}
		outParam.val = rep.m_strVersion;
		return true;
	}
}
