/*
 * Fetches one kind of system information from a logged-in device. The request type number in the
 * input parameter picks three things through three matching switches: the operation type, an empty
 * response PDU and the processor that reads that response. getSystemInfo checks the handle and the
 * parameters, then sends a request carrying the type and subtype. It waits up to the network wait
 * time for the device to fill the response, and hands that response to the processor, which copies
 * it into the output parameter. A failure gives false, with an error code stored in the manager.
 */
package com.mm.android.avnetsdk.module.sysinfo;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.CFuncMdl;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.operate.OpType;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_SysInfo;
import com.mm.android.avnetsdk.param.AV_OUT_SysInfo;
import com.mm.android.avnetsdk.protocolstack.IPDU;
import com.mm.android.avnetsdk.protocolstack.SI_DeviceAttrResponse;
import com.mm.android.avnetsdk.protocolstack.SI_DeviceDiskStateResponse;
import com.mm.android.avnetsdk.protocolstack.SI_DeviceFunListResponse;
import com.mm.android.avnetsdk.protocolstack.SI_DeviceIDResponse;
import com.mm.android.avnetsdk.protocolstack.SI_DeviceVersionResponse;
import com.mm.android.avnetsdk.protocolstack.SI_FrontCaptureResponse;
import com.mm.android.avnetsdk.protocolstack.SI_RecordEnableResponse;
import com.mm.android.avnetsdk.protocolstack.SI_SystemInfoGetRequest;
import com.mm.android.avnetsdk.protocolstack.SI_TalkPropertyResponse;
import com.mm.android.avnetsdk.protocolstack.SI_VideoPropertyResponse;

/**
 * The three lookup helpers must stay in step: a request type listed in one must map, in the other
 * two, to a matching operation, response PDU and processor.
 */
public class CSysInfoMdl extends CFuncMdl {

	/**
	 * 获取系统信息
	 * */
	public boolean getSystemInfo(AV_HANDLE hLoginID, AV_IN_SysInfo inParam, AV_OUT_SysInfo outParam)
	{
		// Returns true only when the device answered within the wait time and the processor
		// accepted the response; every earlier failure leaves outParam untouched and sets the last
		// error.
		boolean bRet = true;
		
		// The handle must be a CDevice; any other AV_HANDLE implementation, or a null in or out
		// parameter, counts as an illegal parameter.
		if (hLoginID == null
				|| !(hLoginID instanceof CDevice)
				|| (inParam == null)
				|| (outParam == null))
		{
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			bRet = false;
		}
		else
		{
			CDevice device = (CDevice)hLoginID;
			// A disconnected device fails at once with its own error code, without sending
			// anything or waiting.
			if (device.isDisConnect())
			{
				CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
				bRet = false;
			}			
			else
			{

				// Only type and subtype go into the request; inParam.value is passed to the three
				// lookups below, but none of them reads it, so the choice rests on nType alone.
				SI_SystemInfoGetRequest sysInfoReqPDU = new SI_SystemInfoGetRequest();
				sysInfoReqPDU.m_nType = inParam.nType;
				sysInfoReqPDU.m_nSubType = inParam.nSubType;
				
				// For example, nType 8 yields REQ_SI_DEVICE_VERSION, an SI_DeviceVersionResponse
				// and a DeviceVersionProcessor.
				OpType opType = getCorrespondingOpType(inParam.nType, inParam.nSubType, inParam.value);
				IPDU sysInfoRepPDU = getCorrespondingResponsePDU(inParam.nType, inParam.nSubType, inParam.value);
				IInfoProcessor infoProcessor = getCorrespondingInfoProcessor(inParam.nType, inParam.nSubType, inParam.value);
				
				COperate op = new COperate(opType);
				// The response PDU is handed to the operation so the device can fill it in place;
				// that same object is later given to the processor.
				op.setSRPDU(sysInfoReqPDU, sysInfoRepPDU);
				// Any nonzero result from pushOperate is reported as a wait timeout.
				int nRet = device.pushOperate(op, CManager.instance().getNetWorkParam().nWaitTime);
				if (nRet != 0)
				{
					CManager.instance().setLastError(AVNetSDK.AV_NET_WAIT_TIMEOUT);
					bRet = false;
				}
				else
				{
					// The processor decides the final result and is what writes outParam.
					bRet = infoProcessor.processPDU(sysInfoRepPDU,inParam,outParam);
				}	
			}
		}

		return bRet;
	}
	
	/**
	 * Maps a request type number to its operation type; a number not listed leaves OpType.NULL,
	 * and subtype and value are not read.
	 */
	private OpType getCorrespondingOpType(int nType, int nSubType, Object value)
	{
		OpType type = OpType.NULL;
		switch (nType)
		{
			case 4:		//video property
				type = OpType.REQ_SI_VIDEO_PROPERTY;
				break;
			case 1:		//device attributes
				type = OpType.REQ_SI_DEVICE_ATTR;
				break;
			case 2:		//disk state
				type = OpType.REQ_SI_DEVICE_DISK;
				break;
			case 7:		//device id
				type = OpType.REQ_SI_DEVICE_ID;
				break;
			case 8:		//device version
				type = OpType.REQ_SI_DEVICE_VERSION;
				break;
			case 10:	//audio talk format
				type = OpType.REQ_SI_AUDIO_TALK_FORMAT;
				break;
			case 25:	//device picture
				type = OpType.REQ_SI_DEVICE_PICTURE;
				break;
			case 26:	//function list
				type = OpType.REQ_SI_DEVICE_FUN_LIST;
				break;
			case 32:	//front capture
				type = OpType.REQ_SI_FRONT_CAPTURE;
				break;
		}
		
		return type;
	}
	
	/**
	 * Builds a new processor on each call; a type not listed gives null.
	 */
	private IInfoProcessor getCorrespondingInfoProcessor(int nType, int nSubType, Object value)
	{
		IInfoProcessor infoProcessor = null;
		switch (nType)
		{
			case 4:
				infoProcessor = new VideoPropertyProcessor();
				break;
			case 1:
				infoProcessor = new DeviceAttrProcessor();
				break;
			case 2:
				infoProcessor = new DeviceDiskStateProcessor();
				break;
			case 7:
				infoProcessor = new DeviceIDProcessor();
				break;
			case 8:
				infoProcessor = new DeviceVersionProcessor();
				break;
			case 10:
				infoProcessor = new TalkPropertyProcessor();
				break;
			case 25:
				infoProcessor = new RecordEnableProcessor();
				break;
			case 26:
				infoProcessor = new DeviceFunListProcessor();
				break;
			case 32:
				infoProcessor = new FrontCaptureProcessor();
				break;
		}
		
		return infoProcessor;
	}
	
	/**
	 * Creates a new, empty response PDU matching the type, or null for a type not listed; type 25
	 * gets SI_RecordEnableResponse here and RecordEnableProcessor in the lookup above.
	 */
	private IPDU getCorrespondingResponsePDU(int nType, int nSubType, Object value)
	{
		IPDU sysInfoRepPDU = null;
		switch (nType)
		{
			case 4:
				sysInfoRepPDU = new SI_VideoPropertyResponse();
				break;
			case 1:
				sysInfoRepPDU = new SI_DeviceAttrResponse();
				break;
			case 2:
				sysInfoRepPDU = new SI_DeviceDiskStateResponse();
				break;
			case 7:
				sysInfoRepPDU = new SI_DeviceIDResponse();
				break;
			case 8:
				sysInfoRepPDU = new SI_DeviceVersionResponse();
				break;
			case 10:
				sysInfoRepPDU = new SI_TalkPropertyResponse();
				break;
			case 25:
				sysInfoRepPDU = new SI_RecordEnableResponse();
				break;
			case 26:
				sysInfoRepPDU = new SI_DeviceFunListResponse();
				break;
			case 32:
				sysInfoRepPDU = new SI_FrontCaptureResponse();
				break;
		}
		
		return sysInfoRepPDU;
	}
}
