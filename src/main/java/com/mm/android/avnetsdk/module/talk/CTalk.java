/*
 * Runs one audio talk session with a device. startTalk sends a talk start request and a talk data
 * start request, then opens the local recorder with this object as its listener. It registers the
 * session with the device's operate data so that incoming audio arrives in onData, and when no
 * data listener is given it opens a real-time stream to decode and play that audio. Recorded audio
 * comes back through onVoiceData and is sent to the device as talk data. stopTalk undoes these
 * steps, and the shared player state both gates onData and makes a repeated stopTalk return at
 * once.
 */
package com.mm.android.avnetsdk.module.talk;

import com.mm.android.audiorecord.IVoiceIntercomListener;
import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.module.playback.PlayerState;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.operate.OpType;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Talk;
import com.mm.android.avnetsdk.param.AV_OUT_Talk;
import com.mm.android.avnetsdk.protocolstack.AudioTalkDataRequest;
import com.mm.android.avnetsdk.protocolstack.AudioTalkDataSend;
import com.mm.android.avnetsdk.protocolstack.AudioTalkRequest;
import com.mm.android.avplaysdk.AVPlaySDK;
import com.mm.android.avplaysdk.AVPlaySDK.AUDIO_ENC_TYPE;
import com.mm.android.avplaysdk.AVPlaySDK.BIT_PERSAMPLE;
import com.mm.android.avplaysdk.AVPlaySDK.CHANNEL;
import com.mm.android.avplaysdk.AVPlaySDK.SAMPLE_PERSEC;
import com.mm.android.avplaysdk.IPlayHandle;

public class CTalk implements AV_HANDLE, IVoiceIntercomListener
{
	/**
	 * Device that every request of this session goes through; it is set once, by the constructor.
	 */
	private CDevice m_device = null;
	/**
	 * Parameters from startTalk, kept because stopTalk, onData and onVoiceData reuse its encode
	 * type, channel and listeners; it is null until startTalk runs.
	 */
	private AV_IN_Talk m_inParam = null;
	
	/**
	 * Decoder stream handle, opened only when no data listener is given.
	 */
	private IPlayHandle m_hPlayHandle = null;
	
	/**
	 * Stays Stop until startTalk succeeds; while it is Stop, onData drops audio and stopTalk does
	 * nothing.
	 */
	private PlayerState m_playerState = PlayerState.Stop;
	
	public CTalk(CDevice device)
	{
		m_device = device;
	}
	
	public boolean startTalk(AV_IN_Talk inParam, AV_OUT_Talk outParam)
	{
		boolean ok = true;
		// Stored first, because the failure paths below call stopTalk, which reads it.
		m_inParam = inParam;
		
		//启动语音对讲
		AudioTalkRequest atReq = new AudioTalkRequest();
		atReq.m_bStart = true;
		atReq.m_nEncodeType = inParam.nEncodeType;
		COperate talkOp = new COperate(OpType.REQ_AUDIO_TALK);
		talkOp.setSendPDU(atReq);
		// Only a negative result counts as failure here, and pushOperate gets no wait time; a
		// failure sets the illegal-parameter error.
		if (m_device.pushOperate(talkOp) < 0 ) 
		{
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			ok = false;
		}
		else
		{
			//启动语音对讲数据
			AudioTalkDataRequest atdReq = new AudioTalkDataRequest();
			atdReq.m_bStart = true;
			atdReq.m_nChannelID = inParam.nChannelID;
			atdReq.m_nEncodeType = inParam.nEncodeType;
			COperate talkDataOp = new COperate();
			talkDataOp.setSendPDU(atdReq);
			if (m_device.pushOperate(talkDataOp) < 0)
			{
				CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
				ok = false;
			}
			else
			{
				//打开音频录制器
				boolean bRet = AVPlaySDK.openAudioRecord(this, getSamplePerSecondEnum(inParam.nSamplesPerSecond), 
						 getBitPerSampleEnum(inParam.nBitsPerSample), CHANNEL.CHANNEL_MONO, getEncodeType(inParam.nEncodeType));
				// The recorder records mono; the helpers below map sample rate, sample size and
				// codec, falling back to 8000 Hz, 16 bits and PCM16. A failed recorder makes
				// startTalk return false, and no last error is set on this path.
				if (!bRet)
				{
					ok = false;
				}
				else
				{
					// From here the device hands received talk audio to onData, which drops it
					// until the state below becomes Playing.
					m_device.getOperateData().setTalk(this);// 接收音频数据
					
					if (inParam.dataListener == null)//如果回调为空，则发起解码
					{
						// A failed decoder undoes the steps above: the registration goes, and
						// stopTalk, let past its Stop check, closes the recorder and ends the talk.
						m_hPlayHandle = AVPlaySDK.openStream(null, 500, AVPlaySDK.AV_STREAM_MODE_REAL_TIME, true, null);
						if(m_hPlayHandle == null)
						{
							m_device.getOperateData().setTalk(null);
							m_playerState = PlayerState.Playing;
							stopTalk();
							return false;
						}

						if (!AVPlaySDK.play(m_hPlayHandle, null, null)) 
						{
							AVPlaySDK.closeStream(m_hPlayHandle);
							m_device.getOperateData().setTalk(null);
							m_playerState = PlayerState.Playing;
							stopTalk();
							return false;
						}
						
						AVPlaySDK.openAudio(m_hPlayHandle);
					}

					// Setting Playing last means onData ignores data until every step above has
					// succeeded.
					synchronized (m_playerState)
					{
						m_playerState = PlayerState.Playing;						
					}				
				}
			}
		}
		return ok;
	}
	
	//停止对讲
	public void stopTalk()
	{
		synchronized (m_playerState)
		{
			// Returning here makes a repeated call, or a call before startTalk succeeded, do
			// nothing.
			if (PlayerState.Stop == m_playerState)
			{
				return;
			}
			else
			{
				m_playerState = PlayerState.Stop;
			}
		}	
		
		synchronized (m_playerState) 
		{				
			// The recorder is always closed; the decoder stream exists only when no data listener
			// was given, so only then is it closed, in the order audio, play, stream.
			AVPlaySDK.closeAudioRecord();
			
			if (m_inParam.dataListener == null)
			{
				synchronized (m_playerState)
				{
					m_playerState = PlayerState.Stop;
					AVPlaySDK.closeAudio(m_hPlayHandle);
					AVPlaySDK.stop(m_hPlayHandle);
					AVPlaySDK.closeStream(m_hPlayHandle);					
				}
			}	
		}
		
		//停止语音对讲
		AudioTalkRequest atReq = new AudioTalkRequest();
		// The stop requests mirror the two start requests, with m_bStart false and the same encode
		// type and channel.
		atReq.m_bStart = false;
		atReq.m_nEncodeType = m_inParam.nEncodeType;
		COperate talkStopOp = new COperate();
		talkStopOp.setSendPDU(atReq);
		m_device.pushOperate(talkStopOp);
		
		//停止语音对讲数据
		AudioTalkDataRequest atdReq = new AudioTalkDataRequest();
		atdReq.m_bStart = false;
		atdReq.m_nChannelID = m_inParam.nChannelID;
		atdReq.m_nEncodeType = m_inParam.nEncodeType;
		COperate talkDataStopOp = new COperate();
		talkDataStopOp.setSendPDU(atdReq);
		m_device.pushOperate(talkDataStopOp);
	}
	
	/**
	 * Receives talk audio from the device. While the session is not stopped, it passes the audio
	 * to the caller's data listener with this session as the handle, or else feeds it to the
	 * decoder stream. It always returns 0.
	 */
	public int onData(byte[] buffer, int nOffset, int nBufLen)
	{
		synchronized (m_playerState)
		{
			if (m_playerState != PlayerState.Stop)
			{
				if (m_inParam.dataListener != null)
				{
					m_inParam.dataListener.onData(this, buffer, nOffset, nBufLen, null, m_inParam.pUserParam);
				}
				else
				{
					AVPlaySDK.inputData(m_hPlayHandle, buffer, nOffset, nBufLen);
				}
			}
			return 0;
		}	
	}

	/**
	 * Called by the recorder with encoded voice data; it wraps the buffer slice in a talk data PDU
	 * on channel 0 and sends it without waiting, and the PDU keeps a reference to the same array.
	 */
	@Override
	public void onVoiceData(byte[] voiceData, int nOffset, int nDataLength)
	{
		AudioTalkDataSend pdu = new AudioTalkDataSend();
		pdu.m_audioBuf = voiceData;
		pdu.m_nBufLen = nDataLength;
		pdu.m_nBufOffset = nOffset;
		pdu.m_nChannel = 0;
		pdu.m_nEncodeType = m_inParam.nEncodeType;
		
		COperate op = new COperate();
		op.setSendPDU(pdu);
		
		if (m_device != null) m_device.pushOperate(op);
	}
	
	/**
	 * Only 16000 selects 16 kHz; any other rate, for example 11025, falls back to 8000.
	 */
	private SAMPLE_PERSEC getSamplePerSecondEnum(int nSamplePerSecond) {
		if (nSamplePerSecond == 8000) {
			return SAMPLE_PERSEC.SAMPLE_PERSEC_8000;
		} else if (nSamplePerSecond == 16000) {
			return SAMPLE_PERSEC.SAMPLE_PERSEC_16000;
		} else {
			return SAMPLE_PERSEC.SAMPLE_PERSEC_8000;
		}
	}

	/**
	 * 8 and 16 map directly; any other size, for example 24, becomes 16 bits.
	 */
	private BIT_PERSAMPLE getBitPerSampleEnum(int nBitPerSample) {
		BIT_PERSAMPLE persample;
		switch (nBitPerSample) {
		case 8:		//8Bit/sample
			persample = BIT_PERSAMPLE.BIT_PERSAMPLE_8;
			break;
		case 16:	//16Bit/sample
			persample = BIT_PERSAMPLE.BIT_PERSAMPLE_16;
			break;
			
		default:
			persample = BIT_PERSAMPLE.BIT_PERSAMPLE_16;
			break;
		}
		
		return persample;
	}
	
	/**
	 * Codes 1, 2 and 4 select PCM16, G711A and G711U; any other code, for example 3, falls back to
	 * PCM16.
	 */
	private AUDIO_ENC_TYPE getEncodeType(int nType) {
		AUDIO_ENC_TYPE type;
		switch (nType) {
		case 1:		//pcm16
			type = AUDIO_ENC_TYPE.AET_PCM16;
			break;
		case 2:		//G711A
			type = AUDIO_ENC_TYPE.AET_G711A;
			break;
		case 4:		//G711U
			type = AUDIO_ENC_TYPE.AET_G711U;
			break;
		default:
			type = AUDIO_ENC_TYPE.AET_PCM16;
			break;
		}
		
		return type;
	}

	/**
	 * Passes a device disconnect on to the caller's network listener, with false as the status
	 * plus the device; nothing happens if startTalk never ran or no listener was given.
	 */
	public void onDisConnect()
	{
		if (m_inParam != null && m_inParam.netWorkListener != null)
		{
			m_inParam.netWorkListener.onConnectStatus(this, false, m_device, null);
		}
	}
}
