/*
 * Writes and reads device configuration blocks addressed by type, subtype and channel. It uses
 * REQ_CFG_SET and REQ_CFG_GET_ENCODE operations pushed synchronously with the network wait time.
 * It matches CNormalConfig, except that setConfig takes type, subtype and channel from the input
 * instead of a fixed type. delConfig always returns false.
 */
package com.mm.android.avnetsdk.module.config;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.operate.OpType;
import com.mm.android.avnetsdk.param.AV_IN_Config;
import com.mm.android.avnetsdk.param.AV_OUT_Config;
import com.mm.android.avnetsdk.protocolstack.ConfigGetRequest;
import com.mm.android.avnetsdk.protocolstack.ConfigGetResponse;
import com.mm.android.avnetsdk.protocolstack.ConfigSetRequest;
import com.mm.android.avnetsdk.protocolstack.ConfigSetResponse;

public class SysConfig implements IConfig {

	@Override
	public boolean setConfig(
			CDevice cDevice, 
			AV_IN_Config inParam, 
			AV_OUT_Config outParam) {

		boolean bRet = false;
		do {
			ConfigSetRequest pduReq = new ConfigSetRequest();
			ConfigSetResponse pduRep = new ConfigSetResponse();
			// nNormalCfgType, nNormalCfgSubType and nExpandData map to config type, sub-parameter
			// and channel number, the same mapping getConfig uses.
			pduReq.mConfigType = inParam.nNormalCfgType;
			pduReq.mParam = inParam.nNormalCfgSubType;
			pduReq.m_ChannelNo = inParam.nExpandData;
			pduReq.mBuf = inParam.setBuffer;
			// setBuffer must be non-null, because its length fills mBufLen.
			pduReq.mBufLen = pduReq.mBuf.length;
			COperate op = new COperate(OpType.REQ_CFG_SET);
			op.setSRPDU(pduReq, pduRep);
			
			int nRet = cDevice.pushOperate(op, CManager.instance().getNetWorkParam().nWaitTime);
			// A failed push is recorded as AV_Illegal_Param whatever its cause.
			if(nRet != 0) {
				CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
				break;
			}
			
			// A device rejection returns false without recording a last error.
			if(pduRep.nResultCode != 0)  //0代表成功
				break;
			
			bRet = true;
		} while(false);
		
		return bRet;
	}

	@Override
	public boolean getConfig(
			CDevice cDevice, 
			AV_IN_Config inParam, 
			AV_OUT_Config outParam) {

		boolean bRet = false;
		do {
			ConfigGetRequest pduReq = new ConfigGetRequest();
			pduReq.m_nConfigType = inParam.nNormalCfgType;
			pduReq.m_nParam = inParam.nNormalCfgSubType;
			pduReq.m_ChannelNo = inParam.nExpandData;
			
			ConfigGetResponse repPDU = new ConfigGetResponse();
			
			COperate op = new COperate(OpType.REQ_CFG_GET_ENCODE);		
			op.setSRPDU(pduReq, repPDU);
			
			int nRet = cDevice.pushOperate(op, CManager.instance().getNetWorkParam().nWaitTime);
			if(nRet != 0) {
				CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
				break;
			}
			
			// The caller receives the response buffer object as is, unparsed.
			outParam.value = repPDU.m_retBuffer;
			bRet = true;
		} while(false);
		
		return bRet;
	}

	@Override
	public boolean delConfig(
			CDevice cDevice, 
			AV_IN_Config inParam, 
			AV_OUT_Config outParam) {

		return false;

	}

}
