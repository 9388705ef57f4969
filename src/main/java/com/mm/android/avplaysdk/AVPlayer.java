/*
 * Wraps a native player handle from DHPlayer and paces video drawing in Java. A Timer runs
 * RenderTimerTask at the frame rate scaled by a speed level, and each tick calls the view's render
 * while status is PS_PLAY and frame mode is off. Native code calls back through the
 * IRenderListener methods with video info, audio format and data, positions and raw frames. These
 * callbacks update the frame rate and resolution, drive AudioRender, forward events to
 * IPlayListener and feed FileRecorder. Calls follow open, play, stop, close, and methods that need
 * the handle return false or -1 while it is 0.
 */
package com.mm.android.avplaysdk;

import com.mm.android.avplaysdk.nativeplayer.DHPlayer;
import com.mm.android.avplaysdk.render.AudioRender;
import com.mm.android.avplaysdk.render.BasicGLSurfaceView;
import com.mm.android.avplaysdk.render.IRenderListener;

import java.util.Timer;
import java.util.TimerTask;

public abstract class AVPlayer implements IPlayHandle, IRenderListener 
{
    protected int ENGINE_MIN_THRESHOLD = 5000;
	
	protected long m_nativePlayer = 0;
	private Timer m_timer = null;
	private RenderTimerTask m_task = null;
	private IPlayView m_playView = null;
	protected IPlayListener m_playListener = null;
	/**
	 * Read by the timer thread in RenderTimerTask and by playOneFrame; written only through
	 * changePlayStatus.
	 */
	private PLAY_STATUS m_ePlayStatus = PLAY_STATUS.PS_INIT;
	
	// 解码一帧
	private boolean m_byFrame = false;
	// 帧率
	private int m_nFrameRate = 25;
	// 分辨率
	private int m_nWidth = 0;
	private int m_nHeight = 0;
	// 倍速
	private int m_nSpeed = 0;
	
	private static final int MIN_RATE = -4;
	private static final int MAX_RATE = 4;
	
	
	private AudioRender m_audioRender = null;
	private FileRecorder m_record = null;
	
	/**
	 * 播放前调用, 开始一些资源的申请释放
	 */
	public final static int startup(String strAppPath) {
		// Any native result other than 0, -1 or -2 maps to AVPLAY_ERROR.
		int nInitRetValue = DHPlayer.startup(strAppPath);
		int nRetValue = AVPlaySDK.AVPLAY_ERROR;
		if (nInitRetValue == 0)
		{
			nRetValue = AVPlaySDK.AVPLAY_OK;
		}
		else if (-1 == nInitRetValue)
		{
			nRetValue = AVPlaySDK.AVPLAY_DECODER_INIT_FAILED;
		}
		else if (-2 == nInitRetValue)
		{
			nRetValue = AVPlaySDK.AVPLAY_PLAYBACK_INIT_FAILED;
		}

		return nRetValue;
	}
	
	/**
	 * 播放结束后调用，释放资源
	 */
	public final static boolean cleanup() {
		return DHPlayer.cleanup();
	}
	
	/**
	 * 设置按帧模式，按一帧画面时必须将此设置为TRUE，其余情况下设置为FALSE
	 * @param byFrame 为TRUE表示按帧模式，FALSE表示正常模式
	 */
	public void setPlayOneFrameMode(boolean byFrame) {
		m_byFrame = byFrame;
	}
	
	public void playOneFrame() {
		// Renders one frame on the caller's thread, only in frame mode, where RenderTimerTask
		// renders nothing, so the timer and this method never both draw.
		if ((m_ePlayStatus == PLAY_STATUS.PS_PLAY) && m_byFrame)
		{
			m_playView.render();
		}
	}
	
	public boolean open(int nDelayTime, boolean bPureAudio) {
		// A zero handle means creation failed; the field then stays 0, so play and stop return
		// false, openAudio returns false and decodeOneVideoFrame returns -1.
		m_nativePlayer = DHPlayer.createPlayer(0, nDelayTime, bPureAudio);
		boolean bRetValue = true;
		if (0 == m_nativePlayer)
		{
			bRetValue = false;
		}
		else
		{
			changePlayStatus(PLAY_STATUS.PS_INIT);
		}
		return bRetValue;
	}
	
	public void close() {
		// A second call does nothing because the handle is zeroed after it is destroyed.
		if (0 != m_nativePlayer)
		{
			DHPlayer.destroyPlayer(m_nativePlayer);
			m_nativePlayer = 0;
			changePlayStatus(PLAY_STATUS.PS_INIT);
		}
	}
	
	public boolean play(IPlayView playView, IPlayListener playListener) {
		boolean bRetValue = true;
		if (0 == m_nativePlayer)
		{
			bRetValue = false;
		}
		else
		{
			m_playView = playView;
			m_playListener = playListener;
			
			// The listener is registered before native play so that native callbacks such as
			// onVideoInfo and onAudioInfo reach this object.
			DHPlayer.setRenderListener(m_nativePlayer, this);
			bRetValue = DHPlayer.play(m_nativePlayer, 1000);
			if (bRetValue)
			{
				changePlayStatus(PLAY_STATUS.PS_PLAY);
			}
			
			// The view is attached and started even when native play fails; changePlaySpeed then
			// starts the render timer at the current frame rate and speed level.
			if (m_playView != null)
			{
				m_playView.setPlayer(this);
			
				m_playView.start();
				
				// 默认播放速度
				changePlaySpeed(m_nFrameRate);
			}
		}
		return bRetValue;
	}
	
	public boolean stop() {
		boolean bRetValue = true;
		if (0 == m_nativePlayer)
		{
			bRetValue = false;
		}
		else
		{
			// With a view, status is set to PS_PLAY, the view is stopped and given one last render
			// (GL views through requestRender, others directly), and then both timer objects are
			// cancelled.
			if (m_playView != null)
			{
				changePlayStatus(PLAY_STATUS.PS_PLAY);
				m_playView.stop();
				if (m_playView instanceof BasicGLSurfaceView)
				{
					((BasicGLSurfaceView)m_playView).requestRender();
				}
				else
				{
					m_playView.render();
				}
				
				// 停止定时器
				if (m_task != null)
				{
					m_task.cancel();
					m_task = null;
				}
				if (m_timer != null)
				{
					m_timer.cancel();
					m_timer = null;
				}
				
			}
			
			// The native stop result is ignored; status always ends at PS_STOP.
			DHPlayer.stop(m_nativePlayer);
			changePlayStatus(PLAY_STATUS.PS_STOP);
		}
		
		return bRetValue;
	}
	
	public boolean inputData(byte[] streamData, int nOffset, int nDataLen) {
		return false;
	}
	
	public boolean setPlayPos(int nPlayTime) {
		return true;
	}
	
	public boolean pause(boolean bPause) {
		// Only the status changes; no native call is made, and the timer keeps running while
		// RenderTimerTask skips render during a pause.
		changePlayStatus(bPause ? PLAY_STATUS.PS_PAUSE : PLAY_STATUS.PS_PLAY);
		return true;
	}
	
	public boolean setPlaySpeed(int nMultiSpeed) {
		// -1 and 1 step the level by 2, 0 resets it, and any other value leaves it as it is; for
		// example, from 0, two calls with 1 give 4, and a third gives 6, which is clamped back to
		// 4 and returns false without rescheduling.
		switch(nMultiSpeed)
		{
		case -1:
			m_nSpeed -= 2;
			break;
		case 0:
			m_nSpeed = 0;
			break;
		case 1:
			m_nSpeed += 2;
			break;
		}
		
		boolean bRetValue = true;
		if (m_nSpeed < MIN_RATE)
		{
			m_nSpeed = MIN_RATE;
			bRetValue = false;
		}
		else if (m_nSpeed > MAX_RATE)
		{
			m_nSpeed = MAX_RATE;
			bRetValue = false;
		}
		else
		{
			// Only an in-range level restarts the timer with the new rate.
			changePlaySpeed(m_nFrameRate);
		}
		return bRetValue;
	}
	
	public int getPlaySpeed() {
		return m_nSpeed;
	}
	
	public boolean snapPicture(String strFileName, int nQuality) {
		if (m_playView == null)
		{
			return false;
		}
		return m_playView.snapPicture(strFileName, nQuality);
	}
	
	public boolean openAudio() {
		if (0 == m_nativePlayer)
		{
			return false;
		}
		return DHPlayer.playSound(m_nativePlayer);
	}
	
	public boolean closeAudio() {
		// True only when an audio render exists, its stopSound succeeds and the native stopSound
		// succeeds.
		boolean bRetValue = false;
		if (m_audioRender != null)
		{
			bRetValue = m_audioRender.stopSound();
		}
		
		if (!DHPlayer.stopSound(m_nativePlayer))
		{
			bRetValue = false;
		}
		return bRetValue;
	}
	
	public short getAudioVolume() {
		// No AudioRender exists until the first onAudioInfo callback, so -1 is returned before
		// that.
		if (m_audioRender == null)
		{
			return -1;
		}
		return m_audioRender.getVolume();
	}
	
	public boolean setAudioVolume(short nVolume) {
		if (m_audioRender == null)
		{
			return false;
		}
		return m_audioRender.setVolume(nVolume);
	}
	
	@Override
	public void onVideoInfo(int nInfoType, int nFrameRate, int nWidth, int nHeight, int nTime) {
		// Info types other than 0, 1 and 2 are ignored.
		switch (nInfoType)
		{
		case 0:	// 视频信息
			updateFrame(nFrameRate, nWidth, nHeight);
			break;
		case 1:	// 列表信息
			break;
		case 2:	// 流不支持
			if (m_playListener != null)
			{
				m_playListener.onNotSupportStream(this);
			}
			break;
		}
	}
	
	@Override
	public void onAudioInfo(int nChannels, int nBitsPerSample, int nSamplesPerSecond) {
		System.out.println("nChannels = " + nChannels + ", nBitsPerSample = " + nBitsPerSample + ", nSamplesPerSecond = " + nSamplesPerSecond);
		// The render is created on the first format report and then reused; each report stops it
		// and restarts playback with the new channel count, sample size and rate.
		if (m_audioRender == null)
		{
			m_audioRender = new AudioRender();
			if (m_audioRender == null)
			{
				return;
			}
		}
		m_audioRender.stopSound();
		m_audioRender.playSound(nChannels, nBitsPerSample, nSamplesPerSecond);
	}
	
	@Override
	public void onAudioData(byte[] audioData, int nOffset, int nDataLen) {
		if (m_audioRender != null)
		{
			m_audioRender.inputData(audioData, nOffset, nDataLen);
		}
	}

	@Override
	public void onLostFrame() {
		if (m_playListener != null)
		{
			m_playListener.onLostFrame(this);
		}
	}

	@Override
	public void onListInfo(int nListSize) {
		
	}
	
	@Override
	public void onPlayPosition(int nCurTime) {
		if (m_playListener != null)
		{
			m_playListener.onPlayPosition(this, 0, 0, nCurTime);
		}
	}

	@Override
	public void onFrameData(byte[] avData, int nOffset, int nLen) {
		// Raw frame bytes go to the file only between a successful startRecord and stopRecord.
		if (m_record != null && m_record.isRecording())
		{
			m_record.recordData(avData, nOffset, nLen);
		}
	}

	enum PLAY_STATUS
	{
		PS_INIT,
		PS_PLAY,
		PS_PAUSE,
		PS_STOP
	}
	
	private void changePlayStatus(PLAY_STATUS ePlayStatus) {
		synchronized (m_ePlayStatus)
		{
			m_ePlayStatus = ePlayStatus;
		}
	}
	
	public long getNativePlayer() {
		return m_nativePlayer;
	}
	
	/**
	 * Each call replaces both the task and the timer; with no view to render, none is started. The
	 * period is 1000 / scaled rate ms. For example, 25 fps at level 2 gives 50 fps and 20 ms; at
	 * level -4 it gives 6 fps and 166 ms.
	 */
	private synchronized void changePlaySpeed(int nFrameRate) {
		if (m_task != null)
		{
			m_task.cancel();
		}
		if (m_timer != null)
		{
			m_timer.cancel();
		}
		if (m_playView == null)
		{
			return;
		}
		
		m_task = new RenderTimerTask();
		m_timer = new Timer();
		int nCurFrameRate;
		if (m_nSpeed < 0)
		{
			nCurFrameRate = nFrameRate / (-m_nSpeed);
		}
		else if (m_nSpeed > 0)
		{
			nCurFrameRate = nFrameRate * m_nSpeed;
		}
		else
		{
			nCurFrameRate = nFrameRate;
		}
		// Math.max keeps the divisor at least 1: 3 fps at level -4 divides to 0, so the period
		// becomes 1000 ms.
		m_timer.scheduleAtFixedRate(m_task, 0, 1000 / Math.max(nCurFrameRate, 1));
	}
	
	public int decodeOneVideoFrame(byte[] rgbData, int[] dataInfo, boolean bDecode) {
		if (0 != m_nativePlayer)
		{
			return DHPlayer.decodeOneVideoFrame(m_nativePlayer, rgbData, dataInfo, bDecode);
		}
		return -1;
	}
	
	public void enableRender(boolean bRender) {
		if (m_playView != null)
		{
			m_playView.enableRender(bRender);
		}
	}
	
	class RenderTimerTask extends TimerTask {
		public void run() {
			// Runs on the Timer thread; in frame mode drawing is left to playOneFrame.
			if (m_ePlayStatus == PLAY_STATUS.PS_PLAY && !m_byFrame)
			{
				m_playView.render();
			}
		}
	}
	
	private void updateFrame(int nFrameRate, int nWidth, int nHeight) {
		try {
			// A zero rate is ignored, keeping the previous one (25 by default), and only a changed
			// rate reschedules the timer; exceptions from rescheduling are printed so that the
			// resolution check below still runs.
			if (nFrameRate != m_nFrameRate && nFrameRate != 0)
			{
				m_nFrameRate = nFrameRate;
				changePlaySpeed(m_nFrameRate);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		// The fields start at 0, so the first nonzero size always notifies; the listener is called
		// before the fields are updated.
		if (nWidth != m_nWidth || nHeight != m_nHeight)
		{
			if (m_playListener != null)
			{
				m_playListener.onSolutionChanged(this, nWidth, nHeight);
			}
			m_nWidth = nWidth;
			m_nHeight = nHeight;
		}
	}
	
	public boolean startRecord(String strFilePath) {
		// One recorder is reused across recordings; openRecord closes any previous file first.
		if (m_record == null)
		{
			m_record = new FileRecorder();
		}
		return m_record.openRecord(strFilePath);
	}
	
	public void stopRecord() {
		if (m_record != null)
		{
			m_record.closeRecord();
		}
	}
}
