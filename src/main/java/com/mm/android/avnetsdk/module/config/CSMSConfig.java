/*
 * Reads and writes a device's SMS receiver settings: enable flag, type, title and mobile numbers.
 * Both directions first reject a null or disconnected device and null in or out parameters. They
 * then send a request tagged with a fresh SequenceHelper ID through pushAsSequenceOperate, which
 * matches the reply by that ID within the network wait time. Failures here return false without
 * recording a last error, and delConfig always returns false.
 */
package com.mm.android.avnetsdk.module.config;

import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.operate.OpType;
import com.mm.android.avnetsdk.param.AV_IN_Config;
import com.mm.android.avnetsdk.param.AV_IN_SMSConfig;
import com.mm.android.avnetsdk.param.AV_OUT_Config;
import com.mm.android.avnetsdk.param.AV_OUT_SMSGetConfig;
import com.mm.android.avnetsdk.protocolstack.SMReceiverGetRequest;
import com.mm.android.avnetsdk.protocolstack.SMReceiverGetResponse;
import com.mm.android.avnetsdk.protocolstack.SMReceiverSetRequest;
import com.mm.android.avnetsdk.protocolstack.SMReceiverSetResponse;
import com.mm.android.avnetsdk.utilty.SequenceHelper;

public class CSMSConfig implements IConfig {

	@Override
	public boolean setConfig(
			CDevice pNode,
			AV_IN_Config pInConfig,
			AV_OUT_Config pOutConfig) {

		boolean bRet = false;
		
		do {
			if(pNode == null || pNode.isDisConnect())
				break;
			
			if(pInConfig == null || pOutConfig == null)
				break;
			
			SMReceiverSetRequest setReq = new SMReceiverSetRequest();
			setReq.m_transactionID = SequenceHelper.getNextID();
			// The input value must be an AV_IN_SMSConfig; any other type throws
			// ClassCastException, and a null value throws NullPointerException at the field reads
			// below.
			AV_IN_SMSConfig inVal = (AV_IN_SMSConfig)pInConfig.value;
			setReq.m_enable = inVal.enable;
			setReq.m_mobileNumbers = inVal.mobileNumbers;
			setReq.m_title = inVal.title;
			setReq.m_type = inVal.type;
			
			SMReceiverSetResponse setRep = new SMReceiverSetResponse();
			
			COperate setOperate = new COperate(OpType.EXT_SMS_CONFIG);
			setOperate.setSendPDU(setReq);
			setOperate.setRecvPDU(setRep);
			
			int nRet = pNode.pushAsSequenceOperate(setReq, setRep, setReq.m_transactionID, CManager.instance().getNetWorkParam().nWaitTime);
			// Only a negative push result counts as failure here, unlike the nonzero check in the
			// other config classes; a positive value goes on to the isOK check.
			if(nRet < 0)
				break;
			
			// The device must also confirm the change through isOK before true is returned.
			if(!setRep.isOK)
				break;
			
			bRet = true;
		} while(false);
		
		return bRet;

	}

	@Override
	public boolean getConfig(
			CDevice 			pNode, 
			AV_IN_Config 		pInConfig, 
			AV_OUT_Config 		pOutConfig) {
		
		boolean bRet = false;
		
		do {
			if(pNode == null || pNode.isDisConnect())
				break;
			
			if(pInConfig == null || pOutConfig == null)
				break;
			
			SMReceiverGetRequest smrGetReq = new SMReceiverGetRequest();
			SMReceiverGetResponse smrGetRep = new SMReceiverGetResponse();

			smrGetReq.m_sequence = SequenceHelper.getNextID();
			
			int nRet = pNode.pushAsSequenceOperate(smrGetReq, smrGetRep, smrGetReq.m_sequence, CManager.instance().getNetWorkParam().nWaitTime);
			// Reads check no reply-status flag, and the response fields are copied as received.
			if(nRet < 0)
				break;
			
			// A new AV_OUT_SMSGetConfig is built on each call; receivers takes the mobile number
			// list from the reply.
			AV_OUT_SMSGetConfig outVal = new AV_OUT_SMSGetConfig();
			outVal.enable = smrGetRep.m_enable;
			outVal.type = smrGetRep.m_type;
			outVal.title = smrGetRep.m_title;
			outVal.receivers = smrGetRep.m_mobileNumbers;
			
			pOutConfig.value = outVal;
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
