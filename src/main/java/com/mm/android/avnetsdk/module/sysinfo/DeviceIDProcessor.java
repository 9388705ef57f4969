package com.mm.android.avnetsdk.module.sysinfo;

import com.mm.android.avnetsdk.param.AV_IN_SysInfo;
import com.mm.android.avnetsdk.param.AV_OUT_SysInfo;
import com.mm.android.avnetsdk.protocolstack.IPDU;
import com.mm.android.avnetsdk.protocolstack.SI_DeviceIDResponse;

/**
 * System information type 7: outParam.val becomes the serial number (String). Fails when the
 * device gave none.
 */
public class DeviceIDProcessor implements IInfoProcessor {

	@Override
	public boolean processPDU(IPDU repPDU, AV_IN_SysInfo inParam, AV_OUT_SysInfo outParam) {
		SI_DeviceIDResponse rep = (SI_DeviceIDResponse) repPDU;
		if (rep.m_strDeviceID == null) {
			return false;
		}
		outParam.val = rep.m_strDeviceID;
		return true;
	}
}
