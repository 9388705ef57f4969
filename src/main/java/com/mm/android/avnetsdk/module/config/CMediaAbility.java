/*
 * Fetches a media ability description from a device. getConfig checks the input value type, copies
 * its channel and info type into a request PDU, and pushes it as a REQ_MEDIA_ABILITY operation
 * that waits up to the configured network wait time. It then hands back the response's raw buffer.
 * setConfig and delConfig do nothing and always return false.
 */
package com.mm.android.avnetsdk.module.config;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.operate.OpType;
import com.mm.android.avnetsdk.param.AV_IN_Config;
import com.mm.android.avnetsdk.param.AV_OUT_Config;
import com.mm.android.avnetsdk.param.CFG_MediaAbility;
import com.mm.android.avnetsdk.protocolstack.MediaAbilityGetRequest;
import com.mm.android.avnetsdk.protocolstack.MediaAbilityGetResponse;

public class CMediaAbility implements IConfig {
	public boolean setConfig(CDevice cDevice, AV_IN_Config inParam, AV_OUT_Config outParam) {
	
		return false;
	}


	public boolean getConfig(CDevice cDevice, AV_IN_Config inParam, AV_OUT_Config outParam) {
		boolean bRet = false;
		do {
			// A null value or one of any other type fails before any request is sent, and
			// AV_Illegal_Param is recorded as the last error.
			if(!(inParam.value instanceof CFG_MediaAbility)) {
				CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
				break;
			}
			
			CFG_MediaAbility val = (CFG_MediaAbility)inParam.value;
			MediaAbilityGetResponse magRepPDU = new MediaAbilityGetResponse();
			MediaAbilityGetRequest magReqPDU = new MediaAbilityGetRequest();
			magReqPDU.m_nChannelID = val.nChannelID;
			magReqPDU.m_nInfoType = val.nInfoType;
			
			COperate op = new COperate(OpType.REQ_MEDIA_ABILITY);
			op.setSRPDU(magReqPDU, magRepPDU);
			
			int nRet = cDevice.pushOperate(op, CManager.instance().getNetWorkParam().nWaitTime);
			if(nRet != 0) {
				CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
				break;
			}
			
			// No parsing happens here: outParam receives the response's buffer object itself, and
			// it is only written on success.
			outParam.value = magRepPDU.m_retBuffer;
			bRet = true;
		} while(false);
		return bRet;
	}


	public boolean delConfig(
			CDevice cDevice,
			AV_IN_Config inParam,
			AV_OUT_Config outParam) {

		return false;

	}
	
	
	
}
