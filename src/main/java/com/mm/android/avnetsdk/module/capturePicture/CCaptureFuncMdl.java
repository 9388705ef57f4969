/*
 * Entry points for picture capture. createCapture checks its arguments and the login handle's
 * connection, then builds a CCapture bound to the device with the caller's listener, without
 * sending any request. startCapture and stopCapture take that handle and forward to it.
 * startCapture returns the operation id that stopCapture expects, or -1 on failure. Argument and
 * connection errors set CManager's last error.
 */
package com.mm.android.avnetsdk.module.capturePicture;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.CFuncMdl;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Capture;
import com.mm.android.avnetsdk.param.AV_OUT_Capture;
import com.mm.android.avnetsdk.param.IAV_CaptureDataListener;

public class CCaptureFuncMdl extends CFuncMdl {

    public AV_HANDLE createCapture(AV_HANDLE hLoginID, AV_IN_Capture inParam, AV_OUT_Capture outParam) {
        if (hLoginID == null || inParam == null || outParam == null) {
            CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
            return null;
        }
        IAV_CaptureDataListener captureDataListener = inParam.captureListener;
        
        CDevice device = (CDevice)hLoginID;
        if (device.isDisConnect()) {
            CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
            return null;
        }
        // Constructing the CCapture registers it with the device's operate data even though no
        // request has been sent yet.
        CCapture capture= new CCapture(device,inParam);
        capture.setCaptureListener(captureDataListener);
        return capture;
    }

    public int startCapture(AV_HANDLE hCapture) {
        if (hCapture == null) {
            CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
            return -1;
        }
        CCapture capture=(CCapture)hCapture;
        return capture.startCapture();
    }

    public boolean stopCapture(AV_HANDLE hCapture, int operateID) {
        if (hCapture == null) {
            CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
            return false;
        }
        CCapture capture=(CCapture)hCapture;
        
        return capture.stopCapture(operateID);
        
    }

}
