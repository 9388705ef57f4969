/*
 * Reads and writes channel names as one IConfig entry. getConfig sends a channel-name request,
 * blocks for the configured wait time, returns the names and saves on the device the protocol
 * version it reported. setConfig sends the names using the version saved on the device. Deletion
 * always returns false.
 */
package com.mm.android.avnetsdk.module.config;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.operate.OpType;
import com.mm.android.avnetsdk.param.AV_IN_Config;
import com.mm.android.avnetsdk.param.AV_OUT_Config;
import com.mm.android.avnetsdk.protocolstack.ChannelNameGetRequest;
import com.mm.android.avnetsdk.protocolstack.ChannelNameGetResponse;
import com.mm.android.avnetsdk.protocolstack.ChannelNameSetRequest;

public class CChannelNameConfig implements IConfig {

    public boolean setConfig(CDevice device, AV_IN_Config inParam, AV_OUT_Config outParam) {
        // instanceof also rejects a null value.
        if (!(inParam.value instanceof String[]))
        { 
            CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
            return false; 
        } 
        String[] strChnNames = (String[])inParam.value;
        
        // The array must hold exactly one name per channel the device reports; a shorter or longer
        // list is rejected.
        if (strChnNames.length != device.getDevInfo().channelcount)
        { 
            CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
            return false; 
        } 
    
        int ProtocolVer = device.getChnCfgProVersion();
        ChannelNameSetRequest pduReq = new ChannelNameSetRequest(strChnNames, ProtocolVer); 
        pduReq.mChannelNames=strChnNames; 
        pduReq.mType = ProtocolVer; 
        COperate Op = new COperate();
        Op.setSendPDU(pduReq);  
        // Success means only that pushOperate returned 0; this operation carries no response PDU.
        int nRet = device.pushOperate(Op);
        if (nRet == 0)
        {
            return true;

        }
        return false;
    }

    public boolean getConfig(CDevice device, AV_IN_Config inParam, AV_OUT_Config outParam) {
        ChannelNameGetRequest pduReq = new ChannelNameGetRequest();
        ChannelNameGetResponse pduRep = new ChannelNameGetResponse();
        
        COperate op = new COperate(OpType.REQ_CFG_GET_CHANNEL_NAME);
        op.setSRPDU(pduReq, pduRep);
        
        // Waits up to the SDK's configured network wait time for the response.
        int nRet = device.pushOperate(op,  CManager.instance().getNetWorkParam().nWaitTime);
        if (nRet != 0) {
            return false;
        }
        
        outParam.value = pduRep.m_strChnNames;

        // 保存协议版本号
        device.setChnCfgProVersion(pduRep.m_nProVer);
        return true;
    }

    public boolean delConfig(CDevice device, AV_IN_Config inParam, AV_OUT_Config outParam) {
        return false;
    }

}
