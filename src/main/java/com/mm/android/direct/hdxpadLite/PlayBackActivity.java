/*
 * Plays recorded video from networked recorders in a grid of up to sixteen GL surface windows,
 * with a seek bar and time controls for the chosen window. Channels come from a local SQLite
 * device and channel database and are opened by tapping or dragging a row of a tree list, from a
 * picture grid, or from a stored push alarm. Each open runs on a worker thread that logs in
 * (reusing a logged-in device with the same IP and port), checks replay permission and starts
 * playback by time, then reports to the UI thread through mHandler. SDK callbacks (record info,
 * play position, finish, disconnect, resolution, unsupported encoding) arrive off the UI thread
 * and update the per-window PlayTime pages and the shared seek bar. mSurfaceWindows, mPlayTimes
 * and mPlayStates are parallel arrays indexed by window slot, mCurrentChooseId selects the slot
 * the controls act on, and exit() must run before leaving so playback stops, devices log out and
 * the GL views are released.
 */
package com.mm.android.direct.hdxpadLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Config;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_IN_Pause;
import com.mm.android.avnetsdk.param.AV_IN_PlayBackByTime;
import com.mm.android.avnetsdk.param.AV_IN_QueryUserInfo;
import com.mm.android.avnetsdk.param.AV_IN_Seek;
import com.mm.android.avnetsdk.param.AV_OUT_Config;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.AV_OUT_QueryUserInfo;
import com.mm.android.avnetsdk.param.AV_PlayPosInfo;
import com.mm.android.avnetsdk.param.AV_Time;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.param.E_ConfigType;
import com.mm.android.avnetsdk.param.IAV_NetWorkListener;
import com.mm.android.avnetsdk.param.IAV_PlayerEventListener;
import com.mm.android.avnetsdk.param.RecordInfo;
import com.mm.android.avnetsdk.protocolstack.AuthType;
import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;
import com.mm.android.avplaysdk.AVPlaySDK;
import com.mm.android.avplaysdk.IViewListener;
import com.mm.android.avplaysdk.render.BasicGLSurfaceView;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Timer;
import java.util.TimerTask;

public class PlayBackActivity extends Activity implements IViewListener, IAV_NetWorkListener, IAV_PlayerEventListener, ConnectStatusListener {
	/**
	 * Codes used as mHandler message kinds and as close reasons. mHandler handles only
	 * PLAYBACKFAILED, LOGINDEVICEFAILED, PLAYBACKSUCCESS and HIDECONTROLBAR; the *CLOSE values are
	 * only passed to close(), where they choose which suffix, if any, is appended to the window
	 * label.
	 */
	private static final int HIDECONTROLBAR = 109;
	private static final int PLAYBACKSUCCESS = 107;
	private static final int PLAYBACKFAILED = 106;
	private static final int LOGINDEVICEFAILED = 105;
	private static final int RESOLUTIONCLOSE = 116;
	private static final int LOWMEMORYCLOSE = 114;
	private static final int NOTSUPPORTCLOSE = 113;
	private static final int DISCONNECTCLOSE = 112;
	private static final int NORMALCLOSE = 108;
	/**
	 * Gesture type given to mGestureListener; mGestureDetectorClass handles window dragging only
	 * when its listener carries this type, which every SurfaceWindow.Init passes.
	 */
	private static final int SURFACEGESTURE = 102;
	private static final int BASECOUNT = 100;
	private static final int SIMPLEID = -4;
	/**
	 * Width in pixels taken off the screen in landscape for the side panels: the video area is
	 * mScreenWidth - 382 wide and is shifted right by WIDTHCLOUDEXT. On a 1280-pixel-wide screen
	 * this leaves 898 pixels starting at x = 300.
	 */
	private static final int WIDTHEXT = 382;
	/**
	 * Landscape x offset of the video area; the drop and drag code subtracts it from raw touch x
	 * so the point can be compared with window rectangles, which are in parent-layout coordinates.
	 */
	private static final int WIDTHCLOUDEXT = 300;
	private static final int mSurfaceUnChooseRes = R.drawable.dh_select_channel_n;
	private static final int mSurfaceChooseRes = R.drawable.dh_select_channel_h;
	private static final int mSurfaceBackUnChooseColor = Color.GRAY;
	private static final int mSurfaceBackChooseColor = Color.GREEN;
	private static final String PICTUREPATH = "/sdcard/snapshot/";
	private static final String PREFERENCE = "pushMessage";
	private static final int STREAM_TYPE = 2;
	/**
	 * Value put in the "type" extra when DialogActivity is started to check the app password.
	 */
	private static final int TYPE = 1;
	/**
	 * Number of window slots; every per-window array is this long, and the largest layout mode
	 * shows all of them.
	 */
	private static final int WINDOWCOUNT = 16;
	/**
	 * Height kept under a video for the channel label. normalMode writes the literal 21, which
	 * equals TEXTHEIGHT + 1 for the one-pixel border.
	 */
	private static final int TEXTHEIGHT = 20;
	/**
	 * Request code used for the password dialog; onActivityResult opens the pushed message only
	 * when this code comes back with RESULT_OK.
	 */
	private static final int CHECKPASSWORD = 117;
	private static final String THREADNAME = "PlayBackThread_";
	private static final int IMAGEQUALITY = 100;
	private static final String DATABASENAME = "devicechannel.db";
	/**
	 * Layout ids in slot order; InitSurfaceView binds the layout at index i to mSurfaceWindows[i],
	 * so this order fixes which view each slot number means.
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
	/**
	 * Slots are created in InitSurfaceView and set to null by exit(); callbacks that may run after
	 * exit() therefore null-check an entry before using it.
	 */
	private SurfaceWindow[] mSurfaceWindows = new SurfaceWindow[WINDOWCOUNT];

	private RelativeLayout mSeekBarPanel;
	/**
	 * One seek bar shared by all windows; its progress is seconds from the chosen window's
	 * seekStartTime and its maximum is the length of that window's page.
	 */
	private DVRSeekBar mSeekBar;

	/**
	 * Range buttons whose tags hold epoch milliseconds as Long. openChanneById and setDate read
	 * the tags, so InitDeviceList must have bound and tagged these buttons before any channel is
	 * opened.
	 */
	private Button sTime;
	private Button eTime;
	private TreeViewAdapter mAdapter;
	/**
	 * Tree row last clicked or long-clicked; the drop handler in the list touch listener reads its
	 * id, number and names when the finger is lifted.
	 */
	private ListElement mCurrentElement;
	/**
	 * Surface being dragged; while it is non-null, touches on every other surface are ignored by
	 * mGestureDetectorClass.
	 */
	private View mCurrentMoveView;
	/**
	 * Opened in InitData and closed and set to null in exit(); every query in this class goes
	 * through it.
	 */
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
	/**
	 * The push adapter counts and draws rows from mPushDeviceList, which InitPushData rebuilds as
	 * a new list each time, so notifyDataSetChanged is what makes a rebuild appear.
	 */
	private myAdapter mPushAdapter;
	private List<Map<String, String>> mPushDeviceList;
	private int mScreenHeight;
	private int mScreenWidth;
	private ImageView mSoundHeight;
	private ImageView mSoundWidth;
	private LinearLayout mSwitchHeightPanel;
	private LinearLayout mSwitchWidthPanel;

	/**
	 * One progress dialog shared by all open requests; each request replaces the field, and worker
	 * threads dismiss whichever dialog the field holds at that moment.
	 */
	private ProgressDialog mProgressDialog = null;
	private PictureChannel mPictureChannel = null;
	/**
	 * Capture timer and task are non-null only while a burst from multiCapture runs; the task
	 * nulls both when done, which is what allows the next burst.
	 */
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
	/**
	 * Slot index the toolbar, seek bar, sound and push playback act on; starts at 0 to match the
	 * slot chosen in InitSurfaceView.
	 */
	private int mCurrentChooseId = 0;
	/**
	 * Only used to give each worker thread a distinct name.
	 */
	private int mThreadIndex = 0;
	/**
	 * Read from preferences with a default of 48; subtracted from the screen height for the
	 * landscape video area.
	 */
	private int mStatusBarHeight = 0;
	/**
	 * Seconds counted by HideControlBarThread; startHide, resetHide and stopHide set it back to 0,
	 * which delays the hide by a full five seconds.
	 */
	private int mShowSecond = 0;
	/**
	 * Length in seconds of one seek-bar page: 3600, 1800 or 300, kept in step with mTimeMode by
	 * channgeTimeMode.
	 */
	private int mPlayTime = 60 * 60;
	/**
	 * 0 takes one snapshot per tap; 1 and 2 start a timed burst of three or five shots one second
	 * apart.
	 */
	private int mCaptureMode = 0;
	private String mPictureChannelPath = null;
	private boolean mIsPortrait = true;
	private boolean mIsFullScreen = false;
	/**
	 * Cleared for 500 ms after a double tap so a drag cannot start while the full-screen switch
	 * settles.
	 */
	private boolean mCanMove = true;
	private boolean mSoundOn = false;
	/**
	 * True while the finger is on the seek bar; onPlayPos then leaves the bar and time label alone
	 * so the thumb does not jump under the finger.
	 */
	private boolean mbTrackSeekbar = false;
	/**
	 * Keeps HideControlBarThread looping; startHide sets it and stopHide clears it.
	 */
	private boolean mbHideBar = false;
	/**
	 * Set by a long click on a channel row in landscape; the list touch listener then moves the
	 * drag popup with the finger and handles the drop on release.
	 */
	private boolean mLongTouch = false;
	private boolean mIsPicChannel = false;
	/**
	 * Per-slot play-or-paused flag: true after a successful open or seek, false after a pause,
	 * close or finish; it picks the play button image and the next pause request.
	 */
	private boolean[] mPlayStates = new boolean[WINDOWCOUNT];
	private WindowMode mWindowMode = WindowMode.Four;
	private TimeMode mTimeMode = TimeMode.Sixty;

	private ArrayList<CDevice> mDeviceList = new ArrayList<CDevice>();

	/**
	 * Cycle order used by changeMode: Four, Six, Nine, SixTeen, then back to Four.
	 */
	private enum WindowMode{
		Four, Six, Nine, SixTeen
	}
	/**
	 * Page lengths of 5, 30 and 60 minutes; channgeTimeMode goes from Sixty to Five to Thirty and
	 * back to Sixty.
	 */
	private enum TimeMode {
		Five, Thirty, Sixty
	}
	/**
	 * Rectangle of one window slot in parent-layout coordinates. Layout code takes the size from
	 * end minus start; center is used by the drag code to decide when a dragged window has entered
	 * another slot.
	 */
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
		/**
		 * The hide message goes out only when the count equals exactly 5, so resetting mShowSecond
		 * to 0 restarts the wait; the loop ends within a second of stopHide clearing mbHideBar,
		 * which happens when the slide-out animation ends.
		 */
		public void run() {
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

	/**
	 * Per-slot time state. startTime and endTime are the range returned with the record list,
	 * allRecordList is that list after merging, seekStartTime and seekEndTime bound the page shown
	 * on the seek bar, seekRecordList is the records clipped to that page, and currentPlayTime is
	 * the last reported position.
	 */
	private class PlayTime {
		public AV_Time currentPlayTime;
		public AV_Time startTime;
		public AV_Time endTime;
		public AV_Time seekStartTime;
		public AV_Time seekEndTime;
		public List<RecordInfo> seekRecordList;
		public List<RecordInfo> allRecordList;

		/**
		 * close() calls this so a reused slot starts with no page; onPlayPos checks seekStartTime
		 * and seekEndTime for null and ignores positions until new record info arrives.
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

	/**
	 * Passed through unchanged as "preId" and "preName" to every screen this one opens.
	 */
	private int[] nowIds;
	private String[] nowNames;
	private PlayTime[] mPlayTimes = new PlayTime[WINDOWCOUNT];

	/**
	 * Created while the activity is built, so it runs on the main thread; worker threads report
	 * results through it, and every handled case touches views.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			int num;
			final Bundle data = msg.getData();
			switch (msg.what) {
			case PLAYBACKFAILED:
				// Both failure kinds only show the string resource carried under "resId"; the
				// window itself is closed, where needed, by the sender.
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
				// Success message: hide the empty-slot icon, show the "device-channel" label, and
				// keep the local channel id as the label's hint.
				mSurfaceWindows[num].SurfaceIcon.setVisibility(View.GONE);
				mSurfaceWindows[num].SurfaceText.setVisibility(View.VISIBLE);
				mSurfaceWindows[num].SurfaceText.setText(textName);
				mSurfaceWindows[num].SurfaceText.setTag("on");
				mSurfaceWindows[num].SurfaceText.setHint(String.valueOf(localChannelId));
				mPlayStates[num] = true;
				// Only the chosen slot turns rendering on here.
				if (num == mCurrentChooseId) {
					mSurfaceWindows[num].SurfaceView.enableRender(true);
				}
				mPlayView.setImageResource(R.drawable.playback_pause);
				// The label is visible now, so the resize shortens the surface by TEXTHEIGHT.
				resertSurfaceViewSize(mSurfaceWindows[num], num);
				break;
			case HIDECONTROLBAR:
				// In portrait the seek panel stays put; in landscape the slide-out starts and its
				// end listener hides the panel and stops the counter.
				if (!mIsPortrait) {
					mSeekBarPanel.startAnimation(mAnimation);
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Slot rectangle the dragged window will land in; the drag code swaps it with the rectangle of
	 * each window it pushes aside, and onConfigurationChanged resets it.
	 */
	WindowParam nTempParam = null;
	/**
	 * Toggled by the edit button of the push list; when true each push row shows its delete image.
	 */
	private boolean mEditMode = false;
	/**
	 * mParentList holds the tree rows currently shown, in display order; mAllList holds every
	 * device and channel loaded from the database, so expanding copies from it.
	 */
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
		long sTime = System.currentTimeMillis();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.playback);

		// InitData must come first: it reads the screen size, orientation and database that
		// InitUIView uses for sizing and menus.
		InitData();
		InitUIView();
		long eTime = System.currentTimeMillis();
		Log.d("test", "create playback time: " + (eTime - sTime));
		// In landscape the device panel is part of the screen and is filled 500 ms after creation,
		// skipped if the activity is already finishing; in portrait the list is built only when
		// showDeviceListPopWindow opens it.
		if (!mIsPortrait) {
			mHandler.postDelayed(new Runnable() {
				public void run() {
					if (!isFinishing()) {
						InitDeviceData(findViewById(R.id.device_width_layout));
					}
				}
			}, 500);
		}
		// A push launch sets "type" to true and passes the stored message under "msg".
		boolean bPush = getIntent().getBooleanExtra("type", false);
		String msg = getIntent().getStringExtra("msg");
		if (bPush) {
			checkOrPlay(msg);
		}
	}

	/**
	 * Opens a pushed message, but first asks for the app password when the lock is on (isOpen ==
	 * 1) and this session is not yet unlocked (IsLogin false); the answer comes back through
	 * onActivityResult with CHECKPASSWORD. A null message does nothing.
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
	 * Switches the chosen slot to full screen before opening the push channel in it: other visible
	 * slots stop rendering and are hidden, and the chosen slot is stretched to the whole video
	 * area.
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

	/**
	 * Opens the channel named by a push message on a worker thread, with a fixed two-minute window
	 * around the alarm time, in the chosen slot. The database lookup, login, permission query and
	 * playback start all run off the UI thread; results reach the UI only through mHandler,
	 * runOnUiThread or showMyDialog.
	 */
	private void openPushChannel(String msg) {
		mProgressDialog = ProgressDialog.show(this,
				getString(R.string.wait), getString(R.string.connect));
		mProgressDialog.setCancelable(false);
		new Thread("PlayBackThread_" + (++mThreadIndex)) {

			@Override
			public void run() {
				// Push message fields are separated by "::"
				String[] pushMsg = msg.split("::");
				int localChannelId = 0;
				String deviceName = null, channelName = null;
				// Field 1 is the database device id, field 2 the zero-based channel number and
				// field 4 the alarm date and time; a message with fewer than five "::" fields
				// throws here.
				String strDevID = pushMsg[1], strChnNum = pushMsg[2], strDateTime = pushMsg[4];
				SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date date = null;
				try {
					// An unparsable date ends the request with the generic error text.
					date = f.parse(strDateTime);
				} catch (ParseException e) {
					e.printStackTrace();
					Message m = mHandler.obtainMessage();
					Bundle b = new Bundle();
					m.what = LOGINDEVICEFAILED;
					b.putInt("resId", R.string.exception_error);
					m.setData(b);
					mHandler.sendMessage(m);
					mProgressDialog.dismiss();
					return;
				}
				Calendar c = Calendar.getInstance();
				c.setTime(date);
				// Calendar months start at 0, while AV_Time takes them from 1, hence the +1.
				int year = c.get(Calendar.YEAR), month = c.get(Calendar.MONTH)+1, day = c.get(Calendar.DAY_OF_MONTH);
				int hour = c.get(Calendar.HOUR_OF_DAY),min = c.get(Calendar.MINUTE),second = c.get(Calendar.SECOND); 
				String sql = "SELECT ip, port, username, password, devicename FROM devices WHERE id = ?";
				// Finds the device name, then the local channel id and name. If either row is
				// missing, localChannelId stays 0 and the names stay null, so the label later
				// reads "null-null".
				Cursor cursor = mDataBase.rawQuery(sql, new String[] { strDevID });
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
				// Refuses a channel already playing in any slot. Empty slots compare as -1, so
				// only slots with a live playback can match.
				for (int i = 0; i < WINDOWCOUNT; i++) {
					int openId = -1;
					if (mSurfaceWindows[i].playback != null) {
						openId = mSurfaceWindows[i].localChannelId;
					}
					if (openId == localChannelId) {
						Message m = mHandler.obtainMessage();
						Bundle b = new Bundle();
						m.what = LOGINDEVICEFAILED;
						b.putInt("resId", R.string.channel_is_open);
						m.setData(b);
						mHandler.sendMessage(m);
						mProgressDialog.dismiss();
						return;
					}
				}
				
				// A channel field that is not a number throws NumberFormatException here and ends
				// the thread.
				int channelNum = Integer.parseInt(strChnNum);
				AV_OUT_Login outLoginParam = new AV_OUT_Login();
				// loginDevice reuses a logged-in device with the same IP and port, or logs in and
				// adds the new handle to mDeviceList.
				final AV_HANDLE device = loginDevice(localChannelId,outLoginParam);

				if (device == null) {
					Message m = mHandler.obtainMessage();
					Bundle b = new Bundle();
					m.what = LOGINDEVICEFAILED;
					b.putInt("resId", mHelper.getMsg(outLoginParam.emErrorCode));
					m.setData(b);
					mHandler.sendMessage(m);
					mProgressDialog.dismiss();
				} else {
					// Devices rejected by UIUtility.filtrateDevice get a dialog; the progress
					// dialog is dismissed when that dialog's button is pressed.
					if (UIUtility.filtrateDevice(device)) {
						showMyDialog(R.string.not_support_device);
						return;
					}
					int chnn = ((CDevice) device).getDevInfo().channelcount;
					// Channel numbers start at 0, so a number equal to or above the device's
					// channel count is rejected: with 4 channels only numbers below 4 pass.
					if (channelNum >= chnn) {
						Message msg1 = new Message();
						msg1.what = LOGINDEVICEFAILED;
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
					// When the permission query itself fails, the device is logged out unless a
					// slot still plays from it.
					if (!AVNetSDK.AV_QuerryUserInfo(device, inParam, outParam)) {
						Message m = mHandler.obtainMessage();
						Bundle b = new Bundle();
						m.what = PLAYBACKFAILED;
						b.putInt("resId", R.string.getAuthTimeOut);
						m.setData(b);
						mHandler.sendMessage(m);
						checkForHasChannel(device);
						mProgressDialog.dismiss();
						return;
					}
					// Without replay permission the request ends, but the device stays logged in
					// and listed in mDeviceList.
					if (!outParam.bHasPermission) {
						Message m = mHandler.obtainMessage();
						Bundle b = new Bundle();
						m.what = PLAYBACKFAILED;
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
						// Works in getSeconds units: an alarm at 12:00:30 gives a range of
						// 11:59:30 to 12:01:30.
						long nPBStartSec = nAlarmSec - 60;
						long nPBEndSec = nAlarmSec + 60;
						refInParam.stuStartTime = ProtocolDefine.getAV_Time(nPBStartSec);
						refInParam.stuEndTime = ProtocolDefine.getAV_Time(nPBEndSec);
					} catch (Exception e) {
						// If the conversion throws, the request still goes out without the start
						// and end times set here.
						e.printStackTrace();
					}
					// The slot index travels as user data; onRecordInfo gets it back as outParam
					// and uses it to find which slot's PlayTime to fill.
					refInParam.playView = mSurfaceWindows[mCurrentChooseId].SurfaceView;
					refInParam.pUserParam = mCurrentChooseId;
					// A slot already playing is stopped first. checkForHasChannel reads the slot's
					// device before close() clears it, and keeps the login when the old device is
					// the one about to be used.
					if (mSurfaceWindows[mCurrentChooseId].playback != null) {
						AVNetSDK.AV_CloseAudio(mSurfaceWindows[mCurrentChooseId].playback);
						AVNetSDK.AV_StopPlayBack(mSurfaceWindows[mCurrentChooseId].playback);
						checkForHasChannel(mCurrentChooseId, device);	
						mSurfaceWindows[mCurrentChooseId].close();							
					}  
					// A null handle reports the SDK's last error and closes the chosen slot on the
					// UI thread.
					AV_HANDLE playback = AVNetSDK.AV_PlayBackByTime(device,refInParam, null);
					if (playback == null) {
						Message m = mHandler.obtainMessage();
						Bundle b = new Bundle();
						m.what = PLAYBACKFAILED;
						b.putInt("resId",
								mHelper.getMsg(AVNetSDK.AV_GetLastError()));
						m.setData(b);
						mHandler.sendMessage(m);
						mProgressDialog.dismiss();
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								close(mCurrentChooseId, NORMALCLOSE);
							}

						});
					} else {
						// Handles are stored before the success message is sent, so callbacks
						// arriving meanwhile can already find this slot by its playback handle.
						mSurfaceWindows[mCurrentChooseId].open(device, playback,
								channelNum, localChannelId);
						// String.valueOf turns a missing device name into the text "null".
						String textName = new StringBuilder(String.valueOf(deviceName))
								.append("-").append(channelName).toString();
						Message m = mHandler.obtainMessage();
						Bundle b = new Bundle();
						m.what = PLAYBACKSUCCESS;
						b.putInt("num", mCurrentChooseId);
						b.putInt("localChannelId", localChannelId);
						b.putString("textName", textName);
						m.setData(b);
						mHandler.sendMessage(m);
						mProgressDialog.dismiss();
						// Sound follows the chosen slot: when sound is on, audio on every other
						// slot is closed and this slot's audio is opened.
						if (mSoundOn && mSurfaceWindows[mCurrentChooseId].playback != null) {
							for (int i = 0; i < WINDOWCOUNT; i++) {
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

	/**
	 * Only logs; setIntent is not called, so getIntent() keeps returning the intent that created
	 * the activity.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		Log.d("aa", "new Intent Action");
		super.onNewIntent(intent);
	}

	/**
	 * Reads the launch extras, screen size and orientation, preferences and status bar height,
	 * opens the database, loads the capture sound and the slide-out animation, and creates one
	 * PlayTime per slot.
	 */
	private void InitData() {
		mActivity = this;
		Intent intent = getIntent();
		nowIds = intent.getIntArrayExtra("preId");
		nowNames = intent.getStringArrayExtra("preName");
		
		mHelper = MsgHelper.instance();
		Display display = getWindowManager().getDefaultDisplay();
		mScreenWidth = display.getWidth();
		mScreenHeight = display.getHeight();
		// A square screen counts as portrait.
		mIsPortrait = mScreenWidth <= mScreenHeight;
		mStatusBarHeight = getSharedPreferences("statusBarHeight", 0).getInt(
				"height", 48);
		// Same file as DATABASENAME; mode 0 opens it private to the app.
		mDataBase = openOrCreateDatabase("devicechannel.db", 0, null);
		SharedPreferences settings = getSharedPreferences("dss_config", 0);
		mIsPicChannel = settings.getBoolean("pic_channel", false);
		mCaptureMode = settings.getInt("captureMode", 0);
		mMusicCapture = new MusicTool(this);
		mMusicCapture.SetRes(0, R.raw.capture);
		mAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.slide_top_to_bottom);
		// The slide-out finishing in landscape hides the seek panel and stops the hide counter, so
		// the next surface tap shows the panel again through startHide.
		mAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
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
		// Every slot gets a PlayTime here, so later code can index mPlayTimes without creating
		// entries.
		for (int i = 0; i < WINDOWCOUNT; i++) {
			PlayTime playTime = new PlayTime();
			mPlayTimes[i] = playTime;
		}
	}

	/**
	 * Order matters: InitMenu calls getHeightSeekBar or getWidthSeekBar, which need mSeekBarPanel
	 * from InitSeekBar.
	 */
	private void InitUIView() {
		mRootView = (RelativeLayout) findViewById(R.id.playback_parent_layout);
		mDeviceWidthPanel = (RelativeLayout) findViewById(R.id.device_width_panel);
		InitSurfaceView();
		InitSeekBar();
		InitMenu();
	}

	/**
	 * Sizes the video area and builds the sixteen slots. Portrait uses a square as wide as the
	 * screen, so an 800-by-1280 screen gives an 800-by-800 area; landscape uses width - 382 by
	 * height - status bar, shifted right by 300.
	 */
	@SuppressWarnings("deprecation")
	private void InitSurfaceView() {
		mSurfaceParentLayout = (AbsoluteLayout) findViewById(R.id.parent_layout);
		int translationX = 0;
		int parentWidth = 0;
		int parentHeight = 0;
		if (mIsPortrait) {
			parentWidth = mScreenWidth;
			parentHeight = mScreenWidth;
		} else {
			parentHeight = mScreenHeight - mStatusBarHeight;
			parentWidth = mScreenWidth - WIDTHEXT;
			translationX = WIDTHCLOUDEXT;
		}
		mSurfaceParentLayout.setLayoutParams(new RelativeLayout.LayoutParams(
				parentWidth, parentHeight));
		mSurfaceParentLayout.setTranslationX(translationX);
		for (int i = 0; i < WINDOWCOUNT; i++) {
			RelativeLayout windowLayout = (RelativeLayout) findViewById(mSurfaceWidowRes[i]);
			SurfaceWindow surfaceWindow = new SurfaceWindow();
			mSurfaceWindows[i] = surfaceWindow;
			mSurfaceWindows[i].Init(windowLayout);
			// Slot 0 starts chosen, matching mCurrentChooseId's initial 0.
			if (i == 0) {
				mSurfaceWindows[i].choose();
			}
		}
		// Starts in the four-window grid with those four slots shown.
		normalMode(4, true);
		mWindowMode = WindowMode.Four;
	}

	/**
	 * Wires the play or pause button, previous and next page buttons, the seek bar with its time
	 * popup and the time-mode button, and finds the three time labels; all act on
	 * mCurrentChooseId.
	 */
	private void InitSeekBar()
	{
		
		mSeekBarPanel = (RelativeLayout) this.findViewById(R.id.playback_seekbar_parent);
		
		// swallow touches so they don't reach the views behind the panel
		mSeekBarPanel.setOnTouchListener(new View.OnTouchListener()  
		{     
			@Override
			public boolean onTouch(View v, MotionEvent e) 
			{  
				return true;
			}  
		});  
		//对于时间弹出窗口的初始化
		mCurrentPopTimeView = new TextView(getApplicationContext());  
		mCurrentPopTimeView.setBackgroundResource(R.drawable.playtime); 
		mCurrentPopTimeView.setGravity(Gravity.CENTER);
		mCurrentPopTimeView.setPadding(0, 0, 0, 20);
		mCurrentPopTimeView.setText("00"+":"+"00"+":"+"00");
	    // Created here but shown only when a drag on the seek bar starts.
	    mPlayTimeWindow = new PopupWindow(mCurrentPopTimeView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);  // 创建一个PopuWidow对象 
	    mPlayTimeWindow.setOutsideTouchable(true);
        //回放
		mPlayView = (ImageView)findViewById(R.id.playback_play);
		mPlayView.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Sends the inverse of the current play flag: a playing slot gets a pause request,
				// a paused one a resume. The returned value is not read; the local flag is flipped
				// after the call and rendering and the button image follow it.
				if (mSurfaceWindows[mCurrentChooseId].playback != null)
				{
					AV_IN_Pause refInParam = new AV_IN_Pause();
					refInParam.bPause = mPlayStates[mCurrentChooseId];
					AVNetSDK.AV_PausePlayBack(mSurfaceWindows[mCurrentChooseId].playback,refInParam, null);
					mPlayStates[mCurrentChooseId] = !refInParam.bPause;
					mSurfaceWindows[mCurrentChooseId].SurfaceView.enableRender(mPlayStates[mCurrentChooseId]);
					if (!mPlayStates[mCurrentChooseId])
					{
						mPlayView.setImageResource(R.drawable.playback_play);
					}
					else
					{
						mPlayView.setImageResource(R.drawable.playback_pause);
					}
				}
			}
		});
		
		// 上一时段
		ImageView preView = (ImageView)findViewById(R.id.playback_pre);
		preView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Log.d("aa", "pre");
				if (mSurfaceWindows[mCurrentChooseId].playback == null)
				{
					return;
				}
				AV_HANDLE hPlayback = mSurfaceWindows[mCurrentChooseId].playback;
				if (hPlayback != null)
				{
                    // seek
                    int ret;
                    AV_IN_Seek inSeek = new AV_IN_Seek();
                    // Seek type 2 in 60-minute mode and 0 otherwise; the SDK interprets the value.
                    if (mTimeMode == TimeMode.Sixty)
                    {
                        inSeek.nSeekType = 2;
                    }
                    else
                    {
                        inSeek.nSeekType = 0;
                    }

                    // There is an earlier page only when the current page starts after the start
                    // of the whole range; otherwise the user is told there is none.
                    if (ProtocolDefine.timeCmp(mPlayTimes[mCurrentChooseId].seekStartTime,
                    		mPlayTimes[mCurrentChooseId].startTime) > 0)
                    {
                    	// Target is one page before the page start: a page starting at 10:00:00 in
                    	// 60-minute mode gives 09:00:00. A record containing the target wins;
                    	// otherwise the first record starting at or after it is used.
                    	long seekStart = ProtocolDefine.getSeconds(mPlayTimes[mCurrentChooseId].seekStartTime) - mPlayTime;
                    	AV_Time seekTime = ProtocolDefine.getAV_Time(seekStart);
            			AV_Time startPos = null;
            			int len = mPlayTimes[mCurrentChooseId].allRecordList.size();
            			// prefer a record that contains the target time
            			for (int i = 0; i < len; i++)
            			{
            				RecordInfo info = mPlayTimes[mCurrentChooseId].allRecordList.get(i);
        					int startCmp = ProtocolDefine.timeCmp(info.m_startTime,seekTime);
        					int endCmp = ProtocolDefine.timeCmp(info.m_endTime,seekTime);
        					if (startCmp <= 0 && endCmp >= 0)
        					{
        						startPos = seekTime;
        						break;
        					}
            			}
            			// otherwise the first record starting at or after it
            			if (startPos == null)
            			{
	            			for (int i = 0; i < len; i++)
	            			{
	            				RecordInfo info = mPlayTimes[mCurrentChooseId].allRecordList.get(i);
            					int startCmp = ProtocolDefine.timeCmp(info.m_startTime,seekTime);
            					if (startCmp >= 0)
            					{
	            					startPos = info.m_startTime;
	            					break;
            					}
	            			}
            			}
        			
                        inSeek.stuPlayPos = startPos;

                        // 0 means the seek worked and the page is rebuilt around the new position;
                        // -1 and 2 show a failure or a nothing-there toast, and 1 is silently
                        // ignored.
                        ret = AVNetSDK.AV_SeekPlayBack(hPlayback, inSeek, null);
                        switch (ret)
                        {
                            case 0:
                            	updateNextOrPre(startPos,mCurrentChooseId);
                                break;
                            case -1:
                                Toast.makeText(PlayBackActivity.this, R.string.seek_pre_failed, Toast.LENGTH_SHORT).show();
                                break;
                            case 2:
                                Toast.makeText(PlayBackActivity.this, R.string.seek_pre_none, Toast.LENGTH_SHORT).show();
                                break;
                            case 1:
                                break;
                        }
                    }
                    else
                    {
                        Toast.makeText(PlayBackActivity.this, R.string.seek_pre_none, Toast.LENGTH_LONG).show();
                    }

				}
			}
		});
		// 进度条
		mSeekBar = (DVRSeekBar)findViewById(R.id.playback_seekbar);
		// Progress values are seconds from the chosen slot's seekStartTime; every handler does
		// nothing until that slot has a page.
		mSeekBar.setOnSeekBarChangeListener(new DVRSeekBar.OnDVRSeekBarChangeListener()
				{
					int y = 0;
					int popWidth = 0;
					int[] location = new int[2];
					
					// Popup text is seekStartTime plus progress: a page starting at 10:00:00 with
					// progress 125 shows 10:02:05. x is shifted 40 pixels left and then right by
					// half the thumb width.
					public void onProgressChanged(DVRSeekBar seekBar, float xPosition, float yPosition) {
						if (mPlayTimes[mCurrentChooseId].seekStartTime != null)
						{
							int x = (int)xPosition + location[0] - 40;
							long nPassTime = (long) seekBar.getProgress();
							long nStartTime = ProtocolDefine.getSeconds(mPlayTimes[mCurrentChooseId].seekStartTime);
							long nCurTime = nStartTime + nPassTime;
							
	                        
							AV_Time curTime = ProtocolDefine.getAV_Time(nCurTime);
							String msg = String.format("%02d:%02d:%02d",curTime.nHour, curTime.nMinute, curTime.nSecond);
							mCurrentPopTimeView.setText(msg);
							mPlayTimeWindow.update(popWidth/2+x, y, -1,-1);
						}
					}

					@Override
					public void onStartTrackingTouch(DVRSeekBar seekBar, float xPosition, float yPosition) 
					{
						if (mPlayTimes[mCurrentChooseId].seekStartTime != null)
						{
							mbTrackSeekbar = true;
							stopHide();
						
							// Screen position is saved here and reused by onProgressChanged while
							// the finger moves.
							seekBar.getLocationOnScreen(location);
							int x = (int)xPosition + location[0] - 40;
							if (popWidth == 0)
							{							
								Drawable d2 = getResources().getDrawable(R.drawable.thumb );
								popWidth = d2.getIntrinsicWidth();
							}
							// Places the popup above the bar: thumb width plus 26 pixels above the
							// bar's top.
							y = location[1] - 26 - popWidth;
							mPlayTimeWindow.showAtLocation(mRootView, Gravity.LEFT | Gravity.TOP, popWidth/2+x, y);
						}
					}

					@Override
					public void onStopTrackingTouch(DVRSeekBar seekBar) 
					{
						// On release the slot seeks to seekStartTime plus progress on a new
						// thread, so the SDK call does not block the UI thread.
						if (mPlayTimes[mCurrentChooseId].seekStartTime != null)
						{
							long nPassTime = (long) seekBar.getProgress();
							long nStartTime = ProtocolDefine.getSeconds(mPlayTimes[mCurrentChooseId].seekStartTime);
							final long nCurTime = nStartTime + nPassTime;
							new Thread()
							{
							    public void run() {
							    	AV_Time curTime = ProtocolDefine.getAV_Time(nCurTime);
									AV_HANDLE hPlayback = mSurfaceWindows[mCurrentChooseId].playback;
									if (hPlayback != null)
									{					
					                    // seek
					                    int ret;
					                    AV_IN_Seek inSeek = new AV_IN_Seek();
					                    inSeek.nSeekType = 0;
					                    inSeek.stuPlayPos = curTime;
					                    
					                    ret = AVNetSDK.AV_SeekPlayBack(hPlayback, inSeek, null);
										// Only a successful seek marks the slot as playing and
										// turns its rendering on, on the UI thread.
										if (ret == 0)
										{
											mPlayStates[mCurrentChooseId] = true;
											runOnUiThread(new Runnable() 
											{  
											    public void run() {
											    	mPlayView.setImageResource(R.drawable.playback_pause);
											    	mSurfaceWindows[mCurrentChooseId].SurfaceView.enableRender(true);
											    }
											});
										}
										// The tracking flag is cleared by the thread after the
										// seek, and only when the slot still has a handle, so
										// onPlayPos keeps leaving the bar alone until then.
										mbTrackSeekbar = false;
									}
							    }
							}.start();  
							
							// Hide counting restarts and the popup closes at once, before the seek
							// thread finishes.
							startHide();
							mPlayTimeWindow.dismiss();
						}
					}
			
				});
		// 下一时段
		ImageView nextView = (ImageView)findViewById(R.id.playback_next);
		nextView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Log.d("aa", "next");
				if (mSurfaceWindows[mCurrentChooseId].playback == null)
				{
					return;
				}
				AV_HANDLE hPlayback = mSurfaceWindows[mCurrentChooseId].playback;
				if (hPlayback != null)
				{					
                    // seek
                    int ret;
                    AV_IN_Seek inSeek = new AV_IN_Seek();
                    // Seek type 1 in 60-minute mode and 0 otherwise.
                    if (mTimeMode == TimeMode.Sixty)
                    {
                        inSeek.nSeekType = 1;
                    }
                    else
                    {
                        inSeek.nSeekType = 0;
                    }
                    
                	// There is no later page once the page end has reached the end of the whole
                	// range.
                	if (ProtocolDefine.timeCmp(mPlayTimes[mCurrentChooseId].seekEndTime, mPlayTimes[mCurrentChooseId].endTime) >= 0)
                	{
                        Toast.makeText(PlayBackActivity.this, R.string.seek_next_none, Toast.LENGTH_LONG).show();
                        return;
                	}
                	else
                	{
            			AV_Time startPos = null;
                		// End of the last clipped record on this page; an empty seekRecordList
                		// would throw here.
                		AV_Time seekBarFileEndTime = mPlayTimes[mCurrentChooseId].seekRecordList.get(mPlayTimes[mCurrentChooseId].seekRecordList.size()-1).m_endTime;
            			
            			int len = mPlayTimes[mCurrentChooseId].allRecordList.size();
            			// Seeks to the first record starting at or after that end, or to that end
            			// itself if none does: with a page clip ending 11:00:00 and a record
            			// starting 11:20:00, playback jumps to 11:20:00.
            			for (int i = 0; i < len; i++)
            			{
            				RecordInfo info = mPlayTimes[mCurrentChooseId].allRecordList.get(i);
        					int startCmp = ProtocolDefine.timeCmp(info.m_startTime,seekBarFileEndTime);
        					if (startCmp >= 0)
        					{
        						startPos = info.m_startTime;
        						break;
        					}
            			}
            			
            			if (startPos != null)
            			{
                            inSeek.stuPlayPos = startPos;
            			}
            			else
            			{
                            inSeek.stuPlayPos = seekBarFileEndTime;
            			}
                        ret = AVNetSDK.AV_SeekPlayBack(hPlayback, inSeek, null);

                        switch (ret)
                        {
                            case 0:
                            	// The page is rebuilt from the old page's last clip end, not from
                            	// the seek target, so a clip ending at 11:00:00 in 60-minute mode
                            	// gives the 11:00 to 12:00 page.
                            	updateNextOrPre(seekBarFileEndTime,mCurrentChooseId);
                                break;
                            case -1:
                                Toast.makeText(PlayBackActivity.this, R.string.seek_next_failed, Toast.LENGTH_SHORT).show();
                                break;
                            case 2:
                                Toast.makeText(PlayBackActivity.this, R.string.seek_next_none, Toast.LENGTH_SHORT).show();
                                break;
                            case 1:
                                break;
                        }
                	}
				}
			}
		});
		
		// 切换时间模式
		mPlayModeView = (ImageView)findViewById(R.id.playback_timemode);
		// Each tap moves to the next page length and rebuilds the page of every playing slot.
		mPlayModeView.setOnTouchListener(UIUtility.TouchLight);
		mPlayModeView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				channgeTimeMode();
			}
		});
		// 开始时间
		mStartTimeView = (TextView)findViewById(R.id.playBackStartTime);
		mCurrentTimeView = (TextView)findViewById(R.id.playBackCurrentTime);
		mEndTimeView = (TextView)findViewById(R.id.playBackEndTime);
		
	}

	/**
	 * Builds two menus with the same actions, one for portrait (height) and one for landscape
	 * (width), then shows the set that fits the current orientation. Close acts on the chosen slot
	 * on tap and closes every slot on long press.
	 */
	private void InitMenu() {
		mMenuHeightParent = (LinearLayout) findViewById(R.id.menu_height_parent);
		mMenuHeightParent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				channgeHeightSwitchPanel();
			}
		});
		mMenuHeightLayout = (LinearLayout) findViewById(R.id.menu_height_layout);
		ImageView closeHeight = (ImageView) findViewById(R.id.menu_height_close);
		closeHeight.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				close(mCurrentChooseId, NORMALCLOSE);
			}
		});
		closeHeight.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				closeAll();
				return false;
			}
		});
		mSoundHeight = (ImageView) findViewById(R.id.menu_height_sound);
		mSoundHeight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				channgeSound(v);
			}
		});
		ImageView captureHeight = (ImageView) findViewById(R.id.menu_height_capture);
		captureHeight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A positive capture mode starts a timed burst; otherwise a single snapshot is
				// taken.
				if (mCaptureMode > 0) {
					multiCapture(mCaptureMode, mCurrentChooseId);
				} else {
					snapShot(mCurrentChooseId);
				}
			}
		});
		ImageView modeHeight = (ImageView) findViewById(R.id.menu_height_mode);
		modeHeight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeMode();
			}
		});
		ImageView HeightPushView = (ImageView) findViewById(R.id.menu_height_push);
		HeightPushView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openPushList(v);
			}
		});
		ImageView functionHeight = (ImageView) findViewById(R.id.menu_height_function);
		functionHeight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				channgeHeightSwitchPanel();
			}
		});
		mSwitchHeightPanel = (LinearLayout) findViewById(R.id.menu_height_function_panel);
		ImageView funcHeightLive = (ImageView) findViewById(R.id.menu_height_function_livepreview);
		funcHeightLive.setOnTouchListener(UIUtility.TouchLight);
		funcHeightLive.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				goLivePreview();
			}
		});
		ImageView funcHeightPlayBack = (ImageView) findViewById(R.id.menu_height_function_playback);
		funcHeightPlayBack.setOnTouchListener(UIUtility.TouchLight);
		funcHeightPlayBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				channgeHeightSwitchPanel();
			}
		});
		ImageView funHeightEventList = (ImageView) findViewById(R.id.menu_height_function_eventlist);
		funHeightEventList.setOnTouchListener(UIUtility.TouchLight);
		funHeightEventList.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				goEventList();
			}
		});
		ImageView funHeightEmap = (ImageView) findViewById(R.id.menu_height_function_emap);
		funHeightEmap.setOnTouchListener(UIUtility.TouchLight);
		funHeightEmap.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				goEmap();
			}
		});
		ImageView funcHeightSetting = (ImageView) findViewById(R.id.menu_height_function_setting);
		funcHeightSetting.setOnTouchListener(UIUtility.TouchLight);
		funcHeightSetting.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				goConfig();
			}
		});

		mMenuWidthParent = (LinearLayout) findViewById(R.id.menu_width_parent);
		mMenuWidthParent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				channgeWidthSwitchPanel();
			}
		});
		mMenuWidthLayout = (LinearLayout) findViewById(R.id.menu_width_layout);
		ImageView closeWidth = (ImageView) findViewById(R.id.menu_width_close);
		closeWidth.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				close(mCurrentChooseId, NORMALCLOSE);
			}
		});
		closeWidth.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				closeAll();
				return false;
			}
		});
		mSoundWidth = (ImageView) findViewById(R.id.menu_width_sound);
		mSoundWidth.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				channgeSound(v);
			}
		});
		ImageView captureWidth = (ImageView) findViewById(R.id.menu_width_capture);
		captureWidth.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mCaptureMode > 0) {
					multiCapture(mCaptureMode, mCurrentChooseId);
				} else {
					snapShot(mCurrentChooseId);
				}
			}
		});
		ImageView modeWidth = (ImageView) findViewById(R.id.menu_width_mode);
		modeWidth.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeMode();
			}
		});
		ImageView widthPushView = (ImageView) findViewById(R.id.menu_width_push);
		widthPushView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openPushList(v);
			}
		});
		ImageView functionWidth = (ImageView) findViewById(R.id.menu_width_function);
		functionWidth.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				channgeWidthSwitchPanel();
			}
		});
		mSwitchWidthPanel = (LinearLayout) findViewById(R.id.menu_width_function_panel);
		ImageView funcWidthLive = (ImageView) findViewById(R.id.menu_width_function_livepreview);
		funcWidthLive.setOnTouchListener(UIUtility.TouchLight);
		funcWidthLive.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				goLivePreview();
			}
		});
		ImageView funcWidthPlayBack = (ImageView) findViewById(R.id.menu_width_function_playback);
		funcWidthPlayBack.setOnTouchListener(UIUtility.TouchLight);
		funcWidthPlayBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				channgeWidthSwitchPanel();
			}
		});
		ImageView funWidthEventList = (ImageView) findViewById(R.id.menu_width_function_eventlist);
		funWidthEventList.setOnTouchListener(UIUtility.TouchLight);
		funWidthEventList.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				goEventList();
			}
		});
		ImageView funWidthEmap = (ImageView) findViewById(R.id.menu_width_function_emap);
		funWidthEmap.setOnTouchListener(UIUtility.TouchLight);
		funWidthEmap.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				goEmap();
			}
		});
		ImageView funcWidthSetting = (ImageView) findViewById(R.id.menu_width_function_setting);
		funcWidthSetting.setOnTouchListener(UIUtility.TouchLight);
		funcWidthSetting.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				goConfig();
			}
		});

		// The seek panel is visible from the start in portrait; in landscape it stays hidden until
		// a playing surface is tapped.
		if (mIsPortrait) {
			mMenuHeightLayout.setVisibility(View.VISIBLE);
			mMenuWidthLayout.setVisibility(View.GONE);
			mDeviceWidthPanel.setVisibility(View.GONE);
			mMenuWidthParent.setVisibility(View.GONE);
			getHeightSeekBar();
		} else {
			mMenuWidthParent.setVisibility(View.VISIBLE);
			mMenuHeightParent.setVisibility(View.GONE);
			mMenuHeightLayout.setVisibility(View.GONE);
			mMenuWidthLayout.setVisibility(View.VISIBLE);
			getWidthSeekBar();
			mDeviceWidthPanel.setVisibility(View.VISIBLE);
		}
	}

	class Point {
		int x;
		int y;

		public Point(int x, int y) {
			this.x = x;
			this.y = y;
		}
	}

	/**
	 * Rebuilds a slot's page around a time. With getSeconds(time) = 7500 and mPlayTime = 3600, the
	 * page starts at 7200 (not before the range start) and ends at 10800 (not after the last
	 * record's end). It then clips every record to the page and refreshes the seek bar if the slot
	 * is chosen.
	 */
	private void updateNextOrPre(AV_Time time, int current) {
		long nFirstFileStartTime = ProtocolDefine.getSeconds(time);
		long nSeekHour = nFirstFileStartTime - nFirstFileStartTime % mPlayTime;
		long nFirstTime = ProtocolDefine.getSeconds(mPlayTimes[current].startTime);

		mPlayTimes[current].seekStartTime = ProtocolDefine.getAV_Time(Math.max(nSeekHour,
				nFirstTime));

		long nNextHour = nFirstFileStartTime
				+ (mPlayTime - nFirstFileStartTime % mPlayTime);
		RecordInfo lastRecordFile = mPlayTimes[current].allRecordList
				.get(mPlayTimes[current].allRecordList.size() - 1);
		long nLastFileEndTime = ProtocolDefine.getSeconds(lastRecordFile.m_endTime);

		mPlayTimes[current].seekEndTime = ProtocolDefine.getAV_Time(Math.min(nNextHour,
				nLastFileEndTime));
		// Clipping cases: a record wholly inside the page is kept as is, a record covering the
		// whole page becomes the page, a record crossing the page start keeps its part from the
		// page start, one crossing the page end keeps its part up to the page end, and the rest
		// are dropped.
		List<RecordInfo> nSeekRecordList = new ArrayList<RecordInfo>();
		for (RecordInfo info : mPlayTimes[current].allRecordList) {
			int startCmp = ProtocolDefine.timeCmp(info.m_startTime,
					mPlayTimes[current].seekStartTime);
			int endCmp = ProtocolDefine.timeCmp(info.m_endTime, mPlayTimes[current].seekEndTime);
			if ((startCmp >= 0) && (endCmp <= 0)) {
				nSeekRecordList.add(info);
				continue;
			}
			if ((startCmp <= 0) && (endCmp >= 0)) {
				nSeekRecordList.add(new RecordInfo(
						mPlayTimes[current].seekStartTime,
						mPlayTimes[current].seekEndTime));
			} else {
				// Here the record starts at or before the page start without covering the page
				// end; it is kept from the page start only if it ends strictly inside the page.
				if (startCmp <= 0) {
					if ((ProtocolDefine.timeCmp(info.m_endTime,
							mPlayTimes[current].seekStartTime) > 0)
							&& (ProtocolDefine.timeCmp(info.m_endTime,
									mPlayTimes[current].seekEndTime) < 0)) {
						nSeekRecordList.add(new RecordInfo(
								mPlayTimes[current].seekStartTime, info.m_endTime));
					}
					continue;
				}
				// Here the record starts after the page start; it is kept up to the page end only
				// if it starts before the page end and ends after it.
				if ((startCmp <= 0)
						|| (ProtocolDefine.timeCmp(info.m_startTime,
								mPlayTimes[current].seekEndTime) >= 0)
						|| (ProtocolDefine.timeCmp(info.m_endTime,
								mPlayTimes[current].seekEndTime) <= 0))
					continue;
				nSeekRecordList.add(new RecordInfo(info.m_startTime,
						mPlayTimes[current].seekEndTime));
			}
		}

		mPlayTimes[current].seekRecordList = nSeekRecordList;
		// Other slots keep their new page silently; it is shown when the slot is chosen.
		if (current == mCurrentChooseId) {
			updateSeek(mPlayTimes[current].seekStartTime,
					mPlayTimes[current].currentPlayTime,
					mPlayTimes[current].seekEndTime,
					mPlayTimes[current].seekRecordList);
		}
	}

	/**
	 * Turning sound off closes audio on every playing slot; turning it on opens audio only on the
	 * chosen slot. The icon image depends on orientation.
	 */
	private void channgeSound(View v) {
		if (mSoundOn) {
			if (mIsPortrait) {
				((ImageView) v).setImageResource(R.drawable.menu_height_soundoff);
			} else {
				((ImageView) v).setImageResource(R.drawable.menu_width_soundoff);
			}
			for (int i = 0; i < WINDOWCOUNT; i++) {
				if (mSurfaceWindows[i] == null || mSurfaceWindows[i].playback == null)
					continue;

				AVNetSDK.AV_CloseAudio(mSurfaceWindows[i].playback);
			}
			mSoundOn = false;

		} else {
			if (mIsPortrait) {
				((ImageView) v).setImageResource(R.drawable.menu_height_soundon);
			} else {
				((ImageView) v).setImageResource(R.drawable.menu_width_soundon);
			}
			if (mSurfaceWindows[mCurrentChooseId].playback != null) {
				AVNetSDK.AV_OpenAudio(mSurfaceWindows[mCurrentChooseId].playback);
			}
			mSoundOn = true;
		}
	}

	/**
	 * Takes a snapshot only when the slot has a playback handle and bPlaying, which
	 * onResolutionChange sets when a supported size arrives. The file is named from the time to
	 * the second, so two shots in one second share one name.
	 */
	private void snapShot(int index) {
		if (mSurfaceWindows[index].playback != null
				&& mSurfaceWindows[index].bPlaying) {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				// A paused slot has its rendering turned off before the shot.
				if (!mPlayStates[index]) {
					mSurfaceWindows[index].SurfaceView.enableRender(false);
				}

				Date now = new Date();
				SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
				String strFileName = "/sdcard/snapshot/" + df.format(now)
						+ ".jpg";
				if (!mSurfaceWindows[index].SurfaceView.snapPicture(strFileName, IMAGEQUALITY)) {
					int res = mHelper.getMsg(AVPlaySDK.getLastError());
					showToastCenter(res);
				}
				// The shutter sound plays even when the snapshot fails.
				mMusicCapture.playSound(0, 0);
			} else {
				showToastCenter(R.string.no_sdcard);
			}
		}
	}

	/**
	 * Starts only when no burst is running, because the task field must be null; the first shot is
	 * taken at once and the rest one second apart.
	 */
	private void multiCapture(int mode, int index) {
		if (mSurfaceWindows[index].playback != null
				&& mSurfaceWindows[index].bPlaying && mCaptureTimerTask == null) {
			mCaptureTimer = new Timer();
			mCaptureTimerTask = new CaptureTimerTask(mode, index);
			mCaptureTimer.scheduleAtFixedRate(mCaptureTimerTask, 0, 1000);
		}
	}

	/**
	 * Every tap leaves full screen and moves to the next layout: four, six, nine, sixteen, then
	 * four again.
	 */
	private void changeMode() {
		mIsFullScreen = false;
		switch (mWindowMode) {
		case Four:
			sixMode(true);
			mWindowMode = WindowMode.Six;
			break;
		case Six:
			normalMode(9, true);
			mWindowMode = WindowMode.Nine;
			break;
		case Nine:
			normalMode(16, true);
			mWindowMode = WindowMode.SixTeen;
			break;
		case SixTeen:
			normalMode(4, true);
			mWindowMode = WindowMode.Four;
			break;
		default:
			break;
		}
	}

	/**
	 * Timer task for a burst: mode 1 sets three shots, mode 2 five, and anything else zero, so the
	 * first run just cancels. With three shots, runs at 0, 1 and 2 seconds take pictures and the
	 * run at 3 seconds cancels the task and timer and nulls both fields.
	 */
	private class CaptureTimerTask extends TimerTask {
		int index = 0;
		int count = 0;
		int current = 0;

		public CaptureTimerTask(int mode, int index) {
			super();
			current = index;
			switch (mode) {
			case 1:
				count = 3;
				break;
			case 2:
				count = 5;
				break;
			default:
				break;
			}
		}

		@Override
		public void run() {
			if (index >= count) {
				index = 0;
				count = 0;
				if (mCaptureTimerTask != null) {
					mCaptureTimerTask.cancel();
					mCaptureTimerTask = null;
				}
				if (mCaptureTimer != null) {
					mCaptureTimer.cancel();
					mCaptureTimer = null;
				}
			} else {
				// The shot runs on the UI thread, where its toasts can show.
				runOnUiThread(new Runnable() {
					public void run() {
						snapShot(current);
					}
				});
				// The count rises on the timer thread right after the shot is posted, without
				// waiting for it to run.
				++index;
			}
		}
	};

	/**
	 * Cycles the page length from 60 to 5 to 30 minutes and back, then rebuilds the page of every
	 * slot that has a playback around its current position.
	 */
	private void channgeTimeMode() {

		switch (mTimeMode) {
		case Five:
			mTimeMode = TimeMode.Thirty;
			mPlayTime = 30 * 60;
			mPlayModeView.setImageResource(R.drawable.playback_30min);
			break;
		case Thirty:
			mPlayTime = 60 * 60;
			mTimeMode = TimeMode.Sixty;
			mPlayModeView.setImageResource(R.drawable.playback_60min);
			break;
		case Sixty:
			mPlayTime = 5 * 60;
			mTimeMode = TimeMode.Five;
			mPlayModeView.setImageResource(R.drawable.playback_5min);
			break;
		default:
			break;
		}

		for (int i = 0; i < WINDOWCOUNT; i++) {
			if (mPlayTimes[i] == null || mSurfaceWindows[i].playback == null)
				continue;
			updateNextOrPre(mPlayTimes[i].currentPlayTime, i);
		}
	}

	/**
	 * Lays out count slots in a square grid of sqrt(count) columns and hides the rest. In portrait
	 * with a 1080-pixel width and nine windows each slot is 360 pixels square, and slot 4 starts
	 * at (360, 360). The surface is one pixel smaller, and 21 pixels shorter when the label shows.
	 */
	private void normalMode(int count, boolean show) {
		int sqrt = (int) Math.sqrt(count);
		int nWindowWidth;
		int nWindowHeight;
		if (mIsPortrait) {
			nWindowWidth = mScreenWidth / sqrt;
			nWindowHeight = mScreenWidth / sqrt;
		} else {
			nWindowWidth = (mScreenWidth - WIDTHEXT) / sqrt;
			nWindowHeight = (mScreenHeight - mStatusBarHeight) / sqrt;
		}
		for (int i = 0; i < WINDOWCOUNT; ++i) {
			if (i < count) {
				int x = i % sqrt * nWindowWidth;
				int y = i / sqrt * nWindowHeight;
				Point startPoint = new Point(x, y);
				Point centerPoint = new Point(x + nWindowWidth / 2, y
						+ nWindowHeight / 2);
				Point endPoint = new Point(x + nWindowWidth, y + nWindowHeight);
				WindowParam windowParam = new WindowParam(nWindowWidth,
						nWindowHeight, startPoint, centerPoint, endPoint);
				mSurfaceWindows[i].WindowParam = windowParam;
				if (show) {
					mSurfaceWindows[i].add();
				}
				mSurfaceWindows[i].SurfaceBack
						.setLayoutParams(new AbsoluteLayout.LayoutParams(
								nWindowWidth, nWindowHeight, x, y));
				if (mSurfaceWindows[i].SurfaceText.getVisibility() == View.VISIBLE) {
					mSurfaceWindows[i].SurfaceView
							.setLayoutParams(new RelativeLayout.LayoutParams(
									nWindowWidth - 1, nWindowHeight - 21));
				} else {
					mSurfaceWindows[i].SurfaceView
							.setLayoutParams(new RelativeLayout.LayoutParams(
									nWindowWidth - 1, nWindowHeight - 1));
				}
			} else {
				mSurfaceWindows[i].remove();
			}
		}
	}

    /**
     * Six-window layout on a 3-by-3 cell grid: slot 0 takes the top-left 2-by-2 block, slots 1 and
     * 2 stack in the right column, and slots 3 to 5 fill the bottom row at x = (i % 3) times the
     * cell width, so slot 4 starts one cell in.
     */
    private void sixMode(boolean isAdd){
        int nWindowWidth;
        int nWindowHeight;
        if(mIsPortrait){
            nWindowWidth = mScreenWidth /3;
            nWindowHeight = nWindowWidth;
        }else{
            nWindowHeight = (mScreenHeight - mStatusBarHeight)/3;
            nWindowWidth = (mScreenWidth - WIDTHEXT)/3;
        }
        Point start; 
        Point center; 
        Point end; 
        for(int i = 0; i < WINDOWCOUNT; i++){
            if(i > 5){
                mSurfaceWindows[i].remove();
            }else{
                if(i == 0){
                    start = new Point(0, 0);
                    center = new Point(nWindowWidth, nWindowHeight);
                    end = new Point(nWindowWidth*2, nWindowHeight*2);
                    WindowParam windowParam = new WindowParam(nWindowWidth * 2, nWindowHeight*2, 
                            start, center, end);
                    mSurfaceWindows[i].WindowParam = windowParam;
                    mSurfaceWindows[i].SurfaceBack.setLayoutParams(new AbsoluteLayout.LayoutParams(nWindowWidth*2, 
                            nWindowHeight*2, 0, 0));
                    if(mSurfaceWindows[i].SurfaceText.getVisibility() == View.VISIBLE){
                        mSurfaceWindows[i].SurfaceView.setLayoutParams(new RelativeLayout.LayoutParams(nWindowWidth*2 - 1, 
                                nWindowHeight*2 - TEXTHEIGHT - 1));
                    }else{
                        mSurfaceWindows[i].SurfaceView.setLayoutParams(new RelativeLayout.LayoutParams(nWindowWidth*2 - 1, 
                                nWindowHeight*2 - 1));
                    }
                }else if(i == 1){
                    start = new Point(nWindowWidth*2, 0);
                    center = new Point(nWindowWidth*2 + nWindowWidth/2, nWindowHeight/2);
                    end = new Point(nWindowWidth*2 + nWindowWidth, nWindowHeight);
                    WindowParam windowParam = new WindowParam(nWindowWidth, nWindowHeight*1, 
                            start, center, end);
                    mSurfaceWindows[i].WindowParam = windowParam;
                    mSurfaceWindows[i].SurfaceBack.setLayoutParams(new AbsoluteLayout.LayoutParams(nWindowWidth, 
                            nWindowHeight*1, nWindowWidth*2, 0));
                    if(mSurfaceWindows[i].SurfaceText.getVisibility() == View.VISIBLE){
                        mSurfaceWindows[i].SurfaceView.setLayoutParams(new RelativeLayout.LayoutParams(nWindowWidth - 1, 
                                nWindowHeight*1 - TEXTHEIGHT - 1));
                    }else{
                        mSurfaceWindows[i].SurfaceView.setLayoutParams(new RelativeLayout.LayoutParams(nWindowWidth - 1, 
                                nWindowHeight*1 - 1));
                    }
                }else if(i == 2){
                    start = new Point(nWindowWidth*2, nWindowHeight*1);
                    center = new Point(nWindowWidth*2 + nWindowWidth/2, nWindowHeight*1 + nWindowHeight/2);
                    end = new Point(nWindowWidth*2 + nWindowWidth, nWindowHeight*2);
                    WindowParam windowParam = new WindowParam(nWindowWidth, nWindowHeight*1, 
                            start, center, end);
                    mSurfaceWindows[i].WindowParam = windowParam;
                    mSurfaceWindows[i].SurfaceBack.setLayoutParams(new AbsoluteLayout.LayoutParams(nWindowWidth, 
                            nWindowHeight*1, nWindowWidth*2, nWindowHeight*1));
                    if(mSurfaceWindows[i].SurfaceText.getVisibility() == View.VISIBLE){
                        mSurfaceWindows[i].SurfaceView.setLayoutParams(new RelativeLayout.LayoutParams(nWindowWidth - 1, 
                                nWindowHeight*1 - TEXTHEIGHT - 1));
                    }else{
                        mSurfaceWindows[i].SurfaceView.setLayoutParams(new RelativeLayout.LayoutParams(nWindowWidth - 1, 
                                nWindowHeight*1 - 1));
                    }
                }else{
                    start = new Point((i%3)*nWindowWidth, nWindowHeight*2);
                    center = new Point((i%3)*nWindowWidth + nWindowWidth/2, nWindowHeight*2 + nWindowHeight/2);
                    end = new Point((i%3)*nWindowWidth + nWindowWidth, nWindowHeight*3);
                    WindowParam windowParam = new WindowParam(nWindowWidth, nWindowHeight*1, 
                            start, center, end);
                    mSurfaceWindows[i].WindowParam = windowParam;
                    mSurfaceWindows[i].SurfaceBack.setLayoutParams(new AbsoluteLayout.LayoutParams(nWindowWidth, 
                            nWindowHeight, (i%3)*nWindowWidth, nWindowHeight*2));
                    if(mSurfaceWindows[i].SurfaceText.getVisibility() == View.VISIBLE){
                        mSurfaceWindows[i].SurfaceView.setLayoutParams(new RelativeLayout.LayoutParams(nWindowWidth - 1, 
                                nWindowHeight - TEXTHEIGHT - 1));
                    }else{
                        mSurfaceWindows[i].SurfaceView.setLayoutParams(new RelativeLayout.LayoutParams(nWindowWidth - 1, 
                                nWindowHeight - 1));
                    }
                }
                if(isAdd){
                    mSurfaceWindows[i].add();
                }
            }
        }
    }

    /**
     * Moves a slot's view to the given rectangle and returns false only for a null rectangle. The
     * surface is resized only in six mode, the one layout where slot sizes differ, so a swap there
     * changes the surface size.
     */
    private boolean channgeLayout(SurfaceWindow nSurfaceWindow, WindowParam windowParam){
        if(windowParam == null){
            return false;
        }else{
            RelativeLayout SurfaceBack = nSurfaceWindow.SurfaceBack;
            BasicGLSurfaceView SurfaceView = nSurfaceWindow.SurfaceView;
            
            int x = windowParam.start.x;
            int y = windowParam.start.y;
            int nWindowWidth = windowParam.end.x - windowParam.start.x;
            int nWindowHeight = windowParam.end.y - windowParam.start.y;

            if(mWindowMode == WindowMode.Six){
                if(nSurfaceWindow.SurfaceText.getVisibility() == View.VISIBLE){
                    SurfaceView.setLayoutParams(new RelativeLayout.LayoutParams(nWindowWidth - 1, 
                            nWindowHeight - TEXTHEIGHT - 1));
                }else{
                    SurfaceView.setLayoutParams(new RelativeLayout.LayoutParams(nWindowWidth - 1, 
                            nWindowHeight - 1));
                }
            }
            SurfaceBack.setLayoutParams(new AbsoluteLayout.LayoutParams(nWindowWidth, 
                    nWindowHeight, x, y));
            
            return true;
        }
    }

    /**
     * Resets a slot's views, and when it has a playback stops audio and playback, logs the device
     * out if no other slot uses it, clears the handles and clears its PlayTime. The chosen slot
     * also has the seek bar, time labels, popup and play button reset.
     */
    private void close(int index, int reason){
        mSurfaceWindows[index].SurfaceIcon.setVisibility(View.VISIBLE);
        try {
            mPlayStates[index] = false;
            if(index == mCurrentChooseId){
                mSeekBar.clear();
                mStartTimeView.setText("00:00:00");
                mEndTimeView.setText("00:00:00");
                mCurrentTimeView.setText("00:00:00");
                if(mCurrentPopTimeView != null){
                    mCurrentPopTimeView.setText("00:00:00");
                    if(mPlayTimeWindow != null){
                        mPlayTimeWindow.dismiss();
                    }
                }
                mSurfaceWindows[index].SurfaceIcon.setImageResource(R.drawable.dh_select_channel_h);
                mPlayView.setImageResource(R.drawable.playback_play);
            }else{
                mSurfaceWindows[index].SurfaceIcon.setImageResource(R.drawable.dh_select_channel_n);
            }
            // Abnormal reasons append a short explanation to the label; a normal close hides the
            // label and gives the surface its full height at once.
            switch (reason) {
                case DISCONNECTCLOSE:
                    mSurfaceWindows[index].SurfaceText.setText(mSurfaceWindows[index].SurfaceText.getText().toString() + " " + getString(R.string.disconnect));
                    break;
                case RESOLUTIONCLOSE:
                    mSurfaceWindows[index].SurfaceText.setText(mSurfaceWindows[index].SurfaceText.getText().toString() + " " +getString(R.string.resolutionNotSupport));
                    break;
                case NOTSUPPORTCLOSE:
                	mSurfaceWindows[index].SurfaceText.setText(mSurfaceWindows[index].SurfaceText.getText().toString() + " " +getString(R.string.streamNotSupport));
                    break;
                case LOWMEMORYCLOSE:
                	mSurfaceWindows[index].SurfaceText.setText(mSurfaceWindows[index].SurfaceText.getText().toString() + " " +getString(R.string.outofmemory));
                    break;
                case NORMALCLOSE:
                    mSurfaceWindows[index].SurfaceText.setVisibility(View.GONE);
                    resertSurfaceViewSize(mSurfaceWindows[index], index);
                    break;

                default:
                    break;
            }
            // Abnormal closes keep the explanation for five seconds, then hide the label, unless
            // the activity is finishing.
            if(reason != NORMALCLOSE){
                mHandler.postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        if(!isFinishing()){
                            mSurfaceWindows[index].SurfaceText.setVisibility(View.GONE);
                            resertSurfaceViewSize(mSurfaceWindows[index], index);
                        }
                    }
                }, 5*1000);
            }
			if (mSurfaceWindows[index].playback != null) {
					//关闭当前声音播放
				AVNetSDK.AV_CloseAudio(mSurfaceWindows[index].playback);
				AVNetSDK.AV_StopPlayBack(mSurfaceWindows[index].playback);//关闭回放
				// Reads mSurfaceWindows[index].device, so it must run before this window is closed.
				// This window still has a playback, but the i != index test leaves it out of the
				// search.
				checkForHasChannel(index, null);
				mSurfaceWindows[index].close();
				// The PlayTime is cleared only when a playback was stopped here.
				mPlayTimes[index].clear();
            }
        }catch (Exception e) {
            // Any exception is printed and the remaining steps are skipped.
            e.printStackTrace();
        }
    }

    /**
     * Closes every slot that has a playback with a normal close.
     */
    private void closeAll() {
        for (int i=0; i<WINDOWCOUNT; i++) {
            if(mSurfaceWindows[i] != null && mSurfaceWindows[i].playback != null) {                
                close(i, NORMALCLOSE);
            }
        }
    }

    /**
     * Logs out the slot's device unless another slot with a playback uses the same handle, or the
     * handle equals curDeviceHandl, the device the caller is about to reuse. A logged-out device
     * is also removed from mDeviceList so loginDevice will not return it again.
     */
    private void checkForHasChannel(int index, AV_HANDLE curDeviceHandl) {
        AV_HANDLE device = mSurfaceWindows[index].device;
        boolean hasChannel = false;
        for (int i=0; i<WINDOWCOUNT; i++) {
            if (mSurfaceWindows[i].playback != null && i != index && mSurfaceWindows[i].device == device) {
                hasChannel = true;
                break;
            }
            if (i == index && device == curDeviceHandl) {
                hasChannel = true;
                break;
            }
        }
        if (!hasChannel) {
            AVNetSDK.AV_Logout(device);
            //从设备列表中删除
            synchronized (mDeviceList) {
                mDeviceList.remove(device);
            }
        }
    }

    /**
     * Same check without a slot to skip: the device is logged out and removed from mDeviceList
     * when no slot with a playback uses it.
     */
    private void checkForHasChannel(AV_HANDLE device) {
        boolean hasChannel = false;
        for (int i=0; i<WINDOWCOUNT; i++) {
            if (mSurfaceWindows[i].playback != null) {
                if (mSurfaceWindows[i].device == device) {
                    hasChannel = true;
                    break;
                }
            }
        }
        if (!hasChannel) {
            AVNetSDK.AV_Logout(device);
            synchronized (mDeviceList) {
                mDeviceList.remove(device);
            }
        }
    }

    /**
     * Sets a slot's view to its rectangle, or to the whole video area when it is the chosen slot
     * in full screen. The surface is one pixel smaller and TEXTHEIGHT shorter while the label
     * shows: a 400-by-300 slot with its label gives a 399-by-279 surface.
     */
    private void resertSurfaceViewSize(SurfaceWindow nSurfaceWindow, int index){
        RelativeLayout SurfaceBack = nSurfaceWindow.SurfaceBack;
        BasicGLSurfaceView SurfaceView = nSurfaceWindow.SurfaceView;
        int x = nSurfaceWindow.WindowParam.start.x;
        int y = nSurfaceWindow.WindowParam.start.y;
        int nWindowWidth = nSurfaceWindow.WindowParam.end.x - nSurfaceWindow.WindowParam.start.x;
        int nWindowHeight = nSurfaceWindow.WindowParam.end.y - nSurfaceWindow.WindowParam.start.y;
        if(mIsFullScreen && index == mCurrentChooseId){
            x = 0;
            y = 0;
            if(mIsPortrait){
                nWindowWidth = mScreenWidth;
                nWindowHeight = mScreenWidth;
            }else{
                nWindowWidth = mScreenWidth - WIDTHEXT;
                nWindowHeight = mScreenHeight - mStatusBarHeight;
            }
        }
        SurfaceBack.setLayoutParams(new AbsoluteLayout.LayoutParams(nWindowWidth, 
                nWindowHeight, x, y));
        
        if(nSurfaceWindow.SurfaceText.getVisibility() == View.VISIBLE){
            nWindowHeight -= TEXTHEIGHT;
        }
        SurfaceView.setLayoutParams(new RelativeLayout.LayoutParams(nWindowWidth - 1, 
                nWindowHeight - 1));
    }

    /**
     * Number of slots visible in the current layout; callers loop over 0 to this count.
     */
    private int getShowWindowCount(){
        int nCount = 0;
        switch (mWindowMode) {
            case Four:
                nCount = 4;
                break;
            case Six:
                nCount = 6;
                break;
            case Nine:
                nCount = 9;
                break;
            case SixTeen:
                nCount = 16;
                break;
            default:
                break;
        }
        return nCount;
    }

    /**
     * Landscape setup: the larger dimension becomes the width whatever the display reported, the
     * video area gets its landscape size and offset, the landscape menu and device panel show, and
     * the device list is rebuilt when mAdapter is null, which onConfigurationChanged ensures.
     */
    private void getWidthScreen(){
        int tmpHW = mScreenWidth;
        int tmpW = mScreenHeight;
        mScreenWidth = (tmpHW > tmpW)?tmpHW:tmpW;
        mScreenHeight = (tmpHW < tmpW)?tmpHW:tmpW;
        int height = mScreenHeight - mStatusBarHeight;
        int width = mScreenWidth - WIDTHEXT;
        mSurfaceParentLayout.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
        mSurfaceParentLayout.setTranslationX(WIDTHCLOUDEXT);
       
    	mMenuHeightLayout.setVisibility(View.GONE);
		mSwitchWidthPanel.setVisibility(View.GONE);
		mSwitchHeightPanel.setVisibility(View.GONE);
		
		mMenuHeightParent.setVisibility(View.GONE);
        mMenuWidthParent.setVisibility(View.VISIBLE);
        mDeviceWidthPanel.setVisibility(View.VISIBLE);
		mMenuWidthLayout.setVisibility(View.VISIBLE);			
		
		getWidthSeekBar();
		if(null == mAdapter) {
			InitDeviceData(findViewById(R.id.device_width_layout));
		}
		if (mSoundOn) {
			mSoundWidth.setImageResource(R.drawable.menu_width_soundon);
		} else {
			mSoundWidth.setImageResource(R.drawable.menu_width_soundoff);
		}
    }

    /**
     * In landscape the seek panel sits at the bottom between the device panel and the menu, with a
     * background, and starts hidden.
     */
    private void getWidthSeekBar(){
        RelativeLayout.LayoutParams nLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        nLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.menu_width_parent);
        nLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.device_width_panel);
        nLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        nLayoutParams.bottomMargin = 20;
        nLayoutParams.leftMargin = 10;
        nLayoutParams.rightMargin = 10;
        mSeekBarPanel.setLayoutParams(nLayoutParams);
        mSeekBarPanel.setVisibility(View.GONE);
        mSeekBarPanel.setBackgroundResource(R.drawable.seekbar_bg);
    }

    /**
     * In portrait the seek panel sits between the video area and the menu, with no background, and
     * stays visible.
     */
    private void getHeightSeekBar(){
        RelativeLayout.LayoutParams nLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        nLayoutParams.addRule(RelativeLayout.ABOVE, R.id.menu_height_parent);
        nLayoutParams.addRule(RelativeLayout.BELOW, R.id.parent_layout);
        nLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mSeekBarPanel.setLayoutParams(nLayoutParams);
        mSeekBarPanel.setVisibility(View.VISIBLE);
        mSeekBarPanel.setBackgroundResource(0);
    }

    /**
     * Portrait setup: the smaller dimension becomes the width, the video area becomes a square of
     * that width with no offset, and only the portrait menu shows.
     */
    private void getHeightScreen(){
        int tmpHW = mScreenWidth;
        int tmpW = mScreenHeight;
        mScreenWidth = (tmpHW < tmpW)?tmpHW:tmpW;
        mScreenHeight = (tmpHW > tmpW)?tmpHW:tmpW;
        mSurfaceParentLayout.setLayoutParams(new RelativeLayout.LayoutParams(mScreenWidth, mScreenWidth));
        mSurfaceParentLayout.setTranslationX(0);
        
		mDeviceWidthPanel.setVisibility(View.GONE);
        mMenuWidthLayout.setVisibility(View.GONE);
        mSwitchWidthPanel.setVisibility(View.GONE);
        mSwitchHeightPanel.setVisibility(View.GONE);
        mMenuWidthParent.setVisibility(View.GONE);
        mMenuHeightParent.setVisibility(View.VISIBLE);
        mMenuHeightLayout.setVisibility(View.VISIBLE);
        
        getHeightSeekBar();
        if (mSoundOn) {
            mSoundHeight.setImageResource(
            		R.drawable.menu_height_soundon);
        } else {
            mSoundHeight.setImageResource(
            		R.drawable.menu_height_soundoff);
        }
    }

    /**
     * Swaps the portrait menu and its function panel with a slide; the panel takes the menu's
     * current height so it fills the same space.
     */
    private void channgeHeightSwitchPanel(){
        Animation nAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_top);
        if(mMenuHeightLayout.getVisibility() == View.VISIBLE){
            int nHeight = mMenuHeightLayout.getHeight();
            mMenuHeightLayout.setVisibility(View.GONE);
            mSwitchHeightPanel.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    nHeight));
            mSwitchHeightPanel.setVisibility(View.VISIBLE);
            mSwitchHeightPanel.startAnimation(nAnimation);
        }else{
            mMenuHeightLayout.setVisibility(View.VISIBLE);
            mSwitchHeightPanel.setVisibility(View.GONE);
            mMenuHeightLayout.startAnimation(nAnimation);
        }
    }

    /**
     * Swaps the landscape menu and its function panel with a slide.
     */
    private void channgeWidthSwitchPanel(){
        Animation nAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_left);
        if(mMenuWidthLayout.getVisibility() == View.VISIBLE){
            mMenuWidthLayout.setVisibility(View.GONE);
            mSwitchWidthPanel.setVisibility(View.VISIBLE);
            mSwitchWidthPanel.startAnimation(nAnimation);
        }else{
            mMenuWidthLayout.setVisibility(View.VISIBLE);
            mSwitchWidthPanel.setVisibility(View.GONE);
            mMenuWidthLayout.startAnimation(nAnimation);
        }
    }

    /**
     * exit() runs first, so playback, logins, the database and the GL views are released before
     * the next screen starts. Every screen gets the ids under "preId" and "preName".
     */
    private void goLivePreview() {
        exit();
        Intent i = new Intent();
        i.setClass(PlayBackActivity.this, LivePreviewActivity.class);
        i.putExtra("preId", nowIds);
        i.putExtra("preName", nowNames);
        startActivity(i);
        finish();
        // 动画效果
        overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
    }

    /**
     * Same hand-off as goLivePreview, to the event list.
     */
    private void goEventList() {
        exit();
        Intent i = new Intent();
        i.setClass(PlayBackActivity.this, EventListActivity.class);
        i.putExtra("preId", nowIds);
        i.putExtra("preName", nowNames);
        startActivity(i);
        finish();
        // 动画效果
        overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
    }

    /**
     * Same hand-off, to the map screen, with "type" set to 1.
     */
    private void goEmap() {
        exit();
        Intent i = new Intent();
        i.setClass(PlayBackActivity.this, EMapGridtActivity.class);
        i.putExtra("type", 1);
        i.putExtra("preId", nowIds);
        i.putExtra("preName", nowNames);
        startActivity(i);
        finish();
        // 动画效果
        overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
    }

    /**
     * Same hand-off, to settings, with "type" set to 1.
     */
    private void goConfig() {
        exit();
        Intent i = new Intent();
        i.setClass(PlayBackActivity.this, ConfigActivity.class);
        i.putExtra("preId", nowIds);
        i.putExtra("preName", nowNames);
        i.putExtra("type", 1);
        startActivity(i);
        finish();
        // 动画效果
        overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
    }

    /**
     * Tears down in an order that matters: closeAll first, while the slots and their device
     * handles still exist so logouts can happen, then the database, then the GL views, whose slots
     * are set to null.
     */
    private void exit() {
    	closeAll();
        if(mDataBase != null && mDataBase.isOpen()) {
            mDataBase.close();
            mDataBase = null;
        }
        for(int i = 0; i < WINDOWCOUNT; i ++){
            if(mSurfaceWindows[i] != null){               
                mSurfaceWindows[i].SurfaceView.uninit();
                mSurfaceWindows[i] = null;
            }
        }
        // Only asks the VM to collect.
        System.gc();
    }

    /**
     * 
     * 停止隐藏
     */
    private void stopHide() {
        // Landscape only: stops the counter, cancels any running slide-out, and drops the thread
        // reference so startHide will create a new thread; the old one exits on its next check of
        // mbHideBar.
        if (!mIsPortrait) {
            mbHideBar = false;
            mShowSecond = 0;
            mSeekBarPanel.clearAnimation();
            mHideThread = null;
        }
    }

    /**
     * 重置隐藏 
     */
    private void resetHide() {
        // Landscape only: shows the panel again if hidden, resets the animation and restarts the
        // five-second count.
        if (!mIsPortrait) {
            if (mSeekBarPanel.getVisibility() == View.GONE) {
                mSeekBarPanel.setVisibility(View.VISIBLE);
            }
            mAnimation.reset();
            mShowSecond = 0;
        }
    }

    /**
     * 启动隐藏
     */
    private void startHide() {
        // Landscape only: restarts the count and reuses the running thread when there is one.
        if (!mIsPortrait) {
            mShowSecond = 0;
            mbHideBar = true;
            if (mHideThread == null) {
                mHideThread = new HideControlBarThread();
                mHideThread.start();
            }
        }
    }

    /**
     * Rebuilds the push list from preferences, then shows it in a popup below the tapped view.
     */
    private void openPushList(View v) {
        InitPushData();
        initPushView(v);
    }

    /**
     * Rebuilds the list from scratch from the messages in the "pushMessage" preferences: the
     * String values. The int bookkeeping values "first" and "last" beside them are skipped.
     */
    private void InitPushData() {
        mPushDeviceList = null;
        mPushDeviceList = new ArrayList<Map<String, String>>();
        SharedPreferences pushMessage = getSharedPreferences("pushMessage",
                Context.MODE_PRIVATE);
        Map<String, ?> pushMap = pushMessage.getAll();
        Iterator<?> it = pushMap.entrySet().iterator();
        while (it.hasNext()) {
            Entry<String, String> entry = (Entry<String, String>) it.next();
            // Only String values are messages; the int bookkeeping entries fail this test and are
            // skipped.
            if (!(pushMap.get(entry.getKey()) instanceof String)) continue;
            String msg = entry.getValue();
            String pushMsg[] = msg.split("::");
            String strDevName = pushMsg[0];
            // Channel numbers are stored from 0 and shown from 1: "2" is listed as channel 3.
            String strChnNum = String.valueOf(Integer.parseInt(pushMsg[2]) + 1);
            String strAlarmType = UIUtility.getAlarmStringByType(
                    getApplicationContext(), pushMsg[3]);
            String strDateTime = pushMsg[4];
            Map<String, String> showMap = new HashMap<String, String>();
            // The preference key is kept so a row can be deleted and so the list can be ordered by
            // it.
            showMap.put("alarmKey", entry.getKey());
            showMap.put("alarmType", strAlarmType);
            showMap.put("alarmDevice",
                    strDevName + " - " + getString(R.string.channel_id) + " "
                            + strChnNum);
            showMap.put("alarmTime", strDateTime);
            showMap.put("alarmMsg", msg);
            mPushDeviceList.add(showMap);
        }
        // Newest first, as ordered by numeric key.
        sort(mPushDeviceList);
    }

    /**
     * Shows the push list in a focusable popup 400 pixels wide, 500 high in portrait or two thirds
     * of the screen height in landscape, replacing any other popup. Tapping a row opens its
     * message with openPushChannel.
     */
    private void initPushView(View v) {
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View pushView = inflater.inflate(R.layout.push_message_list, null);

        ImageView deleteView = (ImageView) pushView
                .findViewById(R.id.delete_push);
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        PlayBackActivity.this);
                builder.setTitle(R.string.dahua)
                        .setMessage(R.string.clear_push).setCancelable(false)
                        .setPositiveButton(R.string.confirm,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog, int id) {
                                        SharedPreferences pushMessage = getSharedPreferences(
                                                "pushMessage",
                                                Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = pushMessage
                                                .edit();
                                        // Clearing removes every key in the file, the bookkeeping
                                        // entries included.
                                        editor.clear();
                                        editor.commit();
                                        InitPushData();
                                        mPushAdapter.notifyDataSetChanged();
                                    }
                                })
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                }).show();
            }
        });
        ImageView alterView = (ImageView) pushView.findViewById(R.id.alter_push);
        alterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEditMode == false) {
                    mEditMode = true;
                } else {
                    mEditMode = false;
                }
                mPushAdapter.notifyDataSetChanged();
            }
        });
        ListView pushList = (ListView) pushView
                .findViewById(R.id.push_message_list);
        // The list passed to the constructor is mDeviceList, but myAdapter counts and draws from
        // mPushDeviceList.
        mPushAdapter = new myAdapter(PlayBackActivity.this,
                R.layout.push_message_item, mDeviceList);
        pushList.setAdapter(mPushAdapter);
        pushList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                // The full message is read back from the hint of the row's first child, which
                // getView set on the push_id text view.
                RelativeLayout r = (RelativeLayout) arg1;
                TextView idText = (TextView) r.getChildAt(0);
                String msg = idText.getHint().toString();
                openPushChannel(msg);
                hidePopWindow();
            }
        });

        int height;
        hidePopWindow();
        if (mIsPortrait) {
            height = 500;
        } else {
            height = 2 * mScreenHeight / 3;
        }

        mPopupWindow = new PopupWindow(pushView, 400, height);

        Drawable d = mActivity.getResources().getDrawable(
                R.drawable.dh_background);
        mPopupWindow.setBackgroundDrawable(d);
        mPopupWindow.setFocusable(true);
        mPopupWindow.update();
        mPopupWindow.showAsDropDown(v, 0, 0);
    }

    /**
     * Bubble sort by numeric "alarmKey", largest first: keys 3, 7, 5 end up as 7, 5, 3. A key that
     * is not a number throws NumberFormatException.
     */
    private void sort(List<Map<String, String>> list) {
        for (int i = 0; i < list.size(); i++) {
            for (int j = 0; j < list.size() - i - 1; j++) {
                int key1 = Integer.parseInt(list.get(j).get("alarmKey"));
                int key2 = Integer.parseInt(list.get(j + 1).get("alarmKey"));
                if (key1 < key2) {
                    Map<String, String> tempMap = list.get(j);
                    list.set(j, list.get(j + 1));
                    list.set(j + 1, tempMap);
                }
            }
        }
    }

    /**
     * Portrait device list popup, 300 pixels wide. Building it rebinds sTime, eTime,
     * mDeviceListView, mPictureView and mAdapter to the views of this popup.
     */
    private void showDeviceListPopWindow(View v) {
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View deviceView = inflater.inflate(R.layout.playback_list, null);
        deviceView.setBackgroundResource(R.drawable.popwindow_bg);

        InitDeviceData(deviceView);

        int height;
        hidePopWindow();
        if (mIsPortrait) {
            height = 500;
        } else {
            height = mScreenHeight / 2;
        }
        mPopupWindow = new PopupWindow(deviceView, 300, height);
        Drawable d = mActivity.getResources().getDrawable(
                R.drawable.dh_background);
        mPopupWindow.setBackgroundDrawable(d);
        mPopupWindow.setFocusable(true);
        mPopupWindow.update();
        mPopupWindow.showAsDropDown(v, 0, 0);

    }

    /**
     * Date and time chooser for a range button, preset to the current hour. Landscape uses a popup
     * and applies the choice when it is dismissed in any way; portrait uses a dialog and applies
     * it only on confirm, titled by which button was tapped.
     */
    private void showDatePopWindow(final View v) {
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dateView = inflater.inflate(R.layout.playback_date, null);
        final DatePicker date = (DatePicker) dateView
                .findViewById(R.id.playback_date);
        final TimePicker time = (TimePicker) dateView
                .findViewById(R.id.playback_time);
        time.setIs24HourView(true);
        Time t = new Time();
        t.setToNow();
        time.setCurrentHour(t.hour);

        if (!mIsPortrait) {
            hidePopWindow();
            mPopupWindow = new PopupWindow(dateView, LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
            mPopupWindow.setFocusable(true);
            mPopupWindow.update();
            mPopupWindow.showAsDropDown(v, 0, 0);
            mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    setDate(date, time, v);
                }
            });
        } else {
            int titleId;
            if (v == sTime)
                titleId = R.string.playBack_startTime;
            else
                titleId = R.string.playBack_endTime;
            dateView.setBackgroundResource(0);
            new AlertDialog.Builder(this).setIconAttribute(android.R.attr.alertDialogIcon).setTitle(titleId).setView(dateView).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    date.clearFocus();
                    time.clearFocus();

                    date.invalidate();
                    time.invalidate();
                    setDate(date, time, v);
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            }).show();
        }
    }

    /**
     * Applies a picked date and time to the tapped button's text and tag, seconds set to 0, and
     * keeps start no later than end by moving the other button: with end at 10:00, picking a start
     * of 11:00 moves the end to 11:00 too.
     */
    private void setDate(DatePicker date, TimePicker time, View v) {
        int year = date.getYear();
        int month = date.getMonth() + 1;
        int day = date.getDayOfMonth();

        int hour = time.getCurrentHour();
        int minute = time.getCurrentMinute();
        String text = null;
        Time t = new Time();
        // android.text.format.Time months start at 0, so month - 1 is passed back.
        t.set(0, minute, hour, day, month - 1, year);
        if (v == sTime) {
            text = String.format("%d-%02d-%02d  %02d:%02d", year, month, day,
                    hour, minute);
            Time endTime = new Time();
            endTime.set((Long) eTime.getTag());
            if (t.after(endTime)) {
                String endText = String.format("%d-%02d-%02d  %02d:%02d", year,
                        month, day, hour, minute);
                eTime.setText(endText);
                eTime.setTag(t.toMillis(true));
            }
        } else if (v == eTime) {
            text = String.format("%d-%02d-%02d  %02d:%02d", year, month, day,
                    hour, minute);
            Time startTime = new Time();
            startTime.set((Long) sTime.getTag());
            if (t.before(startTime)) {
                String startText = String.format("%d-%02d-%02d  %02d:%02d",
                        year, month, day, hour, minute);
                sTime.setText(startText);
                sTime.setTag(t.toMillis(true));
            }
        }

        Button btn = (Button) v;
        btn.setText(text);
        btn.setTag(t.toMillis(true));

    }

    private void hidePopWindow() {
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        }

    }

    /**
     * Binds the range buttons, list, picture panel and tree adapter inside the given layout. The
     * default range is the last hour, so at 14:25 the range is 13:25 to 14:25.
     */
    private void InitDeviceList(View deviceLayout) {
        sTime = (Button) deviceLayout.findViewById(R.id.playback_stime);
        Time t = new Time();
        t.setToNow();
        int year = t.year;
        int month = t.month + 1;
        int day = t.monthDay;

        int hour = t.hour;
        int minute = t.minute;
        long millis = t.toMillis(true);
        eTime = (Button) deviceLayout.findViewById(R.id.playback_etime);
        eTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDatePopWindow(v);
            }
        });

        String eText = String.format("%d-%02d-%02d  %02d:%02d", year, month,
                day, hour, minute);
        eTime.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dh_endtime, 0,
                0, 0);
        eTime.setText(eText);
        eTime.setTag(t.toMillis(true));

        // Fields are re-read after going back an hour, so a range starting before midnight gets
        // the previous day.
        t.set(millis - 1 * 3600000);
        year = t.year;
        month = t.month + 1;
        day = t.monthDay;
        hour = t.hour;
        minute = t.minute;

        String sText = String.format("%d-%02d-%02d  %02d:%02d", year, month,
                day, hour, minute);
        sTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDatePopWindow(v);
            }
        });

        sTime.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dh_starttime,
                0, 0, 0);
        sTime.setText(sText);
        sTime.setTag(t.toMillis(true));

        mDeviceListView = (ListView) deviceLayout
                .findViewById(R.id.playback_list);

        mPictureView = (LinearLayout) deviceLayout
                .findViewById(R.id.play_back_pic_list);
        ImageButton picChannelBack = (ImageButton) mPictureView
                .findViewById(R.id.picture_channel_back);
        picChannelBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPictureView.setVisibility(View.GONE);
                mDeviceListView.setVisibility(View.VISIBLE);
            }
        });

        mAdapter = new TreeViewAdapter(PlayBackActivity.this);
        mDeviceListView.setAdapter(mAdapter);
        mDeviceListView.setOnTouchListener(new View.OnTouchListener() {
            // Held by the listener across events and reset to -1 after each drop on a window.
            int index = -1;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mLongTouch && !mIsPortrait) { // After a long click, the
                    // pop window follows the
                    // moving finger
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_MOVE:
                            int rawX = (int) event.getRawX();
                            int rawY = (int) event.getRawY();
                            // Drag popup follows the finger, offset so it sits left of and above
                            // the touch point.
                            mPopupWindow.update(rawX - 150, rawY - 18, -1, -1);
                            break;
                        case MotionEvent.ACTION_UP:
                            // Drop operation judgment
                            mLongTouch = false;
                            mPopupWindow.dismiss();
                            mAdapter.notifyDataSetChanged();
                            // Raw x is moved into parent-layout coordinates by subtracting the
                            // landscape offset; raw y is compared unchanged.
                            int clickX = (int) event.getRawX() - WIDTHCLOUDEXT;
                            int clickY = (int) event.getRawY();
                            int showWindowCount = getShowWindowCount();
                            for (int i = 0; i < showWindowCount; i++) {
                                WindowParam tempParam = mSurfaceWindows[i].WindowParam;
                                if (tempParam == null) {
                                    continue;
                                }
                                if ((tempParam.start.x < clickX)
                                        && (clickX < tempParam.end.x)
                                        && (tempParam.start.y < clickY)
                                        && (clickY < tempParam.end.y)) {
                                    index = i;
                                    break;
                                }
                            }

                            // Drop window id.
                            if (index != -1) {
                                // The channel is opened only after every slot has been checked and
                                // found not to hold it, which is when the loop reaches slot 15; a
                                // match shows a toast and cancels the drop.
                                for (int i = 0; i < WINDOWCOUNT; i++) {
                                    int openId = -1;
                                    if (mSurfaceWindows[i].playback != null) {
                                        openId = mSurfaceWindows[i].localChannelId;
                                    }

                                    if (openId == mCurrentElement.getId()) {
                                        String text = getString(R.string.channel_is_open);
                                        showToastCenter(text);
                                        index = -1;
                                        break;
                                    }

                                    if (i == 15) {
                                        openChanneById(mCurrentElement.getId(),
                                                mCurrentElement.getNum(),
                                                mCurrentElement.getParentName(),
                                                mCurrentElement.getName(),
                                                index);
                                        index = -1;
                                    }

                                }

                            }
                            break;
                    }
                }
                return false;
            }
        });

        mDeviceListView
                .setOnItemLongClickListener(new OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> arg0,
                            View arg1, int arg2, long arg3) {
                        // Long press on a channel row in landscape starts a drag: a floating image
                        // appears at the row's screen position and the row is hidden until the
                        // drop's notifyDataSetChanged redraws it, since getView sets every row
                        // visible.
                        mCurrentElement = mParentList.get(arg2);
                        if (!mIsPortrait // If portrait, you can't drag and drop
                                && !mCurrentElement.isMhasChild()) {
                            ImageView mFlingView = new ImageView(
                                    PlayBackActivity.this);
                            mFlingView.setAdjustViewBounds(true);
                            mFlingView.setScaleType(ScaleType.CENTER);
                            mFlingView.setImageResource(R.drawable.select_cell);
                            if (null != mPopupWindow) {
                                mPopupWindow.dismiss();
                                mPopupWindow = null;
                            }
                            mPopupWindow = new PopupWindow(mFlingView,
                                    LayoutParams.WRAP_CONTENT,
                                    LayoutParams.WRAP_CONTENT);
                            Rect rect = new Rect();
                            arg1.getGlobalVisibleRect(rect);
                            mPopupWindow.showAtLocation(mRootView,
                                    Gravity.LEFT | Gravity.TOP, rect.left,
                                    rect.top);
                            mLongTouch = true; // After a long click, the pop
                            // window follows the moving
                            // finger.
                            arg1.setVisibility(View.INVISIBLE);
                        }
                        return false;
                    }
                });

        // A channel row opens in the chosen slot unless some slot already plays it. A row with
        // children toggles expansion, except in landscape picture mode, where it opens the picture
        // grid for that device instead.
        mDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                mCurrentElement = mParentList.get(arg2);

                if (!mCurrentElement.isMhasChild()) {

                    for (int i = 0; i < WINDOWCOUNT; i++) {
                        int openId = -1;
                        if (mSurfaceWindows[i].playback != null) {
                            openId = mSurfaceWindows[i].localChannelId;
                        }

                        if (openId == mCurrentElement.getId()) {
                            String text = getString(R.string.channel_is_open);
                            showToastCenter(text);
                            return;
                        }
                    }
                    hidePopWindow();
                    openChanneById(mCurrentElement.getId(), mCurrentElement.getNum(), mCurrentElement.getParentName(), mCurrentElement.getName(), mCurrentChooseId);
                } else {
                    if (mCurrentElement.isExpanded()) {
                        if (mIsPicChannel && !mIsPortrait) {
                            openPictureChannel(mCurrentElement);
                        } else {
                            mCurrentElement.setExpanded(false);

                            // Collapsing removes the consecutive rows below with a deeper level.
                            ArrayList<ListElement> temp = new ArrayList<ListElement>();
                            for (int i = arg2 + 1; i < mParentList.size(); i++) {
                                if (mCurrentElement.getLevel() < mParentList
                                        .get(i).getLevel()) {
                                    temp.add(mParentList.get(i));
                                } else {
                                    break;
                                }
                            }
                            mParentList.removeAll(temp);
                            mAdapter.notifyDataSetChanged();
                        }
                    } else {
                        if (mIsPicChannel && !mIsPortrait) {
                            openPictureChannel(mCurrentElement);
                        } else {
                            mCurrentElement.setExpanded(true);
                            int level = mCurrentElement.getLevel();
                            int i, j;
                            int nextLevel = level + 1;
                            // Expanding inserts each matching row at arg2 + 1; walking mAllList
                            // backwards makes the children come out in their original order. Index
                            // 0, the first device row, is never visited.
                            if (!mCurrentElement.isMhasParent()) {
                                for (i = mAllList.size() - 1; i > 0; i--) {
                                    j = 1;
                                    if (mCurrentElement.getId() == mAllList
                                            .get(i).getParent()) {
                                        mAllList.get(i).setLevel(nextLevel);
                                        mAllList.get(i).setExpanded(false);
                                        mParentList.add(arg2 + j, mAllList
                                                .get(i));
                                        j++;
                                    }
                                }
                            } else {
                                // Rows with a parent match children by group id, or by the -4
                                // parent when the clicked row's id is -4.
                                for (i = mAllList.size() - 1; i > 0; i--) {
                                    j = 1;
                                    if ((mCurrentElement.getId() == mAllList
                                            .get(i).getGroupId())
                                            || (mCurrentElement.getId() == -4 && mAllList
                                            .get(i).getParent() == -4)) {
                                        mAllList.get(i).setLevel(nextLevel);
                                        mAllList.get(i).setExpanded(false);
                                        mParentList.add(arg2 + j, mAllList
                                                .get(i));
                                        j++;
                                    }
                                }
                            }
                            mAdapter.notifyDataSetChanged();

                        }
                    }
                }
            }
        });
    }

	/**
	 * Reloads both tree lists from the database: device rows are shown at level 0, channel rows go
	 * only into mAllList at level 1 until a device is expanded. Then the list views are bound.
	 */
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
			// deviceId comes from an integer column, so building the query by concatenation only
			// ever adds a number.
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

	/**
	 * Shows the picture grid for the channels of mCurrentElement, closing any grid shown before. A
	 * channel dropped from the grid opens in the visible slot under the drop point, compared with
	 * slot rectangles without any offset.
	 */
	private void openPictureChannel(ListElement element) {
		ArrayList<ListElement> channelList = new ArrayList<ListElement>();
		int len = mAllList.size();
	
		int deviceId = mCurrentElement.getId();
		for(int i=0;i<len;i++){
			if(deviceId == mAllList.get(i).getParent()){
				channelList.add(mAllList.get(i));
			}
		}
		GridView gridView = (GridView)mPictureView.findViewById(R.id.picture_channel_grid);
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
					if(tempParam != null && tempParam.start.x < x && x < tempParam.end.x && tempParam.start.y < y && y< tempParam.end.y){
						index = i;
						break;
					}
				}
				if(index != -1){ 
					for(int i=0;i<WINDOWCOUNT;i++){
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
					// The path is kept for onResolutionChange, which saves a snapshot there once
					// the stream shows a supported size.
					mPictureChannelPath = path;
					openChanneById(element.getId(),element.getNum(),element.getParentName(),element.getName(),index);
				}
			}
		});
		
		mDeviceListView.setVisibility(View.GONE);
		mPictureView.setVisibility(View.VISIBLE);
	}

	/**
	 * Closes the picture grid helper and forgets it.
	 */
	private void closePictureChannel(){
		if(mPictureChannel != null){
			mPictureChannel.close();
			mPictureChannel = null;
		}
	}

	/**
	 * Shows a one-button dialog from any thread; its button also dismisses the current progress
	 * dialog.
	 */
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
						if(mProgressDialog != null && mProgressDialog.isShowing()){
							mProgressDialog.dismiss();
						}
					}
				})
				.show();
			}
		});
	}

	/**
	 * Opens a channel by time range in the given slot on a worker thread: log in or reuse the
	 * device, check the channel number and replay permission, read the range from the button tags,
	 * stop any playback in the slot, start the new one and report through mHandler.
	 */
	private void openChanneById(final int localChannelId,final int channelNum,final String deviceName,final String channelName,final int index){
		mProgressDialog =  ProgressDialog.show(this, getString(R.string.wait), getString(R.string.connect));
		mProgressDialog.setCancelable(false);
		new Thread("PlayBackThread_"+(++mThreadIndex)){
			public void run() {
				AV_OUT_Login outLoginParam = new AV_OUT_Login();
				AV_HANDLE device = loginDevice(localChannelId,outLoginParam);
				if(device == null){
					Message m = mHandler.obtainMessage();
					Bundle b = new Bundle();
					m.what = LOGINDEVICEFAILED;
					b.putInt("resId", mHelper.getMsg(outLoginParam.emErrorCode));
					m.setData(b);
					mHandler.sendMessage(m);
					mProgressDialog.dismiss();
				}else{
					// Devices rejected by UIUtility.filtrateDevice get a dialog, whose button
					// dismisses the progress dialog.
					if(UIUtility.filtrateDevice(device)){
						showMyDialog(R.string.not_support_device);
						return;
					}
					int channelCount = ((CDevice)device).getDevInfo().channelcount;
					if(channelNum >= channelCount){
						Message msg = new Message();
						msg.what = LOGINDEVICEFAILED;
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
					// A failed permission query logs the device out unless a slot still plays from
					// it.
					boolean operate = AVNetSDK.AV_QuerryUserInfo(device,inParam,outParam); 
					if(!operate){
						Message m = mHandler.obtainMessage();
						Bundle b = new Bundle();
						m.what = PLAYBACKFAILED;
						b.putInt("resId", R.string.getAuthTimeOut);
						m.setData(b);
						mHandler.sendMessage(m);
						checkForHasChannel(device);
						mProgressDialog.dismiss();}	
					else if(!outParam.bHasPermission){
								Message m = mHandler.obtainMessage();
								Bundle b = new Bundle();
								m.what = PLAYBACKFAILED;
								b.putInt("resId", R.string.no_operate);
								m.setData(b);
								mHandler.sendMessage(m);
								mProgressDialog.dismiss();
							}else{
					Time startTime = new Time();
					startTime.set((Long) sTime.getTag());
					int sYear = startTime.year ;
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
					// When start equals end, the end gets 59 seconds so the range is one minute:
					// 10:15 to 10:15 becomes 10:15:00 to 10:15:59.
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
					// The slot index returns in onRecordInfo as outParam.
					refInParam.pUserParam = index;
					// A slot already playing is stopped first; checkForHasChannel keeps the login
					// when the old device is the one being opened.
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
						m.what = PLAYBACKFAILED;
						b.putInt("resId", mHelper.getMsg(AVNetSDK.AV_GetLastError()));
						m.setData(b);
						mHandler.sendMessage(m);
						mProgressDialog.dismiss();
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								close(mCurrentChooseId, NORMALCLOSE);
							}
						});
					}else{	
						// Handles are stored before the success message so callbacks can find the
						// slot.
						mSurfaceWindows[index].open(device,playback,channelNum,localChannelId);
						String textName = new StringBuilder(String.valueOf(deviceName)).append("-").append(channelName).toString();
						Message m = mHandler.obtainMessage();
						Bundle b = new Bundle();
						m.what = PLAYBACKSUCCESS;
						b.putInt("num", index);
						b.putInt("localChannelId", localChannelId);
						b.putString("textName", textName);
						m.setData(b);
						mHandler.sendMessage(m);
						mProgressDialog.dismiss();
						// Sound is switched only when the new playback is in the chosen slot.
						if(mSoundOn && mSurfaceWindows[index].playback != null && index == mCurrentChooseId){
							for(int i=0;i<WINDOWCOUNT;i++){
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
	 * Finds the device that owns the local channel, returns an already logged-in device with the
	 * same IP and port, or logs in and adds it to mDeviceList. A channel with no device row gives
	 * null without touching outLoginParam, so the error text comes from whatever emErrorCode
	 * holds.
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
			// After a new login, channel names are fetched on another thread and written into the
			// tree and database.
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
	 * Applies the channel names read from a device on the UI thread. In landscape the tree drops
	 * rows for channels numbered at or above the name count and renames the others; the database
	 * then drops those rows, updates or inserts one row per name and stores the count. With eight
	 * names and four old rows, numbers 0 to 3 are updated and 4 to 7 inserted.
	 */
	private void updateLocalName(final String[] channelNames,final int deviceId){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(channelNames != null){
					int len = channelNames.length;
					Cursor c;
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
					// Numbers below the old row count are treated as existing rows, so this relies
					// on the remaining rows being numbered 0 up to preCount - 1.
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
	 * Joins records whose end equals the next record's start exactly, comparing only neighbours in
	 * list order: 10:00-10:30 and 10:30-10:45 become 10:00-10:45, while a record starting one
	 * second after the previous end stays separate.
	 */
	private List<RecordInfo> mergeRecordInfo(List<RecordInfo> lstRecordInfo) {
		List<RecordInfo> nlstRecordInfo = new ArrayList<RecordInfo>();
		for (RecordInfo info : lstRecordInfo) {
			
			if (nlstRecordInfo.size() == 0) {
				nlstRecordInfo.add(new RecordInfo(info));
			} else {
				RecordInfo lastRI = nlstRecordInfo.get(nlstRecordInfo.size() - 1);
				if (0 == ProtocolDefine.timeCmp(lastRI.m_endTime, info.m_startTime)) {
					lastRI.m_endTime = info.m_endTime;
				} else {
					nlstRecordInfo.add(new RecordInfo(info));
				}
			}
		}
		return nlstRecordInfo;
	}

	/**
	 * Stores the range and merged records for one slot and sets its first page: the page starts at
	 * the range start, not on a boundary, and ends at the next mPlayTime boundary or the last
	 * record's end, whichever is earlier. With a start at 7500 and 3600-second pages, the first
	 * page is 7500 to 10800. An empty record list throws.
	 */
	private void channgeRecordInfo(int index,AV_Time startTime,AV_Time endTime,List<RecordInfo> inLstRecordInfo,boolean update){
		List<RecordInfo> lstRecordInfo = mergeRecordInfo(inLstRecordInfo);
		for(int i=0;i<WINDOWCOUNT;i++){
			if(i == index){
			mPlayTimes[i].startTime = startTime;
			mPlayTimes[i].endTime = endTime;
			mPlayTimes[i].allRecordList = lstRecordInfo;
			mPlayTimes[i].currentPlayTime = startTime;
			mPlayTimes[i].seekStartTime = startTime;
			// the seek range ends at the next mPlayTime boundary or at the end of the last record, whichever comes first
			long nFirstFileStartTime = ProtocolDefine.getSeconds(startTime);
			long nNextHour = nFirstFileStartTime + (mPlayTime - nFirstFileStartTime % mPlayTime);
			RecordInfo lastRecordFile = lstRecordInfo.get(lstRecordInfo.size() - 1);
			long nLastFileEndTime = ProtocolDefine.getSeconds(lastRecordFile.m_endTime);
			mPlayTimes[i].seekEndTime = ProtocolDefine.getAV_Time(Math
					.min(nNextHour, nLastFileEndTime));
			List<RecordInfo> nSeekRecordList = new ArrayList<RecordInfo>();
			// Records ending inside the page are kept whole and one crossing the page end is cut
			// there.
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
			// update lets the caller skip the seek bar refresh; onRecordInfo always asks for it.
			if(i == mCurrentChooseId && update){
				updateSeek(mPlayTimes[i].seekStartTime, mPlayTimes[i].currentPlayTime, mPlayTimes[i].seekEndTime, mPlayTimes[i].seekRecordList);
			}
			}
		}
	}

	/**
	 * Shows a page on the seek bar: its maximum is the page length in seconds and each record
	 * becomes a clip of second offsets from the page start. A null start clears the bar and
	 * labels. It may be called off the UI thread, so the text labels are set through
	 * runOnUiThread.
	 */
	private void updateSeek(AV_Time startTime, AV_Time currentTime,
			AV_Time endTime, List<RecordInfo> lstRecordInfo) {
		if (startTime != null) {
			long mStartTime = ProtocolDefine.getSeconds(startTime);
			long maxPro = ProtocolDefine.getSeconds(endTime) - mStartTime;

			final String sTime = String.format("%02d:%02d:%02d",
					startTime.nHour, startTime.nMinute, startTime.nSecond);
			final String eTime = String.format("%02d:%02d:%02d", endTime.nHour,
					endTime.nMinute, endTime.nSecond);
			final String curTime = String.format("%02d:%02d:%02d",
					currentTime.nHour, currentTime.nMinute, currentTime.nSecond);
			mSeekBar.setMax(maxPro);

			ArrayList<ClipRect> clips = new ArrayList<ClipRect>();
			for (int i = 0; i < lstRecordInfo.size(); i++) {
				int start = (int) (ProtocolDefine
						.getSeconds(lstRecordInfo.get(i).m_startTime) - mStartTime);
				int end = (int) (ProtocolDefine
						.getSeconds(lstRecordInfo.get(i).m_endTime) - mStartTime);
				ClipRect cp = new ClipRect(start, end);
				clips.add(cp);
			}
			mSeekBar.setClipRects(clips);
			runOnUiThread(new Runnable() {
				public void run() {
					mStartTimeView.setText(sTime);
					mEndTimeView.setText(eTime);
					mCurrentTimeView.setText(curTime);
					mSeekBar.invalidate();
				}
			});
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					mSeekBar.clear();
					mStartTimeView.setText("00:00:00");
					mEndTimeView.setText("00:00:00");
					mCurrentTimeView.setText("00:00:00");
					mSeekBar.invalidate();
				}
			});
		}
	}

	/**
	 * Login connection callback: a device going offline is dropped from mDeviceList so the next
	 * open logs in again.
	 */
	@Override
    public int onConnectStatus(AV_HANDLE hLoginID, boolean bOnline, String strDevIp, int nDevPort,
            Object pUserParam)
    {
        if(!bOnline)
        {
            // 进入下面代码表示掉线
            synchronized(mDeviceList){
                if(mDeviceList.contains(hLoginID)){
                    mDeviceList.remove(hLoginID);
                }
            }    
        }
        return 0;
    }

	@Override
	public void onFrameLost(AV_HANDLE hHandle) {
	}

	@Override
	public void onFrameRateChange(AV_HANDLE hHandle, int nFrameRate) {

	}

	/**
	 * A stream the player cannot decode closes its slot with the matching label.
	 */
	@Override
	public void onNotSupportedEncode(AV_HANDLE hHandle) {
		final AV_HANDLE handleTmp = hHandle;
		runOnUiThread(new Runnable() {
			public void run() {
				for (int i = 0; i < WINDOWCOUNT; i++) {
					if (mSurfaceWindows[i] != null
							&& mSurfaceWindows[i].playback == handleTmp) {
						close(i, NOTSUPPORTCLOSE);
						break;
					}
				}
			}
		});
	}

	/**
	 * Called with playback positions. A position inside the slot's page moves the bar and time
	 * label on the UI thread, unless the user is dragging or the slot is not chosen. A position
	 * outside the page but inside the whole range rebuilds the page around it, which moves the
	 * page forward as playback crosses a boundary.
	 */
	@Override
    public int onPlayPos(AV_HANDLE hPlayBackHandle, AV_PlayPosInfo pPlayPos, Object objUserParam)
    {
	    final AV_Time time = pPlayPos.curTime;
	    // Positions for every window are dropped while the chosen window has no playback handle,
	    // or once exit() has emptied the windows.
	    if (mSurfaceWindows[mCurrentChooseId] != null && mSurfaceWindows[mCurrentChooseId].playback != null) {
	        int temp = -1;
	        for (int i = 0; i < WINDOWCOUNT; i++) {
	            if (mSurfaceWindows[i] != null
	                    && hPlayBackHandle == mSurfaceWindows[i].playback) {
	                temp = i;
	                break;
	            }
	        }
	        
	        if(temp == -1){
	            return 0;
	        }
	        
	        final int currtentId = temp;
	        
	        // Positions are ignored until record info has given the slot a page.
	        if(time == null || mPlayTimes[currtentId] == null || mPlayTimes[currtentId].seekStartTime == null || mPlayTimes[currtentId].seekEndTime == null){
	            return 0;
	        }
	        
	        int startExt = ProtocolDefine.timeCmp(time, mPlayTimes[currtentId].seekStartTime);
	        int endExt = ProtocolDefine.timeCmp(time, mPlayTimes[currtentId].seekEndTime);
	        if(startExt >= 0 && endExt <= 0){
	            runOnUiThread(new  Runnable (){
                    @Override
                    public void run() {
                        try {
                            mPlayTimes[currtentId].currentPlayTime = time;
                            long nCurTime = ProtocolDefine.getSeconds(mPlayTimes[currtentId].currentPlayTime);
                            long nStartTime = ProtocolDefine.getSeconds(mPlayTimes[currtentId].seekStartTime);
                            if (!mbTrackSeekbar && currtentId == mCurrentChooseId) {
                                mSeekBar.setProgress((int)(nCurTime - nStartTime));
                                String curTime = String.format("%02d:%02d:%02d",
                                        time.nHour, time.nMinute, time.nSecond);
                                mCurrentTimeView.setText(curTime);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
	            return 0;
	        }
	        
	        startExt = ProtocolDefine.timeCmp(time, mPlayTimes[currtentId].startTime);
            endExt = ProtocolDefine.timeCmp(time, mPlayTimes[currtentId].endTime);
            if(startExt >= 0 && endExt <= 0){
                updateNextOrPre(time, currtentId);
                return 0;
            }
	    }
	    return 0;
    }

	/**
	 * Record info arrives with the slot index that was passed as pUserParam.
	 */
	@Override
	public void onRecordInfo(Object outParam, final AV_Time startTime,
			final AV_Time endTime, final List<RecordInfo> inLstRecordInfo) {
		channgeRecordInfo((Integer) outParam, startTime, endTime, inLstRecordInfo,
				true);
	}

	/**
	 * End of playback: the slot seeks back to the range start, pauses, and resets its page and
	 * labels to the first page. A slot already paused or no longer found is skipped.
	 */
	@Override
	public void playBackFinish(AV_HANDLE hHandle) {
        final AV_HANDLE nHandle = hHandle;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
                Log.d("aa", "HD play back finish");
                int index = -1;
                for (int i = 0; i < WINDOWCOUNT; i++) {
                    if (mSurfaceWindows[i] != null
                            && mSurfaceWindows[i].playback == nHandle) {
                        index = i;
                        break;
                    }
                }
                if(index == -1 || !mPlayStates[index]){
                    return;
                }
                AV_IN_Seek inSeek = new AV_IN_Seek();
                inSeek.nSeekType = 0;
                inSeek.stuPlayPos = mPlayTimes[index].startTime;
                AVNetSDK.AV_SeekPlayBack(nHandle, inSeek, null);
                mPlayStates[index] = false;
                
                AV_IN_Pause refInParam = new AV_IN_Pause();
                refInParam.bPause = true;
                AVNetSDK.AV_PausePlayBack(nHandle, refInParam, null);
                
                mPlayTimes[index].currentPlayTime = mPlayTimes[index].startTime;
                mPlayTimes[index].seekStartTime = mPlayTimes[index].startTime;
                // Same first-page rule as channgeRecordInfo: from the range start to the next
                // boundary or the last record's end.
                long nFirstFileStartTime = ProtocolDefine.getSeconds(mPlayTimes[index].seekStartTime);
                long nNextHour = nFirstFileStartTime + (mPlayTime - nFirstFileStartTime % mPlayTime);
                RecordInfo lastRecordFile = mPlayTimes[index].allRecordList.get(mPlayTimes[index].allRecordList.size()-1);
                long nLastFileEndTime = ProtocolDefine.getSeconds(lastRecordFile.m_endTime);
                mPlayTimes[index].seekEndTime = ProtocolDefine.getAV_Time(Math.min(nNextHour, nLastFileEndTime));
                List<RecordInfo> nSeekRecordList = new ArrayList<RecordInfo>();
                for (RecordInfo info : mPlayTimes[index].allRecordList) {
                    if (ProtocolDefine.timeCmp(info.m_endTime, mPlayTimes[index].seekEndTime) <= 0) {
                        nSeekRecordList.add(info);
                    } else {
                        if (ProtocolDefine.timeCmp(info.m_startTime, mPlayTimes[index].seekEndTime) < 0
                                && ProtocolDefine.timeCmp(info.m_endTime, mPlayTimes[index].seekEndTime) > 0) {
                            nSeekRecordList.add(new RecordInfo(info.m_startTime, mPlayTimes[index].seekEndTime));
                        }
                    }
                }
                mPlayTimes[index].seekRecordList = nSeekRecordList;
                
                if (index == mCurrentChooseId) {
                    mPlayView.setImageResource(R.drawable.playback_play);
                    String sTime = String.format("%02d:%02d:%02d", mPlayTimes[index].seekStartTime.nHour,
                            mPlayTimes[index].seekStartTime.nMinute, mPlayTimes[index].seekStartTime.nSecond);
                    String eTime = String.format("%02d:%02d:%02d", mPlayTimes[index].seekEndTime.nHour,
                            mPlayTimes[index].seekEndTime.nMinute, mPlayTimes[index].seekEndTime.nSecond);
                    mStartTimeView.setText(sTime);
                    mCurrentTimeView.setText(sTime);
                    mEndTimeView.setText(eTime);
                    mSeekBar.setProgress(0.0F);
                }
			}
		});
	}

    /**
     * Frames up to 704 wide and 576 high mark the slot as playing, which is what allows snapshots;
     * larger frames close the slot with RESOLUTIONCLOSE. In landscape picture mode a snapshot is
     * saved to mPictureChannelPath 500 ms later and the grid thumbnail refreshed.
     */
    @Override
    public void onResolutionChange(AV_HANDLE hHandle, int nWidth, int nHeight) {
        if (nWidth <= 704 && nHeight <= 576) {
            for (int i = 0; i < WINDOWCOUNT; i++) {
                if (mSurfaceWindows[i] != null
                        && mSurfaceWindows[i].playback == hHandle) {
                    mSurfaceWindows[i].bPlaying = true;
                    final int index = i;
                    if (!mIsPortrait && mIsPicChannel) {
                        mHandler.postDelayed(new Runnable() {
                            public void run() {
                                if (android.os.Environment
                                        .getExternalStorageState().equals(
                                                android.os.Environment.MEDIA_MOUNTED)) {
                                    if (mPictureChannelPath != null) {
                                        if (mSurfaceWindows[index].SurfaceView
                                                .snapPicture(
                                                        mPictureChannelPath,
                                                        100)) {
                                            if (mPictureChannel != null)
                                                mPictureChannel.refresh(
                                                        mSurfaceWindows[index].channelNum,
                                                        mPictureChannelPath);
                                        } else {
                                            int res = mHelper
                                                    .getMsg(AVPlaySDK
                                                            .getLastError());
                                            showToastCenter(res);
                                        }

                                    }
                                } else {
                                    showToastCenter(R.string.no_sdcard);
                                }
                            }
                        }, 500);
                    }
                    break;
                }
            }
        } else {
            final AV_HANDLE handleTmp = hHandle;
            runOnUiThread(new Runnable() {
                public void run() {
                    for (int i = 0; i < WINDOWCOUNT; i++) {
                        if (mSurfaceWindows[i] != null
                                && mSurfaceWindows[i].playback == handleTmp) {
                            close(i, RESOLUTIONCLOSE);
                            break;
                        }
                    }
                }
            });
        }
    }

	/**
	 * Playback connection callback: when offline, the login is dropped from mDeviceList and the
	 * slot playing this handle is closed with a disconnect label.
	 */
	@Override
	public int onConnectStatus(AV_HANDLE hHandle, boolean bOnline,
			AV_HANDLE hLoginID, Object pUserParam) {
		if (!bOnline) {
			final AV_HANDLE handleTmp = hHandle;
			synchronized(mDeviceList){
            	if(mDeviceList.contains(hLoginID)){
            		mDeviceList.remove(hLoginID);
            	}
            }
			runOnUiThread(new Runnable() {
				public void run() {
					for (int i = 0; i < WINDOWCOUNT; i++) {
						if (mSurfaceWindows[i] != null
								&& handleTmp == mSurfaceWindows[i].playback) {
							close(i, DISCONNECTCLOSE);
							break;
						}
					}
				}
			});
		}
		return 0;
	}

	/**
	 * View message type 1 closes the slot showing that surface with LOWMEMORYCLOSE; other types
	 * are ignored.
	 */
	@Override
	public void onViewMessage(int nMsgType, SurfaceView nParam1, int nParam2) {
		if (nMsgType == 1) {
			final SurfaceView nSurfaceView = nParam1;
			runOnUiThread(new Runnable() {
				public void run() {
					for (int i = 0; i < WINDOWCOUNT; i++) {
						if (mSurfaceWindows[i] != null
								&& nSurfaceView == mSurfaceWindows[i].SurfaceView) {
							close(i, LOWMEMORYCLOSE);
							break;
						}
					}
				}
			});
		}

	}

	// on back, ask before leaving the app
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bret = false;
		// 4 is KeyEvent.KEYCODE_BACK; other keys get default handling.
		if (keyCode == 4) {
			AlertDialog.Builder menu = new AlertDialog.Builder(this);
			menu.setMessage(R.string.main_dialog_mess)
					.setTitle(R.string.dahua).setCancelable(false)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// exit() comes first so playback stops and devices log out before the
							// SDK is cleaned up and the process ends.
							exit();
							PlayBackActivity.this.finish();
							AVNetSDK.AV_Cleanup();
							// Leaving the app locks it again: the next pushed message asks for the password.
							getSharedPreferences("dss_password", MODE_PRIVATE).edit().putBoolean("IsLogin", false).commit();
							System.exit(0);
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					}).show();
			bret = true;
		} else {

			bret = super.onKeyDown(keyCode, event);
		}
		return bret;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The right app password unlocks the app for this session, and the pushed message opens.
		if (requestCode == CHECKPASSWORD && resultCode == RESULT_OK) {
			getSharedPreferences("dss_password", Context.MODE_PRIVATE).edit().putBoolean("IsLogin", true).commit();
			// The message is read from the intent that started the activity.
			openPush(getIntent().getStringExtra("msg"));
		}
	}

	/**
	 * Re-lays out the screen in place for the new orientation. mAdapter is set to null so
	 * getWidthScreen rebuilds the landscape device list; windows are repositioned without being
	 * shown again, and full screen is reapplied to the chosen slot.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (this.isFinishing()) {
			return;
		}
		
		try {
			hidePopWindow();

			mAdapter = null;
			Display display = getWindowManager().getDefaultDisplay();
			mScreenWidth = display.getWidth();
			mScreenHeight = display.getHeight();
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				mIsPortrait = false;
				getWidthScreen();
			} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				mIsPortrait = true;
				getHeightScreen();
			}

			// Six mode has its own geometry; the other modes are square grids.
			if (mWindowMode == WindowMode.Six) {
				sixMode(false);
			} else {
				normalMode(getShowWindowCount(), false);
			}
			if (mIsFullScreen) {
				resertSurfaceViewSize(mSurfaceWindows[mCurrentChooseId], mCurrentChooseId);
			}
			
			nTempParam = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops rendering and, when sound is on, audio for visible playing slots; the flags stay as
	 * they are so onResume can restore them.
	 */
	@Override
	protected void onPause() {
		for (int i = 0; i < getShowWindowCount(); i++) {
			if (mSurfaceWindows[i] != null
					&& mSurfaceWindows[i].playback != null) {
				mSurfaceWindows[i].SurfaceView.enableRender(false);
				if (mSoundOn) {
					AVNetSDK.AV_CloseAudio(mSurfaceWindows[i].playback);
				}
			}
		}
		
		super.onPause();
	}

	/**
	 * Also runs after onCreate. Rendering resumes for every visible playing slot, or only the
	 * chosen one in full screen, and sound reopens on the chosen slot.
	 */
	@Override
	protected void onResume() {
		if (!mIsFullScreen) {
			for (int i = 0; i < getShowWindowCount(); i++) {
				if (mSurfaceWindows[i].playback != null) {
					mSurfaceWindows[i].SurfaceView.enableRender(true);
				}
			}
		} else {
			if (mSurfaceWindows[mCurrentChooseId].playback != null) {
				mSurfaceWindows[mCurrentChooseId].SurfaceView.enableRender(true);
			}
		}
		
		if (mSoundOn && mSurfaceWindows[mCurrentChooseId].playback != null) {

			AVNetSDK.AV_OpenAudio(mSurfaceWindows[mCurrentChooseId].playback);
		}

		super.onResume();
	}

	/**
	 * Cancels any capture burst first so no timer shot runs against torn-down slots, then runs
	 * exit() and logs out any device still in mDeviceList.
	 */
	protected void onDestroy() {
	    mActivity = null;
		if (mCaptureTimerTask != null) {
			mCaptureTimerTask.cancel();
			mCaptureTimerTask = null;
		}
		if (mCaptureTimer != null) {
			mCaptureTimer.cancel();
			mCaptureTimer = null;
		}

		exit();
		
		try {
			synchronized(mDeviceList){
	        	for (int i = 0; i < mDeviceList.size(); i++) {
					AVNetSDK.AV_Logout(mDeviceList.get(i));
				}
			}
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
		
		super.onDestroy();
	}

	/**
	 * One grid slot: device and playback handles with channel ids, the views that show it, and its
	 * rectangle. Handles are null and ids -1 while the slot is idle.
	 */
	class SurfaceWindow {
		
		/* 窗口播放句柄 */
		public AV_HANDLE device;
		public AV_HANDLE playback;
		public int channelNum = -1;
		public int localChannelId = -1;
		/**
		 * Set by onResolutionChange for a supported frame size; snapshots check it.
		 */
		public boolean bPlaying = false;
		
		/* 窗口 */
		public BasicGLSurfaceView SurfaceView;
		public ImageView SurfaceIcon;
		public TextView SurfaceText;
		public ImageView SurfaceTalk;
		public RelativeLayout SurfaceBack;
		
		/* 窗口排列参数 */
		public WindowParam WindowParam;

		/**
		 * Binds the slot to its layout, hooks the icon and surface clicks, registers the activity
		 * as the surface's view listener (which receives onViewMessage), attaches the drag and
		 * double-tap detector, and starts unchosen.
		 */
		public void Init(View v) {
			
			/* 初始化窗口 */
			SurfaceBack = (RelativeLayout) v;
			SurfaceView = (BasicGLSurfaceView) v.findViewById(R.id.preview_surface);
			SurfaceIcon = (ImageView) v.findViewById(R.id.preview_icon);
			// Tapping the icon chooses its slot; in portrait it also opens the device list popup.
			SurfaceIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int num = getShowWindowCount();
					for(int i =0;i<num;i++)
					{
						if(v == mSurfaceWindows[i].SurfaceIcon)
							surfaceClick(mSurfaceWindows[i].SurfaceView);
					}
					if (mIsPortrait)
					{
						showDeviceListPopWindow(v);
					}
				}
			});
			SurfaceText = (TextView) v.findViewById(R.id.preview_text);
			SurfaceTalk = (ImageView) v.findViewById(R.id.preview_talk);
			SurfaceBack.setBackgroundColor(Color.GRAY);
			SurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
			SurfaceView.init(PlayBackActivity.this);
			SurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);

			/* 设置双击以及滑动事件，类型102的窗口支持拖动 */
			mGestureListener listener = new mGestureListener(SURFACEGESTURE);
			mGestureDetectorClass detector = new mGestureDetectorClass(
					PlayBackActivity.this, listener);
			mDoubleTapListener douListener = new mDoubleTapListener();
			detector.setOnDoubleTapListener(douListener);
			SurfaceView.setOnTouchListener(detector);

			/* 设置单击窗口事件 */
			SurfaceView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					surfaceClick(v);
							
				}
			});

			unChoose();
		}
		
		/**
		 * Makes the slot of the tapped surface the chosen one: the old slot is restyled, the seek
		 * bar shows the new slot's page and progress, the play button follows its state, and sound
		 * moves to it. A tap on a playing slot then shows the seek panel or restarts its hide
		 * count.
		 */
		private void surfaceClick(View v)
		{
			/* 是否切换选中窗口 */
			if (mSurfaceWindows[mCurrentChooseId] != null
					&& v != mSurfaceWindows[mCurrentChooseId].SurfaceView) {
				for (int i = 0; i < WINDOWCOUNT; i++) {
					if (v == mSurfaceWindows[i].SurfaceView ) {
						mSurfaceWindows[mCurrentChooseId].SurfaceIcon.setImageResource(R.drawable.dh_select_channel_n);
						mSurfaceWindows[mCurrentChooseId].SurfaceBack.setBackgroundColor(Color.GRAY);
						mCurrentChooseId = i;
						if (mSurfaceWindows[mCurrentChooseId].playback == null) {
							mSurfaceWindows[mCurrentChooseId].SurfaceIcon.setImageResource(R.drawable.dh_select_channel_h);
							updateSeek(null, null, null,null);
						} else {
							updateSeek(mPlayTimes[mCurrentChooseId].seekStartTime,
									mPlayTimes[mCurrentChooseId].currentPlayTime,
									mPlayTimes[mCurrentChooseId].seekEndTime,
									mPlayTimes[mCurrentChooseId].seekRecordList);
							
							// Progress is seconds from the page start: 10:12:30 on a page starting
							// at 10:00:00 gives 750.
							long nCurTime = ProtocolDefine.getSeconds(mPlayTimes[mCurrentChooseId].currentPlayTime);
							long nStartTime = ProtocolDefine.getSeconds(mPlayTimes[mCurrentChooseId].seekStartTime);												
							mSeekBar.setProgress((int) (nCurTime - nStartTime));													
							if(!mPlayStates[mCurrentChooseId])
							{
								mPlayView.setImageResource(R.drawable.playback_play);
							}
							else
							{
								mPlayView.setImageResource(R.drawable.playback_pause);
							}
						}
						mSurfaceWindows[mCurrentChooseId].SurfaceBack
								.setBackgroundColor(Color.GREEN);

						if (mSoundOn) {
							for (int j = 0; j < WINDOWCOUNT; j++) {
								if (mSurfaceWindows[j].playback != null) {
									AVNetSDK.AV_CloseAudio(mSurfaceWindows[j].playback);
								}
							}
							if (mSurfaceWindows[mCurrentChooseId].playback != null) {
								AVNetSDK.AV_OpenAudio(mSurfaceWindows[mCurrentChooseId].playback);
							}
						}
						break;
					}
				}
			}
			
			if (mSurfaceWindows[mCurrentChooseId].playback != null) {

				if (mbHideBar) {
					resetHide();
				} else {
					mSeekBarPanel.setVisibility(View.VISIBLE);
					startHide();
				}
			}
		}
		
		public void choose() {
			SurfaceBack.setBackgroundColor(Color.GREEN);
			SurfaceIcon.setImageResource(R.drawable.dh_select_channel_h);
		}

		public void unChoose() {
			SurfaceBack.setBackgroundColor(Color.GRAY);
			SurfaceIcon.setImageResource(R.drawable.dh_select_channel_n);
		}

		/**
		 * Hides the slot and stops its rendering; handles and playback are left alone.
		 */
		public void remove() {
			SurfaceBack.setVisibility(View.GONE);
			SurfaceView.setVisibility(View.GONE);
			SurfaceView.enableRender(false);
		}

		public void add() {
			SurfaceBack.setVisibility(View.VISIBLE);
			SurfaceView.setVisibility(View.VISIBLE);
			SurfaceView.enableRender(true);
		}

		/**
		 * Clears only the handles and ids; the caller stops playback first.
		 */
		public void close() {
			device = null;
			playback = null;
			channelNum = -1;
			localChannelId = -1;
			bPlaying = false;
		}

		public void open(AV_HANDLE device, AV_HANDLE playback, int channelNum,int localChannelId) {

			this.device = device;
			this.playback = playback;
			this.channelNum = channelNum;
			this.localChannelId = localChannelId;
		}
	}

	/**
	 * Every callback returns false; the class exists to carry the gesture type read by
	 * mGestureDetectorClass.
	 */
	private class mGestureListener implements GestureDetector.OnGestureListener
	{
		private int mType;
		public mGestureListener(int type)
		{
			mType = type;
		}
		public boolean onDown(MotionEvent e) {
			return false;
		}

		public void onShowPress(MotionEvent e) {
		}

		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}

		public void onLongPress(MotionEvent e) {

		}

		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			return false;
		}
	}

	/**
	 * Double tap toggles full screen for the chosen slot: entering hides and stops the other
	 * visible slots, leaving shows them again. Further drags and toggles are blocked for 500 ms by
	 * mCanMove.
	 */
	private class  mDoubleTapListener implements GestureDetector.OnDoubleTapListener{
		public boolean onDoubleTap(MotionEvent e) {
			
			if(mCanMove)
			{
				int showCount = getShowWindowCount();
				mCanMove = false;
				if (mIsFullScreen) {
					
					mIsFullScreen = false;
					for(int i =0;i<showCount;i++)
					{
						if(i==mCurrentChooseId)
						{
							resertSurfaceViewSize(mSurfaceWindows[mCurrentChooseId],mCurrentChooseId);
						}
						else
						{
							mSurfaceWindows[i].add();
						}
						if(mSurfaceWindows[i].playback != null)
						{
							mSurfaceWindows[i].SurfaceView.enableRender(true);
						}
					}	
				} else {
					mIsFullScreen = true;
					/* 全屏操作去掉多余的windows */
					for(int i =0;i<showCount;i++)
					{
						
						if (i !=mCurrentChooseId) {
							if(mSurfaceWindows[i].playback != null)
							{
								mSurfaceWindows[i].SurfaceView.enableRender(false);
							}
							mSurfaceWindows[i].remove();
						}
						
					}
					resertSurfaceViewSize(mSurfaceWindows[mCurrentChooseId], mCurrentChooseId);
				}
				
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mCanMove = true;
					}
				}, 500);
				
				mSurfaceWindows[mCurrentChooseId].SurfaceView.setBackgroundResource(0);
				mCurrentMoveView = null;
			}
			
			return false;
		}
		public boolean onDoubleTapEvent(MotionEvent e) {
			
			return false;
		}
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return false;
		}
	}

	/**
	 * Drag to rearrange slots. Down finds the slot under the finger and raises it. Move offsets
	 * its view, and when its center enters another slot, that slot's window moves into nTempParam
	 * and the two rectangles swap. Up snaps the dragged window into nTempParam. In the four grid,
	 * dragging slot 0 right into slot 1's area moves window 1 to the top-left, and on release
	 * window 0 takes slot 1's place.
	 */
	private class mGestureDetectorClass extends GestureDetector implements
			View.OnTouchListener {
		
		int clickX = 0;
		int clickY = 0;
		int centerX;
		int centerY;
		int currentId = 0;
		int showWindowCount = 0;
		int mType;
		
		int transX = 0;
		
		public mGestureDetectorClass(Context context,
				OnGestureListener listener) {
			super(context, listener);
			mType = ((mGestureListener) listener).mType;
		}

		public boolean onTouch(View v, MotionEvent event) {
			
			// 非播放窗口，恢复可滑动状态
			if (!(v instanceof BasicGLSurfaceView)) {
				// Touches on any other view give dragging back.
				mCanMove = true;
				return onTouchEvent(event);
			}

			// 双击切换期间不处理滑动
			if (mCanMove == false) {
				return onTouchEvent(event);
			}

			// 选择对应的SurfaceView
			if(mCurrentMoveView == null || v == mCurrentMoveView)
			{
				
				// 全屏取消滑动，只有可拖动类型的窗口处理滑动
				if(!mIsFullScreen && mType == SURFACEGESTURE)
				{
					
					if (!mIsPortrait)
					{
						transX = WIDTHCLOUDEXT;
					}else
						transX = 0;
					
					showWindowCount = getShowWindowCount();
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
					{				
						// Raw coordinates are moved into parent-layout coordinates by the
						// landscape offset.
						clickX = (int) (event.getRawX()  - transX);
						clickY = (int) (event.getRawY());
					
						nTempParam = null;	
						for (int i =0;i<showWindowCount;i++)
						{
							WindowParam tempParam = mSurfaceWindows[i].WindowParam;
							if(tempParam == null)
								continue;
							if (tempParam.start.x < clickX && clickX < tempParam.end.x
									&& tempParam.start.y < clickY
									&& clickY < tempParam.end.y){
								nTempParam = tempParam;
								currentId = i;
								centerX = tempParam.center.x;
								centerY = tempParam.center.y;
								mSurfaceParentLayout.bringChildToFront(mSurfaceWindows[i].SurfaceBack);	
								mCurrentMoveView = v;
								// An idle slot gets a black background while dragged so it stays
								// visible.
								if(mSurfaceWindows[i].playback == null)
								{
									mSurfaceWindows[i].SurfaceView.setBackgroundColor(Color.BLACK);
								}					
								break;
							}
						}
					}
					break;
					case MotionEvent.ACTION_MOVE:
					{
						if (nTempParam != null) {
							if (mSurfaceWindows[currentId] != null && mSurfaceWindows[currentId].WindowParam != null 
									&& mSurfaceWindows[currentId].SurfaceBack != null) {
								
								// Offset from the down point, applied to the slot's stored
								// rectangle rather than to the view's last position.
								int dx = (int) (event.getRawX() - transX - clickX);
								int dy = (int) (event.getRawY() - clickY);
								int destX = mSurfaceWindows[currentId].WindowParam.start.x + dx;
								int destY = mSurfaceWindows[currentId].WindowParam.start.y + dy;
								int width = mSurfaceWindows[currentId].SurfaceBack.getWidth();
								int height = mSurfaceWindows[currentId].SurfaceBack.getHeight();
								AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(
										width, height, destX, destY);
								mSurfaceWindows[currentId].SurfaceBack.setLayoutParams(lp);

								centerX = mSurfaceWindows[currentId].WindowParam.center.x + dx;
								centerY = mSurfaceWindows[currentId].WindowParam.center.y + dy;

								for (int i =0;i<showWindowCount;i++)
								{
									WindowParam tempParam = mSurfaceWindows[i].WindowParam;
									if (i != currentId
											&& tempParam.start.x < centerX
											&& centerX < tempParam.end.x
											&& tempParam.start.y < centerY
											&& centerY < tempParam.end.y) {

										if (channgeLayout(mSurfaceWindows[i],
												nTempParam)) {
											WindowParam channgeParam = nTempParam;
											nTempParam = mSurfaceWindows[i].WindowParam;
											mSurfaceWindows[i].WindowParam = channgeParam;
											break;
										}
									}
								}
							}
						}
					}
					break;
					case MotionEvent.ACTION_UP:
					{
						if (mSurfaceWindows[currentId] != null) {
							
							if(mSurfaceWindows[currentId].SurfaceView!=null)
								mSurfaceWindows[currentId].SurfaceView.setBackgroundResource(0);
							// nTempParam is the free slot left by the last swap, or the window's
							// own slot when no swap happened.
							if (nTempParam != null) {		
								channgeLayout(mSurfaceWindows[currentId],nTempParam);
								mSurfaceWindows[currentId].WindowParam = nTempParam;
							}
							else {
								channgeLayout(mSurfaceWindows[currentId],mSurfaceWindows[currentId].WindowParam);
							}
							
						}
						clickX = 0;
						clickY = 0;
						centerX = 0;
						centerY = 0;
						currentId = 0;

						nTempParam = null;	
						mCurrentMoveView = null;				
					}
					break;
					default: 
						break;
					}
				}
				
				/* 捏合操作 */
				if (event.getPointerCount() > 1) {
					return false;
				}
				
			}
			else{
				
				return false;
			}
			
			// The event also goes to the detector for double taps.
			return onTouchEvent(event);
		}
	}

	/**
	 * Draws mParentList rows, indented 35 pixels per level, with three styles: device rows, rows
	 * with children, and leaf channel rows.
	 */
	private class TreeViewAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private int mIconCollapse;
		private int mIconExpand;

		public TreeViewAdapter(Context context) {
			mIconCollapse = R.drawable.list_header_fold;
			mIconExpand = R.drawable.list_header_unfold;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mParentList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			TextView deviceName;
			TextView channelName;
			ImageView Expandicon;
			ImageView deviceIcon;
			ImageView channelIcon;
		}

		@Override
		public View getView(int position, View convertV, ViewGroup container) {
			ViewHolder holder;
			if (convertV == null) {
				convertV = mInflater.inflate(R.layout.changel_item, null);
				holder = new ViewHolder();
				holder.Expandicon = (ImageView) convertV.findViewById(R.id.changel_id);
				holder.deviceIcon = (ImageView) convertV.findViewById(R.id.changel_icon);
				holder.deviceName = (TextView) convertV.findViewById(R.id.changel_item_dname);
				holder.channelName = (TextView) convertV.findViewById(R.id.changel_item_cname);
				holder.channelIcon = (ImageView) convertV.findViewById(R.id.change_item_icon);
				convertV.setTag(holder);
			} else {
				holder = (ViewHolder) convertV.getTag();
			}

			// Long press hides a row while it is dragged; recycled views are made visible here.
			convertV.setVisibility(View.VISIBLE);

			int level  = mParentList.get(position).getLevel();
			holder.Expandicon.setPadding(level* 35, holder.Expandicon.getPaddingTop(),0, holder.Expandicon.getPaddingBottom());	
			ListElement l = mParentList.get(position);
			holder.channelIcon.setVisibility(View.GONE);
			holder.channelName.setTextSize(13);
			holder.channelName.setTypeface(null, 0);
			holder.deviceIcon.setVisibility(View.GONE);
			convertV.setBackgroundResource(R.drawable.item_background);

			if (!l.isMhasParent()) {
				
				holder.channelName.setVisibility(View.VISIBLE);
				holder.channelName.setText(l.getName());
				holder.channelName.setTextSize(18);
				holder.channelName.setTypeface(null, Typeface.BOLD);
				holder.deviceName.setVisibility(View.GONE);
				holder.Expandicon.setVisibility(View.VISIBLE);
				holder.deviceIcon.setVisibility(View.VISIBLE);
				
				if (l.isExpanded()) {
					holder.Expandicon.setImageResource(mIconExpand);
				} else {
					holder.Expandicon.setImageResource(mIconCollapse);
				}
				holder.deviceIcon.setImageResource(R.drawable.device_normal);
				
			} else if (l.isMhasChild()){
				holder.deviceName.setVisibility(View.VISIBLE);
				holder.deviceName.setText(l.getName());
				holder.channelName.setVisibility(View.GONE);
				holder.Expandicon.setVisibility(View.VISIBLE);
				if (!l.isExpanded()) {
					holder.Expandicon.setImageResource(mIconCollapse);
				} else {
					holder.Expandicon.setImageResource(mIconExpand);
				}
				
			} else {
				
				convertV.setBackgroundResource(0);
				// Leaf rows are indented one level less than their level, and the expand icon
				// keeps its space while hidden.
				holder.Expandicon.setPadding((level-1)* 35, holder.Expandicon.getPaddingTop(),0, holder.Expandicon.getPaddingBottom());	
				holder.Expandicon.setVisibility(View.INVISIBLE);
				holder.deviceIcon.setVisibility(View.VISIBLE);
				holder.deviceIcon.setImageResource(R.drawable.channel);
				holder.deviceName.setVisibility(View.VISIBLE);
				holder.deviceName.setText(l.getName());				
				holder.channelName.setVisibility(View.VISIBLE);
				holder.channelName.setText(l.getParentName());	
				
				// The parent name is shown only for rows under -4 or rows with a group id.
				if(l.getParent() != -4 && l.getGroupId() == -1)
				{
					holder.channelName.setVisibility(View.GONE);
				}
			}

			return convertV;
		}

	}

	/**
	 * Push list adapter; it counts and draws from mPushDeviceList, not from the list given to the
	 * constructor.
	 */
	private class myAdapter extends ArrayAdapter<Object> {

		private LayoutInflater mInflater;
		private int mResouce;

		@Override
		public int getCount() {
			return mPushDeviceList.size();
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				holder = new ViewHolder();

				convertView = mInflater.inflate(mResouce, null);
				holder.AlarmMsg = (TextView) convertView
						.findViewById(R.id.push_id);
				holder.AlarmName = (TextView) convertView
						.findViewById(R.id.push_device);
				holder.AlarmTime = (TextView) convertView
						.findViewById(R.id.push_time);
				holder.AlarmImg = (ImageView) convertView
						.findViewById(R.id.push_img);
				holder.AlarmType = (TextView) convertView
						.findViewById(R.id.push_type_name);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String AlarmName = mPushDeviceList.get(position).get("alarmDevice").toString();
			String AlarmTime = mPushDeviceList.get(position).get("alarmTime").toString();
			String AlarmType = mPushDeviceList.get(position).get("alarmType").toString();
			String AlarmMsg = mPushDeviceList.get(position).get( "alarmMsg").toString();
			final String AlarmKey = mPushDeviceList.get(position).get("alarmKey").toString();

			holder.AlarmMsg.setHint(AlarmMsg);
			holder.AlarmName.setText(AlarmName);
			holder.AlarmTime.setText(AlarmTime);
			holder.AlarmType.setText(AlarmType);
			holder.AlarmImg.setVisibility(View.GONE);
			if(mEditMode){
				holder.AlarmImg.setVisibility(View.VISIBLE);
			}
			// Deleting one row removes its preference key, then rebuilds and redraws the list.
			holder.AlarmImg.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					new AlertDialog.Builder(PlayBackActivity.this)
					.setTitle(R.string.dahua)
					.setMessage(R.string.clear_push_one)
					.setCancelable(false)
					.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, 
								int id) {
							SharedPreferences sp = getSharedPreferences("pushMessage", 0);
							SharedPreferences.Editor editor = sp.edit();
							editor.remove(AlarmKey);
							editor.commit();
							InitPushData();
							mPushAdapter
									.notifyDataSetChanged();
						}
					})
					.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, 
								int which) {
							dialog.cancel();
						}
					}).show();
					
				}
			});
			

			return convertView;
		}

		public myAdapter(Context context, int textViewResourceId,
				List objects) {
			super(context, textViewResourceId, objects);

			mInflater = LayoutInflater.from(context);
			mResouce = textViewResourceId;
		}

		class ViewHolder {
			TextView AlarmMsg;
			TextView AlarmName;
			TextView AlarmTime;
			TextView AlarmType;
			ImageView AlarmImg;
		}
	}
}
