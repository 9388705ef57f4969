package com.mm.android.direct.hdxpadLite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_Time;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.param.IAV_NetWorkListener;
import com.mm.android.avnetsdk.param.IAV_PlayerEventListener;
import com.mm.android.avnetsdk.param.RecordInfo;
import com.mm.android.avplaysdk.IViewListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Playback screen with up to WINDOWCOUNT (16) video windows. It also receives the SDK's view,
 * network, player and connection callbacks.
 */
public class PlayBackActivity extends Activity implements IViewListener, IAV_NetWorkListener, IAV_PlayerEventListener, ConnectStatusListener {
	private static final int HIDECONTROLBAR = 109;
	private static final int PLAYBACKSUCCESS = 107;
	private static final int PLAYBACKFAILED = 106;
	private static final int LOGINDEVICEFAILED = 105;
	private static final int RESOLUTIONCLOSE = 116;
	private static final int LOWMEMORYCLOSE = 114;
	private static final int NOTSUPPORTCLOSE = 113;
	private static final int DISCONNECTCLOSE = 112;
	private static final int NORMALCLOSE = 108;
	private static final int SURFACEGESTURE = 102;
	private static final int BASECOUNT = 100;
	private static final int SIMPLEID = -4;
	private static final int WIDTHEXT = 382;
	private static final int WIDTHCLOUDEXT = 300;
	private static final int mSurfaceUnChooseRes = R.drawable.dh_select_channel_n;
	private static final int mSurfaceChooseRes = R.drawable.dh_select_channel_h;
	private static final int mSurfaceBackUnChooseColor = Color.GRAY;
	private static final int mSurfaceBackChooseColor = Color.GREEN;
	private static final String PICTUREPATH = "/sdcard/snapshot/";
	private static final String PREFERENCE = "pushMessage";
	private static final int STREAM_TYPE = 2;
	private static final int TYPE = 1;
	private static final int WINDOWCOUNT = 16;
	private static final int TEXTHEIGHT = 20;
	private static final int CHECKPASSWORD = 117;
	private static final String THREADNAME = "PlayBackThread_";
	private static final int IMAGEQUALITY = 100;
	private static final String DATABASENAME = "devicechannel.db";
	/**
	 * One layout id per window; position i matches mSurfaceWindows[i], mPlayStates[i] and
	 * mPlayTimes[i].
	 */
	private static final int[] mSurfaceWidowRes = {
		R.id.playback1_layout, R.id.playback2_layout,
		R.id.playback3_layout, R.id.playback4_layout,
		R.id.playback5_layout, R.id.playback6_layout,
		R.id.playback7_layout, R.id.playback8_layout,
		R.id.playback9_layout, R.id.playback10_layout,
		R.id.playback11_layout, R.id.playback12_layout,
		R.id.playback13_layout, R.id.playback14_layout,
		R.id.playback15_layout, R.id.playback16_layout
	};
	private Activity mActivity;

	private RelativeLayout mRootView;
	private AbsoluteLayout mSurfaceParentLayout;
	private SurfaceWindow[] mSurfaceWindows = new SurfaceWindow[WINDOWCOUNT];

	private RelativeLayout mSeekBarPanel;
	private DVRSeekBar mSeekBar;

	private Button sTime;
	private Button eTime;
	private TreeViewAdapter mAdapter;
	private ListElement mCurrentElement;
	private View mCurrentMoveView;
	private SQLiteDatabase mDataBase;
	private ListView mDeviceListView;
	private RelativeLayout mDeviceWidthPanel;
	private MsgHelper mHelper;
	private LinearLayout mMenuHeightLayout;
	private LinearLayout mMenuHeightParent;
	private LinearLayout mMenuWidthLayout;
	private LinearLayout mMenuWidthParent;
	private ImageView mPlayModeView;
	private PopupWindow mPlayTimeWindow;
	private ImageView mPlayView;
	private PopupWindow mPopupWindow;
	private myAdapter mPushAdapter;
	private List<Map<String, String>> mPushDeviceList;
	private int mScreenHeight;
	private int mScreenWidth;
	private ImageView mSoundHeight;
	private ImageView mSoundWidth;
	private LinearLayout mSwitchHeightPanel;
	private LinearLayout mSwitchWidthPanel;

	private ProgressDialog mProgressDialog = null;
	private PictureChannel mPictureChannel = null;
	private Timer mCaptureTimer;
	private TimerTask mCaptureTimerTask;
	private MusicTool mMusicCapture;
	private TextView mStartTimeView;
	private TextView mCurrentTimeView;
	private TextView mCurrentPopTimeView;
	private TextView mEndTimeView;
	private LinearLayout mPictureView;
	private HideControlBarThread mHideThread;
	private Animation mAnimation;
	private int mCurrentChooseId = 0;
	private int mThreadIndex = 0;
	private int mStatusBarHeight = 0;
	private int mShowSecond = 0;
	/**
	 * Playback span in seconds: 60 * 60 = 3600, i.e. 60 minutes, matching the default
	 * TimeMode.Sixty.
	 */
	private int mPlayTime = 60 * 60;
	private int mCaptureMode = 0;
	private String mPictureChannelPath = null;
	private boolean mIsPortrait = true;
	private boolean mIsFullScreen = false;
	private boolean mCanMove = true;
	private boolean mSoundOn = false;
	private boolean mbTrackSeekbar = false;
	private boolean mbHideBar = false;
	private boolean mLongTouch = false;
	private boolean mIsPicChannel = false;
	/**
	 * Set to true for a window when PLAYBACKSUCCESS arrives for it.
	 */
	private boolean[] mPlayStates = new boolean[WINDOWCOUNT];
	private WindowMode mWindowMode = WindowMode.Four;
	private TimeMode mTimeMode = TimeMode.Sixty;

	private ArrayList<CDevice> mDeviceList = new ArrayList<CDevice>();

	private enum WindowMode{
		Four, Six, Nine, SixTeen
	}
	private enum TimeMode {
		Five, Thirty, Sixty
	}
	class WindowParam {
		int width;
		int height;
		Point start;
		Point center;
		Point end;

		public WindowParam(int width, int height, Point start, Point center, Point end) {
			this.width = width;
			this.height = height;
			this.start = start;
			this.center = center;
			this.end = end;
		}
	}

	// Counts seconds while the control bar is shown and asks to hide it after five seconds
	private class HideControlBarThread extends Thread {
		public void run() {
			// mShowSecond is tested with == 5 rather than >= 5, so HIDECONTROLBAR is sent once per
			// run of the counter. Another message needs mShowSecond to be reset below 5 while
			// mbHideBar stays true.
			while (mbHideBar) {
				mShowSecond++;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (mShowSecond == 5) {
					mHandler.sendEmptyMessage(HIDECONTROLBAR);
				}
			}
		}
	}

	private class PlayTime {
		public AV_Time currentPlayTime;
		public AV_Time startTime;
		public AV_Time endTime;
		public AV_Time seekStartTime;
		public AV_Time seekEndTime;
		public List<RecordInfo> seekRecordList;
		public List<RecordInfo> allRecordList;

		/**
		 * Drops every time and record reference, so the next playback in this window starts with
		 * no earlier range or record list.
		 */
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

	private int[] nowIds;
	private String[] nowNames;
	private PlayTime[] mPlayTimes = new PlayTime[WINDOWCOUNT];

	/**
	 * A Handler built with no Looper binds to the creating thread's Looper, here the main thread.
	 * The UI changes below therefore run on the UI thread even when the message is sent from
	 * HideControlBarThread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			int num;
			final Bundle data = msg.getData();
			switch (msg.what) {
			case PLAYBACKFAILED:
				final int res = data.getInt("resId");
				showToastCenter(res);
				break;
			case LOGINDEVICEFAILED:
				final int res1 = data.getInt("resId");
				showToastCenter(res1);
				break;
			case PLAYBACKSUCCESS:
				int localChannelId = data.getInt("localChannelId");
				num = data.getInt("num");
				String textName = data.getString("textName");
				// num indexes mSurfaceWindows and mPlayStates, so the sender must keep it in
				// 0..15.
				mSurfaceWindows[num].SurfaceIcon.setVisibility(View.GONE);
				mSurfaceWindows[num].SurfaceText.setVisibility(View.VISIBLE);
				mSurfaceWindows[num].SurfaceText.setText(textName);
				mSurfaceWindows[num].SurfaceText.setTag("on");
				mSurfaceWindows[num].SurfaceText.setHint(String.valueOf(localChannelId));
				mPlayStates[num] = true;
				// Only the currently chosen window renders; other windows play without drawing.
				if (num == mCurrentChooseId) {
					mSurfaceWindows[num].SurfaceView.enableRender(true);
				}
				mPlayView.setImageResource(R.drawable.playback_pause);
				resertSurfaceViewSize(mSurfaceWindows[num], num);
				break;
			case HIDECONTROLBAR:
				// The control bar hides only in landscape; in portrait the message is dropped.
				if (!mIsPortrait) {
					mSeekBarPanel.startAnimation(mAnimation);
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
	WindowParam nTempParam = null;
	private boolean mEditMode = false;
	private ArrayList<ListElement> mParentList = new ArrayList<ListElement>();
	private ArrayList<ListElement> mAllList = new ArrayList<ListElement>();

	private void showToastCenter(int resId) {
		Toast toast = Toast.makeText(this, resId, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	private void showToastCenter(String text) {
		Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		UIUtility.checkInit(this);
		super.onCreate(savedInstanceState);
		// These locals shadow the sTime and eTime button fields and only time onCreate for the
		// log.
		long sTime = System.currentTimeMillis();
		// Android requires requestWindowFeature before setContentView; called after it, it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.playback);

		InitData();
		InitUIView();
		long eTime = System.currentTimeMillis();
		Log.d("test", "create playback time: " + (eTime - sTime));
		// In landscape the device list is filled 500 ms later on the main handler. isFinishing()
		// skips the work if the activity is already closing by then.
		if (!mIsPortrait) {
			mHandler.postDelayed(new Runnable() {
				public void run() {
					if (!isFinishing()) {
						InitDeviceData(findViewById(R.id.device_width_layout));
					}
				}
			}, 500);
		}
		// Only an intent whose boolean extra "type" is true is treated as a push; otherwise "msg"
		// is ignored.
		boolean bPush = getIntent().getBooleanExtra("type", false);
		String msg = getIntent().getStringExtra("msg");
		if (bPush) {
			checkOrPlay(msg);
		}
	}

	/**
	 * A null msg does nothing. With "isOpen" == 1 and no login yet, DialogActivity asks for the
	 * password first, and the result arrives under CHECKPASSWORD. In every other case the push
	 * channel opens at once.
	 */
	private void checkOrPlay(String msg) {
		if(msg != null) {
			SharedPreferences passwordSet = getSharedPreferences("dss_password", Context.MODE_PRIVATE);
			final String password = passwordSet.getString("password", null);
			int isOpen = passwordSet.getInt("isOpen", 0);
			boolean isLogin = passwordSet.getBoolean("IsLogin", false);
			Log.d("C2DM", "isOpen: " + String.valueOf(isOpen) + " isLogin: " + isLogin);
			if (isOpen == 1 && !isLogin) {
				Intent i = new Intent();
				i.putExtra("type", TYPE);
				i.putExtra("password", password);
				i.setClass(getApplicationContext(), DialogActivity.class);
				startActivityForResult(i, CHECKPASSWORD);
			} else {
				openPush(msg);
			}
		}
	}

	/**
	 * Switches to full screen on the chosen window. Every other shown window stops rendering if it
	 * has a playback and is removed. Only then is the chosen window resized and the push channel
	 * opened in it.
	 */
	private void openPush(String msg) {
		if(msg != null ) {
			mIsFullScreen = true;
			int showCount = getShowWindowCount();
			for (int i = 0; i < showCount; i++) {
				if (i != mCurrentChooseId) {
					if (mSurfaceWindows[i].playback != null) {
						mSurfaceWindows[i].SurfaceView.enableRender(false);
					}
					mSurfaceWindows[i].remove();
				}
			}
			resertSurfaceViewSize(mSurfaceWindows[mCurrentChooseId], mCurrentChooseId);
			openPushChannel(msg);
		}
	}
}
