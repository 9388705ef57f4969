/*
 * Push-alarm module that registers and removes alarm push subscriptions on a logged-in device by
 * sending a request and waiting for the reply. Both methods cast the login handle to CDevice and
 * take a fresh sequence ID from SequenceHelper and the wait time from CManager's network
 * parameters. They fill a request carrying the device's session ID and hand request, response, ID
 * and wait time to pushAsSequenceOperate. Failure is signalled by a false return plus a code
 * stored as CManager's last error.
 */
package com.mm.android.avnetsdk.module.push;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.CFuncMdl;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_PushAlarm;
import com.mm.android.avnetsdk.param.AV_IN_PushAlarmStop;
import com.mm.android.avnetsdk.param.AV_OUT_PushAlarm;
import com.mm.android.avnetsdk.protocolstack.F6CommonResponse;
import com.mm.android.avnetsdk.protocolstack.PushDelRequest;
import com.mm.android.avnetsdk.protocolstack.PushSetRequest;
import com.mm.android.avnetsdk.utilty.SequenceHelper;

public class CPushFuncMdl extends CFuncMdl

{
    public boolean AV_StartPushAlarm(AV_HANDLE hLoginID,
                                     AV_IN_PushAlarm inParam, AV_OUT_PushAlarm outParam) {
        // The login handle and the input are both required. outParam is never read or filled by
        // this method.
        if(null == hLoginID || null == inParam)
        {
            CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
            return false;
        }

        CDevice device = (CDevice)hLoginID;
        // A disconnected device is rejected with AV_DEV_DISCONNECT before any sequence ID is taken
        // or request built.
        if(device.isDisConnect())
        {
            CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
            return false;
        }

        // The same ID is written into the request and passed to pushAsSequenceOperate, tying this
        // request to the wait.
        int nSequenceID = SequenceHelper.getNextID();
        int nWaitTime = CManager.instance().getNetWorkParam().nWaitTime;
        F6CommonResponse pushSetRepPdu = new F6CommonResponse();
        PushSetRequest pushSetReqPDU = new PushSetRequest();
        pushSetReqPDU.m_nSequenceID = nSequenceID;
        pushSetReqPDU.m_session = device.getDevInfo().sessionId;
        // Subscription fields are copied one-to-one from inParam without validation, so null
        // strings or a null push map reach the request unchanged.
        pushSetReqPDU.m_registerId = inParam.strRegisterId;
        pushSetReqPDU.m_periodOfValidity = inParam.nPeriodOfValidity;
        pushSetReqPDU.m_email = inParam.strDeveloperEmail;
        pushSetReqPDU.m_passWord = inParam.strDeveloperPassword;
        pushSetReqPDU.m_pushList = inParam.mapPushList;
        pushSetReqPDU.m_strAuthServerAddr = inParam.strAuthServerAddress;
        pushSetReqPDU.m_nAuthServerPort = inParam.nAuthServerPort;
        pushSetReqPDU.m_strPushServerAddr = inParam.strPushServerAddress;
        pushSetReqPDU.m_nPushServerPort = inParam.nPushServerPort;
        pushSetReqPDU.m_strDevName = inParam.strDevName;
        pushSetReqPDU.m_strDevID = inParam.strDevID;

        int nRet = device.pushAsSequenceOperate( pushSetReqPDU, pushSetRepPdu, nSequenceID, nWaitTime);

        // Any non-zero result, positive or negative, is reported as AV_NET_WAIT_TIMEOUT.
        if (nRet != 0)
        {
            CManager.instance().setLastError(AVNetSDK.AV_NET_WAIT_TIMEOUT);
            return false;
        }

        // A reply was received but reported bOK false, which is mapped to AV_Unsupport_Error.
        if(!pushSetRepPdu.bOK )
        {
            CManager.instance().setLastError(AVNetSDK.AV_Unsupport_Error);

            return false;
        }

        return true;
    }

    /**
     * Unlike the start call there is no disconnect check, and the request carries only the session
     * ID and the register ID.
     */
    public boolean AV_StopPushAlarm(AV_HANDLE hLoginID,AV_IN_PushAlarmStop inParam) {

        if(null == hLoginID || null == inParam) {
            CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
            return false;
        }

        CDevice device = (CDevice) hLoginID;

        int nSequenceID = SequenceHelper.getNextID();
        int nWaitTime = CManager.instance().getNetWorkParam().nWaitTime;
        F6CommonResponse pushDelRes ;
        pushDelRes = new F6CommonResponse();
        PushDelRequest pushDelReq;
        pushDelReq = new PushDelRequest();
        pushDelReq.m_nSequenceID = nSequenceID;
        pushDelReq.m_session = device.getDevInfo().sessionId;
        pushDelReq.m_strRegisterId = inParam.strRegisterID;
        int nRet = device.pushAsSequenceOperate(pushDelReq,pushDelRes,nSequenceID,nWaitTime);

        // Only a negative result counts as failure here, so a positive result returns true. The
        // reply's bOK is not read, so a reply with bOK false still returns true.
        if (nRet < 0) {
            CManager.instance().setLastError(AVNetSDK.AV_NET_WAIT_TIMEOUT);
            return false;
        }
        return true;
    }
}
