/*
 * Shows a live preview of one device channel named by a pushed message, and lets the user steer
 * that camera from the screen. openPush finds the device row in the local SQLite database, then
 * logs in, checks monitor permission and starts real play into the GL surface on a worker thread,
 * reporting each outcome to mHandler on the main thread. The handles mDevice, mRealPlay and mTalk
 * are shared by the menu buttons, the pan-tilt listeners, the gesture detector and the SDK
 * callbacks; most of them check mRealPlay before sending anything. close releases the handles in
 * play, talk, login order. Layout is recomputed from the screen size on creation and on each
 * configuration change, switching between a portrait and a landscape menu and pan-tilt panel.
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
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.param.AV_Audio_Format;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_IN_PTZ;
import com.mm.android.avnetsdk.param.AV_IN_QueryUserInfo;
import com.mm.android.avnetsdk.param.AV_IN_RealPlay;
import com.mm.android.avnetsdk.param.AV_IN_Talk;
import com.mm.android.avnetsdk.param.AV_IN_TalkFormat;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.AV_OUT_PTZ;
import com.mm.android.avnetsdk.param.AV_OUT_QueryUserInfo;
import com.mm.android.avnetsdk.param.AV_OUT_TalkFormat;
import com.mm.android.avnetsdk.param.AV_PlayPosInfo;
import com.mm.android.avnetsdk.param.AV_Time;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.param.IAV_NetWorkListener;
import com.mm.android.avnetsdk.param.IAV_PlayerEventListener;
import com.mm.android.avnetsdk.param.RecordInfo;
import com.mm.android.avnetsdk.protocolstack.AuthType;
import com.mm.android.avplaysdk.AVPlaySDK;
import com.mm.android.avplaysdk.IViewListener;
import com.mm.android.avplaysdk.render.BasicGLSurfaceView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives player, network, view and connection events from the SDK through the four listener
 * interfaces; each callback that ends playback only posts an EXCEPZTIONCLOSE message, so the
 * teardown and view changes run on the main thread.
 */
public class PushRealPlayActivity extends Activity implements IViewListener,
		IAV_PlayerEventListener, ConnectStatusListener, IAV_NetWorkListener {

	/**
	 * Same object as this, kept so the anonymous listeners, runnables and inner classes can pass
	 * the activity as a Context.
	 */
	private Activity mActivity;
	private MsgHelper mHelper;

	/**
	 * Shown while openPush connects; the worker thread dismisses it on each exit path, except for
	 * a filtered device, where confirming the message dialog dismisses it.
	 */
	private ProgressDialog mProgressDialog = null;
	/**
	 * Opened in InitData and closed in clear; openPush reads the device and channel rows from it,
	 * and each alarm popup is given it.
	 */
	private SQLiteDatabase mDataBase;

	private RelativeLayout mTitleLayout;
	private RelativeLayout mSurfaceBack;
	private BasicGLSurfaceView mSurfaceView;
	/**
	 * Overlay icon that is visible only during a talk session and flips between the two
	 * mTalkingIcon frames on each TALKREFRESH tick.
	 */
	public ImageView mSurfaceTalk;
	private TextView mSurfaceText;
	private LinearLayout mMenuLayut;
	private RelativeLayout mCloudPanel;
	private RelativeLayout mCloudWidthLayout;

	/**
	 * Fires TALKREFRESH once a second during a talk session; openTask creates it and closeTask
	 * cancels it.
	 */
	private Timer mTalkTimer;
	private TimerTask mTalkTimerTask;
	/**
	 * Set only while a burst capture runs; multiCapture treats a null mCaptureTimerTask as the
	 * sign that no burst is in progress.
	 */
	private Timer mCaptureTimer;
	private TimerTask mCaptureTimerTask;

	private ImageView mMenuSound;
	private ImageView mMenuCamera;
	private ImageView mMenuTalk;
	private ImageView mMenuAlarm;
	private ImageView mMenuSwitch;
	private ImageView mMenuCloud;
	private ImageView mMenuBack;

	private AlarmPopWindow mAlarmPopwindow;

	/**
	 * Parsed from the pushed message; it is the channel for the permission query, for real play
	 * and for every PTZ command.
	 */
	private int mChannelId;
	private int mDeviceId;
	/**
	 * Live stream handle; null means no preview, and most menu actions, gestures and PTZ listeners
	 * return early on null.
	 */
	private AV_HANDLE mRealPlay;
	/**
	 * Login handle from AV_Login; every PTZ command, talk session and alarm popup goes through it,
	 * and close releases it with AV_Logout.
	 */
	private AV_HANDLE mDevice;
	/**
	 * Talk session handle from AV_StartTalk; stopTalk releases it and sets it back to null.
	 */
	private AV_HANDLE mTalk;
	
	private MusicTool mMusicCapture;
	
	/**
	 * Display size refreshed by getSurfaceSize; it also bounds the drag area of the floating
	 * landscape pan-tilt panel.
	 */
	private int mScreenWidth;
	private int mScreenHeight;
	/**
	 * Size of the video frame container: in portrait a square of the screen width less
	 * mLowSizeHeight, in landscape the screen less the side menu width.
	 */
	private int mSurfaceBackWidth;
	private int mSurfaceBackHeight;
	/**
	 * Becomes TEXTHEIGHT on small displays; getSurfaceSize never sets it back to zero, so it stays
	 * at TEXTHEIGHT once set.
	 */
	private int mLowSizeHeight = 0;
	/**
	 * Read from the captureMode preference in InitData; any value above 2 starts a burst timer
	 * that cancels itself on its first tick without taking a picture.
	 */
	private int mCaptureMode = 0;  //0 为单张抓拍， 1为3张， 2为5张
	/**
	 * Step sent in nParam2 of PTZ commands; InitData loads it from the ptz preference before
	 * InitUI builds the direction listeners, which copy it when they are created.
	 */
	private int mPTZStep = 5;
	/**
	 * Read from the type extra in onCreate; it decides whether openSwitchDialog forwards the
	 * message to video playback or to image review.
	 */
	private int mChanngeType = 0; //0为视频回放，1为图片回看

	private static final int BASECOUNT = 100;
	/**
	 * The values from 101 up are used as mHandler message codes; OPENCLOUDPOINT also serves as the
	 * activity request code, and SURFACEGESTURE tags the gesture listener.
	 */
	private static final int SURFACEGESTURE = 101;
	private static final int OPENCLOUDPOINT = 102;
	private static final int EXCEPZTIONCLOSE = 103;
	private static final int LOGINDEVICEFAILED = 104;
	private static final int REALPLAYFAILED = 105;
	private static final int REALPLAYSUCESS = 106;
	private static final int TALKREFRESH = 107;
	/**
	 * Height kept below the video for the device and channel name while a stream is open; it is
	 * also the amount used for mLowSizeHeight.
	 */
	private static final int TEXTHEIGHT = 20;
	/**
	 * Thickness of the menu bar; InitData replaces it with the capture icon's intrinsic height
	 * only after its own first getSurfaceSize call, so that first size computation uses 70.
	 */
	private int MENUHEIGHT = 70;

	/**
	 * A swipe counts only when it travels more than 40 px on its main axis at more than 100 px per
	 * second, and at least 600 ms after the previous fling or multi-finger touch.
	 */
	private static final int FLING_MIN_DISTANCE = 40;
	private static final int FLING_MIN_TIME = 600;
	private static final int FLING_MIN_VELOCITY = 100;
	/**
	 * Minimum growth of the finger spacing for a spread gesture; the pinch-together direction
	 * compares against a literal 100 instead.
	 */
	private static final int SCALE_MIN_DISTANCE = 150;

	/**
	 * Snapshots are saved here under a yyyyMMddHHmmss.jpg name.
	 */
	private static final String PICTUREPATH = "/sdcard/snapshot/";
	private static final String DATABASENAME = "devicechannel.db";

	private static final int SUBTYPE = 1; // 0：主码流；1：辅码流；
	private static final int IMAGEQUALITY = 100; // 1～100；

	/**
	 * Two frames that TALKREFRESH alternates by taking the handler's tick counter modulo 2.
	 */
	private static final int[] mTalkingIcon = { R.drawable.calling1,
			R.drawable.calling2 };
	
	/**
	 * Time of the last fling or multi-finger touch; onFling ignores any fling that comes less than
	 * FLING_MIN_TIME after it, and still moves this mark forward.
	 */
	private long mStartFlingTime = 0;
	private long mEndFlingTime = 0;
	
	/**
	 * True when width is at most height, so a square screen counts as portrait.
	 */
	private boolean mIsPortrait = true;
	/**
	 * The user's audio choice; it is kept across pauses and applied again by onResume and after a
	 * successful connect.
	 */
	private boolean mIsSoundOn = false;
	private boolean mIsTalking = false;
	/**
	 * Stops the preset dialog or alarm popup from being opened twice; onActivityResult or the
	 * popup's dismiss listener clears it.
	 */
	private boolean mIsOpenDialog = false;
	/**
	 * Set only by an acceptable resolution callback; snapshots and bursts require it, and close
	 * resets it.
	 */
	private boolean mIsPlaying = false;
	
    /**
     * One popup, created once, that flashes a direction or zoom icon for 500 ms after each
     * recognised gesture.
     */
    private ImageView mFlingView;
    private PopupWindow mPopupWindow;
    /**
     * The pushed message, kept so the switch button can forward it unchanged to the playback or
     * image screen.
     */
    private String mCurrentMsg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		UIUtility.checkInit(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_realplay);
		// InitData must run before InitUI: getSurfaceSize sets the orientation and sizes that
		// getSurfaceLayout and getMenuLayout read, and mPTZStep must be loaded before the pan-tilt
		// listeners copy it.
		InitData();
		InitUI();

        // The msg extra is a '::'-separated string whose second and third fields are the device id
        // and channel number; without it the screen shows no stream and no connection is made.
        String msg = this.getIntent().getStringExtra("msg");
        mChanngeType = this.getIntent().getIntExtra("type", 0);  //视频回放0，图片回看1
		if (msg != null) {
			openPush(msg);
		}
		// noRecord only adds a notice; the preview still opens as usual.
		boolean noRecord = getIntent().getBooleanExtra("noRecord", false);
		if (noRecord) {
			Toast.makeText(this, R.string.noRecord_open_preview,Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onResume() {
		// Rendering and audio follow the activity's visibility, but the stream itself is not
		// stopped on pause, so onResume only switches rendering and audio back on.
		if (mRealPlay != null) {
			mSurfaceView.enableRender(true);
			if (mIsSoundOn) {
				AVNetSDK.AV_OpenAudio(mRealPlay);
			}
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (mRealPlay != null) {
			mSurfaceView.enableRender(false);
			if (mIsSoundOn) {
				AVNetSDK.AV_CloseAudio(mRealPlay);
			}
		}
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// The burst capture timer is cancelled here because close does not touch it; clear then
		// stops play, talk and login and frees the database and the surface.
		if (mCaptureTimerTask != null) {
			mCaptureTimerTask.cancel();
			mCaptureTimerTask = null;
		}
		if (mCaptureTimer != null) {
			mCaptureTimer.cancel();
			mCaptureTimer = null;
		}
		clear();
		super.onDestroy();
	}

	/**
	 * 翻转屏幕
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// getSurfaceSize must come first, since it recomputes the orientation and sizes that the
		// layout, menu and panel methods read right after it.
		getSurfaceSize();
		getSurfaceLayout();
		getMenuLayout();
        showHideUI();
		
		if (mAlarmPopwindow != null) {
			mAlarmPopwindow.dismiss();
		}
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * 拿到云台窗口参数结果处理云台操作
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cleared for every result, including a cancelled dialog, so the preset dialog can be
		// opened again.
		mIsOpenDialog = false;
		if (requestCode == OPENCLOUDPOINT && resultCode == Activity.RESULT_OK
				&& mRealPlay != null) {
			// Preset 1 is used when the point extra is missing; the preset command is sent once
			// with bStop false and no stop command follows it.
			int point = data.getIntExtra("point", 1);
			AV_IN_PTZ pInParam = new AV_IN_PTZ();
			pInParam.nChannelID = mChannelId;
			pInParam.nType = 0x10;  // 0x10：预置点;
			pInParam.nParam1 = 0;
			pInParam.nParam2 = point;
			pInParam.nParam3 = 0;
			pInParam.bStop = false;
			AV_OUT_PTZ outParam = new AV_OUT_PTZ();
			AVNetSDK.AV_ControlPTZ(mDevice, pInParam, outParam);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
		// Back tears down the stream, talk session and login before finishing instead of letting
		// the default handling run.
		case KeyEvent.KEYCODE_BACK:
			exit();
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}
	
	/**
	 * 初始化数据
	 */
	private void InitData() {
		mActivity = this;
		mHelper = MsgHelper.instance();
		getSurfaceSize();
		mDataBase = openOrCreateDatabase(DATABASENAME, MODE_PRIVATE, null);
		mMusicCapture = new MusicTool(this);
		mMusicCapture.SetRes(0, R.raw.capture);
        // Settings come from the shared dss_config preferences; the defaults are a step of 5 and
        // single-shot capture.
        SharedPreferences settings = this.getSharedPreferences("dss_config", Context.MODE_PRIVATE);
        mPTZStep = settings.getInt("ptz", 5);
        mCaptureMode = settings.getInt("captureMode", 0);
		
		// The menu thickness follows the capture icon's pixel height, so the bar matches its
		// artwork on each screen density.
		Drawable drawable = mActivity.getResources().getDrawable(R.drawable.menu_height_capture_h);
		MENUHEIGHT = drawable.getIntrinsicHeight();
	}
	
	/**
	 * 初始化UI
	 */
	private void InitUI() {
		// 初始化标题栏
		mTitleLayout = (RelativeLayout) findViewById(R.id.push_realplay_title);
		ImageButton backButton = (ImageButton) findViewById(R.id.title_left);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				exit();
			}
		});
		TextView title = (TextView) findViewById(R.id.title_center);
		title.setText(R.string.preview);

		// 初始化窗口
		mSurfaceBack = (RelativeLayout) findViewById(R.id.push_realplay_SurfaceBack);
		mSurfaceView = (BasicGLSurfaceView) findViewById(R.id.preview_surface);
		findViewById(R.id.preview_icon).setVisibility(View.GONE);
		mSurfaceView.init(this);
		// Single-finger touches on the video go through GestureDetector to onFling; two-finger
		// touches are handled by the detector's own onTouch as pinch zoom.
		mGestureListener gesListener = new mGestureListener(SURFACEGESTURE);
		mGestureDetectorClass detector = new mGestureDetectorClass(mActivity,
				gesListener);
		mSurfaceView.setLongClickable(true);
		mSurfaceView.setOnTouchListener(detector);
		
		mSurfaceText = (TextView) findViewById(R.id.preview_text);
		mSurfaceTalk = (ImageView) findViewById(R.id.preview_talk);
		getSurfaceLayout();

		// The popup is created once here; showFlingIcon sets its picture for each gesture.
		mFlingView = new ImageView(mActivity);
		mFlingView.setAdjustViewBounds(true);
		mFlingView.setScaleType(ScaleType.CENTER);
		mPopupWindow = new PopupWindow(mFlingView, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		mPopupWindow.setOutsideTouchable(true);

		// 初始化菜单栏
		mMenuLayut = (LinearLayout) findViewById(R.id.push_realplay_menu);
		mMenuSound = (ImageView) findViewById(R.id.push_realplay_menusound);
		mMenuSound.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                channgeSound(v);
			}
		});
		mMenuCamera = (ImageView) findViewById(R.id.push_realplay_menucamera);
		mMenuCamera.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Modes 1 and 2 start a timed burst; mode 0 takes one picture right away.
				if (mCaptureMode > 0) {
	                multiCapture(mCaptureMode);
				} else {
					snapShot();
				}
			}
		});
		mMenuTalk = (ImageView) findViewById(R.id.push_realplay_menutalk);
		mMenuTalk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onAudioTalk();
			}
		});
		mMenuAlarm = (ImageView) findViewById(R.id.push_realplay_menualarm);
		mMenuAlarm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// In landscape the alarm popup is anchored to the cloud button, which is the
				// button hidden in portrait.
				if (mIsPortrait) {
					openAlarmOut(v);
				} else {
					openAlarmOut(mMenuCloud);
				}
			}
		});
		mMenuSwitch = (ImageView) findViewById(R.id.push_realplay_menuswitch);
		mMenuSwitch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openSwitchDialog();
			}
		});
		mMenuCloud = (ImageView) findViewById(R.id.push_realplay_menucloud);
		mMenuCloud.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				channgeCloud();
			}
		});
		mMenuBack = (ImageView) findViewById(R.id.push_realplay_menuback);
		mMenuBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				exit();
			}
		});

		// 初始化竖屏和横屏状态的云台
		initHeightCloud();
		// Both panels are built up front; showHideUI then picks which one is shown for the current
		// orientation.
		initWidthCloud();

		getMenuLayout();
        showHideUI();
	}
	
	/**
	 *  初始化竖屏状态的云台
	 */
	private void initHeightCloud(){
		mCloudPanel = (RelativeLayout) findViewById(R.id.push_realplay_controlPanel);
		
		// 上下左右按钮
		ImageView upHeight = (ImageView) findViewById(R.id.cloud_up_height);
		ImageView downHeight = (ImageView) findViewById(R.id.cloud_down_height);
		ImageView leftHeight = (ImageView) findViewById(R.id.cloud_left_height);
		ImageView rightHeight = (ImageView) findViewById(R.id.cloud_right_height);
		// 设置监听器
		upHeight.setOnTouchListener(new CloudTouchListener(0, mPTZStep, false));
		downHeight.setOnTouchListener(new CloudTouchListener(1, mPTZStep, false));
		leftHeight.setOnTouchListener(new CloudTouchListener(2, mPTZStep, false));
		rightHeight.setOnTouchListener(new CloudTouchListener(3, mPTZStep, false));

		// 变倍，变焦和光圈按钮
		ImageView zoomOutHeight = (ImageView) findViewById(R.id.cloud_zoom_out_height);
		ImageView zoomInHeight = (ImageView) findViewById(R.id.cloud_zoom_in_height);
		ImageView focusOutHeight = (ImageView) findViewById(R.id.cloud_focus_out_height);
		ImageView focusInHeight = (ImageView) findViewById(R.id.cloud_focus_in_height);
		ImageView apertureOutHeight = (ImageView) findViewById(R.id.cloud_aperture_out_height);
		ImageView apertureInHeight = (ImageView) findViewById(R.id.cloud_aperture_in_height);
		// 设置监听器
		zoomOutHeight.setOnClickListener(new CloudClickListener(0x04));
		zoomInHeight.setOnClickListener(new CloudClickListener(0x05));
		focusOutHeight.setOnClickListener(new CloudClickListener(0x07));
		focusInHeight.setOnClickListener(new CloudClickListener(0x08));
		apertureOutHeight.setOnClickListener(new CloudClickListener(0x09));
		apertureInHeight.setOnClickListener(new CloudClickListener(10));

		// 预置点按钮
		ImageView pointHeight = (ImageView) findViewById(R.id.cloud_point_height);
		pointHeight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openCloudPoint();
			}
		});
	}

	/**
	 *  初始化横屏状态的云台
	 */
	private void initWidthCloud() {
		mCloudWidthLayout = (RelativeLayout) findViewById(R.id.cloud_pop_layout);
		// Lets the user drag the floating landscape panel: it grows by 10% while pressed, follows
		// the finger while kept fully on screen, and on release stores its place as margins and
		// takes back its old size.
		mCloudWidthLayout.setOnTouchListener(new OnTouchListener() {//横屏状态，移动云台设置
			int lastX, lastY;
			int width, height;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN://touch
					lastX = (int) event.getRawX();
					lastY = (int) event.getRawY();
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
					// The pre-press size is saved so ACTION_UP can restore it; for example a 200
					// px wide panel is 220 px wide while it is held.
					width = params.width;
					height = params.height;
					params.width = (int) (params.width * 1.1);
					params.height = (int) (params.height * 1.1);
					v.setLayoutParams(params);
					v.postInvalidate();
					break;
				case MotionEvent.ACTION_MOVE://touch move
					int dx = (int) (event.getRawX() - lastX);
					int dy = (int) (event.getRawY() - lastY);

					int left = v.getLeft() + dx;
					int bottom = v.getBottom() + dy;
					int right = v.getRight() + dx;
					int top = v.getTop() + dy;

					// The four clamps keep the whole panel on screen; for example a left edge of
					// -15 with a 220 px width becomes 0 to 220.
					if (left < 0) {
						left = 0;
						right = left + v.getWidth();
					}

					if (top < 0) {
						top = 0;
						bottom = top + v.getHeight();
					}

					if (right > mScreenWidth) {
						right = mScreenWidth;
						left = right - v.getWidth();
					}

					if (bottom > mScreenHeight) {
						bottom = mScreenHeight;
						top = bottom - v.getHeight();
					}
					// layout moves the view directly so it follows the finger; the layout margins
					// are only written on release.
					v.layout(left, top, right, bottom);
					lastX = (int) event.getRawX();
					lastY = (int) event.getRawY();
					v.postInvalidate();
					break;
				case MotionEvent.ACTION_UP://touch up
					// On release the final left and top become margins, so later layout passes
					// keep the panel where it was dropped.
					params = (RelativeLayout.LayoutParams) v.getLayoutParams();
					dx = (int) (event.getRawX() - lastX);
					dy = (int) (event.getRawY() - lastY);
					left = v.getLeft() + dx;
					top = v.getTop() + dy;
					
					params.leftMargin = left;
					params.topMargin = top;
					params.width = width;
					params.height = height;
					width = 0;
					height = 0;
					v.setLayoutParams(params);
					v.postInvalidate();
					
					break;
				}
				return true;
			}
		});

		//上下左右按钮
		ImageView upWidth = (ImageView) mCloudWidthLayout.findViewById(R.id.cloud_up_width);
		ImageView downWidth = (ImageView) mCloudWidthLayout.findViewById(R.id.cloud_down_width);
		ImageView leftWidth = (ImageView) mCloudWidthLayout.findViewById(R.id.cloud_left_width);
		ImageView rightWidth = (ImageView) mCloudWidthLayout.findViewById(R.id.cloud_right_width);
		//设置监听器
		upWidth.setOnTouchListener(new CloudTouchListener(0, mPTZStep, false));
		downWidth.setOnTouchListener(new CloudTouchListener(1, mPTZStep, false));
		leftWidth.setOnTouchListener(new CloudTouchListener(2, mPTZStep, false));
		rightWidth.setOnTouchListener(new CloudTouchListener(3, mPTZStep, false));

		//变倍，变焦和光圈按钮
		ImageView zoomOutWidth = (ImageView) mCloudWidthLayout.findViewById(R.id.cloud_zoom_out_width);
		ImageView zoomInWidth = (ImageView) mCloudWidthLayout.findViewById(R.id.cloud_zoom_in_width);
		ImageView focusOutWidth = (ImageView) mCloudWidthLayout.findViewById(R.id.cloud_focus_out_width);
		ImageView focusInWidth = (ImageView) mCloudWidthLayout.findViewById(R.id.cloud_focus_in_width);
		ImageView apertureOutWidth = (ImageView) mCloudWidthLayout.findViewById(R.id.cloud_aperture_out_width);
		ImageView apertureInWidth = (ImageView) mCloudWidthLayout.findViewById(R.id.cloud_aperture_in_width);
		//设置监听器
		zoomOutWidth.setOnClickListener(new CloudClickListener(0x04));
		zoomInWidth.setOnClickListener(new CloudClickListener(0x05));
		focusOutWidth.setOnClickListener(new CloudClickListener(0x07));
		focusInWidth.setOnClickListener(new CloudClickListener(0x08));
		apertureOutWidth.setOnClickListener(new CloudClickListener(0x09));
		apertureInWidth.setOnClickListener(new CloudClickListener(10));

		//预置点按钮
		ImageView pointWidth = (ImageView) mCloudWidthLayout.findViewById(R.id.cloud_point_width);
		pointWidth.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openCloudPoint();
			}
		});
	}

	/**
	 * 开始对讲
	 */
	private boolean startTalk(AV_HANDLE device) {
		// Asks the device for its talk formats, tries the three local formats in list order, and
		// takes the first one the device also reports (compared with equals), keeping that
		// format's position in the device's list.
		int nIndex = 0;
		AV_IN_TalkFormat inParam = new AV_IN_TalkFormat();
		AV_OUT_TalkFormat outParam = new AV_OUT_TalkFormat();
		outParam.lstAudioFormat = new LinkedList<AV_Audio_Format>();
		// A false return means the query failed and is shown as a timeout; each failure path shows
		// its toast through runOnUiThread and returns false without touching mTalk or mIsTalking.
		boolean bRet = AVNetSDK.AV_QueryTalkFormat(device, inParam, outParam);
		if (false == bRet) {
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(mActivity.getApplicationContext(), R.string.talk_time_out, Toast.LENGTH_SHORT).show();
				}
			});
			return false;
		}
		if (0 == outParam.lstAudioFormat.size()) {
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(mActivity.getApplicationContext(), R.string.talk_not_support, Toast.LENGTH_SHORT).show();
				}
			});
			return false;
		}

		List<AV_Audio_Format> localSupportedList = new LinkedList<AV_Audio_Format>();
		localSupportedList.add(new AV_Audio_Format(2, 8000, 16));
		localSupportedList.add(new AV_Audio_Format(3, 8000, 16));
		localSupportedList.add(new AV_Audio_Format(1, 8000, 16));

		boolean bFind = false;
		for (AV_Audio_Format ecodeFormat : localSupportedList) {
			// nIndex restarts for each local format; after the loops it points at a real match
			// only when bFind is true. Example: a device list of [A, B] where only B equals the
			// first local format leaves nIndex at 1.
			nIndex = 0;
			for (AV_Audio_Format format : outParam.lstAudioFormat) {
				if (format.equals(ecodeFormat)) {
					bFind = true;
					break;
				}
				nIndex++;
			}
			if (true == bFind) {
				break;
			}
		}

		if (false == bFind) {
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(mActivity.getApplicationContext(), R.string.talk_format_not_support, Toast.LENGTH_SHORT).show();
				}
			});
			return false;
		}

		AV_IN_Talk inTalk = new AV_IN_Talk();
		// The talk session always uses channel 0, whatever channel is being previewed, and takes
		// its encoding, bit depth and sample rate from the device's own entry.
		inTalk.nChannelID = 0;
		inTalk.nEncodeType = outParam.lstAudioFormat.get(nIndex).nEncodeType;
		inTalk.nBitsPerSample = outParam.lstAudioFormat.get(nIndex).nBitsPerSample;
		inTalk.nSamplesPerSecond = outParam.lstAudioFormat.get(nIndex).nSamplesPerSecond;
		mTalk = AVNetSDK.AV_StartTalk(device, inTalk, null);
		if (null == mTalk) {
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(mActivity.getApplicationContext(), R.string.talk_failed, Toast.LENGTH_LONG).show();
				}
			});
			return false;
		}
		
		// mIsTalking is set only after the SDK returns a talk handle.
		mIsTalking = true;
		return true;
	}

	/**
	 * 对讲操作
	 */
	private void onAudioTalk() {
		// Proceeds when a stream exists or a talk session is running, so a talk session can still
		// be stopped after the stream has closed.
		if (mRealPlay != null || mIsTalking) {
			if (!mIsTalking) {
				// Sound is switched off before talking starts, and switching sound on calls
				// stopTalk, so audio output and talk never run together.
				if (mIsSoundOn) {
					channgeSound(mMenuSound);
				}
				if (startTalk(mDevice)) {
					openTask();
					mSurfaceTalk.setVisibility(View.VISIBLE);
					if (mIsPortrait) {
						mMenuTalk.setImageResource(R.drawable.menu_talkon);
					} else {
						mMenuTalk.setImageResource(R.drawable.menu_width_talkon);
					}
				}
			} else {
				stopTalk();
			}
		}
	}

	/**
	 * 中途停止对讲
	 */
	private void stopTalk() {
		// Does nothing without a talk handle, so close can call it whether or not a talk session
		// exists.
		if (mTalk != null) {
			mSurfaceTalk.setVisibility(View.GONE);
			closeTask();
			AVNetSDK.AV_StopTalk(mTalk);
			mTalk = null;
			mIsTalking = false;
			if (mIsPortrait) {
				mMenuTalk.setImageResource(R.drawable.menu_talk);
			} else {
				mMenuTalk.setImageResource(R.drawable.menu_width_talk);
			}
		}
	}
	
	/**
	 * 打开定时器并设置每秒钟执行一次
	 */	
	private void openTask(){
		// Each call makes a new Timer whose first tick fires at once and then every 1000 ms,
		// posting TALKREFRESH to mHandler.
		mTalkTimer = new Timer();
		mTalkTimerTask = new FreshTimerTask(TALKREFRESH, 0);
		mTalkTimer.scheduleAtFixedRate(mTalkTimerTask, 0, 1000);
	}
	
	/**
	 * 关闭定时器
	 */	
	private void closeTask() {
		// The cancelled timer and task stay in the fields; openTask always replaces both before
		// they are used again.
		if (mTalkTimerTask != null) {
			mTalkTimerTask.cancel();
		}
		if (mTalkTimer != null) {
			mTalkTimer.cancel();
		}
	}
	
	/**
	 * 打开云台预置点设置窗口
	 */	
	private void openCloudPoint() {
		if (mRealPlay == null) {
			Toast.makeText(mActivity, R.string.no_channel, 2000).show();
			return;
		}
		if (!mIsOpenDialog) {
			// The type extra 2 is read by DialogActivity; the chosen preset returns in the point
			// extra to onActivityResult under the OPENCLOUDPOINT request code.
			Intent i = new Intent();
			i.putExtra("type", 2);
			i.setClass(getApplicationContext(), DialogActivity.class);
			startActivityForResult(i, OPENCLOUDPOINT);
			mIsOpenDialog = true;
		}
	}
	
	/**
	 * 打开设备的报警输出
 	 * @param v  弹出菜单控制的控件
	 */	
	private void openAlarmOut(View v) {
		if (mRealPlay == null) {
			return;
		}
		if (!mIsOpenDialog) {
			// A new popup is built on each open with the current login handle and device id;
			// mIsOpenDialog stays set until its dismiss listener runs.
			mAlarmPopwindow = new AlarmPopWindow(mActivity, mDataBase, mHelper,
					mDevice, mDeviceId);
			mAlarmPopwindow.showPopWindow(v, 300, 300);
			mIsOpenDialog = true;
			mAlarmPopwindow
					.setDismissListener(new AlarmPopWindow.PopDismissListener() {

						@Override
						public void onDismiss() {
							mIsOpenDialog = false;
						}
					});
		}
	}

	/**
	 * 推送消息接收后调用的实现摄像头登陆和预览的函数
	 * @param msg 推送过来接收到的信息
	 */	
	private void openPush(final String msg) {

		// Kept before connecting so the switch button can forward the same message later.
		mCurrentMsg = msg;
		// 设置View
		mProgressDialog = ProgressDialog.show(mActivity,
				mActivity.getString(R.string.wait),
				mActivity.getString(R.string.connect));
		// Not cancelable, so the user waits until one of the worker thread's exit paths dismisses
		// it.
		mProgressDialog.setCancelable(false);
		// close drops any earlier stream, talk session and login first, then getSurfaceLayout
		// sizes the view for the no-stream state.
		close();
		getSurfaceLayout();
		new Thread() {
			public void run() {
				// The message needs at least three '::'-separated fields, with numeric second and
				// third fields. Example: a message of the form x::12::3 gives device id 12 and
				// channel 3, and the first field is not read.
				String[] pushMsg = msg.split("::");
				// 登陆设备相关变量
				AV_IN_Login inLoginParm = null;
				AV_OUT_Login outLoginParam = null;
				String deviceName = null;
				String channelName = null;
				String strDevID = pushMsg[1];
				String strChnNum = pushMsg[2];
				mChannelId = Integer.parseInt(strChnNum);
				mDeviceId = Integer.parseInt(strDevID);

				// 查找设备数据
				String sql = "select ip, port, username, password, devicename from devices where id = ?";
				// If several rows match, the last one wins; if none match, inLoginParm stays null
				// and the error path below runs.
				Cursor cursor = mDataBase.rawQuery(sql, new String[] { strDevID });

				while (cursor.moveToNext()) {
					inLoginParm = new AV_IN_Login();
					outLoginParam = new AV_OUT_Login();
					inLoginParm.strDevIP = cursor.getString(0);
					inLoginParm.nDevPort = Integer.parseInt(cursor.getString(1));
					inLoginParm.strUsername = cursor.getString(2);
					inLoginParm.strPassword = cursor.getString(3);
					inLoginParm.nSpecCap = 0;
					inLoginParm.connStatusListener = PushRealPlayActivity.this;

					deviceName = cursor.getString(4);
					// 查找通道数据
					String cSql = "select id,name from channels where did = ? and num = ?";
					// The channel name comes from the last matching row and stays null for an
					// unknown channel, which Java string joining shows as the text null in the
					// title.
					Cursor c = mDataBase.rawQuery(cSql, new String[] {strDevID, strChnNum});
					while (c.moveToNext()) {
						channelName = c.getString(1);
					}
					c.close();
				}
				cursor.close();
				if (inLoginParm == null) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(mActivity, R.string.exception_error,
									Toast.LENGTH_LONG).show();
						}
					});
					mProgressDialog.dismiss();
					return;
				}
				// 登入设备
				mDevice = AVNetSDK.AV_Login(inLoginParm, outLoginParam);
				if (mDevice == null) {
					final AV_OUT_Login outParam = outLoginParam;
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(mActivity, mHelper.getMsg(outParam.emErrorCode), Toast.LENGTH_LONG).show();
						}
					});
					mProgressDialog.dismiss();
					return;
				}
				// 判断是否支持的设备型号
				if (UIUtility.filtrateDevice(mDevice)) {
					showMyDialog(R.string.not_support_device);
					return;
				}
				
		        //权限判断
				AV_IN_QueryUserInfo inParam = new AV_IN_QueryUserInfo();
				inParam.nChanneID = mChannelId;
				inParam.authTpe = AuthType.MONITOR;
				AV_OUT_QueryUserInfo outParam = new AV_OUT_QueryUserInfo();
				boolean operate = AVNetSDK.AV_QuerryUserInfo(mDevice, inParam, outParam);
				if (!operate) {
					Message msg = new Message();
					msg.what = LOGINDEVICEFAILED;
					Bundle b = new Bundle();
					b.putInt("resId", R.string.device_login_failed);
					msg.setData(b);
					mHandler.sendMessage(msg);
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					return;
					
				} else if (operate && outParam.bHasPermission) {
					// 预览
					AV_IN_RealPlay refInParam = new AV_IN_RealPlay();
					refInParam.nChannelID = mChannelId;
					refInParam.nSubType = SUBTYPE;
					refInParam.playerEventListener = PushRealPlayActivity.this;
					refInParam.netWorkListener = PushRealPlayActivity.this;
					refInParam.playView = mSurfaceView;
					// The SDK renders into mSurfaceView and reports player and network events back
					// to this activity.
					mRealPlay = AVNetSDK.AV_RealPlay(mDevice, refInParam, null);

					if (mRealPlay == null) {
						Message msg = new Message();
						msg.what = REALPLAYFAILED;
						// The SDK's last error is read at once, right after the failed AV_RealPlay
						// call, and passed to the handler in arg1.
						msg.arg1 = AVNetSDK.AV_GetLastError();
						mHandler.sendMessage(msg);
						if (mProgressDialog != null && mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
					} else {
						// The title text, surface resize and render switch are handed to mHandler
						// because this is the worker thread; audio is opened here if the user had
						// left sound on.
						Message m = mHandler.obtainMessage();
						Bundle b = new Bundle();
						m.what = REALPLAYSUCESS;
						b.putString("textName", deviceName + " - "
								+ channelName);
						m.setData(b);
						mHandler.sendMessage(m);
						if (mIsSoundOn) {
							AVNetSDK.AV_OpenAudio(mRealPlay);
						}				
						mProgressDialog.dismiss();
						return;
					}
				} else {
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					runOnUiThread(new Runnable() {
						public void run() {
							new AlertDialog.Builder(mActivity)
							.setTitle(R.string.dahua)
							.setMessage(R.string.no_operate)
							.setCancelable(false)
							.setPositiveButton(R.string.confirm, null)
							.show();
						}
					});
					return;
				}
			}
		}.start();
	}
	
	/**
	 * 当前界面显示横屏界面还是竖屏界面
	 */	
    private void showHideUI() {
        // Portrait shows the bottom panel and hides the floating one; landscape hides only the
        // bottom panel and leaves the floating one as channgeCloud last set it.
        if (mIsPortrait) {
        	mCloudWidthLayout.setVisibility(View.GONE);
        	mCloudPanel.setVisibility(View.VISIBLE);
        } else {
        	mCloudPanel.setVisibility(View.GONE);
        }
    }

	/**
	 * 获取屏幕尺寸
	 */	
	private void getSurfaceSize() {
		// These sizes follow the current orientation, so width and height swap after a rotation.
		Display display = getWindowManager().getDefaultDisplay();
		mScreenWidth = display.getWidth();
		mScreenHeight = display.getHeight();
		mIsPortrait = mScreenWidth <= mScreenHeight ? true : false;
		// Screens smaller than 480 by 800 in either orientation keep TEXTHEIGHT free; for example
		// a 320 by 480 portrait screen gets a 320 by 300 frame.
		if ((mScreenWidth < 480 && mScreenHeight < 800)
				|| (mScreenWidth < 800 && mScreenHeight < 480)) {
			mLowSizeHeight = TEXTHEIGHT;
		}
		// Portrait gives a square frame of the screen width; landscape gives, for example, a 730
		// by 480 frame on an 800 by 480 screen with a 70 px menu.
		if (mIsPortrait) {
			mSurfaceBackWidth = mScreenWidth;
			mSurfaceBackHeight = mScreenWidth - mLowSizeHeight;
		} else {
			mSurfaceBackWidth = mScreenWidth - MENUHEIGHT;
			mSurfaceBackHeight = mScreenHeight;
		}
	}

	/**
	 * 获取窗口布局尺寸
	 */	
	private void getSurfaceLayout() {

		if (mIsPortrait) {
			mTitleLayout.setVisibility(View.VISIBLE);
		} else {
			mTitleLayout.setVisibility(View.GONE);
		}

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				mSurfaceBackWidth, mSurfaceBackHeight);
		params.addRule(RelativeLayout.BELOW, R.id.push_realplay_title);
		mSurfaceBack.setLayoutParams(params);

		// While a stream is open the surface leaves TEXTHEIGHT for the name line, and 2 px are
		// trimmed each way; a 480 by 480 frame gives a 478 by 458 surface while playing and 478 by
		// 478 otherwise.
		if (mRealPlay != null) {
			mSurfaceText.setVisibility(View.VISIBLE);
			mSurfaceView.setLayoutParams(new RelativeLayout.LayoutParams(
					mSurfaceBackWidth - 2, mSurfaceBackHeight - TEXTHEIGHT-2));
		} else {
			mSurfaceText.setVisibility(View.GONE);
			mSurfaceView.setLayoutParams(new RelativeLayout.LayoutParams(
					mSurfaceBackWidth - 2, mSurfaceBackHeight - 2));
		}
	}

	/**
	 * 获取菜单的尺寸并根据需求调整排列方式
	 */	
	private void getMenuLayout() {
		if (mIsPortrait) {
			getHeightMenu();
		} else {
			getWidthMenu();
		}
	}

	/**
	 * 横屏状态的菜单布局
	 */	
	private void getWidthMenu() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				MENUHEIGHT, LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mMenuLayut.setLayoutParams(params);
		mMenuLayut.setOrientation(LinearLayout.VERTICAL);
		mMenuLayut.setBackgroundResource(R.drawable.menu_bg_width);
		if (mIsSoundOn) {
			mMenuSound.setImageResource(R.drawable.menu_width_soundon);
		} else {
			mMenuSound.setImageResource(R.drawable.menu_width_soundoff);
		}
		mMenuCamera.setImageResource(R.drawable.menu_width_capture);
		if (mIsTalking) {
			mMenuTalk.setImageResource(R.drawable.menu_width_talkon);
		} else {
			mMenuTalk.setImageResource(R.drawable.menu_width_talk);
		}
		mMenuAlarm.setImageResource(R.drawable.menu_width_alarm);
		mMenuSwitch.setImageResource(R.drawable.menu_width_playback);
		mMenuCloud.setImageResource(R.drawable.menu_width_cloud);
		// The cloud button is shown only in landscape, where it toggles the floating pan-tilt
		// panel.
		mMenuCloud.setVisibility(View.VISIBLE);
		mMenuBack.setImageResource(R.drawable.menu_width_back);

		// Seven equal slots down the frame height size the sound button, the only button given
		// explicit params; a 480 px frame height gives (480 + 2) / 7 = 68 px.
		int height = (mSurfaceBackHeight + 2) / 7;
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, height);
		param.gravity = Gravity.CENTER;
		mMenuSound.setLayoutParams(param);
	}

	/**
	 * 竖屏状态的菜单布局
	 */	
	private void getHeightMenu() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, MENUHEIGHT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mMenuLayut.setOrientation(LinearLayout.HORIZONTAL);
		mMenuLayut.setLayoutParams(params);
		mMenuLayut.setBackgroundResource(R.drawable.menu_bg_height);
		if (mIsSoundOn) {
			mMenuSound.setImageResource(R.drawable.menu_height_soundon);
		} else {
			mMenuSound.setImageResource(R.drawable.menu_height_soundoff);
		}
		mMenuCamera.setImageResource(R.drawable.menu_capture);
		if (mIsTalking) {
			mMenuTalk.setImageResource(R.drawable.menu_talkon);
		} else {
			mMenuTalk.setImageResource(R.drawable.menu_talk);
		}
		mMenuAlarm.setImageResource(R.drawable.menu_height_alarm);
		mMenuSwitch.setImageResource(R.drawable.menu_height_playback);
		mMenuBack.setImageResource(R.drawable.menu_height_back);
		mMenuCloud.setVisibility(View.GONE);

		// Six slots across, one for each button still visible with the cloud button hidden; a 480
		// px frame width gives (480 + 2) / 6 = 80 px.
		int width = (mSurfaceBackWidth + 2) / 6;
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(width,
				LayoutParams.WRAP_CONTENT);
		param.gravity = Gravity.CENTER;
		mMenuSound.setLayoutParams(param);
		
		// The portrait panel fills the space between the video frame and the bottom menu.
		RelativeLayout.LayoutParams cloudParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		cloudParams.addRule(RelativeLayout.ABOVE, R.id.push_realplay_menu);
		cloudParams.addRule(RelativeLayout.BELOW, R.id.push_realplay_SurfaceBack);
		mCloudPanel.setLayoutParams(cloudParams);
	}

	/**
	 * 退出
	 */	
	private void exit() {
		// clear runs here before finish and again from onDestroy; the second pass finds the
		// handles, database and surface already null and does nothing more.
		clear();
		mActivity.finish();
	}
	
	/**
	 * 清除所有数据与设备间连接
	 */	
	private void clear() {
		close();
		if (mDataBase != null && mDataBase.isOpen()) {
			mDataBase.close();
			mDataBase = null;
		}
		// The surface view is released and set to null, so any code that touches mSurfaceView must
		// run before this point.
		if (mSurfaceView != null) {
			mSurfaceView.uninit();
			mSurfaceView = null;
		}
	}

	/**
	 * 结束预览停止对讲
	 */	
	private void close() {
		// Audio is closed before the stream stops, and the talk session ends before logout, since
		// both the stream and talk handles were opened on the login handle.
		if (mRealPlay != null) {
			AVNetSDK.AV_CloseAudio(mRealPlay);
			AVNetSDK.AV_StopRealPlay(mRealPlay);
			mRealPlay = null;
		}
		stopTalk();
		if (mDevice != null) {
			AVNetSDK.AV_Logout(mDevice);
			mDevice = null;
		}
		closeTask();
		mIsPlaying = false;
	}

	/**
	 * 显示对话框
	 * @param resId 对话框中显示的内容的资源表示id
	 */	
	private void showMyDialog(final int resId) {
		// Runs on the UI thread so openPush's worker can call it; confirming the dialog is what
		// dismisses the progress dialog.
		runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(mActivity).setTitle(R.string.dahua)
						.setMessage(resId).setCancelable(false)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
		    				public void onClick(DialogInterface dialog, int which) {
		    					if (mProgressDialog != null && mProgressDialog.isShowing()) {
		    						mProgressDialog.dismiss();
		    					}
		    				}
						}).show();
			}
		});
	}
	
	// 主线程Handler,用于接收定时器发送过来的消息和其他消息，在这里进行相应的处理
	private Handler mHandler = new Handler() {
		// Counts TALKREFRESH ticks across talk sessions; only whether it is odd or even matters,
		// since that picks the icon frame.
		int time = 0;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Runs the teardown on the main thread for SDK callbacks; the error text stays for 5
			// s, then the name line is hidden and the surface takes back the full frame height.
			case EXCEPZTIONCLOSE:
				close();
				final int resId = msg.arg1;
				mSurfaceText.setText(resId);
				mSurfaceTalk.setVisibility(View.GONE);
				mHandler.postDelayed(new Runnable() {
					// 5秒之后重置预览视图
					@Override
					public void run() {
						// Skipped when the activity is finishing, as clear may already have
						// released the surface view.
						if (!mActivity.isFinishing()) {
							mSurfaceText.setVisibility(View.GONE);
							getSurfaceLayout();
						}
					}
				}, 5000);
				break;

			case LOGINDEVICEFAILED:
				int mResid = msg.getData().getInt("resId");
				Toast.makeText(mActivity, mResid, Toast.LENGTH_SHORT).show();
				break;

			case REALPLAYFAILED:
				int nLastErr = msg.arg1;
				int nMsgID = mHelper.getMsg(nLastErr);
				// A value of -1 from MsgHelper means no message for that error, so nothing is
				// shown.
				if (nMsgID != -1) {
					Toast.makeText(mActivity, nMsgID, Toast.LENGTH_SHORT).show();
				}
				break;

			case REALPLAYSUCESS:
				String textName = msg.getData().getString("textName");
				mSurfaceText.setText(textName);
				// getSurfaceLayout now sees mRealPlay set, shows the name line and shrinks the
				// surface to leave room for it.
				getSurfaceLayout();
				mSurfaceView.enableRender(true);
				break;

			case TALKREFRESH:
				time++;
				mSurfaceTalk.setImageResource(mTalkingIcon[time % 2]);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * 切换到视频回放
	 */	
	private void pushPlayBack(String msg) {
		// Needs mounted external storage with more than 30 MB free; the current intent is reused,
		// so its other extras such as type and noRecord go along with it.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			if (checkSDCard()) {
				Intent i = this.getIntent();
				i.putExtra("msg", msg);
				i.setClass(mActivity, PushPlayBackActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
				// exit tears down this preview after the next activity has been started.
				exit();
			} else {
				Toast.makeText(mActivity, R.string.playBack_sdcard_small,
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(mActivity, R.string.playBack_noSDCard,
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 切换到图片回看
	 * @param msg 推送过来接收到的信息
	 */	
	private void pushImage(String msg) {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// Same checks and hand-off as pushPlayBack, but aimed at the image review screen.
			if (checkSDCard()) {
				Intent i = this.getIntent();
				i.putExtra("msg", msg);
				i.setClass(mActivity, PushImageActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
				exit();
			} else {
				Toast.makeText(mActivity, R.string.playBack_sdcard_small,
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(mActivity, R.string.playBack_noSDCard,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 检验SD卡存储容量是否大于30M
	 * @return 如果SD卡存储容量是否大于30M返回true,否则返回false 
	 */	
	private boolean checkSDCard() {
		File path = Environment.getExternalStorageDirectory(); 
		StatFs statFs = new StatFs(path.getPath());
		long blockSize = statFs.getBlockSize();
		long availableBlocks = statFs.getAvailableBlocks();
		// Example: 4096-byte blocks with 8000 free give 32,768,000 bytes, above the
		// 31,457,280-byte limit, so the check passes.
		return blockSize * availableBlocks > 30 * 1024 * 1024 ? true : false;
	}
	
	/**
	 * 打开或关闭声音
	 * @param v 菜单中小喇叭对应的控件
	 */	
	private void channgeSound(View v) {
		// v is mMenuSound in every shown call, and its icon matches the orientation; switching
		// sound without a stream only records the choice, which is applied when a stream opens.
		if (mIsSoundOn) {
			if (mIsPortrait) {
				((ImageView) v).setImageResource(R.drawable.menu_height_soundoff);
			} else {
				((ImageView) v).setImageResource(R.drawable.menu_width_soundoff);
			}
			mIsSoundOn = false;
			if (mRealPlay != null) {
				AVNetSDK.AV_CloseAudio(mRealPlay);
			}
		} else {
			if (mIsPortrait) {
				((ImageView) v).setImageResource(R.drawable.menu_height_soundon);
			} else {
				((ImageView) v).setImageResource(R.drawable.menu_width_soundon);
			}
			mIsSoundOn = true;
			if (mRealPlay != null) {
				AVNetSDK.AV_OpenAudio(mRealPlay);
			}
			// Switching sound on ends any talk session.
			stopTalk();
		}
	}

	/**
	 * 截取并保存图片
	 */	
	private void snapShot() {
		// Needs a stream that has already passed the resolution check; otherwise the call does
		// nothing.
		if (mRealPlay != null && mIsPlaying) {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {

				Date now = new Date();
				// Names have one-second resolution, so two pictures taken within the same second
				// get the same file name.
				SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
				String strFileName = PICTUREPATH + df.format(now) + ".jpg";
				if (false == mSurfaceView.snapPicture(strFileName, IMAGEQUALITY)) {
					
					int res = mHelper.getMsg(AVPlaySDK.getLastError());
					Toast.makeText(mActivity, res, Toast.LENGTH_SHORT).show();
				}
				// The shutter sound plays after a failed capture as well.
				mMusicCapture.playSound(0, 0);
			} else {
				Toast.makeText(mActivity, R.string.no_sdcard,Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 启用多张抓拍
	 * @param mode 抓拍模式，1为3张抓拍，2为5张抓拍
	 */	
	private void multiCapture(int mode) {
		// Ignored while a burst runs; the task fires at once and then once a second.
		if (mRealPlay != null && mIsPlaying && mCaptureTimerTask == null) {
			mCaptureTimer = new Timer();
			mCaptureTimerTask = new CaptureTimerTask(mode);
			mCaptureTimer.scheduleAtFixedRate(mCaptureTimerTask, 0, 1 * 1000);
		}
	}

	/**
	 * 视屏预览与视屏回放切换
	 */	
	private void openSwitchDialog() {
		// No dialog is shown here; the type extra picks the target screen and the pushed message
		// goes with it.
		if (mChanngeType == 0) {
			pushPlayBack(mCurrentMsg);
		} else {
			pushImage(mCurrentMsg);
		}
	}
	
	/**
	 * 切换横竖屏的云台页面
	 */		
	private void channgeCloud() {
		if (mCloudWidthLayout.getVisibility() == View.VISIBLE) {
			mCloudWidthLayout.setVisibility(View.GONE);
		} else {
			mCloudWidthLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 显示动态图标的手势操作
	 * @param direction 0为上，1为下，2为左，3为右，4为左上，5为右上，6为左下，7为右下，8为放大，9为缩小
	 */	
	private void showFlingIcon(int direction){
		int[] location = new int[2];
		mSurfaceView.getLocationOnScreen(location);
		
		// Uses the popup's measured width, capped at 90 px, as x; before the popup has been
		// measured the width is 0, so 90 is used.
		int x = mFlingView.getMeasuredWidth();
		if (x == 0 || x > 90) {
			x = 90;
		}
		// y is used only by the two zoom icons; in landscape it is raised by x.
		int y = (mSurfaceView.getHeight()/2) -location[1];
		if (!mIsPortrait) {
			y = y - x;
		}

        switch (direction) {  
            case 0:
                mFlingView.setImageResource(R.drawable.fling_up);
                mPopupWindow.showAtLocation(mSurfaceView, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, location[1]+10);
                break;
            case 1:
            	mFlingView.setImageResource(R.drawable.fling_down);
                mPopupWindow.showAtLocation(mSurfaceView, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, mSurfaceView.getHeight() - location[1]+10);
                break;
            case 2:
            	mFlingView.setImageResource(R.drawable.fling_left);
                mPopupWindow.showAtLocation(mSurfaceView, Gravity.TOP|Gravity.LEFT, 0, mSurfaceView.getHeight()/2);
                break;
            case 3:
            	mFlingView.setImageResource(R.drawable.fling_right);
                mPopupWindow.showAtLocation(mSurfaceView, Gravity.TOP|Gravity.LEFT, mSurfaceView.getWidth() - x, mSurfaceView.getHeight()/2);
                break;
            case 4:
            	mFlingView.setImageResource(R.drawable.fling_leftup);
                mPopupWindow.showAtLocation(mSurfaceView, Gravity.TOP|Gravity.LEFT, x, mSurfaceView.getHeight()/4);
                break;
            case 5:
            	mFlingView.setImageResource(R.drawable.fling_rightup);
                mPopupWindow.showAtLocation(mSurfaceView, Gravity.TOP|Gravity.LEFT,  mSurfaceView.getWidth()-2*x, mSurfaceView.getHeight()/4);
                break;
            case 6:
            	mFlingView.setImageResource(R.drawable.fling_leftdoen);
                mPopupWindow.showAtLocation(mSurfaceView, Gravity.TOP|Gravity.CENTER_HORIZONTAL, -2*x, mSurfaceView.getHeight() - location[1]+10);
                break;
            case 7:
            	mFlingView.setImageResource(R.drawable.fling_rightdown);
                mPopupWindow.showAtLocation(mSurfaceView, Gravity.TOP|Gravity.LEFT, mSurfaceView.getWidth() - 2*x, mSurfaceView.getHeight() - location[1]+10);
                break;
            case 8:
            	mFlingView.setImageResource(R.drawable.flingin);
                mPopupWindow.showAtLocation(mSurfaceView, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, y);
                break;
            case 9:
            	mFlingView.setImageResource(R.drawable.flingout);
                mPopupWindow.showAtLocation(mSurfaceView, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, y);
                break;
        }
        // Each icon is dismissed 500 ms later; the delayed runnable only checks that the popup
        // still exists.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPopupWindow != null) {
                	mPopupWindow.dismiss();                        	
                }
            }
        }, 500);
	}
	
	/**
	 * 定时器
	 */	
	public class FreshTimerTask extends TimerTask {
		private int mNo;
		private int mIndex;

		public FreshTimerTask(int no, int index) {
			mNo = no;
			mIndex = index;
		}

		@Override
		public void run() {
			// Each tick posts message mNo with mIndex in the num extra; the handler's TALKREFRESH
			// case reads only the message code.
			Message m = mHandler.obtainMessage();
			Bundle b = new Bundle();
			m.what = mNo;
			b.putInt("num", mIndex);
			m.setData(b);
			mHandler.sendMessage(m);
		}
	}
	
	/**
	 * 连续抓拍
	 */	
	private class CaptureTimerTask extends TimerTask {

		/**
		 * Example for mode 2: the ticks at 0 to 4 s each post a snapshot to the UI thread, and the
		 * tick at 5 s cancels the task and timer and clears both fields so multiCapture can start
		 * again.
		 */
		int index = 0;
		int count = 0;
		
		public CaptureTimerTask(int mode) {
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
			if (index >= count)  {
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
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						snapShot();
					}
				});
				index++;
			}
		}
	}
	//---------------------------------------------
	// 回调函数
	//---------------------------------------------
	/**
	 * 发生异常回调处理
	 */	
	private void sendExceptionMessage(final int resId) {
		// Lets callbacks on any thread trigger the EXCEPZTIONCLOSE teardown, with resId as the
		// text shown over the video.
		Message msg = new Message();
		msg.what = EXCEPZTIONCLOSE;
		msg.arg1 = resId;
		mHandler.sendMessage(msg);
	}
	
	/**
	 * 断开回调处理
	 */	
	@Override
	public int onConnectStatus(AV_HANDLE hHandle, boolean bOnline,
			AV_HANDLE hLoginID, Object pUserParam) {
		// Any status change reported on this handle is treated as a disconnect, whatever bOnline
		// says.
		sendExceptionMessage(R.string.disconnect);
		return 0;
	}
	/**
	 * 登陆失败回调处理
	 */		
	@Override
	public int onConnectStatus(AV_HANDLE hLoginID, boolean bOnline,
			String strDevIp, int devPort, Object refUserParam) {
		// Nothing is done with this notice; it only returns 0.
		return 0;
	}
	/**
	 * 分辨率变化回调处理
	 */		
	@Override
	public void onResolutionChange(AV_HANDLE hHandle, int nWidth, int nHeight) {
		// Example: 704 by 576 marks the stream as playing, while 1280 by 720 closes the preview
		// with a message; mIsPlaying is set on the callback's thread.
		if (nWidth > 704 || nHeight > 576) {
			sendExceptionMessage(R.string.resolutionNotSupport);
		} else {
			mIsPlaying = true;
		}
	}
	/**
	 * 帧率变化回调处理
	 */	
	@Override
	public void onFrameRateChange(AV_HANDLE hHandle, int nFrameRate) {
	}
	/**
	 * 丢帧回调处理
	 */		
	@Override
	public void onFrameLost(AV_HANDLE hHandle) {
	}
	/**
	 * 编码格式类型改变回调处理
	 */		
	@Override
	public void onNotSupportedEncode(AV_HANDLE hHandle) {
		// Closes the preview with the unsupported-stream message through the same path as a
		// disconnect.
		sendExceptionMessage(R.string.streamNotSupport);
	}

	/**
	 * 播放进度回调函数
	 */	
	@Override
	public int onPlayPos(AV_HANDLE hPlayBackHandle, AV_PlayPosInfo pPlayPos,
			Object objUserParam) {
		return 0;
	}

	/**
	 * 录像信息查询回调函数
	 */		
	@Override
	public void onRecordInfo(Object outParam, AV_Time startTime,
			AV_Time endTime, List<RecordInfo> lstRecordInfo) {
	}

	/**
	 * 手动结束回调函数
	 */		
	@Override
	public void playBackFinish(AV_HANDLE hHandle) {
	}

	/**
	 * 资源不足回调处理
	 */		
	@Override
	public void onViewMessage(int nMsgType, SurfaceView nParam1, int nParam2) {
		// Only message type 1 is handled; any other type is ignored.
		if (nMsgType == 1) {
			sendExceptionMessage(R.string.outofmemory);
		}
	}
	
	/**
	 * 云台按钮点击控制，按下后200毫秒发送停止命令
	 */	
	private class CloudClickListener implements OnClickListener {
		private int mCommand;

		public CloudClickListener(int command) {
			mCommand = command;
		}

		@Override
		public void onClick(View v) {
			// Sends a start command, then a stop 200 ms later from the main thread, so each press
			// drives the lens for about 200 ms with mPTZStep as it is at click time.
			if (mRealPlay != null) {
				AV_IN_PTZ pInParam = new AV_IN_PTZ();
				pInParam.nChannelID = mChannelId;
				pInParam.nType = (byte) mCommand; //0x04/0x05：变倍，0x07/0x08：变焦，0x09/0x0A：光圈
				pInParam.nParam1 = 0;
				pInParam.nParam2 = mPTZStep;
				pInParam.nParam3 = 0;
				pInParam.bStop = false;
				AV_OUT_PTZ outParam = new AV_OUT_PTZ();
				AVNetSDK.AV_ControlPTZ(mDevice, pInParam, outParam);
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						AV_IN_PTZ pInParam = new AV_IN_PTZ();
						pInParam.nChannelID = mChannelId;
						pInParam.nType = (byte) mCommand;
						pInParam.nParam1 = 0;
						pInParam.nParam2 = mPTZStep;
						pInParam.nParam3 = 0;
						pInParam.bStop = true;
						AV_OUT_PTZ outParam = new AV_OUT_PTZ();
						AVNetSDK.AV_ControlPTZ(mDevice, pInParam, outParam);
					}
				}, 200);
			}
		}
	}
	/**
	 * 云台方向按钮按住控制
	 */
	private class CloudTouchListener implements OnTouchListener {
		/**
		 * Holding a direction button resends its command every 100 ms from a worker thread;
		 * release ends the loop, waits for it, then sends one stop command.
		 */
		private Thread mPTZThread;
		private int mCommand;
		private int mStep;
		private boolean bStop;
		/**
		 * Set by the touch handler and polled by the worker loop as its run condition.
		 */
		private boolean isDown = false;

		public CloudTouchListener(int command, int step, boolean stop) {
			mCommand = command;
			mStep = step;
			bStop = stop;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				isDown = true;
				switch (mCommand) {
				case 0:
					v.setBackgroundResource(R.drawable.cloud_up_h);
					break;
				case 1:
					v.setBackgroundResource(R.drawable.cloud_down_h);
					break;
				case 2:
					v.setBackgroundResource(R.drawable.cloud_left_h);
					break;
				case 3:
					v.setBackgroundResource(R.drawable.cloud_right_h);
					break;
				}
				mPTZThread = null;
				// 按住期间持续发送云台控制命令
				mPTZThread = new Thread() {
					public void run() {
						// The loop also ends once mRealPlay becomes null, for example after close.
						while (isDown && mRealPlay != null) {
							AV_IN_PTZ pInParam = new AV_IN_PTZ();
							pInParam.nChannelID = mChannelId;
							pInParam.nType = (byte) mCommand; //0x00：上，0x01：下，0x02：左，0x03：右
							pInParam.nParam1 = 0;
							pInParam.nParam2 = mStep;
							pInParam.nParam3 = 0;
							pInParam.bStop = bStop;
							AV_OUT_PTZ outParam = new AV_OUT_PTZ();
							AVNetSDK.AV_ControlPTZ(mDevice, pInParam, outParam);
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				};
				mPTZThread.start();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				isDown = false;
				switch (mCommand) {
				case 0:
					v.setBackgroundResource(R.drawable.cloud_up_n);
					break;
				case 1:
					v.setBackgroundResource(R.drawable.cloud_down_n);
					break;
				case 2:
					v.setBackgroundResource(R.drawable.cloud_left_n);
					break;
				case 3:
					v.setBackgroundResource(R.drawable.cloud_right_n);
					break;
				}
				// No stop command is sent when the stream has already closed.
				if (mRealPlay != null) {
					if (mPTZThread != null) {
						try {
							// join holds the UI thread until the worker finishes its current pass,
							// at most one command plus the 100 ms sleep.
							mPTZThread.join();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					AV_IN_PTZ pInParam = new AV_IN_PTZ();
					pInParam.nChannelID = mChannelId;
					pInParam.nType = (byte) mCommand;
					pInParam.nParam1 = 0;
					pInParam.nParam2 = mStep;
					pInParam.nParam3 = 0;
					pInParam.bStop = true;
					AV_OUT_PTZ outParam = new AV_OUT_PTZ();
					AVNetSDK.AV_ControlPTZ(mDevice, pInParam, outParam);
				}
				break;
			}
			return true;
		}
	}
	
	/**
	 * 动态图片手势识别窗口监听
	 */	
	private class mGestureListener implements GestureDetector.OnGestureListener {
		private int mType;

		public mGestureListener(int type) {
			mType = type;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {

			if (mRealPlay == null) {
				return false;
			}

			// Only the listener tagged SURFACEGESTURE sends PTZ commands; any other tag falls
			// through and returns false.
			if (mType == SURFACEGESTURE) {
				mEndFlingTime = System.currentTimeMillis();
				// Example: flings at 1000 ms and 1400 ms are 400 ms apart, so the second is
				// ignored but moves the mark to 1400, and the next fling must come after 2000 ms.
				if ((mEndFlingTime - mStartFlingTime) < FLING_MIN_TIME) {
					mStartFlingTime = System.currentTimeMillis();
				} else {
					mStartFlingTime = System.currentTimeMillis();
					// Straight swipes need over 40 px along one axis, over 100 px per second along
					// it, and under 70 px of drift on the other; moving from (300, 200) to (200,
					// 230) is a left swipe that shows the left arrow and sends type 3.
					AV_IN_PTZ pInParam = new AV_IN_PTZ();
					pInParam.nChannelID = mChannelId;
					pInParam.nParam1 = 0;
					pInParam.nParam2 = mPTZStep;
					pInParam.nParam3 = 0;
					pInParam.bStop = false;
					AV_OUT_PTZ outParam = new AV_OUT_PTZ();
					// 云台转向与手指滑动方向相反
					if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE
							&& Math.abs(velocityX) > FLING_MIN_VELOCITY
							&& Math.abs(e1.getY() - e2.getY()) < FLING_MIN_DISTANCE * 1.75) {
						showFlingIcon(2);
						pInParam.nType = 3;
						
					} else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE
							&& Math.abs(velocityX) > FLING_MIN_VELOCITY
							&& Math.abs(e1.getY() - e2.getY()) < FLING_MIN_DISTANCE * 1.75) {
						showFlingIcon(3);
						pInParam.nType = 2;
					} else if (e1.getY() - e2.getY() > FLING_MIN_DISTANCE
							&& Math.abs(velocityY) > FLING_MIN_VELOCITY
							&& Math.abs(e1.getX() - e2.getX()) < FLING_MIN_DISTANCE * 1.75) {
						showFlingIcon(0);
						pInParam.nType = 1;
					} else if (e2.getY() - e1.getY() > FLING_MIN_DISTANCE
							&& Math.abs(velocityY) > FLING_MIN_VELOCITY
							&& Math.abs(e1.getX() - e2.getX()) < FLING_MIN_DISTANCE * 1.75) {
						showFlingIcon(1);
						pInParam.nType = 0;
					} else if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE
							&& Math.abs(velocityX) > FLING_MIN_VELOCITY
							&& e1.getY() - e2.getY() > FLING_MIN_DISTANCE
							&& Math.abs(velocityY) > FLING_MIN_VELOCITY) {
						// Diagonals are reached only when both straight checks fail; moving 100 px
						// left and 80 px up shows icon 4 and sends type 35 with the step in both
						// nParam1 and nParam2.
						showFlingIcon(4);
						pInParam.nParam1 = mPTZStep;
						pInParam.nType = 35;
					} else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE
							&& Math.abs(velocityX) > FLING_MIN_VELOCITY
							&& e1.getY() - e2.getY() > FLING_MIN_DISTANCE
							&& Math.abs(velocityY) > FLING_MIN_VELOCITY) {
						showFlingIcon(5);
						pInParam.nParam1 = mPTZStep;
						pInParam.nType = 34;
					} else if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE
							&& Math.abs(velocityX) > FLING_MIN_VELOCITY
							&& e2.getY() - e1.getY() > FLING_MIN_DISTANCE
							&& Math.abs(velocityY) > FLING_MIN_VELOCITY) {
						showFlingIcon(6);
						pInParam.nParam1 = mPTZStep;
						pInParam.nType = 33;
					} else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE
							&& Math.abs(velocityX) > FLING_MIN_VELOCITY
							&& e2.getY() - e1.getY() > FLING_MIN_DISTANCE
							&& Math.abs(velocityY) > FLING_MIN_VELOCITY) {
						showFlingIcon(7);
						pInParam.nParam1 = mPTZStep;
						pInParam.nType = 32;
					} else {
						// A swipe that matches no case sends nothing, though the timing mark above
						// has already moved.
						return false;
					}
					AVNetSDK.AV_ControlPTZ(mDevice, pInParam, outParam);
					// The same parameter object, now with bStop set, is sent 200 ms later as the
					// stop command.
					pInParam.bStop = true;
					final AV_IN_PTZ in = pInParam;
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							AV_OUT_PTZ outParam = new AV_OUT_PTZ();
							AVNetSDK.AV_ControlPTZ(mDevice, in, outParam);
						}
					}, 200);
				}
			}

			return false;
		}

	}

	/**
	 * 自定义类继承GestureDetector，用于检测双指收缩
	 */
	private class mGestureDetectorClass extends GestureDetector implements
			View.OnTouchListener {
		/**
		 * Finger spacing measured at the last pointer down and at pointer up; a zoom is decided
		 * only when both are positive.
		 */
		float startLength = 0;
		float endLength = 0;

		public mGestureDetectorClass(Context context,
				GestureDetector.OnGestureListener listener) {
			super(context, listener);
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Single-finger events go to GestureDetector; multi-finger events bypass it and move
			// mStartFlingTime, so a fling right after a pinch is ignored.
			if (event.getPointerCount() <= 1) {
				return this.onTouchEvent(event);
			} else {
				if (mRealPlay != null) {
					mStartFlingTime = System.currentTimeMillis();
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_POINTER_DOWN:
					case MotionEvent.ACTION_DOWN:
						startLength = spacing(event);
						break;
					case MotionEvent.ACTION_POINTER_UP:
					case MotionEvent.ACTION_UP:
						// Example: fingers 300 px apart at down and 150 px at up shrink by 150,
						// over 100, and send type 5 with icon 8; from 150 to 350 they grow by 200,
						// over 150, and send type 4 with icon 9; smaller changes send nothing.
						endLength = spacing(event);
						if(startLength > 0 && endLength > 0){
							if (startLength - endLength > 100) {
								Log.d("fling", "small");
								AV_IN_PTZ pInParam = new AV_IN_PTZ();
								pInParam.nChannelID = mChannelId;
								pInParam.nType = 5;
								pInParam.nParam1 = 0;
								pInParam.nParam2 = mPTZStep;
								pInParam.nParam3 = 0;
								pInParam.bStop = false;
								AV_OUT_PTZ outParam = new AV_OUT_PTZ();
								showFlingIcon(8);
								AVNetSDK.AV_ControlPTZ(mDevice, pInParam, outParam);
								mHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										AV_IN_PTZ pInParam = new AV_IN_PTZ();
										pInParam.nChannelID = mChannelId;
										pInParam.nType = 5;
										pInParam.nParam1 = 0;
										pInParam.nParam2 = mPTZStep;
										pInParam.nParam3 = 0;
										pInParam.bStop = true;
										AV_OUT_PTZ outParam = new AV_OUT_PTZ();
										AVNetSDK.AV_ControlPTZ(mDevice, pInParam, outParam);
									}
								}, 200);
							} else if (endLength - startLength > SCALE_MIN_DISTANCE) {
								Log.d("fling", "large");
								AV_IN_PTZ pInParam = new AV_IN_PTZ();
								pInParam.nChannelID = mChannelId;
								pInParam.nType = 4;
								pInParam.nParam1 = 0;
								pInParam.nParam2 = mPTZStep;
								pInParam.nParam3 = 0;
								pInParam.bStop = false;
								AV_OUT_PTZ outParam = new AV_OUT_PTZ();
								showFlingIcon(9);
								AVNetSDK.AV_ControlPTZ(mDevice, pInParam, outParam);
								mHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										AV_IN_PTZ pInParam = new AV_IN_PTZ();
										pInParam.nChannelID = mChannelId;
										pInParam.nType = 4;
										pInParam.nParam1 = 0;
										pInParam.nParam2 = mPTZStep;
										pInParam.nParam3 = 0;
										pInParam.bStop = true;
										AV_OUT_PTZ outParam = new AV_OUT_PTZ();
										AVNetSDK.AV_ControlPTZ(mDevice, pInParam, outParam);
									}
								}, 200);
							}
						}
						break;
					}
				}
				// Returns false for multi-finger events whether or not a zoom was sent.
				return false;
			}
		}

		/**
		 * 计算手指间的距离
		 */
		private float spacing(MotionEvent event) {
			// Distance between the first two pointers; onTouch calls it only when more than one
			// pointer is down.
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			return FloatMath.sqrt(x * x + y * y);
		}
	}
}
