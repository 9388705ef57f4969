package com.mm.android.avnetsdk.module.sysinfo;

import com.mm.android.avnetsdk.param.AV_IN_SysInfo;
import com.mm.android.avnetsdk.param.AV_OUT_SysInfo;
import com.mm.android.avnetsdk.protocolstack.IPDU;
import com.mm.android.avnetsdk.protocolstack.SI_DeviceDiskStateResponse;

/**
 * System information type 2: outParam.val becomes the disk-state blob (byte[]) as the device
 * sent it. Fails when the device gave none.
 */
public class DeviceDiskStateProcessor implements IInfoProcessor {

	@Override
	public boolean processPDU(IPDU repPDU, AV_IN_SysInfo inParam, AV_OUT_SysInfo outParam) {
		SI_DeviceDiskStateResponse rep = (SI_DeviceDiskStateResponse) repPDU;
		if (rep.m_buffer == null) {
			return false;
		}
		outParam.val = rep.m_buffer;
		return true;
	}
}
