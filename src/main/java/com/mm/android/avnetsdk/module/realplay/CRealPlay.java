/*
 * Runs one live view of one device channel. startRealPlay sets up a session, adds a sub-connection
 * when the protocol version calls for it, and pushes a media start request to the device; when a
 * play view is given it also opens a real-time stream in the play library, with this object as the
 * library's listener. Stream data arrives in onData, which writes to an open record file and then
 * either hands the data to the caller's data listener or feeds the play library. stopRealPlay
 * closes any recording, pushes the matching stop request and releases the device registration, the
 * sub-socket and the stream; m_playerState decides whether onData delivers anything.
 */
package com.mm.android.avnetsdk.module.realplay;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.module.device.CTcpSocket;
import com.mm.android.avnetsdk.module.playback.PlayerState;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_RealPlay;
import com.mm.android.avnetsdk.param.AV_IN_StartRecord;
import com.mm.android.avnetsdk.param.AV_OUT_RealPlay;
import com.mm.android.avnetsdk.param.AV_OUT_StartRecord;
import com.mm.android.avnetsdk.param.Afk_connect_param_t;
import com.mm.android.avnetsdk.protocolstack.ForceIframeRequest;
import com.mm.android.avnetsdk.protocolstack.IPDU;
import com.mm.android.avnetsdk.protocolstack.MediaRequest;
import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;
import com.mm.android.avplaysdk.AVPlaySDK;
import com.mm.android.avplaysdk.IPlayHandle;
import com.mm.android.avplaysdk.IPlayListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class CRealPlay implements AV_HANDLE, IPlayListener {
	private CDevice m_device = null;
	private int m_nChannelID = -1;
	/**
	 * Copied from the connection parameters after a protocol-6 sub-connection is created, and
	 * stays -1 otherwise; it is the connection id in version-6 media requests and the key used to
	 * remove the sub-socket on stop.
	 */
	private int m_nConnectID = -1;
	private AV_IN_RealPlay m_realplayInParam = null;
	private IPlayHandle m_hPlayHandle = null;
	/**
	 * Becomes Playing only at the end of a successful start and Stop after stopRealPlay; while it
	 * is Stop, onData drops data and stopRealPlay returns false without sending anything.
	 */
	private PlayerState m_playerState = PlayerState.Stop;
	/**
	 * Non-null exactly while a recording is open; onData writes each packet's payload to it.
	 */
	private FileOutputStream m_output = null;
	
	public CRealPlay(CDevice device, int nChannelID) {
		m_device = device;
		m_nChannelID= nChannelID;
		// The object is registered in the device's operate data when it is constructed, before any
		// start, and removed only in stopRealPlay.
		m_device.getOperateData().addRealplay(this);
	}

	public AV_IN_RealPlay getRealplayInParam() {
		return m_realplayInParam;
	}

	public int getChannelID() {
		return m_nChannelID;
	}

	public boolean startRealPlay(AV_IN_RealPlay refInParam, AV_OUT_RealPlay refOutParam) {
		m_realplayInParam = refInParam;
		Afk_connect_param_t stuConnParam = new Afk_connect_param_t();
		stuConnParam.nConnType = 0;
		stuConnParam.nInterfaceType = 1;
		
		//建立会话
		if(false == CManager.instance().getConfigMdl().SetupSession(m_device, refInParam.nChannelID, stuConnParam)) {
			return false;
		}
		
		int nChannelID = refInParam.nChannelID;
		// Valid ids run from 0 to channelcount - 1; for example, with 4 channels, id 4 or -1 fails
		// with AV_Illegal_Param.
		if(nChannelID >= m_device.getDevInfo().channelcount || nChannelID < 0){
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return false;
		}
		
		// 协议版本5、快速配置且未自动注册的设备，若该通道还没有子连接则先建立一个子连接
    	if((5 == m_device.getDevInfo().protocol_version) && (1 == m_device.getDevInfo().IsQuickConfig)
    			&& !m_device.getDevInfo().bAutoRegister) {
    		CTcpSocket tcpSocket = m_device.getSubTcpSocket(nChannelID);
    		if(null == tcpSocket) {
    			// A value of 8 in byte 9 of the main socket's register ack makes the new
    			// sub-connection TCP-over-UDP.
    			boolean bTcpOverUdp = (8 == m_device.getMainSocket().m_registerAck[9]);
    			if(false == CManager.instance().getDeviceMdl().createOneSubConnect(m_device, stuConnParam, nChannelID, bTcpOverUdp)) {
    				return false;
    			}
    		}
    	}
		
		// Protocol version 6 always creates a sub-connection, passing the connection parameters'
		// connect id rather than the channel.
		if(6 == m_device.getDevInfo().protocol_version) {
			if(false == CManager.instance().getDeviceMdl().
					createOneSubConnect(m_device, stuConnParam, stuConnParam.nConnectID, true)) {
    			return false;
    		}
			
    		m_realplayInParam = refInParam;
    		m_nConnectID = stuConnParam.nConnectID;
		}
		
		// The caller's own parameter object is changed, so the start request and the later stop
		// request both ask for sub type 0.
		if(!m_device.getSupportSub())
		{
			refInParam.nSubType = 0;
		}
		// set operate
		IPDU pdu = createMediaRequestPDU(m_device, refInParam, true);
		COperate op = new COperate();
		op.setSendPDU(pdu);
		
		//推送操作
		int upResult = m_device.pushOperate(op);
		if(upResult < 0){
			return false;
		}

		// set I-frame SPDU
		COperate op1 = new COperate();
		ForceIframeRequest pdu1 = new ForceIframeRequest(refInParam.nChannelID);
		op1.setSendPDU(pdu1);
		// 此操作不推送

		// start realplay
		if (null != m_realplayInParam.playView) {
			// 打开流
			m_hPlayHandle = AVPlaySDK.openStream(null, 500, AVPlaySDK.AV_STREAM_MODE_REAL_TIME, false, null);
			if (null == m_hPlayHandle) {
				return false;
			}
	
			// 注册播放库回调
			if (!AVPlaySDK.play(m_hPlayHandle, m_realplayInParam.playView, this)) // 播放
			{
				// Closing the stream and clearing the handle leaves record and audio calls
				// reporting false.
				AVPlaySDK.closeStream(m_hPlayHandle);
				m_hPlayHandle = null;
				return false;
			}
		}
		
		// Playing is set only after every earlier step has succeeded, so onData drops any data
		// that arrives before then.
		synchronized(m_playerState) {
			m_playerState = PlayerState.Playing;
		}
		
		return true;
	}

	public boolean stopRealPlay() {

        // Called unconditionally; if nothing is being recorded it just returns false.
        stopRecord();
		
		synchronized(m_playerState) {
			if(PlayerState.Stop == m_playerState) {
				return false;
			}
		}

		// set operate SPDU
		IPDU pdu = createMediaRequestPDU(m_device, m_realplayInParam, false);
		COperate op = new COperate();
		op.setSendPDU(pdu);

		// push operate
		m_device.pushOperate(op);
		
		/*
		 * 从设备操作数据中移除本实时预览
		 */
		m_device.getOperateData().removeRealplay(this);
		
		if(m_device.getDevInfo().protocol_version >= 6) 
		{
			// Removed by m_nConnectID, the id recorded when the version-6 sub-connection was made.
			m_device.removeSubTcpSocket(m_nConnectID);
		}

		if (null != m_realplayInParam.playView) {
			synchronized(m_playerState) {
				AVPlaySDK.stop(m_hPlayHandle);
				AVPlaySDK.closeStream(m_hPlayHandle);
				m_hPlayHandle = null;
				m_playerState = PlayerState.Stop;
			}
		} else {
			synchronized(m_playerState) {
				m_playerState = PlayerState.Stop;
			}
		}
		
		return true;
	}
	
	/**
	 * Recording needs a play handle, so it works only when the live view was started with a play
	 * view. Any earlier recording is closed first. The directory is the text before the last '/';
	 * for example, "/sdcard/rec/a.dav" gives "/sdcard/rec", and createFilePath then receives
	 * "/sdcard/rec/".
	 */
	public boolean startRecord(AV_IN_StartRecord inPara, AV_OUT_StartRecord outPara) {
        if(null == m_hPlayHandle)
        {
        	return false;
        }

    	try {
			stopRecord();
			String fileName = inPara.filePath;
			String filePath = fileName.substring(0, fileName.lastIndexOf('/'));
			if(createFilePath(null, filePath + "/"))
			{
				// FileOutputStream opened this way replaces any existing file.
				m_output = new FileOutputStream(fileName);
			}
			else
			{
				return false;
			}
		} 
    	catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
    	
    	return true;
	}
	
	/**
	 * Returns false when nothing is recording or no play handle exists; otherwise closes the file
	 * and clears m_output, so onData stops writing.
	 */
	public boolean stopRecord() {
        if(null == m_hPlayHandle || null == m_output){
            return false;
        }
        
		try {
			m_output.close();
			m_output = null;
		} catch (IOException e) {
			e.printStackTrace();
			
			return false;
		}
		
		return true;
	}
	
	/**
	 * Creates one directory segment per call, then recurses on the rest. A path with no '/'
	 * returns false without creating anything. A leading '/' is dropped once before splitting; at
	 * the top it makes the path start at the root, and with nothing after it there is nothing
	 * left to create.
	 */
	private boolean createFilePath(File parent, String subFile)
	{
		int numBreak = subFile.indexOf("/");
		
		if (numBreak == -1)
		{
			return false;
		}
		
		if(numBreak == 0)
		{
			if(null == parent)
			{
				parent = new File("/");
			}
			subFile = subFile.substring(numBreak + 1, subFile.length());
			numBreak = subFile.indexOf("/");
			if(numBreak == -1)
			{
				return true;
			}
		}

		// For "/sdcard/rec/", the leading '/' has already been dropped and parent set to "/";
		// "sdcard" is made under "/", and the call then recurses with "rec/".
		String curPath = subFile.substring(0, numBreak);
		
		File file;
		if(null == parent)
		{
			file = new File(curPath);
		}
		else
		{
			file = new File(parent.getPath() + "/" + curPath);
		}
		
		if(file.exists() || file.mkdir())
		{
			// It recurses only if characters remain after this '/'; a trailing slash ends the walk
			// here with true.
			if(numBreak < subFile.length() - 1)
			{
				String exPath = subFile.substring(numBreak + 1, subFile.length());
				return createFilePath(file, exPath);
			}
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Without a play handle (no play view) both audio calls return false.
	 */
	public boolean openAudio() {
		if (null != m_hPlayHandle) {
			return AVPlaySDK.openAudio(m_hPlayHandle);
		}
		return false;
	}

	public boolean closeAudio() {
		if (null != m_hPlayHandle) {
			return AVPlaySDK.closeAudio(m_hPlayHandle);
		}
		return false;
	}

	/**
	 * The request format depends on protocol version and channel count. Below version 6 with at
	 * most 16 channels, it sends one entry per channel: every channel gets 2, except the requested
	 * one, which gets 1 on start or 0 on stop along with its sub type. For example, 4 channels and
	 * a start on channel 1 give mediaStart {2,1,2,2}. Devices with more than 16 channels send
	 * format 1 with the channel id, and version 6 and above send format 2 with m_nConnectID.
	 */
	public IPDU createMediaRequestPDU(CDevice device, AV_IN_RealPlay refInParam, boolean bStart) {

		IPDU pdu = null;
		
		int nProtocalVer = device.getDevInfo().protocol_version;
		int nChannelCount = device.getDevInfo().channelcount;
		
		if (nProtocalVer < 6) {
			if (nChannelCount <= 16) { // 16通道以内的设备
				byte mediaStart[] = new byte[nChannelCount];
				byte MediaType[] = new byte[nChannelCount];

				Arrays.fill(mediaStart, (byte)0);
				Arrays.fill(MediaType, (byte)0);
				int MinorConnect = 0;
				int nSubAck = 0;
				int nMediaCount = nChannelCount;
				for (int i = 0; i < nMediaCount; i++) {
					mediaStart[i] = 2;
					if (refInParam.nChannelID == i) {
						mediaStart[i] = (byte) (bStart ? 1 : 0);
						MediaType[i] = (byte)refInParam.nSubType;
					}
				}
				pdu = new MediaRequest(0, mediaStart, MediaType, MinorConnect,
						nSubAck);
			} else { // 16通道以上的设备
				pdu = new MediaRequest(1, refInParam.nChannelID, bStart ? 1 : 0,
						refInParam.nChannelID, refInParam.nSubType);
			}
		} else {
			pdu = new MediaRequest(2, refInParam.nChannelID, bStart ? 1 : 0, m_nConnectID, refInParam.nSubType);
		}
		
		return pdu;
	}
	
	/**
	 * The record file gets each packet minus its HEADER_SIZE header, whatever the player state.
	 * Without a view, the whole buffer, header included, goes to the data listener and its result
	 * is returned; with a view, only the payload is fed to the play library, and only when it is
	 * longer than the header. While stopped, the method returns 0.
	 */
	public int onData(byte[] data, int dataLen) {
		if(null != m_output) {
            try {
                m_output.write(data, ProtocolDefine.HEADER_SIZE, dataLen - ProtocolDefine.HEADER_SIZE);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
		
		int nError = 0;
		
		if(null == m_realplayInParam.playView) {
			synchronized(m_playerState) {
				if(m_playerState == PlayerState.Stop) {
					return 0;
				}
			}
			
			if(null != m_realplayInParam.dataListener){
				nError = m_realplayInParam.dataListener.onData(this, data, 0, dataLen, null, this.m_realplayInParam.objUserParam);
			}
		} else {
			synchronized(m_playerState) {
				if(m_playerState == PlayerState.Stop) {
					return 0;
				}
				
				if(dataLen > ProtocolDefine.HEADER_SIZE) {
					AVPlaySDK.inputData(m_hPlayHandle, data, ProtocolDefine.HEADER_SIZE, dataLen - ProtocolDefine.HEADER_SIZE);
				}
			}
		}
		
		return nError;
	}
	
	@Override
	public int onSolutionChanged(IPlayHandle play, int width, int height) {
		if(null == m_realplayInParam) {
			return 0;
		}
		
		if(null != m_realplayInParam.playerEventListener) {
			m_realplayInParam.playerEventListener.onResolutionChange(this, width, height);
		}
		
		return 0;
	}

	@Override
	public int onPlayPosition(IPlayHandle play, int nStartTime, int nEndTime, int nCurTime) {
		return 0;
	}

	@Override
	public int onLostFrame(IPlayHandle play) {
		if(null == m_realplayInParam) {
			return 0;
		}
		
		if(null != m_realplayInParam.playerEventListener) {
			m_realplayInParam.playerEventListener.onFrameLost(this);
		}
		
		return 0;
	}

	@Override
	public int onNotSupportStream(IPlayHandle play) {
		if(null == m_realplayInParam) {
			return 0;
		}
		
		if(null != m_realplayInParam.playerEventListener) {
			m_realplayInParam.playerEventListener.onNotSupportedEncode(this);
		}
		
		return 0;
	}
	
	/**
	 * Reports the connection as down (false), with the device, to the caller's network listener.
	 */
	public void onDisConnect()
	{
		if(null != m_realplayInParam && null != m_realplayInParam.netWorkListener)
		{
			m_realplayInParam.netWorkListener.onConnectStatus(this, false, m_device, null);
		}
	}

}
