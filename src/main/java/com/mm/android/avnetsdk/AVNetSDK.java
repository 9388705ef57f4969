package com.mm.android.avnetsdk;

import com.mm.android.avnetsdk.module.playback.CFilePlayBack;
import com.mm.android.avnetsdk.module.playback.CPlayBack;
import com.mm.android.avnetsdk.module.realplay.CRealPlay;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Capture;
import com.mm.android.avnetsdk.param.AV_IN_Config;
import com.mm.android.avnetsdk.param.AV_IN_GPS;
import com.mm.android.avnetsdk.param.AV_IN_IOControl;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_IN_NetParam;
import com.mm.android.avnetsdk.param.AV_IN_NewConfig;
import com.mm.android.avnetsdk.param.AV_IN_OperateAccount;
import com.mm.android.avnetsdk.param.AV_IN_PTZ;
import com.mm.android.avnetsdk.param.AV_IN_Pause;
import com.mm.android.avnetsdk.param.AV_IN_PlayBackByFile;
import com.mm.android.avnetsdk.param.AV_IN_PlayBackByTime;
import com.mm.android.avnetsdk.param.AV_IN_PushAlarm;
import com.mm.android.avnetsdk.param.AV_IN_PushAlarmStop;
import com.mm.android.avnetsdk.param.AV_IN_QueryIOControlState;
import com.mm.android.avnetsdk.param.AV_IN_QueryUserInfo;
import com.mm.android.avnetsdk.param.AV_IN_RealPlay;
import com.mm.android.avnetsdk.param.AV_IN_Seek;
import com.mm.android.avnetsdk.param.AV_IN_StartRecord;
import com.mm.android.avnetsdk.param.AV_IN_SysInfo;
import com.mm.android.avnetsdk.param.AV_IN_Talk;
import com.mm.android.avnetsdk.param.AV_IN_TalkFormat;
import com.mm.android.avnetsdk.param.AV_Login_ErrorCode;
import com.mm.android.avnetsdk.param.AV_OUT_Capture;
import com.mm.android.avnetsdk.param.AV_OUT_Config;
import com.mm.android.avnetsdk.param.AV_OUT_GPS;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.AV_OUT_NewConfig;
import com.mm.android.avnetsdk.param.AV_OUT_OperateAccount;
import com.mm.android.avnetsdk.param.AV_OUT_PTZ;
import com.mm.android.avnetsdk.param.AV_OUT_Pause;
import com.mm.android.avnetsdk.param.AV_OUT_PlayBackByFile;
import com.mm.android.avnetsdk.param.AV_OUT_PlayBackByTime;
import com.mm.android.avnetsdk.param.AV_OUT_PushAlarm;
import com.mm.android.avnetsdk.param.AV_OUT_QueryIOControlState;
import com.mm.android.avnetsdk.param.AV_OUT_QueryUserInfo;
import com.mm.android.avnetsdk.param.AV_OUT_RealPlay;
import com.mm.android.avnetsdk.param.AV_OUT_Seek;
import com.mm.android.avnetsdk.param.AV_OUT_StartRecord;
import com.mm.android.avnetsdk.param.AV_OUT_SysInfo;
import com.mm.android.avnetsdk.param.AV_OUT_Talk;
import com.mm.android.avnetsdk.param.AV_OUT_TalkFormat;
import com.mm.android.avnetsdk.param.RecordFileInfo;
import com.mm.android.avnetsdk.utilty.CheckMac;
import com.mm.android.avplaysdk.AVPlaySDK;

import java.io.InputStream;

/**
 * AVNetSDK public class, including all APIs.
 * 
 */
public class AVNetSDK {

	/**
	 * Setting the sign bit makes every SDK-specific code negative and keeps it apart from AV_Error
	 * (-1) and AV_Error_Unknow (-2). For example, AV_EC(1) is 0x80000001 and AV_EC(201) is
	 * 0x800000C9, so no value of x used here can produce -1 or -2.
	 */
	private static final int AV_EC(int x) {
		return (0x80000000 | (x));
	}
	
	public final static int AV_OK = 0;
	public final static int AV_Error = -1;
	public final static int AV_Error_Unknow = -2;
	public final static int AV_Invalid_Handle = AV_EC(1);
	public final static int AV_Illegal_Param = AV_EC(2);
	public final static int AV_Unsupport_Error = AV_EC(3);
	public final static int AV_Init_Error = AV_EC(4);
	public final static int AV_Unit_Error = AV_EC(5);
	public final static int AV_Network_Error = AV_EC(6);
	public final static int AV_Connect_Error = AV_EC(7);
	public final static int AV_NET_WAIT_TIMEOUT = AV_EC(8);
	public final static int AV_NO_Record = AV_EC(9);
	public final static int AV_NO_PERMISSION = AV_EC(10);
	public final static int AV_CAN_NOT_SET_NOW = AV_EC(11);
	public final static int AV_DEV_DISCONNECT = AV_EC(12);
	public final static int AV_DEV_HAVE_LOGOUT = AV_EC(13);
	public final static int AV_ALARM_OUT_NULL = AV_EC(14);
	public final static int AV_ALARM_NOT_SUPPORT = AV_EC(15);
	public final static int AV_ReturnData_Error = AV_EC(200);
	public final static int AV_GetSession_Error = AV_EC(201);

	/**
	 * API for SDK initialization, each time before using SDK for the first time.
	 * @param strAppPackage : Application package, passed to the play SDK when not null.
	 * @return Success or not.
	 */
	public static final boolean AV_Startup(String strAppPackage){
	    // The play SDK is started first and independently of the result below. A null package only
	    // skips this step, and network startup still runs.
	    if(null != strAppPackage)
	        AVPlaySDK.startup(strAppPackage);
	    
		// This returns false if the SDK is already initialised, so a repeated startup reports
		// failure even though the SDK is usable.
		return CManager.instance().startup();
	}
	
	/**
	 * API for SDK resources release after use.
	 */
	public static final void AV_Cleanup(){
		// MAC data is cleared even when the SDK was never started. The manager cleanup that
		// follows does nothing in that case.
		CheckMac.clean();
		CManager.instance().cleanup();
	}
	
	/**
	 * API for getting SDK initialization status.
	 * @return Whether the SDK has been initialized.
	 */
	public static final boolean AV_SDKInit(){
		return CManager.instance().getInit();
	}
	
	/**
	 * API for setting callbacks.
	 * @param logicControler : callback lists.
	 */
	public static final void AV_SetLogicControler(LogicControler logicControler) {
		CManager.instance().setLogicControler(logicControler);
	}
	
	/**
	 * API for setting network parameters before login.
	 * @param refInParam : Structure pointer, indicating network parameters. See {@link AV_IN_NetParam} for details.
	 * @return 0: Successfully set network parameters.
	 */
	public static final int AV_SetNetworkParam(AV_IN_NetParam refInParam) {
		// The manager keeps the caller's object itself, so later changes to refInParam are seen by
		// later logins. The result is always 0.
		return CManager.instance().setNetWorkParam(refInParam);
	}
	
	/**
	 * API for device login.
	 * @param refInParam : Structure pointer, indicating login parameters. See {@link AV_IN_Login} for details.
	 * @param refOutParam : Structure pointer, information returned after login. See {@link AV_OUT_Login} for details.
	 * @return Login handle, or null on failure.
	 */
	public static final AV_HANDLE AV_Login(AV_IN_Login refInParam, AV_OUT_Login refOutParam) {
		/**
		 * check whether SDK init success
		 */
		if (!CManager.instance().getInit()) {
			// Login is refused before startup succeeds, and the error code is written to
			// refOutParam. refOutParam must therefore be non-null on this path.
			refOutParam.emErrorCode = AV_Login_ErrorCode.AV_Login_Error;
			return null;
		}
		return CManager.instance().getDeviceMdl().login(refInParam, refOutParam);
	}

	/**
	 * API for device logout.
	 * 
	 * @param lLoginID : Device login ID, assigned by AV_Login.
	 */
	public static final void AV_Logout(AV_HANDLE lLoginID) {
		CManager.instance().getDeviceMdl().logout(lLoginID);
	}
	
	/**
	 * API for getting SDK version.
	 * @return SDK version number.
	 */
	public static final int AV_GetSDKVersion() {
		// This is a fixed value that does not depend on whether startup has run.
		return 0x01000000;
	}

	/**
	 * API for getting last error after API usage unsuccessful.
	 * @return Last error code of the calling thread, 0 if none.
	 */
	public static final int AV_GetLastError() {
		// Reading clears the stored code, so a second call returns 0. Codes are kept per thread,
		// so this must run on the same thread as the call that failed.
		return CManager.instance().getLastError();
	}

	
	/**
	 * API for starting realplay.
	 * 
	 * @param hLoginID : Device login ID, assigned by AV_Login.
	 * @param refInParam : Structure pointer, parameters for realplay, see {@link AV_IN_RealPlay}
	 * @param refOutParam : Structure pointer, acquiring realplay error code, see {@link AV_OUT_RealPlay}
	 * @return Realplay handle, to be used when stopping realplay.
	 */
	public static final AV_HANDLE AV_RealPlay(AV_HANDLE hLoginID,
			AV_IN_RealPlay refInParam,AV_OUT_RealPlay refOutParam) {
		return CManager.instance().getReaplayMdl().startRealPlay(hLoginID, refInParam, refOutParam);
	}


	/**
	 * API for realplay stop.
	 * 
	 * @param hRealHandle : Realplay handle, assigned by {@link #AV_RealPlay}.
	 * 
	 * @return Success or not.
	 */
	public static final boolean AV_StopRealPlay(AV_HANDLE hRealHandle) {
		return CManager.instance().getReaplayMdl().stopRealPlay(hRealHandle);
	}
	

	/**
	 * API for starting video recording.
	 * @param handle : Realplay or playback handle.
	 * @param inPara : Recording parameters, see {@link AV_IN_StartRecord}.
	 * @param outPara : Error code, see {@link AV_OUT_StartRecord}.
	 * @return Success or not.
	 */
	public static final boolean AV_StartRecord(AV_HANDLE handle, AV_IN_StartRecord inPara, AV_OUT_StartRecord outPara){
	    // A null handle records AV_Invalid_Handle. A non-null handle of any other type falls
	    // through to false without recording an error.
	    if(null == handle){
            CManager.instance().setLastError(AV_Invalid_Handle);
            return false;
        }
        
	    boolean ret = false;
	    // Recording is routed by the handle's concrete type. Live-view handles go to the realplay
	    // module, and both time-based and file-based playback handles go to the playback module.
	    if(handle instanceof CRealPlay){
	        ret = CManager.instance().getReaplayMdl().startRecord(handle, inPara, outPara);
	    }else if(handle instanceof CPlayBack || handle instanceof CFilePlayBack){
	        ret = CManager.instance().getPlaybakMdl().startRecord(handle, inPara, outPara);
	    }
	    
		return ret;
	}
	
	
	/**
	 * API for stopping video recording.
	 * @param hHandle : Realplay or playback handle.
	 * @return Success or not.
	 */
	public static final boolean AV_StopRecord(AV_HANDLE hHandle){
	    if(null == hHandle){
	        CManager.instance().setLastError(AV_Invalid_Handle);
            return false;
        }
        
	    boolean ret = false;
	    if(hHandle instanceof CRealPlay){
            ret = CManager.instance().getReaplayMdl().stopRecord(hHandle);
        }else if(hHandle instanceof CPlayBack || hHandle instanceof CFilePlayBack){
            ret = CManager.instance().getPlaybakMdl().stopRecord(hHandle);
        }
        
        return ret;
	}
	
	/**
	 * API for camera control.
	 * @param hLoginID : Device login ID, assigned by AV_Login.
	 * @param pInParam : Structure pointer, camera control parameters, see {@link AV_IN_PTZ}.
	 * @param outParam : Structure pointer, camera control result, see {@link AV_OUT_PTZ}.
	 * @return Success or not.
	 */
	public static final boolean AV_ControlPTZ(AV_HANDLE hLoginID, AV_IN_PTZ pInParam, AV_OUT_PTZ outParam){
		return CManager.instance().getCtrlMdl().ControlPTZ(hLoginID, pInParam, outParam);
	}
	
	/**
	 * API for opening audio.
	 * @param handle : Handle used on realplay or playback.
	 * @return Success or not.
	 */
	public static final boolean AV_OpenAudio(AV_HANDLE handle){
		boolean bRet = false;
		// Unlike recording, a null handle here records AV_Illegal_Param. An unrecognised handle
		// type records the same code, and both cases return false.
		if (null == handle) {
			CManager.instance().setLastError(AV_Illegal_Param);
		} else if (handle instanceof CPlayBack) {
			CPlayBack playback = (CPlayBack)handle;
			bRet = playback.openAudio();
		} else if (handle instanceof CRealPlay) {
			CRealPlay realplay = (CRealPlay)handle;
			bRet = realplay.openAudio();
		} else if (handle instanceof CFilePlayBack) {
			CFilePlayBack playback = (CFilePlayBack)handle;
			bRet = playback.openAudio();
		} else {
			CManager.instance().setLastError(AV_Illegal_Param);
		}
		return bRet;
	}
	
	/**
	 * API for closing audio.
	 * @param handle : Handle used on realplay or playback.
	 * @return Success or not.
	 */
	public static final boolean AV_CloseAudio(AV_HANDLE handle){
		boolean bRet = false;
		// Null and unrecognised handles are handled the same way as in AV_OpenAudio.
		if (null == handle) {
			CManager.instance().setLastError(AV_Illegal_Param);
		} else if (handle instanceof CPlayBack) {
			CPlayBack playback = (CPlayBack)handle;
			bRet = playback.closeAudio();
		} else if (handle instanceof CRealPlay) {
			CRealPlay realplay = (CRealPlay)handle;
			bRet = realplay.closeAudio();
		} else if (handle instanceof CFilePlayBack) {
			CFilePlayBack playback = (CFilePlayBack)handle;
			bRet = playback.closeAudio();
		} else {
			CManager.instance().setLastError(AV_Illegal_Param);
		}
		return bRet;
	}
	
	/**
	 * API for playback (downloading) by time.
	 * @param hLoginID : Device login ID, assigned by AV_Login.
	 * @param refInParam : Structure pointer, playback parameters, see {@link AV_IN_PlayBackByTime}.
	 * @param refOutParam : Structure pointer, error code, see {@link AV_OUT_PlayBackByTime}.
	 * @return Playback handle.
	 */
	public static final AV_HANDLE AV_PlayBackByTime(AV_HANDLE hLoginID, AV_IN_PlayBackByTime refInParam, AV_OUT_PlayBackByTime refOutParam){
		return CManager.instance().getPlaybakMdl().AV_PlayBackByTime(hLoginID, refInParam, refOutParam);
	}
	
	/**
	 * API for playback by file.
	 * @param refInParam : Structure pointer, parameters for playback by file, see {@link AV_IN_PlayBackByFile}.
	 * @param refOutParam : Structure pointer, error code, see {@link AV_OUT_PlayBackByFile}.
	 * @return Playback handle.
	 */
	public static final AV_HANDLE AV_PlayBackByFile(AV_IN_PlayBackByFile refInParam, AV_OUT_PlayBackByFile refOutParam){
		return CManager.instance().getPlaybakMdl().AV_PlayBackByFile(refInParam, refOutParam);
	}
	
	/**
	 * API for playback stopping.
	 * @param hPlayBackHandle : Playback handle, assigned by {@link #AV_PlayBackByTime} or {@link #AV_PlayBackByFile}.
	 */
	public static final void AV_StopPlayBack(AV_HANDLE hPlayBackHandle){
		 // Accepts handles from either AV_PlayBackByTime or AV_PlayBackByFile.
		 CManager.instance().getPlaybakMdl().AV_StopPlayBack(hPlayBackHandle);
	}

	/**
	 * API for downloading recorded videos from device.
	 * @param hPlayBackHandle : Playback handle, returned from {@link #AV_PlayBackByTime}.
	 * @param recordFileInfo : Recorded file to download.
	 * @return Success or not.
	 */
	public static final boolean AV_StartDownloadFile(AV_HANDLE hPlayBackHandle, RecordFileInfo recordFileInfo){
		return CManager.instance().getPlaybakMdl().AV_StartDownloadFile(hPlayBackHandle, recordFileInfo);
	}
	
	/**
	 * API for downloading stopping.
	 * @param hPlayBackHandle : Playback handle, returned from {@link #AV_PlayBackByTime}.
	 * @return Success or not.
	 */
	public static final boolean AV_StopDownloadFile(AV_HANDLE hPlayBackHandle){
		return CManager.instance().getPlaybakMdl().AV_StopDownloadFile(hPlayBackHandle);
	}
	
	/**
	 * API for frame extracting and display. Must be used together with {@link #AV_PlayOneFrame}.
	 * @param hPlayBackHandle : Playback handle, returned from {@link #AV_PlayBackByTime}.
	 * @param byFrame : Whether to display frame by frame.
	 */
	public static final void AV_SetPlayOneFrameMode(AV_HANDLE hPlayBackHandle, boolean byFrame){
		// This only takes effect when paired with AV_PlayOneFrame calls on the same playback
		// handle.
		CManager.instance().getPlaybakMdl().AV_SetPlayOneFrameMode(hPlayBackHandle, byFrame);
	}
	
	/**
	 * API for frame extracting and display. Must be used together with {@link #AV_SetPlayOneFrameMode}.
	 * @param hPlayBackHandle : Playback handle, returned from {@link #AV_PlayBackByTime}.
	 */
	public static final void AV_PlayOneFrame(AV_HANDLE hPlayBackHandle){
		 CManager.instance().getPlaybakMdl().AV_PlayOneFrame(hPlayBackHandle);
	}
	
	/**
	 * API for setting playback speed.
	 * @param hPlayBackHandle : Playback handle, returned from {@link #AV_PlayBackByTime}.
	 * @param nMultiSpeed : Playback speed.
	 * @return Success or not.
	 */
	public static final boolean AV_SetPlaySpeed(AV_HANDLE hPlayBackHandle, int nMultiSpeed){
		return CManager.instance().getPlaybakMdl().AV_SetPlaySpeed(hPlayBackHandle, nMultiSpeed);
	}
	
	/**
	 * API for getting playback speed.
	 * @param hPlayBackHandle : Playback handle, returned from {@link #AV_PlayBackByTime}.
	 * @return Playback speed.
	 */
	public static final int AV_getPlaySpeed(AV_HANDLE hPlayBackHandle){
		return CManager.instance().getPlaybakMdl().AV_getPlaySpeed(hPlayBackHandle);
	}
	
	/**
	 * API for playback positioning.
	 * @param hPlayBackHandle : Playback handle, returned from {@link #AV_PlayBackByTime}.
	 * @param refInParam : Structure pointer, playback positioning parameters, see {@link AV_IN_Seek}.
	 * @param pOutParam : Structure pointer, error code, see {@link AV_OUT_Seek}.
	 * @return Result code of playback positioning.
	 */
	public static final int AV_SeekPlayBack(AV_HANDLE hPlayBackHandle, AV_IN_Seek refInParam, AV_OUT_Seek pOutParam){
		return CManager.instance().getPlaybakMdl().AV_SeekPlayBack(hPlayBackHandle, refInParam, pOutParam);
	}
	
	/**
	 * API for playback pausing and restoring.
	 * @param hPlayBackHandle : Playback handle, returned from {@link #AV_PlayBackByTime}.
	 * @param refInParam : Structure pointer, playback pause parameters, see {@link AV_IN_Pause}.
	 * @param refpOutParam : Structure pointer, error code, see {@link AV_OUT_Pause}.
	 * @return Success or not.
	 */
	public static final boolean AV_PausePlayBack(AV_HANDLE hPlayBackHandle, AV_IN_Pause refInParam, AV_OUT_Pause refpOutParam){
		return CManager.instance().getPlaybakMdl().AV_PausePlayBack(hPlayBackHandle, refInParam, refpOutParam);
	}
	
	/**
	 * API for getting system information.
	 * @param hLoginID : Device login ID, assigned by {@link #AV_Login}.
	 * @param inParam : Structure pointer, parameters for getting system information, see {@link AV_IN_SysInfo}.
	 * @param outParam : Structure pointer, system information, see {@link AV_OUT_SysInfo}.
	 * @return Success or not.
	 */
	public static boolean AV_QuerrySystemInfo(AV_HANDLE hLoginID, AV_IN_SysInfo inParam, AV_OUT_SysInfo outParam) {
		return CManager.instance().getSysInfoMdl().getSystemInfo(hLoginID, inParam, outParam);
	}
	
	/**
	 * API for loading local mac file
	 * @param in : Mac file as an input stream.
	 */
	public static final void AV_LoadMAC(InputStream in) {
		CheckMac.LoadMac(in);
	}
	
	/**
	 * API for downloading videos by time.
	 * @param hLoginID : Device login ID, assigned by {@link #AV_Login}.
	 * @param refInParam : Playback parameters, see {@link AV_IN_PlayBackByTime}.
	 * @param refOutParam : Error code, see {@link AV_OUT_PlayBackByTime}.
	 * @return Playback handle, for {@link #AV_StopPlayBack}; null on failure.
	 */
	public static final AV_HANDLE AV_DownLoadFileByTime(AV_HANDLE hLoginID, AV_IN_PlayBackByTime refInParam, AV_OUT_PlayBackByTime refOutParam){
		return CManager.instance().getPlaybakMdl().AV_PlayBackByTime(hLoginID, refInParam, refOutParam);
	}

	/**
	 * API for querying lamp status.
	 * @param hLoginID : Device login ID, assigned by {@link #AV_Login}.
	 * @param inParam : Input parameters, see {@link AV_IN_QueryIOControlState}.
	 * @param outParam : Lamp status (on/off), see {@link AV_OUT_QueryIOControlState}.
	 * @return Success or not.
	 */	
	public static final boolean AV_QueryIOControlState(AV_HANDLE hLoginID, AV_IN_QueryIOControlState inParam, AV_OUT_QueryIOControlState outParam){
		return CManager.instance().getIOCtrMdl().QueryIOControlState(hLoginID, inParam, outParam);
	}	
	
	/**
	 * API for turning on/off lamps.
	 * @param hLoginID : Device login ID, assigned by {@link #AV_Login}.
	 * @param inParam : Input parameters, lamp type and on/off. See {@link AV_IN_IOControl}.
	 * @return Success or fail.
	 */	
	public static final boolean AV_IOControl(AV_HANDLE hLoginID, AV_IN_IOControl inParam){
		return CManager.instance().getIOCtrMdl().IOControl(hLoginID, inParam);
	}	
	
	/**
	 * API for sending GPS alarm.
	 * @param hLoginID : Device login ID, assigned by {@link #AV_Login}.
	 * @param inParam : GPS alarm information, see {@link AV_IN_GPS}.
	 * @param outParam : Error code when sending GPS alarm unsuccessful, see {@link AV_OUT_GPS}.
	 * @return Handle for GPS alarm.
	 */	
	public static final AV_HANDLE AV_SendGPSAlarm(AV_HANDLE hLoginID, AV_IN_GPS inParam, AV_OUT_GPS outParam) {
		// The returned handle is the one AV_StopGPSAlarm expects.
		return CManager.instance().getAlarmMdl().sendGPSAlarm(hLoginID, inParam, outParam);
	}
	
	/**
	 * API for stopping sending GPS alarm.
	 * @param hGpsHandle : Asynchronous GPS handle, assigned by {@link #AV_SendGPSAlarm}.
	 */	
	public static final void AV_StopGPSAlarm(AV_HANDLE hGpsHandle) {
		CManager.instance().getAlarmMdl().stopGPSAlarm(hGpsHandle);
	}
	
	/**
	 * API for creating screen capture channel.
	 * @param hLoginID : Device login ID, assigned by {@link #AV_Login}.
	 * @param inParam : Parameters for creating screen capture channel, see {@link AV_IN_Capture}.
	 * @param outParam : Screen capture channel information, see {@link AV_OUT_Capture}.
	 * @return Screen capture channel handle, used for screen capturing.
	 */	
	public static final AV_HANDLE AV_CreateCapture(AV_HANDLE hLoginID, AV_IN_Capture inParam, AV_OUT_Capture outParam) {
		return CManager.instance().getCaptureMdl().createCapture(hLoginID, inParam, outParam);
	}
	
	/**
	 * API for screen capturing.
	 * @param cHandle : Screen capture channel handle, assigned by {@link #AV_CreateCapture}.
	 * @return Screen capturing serial number, used for stopping screen capturing. 
	 */	
	public static final int AV_StartCapture(AV_HANDLE cHandle) {
		// The returned serial number must be passed back to AV_StopCapture together with the same
		// channel handle.
		return CManager.instance().getCaptureMdl().startCapture(cHandle);
	}
	
	/**
	 * API for stopping screen capturing.
	 * @param cHandle : Screen capture channel handle, assigned by {@link #AV_CreateCapture}.
	 * @param cmdSerial : Screen capturing serial number, assigned by {@link #AV_StartCapture}.
	 * @return Success or fail.
	 */	
	public static final boolean AV_StopCapture(AV_HANDLE cHandle, int cmdSerial) {
		return CManager.instance().getCaptureMdl().stopCapture(cHandle, cmdSerial);
	}
	
	/**
	 * API for starting audio talk.
	 * @param hLoginID : Device login ID, assigned by {@link #AV_Login}.
	 * @param inParam : Parameters for audio talk, see {@link AV_IN_Talk}.
	 * @param outParam : Error code when audio talk starts unsuccessful, see {@link AV_OUT_Talk}.
	 * @return Handle for audio talk.
	 */	
	public static final AV_HANDLE AV_StartTalk(AV_HANDLE hLoginID, AV_IN_Talk inParam, AV_OUT_Talk outParam) {
		// The returned handle is the one AV_StopTalk expects.
		return CManager.instance().getTalkMdl().AV_StartTalk(hLoginID, inParam, outParam);
	}
	
	/**
	 * API for stopping audio talk.
	 * @param hTalkHandle : Handle for audio talking, assigned by {@link #AV_StartTalk}.
	 */	
	public static final void AV_StopTalk(AV_HANDLE hTalkHandle) {
		CManager.instance().getTalkMdl().AV_StopTalk(hTalkHandle);
	}

	/**
	 * API for querying supported talk format.
	 * @param hLoginID : Device login ID, assigned by {@link #AV_Login}.
	 * @param inParam : Parameters for audio talk, see {@link AV_IN_TalkFormat}.
	 * @param outParam : Supported talk parameters, see {@link AV_OUT_TalkFormat}.
	 * @return Returned successfully or not.
	 */	
	public static final boolean AV_QueryTalkFormat(AV_HANDLE hLoginID, AV_IN_TalkFormat inParam, AV_OUT_TalkFormat outParam) {
		return CManager.instance().getConfigMdl().AV_QueryTalkFormat(hLoginID, inParam, outParam);
	}
	
	/**
	 * API for starting or modifying alarm pushing.
	 * @param hLoginID : Device login ID, assigned by {@link #AV_Login}.
	 * @param inParam : Parameters for alarm pushing, see {@link AV_IN_PushAlarm}.
	 * @param outParam : Request execution result, see {@link AV_OUT_PushAlarm}.
	 * @return Success or fail.
	 */	
	public static final boolean AV_StartPushAlarm(AV_HANDLE hLoginID, AV_IN_PushAlarm inParam, AV_OUT_PushAlarm outParam) {
		return CManager.instance().getPushMdl().AV_StartPushAlarm(hLoginID, inParam, outParam);
	}
	
	/**
	 * API for stopping alarm pushing.
	 * @param hLoginID : Device login ID, assigned by {@link #AV_Login}.
	 * @param inParam : Parameters for stopping alarm pushing, see {@link AV_IN_PushAlarmStop}.
	 * @return Success or fail.
	 */	
	public static final boolean AV_StopPushAlarm(AV_HANDLE hLoginID, AV_IN_PushAlarmStop inParam) {
		return CManager.instance().getPushMdl().AV_StopPushAlarm(hLoginID, inParam);
	}

	/**
	 * API for getting device parameters.
	 * @param hLoginID : Device login ID, assigned by {@link #AV_Login}.
	 * @param inParam : Input parameters, see {@link AV_IN_Config}.
	 * @param outParam : Parameters result returned, see {@link AV_OUT_Config}.
	 * @return Success or not.
	 */
	public static boolean AV_GetDeviceConfig(AV_HANDLE hLoginID, AV_IN_Config inParam, AV_OUT_Config outParam) {
		return CManager.instance().getConfigMdl().AV_GetDeviceConfig(hLoginID, inParam, outParam);
	}
	
	/**
	 * API for setting device parameters.<br>
	 * General usage: After user gets parameters from {@link #AV_GetDeviceConfig}, set new parameters in the structure; call {@link #AV_SetDeviceConfig}, input the 
	 * structure and get result
	 * @param hLoginID : Device login ID, assigned by {@link #AV_Login}.
	 * @param inParam : Input parameters, see {@link AV_IN_Config}.
	 * @param outParam : Parameters result returned, see {@link AV_OUT_Config}.
	 * @return Success or not.
	 */
	public static final boolean AV_SetDeviceConfig(AV_HANDLE hLoginID, AV_IN_Config inParam, AV_OUT_Config outParam) {
		return CManager.instance().getConfigMdl().AV_SetDeviceConfig(hLoginID, inParam, outParam);
	}
	
	/**
	 * API for getting device parameters(Extended).
	 * @param hLoginID : Device login ID, assigned by Login before.
	 * @param inParam : Input parameters, see {@link  AV_IN_NewConfig}.
	 * @param outParam : Parameters result returned, see {@link  AV_OUT_NewConfig}.
	 * @return Success or not.
	 */
	public static boolean AV_GetNewDeviceConfig(AV_HANDLE hLoginID, AV_IN_NewConfig inParam, AV_OUT_NewConfig outParam) {
		return CManager.instance().getConfigMdl().AV_GetNewDeviceConfig(hLoginID, inParam, outParam);
	}

	/**
	 * API for setting device parameters(Extended).<br>
	 * Same usage as {@link #AV_SetDeviceConfig}
	 * @param hLoginID : Device login ID, assigned by {@link #AV_Login}.
	 * @param inParam : Input parameters, see {@link AV_IN_NewConfig}.
	 * @param outParam : Parameters result returned, see {@link AV_OUT_NewConfig}.
	 * @return Success or not.
	 */
	public static final boolean AV_SetNewDeviceConfig(AV_HANDLE hLoginID, AV_IN_NewConfig inParam, AV_OUT_NewConfig outParam) {
		return CManager.instance().getConfigMdl().AV_SetNewDeviceConfig(hLoginID, inParam, outParam);
	}
	
	/**
	 * API for querying device user information list.<br>
	 * @param hLoginID : Device login ID, assigned by {@link #AV_Login}.
	 * @param inParam : Input parameters, see {@link AV_IN_QueryUserInfo}.
	 * @param outParam : Device user information list, see {@link AV_OUT_QueryUserInfo}.
	 * @return Success or not.
	 */
	public static boolean AV_QuerryUserInfo(AV_HANDLE hLoginID, AV_IN_QueryUserInfo inParam, AV_OUT_QueryUserInfo outParam) {
		return CManager.instance().getUserInfoMdl().hasPermission(hLoginID, inParam, outParam);
	}
	
	/**
	 * API for modifying device user information.<br>
	 * @param hLoginID : Device login ID, assigned by {@link #AV_Login}.
	 * @param inParam : Input parameters, see {@link AV_IN_OperateAccount}.
	 * @param outParam : User operation result, see {@link AV_OUT_OperateAccount}.
	 * @return Success or not.
	 */
	public static boolean AV_OperateAccount(AV_HANDLE hLoginID, AV_IN_OperateAccount inParam, AV_OUT_OperateAccount outParam) {
		return CManager.instance().getUserInfoMdl().operateUser(hLoginID, inParam, outParam);
	}

}
