package com.mm.android.avnetsdk.module.sysinfo;

import com.mm.android.avnetsdk.param.AV_IN_SysInfo;
import com.mm.android.avnetsdk.param.AV_OUT_SysInfo;
import com.mm.android.avnetsdk.protocolstack.IPDU;
import com.mm.android.avnetsdk.protocolstack.SI_DeviceFunListResponse;

/**
 * System information type 26: outParam.val becomes a Boolean, true when the device takes its
 * configs as JSON (a high version). Fails when the device refused the query.
 */
public class DeviceFunListProcessor implements IInfoProcessor {

	@Override
	public boolean processPDU(IPDU repPDU, AV_IN_SysInfo inParam, AV_OUT_SysInfo outParam) {
		SI_DeviceFunListResponse rep = (SI_DeviceFunListResponse) repPDU;
		outParam.val = Boolean.valueOf(rep.m_bHighVersion);
		return rep.m_success;
	}
}
