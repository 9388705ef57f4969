/*
 * Reads and writes named configuration on a device through sequence-matched requests. Each call
 * takes a fresh ID from SequenceHelper and stamps it on the request. pushAsSequenceOperate pairs
 * the reply carrying that ID with the response object, waiting at most the network wait time.
 * setNewConfig turns the device's reply code into a last-error value, getNewConfig returns the
 * reply buffer, and delConfig always returns false. This class does not implement IConfig and
 * takes its own AV_IN_NewConfig and AV_OUT_NewConfig parameters.
 */
package com.mm.android.avnetsdk.module.config;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_IN_NewConfig;
import com.mm.android.avnetsdk.param.AV_OUT_NewConfig;
import com.mm.android.avnetsdk.protocolstack.F5CommonResponse;
import com.mm.android.avnetsdk.protocolstack.NewConfigGetRequest;
import com.mm.android.avnetsdk.protocolstack.NewConfigGetResponse;
import com.mm.android.avnetsdk.protocolstack.NewConfigSetRequest;
import com.mm.android.avnetsdk.utilty.SequenceHelper;

public class CNewConfig {
    public boolean setNewConfig(CDevice cDevice, AV_IN_NewConfig inParam, AV_OUT_NewConfig outParam)
    {
        boolean bRet = false;
        do {
            NewConfigSetRequest newCfgSetReq = new NewConfigSetRequest();
            F5CommonResponse newCfgSetRep = new F5CommonResponse();
            // The same ID goes into the request and into the push call, so the reply can be
            // matched to this request.
            int nSequenceID = SequenceHelper.getNextID();

            newCfgSetReq.m_nSequence = nSequenceID;
            // setBuffer is sent as given, and setNewConfig never writes to outParam.
            newCfgSetReq.m_buffer = inParam.setBuffer;
            newCfgSetReq.m_nChannel = inParam.nChannelID;
            newCfgSetReq.m_strCfgName = inParam.strCfgName;

            // Any nonzero push result is recorded as AV_Illegal_Param, whereas getNewConfig
            // records AV_NET_WAIT_TIMEOUT for the same case.
            int nRet = cDevice.pushAsSequenceOperate(newCfgSetReq, newCfgSetRep, nSequenceID, CManager.instance().getNetWorkParam().nWaitTime);
            if(nRet != 0) {
                CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
                break;
            }

            // Success comes either from the bOK flag or, failing that, from a return code of 0.
            // For example, bOK false with nRetCode 3 returns false and records AV_CAN_NOT_SET_NOW.
            if(newCfgSetRep.bOK)
            {
                bRet = true;
                break;
            }
            else
            {
                if (newCfgSetRep.nRetCode == 0)
                {
                    bRet = true;
                    break;
                }
                else if (newCfgSetRep.nRetCode == 1)  // 未知错误
                {
                    CManager.instance().setLastError(-1);
                    break;
                }
                else if (newCfgSetRep.nRetCode == 2)  // 参数错误
                {
                    CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
                    break;
                }
                else if (newCfgSetRep.nRetCode == 3)  // 不能设置
                {
                    CManager.instance().setLastError(AVNetSDK.AV_CAN_NOT_SET_NOW);
                    break;
                }
                else if (newCfgSetRep.nRetCode == 4)  // 无权限
                {
                    CManager.instance().setLastError(AVNetSDK.AV_NO_PERMISSION);
                    break;
                }
                else
                {
                    CManager.instance().setLastError(-2);
                    break;
                }
            }
        } while(false);

        return bRet;
    }

    public boolean getNewConfig(CDevice cDevice, AV_IN_NewConfig inParam, AV_OUT_NewConfig outParam)
    {
        boolean bRet = false;
        do {
            NewConfigGetRequest newCfgReq = new NewConfigGetRequest();
            NewConfigGetResponse newCfgRep = new NewConfigGetResponse();
            int nSequenceID = SequenceHelper.getNextID();

            newCfgReq.m_cfgName = inParam.strCfgName;
            newCfgReq.m_nChannel = inParam.nChannelID;
            newCfgReq.m_nSequence = nSequenceID;

            int nRet = cDevice.pushAsSequenceOperate(newCfgReq, newCfgRep, nSequenceID, CManager.instance().getNetWorkParam().nWaitTime);
            if(nRet != 0) {
                CManager.instance().setLastError(AVNetSDK.AV_NET_WAIT_TIMEOUT);
                break;
            }

            // retBuffer receives the response buffer unparsed, and outParam is left untouched when
            // the push fails.
            outParam.retBuffer = newCfgRep.m_buffer;
            bRet = true;
        } while(false);

        return bRet;
    }

    public boolean delConfig(
            CDevice cDevice,
            AV_IN_NewConfig inParam,
            AV_OUT_NewConfig outParam) {

        return false;

    }
}
