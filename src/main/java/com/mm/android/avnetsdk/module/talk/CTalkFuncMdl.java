/*
 * Entry points that create and end talk sessions. AV_StartTalk builds a CTalk on a connected
 * device and returns it as the talk handle, or null on failure, and AV_StopTalk stops the session
 * behind such a handle.
 */
package com.mm.android.avnetsdk.module.talk;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.CFuncMdl;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Talk;
import com.mm.android.avnetsdk.param.AV_OUT_Talk;

public class CTalkFuncMdl extends CFuncMdl
{
	public AV_HANDLE AV_StartTalk(AV_HANDLE hLoginID, AV_IN_Talk inParam, AV_OUT_Talk outParam)
	{
		CTalk talk = null;
		
		if (hLoginID == null)
		{
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
		}
		else 
		{
			CDevice device = (CDevice)hLoginID;
			if (device.isDisConnect())
			{
				CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
			}
			else
			{		
				talk = new CTalk(device);
				boolean bRet = talk.startTalk(inParam, outParam);
				if (!bRet)
				{
					// A session that failed to start is dropped, so the caller gets null instead
					// of a half-started handle.
					talk = null;
				}					
			}	
		}
						
		return talk;
	}
	
	public void AV_StopTalk(AV_HANDLE hTalkHandle)
	{
		if (hTalkHandle == null)
		{
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
		}
		else 
		{
			// The handle must be one returned by AV_StartTalk; a second stop does nothing, because
			// stopTalk returns once its state is Stop.
			CTalk talk = (CTalk)hTalkHandle;
			talk.stopTalk();			
		}
	}
}
