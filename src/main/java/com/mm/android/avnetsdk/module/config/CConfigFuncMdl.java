/*
 * Front end for device configuration and session setup. The AV_ calls check their arguments and
 * the login handle's connection, then take one of three paths. They query talk audio formats
 * directly, pass typed configuration to a new IConfig chosen by E_ConfigType, or hand named
 * configuration to a new CNewConfig. SetupSession fills connection parameters for a media channel:
 * it asks the device over the extended protocol when the device supports it, and otherwise uses
 * the device's own address with the channel number. Argument and connection errors set CManager's
 * last error.
 */
package com.mm.android.avnetsdk.module.config;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.CFuncMdl;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.operate.OpType;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Config;
import com.mm.android.avnetsdk.param.AV_IN_NewConfig;
import com.mm.android.avnetsdk.param.AV_IN_TalkFormat;
import com.mm.android.avnetsdk.param.AV_OUT_Config;
import com.mm.android.avnetsdk.param.AV_OUT_NewConfig;
import com.mm.android.avnetsdk.param.AV_OUT_TalkFormat;
import com.mm.android.avnetsdk.param.Afk_connect_param_t;
import com.mm.android.avnetsdk.param.E_ConfigType;
import com.mm.android.avnetsdk.protocolstack.AudioFormatRequest;
import com.mm.android.avnetsdk.protocolstack.AudioFormatResponse;
import com.mm.android.avnetsdk.protocolstack.SessionRequest;
import com.mm.android.avnetsdk.protocolstack.SessionResponse;

public class CConfigFuncMdl extends CFuncMdl {

    // 协议版本号
    private int m_ChnNameProtocolVer = 0;

    public int getChnNameProtolcolVer(){
        return m_ChnNameProtocolVer;
    }
    
    public void setChnNameProtolcolVer(int nVer){
        m_ChnNameProtocolVer=nVer;
    }
    
    public boolean AV_QueryTalkFormat(AV_HANDLE hLoginID, AV_IN_TalkFormat inParam, AV_OUT_TalkFormat outParam) {
        if (hLoginID == null || inParam == null || outParam == null) {
            CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
            return false;
        }
        CDevice device = (CDevice)hLoginID;
        if (device.isDisConnect()) {
            CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
            return false;
        }
        
        AudioFormatRequest afReq = new AudioFormatRequest();
        COperate op = new COperate(OpType.REQ_SI_AUDIO_TALK_FORMAT);
        op.setSendPDU(afReq);
        op.setRecvPDU(new AudioFormatResponse());
        int nRet = device.pushOperate(op, CManager.instance().getNetWorkParam().nWaitTime);
        
        // Any non-negative result counts as success. The response's count field bounds how many
        // formats are appended, and they are added to the caller's list without clearing it first.
        if (nRet >= 0) {
            AudioFormatResponse afRep = (AudioFormatResponse)op.getRecvPDU();
            for (int i = 0; i < afRep.m_audioFormatCount; i++) {
                outParam.lstAudioFormat.add(afRep.m_audioFormat[i]);
            }
        }
        return (nRet >= 0);
    }
    
    /**
     * Unlike the AV_ calls, this takes a CDevice directly and does not check its connection state.
     */
    public boolean SetupSession(CDevice device, int nChannelID, Afk_connect_param_t stuConnParam) {
        if (null==device) {
           CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
           return false;
        }
        // From version 6 up, the device is asked for a passive connection bound to the channel,
        // and its reply supplies the port and connection id.
        if (device.getDevInfo().protocol_version >= 6){// 扩展协议
            SessionRequest sReq=new  SessionRequest(nChannelID);
            SessionResponse sRep=new SessionResponse();
            COperate ops = new COperate(OpType.EXT_Dahua_Device_Network_ControlConnection_Passive);
            ops.setSRPDU(sReq,sRep);
            int nRet = device.pushOperate(ops, CManager.instance().getNetWorkParam().nWaitTime);
            
            if (nRet != 0){
                return false;
            }
            
            // The device must report FaultCode OK; a missing key also fails, because equals is
            // called on the constant.
            if (!"OK".equals(sRep.mMap.get("FaultCode"))){
                return false;
            }
            
            stuConnParam.strSevIp = device.getDevIp();
            
            String port=sRep.mMap.get("Port");
            // Port and ConnectionID are optional: an absent key leaves that field of stuConnParam
            // unchanged, while a non-numeric value throws NumberFormatException.
            if (port!=null) {
                stuConnParam.nSevPort=Integer.parseInt(sRep.mMap.get("Port"));
            }
            String connectId=sRep.mMap.get("ConnectionID");
            if (connectId!=null) {
                stuConnParam.nConnectID=Integer.parseInt(sRep.mMap.get("ConnectionID"));  
            }
            stuConnParam.userdata=device;
        }
        else{
            // Without the extended protocol, the login address and port are reused and the channel
            // number is used as the connection id.
            stuConnParam.strSevIp = device.getDevIp();
            stuConnParam.nSevPort = device.getDevPort();
            stuConnParam.nConnectID = nChannelID;
            stuConnParam.userdata=device;
        }
        return true;
    }
    
    public boolean AV_SetDeviceConfig(AV_HANDLE hLoginID, AV_IN_Config inParam, AV_OUT_Config outParam){
        // NORMAL_CFG and SYS_CFG may have a null value; every other type needs one. For example,
        // CHANNEL_NAME with a null value is rejected here, while SYS_CFG with a null value passes.
        if (hLoginID == null || inParam == null || inParam.type == null || (inParam.type!=E_ConfigType.NORMAL_CFG
                &&inParam.type!=E_ConfigType.SYS_CFG&&inParam.value == null)) {
            CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
            return false;
        }
        
        CDevice device = (CDevice)hLoginID;
        if (device.isDisConnect()) {
            CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
            return false;
        }
        // A type with no handler gives null, and the call returns false without setting a last
        // error.
        IConfig cfg = getConfigObj(inParam.type);
        if (cfg != null) {
            return cfg.setConfig(device, inParam, outParam);
        }
        return false;
    } 
    
    public boolean AV_GetDeviceConfig(AV_HANDLE hLoginID, AV_IN_Config inParam, AV_OUT_Config outParam){
        if (hLoginID == null || inParam == null || inParam.type == null) {
            CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
            return false;
        }
        
        CDevice device = (CDevice)hLoginID;
        if (device.isDisConnect()) {
            CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
            return false;
        }
        
        IConfig cfg = getConfigObj(inParam.type);
        if (cfg != null) {
            return cfg.getConfig(device, inParam, outParam);
        }
        
        return false;
    }
    
    /**
     * A new handler is created on each call, so no handler instance is shared between calls.
     */
    private IConfig getConfigObj(E_ConfigType type) {
        IConfig cfg = null;
        switch (type) {
        case NORMAL_CFG:
            cfg = new CNormalConfig();
            break;
        case CHANNEL_NAME:
            cfg = new CChannelNameConfig();
            break;
        case MEDIA_CAPABILITY:
            cfg=new CMediaAbility();
            break;
        case SYS_CFG:
            cfg=new SysConfig();
            break;
        case MMS_CFG:
            cfg = new CSMSConfig();
            break;
        }
        return cfg;
    }
    
    public boolean AV_GetNewDeviceConfig(AV_HANDLE hLoginID, AV_IN_NewConfig inParam, AV_OUT_NewConfig outParam){
        // Reading needs only the configuration name; writing also requires setBuffer.
        if (hLoginID == null || inParam == null || inParam.strCfgName == null) 
        {
            CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
            return false;
        }
        
        CDevice device = (CDevice)hLoginID;
        if (device.isDisConnect()) {
            CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
            return false;
        }
        
        CNewConfig newCfg = new CNewConfig();
        
        return newCfg.getNewConfig(device, inParam, outParam);
    } 
    public boolean AV_SetNewDeviceConfig(AV_HANDLE hLoginID, AV_IN_NewConfig inParam, AV_OUT_NewConfig outParam){
        if (hLoginID == null || inParam == null || inParam.strCfgName == null ||
            inParam.setBuffer == null) 
        {
            CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
            return false;
        }
        
        CDevice device = (CDevice)hLoginID;
        if (device.isDisConnect()) {
            CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
            return false;
        }
        
        CNewConfig newCfg = new CNewConfig();
        
        return newCfg.setNewConfig(device, inParam, outParam);
    } 
}
