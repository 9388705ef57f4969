/*
 * Base class for the SDK's function modules. pushOperate either queues an operation on a device
 * and returns at once, or blocks on the operation's wait event until a reply marks it set or the
 * timeout passes. The recording calls return false unless a subclass overrides them.
 */
package com.mm.android.avnetsdk.module;

import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_StartRecord;
import com.mm.android.avnetsdk.param.AV_OUT_StartRecord;

public class CFuncMdl {
       
    public int pushOperate(CDevice device,COperate opt,int nWaitTime){
        // A zero wait time only queues the operation and reports success at once.
        if (nWaitTime==0){
            int nRet = device.pushOperate(opt);
            if (nRet != 0){
                return -1;
            }
        }
        else{
            // Pushing while holding the event's monitor means any reply that notifies this event
            // must wait until this thread is inside wait(), so the notification cannot be lost.
            synchronized(opt.getWaitEvent()){
                int nRet = device.pushOperate(opt);
                if (nRet != 0){
                    return -1;
                }
                try {
                    opt.getWaitEvent().wait(nWaitTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // bSet still false after the wait means a timeout or interrupt with no reply, so
                // the operation is withdrawn from the device before -1 is returned.
                if (!opt.getWaitEvent().bSet){
                    device.removeOperate(opt);
                    return -1;
                }
            }
        }
        return 0;
    }

    /**
     * Modules that can record override this; the others refuse.
     */
    public boolean startRecord(AV_HANDLE handle, AV_IN_StartRecord inPara, AV_OUT_StartRecord outPara){
        return false;
    }

    public boolean stopRecord(AV_HANDLE handle){
        return false;
    }
}
