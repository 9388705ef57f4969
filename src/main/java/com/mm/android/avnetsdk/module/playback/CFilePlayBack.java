/*
 * Plays a local recorded file through AVPlaySDK and passes the player's events on to the caller's
 * listener. playBackByFile must run first: it stores the input parameters and opens the play
 * handle that the pause, seek, speed, audio, frame and record methods all use. stopPlayback stops
 * and closes that handle and clears it. The audio, speed and record methods check the handle first
 * and return false or -1 when it is absent. As the IPlayListener, this object receives resolution,
 * position, lost-frame and unsupported-stream callbacks and forwards them with itself as the
 * handle.
 */
package com.mm.android.avnetsdk.module.playback;

import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_PlayBackByFile;
import com.mm.android.avnetsdk.param.AV_IN_Seek;
import com.mm.android.avnetsdk.param.AV_IN_StartRecord;
import com.mm.android.avnetsdk.param.AV_OUT_PlayBackByFile;
import com.mm.android.avnetsdk.param.AV_OUT_Seek;
import com.mm.android.avnetsdk.param.AV_PlayPosInfo;
import com.mm.android.avnetsdk.param.AV_Time;
import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;
import com.mm.android.avplaysdk.AVPlaySDK;
import com.mm.android.avplaysdk.IPlayHandle;
import com.mm.android.avplaysdk.IPlayListener;

public class CFilePlayBack implements AV_HANDLE,IPlayListener {
	
	private AV_IN_PlayBackByFile m_playbackParam = null;
	
	private PlayerState m_playerState  = PlayerState.Stop;					//播放状态
	
	private IPlayHandle m_hPlayHandle = null;			//播放句柄

	public CFilePlayBack() {

	}
	
	/**
	 * @param refInParam : 文件回放函数输入参数
	 * @param refOutParam : 文件回放函数输出参数 
	 * @Description : 文件回放
	 */
	public boolean playBackByFile(AV_IN_PlayBackByFile refInParam, AV_OUT_PlayBackByFile refOutParam) {
		// A null path or view is rejected before any file is opened, leaving any earlier
		// parameters and handle unchanged.
		if (refInParam == null || refInParam.FilePath == null || refInParam.playView == null) {
			return false;
		}
		// The parameters are kept so that later callbacks can reach playerEventListener and the
		// frame methods can check playView.
		m_playbackParam = refInParam;
		//打开文件
		m_hPlayHandle = AVPlaySDK.openFile(refInParam.FilePath, false);
		if (m_hPlayHandle == null) {
			return false;
		}
		
		// Passing this as the listener routes the player's callbacks into the on... methods below.
		// If play fails, the file is closed and the handle cleared, so later calls see no handle.
		boolean bRetValue = AVPlaySDK.play(m_hPlayHandle, m_playbackParam.playView, this);
        if (!bRetValue) {
            AVPlaySDK.closeFile(m_hPlayHandle);
            m_hPlayHandle = null;
            return false;
        }
        
        m_playerState = PlayerState.Playing;
		
        return true;
	}
	
	/**
	 * @param bPause : 是否暂停 
	 * @Description : 设置暂停播放 
	 */
	public boolean pausePlayback(boolean bPause) {
		// The state becomes Pause only when a pause request succeeds. A resume request, or a pause
		// that fails, records Playing.
		boolean bRetValue = AVPlaySDK.pause(m_hPlayHandle, bPause);
		synchronized (m_playerState) {
			if(bPause && bRetValue) {
	        	m_playerState = PlayerState.Pause;
	        }
			else {
				m_playerState = PlayerState.Playing;
			}
			return bRetValue;
		}
	}
	
	/**
	 * @param refInParam: 回放定位函数输入参数 
	 * @param pOutParam: 回放定位函数输出参数 
	 * @Description : 回放定位 
	 */
	public int seekPlay(AV_IN_Seek refInParam, AV_OUT_Seek pOutParam) {
		// Playback is paused around the reposition and resumed afterwards whether or not
		// setPlayPos succeeds. The target time is converted to seconds by
		// ProtocolDefine.getSeconds and narrowed to int.
		pausePlayback(true);
		AV_Time seekTime = refInParam.stuPlayPos;
		long time = ProtocolDefine.getSeconds(seekTime);
		boolean bRetValue = AVPlaySDK.setPlayPos(m_hPlayHandle, (int)time);
		pausePlayback(false);
		return bRetValue ? 0 : -1;
	}
	
	/**
	 * @Description : 停止回放 
	 */
	public void stopPlayback() {
		synchronized(m_playerState) {
			// The player is stopped before the file is closed, and the handle is then cleared.
			// After this, the audio, speed and record calls return false or -1 until playback is
			// opened again.
			AVPlaySDK.stop(m_hPlayHandle);
	        AVPlaySDK.closeFile(m_hPlayHandle);
	        m_hPlayHandle = null;
	        m_playerState = PlayerState.Stop;
		}
	}
	
	/**
	 * @return ： 返回打开声音是否成功
	 * @Description : 打开声音 
	 */
	public boolean openAudio() {
		boolean bRet = false;
		if (m_hPlayHandle != null) {
			bRet = AVPlaySDK.openAudio(m_hPlayHandle);
		}
		return bRet;
	}
	
	/**
	 * @return ： 返回关闭声音是否成功
	 * @Description : 关闭声音 
	 */
	public boolean closeAudio() {
		boolean bRet = false;
		if (m_hPlayHandle != null) {
			bRet = AVPlaySDK.closeAudio(m_hPlayHandle);
		}
		return bRet;
	}
	
	/**
	 * @param nMultiSpeed : 播放速度 
	 * @return ： 返回设置回放播放速度是否成功
	 * @Description : 设置回放播放速度 
	 */
	public boolean setPlaySpeed(int nMultiSpeed) {
		if(null == m_hPlayHandle) {
			return false;
		}
		
		return AVPlaySDK.setPlaySpeed(m_hPlayHandle, nMultiSpeed);
	}
	
	/**
	 * @return ： 返回回放播放速度, 无播放句柄时返回-1
	 * @Description : 获取回放播放速度
	 */
	public int getPlaySpeed() {
		if(null == m_hPlayHandle) {
			// -1 means there is no open handle, which separates this case from any speed the
			// player reports.
			return -1;
		}
		
		return AVPlaySDK.getPlaySpeed(m_hPlayHandle);
	}
	
	
	/**
	 * @param byFrame : 是否切帧
	 * @Description : 切帧播放模式  : true 切帧播放 false 正常播放 
	 */
	public void setPlayOneFrameMode(boolean byFrame) {
		if (m_playbackParam.playView == null) {
			return;
		}
		AVPlaySDK.setPlayOneFrameMode(m_hPlayHandle, byFrame);
	}

	/**
	 * @Description : 播放一帧数据 
	 */
	public void playOneFrame() {
		if (m_playbackParam.playView == null) {
			return;
		}
		AVPlaySDK.playOneFrame(m_hPlayHandle);
	}
	
	/**
	 * @param hPlayHandle ： 播放器handle 
	 * @param nWidth ： 解码器分辨率宽
	 * @param nHeight ： 解码器分辨率高
	 * @Description : 解码器收到分辨率时调用 
	 */
	@Override
	public int onSolutionChanged(IPlayHandle hPlayHandle, int nWidth, int nHeight) {
		if(m_playbackParam != null && m_playbackParam.playerEventListener != null) {
			m_playbackParam.playerEventListener.onResolutionChange(this, nWidth, nHeight);
		}
		return 0;
	}

	/**
	 * @param hPlayHandle ： 播放器handle 
	 * @param nStartTime ： 回放的开始时间
	 * @param nEndTime ： 回放的结束时间
	 * @param nCurTime ： 回放当前播放时间
	 * @Description : 回放时播放器返回回放位置信息时调用 
	 */
	@Override
	public int  onPlayPosition(IPlayHandle hPlayHandle, int nStartTime, int nEndTime, int nCurTime) {
		
		// A start time of 0 is treated as having no position yet: nothing is forwarded and 0 is
		// returned.
		if(nStartTime == 0) {
			return 0;
		}
				
		AV_Time startTime = ProtocolDefine.getAV_Time(nStartTime);
		AV_Time curTime = ProtocolDefine.getAV_Time(nCurTime);
		AV_Time endTime = ProtocolDefine.getAV_Time(nEndTime);
		
		AV_PlayPosInfo playPos = new AV_PlayPosInfo();
		playPos.startTime = startTime;
		playPos.curTime = curTime;
		playPos.endTime = endTime;
		
		if (m_playbackParam.playerEventListener != null) {
			int ret = m_playbackParam.playerEventListener.onPlayPos(this,playPos,null);
			// After the position is reported, reaching the end time (current equals end) also
			// signals that playback has finished. The listener's onPlayPos result is what goes
			// back to the player.
			if(nCurTime == nEndTime){
				m_playbackParam.playerEventListener.playBackFinish(this);
			}
			return ret;
		}
		
		return 0;
	}

	/**
	 * @param hPlayHandle  ： 播放器handle 
	 * @Description : 播放平滑不能接收到正常的帧顺序时调用 
	 */
	@Override
	public int onLostFrame(IPlayHandle hPlayHandle) {
		if(m_playbackParam != null && m_playbackParam.playerEventListener != null) {
			m_playbackParam.playerEventListener.onFrameLost(this);
		}
		return 0;
	}

	/**
	 * @param hPlayHandle  ： 播放器handle 
	 * @Description : 遇到不支持的视频编码时调用 
	 */
	@Override
	public int onNotSupportStream(IPlayHandle hPlayHandle) {
		if(m_playbackParam != null && m_playbackParam.playerEventListener != null) {
			m_playbackParam.playerEventListener.onNotSupportedEncode(this);
		}
		return 0;
	}
	
	/**
	 * @param inPara : 开始录像需要的参数(filePath为录像文件的保存路径)
	 * @return ： 返回是否启动录像
	 * @Description : 开始录像
	 */
	public boolean startRecord(AV_IN_StartRecord inPara) {
		if (m_hPlayHandle == null) {
			return false;
		}
		// The recording is written to inPara.filePath; the return value tells whether the player
		// started recording.
		return AVPlaySDK.startRecord(m_hPlayHandle, inPara.filePath);
	}

	/**
	 * @Description : 停止录像
	 */
	public void stopRecord() {
		if (m_hPlayHandle != null) {
			AVPlaySDK.stopRecord(m_hPlayHandle);
		}
	}
}
