package com.mm.android.direct.hdxpadLite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_PlayBackByTime;
import com.mm.android.avnetsdk.param.AV_IN_QueryUserInfo;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.AV_OUT_QueryUserInfo;
import com.mm.android.avnetsdk.param.AV_Time;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.param.IAV_NetWorkListener;
import com.mm.android.avnetsdk.param.IAV_PlayerEventListener;
import com.mm.android.avnetsdk.param.RecordInfo;
import com.mm.android.avnetsdk.protocolstack.AuthType;
import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;
import com.mm.android.avplaysdk.IViewListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Playback screen with up to 16 video windows. It takes SDK network, player and connection
 * callbacks itself.
 */
public class PlayBackActivity extends Activity implements IViewListener,
		IAV_NetWorkListener, IAV_PlayerEventListener, ConnectStatusListener {
	/**
	 * Time state for one window; clear() resets every field to null.
	 */
	private class PlayTime {
		public List<RecordInfo> allRecordList;
		public AV_Time currentPlayTime;
		public AV_Time endTime;
		public AV_Time seekEndTime;
		public List<RecordInfo> seekRecordList;
		public AV_Time seekStartTime;

		public AV_Time startTime;

		public void clear() {
			currentPlayTime = null;
			startTime = null;
			endTime = null;
			seekStartTime = null;
			seekEndTime = null;
			seekRecordList = null;
			allRecordList = null;
		}
	}

	private enum WindowMode {
		Four,
		Six,
		Nine,
		SixTeen
	}

	private Activity mActivity;

	private Animation mAnimation;
	private SQLiteDatabase mDataBase;
	private RelativeLayout mDeviceWidthPanel;
	private MsgHelper mHelper;
	private MusicTool mMusicCapture;
	private RelativeLayout mRootView;

	private int[] nowIds;
	private String[] nowNames;
	
	private int mScreenHeight;
	private int mScreenWidth;
	private RelativeLayout mSeekBarPanel;
	private int mStatusBarHeight;
	private AbsoluteLayout mSurfaceParentLayout;

	/**
	 * Sized 16 for the largest layout; index i means the same window in mSurfaceWindows,
	 * mPlayStates and mPlayTimes.
	 */
	private SurfaceWindow[] mSurfaceWindows = new SurfaceWindow[16];
	private ProgressDialog mProgressDialog = null;

	private int mCurrentChooseId = 0;
	private int mThreadIndex = 0;

	private int mCaptureMode = 0;
	private boolean mIsPortrait = true;
	private boolean mIsPicChannel = false;

	private boolean[] mPlayStates = new boolean[16];
	
	private boolean mSoundOn = false;
	private WindowMode mWindowMode = WindowMode.Four;

	private PlayTime[] mPlayTimes = new PlayTime[16];

	
	/**
	 * Logs in to the device named in a push message and plays back the recording around the alarm
	 * time in the chosen window.
	 */
	private void openPushChannel(String msg) {
		mProgressDialog = ProgressDialog.show(this,
				getString(R.string.wait), getString(R.string.connect));
		mProgressDialog.setCancelable(false);
		// Database queries, login and the SDK calls block, so they run off the UI thread; the
		// counter only gives each thread a distinct name.
		new Thread("PlayBackThread_" + (++mThreadIndex)) {

			@Override
			public void run() {
				// Push message fields are separated by "::"
				String[] pushMsg = msg.split("::");
				int localChannelId = 0;
				String deviceName = null, channelName = null;
				// The message needs at least five "::" fields: field 1 is the device row id, field
				// 2 the device channel number and field 4 a "yyyy-MM-dd HH:mm:ss" time.
				String strDevID = pushMsg[1], strChnNum = pushMsg[2], strDateTime = pushMsg[4];
				SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date date = null;
				try {
					date = f.parse(strDateTime);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				Calendar c = Calendar.getInstance();
				c.setTime(date);
				// Calendar.MONTH counts from 0, so +1 gives the 1 to 12 month that AV_Time takes.
				int year = c.get(Calendar.YEAR), month = c.get(Calendar.MONTH)+1, day = c.get(Calendar.DAY_OF_MONTH);
				int hour = c.get(Calendar.HOUR_OF_DAY),min = c.get(Calendar.MINUTE),second = c.get(Calendar.SECOND); 
				String sql = "SELECT ip, port, username, password, devicename FROM devices WHERE id = ?";
				Cursor cursor = mDataBase.rawQuery(sql, new String[] { strDevID });
				// If several rows match, the last one wins; with no channel row, localChannelId
				// stays 0.
				while (cursor.moveToNext()) {
					deviceName = cursor.getString(4);
					String cSql = "SELECT id,name FROM channels WHERE did = ? AND num = ?";
					Cursor c_cursor = mDataBase.rawQuery(cSql, new String[] { strDevID, strChnNum });
					while(c_cursor.moveToNext()){
						localChannelId = c_cursor.getInt(0);
						channelName = c_cursor.getString(1);
					}
					c_cursor.close();
				}
				cursor.close();
				// Windows with no playback get -1, so only a window already showing this channel
				// matches. Then the user is told and no login is made. mSurfaceWindows must
				// already be filled by InitSurfaceView.
				for (int i = 0; i < 16; i++) {
					int openId = -1;
					if (mSurfaceWindows[i].playback != null) {
						openId = mSurfaceWindows[i].localChannelId;
					}
					if (openId == localChannelId) {
						Message m = mHandler.obtainMessage();
						Bundle b = new Bundle();
						m.what = 105;
						b.putInt("resId", R.string.channel_is_open);
						m.setData(b);
						mHandler.sendMessage(m);
						mProgressDialog.dismiss();
						return;
					}
				}
				
				int channelNum = Integer.parseInt(strChnNum);
				AV_OUT_Login outLoginParam = new AV_OUT_Login();
				final AV_HANDLE device = loginDevice(localChannelId,outLoginParam);

				if (device == null) {
					Message m = mHandler.obtainMessage();
					Bundle b = new Bundle();
					m.what = 105;
					b.putInt("resId", mHelper.getMsg(outLoginParam.emErrorCode));
					m.setData(b);
					mHandler.sendMessage(m);
					mProgressDialog.dismiss();
				} else {
					if (UIUtility.filtrateDevice(device)) {
						showMyDialog(R.string.not_support_device);
						return;
					}
					int chnn = ((CDevice) device).getDevInfo().channelcount;
					// Device channels count from 0, so valid numbers are 0 to channelcount - 1;
					// with 4 channels, 4 is rejected.
					if (channelNum >= chnn) {
						Message msg1 = new Message();
						msg1.what = 105;
						Bundle b = new Bundle();
						b.putInt("resId", R.string.out_of_channelCount);
						msg1.setData(b);
						
						mHandler.sendMessage(msg1);

						if (mProgressDialog != null
								&& mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						return;
					}
					AV_IN_QueryUserInfo inParam = new AV_IN_QueryUserInfo();
					inParam.nChanneID = channelNum;
					inParam.authTpe = AuthType.REPLAY;
					AV_OUT_QueryUserInfo outParam = new AV_OUT_QueryUserInfo();
					if (!AVNetSDK.AV_QuerryUserInfo(device, inParam, outParam)) {
						Message m = mHandler.obtainMessage();
						Bundle b = new Bundle();
						m.what = 106;
						b.putInt("resId", R.string.getAuthTimeOut);
						m.setData(b);
						mHandler.sendMessage(m);
						checkForHasChannel(device);
						mProgressDialog.dismiss();
						return;
					}
					if (!outParam.bHasPermission) {
						Message m = mHandler.obtainMessage();
						Bundle b = new Bundle();
						m.what = 106;
						b.putInt("resId", R.string.no_operate);
						m.setData(b);
						mHandler.sendMessage(m);
						mProgressDialog.dismiss();
						return;
					}
					AV_IN_PlayBackByTime refInParam = new AV_IN_PlayBackByTime();
					refInParam.nChannelID = channelNum;
					refInParam.nRecordType = 0;
					refInParam.nSubType = 2;
					refInParam.playerEventListener = PlayBackActivity.this;
					refInParam.netWorkListener = PlayBackActivity.this;
					try {
						// Play back from one minute before to one minute after the alarm time
						long nAlarmSec = ProtocolDefine.getSeconds(new AV_Time(year, month, day, hour, min, second, 0));
						long nPBStartSec = nAlarmSec - 60;
						long nPBEndSec = nAlarmSec + 60;
						refInParam.stuStartTime = ProtocolDefine.getAV_Time(nPBStartSec);
						refInParam.stuEndTime = ProtocolDefine.getAV_Time(nPBEndSec);
					} catch (Exception e) {
						e.printStackTrace();
					}
					refInParam.playView = mSurfaceWindows[mCurrentChooseId].SurfaceView;
					// The window index travels with the playback so listener callbacks can tell
					// which window they belong to.
					refInParam.pUserParam = mCurrentChooseId;
					// The chosen window holds one stream at a time, so its old playback is
					// stopped, audio first, before the new one is started.
					if (mSurfaceWindows[mCurrentChooseId].playback != null) {
						AVNetSDK.AV_CloseAudio(mSurfaceWindows[mCurrentChooseId].playback);
						AVNetSDK.AV_StopPlayBack(mSurfaceWindows[mCurrentChooseId].playback);
						checkForHasChannel(mCurrentChooseId, device);	
						mSurfaceWindows[mCurrentChooseId].close();							
					}  
					AV_HANDLE playback = AVNetSDK.AV_PlayBackByTime(device,refInParam, null);
					if (playback == null) {
						Message m = mHandler.obtainMessage();
						Bundle b = new Bundle();
						m.what = 106;
						b.putInt("resId",
								mHelper.getMsg(AVNetSDK.AV_GetLastError()));
						m.setData(b);
						mHandler.sendMessage(m);
						mProgressDialog.dismiss();
						// close() is posted so it runs on mHandler's thread, not on this worker
						// thread.
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								close(mCurrentChooseId, 108);
							}

						});
					} else {
						mSurfaceWindows[mCurrentChooseId].open(device, playback,
								channelNum, localChannelId);
						// String.valueOf and append turn a null name into the text "null", so a
						// missing device or channel row shows as "null-null".
						String textName = new StringBuilder(String.valueOf(deviceName))
								.append("-").append(channelName).toString();
						Message m = mHandler.obtainMessage();
						Bundle b = new Bundle();
						m.what = 107;
						b.putInt("num", mCurrentChooseId);
						b.putInt("localChannelId", localChannelId);
						b.putString("textName", textName);
						m.setData(b);
						mHandler.sendMessage(m);
						mProgressDialog.dismiss();
						// Audio plays from one window only: every other window's audio is closed
						// before the chosen one is opened.
						if (mSoundOn && mSurfaceWindows[mCurrentChooseId].playback != null) {
							for (int i = 0; i < 16; i++) {
								if (mSurfaceWindows[i].playback != null
										&& i != mCurrentChooseId) {
									AVNetSDK.AV_CloseAudio(mSurfaceWindows[i].playback);
								}
							}
							AVNetSDK.AV_OpenAudio(mSurfaceWindows[mCurrentChooseId].playback);
						}
					}
				}
			}
		}.start();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.d("aa", "new Intent Action");
		super.onNewIntent(intent);
	}

	private void InitData() {
		mActivity = this;
		Intent intent = getIntent();
		nowIds = intent.getIntArrayExtra("nowIds");
		nowNames = intent.getStringArrayExtra("nowNames");
		
		mHelper = MsgHelper.instance();
		Display display = getWindowManager().getDefaultDisplay();
		mScreenWidth = display.getWidth();
		mScreenHeight = display.getHeight();
		// A square screen counts as portrait.
		mIsPortrait = mScreenWidth <= mScreenHeight;
		// 48 is used when no height has been stored.
		mStatusBarHeight = getSharedPreferences("statusBarHeight", 0).getInt(
				"height", 48);
		mDataBase = openOrCreateDatabase("devicechannel.db", 0, null);
		SharedPreferences settings = getSharedPreferences("dss_config", 0);
		mIsPicChannel = settings.getBoolean("pic_channel", false);
		mCaptureMode = settings.getInt("captureMode", 0);
		mMusicCapture = new MusicTool(this);
		mMusicCapture.SetRes(0, R.raw.capture);
		mAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.slide_top_to_bottom);
		mAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				// In portrait the seek bar stays visible after the slide animation.
				if (!mIsPortrait) {
					mSeekBarPanel.setVisibility(View.GONE);
					stopHide();
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {

			}

		});
		Arrays.fill(mPlayStates, false);
		for (int i = 0; i < 16; i++) {
			PlayTime playTime = new PlayTime();
			mPlayTimes[i] = playTime;
		}
	}

	private void InitUIView() {
		mRootView = (RelativeLayout) findViewById(R.id.playback_parent_layout);
		mDeviceWidthPanel = (RelativeLayout) findViewById(R.id.device_width_panel);
		InitSurfaceView();
		InitSeekBar();
		InitMenu();
	}

	@SuppressWarnings("deprecation")
	private void InitSurfaceView() {
		mSurfaceParentLayout = (AbsoluteLayout) findViewById(R.id.parent_layout);
		int translationX = 0;
		int parentWidth = 0;
		int parentHeight = 0;
		// Portrait uses a square of side screen width. In landscape, a 1280x800 screen with a 48
		// status bar gives 898x752, moved 300 to the right.
		if (mIsPortrait) {
			parentWidth = mScreenWidth;
			parentHeight = mScreenWidth;
		} else {
			parentHeight = mScreenHeight - mStatusBarHeight;
			parentWidth = mScreenWidth - 382;
			translationX = 300;
		}
		mSurfaceParentLayout.setLayoutParams(new RelativeLayout.LayoutParams(
				parentWidth, parentHeight));
		mSurfaceParentLayout.setTranslationX(translationX);
		for (int i = 0; i < 16; i++) {
			RelativeLayout windowLayout = (RelativeLayout) findViewById(mSurfaceWidowRes[i]);
			SurfaceWindow surfaceWindow = new SurfaceWindow();
			mSurfaceWindows[i] = surfaceWindow;
			mSurfaceWindows[i].Init(windowLayout);
			// Window 0 starts chosen, matching the initial mCurrentChooseId of 0.
			if (i == 0) {
				mSurfaceWindows[i].choose();
			}
		}
		// The layout starts with four windows, and mWindowMode is kept in step.
		normalMode(4, true);
		mWindowMode = WindowMode.Four;
	}
}
