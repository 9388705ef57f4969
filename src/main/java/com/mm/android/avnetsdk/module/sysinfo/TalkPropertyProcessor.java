package com.mm.android.avnetsdk.module.sysinfo;

import com.mm.android.avnetsdk.param.AV_IN_SysInfo;
import com.mm.android.avnetsdk.param.AV_OUT_SysInfo;
import com.mm.android.avnetsdk.protocolstack.IPDU;
import com.mm.android.avnetsdk.protocolstack.SI_TalkPropertyResponse;

/**
 * System information type 10: outParam.val becomes the talk formats (AV_Audio_Format[]), empty
 * when the device gave none.
 */
public class TalkPropertyProcessor implements IInfoProcessor {

	@Override
	public boolean processPDU(IPDU repPDU, AV_IN_SysInfo inParam, AV_OUT_SysInfo outParam) {
		SI_TalkPropertyResponse rep = (SI_TalkPropertyResponse) repPDU;
		outParam.val = rep.m_audioFormat;
		return true;
	}
}
