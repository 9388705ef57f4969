/*
 * Sends a central SMS configuration to one device and reports whether the device accepted it.
 * setSMSConfig copies the input fields into an SMReceiverRequest and pairs it with an
 * SMReceiverResponse in a COperate of type EXT_SMS_CONFIG. It then pushes that operation to the
 * device, waiting up to CManager's network wait time.
 */
package com.mm.android.avnetsdk.module.extConfig;

import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.operate.OpType;
import com.mm.android.avnetsdk.param.AV_IN_SMSConfig;
import com.mm.android.avnetsdk.param.AV_OUT_SMSConfig;
import com.mm.android.avnetsdk.protocolstack.SMReceiverRequest;
import com.mm.android.avnetsdk.protocolstack.SMReceiverResponse;

public class CSMSConfig {
    private CDevice mDevice;
    public CSMSConfig(CDevice device){
        this.mDevice = device;
    }

    /**
     * Returns false when the device is null or disconnected, or when pushOperate returns a
     * negative value; this class sets no last error itself.
     */
    public boolean setSMSConfig(AV_IN_SMSConfig inParam, AV_OUT_SMSConfig outParam){
        SMReceiverRequest req = new SMReceiverRequest();
        req.m_enable = inParam.enable;
        req.m_mobileNumbers = inParam.mobileNumbers;
        req.m_title = inParam.title;
        req.m_type = inParam.type;

        SMReceiverResponse resp = new SMReceiverResponse();
        COperate operate = new COperate(OpType.EXT_SMS_CONFIG);
        operate.setSendPDU(req);
        operate.setRecvPDU(resp);

        if (null != mDevice && !mDevice.isDisConnect()) {
            if (mDevice.pushOperate(operate, CManager.instance().getNetWorkParam().nWaitTime) < 0) {
                return false;
            }
            // A true return only means the exchange finished; whether the device accepted the
            // settings is in outParam.success.
            outParam.success = resp.isOK;
            return true;
        }
        return false;
    }
}
