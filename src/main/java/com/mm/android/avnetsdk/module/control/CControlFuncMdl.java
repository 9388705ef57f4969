/*
 * Turns a PTZ request into a protocol request and queues it on the logged-in device without
 * waiting for a reply. ControlPTZ checks its arguments and then the device's disconnect flag,
 * recording an error code in the manager when either check fails. It copies the six control fields
 * into a PTZControlRequest, wraps that in an operate and hands it to CDevice.pushOperate; true
 * means only that the push returned 0.
 */
package com.mm.android.avnetsdk.module.control;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.CFuncMdl;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.operate.OpType;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_PTZ;
import com.mm.android.avnetsdk.param.AV_OUT_PTZ;
import com.mm.android.avnetsdk.protocolstack.PTZControlRequest;

public class CControlFuncMdl extends CFuncMdl {
	/******************************************************************************
	 * 功能: 远程控制PTZ
	 * 
	 * @param pInPTZ
	 *            : 控制参数
	 * @param pOutPTZ
	 *            : 控制结果
	 * @return 请求发送成功返回true, 否则返回false
	 *******************************************************************************/
	public boolean ControlPTZ(AV_HANDLE hLoginID, AV_IN_PTZ pInPTZ, AV_OUT_PTZ pOutPTZ) {
		if (hLoginID == null || pInPTZ == null)
		{
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return false;
		}
		
		// The login handle is the device object itself, so the cast gives direct access to its
		// sockets and state.
		CDevice device = (CDevice) hLoginID;
		if (device.isDisConnect())
		{
			CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
			return false;
		}
		
		PTZControlRequest ptzCtrlPDU = new PTZControlRequest();
		ptzCtrlPDU.m_bStop = pInPTZ.bStop;
		ptzCtrlPDU.m_nChannelId = pInPTZ.nChannelID;
		ptzCtrlPDU.m_nType = pInPTZ.nType;
		ptzCtrlPDU.m_nParm1 = pInPTZ.nParam1;
		ptzCtrlPDU.m_nParm2 = pInPTZ.nParam2;
		ptzCtrlPDU.m_nParm3 = pInPTZ.nParam3;
		
		// OpType.NULL together with the one-argument pushOperate means nothing here waits for a
		// reply.
		COperate op = new COperate(OpType.NULL);
		op.setSendPDU(ptzCtrlPDU);
		
		int nRet = device.pushOperate(op);
		return nRet == 0 ? true : false;
	}
}
