/*
 * Plays back or downloads a device's recordings for a time range. The code queries the device page
 * by page for the files in the range and turns them into RecordFileInfo entries. It reports those
 * entries to the listeners, then downloads the files one after another. Incoming data is written
 * to disk, handed to a data listener, or fed to a play handle. playBackByTime must run first,
 * because it sets the device, the parameters, the file list and the current file that the other
 * methods read. onData and OnEvent receive network data and file-completion events, while the
 * player calls notifyInputData, and m_playerState links them so the network pauses when the player
 * refuses input and resumes when the player asks for more.
 */
package com.mm.android.avnetsdk.module.playback;

import android.util.Log;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.operate.OpType;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_PlayBackByTime;
import com.mm.android.avnetsdk.param.AV_IN_Seek;
import com.mm.android.avnetsdk.param.AV_IN_StartRecord;
import com.mm.android.avnetsdk.param.AV_IN_SysInfo;
import com.mm.android.avnetsdk.param.AV_OUT_PlayBackByTime;
import com.mm.android.avnetsdk.param.AV_OUT_Seek;
import com.mm.android.avnetsdk.param.AV_OUT_SysInfo;
import com.mm.android.avnetsdk.param.AV_PlayPosInfo;
import com.mm.android.avnetsdk.param.AV_Time;
import com.mm.android.avnetsdk.param.Afk_connect_param_t;
import com.mm.android.avnetsdk.param.RecordFileInfo;
import com.mm.android.avnetsdk.param.RecordInfo;
import com.mm.android.avnetsdk.protocolstack.Afk_dvrdevice_info;
import com.mm.android.avnetsdk.protocolstack.DownloadFilePauseRequest;
import com.mm.android.avnetsdk.protocolstack.DownloadFileSeekRequest;
import com.mm.android.avnetsdk.protocolstack.DownloadFileStopRequest;
import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;
import com.mm.android.avnetsdk.protocolstack.SearchRecordRequest;
import com.mm.android.avnetsdk.protocolstack.SearchRecordResponse;
import com.mm.android.avnetsdk.protocolstack.classstruct.DIRINFO2;
import com.mm.android.avnetsdk.protocolstack.classstruct.RecordEnable;
import com.mm.android.avplaysdk.AVPlaySDK;
import com.mm.android.avplaysdk.IInputDataListener;
import com.mm.android.avplaysdk.IPlayHandle;
import com.mm.android.avplaysdk.IPlayListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * One instance serves one playback session. It is the handle passed back to listeners and also the
 * player's listener, so its methods are called both by the application and by the player.
 */
public class CPlayBack implements AV_HANDLE, IPlayListener, IInputDataListener
{

	/**
	 * Taken from the login handle in playBackByTime; every request to the device goes through it.
	 */
	private CDevice m_device = null;
	/**
	 * The caller's parameters: view, listeners, flags and times. They are null until
	 * playBackByTime, and most methods dereference them without a check.
	 */
	private AV_IN_PlayBackByTime m_playbackParam = null;
	/**
	 * Window index read from pUserParam and passed to onRecordInfo; it stays 0 when pUserParam is
	 * not an Integer.
	 */
	private int mWindowIndex;
	private int m_nChannelID = 0;
	/**
	 * Sub-connection id, -1 until getPlaybackFileList opens a sub connection on protocol version 6
	 * or above. Pause, seek, download and stop requests then carry it.
	 */
	private int m_nConnectID = -1 ;
	/**
	 * Stop until playback starts. With a view, onData drops data while it is Stop; it becomes
	 * Pause when the player rejects input and Playing when notifyInputData resumes the network.
	 */
	private PlayerState m_playerState = PlayerState.Stop;
	private IPlayHandle m_hPlayHandle = null;
	/**
	 * File currently being downloaded. OnEvent advances it to the next list entry, and seekPlay or
	 * startDownloadFile replace it.
	 */
	private RecordFileInfo m_curFileInfo = null;
	/**
	 * Files in the order the device returned them. transformDIRINFO2 clears and refills this same
	 * list object.
	 */
	private List<RecordFileInfo> m_lstFileInfo = null;
	/**
	 * In one-file mode a single stream receives every file; otherwise a new stream is opened per
	 * file and closed when that file finishes.
	 */
	private FileOutputStream m_output = null;
	/**
	 * Directory prefix for saved files, with names appended directly, so it needs a trailing "/"
	 * for files to land inside it. When null, data goes to the player or the data listener instead
	 * of disk.
	 */
	private String m_filePath = null;
	private boolean m_bOneFile = false;
	/**
	 * Set when the last file has finished downloading and cleared by seekPlay; notifyInputData
	 * reports the end of playback only while it is set.
	 */
	private boolean m_bAllDown  = false;

	public CPlayBack(){}

	/**
	 * Runs under the instance lock: it stores the parameters, searches the files, names them,
	 * notifies listeners, registers with the device, opens the player when a view is given and
	 * optionally starts the first download. Each false return leaves whatever earlier steps
	 * already did in place.
	 */
	public boolean playBackByTime(AV_HANDLE hLoginID,
			AV_IN_PlayBackByTime refInParam, AV_OUT_PlayBackByTime refOutParam,
			CPlayBackFuncMdl playBackMdl) {
		synchronized (this) {
			m_device = (CDevice)hLoginID;
			m_playbackParam = refInParam;
			
			// 取出用户参数中的窗口索引
			try{
				// pUserParam must be an Integer to serve as window index; any other type throws a
				// ClassCastException, which is caught here, and mWindowIndex keeps its value.
				if ( refInParam.pUserParam != null )
				{
					this.mWindowIndex = (Integer)refInParam.pUserParam;
				}
			} catch(Exception e){
				e.printStackTrace();
			}
			
			m_filePath = refInParam.FilePath; 
			m_bOneFile = refInParam.bOneFile;

			// Null means the session, sub connection, parameter check or a search page failed; an
			// empty list means the search succeeded but found nothing.
			List<DIRINFO2> lstResult = getPlaybackFileList(hLoginID,
					refInParam, refOutParam, playBackMdl);

			if ( null == lstResult ){
				return false;
			}else if ( 0 == lstResult.size() ){
				CManager.instance().setLastError(AVNetSDK.AV_NO_Record);
				return false;
			}

			// 转换录像文件列表
			this.transformDIRINFO2(lstResult);

			// The overall range runs from the first file's start to the last file's end, relying
			// on the order of the search pages.
			DIRINFO2 firstDirInfo = lstResult.get(0);
			DIRINFO2 lastDirInfo = lstResult.get(lstResult.size() - 1);
			AV_Time startTime = new AV_Time(firstDirInfo.nSYear,
					firstDirInfo.nSMonth, firstDirInfo.nSDay,
					firstDirInfo.nSHour, firstDirInfo.nSMin,
					firstDirInfo.nSSec, 0);
			
			AV_Time endTime = new AV_Time(lastDirInfo.nEYear,
					lastDirInfo.nEMonth, lastDirInfo.nEDay, lastDirInfo.nEHour,
					lastDirInfo.nEMin, lastDirInfo.nESec, 0);


			// The names set here match what startDownloadFile opens later. In one-file mode every
			// entry gets the same name built from the requested start time, because m_output is
			// still null at this point. Otherwise nAudioOrVideo 0 gives ".jpg" and any other value
			// ".dav".
			List<RecordInfo> lstRI = new LinkedList<RecordInfo>();
			for (RecordFileInfo rfInfo: m_lstFileInfo){
				RecordInfo info = new RecordInfo(rfInfo.startTime, rfInfo.endTime);

				if (null != refInParam.downLoadListener){
					String strFileName = null;

					if (m_bOneFile){
						if (null == m_output){
							strFileName = m_filePath + m_playbackParam.stuStartTime.toString() + ".dav";
						}
					}else{
						String format = ".dav";
						if (0 == rfInfo.nAudioOrVideo){
							format = ".jpg";
						}else if (16 == rfInfo.nAudioOrVideo){
							format = ".dav";
						}
						
						strFileName = m_filePath + rfInfo.startTime.toString() + format;
					}
					info.m_fileName = strFileName;
					rfInfo.m_fileName = strFileName;
				}
				lstRI.add(info);
			}

			if (null != refInParam.playerEventListener ){
				refInParam.playerEventListener.onRecordInfo(mWindowIndex, startTime, endTime, lstRI);
			}
			if (null != refInParam.downLoadListener ){
				refInParam.downLoadListener.onRecordInfo(refInParam.pUserParam, startTime, endTime, m_lstFileInfo);
			}
			
			m_nChannelID = refInParam.nChannelID;

			// Registered before streaming starts; stopPlayback removes it again.
			m_device.getOperateData().addPlayback(this);
			// Safe to index because the empty result returned earlier.
			m_curFileInfo = m_lstFileInfo.get(0);
			
			// 如果播放窗口不为空， 表示播放， 否则就是只是下载而已
			if ( m_playbackParam.playView != null )
			{			
				/// 开启回放帧数据播放
				m_hPlayHandle = AVPlaySDK.openStream(null, 500, AVPlaySDK.AV_STREAM_MODE_PLAY_BACK,false, this);
				// A failed open or play returns false without setting a last error.
				if ( null == m_hPlayHandle ){
					return false;
				}
				
				// The stream is closed and the handle cleared, so methods that check m_hPlayHandle
				// treat playback as not open.
				if ( false == AVPlaySDK.play(m_hPlayHandle, m_playbackParam.playView, this) ){
					AVPlaySDK.closeStream(m_hPlayHandle);
					m_hPlayHandle = null ;
					return false ;
				}
				
			}else{
				// Without a view, onData passes data to the data listener only while the state is
				// not Stop. With a view, the state stays Stop and data is dropped until the
				// player's first notifyInputData switches it to Playing.
				m_playerState = PlayerState.Playing;
			}

			// 开启文件下载
			if (m_playbackParam.bAutoDown) {
				// Without bAutoDown nothing is requested here, and the caller must call
				// startDownloadFile.
				if (!this.startDownloadFile(m_lstFileInfo.get(0))) {
					CManager.instance().setLastError(
							AVNetSDK.AV_Network_Error);
					return false;
				}
			}

			return true;
		}
	}

	/**
	 * Pauses or resumes the network and the player together.
	 */
	public boolean pausePlayback(boolean bPause){
		return this.pausePlayback(bPause, bPause);
	}

	/**
	 * The player is paused only when a view exists, and the network request is always sent.
	 * Returns true only when pushOperate returns 0; it needs playBackByTime to have run, because
	 * it reads m_playbackParam and m_device.
	 */
	public boolean pausePlayback(boolean bPauseNet, boolean bPausePlay){

		if ( m_playbackParam.playView != null ){
			AVPlaySDK.pause(m_hPlayHandle, bPausePlay);
		}

		DownloadFilePauseRequest pdu = new DownloadFilePauseRequest();
		pdu.setChannelID(m_playbackParam.nChannelID);
		pdu.setPause(bPauseNet);
		
		// Protocol version 6 and above route the request over the sub connection opened during the
		// search.
		if (m_device.getDevInfo().protocol_version >= 6){
			pdu.mProtocalVer = m_device.getDevInfo().protocol_version;
			pdu.mConnectId = m_nConnectID;
		}

		COperate operate = new COperate();
		operate.setSendPDU(pdu);
		
		// A resumed network is Playing again, so that the player's next rejection pauses it again.
		if (!bPauseNet && m_playerState == PlayerState.Pause) {
			m_playerState = PlayerState.Playing;
		}
		return ( m_device.pushOperate(operate) == 0 );
	}

	/*
	 * 设置帧播放模式
	 * 该函数用实现逐帧播放
	 * 
	 * @param byFrame
	 */
	public void setPlayOneFrameMode(boolean byFrame ){

		// Has no effect without a view; playOneFrame below has the same guard.
		if ( m_playbackParam.playView != null ){
			AVPlaySDK.setPlayOneFrameMode(m_hPlayHandle, byFrame);
		}
	}

	/*
	 * 实现回放一帧播放
	 */
	public void playOneFrame(){

		if ( m_playbackParam.playView != null ){
			AVPlaySDK.playOneFrame(m_hPlayHandle);
		}
	}

	public boolean setPlaySpeed(int nMultiSpeed){
		// There is no handle when there is no view, when opening the player failed, or after
		// stopPlayback.
		if ( m_hPlayHandle == null ){
			return false;
		}

		return AVPlaySDK.setPlaySpeed(m_hPlayHandle, nMultiSpeed);
	}

	/*
	 * 获取当前播放速度
	 * 
	 * return: 播放速度，没有播放句柄时返回-1
	 */
	public int getPlaySpeed(){
		if ( m_hPlayHandle == null ){
			return -1;
		}

		int nMultiSpeed = AVPlaySDK.getPlaySpeed(m_hPlayHandle);

		return nMultiSpeed;
	}

	/*
	 * 设置播放进度值
	 */
	public int seekPlay(AV_IN_Seek refInParam, AV_OUT_Seek pOutParam){ 

		//manu pause
		pausePlayback(true, true);

		// The whole seek runs with network and player paused: find the file, switch downloads if
		// needed, send the time offset, reset the player position, then resume.
		AV_Time seekTime = refInParam.stuPlayPos;

		// Null only when no file contains the time and none starts after it, such as a seek past
		// the last file's end; playback is then resumed and 2 returned.
		RecordFileInfo seekRfi = getRecordFileInfoByTime(seekTime);
		if (null == seekRfi){// 没有查找到对应时间的录像信息
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			pausePlayback(false, false);
			return 2;
		}
		// Cleared so a finished earlier download does not trigger playBackFinish while the new
		// data arrives.
		this.m_bAllDown  = false;
		// Offset is the number of seconds between the file start and the seek time, e.g. a file
		// starting 10:00:00 and a seek to 10:02:30 give 150; a file starting after the seek time
		// gives 0.
		int nOffsetTime = getFileOffsetTime(seekRfi, seekTime);// 获取偏移时间

		if (seekRfi == m_curFileInfo){// seek的时间点在当前文件中，若已下载完成则重新下载
			if (seekRfi.bDownloadFinished){
				seekRfi.bDownloadFinished = false;
				startDownloadFile(seekRfi);
			}
		}else{// seek的时间点在其他文件中需要下载文件
			// startDownloadFile already sets m_curFileInfo once the previous download stops, even
			// if opening the output file fails afterwards.
			if (startDownloadFile(seekRfi))
				m_curFileInfo = seekRfi;
		}

		// Waits 100 ms between the download request and the seek offset; an interrupt only
		// shortens the wait.
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Seeks by time only, with a byte offset of -1; the result of the send is ignored.
		sendSeek(nOffsetTime, -1);//向设备发送offset写入buf

		// 重置播放器上的播放位置
		if ( m_playbackParam.playView != null ) {
			AVPlaySDK.setPlayPos(m_hPlayHandle, 0);
		}
		
		pausePlayback(false,false);//manu start

		// Returns 0 even when the download or seek requests failed.
		return 0;
	}

	/*
	 * 获取当前回放录像文件列表
	 * 
	 * @return 录像文件列表
	 */
	public List<RecordFileInfo> getPlayBackFileList(){
		// Returns the list object itself, not a copy, so a later playBackByTime changes what
		// callers hold; it is null before the first playBackByTime.
		return m_lstFileInfo;
	}

	/*
	 * 停止当前回放录像
	 */
	public void stopPlayback() {
		// Recording stops while the play handle still exists. The handle is closed last under the
		// state lock, and Stop makes onData drop any data that still arrives.
		stopRecord();
		DownloadFileStopRequest pdu = new DownloadFileStopRequest();
		pdu.m_nChannelID = m_nChannelID;

		COperate op = new COperate();
		op.setSendPDU(pdu);
		m_device.pushOperate(op);

		m_device.getOperateData().removePlayback(this);

		if (m_device.getDevInfo().protocol_version >= 6){
			m_device.removeSubTcpSocket(m_nConnectID);
		}
		
		if (m_playbackParam.playView != null){
			synchronized (m_playerState) {
				AVPlaySDK.stop(m_hPlayHandle);
				AVPlaySDK.closeStream(m_hPlayHandle);
				m_hPlayHandle = null;
				m_playerState = PlayerState.Stop;
			}
		}
	}

	/**
	 * Creates each directory segment that ends in "/", one level per call. For example, "rec/ch1/"
	 * makes rec and then rec/ch1. A last segment without "/" is not created, a path with no "/"
	 * returns false, and one leading "/" is dropped first (at the top it makes the path start at
	 * the root; with no "/" after it there is nothing to create).
	 */
	private boolean createFilePath(File file, String filePath){

		int index = filePath.indexOf("/");

		if (-1 == index) {

			return false;
		}else if (0 == index){
			// Only a leading "/" at the top level turns the path into an absolute one.
			if (null == file) {
				file = new File("/");
			}
			filePath = filePath.substring(index + 1, filePath.length());
			index = filePath.indexOf("/");
			if (-1 == index) {
				return true;
			}
		}

		String path = filePath.substring(0, index);

		File fPath;
		if (null == file) {
			fPath = new File(path);
		}else{
			fPath = new File(file.getPath() + "/" + path);
		}
		// An existing directory counts as success; only a failed mkdir stops the walk.
		if(!fPath.exists()){
			if(!fPath.mkdir()){
				return false;
			}
		}

		// The result of the nested call is not checked, so true is returned once the first segment
		// exists.
		if (index < filePath.length() - 1){
			String exPath = filePath.substring(index + 1, filePath.length());
			createFilePath(fPath, exPath);
		}

		return true;
	}

	/*
	 * 开始文件下载
	 * 
	 * param: recordFileInfo 待下载的录像文件信息
	 * return: success为true， fail为false
	 */
	public boolean startDownloadFile(RecordFileInfo recordFileInfo) {
		// Stops the current download before starting the new one; if stopping fails, it logs and
		// returns false with the current file unchanged.
		CFileDownload download = new CFileDownload(m_device, 0,
				recordFileInfo, m_nChannelID, m_device.getDevInfo().protocol_version, m_nConnectID);
		boolean bRet = download.stopDownload();// 先停止正在进行的下载
		
		if ( bRet == false )
		{
			Log.d("pb", "stop download failed");
		}
		else
		{

			Log.d("pb", "start downoad: " + recordFileInfo.startTime.toString() + "   " + recordFileInfo.endTime.toString());

			m_curFileInfo = recordFileInfo;
			if (m_filePath != null){
				try{
					boolean created = createFilePath(null, m_filePath);
					// If the directory cannot be made, false is returned after the previous
					// download was already stopped.
					if ( false == created ){
						return false ;
					}
					
					// One-file mode opens its stream only once and reuses it for every later file.
					// Per-file mode opens a new stream named after the file's start time.
					if (m_bOneFile){
						if (null == m_output){
							String strFileName = m_filePath + m_playbackParam.stuStartTime.toString() + ".dav";
							m_output = new FileOutputStream(strFileName);
						}
					}else{
						String format = ".dav";
						if (0 == recordFileInfo.nAudioOrVideo){
							format = ".jpg";
						}else if (16 == recordFileInfo.nAudioOrVideo){
							format = ".dav";
						}
						
						String strFileName = m_filePath + recordFileInfo.startTime.toString() + format;
						m_output = null;
						m_output = new FileOutputStream(strFileName);
					}
				}catch(FileNotFoundException e){
					e.printStackTrace();
					return false;
				}
			}

			return download.startDownload(m_filePath == null);
		}

		return false;
	}

	/*
	 * 停止文件下载
	 * param:
	 * return: success为true， fail为false
	 */
	public boolean stopDownloadFile() {
		// Sends only a stop; no file info is needed.
		CFileDownload download = new CFileDownload(m_device, 0,
				null, m_nChannelID, m_device.getDevInfo().protocol_version, m_nConnectID);

		return download.stopDownload();

	}

	/*
	 * 判断录像协议是否支持新协议A5
	 */
	private boolean SearchRecordProtocol(AV_HANDLE hLoginID)
	{
		// The answer is cached in the device info: -1 means unknown, 3 means the new query is
		// supported, and any other value means it is not. A failed system-info query caches
		// nothing, so the next call queries again.
		boolean bRecordProto = false;
		CDevice device = (CDevice) hLoginID;
		int nSpecial = device.getInfo(Afk_dvrdevice_info.afk_device_info_type.dit_recordprotocol_type);

		if (-1 == nSpecial)
		{
			AV_IN_SysInfo kInParam = new AV_IN_SysInfo();
			AV_OUT_SysInfo kOutParam = new AV_OUT_SysInfo();
			// System-info type 25 returns a RecordEnable, which carries the support flag.
			kInParam.nType = 25;
			boolean bGet = AVNetSDK.AV_QuerrySystemInfo(hLoginID, kInParam, kOutParam);
			int nSp = 0;

			if (bGet)
			{
				RecordEnable recordEnable = (RecordEnable)kOutParam.val;
				if (null != recordEnable && 1 == recordEnable.isSupportNewA5Query)
				{
					bRecordProto = true;
					nSp = 3;
					device.setInfo(Afk_dvrdevice_info.afk_device_info_type.dit_recordprotocol_type, nSp);
				}
				else
				{
					device.setInfo(Afk_dvrdevice_info.afk_device_info_type.dit_recordprotocol_type, nSp);
				}
			}
		}
		else if (3 == nSpecial)
		{
			bRecordProto = true;
		}

		return bRecordProto;
	}

	/*
	 * 获取录像文件列表
	 * param:
	 * return:
	 */
	public List<DIRINFO2> getPlaybackFileList(AV_HANDLE hLoginID,
			AV_IN_PlayBackByTime refInParam, AV_OUT_PlayBackByTime refOutParam,
			CPlayBackFuncMdl playBackMdl) {

		// Sets up a session, and a sub connection on protocol version 6 or above, before
		// validating the parameters. It then pages through the device's search results until a
		// short page or an entry outside the range ends the search.
		CDevice device = (CDevice) hLoginID;

		Afk_connect_param_t stuConnParam = new Afk_connect_param_t();
		stuConnParam.nConnType = 0;
		stuConnParam.nInterfaceType = 1;
		boolean bRet =
			CManager.instance().getConfigMdl().SetupSession(m_device, refInParam.nChannelID, stuConnParam);
		if ( !bRet )
		{
			return null;
		}

		if (m_device.getDevInfo().protocol_version >= 6 ){

			if ( false == CManager.instance().getDeviceMdl().createOneSubConnect(m_device, stuConnParam, stuConnParam.nConnectID, true))
			{
				return null ;
			}
			// Saved for the pause, seek, download and stop requests that follow.
			this.m_nConnectID = stuConnParam.nConnectID;
		}


		
		if (null == refInParam || null == refInParam.stuStartTime
				|| null == refInParam.stuEndTime || refInParam.nChannelID < 0) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return null;
		}

		// Channel numbers up to and including channelcount pass, and 255 is always accepted.
		if (refInParam.nChannelID > device.getDevInfo().channelcount
				&& refInParam.nChannelID != 255) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return null;
		}

		boolean bRecordProto = false;
		// 判断录像协议是否支持新协议A5
		if (9 == refInParam.nRecordType){
			bRecordProto = SearchRecordProtocol(hLoginID);
		}

		List<DIRINFO2> lstResult = new LinkedList<DIRINFO2>();// 用于保存查询结果

		boolean bFindEnd = false;

		AV_Time timeStart = refInParam.stuStartTime;// 用于每次查询的起始时间
		AV_Time timeEnd = refInParam.stuEndTime;// 用于每次查询的终止时间

		// The first request is sent with 0 and every continuation with 1.
		boolean firstFind = true;

		while (!bFindEnd) {

			// 设置查询参数
			SearchRecordRequest searchRecordPDU = new SearchRecordRequest();
			searchRecordPDU
					.setParam(timeStart, timeEnd, refInParam.nChannelID,
							refInParam.nRecordType, refInParam.nSubType,
							firstFind ? 0 : 1, true, bRecordProto);
			firstFind = false;

			// 构造操作类
			COperate op = new COperate(
					OpType.REQ_SEARCH_RECORD);
			op.setSendPDU(searchRecordPDU);
			op.setRecvPDU(new SearchRecordResponse());

			Log.d("Search", "Begin to search of time from " + timeStart.toString() + " to " + timeEnd.toString());

			// Any non-zero result discards the pages gathered so far and reports a timeout.
			if (playBackMdl.pushOperate(device,
					op,	CManager.instance().getNetWorkParam().nWaitTime) != 0) {
				CManager.instance().setLastError(AVNetSDK.AV_NET_WAIT_TIMEOUT);
				return null;
			}

			// 已经获取结果，需要存放到最终的列表中，并判断是否需要继续查询
			SearchRecordResponse searchResp = (SearchRecordResponse) op
					.getRecvPDU();

			DIRINFO2[] resultOfOneSearch = searchResp.m_searchResult;

			int nRecordCount = resultOfOneSearch.length;
			// A full page means more may follow, so another request starts at the last entry's end
			// time.
			if (nRecordCount < ProtocolDefine.SEARCH_PAGE_SIZE){// 不到一次查询最大值，查询结束
				bFindEnd = true;
			}

			for (int i = 0; i < nRecordCount; i++) {
				AV_Time curEndTime = new AV_Time(resultOfOneSearch[i].nEYear,
						resultOfOneSearch[i].nEMonth,
						resultOfOneSearch[i].nEDay,
						resultOfOneSearch[i].nEHour,
						resultOfOneSearch[i].nEMin,
						resultOfOneSearch[i].nESec, 0);
				
				AV_Time curStartTime = new AV_Time(
						resultOfOneSearch[i].nSYear, 
						resultOfOneSearch[i].nSMonth, 
						resultOfOneSearch[i].nSDay, 
						resultOfOneSearch[i].nSHour, 
						resultOfOneSearch[i].nSMin, 
						resultOfOneSearch[i].nSSec, 0);
				
				AV_Time searchEndTime = refInParam.stuEndTime;
				AV_Time searchStartTime = refInParam.stuStartTime;

				// An entry ending after the requested end, or before the requested start, ends the
				// whole search, and the rest of its page is dropped.
				if(ProtocolDefine.timeCmp(searchEndTime, curEndTime) < 0
						|| ProtocolDefine.timeCmp(searchStartTime, curEndTime) > 0)
				{
					// 当前录像的结束时间超出查询时间范围，结束查询
					bFindEnd = true;
					break;
				}				
				// 只保存结束时间不早于开始时间的录像，并按录像类型过滤
				if ( 0 <= ProtocolDefine.timeCmp(curEndTime, curStartTime) ) {

					if (9 == m_playbackParam.nRecordType) {
						if (0 == resultOfOneSearch[i].nAudioOrVideo)
							lstResult.add(resultOfOneSearch[i]);
					}else{
						lstResult.add(resultOfOneSearch[i]);
					}
				}

				// The next page starts where this entry ends.
				timeStart = curEndTime;
			}
		}

		// 循环查询直到查询结束， 返回结果
		return lstResult;
	}

	/*
	 * 转换从设备获取的录像文件列表
	 * param:lstDirinfo2
	 * return:
	 */
	private void transformDIRINFO2(List<DIRINFO2> lstDirinfo2) {

		if (m_lstFileInfo == null) {
			m_lstFileInfo = new LinkedList<RecordFileInfo>();
		}

		// Clearing the same list object also changes any list returned earlier by
		// getPlayBackFileList.
		m_lstFileInfo.clear();

		for (DIRINFO2 dirInfo2 : lstDirinfo2) {
			RecordFileInfo rInfo = new RecordFileInfo();
			rInfo.nCardNo = dirInfo2.nCardNo;
			rInfo.nAudioOrVideo = dirInfo2.nAudioOrVideo;
			rInfo.alarm = dirInfo2.alarm;
			rInfo.nFileSize = dirInfo2.nFileSize;
			rInfo.nStartCluster = dirInfo2.nStartCluster;
			rInfo.nDriveNo = dirInfo2.nDriveNo;
			rInfo.HInt = dirInfo2.HInt;
			rInfo.ImportantRecID = dirInfo2.ImportantRecID;
			// Entries with nAudioOrVideo 0 get RecType 4; all others keep the device's value.
			rInfo.RecType = (0 == dirInfo2.nAudioOrVideo) ? (byte) 4 : dirInfo2.RecType;
			// Writes into the startTime and endTime objects that rInfo already holds.
			rInfo.startTime.nYear = dirInfo2.nSYear;
			rInfo.startTime.nMonth = dirInfo2.nSMonth;
			rInfo.startTime.nDay = dirInfo2.nSDay;
			rInfo.startTime.nHour = dirInfo2.nSHour;
			rInfo.startTime.nMinute = dirInfo2.nSMin;
			rInfo.startTime.nSecond = dirInfo2.nSSec;

			rInfo.endTime.nYear = dirInfo2.nEYear;
			rInfo.endTime.nMonth = dirInfo2.nEMonth;
			rInfo.endTime.nDay = dirInfo2.nEDay;
			rInfo.endTime.nHour = dirInfo2.nEHour;
			rInfo.endTime.nMinute = dirInfo2.nEMin;
			rInfo.endTime.nSecond = dirInfo2.nESec;

			m_lstFileInfo.add(rInfo);
		}
	}

	public int getChannelID() {
		return m_nChannelID;
	}

	/*
	 * 根据指定时间，在文件列表中找到对应的录像文件信息
	 * param:seekTime
	 * return:文件信息
	 */
	private RecordFileInfo getRecordFileInfoByTime(AV_Time seekTime) {

		// The first pass takes a file whose range contains the time, with both ends inclusive. For
		// example, with files 10:00–10:10 and 10:20–10:30, a seek to 10:10:00 picks the first file
		// and a seek to 10:15 picks the second through the fallback, with offset 0.
		RecordFileInfo rfi = null;

		for (RecordFileInfo rfiTmp : m_lstFileInfo) {

			int nRet1 = ProtocolDefine.timeCmp(rfiTmp.startTime, seekTime);
			int nRet2 = ProtocolDefine.timeCmp(rfiTmp.endTime, seekTime);

			if (nRet1 <= 0 && nRet2 >= 0) {
				rfi = rfiTmp;
				break;
			}
		}
		if (rfi == null) {
			// 没有包含该时间的文件时，取第一个在该时间之后开始的文件
			for (RecordFileInfo rfiTmp : m_lstFileInfo) {

				int nRet1 = ProtocolDefine.timeCmp(rfiTmp.startTime, seekTime);
				if (nRet1 > 0) {
					rfi = rfiTmp;
					break;
				}
			}
		}
		return rfi;
	}

	/*
	 * 判断指定时间点所在录像文件的偏移时间
	 * param:rfi，seekTime
	 * return:录像偏移时间
	 */
	private int getFileOffsetTime(RecordFileInfo rfi, AV_Time seekTime) {
		int nRet = ProtocolDefine.getDifSeconds(seekTime, rfi.startTime);
		return nRet > 0 ? nRet : 0;
	}

	/*
	 * 向设备发送seek
	 * param:offsetTime，offsetBytes
	 * return:success为true， fail为false
	 */
	private boolean sendSeek(int offsetTime, int offsetBytes) {
		DownloadFileSeekRequest dfsr = new DownloadFileSeekRequest();
		dfsr.m_nChannelID = m_nChannelID;
		dfsr.m_nConnectID = m_nChannelID;
		// Protocol version 6 and above replace the channel id with the sub connection's id.
		if (m_device.getDevInfo().protocol_version >= 6){
			dfsr.m_nConnectID = m_nConnectID;
		}
		dfsr.m_nOffsetByte = offsetBytes;
		dfsr.m_nOffsetTime = offsetTime;
		dfsr.m_nProtocolVersion = m_device.getDevInfo().protocol_version;
		COperate op = new COperate();
		op.setSendPDU(dfsr);
		// Counts any non-negative result as sent, unlike pausePlayback, which requires exactly 0.
		return m_device.pushOperate(op) >= 0;
	}

	/*
	 * 处理接收到的回放数据：写入文件、交给数据回调或送入播放器
	 */
	public int onData(byte[] buffer, int nBufLen) {

		// With a file path the payload after the header goes to disk, and a write error is only
		// printed. Otherwise a data listener gets the whole buffer, header included, when there is
		// no view, and the player gets the payload.
		if (m_filePath != null) {

			try {
				if (null != this.m_output){
					m_output.write(buffer, ProtocolDefine.HEADER_SIZE, nBufLen - ProtocolDefine.HEADER_SIZE);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {

			if (m_playbackParam.playView == null) {
				synchronized (m_playerState) {
					if (this.m_playerState == PlayerState.Stop) {
						return 0;
					}
				}
				if (m_playbackParam.dataListener != null) {
					return m_playbackParam.dataListener.onData(this, buffer, 0,
							nBufLen, null, m_playbackParam.pUserParam);
				}
			}

			int nAVDataLen = nBufLen - ProtocolDefine.HEADER_SIZE;//去掉头部
			synchronized (m_playerState) {
				if (this.m_playerState == PlayerState.Stop) {
					return 0;
				}
				// A buffer holding only the header is not passed to the player.
				if (nAVDataLen > 0) {
					boolean bRetValue = AVPlaySDK.inputData(m_hPlayHandle,buffer, ProtocolDefine.HEADER_SIZE, nBufLen-ProtocolDefine.HEADER_SIZE);

					// When the player rejects input, the network pauses while the player keeps
					// playing, and the state becomes Pause. Further rejections while paused send
					// no more requests, and notifyInputData resumes the network later.
					if (bRetValue == false) {

						if (this.m_playerState == PlayerState.Pause)
						{
							return 0;
						}
						pausePlayback(true, false);
						m_playerState = PlayerState.Pause;
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Only event 0, one file finished, is handled; other event types are ignored.
	 */
	public void OnEvent(int nEventType, Object val) {
		synchronized (this) {
			if (nEventType == 0) {
				// 一个录像文件下载完成
				Log.d("pb", "Download one finished");
				
				// The stream closes after each file in per-file mode; in one-file mode it stays
				// open for the next file.
				if (!m_bOneFile){
					try {
						if (null != this.m_output){
							m_output.flush();
							this.m_output.close();
							m_output = null;
						}
					} catch (IOException e) {

						e.printStackTrace();
					}
					
				}

				// Example: with 3 files and the current one at index 1, listeners get onDownPos(3,
				// 2) and index 2 is started next. If m_curFileInfo is not in the list, indexOf
				// gives -1 and the first file is taken.
				int nSize = m_lstFileInfo.size();
				int nIndex = m_lstFileInfo.indexOf(m_curFileInfo);

				m_curFileInfo.bDownloadFinished = true;
				if (m_playbackParam.downLoadListener != null) {
					m_playbackParam.downLoadListener.onDownPos(nSize,
							nIndex + 1);
				}

				if (nIndex >= nSize - 1) {
					stopDownloadFile();
					// In one-file mode this is where the single stream is finally closed.
					if (m_output != null){
						try {
							m_output.flush();
							m_output.close();
							m_output = null;
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					m_bAllDown = true;
					Log.d("pb", "Download all finished");
				} else {
					m_curFileInfo = m_lstFileInfo.get(nIndex + 1);
					// Without bAutoDown the next file becomes current but is not requested.
					if (m_playbackParam.bAutoDown) {
						startDownloadFile(m_curFileInfo);
					}
				}
			}
		}
	}

	@Override
	public void notifyInputData(int nRemainTime) {
		
		// The end is reported only when the player has no data left and every file has downloaded;
		// without a player listener, the code goes on to resume as usual.
		if ( ( nRemainTime <= 0 ) && this.m_bAllDown ){
			Log.d("aa", "finish");
			if (m_playbackParam != null
					&& m_playbackParam.playerEventListener != null) {
				m_playbackParam.playerEventListener
						.playBackFinish(this);
				return;
			}
		}
		
		// Any state other than Playing, whether Stop at start or Pause after a rejection, resumes
		// the network; with a view, this is what first lets onData feed the player.
		synchronized (m_playerState){
			if (this.m_playerState != PlayerState.Playing) {
				pausePlayback(false,false);
				m_playerState = PlayerState.Playing;
			}			
		}
	}

	@Override
	public int onLostFrame(IPlayHandle hPlayHandle) {
		if (m_playbackParam != null
				&& m_playbackParam.playerEventListener != null) {
			m_playbackParam.playerEventListener.onFrameLost(this);
		}
		return 0;
	}

	@Override
	public int onSolutionChanged(IPlayHandle hPlayHandle, int nWidth, int nHeight) {
		if (m_playbackParam != null
				&& m_playbackParam.playerEventListener != null) {
			m_playbackParam.playerEventListener.onResolutionChange(this,
					nWidth, nHeight);
		}
		return 0;
	}

	@Override
	public int onPlayPosition(IPlayHandle hPlayHandle, int nStartTime,
			int nEndTime, int nCurTime) {
		// Only the current time is passed on; nStartTime and nEndTime are not used.
		AV_Time curTime = ProtocolDefine.getAV_Time(nCurTime);
		AV_PlayPosInfo playPos = new AV_PlayPosInfo();
		playPos.curTime = curTime;
		return m_playbackParam.playerEventListener != null ? m_playbackParam.playerEventListener
				.onPlayPos(this, playPos,
						m_playbackParam.pUserParam)
				: 0;
	}

	@Override
	public int onNotSupportStream(IPlayHandle hPlayHandle) {
		if (m_playbackParam != null
				&& m_playbackParam.playerEventListener != null) {
			m_playbackParam.playerEventListener.onNotSupportedEncode(this);
		}
		return 0;
	}

	public boolean openAudio() {
		boolean bRet = false;
		// False without a play handle; closeAudio below works the same way.
		if ( m_hPlayHandle != null ){
			bRet = AVPlaySDK.openAudio(m_hPlayHandle);
		}

		return bRet;
	}

	public boolean closeAudio() {
		boolean bRet = false;
		
		if ( m_hPlayHandle != null )
		{			
			bRet = AVPlaySDK.closeAudio(m_hPlayHandle);
		}
		
		return bRet;
	}

	public void onDisConnect() {
		// Reports the session as disconnected, together with its device.
		if (m_playbackParam != null
				&& m_playbackParam.netWorkListener != null) {
			m_playbackParam.netWorkListener.onConnectStatus(this, false,
					this.m_device, null);
		}
	}

	/**
	 * 开始录像
	 * 
	 * @param inPara
	 *            录像参数，包含录像保存的路径
	 * @return 成功返回true，失败返回false
	 */
	public boolean startRecord(AV_IN_StartRecord inPara) {
		// Records the player's stream to the given path; false when there is no play handle.
		if (m_hPlayHandle == null)
			return false;
		return AVPlaySDK.startRecord(m_hPlayHandle, inPara.filePath);
	}

	/**
	 * 停止录像
	 */
	public void stopRecord() {
		// stopPlayback also calls this, before the handle is closed.
		if (m_hPlayHandle != null)
			AVPlaySDK.stopRecord(m_hPlayHandle);
	}
	
}
