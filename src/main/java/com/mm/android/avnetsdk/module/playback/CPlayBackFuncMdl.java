/*
 * Playback module that opens playback sessions and sends each later control call to the session
 * behind an opaque AV_HANDLE. AV_PlayBackByTime creates a CPlayBack and AV_PlayBackByFile a
 * CFilePlayBack, and each returns that object as the handle on success or null on failure. The
 * other methods test the handle's runtime type with instanceof and forward to the matching
 * session, so callers must pass back a handle from one of those two methods. Most methods record
 * AV_Illegal_Param as CManager's last error for a null handle before returning a failure value.
 */
package com.mm.android.avnetsdk.module.playback;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.CFuncMdl;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Pause;
import com.mm.android.avnetsdk.param.AV_IN_PlayBackByFile;
import com.mm.android.avnetsdk.param.AV_IN_PlayBackByTime;
import com.mm.android.avnetsdk.param.AV_IN_Seek;
import com.mm.android.avnetsdk.param.AV_IN_StartRecord;
import com.mm.android.avnetsdk.param.AV_OUT_Pause;
import com.mm.android.avnetsdk.param.AV_OUT_PlayBackByFile;
import com.mm.android.avnetsdk.param.AV_OUT_PlayBackByTime;
import com.mm.android.avnetsdk.param.AV_OUT_Seek;
import com.mm.android.avnetsdk.param.AV_OUT_StartRecord;
import com.mm.android.avnetsdk.param.RecordFileInfo;

import java.util.List;

public class CPlayBackFuncMdl extends CFuncMdl{
    /**
     * Only a CPlayBack handle has a file list. A null handle or a CFilePlayBack handle sets
     * AV_Illegal_Param and returns null.
     */
    public List<RecordFileInfo> AV_GetPlayBackFileList(
            AV_HANDLE hPlayBackHandle) {

        List<RecordFileInfo> fileList = null;
        if (null != hPlayBackHandle && hPlayBackHandle instanceof CPlayBack) {
            CPlayBack playBack = (CPlayBack) hPlayBackHandle;
            fileList = playBack.getPlayBackFileList();
        }
        else
        {
            CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
        }

        return fileList;
    }

    public AV_HANDLE AV_PlayBackByTime(
            AV_HANDLE hLoginID, AV_IN_PlayBackByTime refInParam,
            AV_OUT_PlayBackByTime refOutParam) {

        // A new session is created on every call. It also receives this module, and it is kept
        // only if playBackByTime returns true. Otherwise it is dropped and null is returned, and
        // this method sets no last error itself.
        CPlayBack playBack = new CPlayBack();
        boolean bRet = false;
        bRet = playBack.playBackByTime(hLoginID, refInParam, refOutParam, this);
        return bRet ? playBack : null;
    }

    public AV_HANDLE AV_PlayBackByFile(
            AV_IN_PlayBackByFile refInParam, AV_OUT_PlayBackByFile refOutParam) {

		/*new player remote file*/
        CFilePlayBack playBack = new CFilePlayBack();
        boolean bRet = false;
        bRet = playBack.playBackByFile(refInParam, refOutParam);

        return bRet ? playBack : null;
    }

    /**
     * refInParam.bPause is passed straight to the session to choose between pausing and resuming.
     * A handle of neither known type returns false without setting any last error.
     */
    public boolean AV_PausePlayBack(AV_HANDLE hPlayBackHandle,
                                    AV_IN_Pause refInParam, AV_OUT_Pause refpOutParam) {
        if (null == hPlayBackHandle) {
            CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
            return false;
        }

        if (hPlayBackHandle instanceof CPlayBack) {
            CPlayBack playBack = (CPlayBack) hPlayBackHandle;
            return playBack.pausePlayback(refInParam.bPause);
        }

        if (hPlayBackHandle instanceof CFilePlayBack) {
            CFilePlayBack playBack = (CFilePlayBack) hPlayBackHandle;
            return playBack.pausePlayback(refInParam.bPause);
        }

        return false;
    }

    /**
     * A handle that is neither session type is ignored with no error recorded.
     */
    public void AV_StopPlayBack(AV_HANDLE hPlayBackHandle) {
        if (null == hPlayBackHandle) {
            CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
            return;
        }
        if (hPlayBackHandle instanceof CPlayBack) {
            CPlayBack playBack = (CPlayBack) hPlayBackHandle;
            playBack.stopPlayback();
            return;
        }
        if (hPlayBackHandle instanceof CFilePlayBack) {
            CFilePlayBack playBack = (CFilePlayBack) hPlayBackHandle;
            playBack.stopPlayback();
            return;
        }

    }

    /**
     * The session's seek result is returned unchanged. -1 marks a null or unrecognised handle, but
     * only the null case sets AV_Illegal_Param.
     */
    public int AV_SeekPlayBack(AV_HANDLE hPlayBackHandle,
                               AV_IN_Seek refInParam, AV_OUT_Seek pOutParam) {
        if (null == hPlayBackHandle) {
            CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
            return -1;
        }

        if (hPlayBackHandle instanceof CPlayBack) {
            CPlayBack playBack = (CPlayBack) hPlayBackHandle;
            return playBack.seekPlay(refInParam, pOutParam);
        }

        if (hPlayBackHandle instanceof CFilePlayBack) {
            CFilePlayBack playBack = (CFilePlayBack) hPlayBackHandle;
            return playBack.seekPlay(refInParam, pOutParam);
        }

        return -1;
    }

    /**
     * This overrides the base-module hook and has no null check: instanceof is false for null, so
     * a null handle returns false with no last error. outPara is never read or filled.
     */
    @Override
    public boolean startRecord(AV_HANDLE handle, AV_IN_StartRecord inPara, AV_OUT_StartRecord outPara) {
        if (handle instanceof CPlayBack) {
            CPlayBack playBack = (CPlayBack) handle;
            return playBack.startRecord(inPara);
        }
        if (handle instanceof CFilePlayBack) {
            CFilePlayBack playBack = (CFilePlayBack) handle;
            return playBack.startRecord(inPara);
        }
        return false;
    }

    /**
     * Downloading is routed only to CPlayBack. A CFilePlayBack handle falls through to false
     * without setting an error.
     */
    public boolean AV_StartDownloadFile(AV_HANDLE hPlayBackHandle,
                                        RecordFileInfo fileinfo) {
        if (null == hPlayBackHandle) {
            CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
            return false;
        }

        if (hPlayBackHandle instanceof CPlayBack) {
            CPlayBack playBack = (CPlayBack) hPlayBackHandle;
            return playBack.startDownloadFile(fileinfo);
        }

        return false;
    }

    /**
     * Like the start call, this only reaches CPlayBack sessions; any other non-null handle returns
     * false.
     */
    public boolean AV_StopDownloadFile(AV_HANDLE hPlayBackHandle) {
        if (null == hPlayBackHandle) {
            CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
            return false;
        }
        if (hPlayBackHandle instanceof CPlayBack) {
            CPlayBack playBack = (CPlayBack) hPlayBackHandle;
            return playBack.stopDownloadFile();
        }

        return false;
    }

    /**
     * The flag goes to either session type unchanged. An unrecognised handle is ignored silently.
     */
    public void AV_SetPlayOneFrameMode(AV_HANDLE hPlayBackHandle, boolean isOneFrame){
        if (null == hPlayBackHandle) {
            CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
            return;
        }
        if (hPlayBackHandle instanceof CPlayBack) {
            CPlayBack playBack = (CPlayBack) hPlayBackHandle;
            playBack.setPlayOneFrameMode(isOneFrame);
            return;
        }
        if (hPlayBackHandle instanceof CFilePlayBack) {
            CFilePlayBack playBack = (CFilePlayBack) hPlayBackHandle;
            playBack.setPlayOneFrameMode(isOneFrame);
            return;
        }
    }

    /**
     * This forwards to the session's playOneFrame and reports no result. A null handle sets
     * AV_Illegal_Param, and any other unknown handle does nothing.
     */
    public void AV_PlayOneFrame(AV_HANDLE hPlayBackHandle){
        if (null == hPlayBackHandle) {
            CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
            return;
        }
        if (hPlayBackHandle instanceof CPlayBack) {
            CPlayBack playBack = (CPlayBack) hPlayBackHandle;
            playBack.playOneFrame();
            return;
        }
        if (hPlayBackHandle instanceof CFilePlayBack) {
            CFilePlayBack playBack = (CFilePlayBack) hPlayBackHandle;
            playBack.playOneFrame();
            return;
        }
    }

    /**
     * nMultiSpeed is not range-checked here; the session decides whether to accept it and returns
     * true or false.
     */
    public boolean AV_SetPlaySpeed(AV_HANDLE hPlayBackHandle, int nMultiSpeed){
        if (null == hPlayBackHandle) {
            CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
            return false;
        }
        if (hPlayBackHandle instanceof CPlayBack) {
            CPlayBack playBack = (CPlayBack) hPlayBackHandle;
            return playBack.setPlaySpeed(nMultiSpeed);
        }
        if (hPlayBackHandle instanceof CFilePlayBack) {
            CFilePlayBack playBack = (CFilePlayBack) hPlayBackHandle;
            return playBack.setPlaySpeed(nMultiSpeed);
        }
        return false;
    }

    /**
     * -1 is returned for a null or unrecognised handle, and the session's value is returned
     * otherwise.
     */
    public int AV_getPlaySpeed(AV_HANDLE hPlayBackHandle){
        if (null == hPlayBackHandle) {
            CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
            return -1;
        }
        if (hPlayBackHandle instanceof CPlayBack) {
            CPlayBack playBack = (CPlayBack) hPlayBackHandle;
            return playBack.getPlaySpeed();
        }
        if (hPlayBackHandle instanceof CFilePlayBack) {
            CFilePlayBack playBack = (CFilePlayBack) hPlayBackHandle;
            return playBack.getPlaySpeed();
        }
        return -1;

    }

    /**
     * A null handle records AV_Illegal_Param but does not return early; it then matches neither
     * instanceof test. Every path returns false, including after a session's stopRecord has run.
     */
    @Override
    public boolean stopRecord(AV_HANDLE handle) {
        if (null == handle) {
            CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
        }
        if (handle instanceof CPlayBack) {
            CPlayBack playBack = (CPlayBack) handle;
            playBack.stopRecord();
        }
        if (handle instanceof CFilePlayBack) {
            CFilePlayBack playBack = (CFilePlayBack) handle;
            playBack.stopRecord();
        }
        return false;
    }
}
