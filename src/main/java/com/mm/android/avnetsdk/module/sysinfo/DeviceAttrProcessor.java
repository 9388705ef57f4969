package com.mm.android.avnetsdk.module.sysinfo;

import com.mm.android.avnetsdk.param.AV_IN_SysInfo;
import com.mm.android.avnetsdk.param.AV_OUT_SysInfo;
import com.mm.android.avnetsdk.protocolstack.IPDU;
import com.mm.android.avnetsdk.protocolstack.SI_DeviceAttrResponse;

/**
 * System information type 1: outParam.val becomes the device's ClassDevATTR.
 */
public class DeviceAttrProcessor implements IInfoProcessor {

	@Override
	public boolean processPDU(IPDU repPDU, AV_IN_SysInfo inParam, AV_OUT_SysInfo outParam) {
		SI_DeviceAttrResponse rep = (SI_DeviceAttrResponse) repPDU;
		// Only the attributes themselves are looked at; Deserialize's result does not reach here.
		if (rep.mDevAttr == null) {
			return false;
		}
		outParam.val = rep.mDevAttr;
		return true;
	}
}
