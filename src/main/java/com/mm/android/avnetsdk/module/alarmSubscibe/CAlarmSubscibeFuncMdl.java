/*
 * Entry points for GPS subscription. sendGPSAlarm checks its arguments and the login handle's
 * connection, then builds a CGpsSubscibe for that device with the caller's listener and sends the
 * subscribe request; the subscription object itself becomes the returned handle. stopGPSAlarm
 * takes that handle back and sends the stop request. Argument and connection errors set CManager's
 * last error, but a failed send returns null without setting one.
 */
package com.mm.android.avnetsdk.module.alarmSubscibe;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.CFuncMdl;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_GPS;
import com.mm.android.avnetsdk.param.AV_OUT_GPS;
import com.mm.android.avnetsdk.param.IAV_GPSListener;

public class CAlarmSubscibeFuncMdl extends CFuncMdl {
    public AV_HANDLE sendGPSAlarm(AV_HANDLE hLoginID, AV_IN_GPS inParam, AV_OUT_GPS outParam) {
        if (hLoginID == null || inParam == null || outParam == null) {
            CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
            return null;
        }
        boolean bStart = inParam.start;
        int nKeepTime = inParam.keepTime;
        int nInterlTime = inParam.interlTime;
        IAV_GPSListener gpsListener = inParam.listener;
        
        // The login handle is expected to be the CDevice itself; any other AV_HANDLE fails the
        // cast.
        CDevice device = (CDevice)hLoginID;
        if (device.isDisConnect()) {
            CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
            return null;
        }
        CGpsSubscibe gps = new CGpsSubscibe(device);
        gps.setGpsListener(gpsListener);
        
        boolean bRet = gps.sendGpsSubscibe(bStart, nKeepTime, nInterlTime);
        if (!bRet) {
            return null;
        }
        
        return gps;
    }

    public void stopGPSAlarm(AV_HANDLE hGpsHandle) {
        if (hGpsHandle == null) {
            CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
            return;
        }
        // Only handles returned by sendGPSAlarm can be cast here.
        CGpsSubscibe gps = (CGpsSubscibe)hGpsHandle;
        gps.stopGpsSubscibe();
    }
}
