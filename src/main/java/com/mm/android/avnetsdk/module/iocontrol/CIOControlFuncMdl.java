/*
 * Reads and sets a device's alarm output (IO) states through the device's operation queue. Both
 * methods reject a null handle or input, treat the handle as a CDevice, refuse a disconnected
 * device, record failures in CManager's last error, and return whether the final push succeeded.
 * For emType 7 (trigger mode), each method first calls QueryIOControlState with emType 2 to learn
 * the channel count and whether trigger mode is supported. The query waits for a reply within the
 * network wait time. IOControl only sends, using the one-argument pushOperate with no reply PDU.
 */
package com.mm.android.avnetsdk.module.iocontrol;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.CFuncMdl;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.operate.OpType;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_IOControl;
import com.mm.android.avnetsdk.param.AV_IN_QueryIOControlState;
import com.mm.android.avnetsdk.param.AV_OUT_QueryIOControlState;
import com.mm.android.avnetsdk.protocolstack.AlarmOutSendRequest;
import com.mm.android.avnetsdk.protocolstack.AlarmSearchOrSendRequest;
import com.mm.android.avnetsdk.protocolstack.AlarmSearchOrSendResponse;

import java.util.Iterator;
import java.util.Map;

public class CIOControlFuncMdl extends CFuncMdl {

	public CIOControlFuncMdl() {
		super();
	}

	/**
	 * @descrip：查询IO控制状态 
	 * @param lpUserID : 通过登录设备获得的句柄 
	 * @param inParam : 函数调用所需变量
	 * @param outParam : 函数调用返回变量
	 * @return 返回设置是否成功(true:成功; false:失败)
	 */
	public boolean QueryIOControlState(AV_HANDLE lpUserID, AV_IN_QueryIOControlState inParam, AV_OUT_QueryIOControlState outParam) {
		if (null == lpUserID || null == inParam) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return false;
		}
		
		CDevice cDevice = (CDevice)lpUserID;
		if (cDevice.isDisConnect()) {
			CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
			return false;
		}
		
		// This is the output count from the device info; only the emType 7 branch checks it.
		int maxAlarmCount = cDevice.getDevInfo().alarmoutputcount;
		AlarmSearchOrSendRequest alarmReqPdu = new AlarmSearchOrSendRequest();
		AlarmSearchOrSendResponse alarmRepPdu = new AlarmSearchOrSendResponse();
		// emType 1 and 2 become request types 0 and 1, and 7 becomes type 5. Any other value
		// leaves the request type unset, but the request is still sent.
		switch (inParam.emType) {
		case 1:
		{
			alarmReqPdu.setType(0);
			break;
		}
		case 2:
		{
			alarmReqPdu.setType(1);
			break;
		}
		case 7:
		{
			// 先获得是否支持触发模式
			AV_IN_QueryIOControlState inParamTmp = new AV_IN_QueryIOControlState();
			inParamTmp.emType = 2;
			AV_OUT_QueryIOControlState outParamTmp = new AV_OUT_QueryIOControlState();
			// This nested emType 2 query supplies the channel count and the support flag. If it
			// fails, its error is replaced by AV_NET_WAIT_TIMEOUT.
			if (false == QueryIOControlState(lpUserID, inParamTmp, outParamTmp)) {
				CManager.instance().setLastError(AVNetSDK.AV_NET_WAIT_TIMEOUT);
				return false;
			}
			if (0 >= outParamTmp.maxAlarmChannelCout || 0 >= maxAlarmCount) {
				CManager.instance().setLastError(AVNetSDK.AV_ALARM_OUT_NULL);
				return false;
			}
			if (!outParamTmp.bSupportTriggerMode) {
				CManager.instance().setLastError(AVNetSDK.AV_ALARM_NOT_SUPPORT);
				return false;
			}
			
			alarmReqPdu.setType(5);
			// The response PDU is given the channel count from the emType 2 query before the
			// request goes out.
			alarmRepPdu.mAlarmOutChannelCount = outParamTmp.maxAlarmChannelCout;
			break;
		}
		default:
		{
			break;
		}
		}
		COperate op = new COperate(OpType.REQ_ALARM_SEARCH);
		op.setSRPDU(alarmReqPdu, alarmRepPdu);
		int nRet = -1;
		nRet = cDevice.pushOperate(op, CManager.instance().getNetWorkParam().nWaitTime);
		// outParam is filled only when the push succeeds; on failure it is left as it was.
		if (nRet >= 0) {
			switch (inParam.emType) {
			case 1:
			case 2:
			{
				if (null != alarmRepPdu 
						&& null != alarmRepPdu.mAlarmInfo) {	
					// Modes are keyed by output index, so a count of 4 writes keys 0 to 3, each
					// state byte widened to int. Keys already in the map are overwritten, and
					// other keys are kept.
					int len = alarmRepPdu.mAlarmInfo.count;
					for (int i = 0; i < len; ++i) {
						outParam.modes.put(i, (int)alarmRepPdu.mAlarmInfo.state[i]);
					}
					outParam.maxAlarmChannelCout = len;
					outParam.bSupportTriggerMode = alarmRepPdu.mAlarmInfo.bSupportTriggerMode;
				} else {
					// A reply without alarm info still returns true, but reports zero channels and
					// no trigger-mode support.
					outParam.maxAlarmChannelCout = 0;
					outParam.bSupportTriggerMode = false;
				}
				
				break;
			}
			case 7:
			{
				int len = alarmRepPdu.mAlarmTrriger.trriger_mode.length;
				for (int i = 0; i < len; ++i) {
					outParam.modes.put(i, (int)alarmRepPdu.mAlarmTrriger.trriger_mode[i]);
				}
				// The channel count comes from the device's trigger reply, not from the length of
				// the mode array.
				outParam.maxAlarmChannelCout = alarmRepPdu.mAlarmTrriger.channel_count;
				break;
			}
			default:
				break;
			}
		}
		
		return nRet >= 0;
	}
	
	/**
	 * @descrip：IO控制 
	 * @param lpUserID : 通过登录设备获得的句柄 
	 * @param inParam : 函数调用所需变量
	 * @return 返回设置是否成功(true:成功; false:失败)
	 */
	public boolean IOControl(AV_HANDLE lpUserID, AV_IN_IOControl inParam) {
		if (null == lpUserID || null == inParam) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return false;
		}
		
		CDevice cDevice = (CDevice)lpUserID;
		if (cDevice.isDisConnect()) {
			CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
			return false;
		}
		
		int nRet = -1;
		// ncnt is the number of outputs the caller wants changed.
		int ncnt = inParam.states.size();
		switch (inParam.emType) {
		case 1:
		case 2:
		case 5:
		{
			// Types 1, 2 and 5 send one request per map entry, with emType passed through as the
			// request type. With 21 or more entries nothing is sent, nRet stays -1, and the call
			// returns false.
			if (ncnt < 21) {
				// 逐个下发
				Iterator<Map.Entry<Integer, Integer>> it = inParam.states.entrySet().iterator();
				while(it.hasNext()) {
					Map.Entry<Integer, Integer> entry = it.next();
					
					AlarmOutSendRequest outReqPdu = new AlarmOutSendRequest();
					outReqPdu.setType(inParam.emType);
					outReqPdu.setAlarmId(entry.getKey());
					outReqPdu.setControlflag(entry.getValue());
					
					// The operation has type NULL and no receive PDU, so nRet only reflects
					// whether the send went out.
					COperate op = new COperate(OpType.NULL);
					op.setSendPDU(outReqPdu);
					
					// A failed send ends the loop, so the call returns false. An empty map
					// returns false.
					nRet = cDevice.pushOperate(op);
					if (nRet < 0) {
						break;
					}
				}
			}
			
			break;
		}
		case 7:
		{
			// 先获得是否支持触发模式
			AV_IN_QueryIOControlState inParamTmp = new AV_IN_QueryIOControlState();
			inParamTmp.emType = 2;
			AV_OUT_QueryIOControlState outParamTmp = new AV_OUT_QueryIOControlState();
			if (false == QueryIOControlState(lpUserID, inParamTmp, outParamTmp)) {
				// Here a failed support query is reported as AV_ALARM_OUT_NULL, unlike the
				// wait-timeout error used in QueryIOControlState.
				CManager.instance().setLastError(AVNetSDK.AV_ALARM_OUT_NULL);
				return false;
			}
			if (0 >= outParamTmp.maxAlarmChannelCout) {
				CManager.instance().setLastError(AVNetSDK.AV_ALARM_OUT_NULL);
				return false;
			}
			
			AlarmSearchOrSendRequest alarmReqPdu = new AlarmSearchOrSendRequest();
			alarmReqPdu.setType(6);
			// One mode for each of the device's outputs, keyed by output index; outputs the map
			// leaves out are sent as 0. Values keep only their low byte.
			byte[] mode = new byte[outParamTmp.maxAlarmChannelCout];
			
			Iterator<Map.Entry<Integer, Integer>> it = inParam.states.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry<Integer, Integer> entry = it.next();
				mode[entry.getKey()] = entry.getValue().byteValue();
			}
			
			alarmReqPdu.setMode(mode);
			
			COperate op = new COperate(OpType.NULL);
			op.setSendPDU(alarmReqPdu);
			
			// All trigger modes go out in a single request of type 6.
			nRet = cDevice.pushOperate(op);
			
			break;
		}
		// For any other emType nothing is sent, and the call returns false because nRet is still
		// -1.
		default:
			break;
		}
		
		return nRet >= 0;
	}
}
