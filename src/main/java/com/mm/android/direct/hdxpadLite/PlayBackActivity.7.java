package com.mm.android.direct.hdxpadLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Message;
import android.text.format.Time;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Config;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_IN_PlayBackByTime;
import com.mm.android.avnetsdk.param.AV_IN_QueryUserInfo;
import com.mm.android.avnetsdk.param.AV_OUT_Config;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.AV_OUT_QueryUserInfo;
import com.mm.android.avnetsdk.param.AV_Time;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.param.E_ConfigType;
import com.mm.android.avnetsdk.param.IAV_NetWorkListener;
import com.mm.android.avnetsdk.param.IAV_PlayerEventListener;
import com.mm.android.avnetsdk.param.RecordInfo;
import com.mm.android.avnetsdk.protocolstack.AuthType;
import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;
import com.mm.android.avplaysdk.IViewListener;
import java.util.ArrayList;
import java.util.List;

public class PlayBackActivity extends Activity implements IViewListener,IAV_NetWorkListener,IAV_PlayerEventListener,ConnectStatusListener{
	
	/**
	 * Sixteen windows. Loops below assume this fixed count.
	 */
	private SurfaceWindow[] mSurfaceWindows = new SurfaceWindow[16];
	private SQLiteDatabase mDataBase;
	private ProgressDialog mProgressDialog = null;
	private RelativeLayout mRootView;
	private PictureChannel mPictureChannel = null;
	private LinearLayout mPictureView;
	private int mCurrentChooseId = 0;
	private int mThreadIndex = 0;
	private MsgHelper mHelper;
	/**
	 * Length in seconds of the seek range built in channgeRecordInfo. 3600 is one hour.
	 */
	private int mPlayTime = 3600;
	private String mPictureChannelPath = null;
	private boolean mIsPortrait = true;
	private boolean mSoundOn = false;
	private ArrayList<CDevice> mDeviceList = new ArrayList<CDevice>();
	private PlayTime[] mPlayTimes= new PlayTime[16];
	private ListView mDeviceListView;
	private TreeViewAdapter mAdapter;
	private ArrayList<ListElement> mParentList = new ArrayList<ListElement>();
	private ArrayList<ListElement> mAllList = new ArrayList<ListElement>();
	private Activity mActivity;

	private ListElement mCurrentElement;
	
	class WindowParam{
		int width;
		int height;
		Point start;
		Point center;
		Point end;
		public WindowParam(int width,int height,Point start,Point center,Point end){
			this.width = width;
			this.height = height;
			this.start = start;
			this.center = center;
			this.end = end;
		}
		
	}
	
	private Button sTime;
	private Button eTime;
	
	private void InitDeviceData(View deviceLayout){
		mParentList.clear();
		mAllList.clear();
		String deviceSQL = "SELECT id,devicename FROM devices";
		Cursor deviceCursor = mDataBase.rawQuery(deviceSQL, null);
		while(deviceCursor.moveToNext()){
			int deviceId = deviceCursor.getInt(0);
			String deviceName = deviceCursor.getString(1);
			ListElement deviceEle = new ListElement(deviceId,-1,deviceName,false,true,-2,null,0,false,1,0,-1);
			mParentList.add(deviceEle);
			mAllList.add(deviceEle);
			String channelSQL = "SELECT id,num,name,isfavorite FROM channels WHERE did = "+deviceId;
			Cursor channelCursor = mDataBase.rawQuery(channelSQL, null);
			while(channelCursor.moveToNext()){
				ListElement channelEle = new ListElement(channelCursor.getInt(0),channelCursor.getInt(1),channelCursor.getString(2),true,false,deviceId,deviceName,1,false,1,channelCursor.getInt(3),-1);
				mAllList.add(channelEle);
			}
			channelCursor.close();
		}
		deviceCursor.close();
		InitDeviceList(deviceLayout);
	}

	private void openPictureChannel(ListElement element) {
		ArrayList<ListElement> channelList = new ArrayList<ListElement>();
		int len = mAllList.size();
	
		// Channels are taken from mCurrentElement, not from the element argument.
		int deviceId = mCurrentElement.getId();
		for(int i=0;i<len;i++){
			if(deviceId == mAllList.get(i).getParent()){
				channelList.add(mAllList.get(i));
			}
		}
		GridView gridView = (GridView)mPictureView.findViewById(R.id.picture_channel_grid);
		// Any previous PictureChannel is closed before the new one replaces it.
		closePictureChannel();
		
		mPictureChannel = new PictureChannel(mDataBase,channelList,mActivity.getApplicationContext(),gridView,mRootView);
		mPictureChannel.setListener(new PictureChannel.OPenPicChannelListener() {

			@Override
			public void open(ListElement element, int x, int y,String path) {
				int index = -1;
				int showWindowCount = getShowWindowCount();
				// find the window under the drop point
				for(int i=0;i<showWindowCount;i++){
					WindowParam tempParam = mSurfaceWindows[i].WindowParam;
					// Bounds are strict, so a drop exactly on a window edge matches no window.
					if(tempParam != null && tempParam.start.x < x && x < tempParam.end.x && tempParam.start.y < y && y< tempParam.end.y){
						index = i;
						break;
					}
				}
				if(index != -1){ 
					// All 16 windows are checked, not only the shown ones, so a channel playing in
					// any window blocks a second open. Empty windows use -1.
					for(int i=0;i<16;i++){
						int openId = -1;
						if(mSurfaceWindows[i].playback != null){
							openId = mSurfaceWindows[i].localChannelId;
						}
						
						if(openId == element.getId()){
							String text = mActivity.getString(R.string.channel_is_open);
							showToastCenter(text);
							return;
						}
					}
					mPictureChannelPath = path;
					openChanneById(element.getId(),element.getNum(),element.getParentName(),element.getName(),index);
				}
			}
		});
		
		mDeviceListView.setVisibility(View.GONE);
		mPictureView.setVisibility(View.VISIBLE);
	}
	
	private void closePictureChannel(){
		if(mPictureChannel != null){
			mPictureChannel.close();
			mPictureChannel = null;
		}
	}

	private void showMyDialog(final int resId){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(PlayBackActivity.this)
				.setTitle(R.string.dahua)
				.setMessage(resId)
				.setCancelable(false)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Confirming the alert also dismisses any progress dialog still showing.
						if(mProgressDialog != null && mProgressDialog.isShowing()){
							mProgressDialog.dismiss();
						}
					}
				})
				.show();
			}
		});
	}
	
	private void openChanneById(final int localChannelId,final int channelNum,final String deviceName,final String channelName,final int index){
		mProgressDialog =  ProgressDialog.show(this, getString(R.string.wait), getString(R.string.connect));
		mProgressDialog.setCancelable(false);
		// Login, permission query and playback start are network calls, so they run on their own
		// thread. UI work goes back through mHandler or runOnUiThread.
		new Thread("PlayBackThread_"+(++mThreadIndex)){
			public void run() {
				AV_OUT_Login outLoginParam = new AV_OUT_Login();
				AV_HANDLE device = loginDevice(localChannelId,outLoginParam);
				if(device == null){
					Message m = mHandler.obtainMessage();
					Bundle b = new Bundle();
					m.what = 105;
					b.putInt("resId", mHelper.getMsg(outLoginParam.emErrorCode));
					m.setData(b);
					mHandler.sendMessage(m);
					mProgressDialog.dismiss();
				}else{
					// On this path the progress dialog stays up until the user confirms the alert.
					if(UIUtility.filtrateDevice(device)){
						showMyDialog(R.string.not_support_device);
						return;
					}
					int channelCount = ((CDevice)device).getDevInfo().channelcount;
					// channelNum counts from 0, so it must be below the device's channel count.
					if(channelNum >= channelCount){
						Message msg = new Message();
						msg.what = 105;
						Bundle b = new Bundle();
						b.putInt("resId",R.string.out_of_channelCount);
						msg.setData(b);
						mHandler.sendMessage(msg);
	
						if(mProgressDialog != null && mProgressDialog.isShowing()){
							mProgressDialog.dismiss();
						}
						return;
					}else{

					AV_IN_QueryUserInfo inParam = new AV_IN_QueryUserInfo();
					inParam.nChanneID = channelNum;
					inParam.authTpe = AuthType.REPLAY;
					AV_OUT_QueryUserInfo outParam = new AV_OUT_QueryUserInfo();
					boolean operate = AVNetSDK.AV_QuerryUserInfo(device,inParam,outParam); 
					if(!operate){
						Message m = mHandler.obtainMessage();
						Bundle b = new Bundle();
						m.what = 106;
						b.putInt("resId", R.string.getAuthTimeOut);
						m.setData(b);
						mHandler.sendMessage(m);
						checkForHasChannel(device);
						mProgressDialog.dismiss();}	
					else if(!outParam.bHasPermission){
								Message m = mHandler.obtainMessage();
								Bundle b = new Bundle();
								m.what = 106;
								b.putInt("resId", R.string.no_operate);
								m.setData(b);
								mHandler.sendMessage(m);
								mProgressDialog.dismiss();
							}else{
					Time startTime = new Time();
					// The tags of sTime and eTime must hold a Long in milliseconds. Any other type
					// makes this cast throw.
					startTime.set((Long) sTime.getTag());
					int sYear = startTime.year ;
					// Time.month counts 0 to 11, so 1 is added to get 1 to 12.
					int sMonth = startTime.month + 1;
					int sDay =  startTime.monthDay;
					int sHour = startTime.hour;
					int sMinute = startTime.minute;
					Time endTime = new Time();
					endTime.set((Long) eTime.getTag());
					int eYear = endTime.year;
					int eMonth = endTime.month + 1;
					int eDay =  endTime.monthDay;
					int eHour = endTime.hour;
					int eMinute = endTime.minute;
					int eSecond = 0;
					// When start and end are the same instant, the end gets second 59, so 10:30 to
					// 10:30 asks for 10:30:00 to 10:30:59 rather than a zero-length range.
					if(Time.compare(startTime, endTime) == 0){
						eSecond = 59;
					}
					AV_IN_PlayBackByTime refInParam = new AV_IN_PlayBackByTime();
					refInParam.nChannelID = channelNum;
					refInParam.nRecordType = 0;
					refInParam.nSubType = 2;
					refInParam.playerEventListener = PlayBackActivity.this;
					refInParam.netWorkListener = PlayBackActivity.this;
					refInParam.stuStartTime = new AV_Time(sYear, sMonth, sDay, sHour, sMinute, 0,0);
					refInParam.stuEndTime = new AV_Time(eYear, eMonth, eDay, eHour, eMinute, eSecond, 0);
					refInParam.playView = mSurfaceWindows[index].SurfaceView;
					refInParam.pUserParam = index;
					// Audio is closed and the old playback in the target window is stopped before
					// a new one starts in the same window.
					if(mSurfaceWindows[index].playback != null){
						AVNetSDK.AV_CloseAudio(mSurfaceWindows[index].playback);
						AVNetSDK.AV_StopPlayBack(mSurfaceWindows[index].playback);
						checkForHasChannel(index,device);
						mSurfaceWindows[index].close();
					}
					AV_HANDLE playback = AVNetSDK.AV_PlayBackByTime(device, refInParam, null);
					if(playback == null){
						Message m = mHandler.obtainMessage();
						Bundle b = new Bundle();
						m.what = 106;
						b.putInt("resId", mHelper.getMsg(AVNetSDK.AV_GetLastError()));
						m.setData(b);
						mHandler.sendMessage(m);
						mProgressDialog.dismiss();
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								close(mCurrentChooseId, 108);
							}
						});
					}else{	
						mSurfaceWindows[index].open(device,playback,channelNum,localChannelId);
						String textName = new StringBuilder(String.valueOf(deviceName)).append("-").append(channelName).toString();
						Message m = mHandler.obtainMessage();
						Bundle b = new Bundle();
						m.what = 107;
						b.putInt("num", index);
						b.putInt("localChannelId", localChannelId);
						b.putString("textName", textName);
						m.setData(b);
						mHandler.sendMessage(m);
						mProgressDialog.dismiss();
						// Sound plays in the chosen window only, so audio is closed in every other
						// window before it opens here.
						if(mSoundOn && mSurfaceWindows[index].playback != null && index == mCurrentChooseId){
							for(int i=0;i<16;i++){
								if(mSurfaceWindows[i].playback != null && i != index){
									AVNetSDK.AV_CloseAudio(mSurfaceWindows[i].playback);
								}
							}
							AVNetSDK.AV_OpenAudio(mSurfaceWindows[index].playback); 
						}
					}}}}				
			};
		}.start();
	}	
	
	
	/**
	 * Returns null when no device row matches the channel. A device already logged in with the
	 * same IP and port is reused. A new login is added to mDeviceList, and its channel names are
	 * fetched on a separate thread.
	 */
	private AV_HANDLE loginDevice(int channelId,AV_OUT_Login outLoginParam) {
		int deviceId = -1;
		AV_HANDLE device = null;
		AV_IN_Login inLoginParm = null;	
		String getDeviceSQL = "SELECT ip,port,username,password,id FROM devices WHERE id = (SELECT did FROM channels WHERE id = ?)";
		Cursor cursor = mDataBase.rawQuery(getDeviceSQL, new String[]{String.valueOf(channelId)});
		if(cursor.moveToNext()){
			inLoginParm = new AV_IN_Login();	
			inLoginParm.strDevIP = cursor.getString(0);
			inLoginParm.nDevPort = cursor.getInt(1);
			inLoginParm.strUsername = cursor.getString(2);
			inLoginParm.strPassword = cursor.getString(3);
			inLoginParm.nSpecCap = 0;
			inLoginParm.connStatusListener = PlayBackActivity.this;	
			deviceId = cursor.getInt(4);
		}
		cursor.close();
		
		if(inLoginParm != null){
		String ip = inLoginParm.strDevIP;
		int port = inLoginParm.nDevPort;

		// reuse an already logged-in device with the same address
		synchronized (mDeviceList) {
			for(CDevice nDevice : mDeviceList){
				if(ip.equals(nDevice.getDevIp()) && port == nDevice.getDevPort()){
					device = nDevice;
					return device;
				}
			}
		}
		device = AVNetSDK.AV_Login(inLoginParm, outLoginParam);
		if(device != null){
			synchronized (mDeviceList) {
				mDeviceList.add((CDevice) device);
			}
			final AV_HANDLE nDevice = device;
			final int ndeviceId = deviceId;
			new Thread("PlayBackThread_"+(++mThreadIndex)){

				@Override
				public void run() {
					AV_IN_Config inParam = new AV_IN_Config();
					AV_OUT_Config outParam = new AV_OUT_Config();
					inParam.type = E_ConfigType.CHANNEL_NAME;
					boolean bGet= AVNetSDK.AV_GetDeviceConfig(nDevice, inParam, outParam);
					if(bGet){
						updateLocalName((String[]) outParam.value, ndeviceId);
					}
				}
				
			}.start();	
		}
		}
		return device;
	
	}
	
	/**
	 * Runs on the UI thread because it changes mAllList, mParentList and the adapter. len is the
	 * number of channel names the device reports.
	 */
	private void updateLocalName(final String[] channelNames,final int deviceId){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(channelNames != null){
					int len = channelNames.length;
					Cursor c;
					// The in-memory list is pruned and renamed only when not in portrait. The
					// database is updated either way.
					if(!mIsPortrait){
						String sql = "SELECT id FROM channels WHERE did = ? AND num >= ?";
						c = mDataBase.rawQuery(sql,
								new String[] { String.valueOf(deviceId),String.valueOf(len)});
						while(c.moveToNext()){
							ListElement deleteEle = null;
							for(ListElement l : mAllList){
								if(l.isMhasParent() && l.getId() == c.getInt(0)){
									deleteEle = l;
									break;
								}
							}
							if(deleteEle != null){
								mAllList.remove(deleteEle);
								mParentList.remove(deleteEle);
							}
						}
						c.close();
						
						String updateSql = "SELECT id,num FROM channels WHERE did = ? and num < ?";
						Cursor cursor = mDataBase.rawQuery(updateSql, new String[]{String.valueOf(deviceId),String.valueOf(len)});
						while(cursor.moveToNext()){
							for(ListElement l : mAllList){
								if(l.isMhasParent() && l.getId() == cursor.getInt(0)){
									l.setName(channelNames[cursor.getInt(1)]);
									break;
								}
							}
						}
						cursor.close();
					}
					// Rows with num >= len are deleted before counting, so preCount never exceeds
					// len and the updates below cover existing numbers only.
					mDataBase.delete("channels", "did=? and num >=?", 
							new String[]{ String.valueOf(deviceId), String.valueOf(len)});
					String insertChannelSql = "INSERT INTO channels(did,num,name) VALUES(?,?,?)";
					String sql = "UPDATE channels SET name =?  WHERE did = ? AND num = ?" ;
					String maxSql = "SELECT count(*) FROM channels WHERE did = "+deviceId;
					c = mDataBase.rawQuery(maxSql,null);

					int preCount = 0;
					while(c.moveToNext()){
						preCount = c.getInt(0);
					}
					c.close();
					// Existing rows are assumed to be numbered 0 to preCount-1. With preCount 4
					// and len 8, numbers 0 to 3 are renamed and 4 to 7 inserted.
					for(int i=0;i<len;i++){
						if(i<preCount){
							mDataBase.execSQL(sql, new Object[]{channelNames[i],deviceId,i});
						}else{
							mDataBase.execSQL(insertChannelSql, new Object[]{deviceId,i,channelNames[i]});
						}
					}
					String sqlUpdate = "UPDATE devices SET channelcount = "+len+" WHERE id= "+deviceId;
					mDataBase.execSQL(sqlUpdate);
					if(mAdapter != null){
						mAdapter.notifyDataSetChanged();
					}
				}
			}
		});
	}
	
	/**
	 * Joins back-to-back records into one and returns new objects. An empty input gives an empty
	 * list.
	 */
	private List<RecordInfo> mergeRecordInfo(List<RecordInfo> lstRecordInfo) {
		List<RecordInfo> nlstRecordInfo = new ArrayList<RecordInfo>();
		for (RecordInfo info : lstRecordInfo) {
			
			if (nlstRecordInfo.size() == 0) {
				// Each record is copied before merging, so extending m_endTime never changes the
				// caller's list.
				nlstRecordInfo.add(new RecordInfo(info));
			} else {
				RecordInfo lastRI = nlstRecordInfo.get(nlstRecordInfo.size() - 1);
				// Two records merge only when the previous end equals the next start exactly. Any
				// gap keeps them apart.
				if (0 == ProtocolDefine.timeCmp(lastRI.m_endTime, info.m_startTime)) {
					lastRI.m_endTime = info.m_endTime;
				} else {
					nlstRecordInfo.add(new RecordInfo(info));
				}
			}
		}
		return nlstRecordInfo;
	}
	
	private void channgeRecordInfo(int index,AV_Time startTime,AV_Time endTime,List<RecordInfo> inLstRecordInfo,boolean update){
		List<RecordInfo> lstRecordInfo = mergeRecordInfo(inLstRecordInfo);
		for(int i=0;i<16;i++){
			if(i == index){
			mPlayTimes[i].startTime = startTime;
			mPlayTimes[i].endTime = endTime;
			mPlayTimes[i].allRecordList = lstRecordInfo;
			mPlayTimes[i].currentPlayTime = startTime;
			mPlayTimes[i].seekStartTime = startTime;
			// the seek range ends at the next mPlayTime boundary or at the end of the last record, whichever comes first
			long nFirstFileStartTime = ProtocolDefine.getSeconds(startTime);
			// The seek range ends at the next multiple of mPlayTime seconds after the start. With
			// mPlayTime 3600 and a start of 7380 s, 7380 % 3600 = 180, so the end is 7380 + 3420 =
			// 10800. A start already on a boundary, such as 7200, moves a full period ahead to
			// 10800, so the range is never empty.
			long nNextHour = nFirstFileStartTime + (mPlayTime - nFirstFileStartTime % mPlayTime);
			// Needs at least one record. get(size() - 1) throws on an empty list.
			RecordInfo lastRecordFile = lstRecordInfo.get(lstRecordInfo.size() - 1);
			long nLastFileEndTime = ProtocolDefine.getSeconds(lastRecordFile.m_endTime);
			mPlayTimes[i].seekEndTime = ProtocolDefine.getAV_Time(Math
					.min(nNextHour, nLastFileEndTime));
			List<RecordInfo> nSeekRecordList = new ArrayList<RecordInfo>();
			// Records ending at or before seekEndTime are kept as the same objects. A record that
			// straddles seekEndTime is clipped to end there. Records starting at or after
			// seekEndTime are dropped.
			for (RecordInfo info : lstRecordInfo) {
				if (0 >= ProtocolDefine.timeCmp(info.m_endTime,
						mPlayTimes[i].seekEndTime)) {
					nSeekRecordList.add(info);
				} else if (0 > ProtocolDefine.timeCmp(info.m_startTime,
						mPlayTimes[i].seekEndTime)
						&& 0 < ProtocolDefine.timeCmp(info.m_endTime,
								mPlayTimes[index].seekEndTime)) {
					nSeekRecordList.add(new RecordInfo(info.m_startTime,
							mPlayTimes[i].seekEndTime));
				}
			}
			mPlayTimes[i].seekRecordList = nSeekRecordList;
			// Only the currently chosen window refreshes the seek bar, and only when update is
			// set.
			if(i == mCurrentChooseId && update){
				updateSeek(mPlayTimes[i].seekStartTime, mPlayTimes[i].currentPlayTime, mPlayTimes[i].seekEndTime, mPlayTimes[i].seekRecordList);
			}
			}
		}
	}
}
