/*
 * Entry point for setting a device's central SMS configuration. setSMSConfig checks the handle and
 * input, treats the handle as a CDevice, and rejects a disconnected device. It records the reason
 * for any failure in CManager's last error. Otherwise it passes the work to a new CSMSConfig and
 * returns that object's result.
 */
package com.mm.android.avnetsdk.module.extConfig;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.CFuncMdl;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_SMSConfig;
import com.mm.android.avnetsdk.param.AV_OUT_SMSConfig;

public class CExtConfigFunMdl extends CFuncMdl {

    public CExtConfigFunMdl(){
        super();
    }

    /**
     * @param lpUserID : 通过登录设备获得的句柄
     * @param inParam :  设置中心短息配置所需参数
     * @param outParam : 设置中心短息配置返回参数
     * @return : 返回设置是否成功(true:成功; false:失败)
     * @Description : 设置中心短信配置
     */
    public boolean setSMSConfig(AV_HANDLE lpUserID, AV_IN_SMSConfig inParam, AV_OUT_SMSConfig outParam){
        // Only the handle and inParam are checked here; outParam is passed on as given.
        if (lpUserID != null && inParam != null) {
            CDevice cDevice = (CDevice) lpUserID;

            if (cDevice.isDisConnect()) {
                CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
                return false;
            }
            // A new CSMSConfig is built for each call, so nothing is kept between calls.
            CSMSConfig smsConfig = new CSMSConfig(cDevice);
            return smsConfig.setSMSConfig(inParam, outParam);
        }
        else {
            CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
            return false;
        }
    }
}
