/*
 * Plays back recorded video around an alarm time taken from a push message. openPush splits the
 * message, looks up the device and channel in a local SQLite database, logs in through AVNetSDK,
 * checks replay permission and starts time-based playback on a GL surface view. SDK callbacks for
 * record info, play position, resolution, connection and finish drive the seek bar and time
 * labels, or post EXCEPZTIONCLOSE to mHandler. mPlayBack and mDevice are the shared session
 * handles: close releases them, and most controls do nothing while mPlayBack is null. Layout of
 * frame, menu and seek bar is recomputed from the screen size at creation and on each
 * configuration change, and in landscape the seek bar hides itself after a few seconds.
 */
package com.mm.android.direct.hdxpadLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_IN_Pause;
import com.mm.android.avnetsdk.param.AV_IN_PlayBackByTime;
import com.mm.android.avnetsdk.param.AV_IN_QueryUserInfo;
import com.mm.android.avnetsdk.param.AV_IN_Seek;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.AV_OUT_QueryUserInfo;
import com.mm.android.avnetsdk.param.AV_PlayPosInfo;
import com.mm.android.avnetsdk.param.AV_Time;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.param.IAV_NetWorkListener;
import com.mm.android.avnetsdk.param.IAV_PlayerEventListener;
import com.mm.android.avnetsdk.param.RecordInfo;
import com.mm.android.avnetsdk.protocolstack.AuthType;
import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;
import com.mm.android.avplaysdk.AVPlaySDK;
import com.mm.android.avplaysdk.IViewListener;
import com.mm.android.avplaysdk.render.BasicGLSurfaceView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers this instance in openPush as the connection, player-event and network listener, so the
 * SDK calls back straight into the methods at the end of this class.
 */
public class PushPlayBackActivity extends Activity implements IViewListener,
		IAV_PlayerEventListener, ConnectStatusListener, IAV_NetWorkListener {

	private RelativeLayout mTitleLayout;
	private RelativeLayout mSurfaceBack;
	/**
	 * Size of the video frame container, set by getSurfaceSize from the screen and read by
	 * getSurfaceLayout and the menu sizing.
	 */
	private int mSurfaceBackWidth;
	private int mSurfaceBackHeight;

	private BasicGLSurfaceView mSurfaceView;
	private TextView mSurfaceText;

	/**
	 * Push message of the current session, kept so the live-view and image buttons can hand it on.
	 */
	private String mCurrentMsg;

	/**
	 * Merged record spans from the latest onRecordInfo callback.
	 */
	private List<RecordInfo> mRecordList;
	
	/**
	 * Start of the playback window reported by onRecordInfo; seek bar progress is measured in
	 * seconds from it, and playBackFinish seeks back to it.
	 */
	private AV_Time mStartTime;

	private ImageView mMenuSound;
	private ImageView mMenuCamera;
	private ImageView mMenuSwitch;
	private ImageView mMenuChannge;
	private ImageView mMenuBack;

	private ImageView mPlayPauseView;

	private TextView mCurrentTimeView;
	private TextView mStartTimeView;
	private TextView mEndTimeView;

	private LinearLayout mMenuLayut;

	private RelativeLayout mSeekBarPanel;
	private DVRSeekBar mSeekBar;

	private PopupWindow mPopupWindow;
	private TextView mPopTimeText;

	private RelativeLayout mRootView;

	private Activity mActivity;

	private ProgressDialog mProgressDialog = null;

	private static final int TEXTHEIGHT = 20;
	private static final int MENUHEIGHT = 70;

	/**
	 * Extra height taken off the portrait frame on small screens; it is only ever set to
	 * TEXTHEIGHT and never reset.
	 */
	private int mLowSizeHeight = 0;

	private static final String DATABASENAME = "devicechannel.db";

	private AV_HANDLE mDevice;
	private AV_HANDLE mPlayBack;

	private static final int HIDECONTROLBAR = 101;
	private static final int REFRESHPALYVIEW = 102;
	private static final int EXCEPZTIONCLOSE = 104;
	private static final int PLAYBACKFAILED = 105;
	private static final int PLAYBACKSUCCESS = 106;

	/**
	 * Passed to the SDK as the playback sub-stream type nSubType.
	 */
	private static final int STREAM_TYPE = 2;

	private int mShowSecond = 0; // 控制低分辨率下几秒消失控制栏

	private SQLiteDatabase mDataBase;
	private boolean mIsPortrait = true;
	/**
	 * True while playback runs rather than pauses; drives the play/pause icon and the bPause value
	 * sent on the next toggle.
	 */
	private boolean mIsPlaying = false;
	/**
	 * Set while the user drags the seek bar so onPlayPos stops moving it; cleared once the seek
	 * request returns.
	 */
	private boolean mIsTouchSeekBar = false;
	/**
	 * Keeps HideControlBarThread looping; stopHide clears it to end the thread.
	 */
	private boolean mIsHideBar = false;
	/**
	 * The user's sound choice, applied when playback starts and on resume even if no playback
	 * existed when it was toggled.
	 */
	private boolean mIsSoundOn = false;
	/**
	 * Set only once onResolutionChange accepts the stream size; snapshots need it and close clears
	 * it.
	 */
	private boolean mBPlaying = false;
	private Animation mAnimation;

	// capture
	private Timer mCaptureTimer;
	private TimerTask mCaptureTimerTask;
	/**
	 * Read from the dss_config preference captureMode: 0 takes one snapshot, 1 and 2 start a burst
	 * of 3 or 5 shots.
	 */
	private int mCaptureMode = 0;
	private static final int BASECOUNT = 100;
	private static final int IMAGEQUALITY = 100;
	private static final String PICTUREPATH = "/sdcard/snapshot/";

	private MsgHelper mHelper;

	private MusicTool mMusicCapture;

	private HideControlBarThread mHideThread;

	/**
	 * Created on the main thread, so each case below runs there even when worker or SDK callback
	 * threads send the message.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HIDECONTROLBAR:
				if (!mIsPortrait) {
					// The slide animation's end listener then hides the panel and stops the hide
					// thread.
					mSeekBarPanel.startAnimation(mAnimation);
				}
				break;
			case REFRESHPALYVIEW:
				if (mIsPlaying) {
					mPlayPauseView.setImageResource(R.drawable.playback_pause);
				} else {
					mPlayPauseView.setImageResource(R.drawable.playback_play);
				}
				break;
			case EXCEPZTIONCLOSE:
				// Shows the error and tears down the session; 5 seconds later the text is hidden
				// and the frame laid out again without the text strip, since mPlayBack is null by
				// then.
				int resId = msg.arg1;
				mSurfaceText.setText(resId);
				mHandler.postDelayed(new Runnable() {
					public void run() {
						if (!mActivity.isFinishing()) {
							mSurfaceText.setVisibility(View.GONE);
							getSurfaceLayout();
						}
					}
				}, 5000);
				close();
				clearSeekBar();
				break;
			case PLAYBACKFAILED:
				// PLAYBACKFAILED carries its string resource in the bundle under resId, unlike
				// EXCEPZTIONCLOSE, which uses arg1.
				int mResid = msg.getData().getInt("resId");
				Toast.makeText(mActivity, mResid, Toast.LENGTH_SHORT).show();
				break;
			case PLAYBACKSUCCESS:
				String textName = msg.getData().getString("textName");
				mSurfaceText.setText(textName);

				// Re-laid out now that mPlayBack is set, so the video gives up TEXTHEIGHT for the
				// device-channel name.
				getSurfaceLayout();
				mSurfaceView.enableRender(true);
				mIsPlaying = true;
				mHandler.sendEmptyMessage(REFRESHPALYVIEW);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		UIUtility.checkInit(this);
		setContentView(R.layout.push_playback);

		// InitData must run first, as it sets mActivity and the surface sizes that
		// getSurfaceLayout in InitUI reads.
		InitData();
		InitUI();

		// The push message arrives as the msg extra; without it the screen stays empty with no
		// session.
		String msg = getIntent().getStringExtra("msg");
		if (msg != null) {
			openPush(msg);
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		// Rendering and audio follow the activity's visibility; audio is reopened only if the user
		// had sound on.
		if (mPlayBack != null) {
			mSurfaceView.enableRender(true);
			if (mIsSoundOn) {
				AVNetSDK.AV_OpenAudio(mPlayBack);
			}
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (mPlayBack != null) {
			mSurfaceView.enableRender(false);
			if (mIsSoundOn) {
				AVNetSDK.AV_CloseAudio(mPlayBack);
			}
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Stops any snapshot burst before clear releases the session and the surface.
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

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = false;

		switch (keyCode) {
		// Back leaves through exit, so the session and database are released before finish.
		case KeyEvent.KEYCODE_BACK: {
			exit();

			bRet = true;
		}
			break;
		default:
			break;
		}

		if (false == bRet) {
			bRet = super.onKeyDown(keyCode, event);
		}

		return bRet;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Orientation and sizes are recomputed first, since the menu, seek bar and frame layouts
		// all read them.
		getSurfaceSize();
		getMenuLayout();
		getSeekBarLayout();
		getSurfaceLayout();
	}

	// 初始化数据
	private void InitData() {
		mActivity = this;
		mHelper = MsgHelper.instance();
		getSurfaceSize();

		// Local database holding the devices and channels tables that openPush queries by id.
		mDataBase = this.openOrCreateDatabase(DATABASENAME,
				MODE_PRIVATE, null);

		mCaptureMode = getSharedPreferences("dss_config", MODE_PRIVATE).getInt(
				"captureMode", 0);

		mMusicCapture = new MusicTool(this);
		mMusicCapture.SetRes(0, R.raw.capture);

		mAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.slide_top_to_bottom);

		// When the slide-out ends in landscape, the panel stays hidden and the countdown stops; a
		// tap on the video shows it again.
		mAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (!mIsPortrait) {
					mSeekBarPanel.setVisibility(View.GONE);
					stopHide();
				}
			}
		});

	}

	private void InitUI() {
		mRootView = (RelativeLayout) findViewById(R.id.push_playBackRoot);

		mTitleLayout = (RelativeLayout) findViewById(R.id.push_playback_title);
		mTitleLayout.setVisibility(View.VISIBLE);

		ImageButton backButton = (ImageButton) findViewById(R.id.title_left);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				exit();
			}
		});

		TextView centerTitle = (TextView) findViewById(R.id.title_center);
		centerTitle.setText(R.string.play_back);

		// surfaceView
		mSurfaceBack = (RelativeLayout) findViewById(R.id.push_playBack_SurfaceBack);
		mSurfaceText = (TextView) findViewById(R.id.push_playBack_SurfaceText);
		mSurfaceView = (BasicGLSurfaceView) findViewById(R.id.push_playBack_Surface);
		mSurfaceView.init(this);

		getSurfaceLayout();

		// 横屏时点击画面显示或隐藏控制栏
		mSurfaceView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// If the bar is already counting down, a tap only restarts the count; otherwise it
				// shows the panel and starts the countdown.
				if (!mIsPortrait) {
					if (mPlayBack != null) {
						if (mIsHideBar) {
							resetHide();
						} else {
							mSeekBarPanel.setVisibility(View.VISIBLE);
							startHide();
						}
					}
				}
			}
		});

		// menu
		mMenuLayut = (LinearLayout) findViewById(R.id.push_playBack_menu);

		mMenuSound = (ImageView) findViewById(R.id.push_hor_menusound);
		mMenuSound.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				channgeSound(v);
			}
		});

		mMenuCamera = (ImageView) findViewById(R.id.push_hor_menucamera);
		mMenuCamera.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A capture mode above zero starts a timed burst instead of a single snapshot.
				if (mCaptureMode > 0) {
					multiCapture(mCaptureMode);
				} else {
					snapShot();
				}
			}
		});

		mMenuSwitch = (ImageView) findViewById(R.id.push_hor_menuswitch);
		mMenuSwitch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pushImage(mCurrentMsg);
			}
		});

		mMenuChannge = (ImageView) findViewById(R.id.push_hor_menuchannge);
		mMenuChannge.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passes noRecord false, unlike the failure paths in openPush, which pass true.
				pushRealPlay(mCurrentMsg, false);
			}
		});

		mMenuBack = (ImageView) findViewById(R.id.push_hor_menuback);
		mMenuBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				exit();

			}
		});

		getMenuLayout();

		// seekBar
		mSeekBarPanel = (RelativeLayout) findViewById(R.id.push_playBack_seekbarPanel);
		getSeekBarLayout();

		mPopTimeText = new TextView(getApplicationContext());
		mPopTimeText.setBackgroundResource(R.drawable.playtime);
		mPopTimeText.setGravity(Gravity.CENTER);
		mPopTimeText.setPadding(0, 0, 0, 20);

		mPopTimeText.setText("00:00:00");
		mPopupWindow = new PopupWindow(mPopTimeText,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mPopupWindow.setOutsideTouchable(true);

		mStartTimeView = (TextView) findViewById(R.id.push_playBack_startTime);
		mCurrentTimeView = (TextView) findViewById(R.id.push_playBack_currentTime);
		mEndTimeView = (TextView) findViewById(R.id.push_playBack_endTime);

		mSeekBar = (DVRSeekBar) findViewById(R.id.push_playBack_seekbar);
		// Progress is an offset from mStartTime; the listener turns it back into an absolute time
		// for the popup label and the seek.
		mSeekBar.setOnSeekBarChangeListener(new DVRSeekBar.OnDVRSeekBarChangeListener() {
			// Popup geometry shared across a drag: thumbWidth holds half the playtime drawable's
			// width and popWidth the thumb drawable's width, both measured on the first touch.
			int y = 0;
			int popWidth = 0;
			int thumbWidth = 40;
			int[] location = new int[2];

			@Override
			public void onStopTrackingTouch(DVRSeekBar seekBar) {
				if (mPlayBack != null) {
					long nPassTime = (long) seekBar.getProgress();
					long nStartTime = ProtocolDefine.getSeconds(mStartTime);
					// Example: with mStartTime 10:00:00 and progress 45 the seek goes to 10:00:45.
					final long nCurTime = nStartTime + nPassTime;
					// The seek runs on a worker thread so the SDK call does not block the UI;
					// mIsTouchSeekBar stays set until it returns, so play-position callbacks
					// cannot pull the thumb back meanwhile.
					new Thread() {

						@Override
						public void run() {
							AV_Time curTime = ProtocolDefine
									.getAV_Time(nCurTime);

							AV_IN_Seek inSeek = new AV_IN_Seek();
							inSeek.nSeekType = 0;
							inSeek.stuPlayPos = curTime;

							int ret = AVNetSDK.AV_SeekPlayBack(mPlayBack,
									inSeek, null);

							// Only a successful seek resumes rendering and marks playback as
							// running.
							if (ret == 0) {
								mIsPlaying = true;
								mSurfaceView.enableRender(true);
								mHandler.sendEmptyMessage(REFRESHPALYVIEW);
							}

							mIsTouchSeekBar = false;
						}

					}.start();

					startHide();
					mPopupWindow.dismiss();
				}
			}

			@Override
			public void onStartTrackingTouch(DVRSeekBar seekBar,
					float xPosition, float yPosition) {
				if (mPlayBack != null) {
					mIsTouchSeekBar = true;

					// popWidth 0 means the drawables have not been measured yet.
					if (popWidth == 0) {
						Drawable d1 = mActivity.getResources().getDrawable(
								R.drawable.playtime);
						thumbWidth = d1.getIntrinsicWidth() / 2;

						Drawable d2 = mActivity.getResources().getDrawable(
								R.drawable.thumb);
						popWidth = d2.getIntrinsicWidth();
					}

					stopHide();
					seekBar.getLocationOnScreen(location);
					// Puts the popup above the touch point: the bar's screen x minus thumbWidth
					// plus the touch x, shifted right by half of popWidth; y sits 26 plus popWidth
					// above the bar.
					int x = location[0] - thumbWidth + (int) xPosition;
					y = location[1] - 26 - popWidth;

					mPopupWindow.showAtLocation(mRootView, Gravity.TOP | Gravity.LEFT, x
							+ (popWidth / 2), y);

				}
			}

			@Override
			public void onProgressChanged(DVRSeekBar seekBar, float xPosition,
					float yPosition) {
				if (mPlayBack != null) {

					// Reuses the location and y captured at touch start, so only x follows the
					// finger.
					int x = location[0] - thumbWidth + (int) xPosition;

					long nPassTime = (long) seekBar.getProgress();
					long nStartTime = ProtocolDefine.getSeconds(mStartTime);
					long nCurTime = nStartTime + nPassTime;
					AV_Time curTime = ProtocolDefine.getAV_Time(nCurTime);

					String msg = String.format("%02d:%02d:%02d",
							curTime.nHour, curTime.nMinute, curTime.nSecond);
					mPopTimeText.setText(msg);

					mPopupWindow.update(x + (popWidth / 2), y,
							LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				}
			}
		});

		mPlayPauseView = (ImageView) findViewById(R.id.push_playback_play);
		mPlayPauseView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mPlayBack != null) {
					AV_IN_Pause refInParam = new AV_IN_Pause();

					// bPause takes the current state, so running playback is paused and paused
					// playback resumed; the flag then flips to match.
					refInParam.bPause = mIsPlaying;
					AVNetSDK.AV_PausePlayBack(mPlayBack, refInParam, null);

					mIsPlaying = !mIsPlaying;

					mSurfaceView.enableRender(mIsPlaying);

					mHandler.sendEmptyMessage(REFRESHPALYVIEW);
				}
			}
		});

	}

	private void getSurfaceSize() {
		Display display = getWindowManager().getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();

		// Orientation is inferred from the display size; a square display counts as portrait.
		mIsPortrait = screenWidth <= screenHeight;

		// Screens below 480x800 in either orientation count as small, e.g. 320x480 sets
		// mLowSizeHeight to 20 and gives a 320x300 portrait frame.
		if ((screenWidth < 480 && screenHeight < 800)
				|| (screenWidth < 800 && screenHeight < 480)) {
			mLowSizeHeight = TEXTHEIGHT;
		}

		// Portrait uses a square frame as wide as the screen; landscape leaves MENUHEIGHT for the
		// side menu, e.g. 800x480 gives 730x480.
		if (mIsPortrait) {
			mSurfaceBackWidth = screenWidth;
			mSurfaceBackHeight = screenWidth - mLowSizeHeight;
		} else {
			mSurfaceBackWidth = screenWidth - MENUHEIGHT;
			mSurfaceBackHeight = screenHeight;
		}
	}

	private void getSurfaceLayout() {
		// Checked because this also runs from the delayed runnable after an error, when the
		// activity may already be finishing.
		if (!mActivity.isFinishing()) {
			if (mIsPortrait) {
				mTitleLayout.setVisibility(View.VISIBLE);
			} else {
				mTitleLayout.setVisibility(View.GONE);
			}

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					mSurfaceBackWidth, mSurfaceBackHeight);
			params.addRule(RelativeLayout.BELOW, R.id.push_playback_title);
			mSurfaceBack.setLayoutParams(params);

			// The video sits 2 pixels inside its frame and, during a session, also gives up
			// TEXTHEIGHT for the name text, e.g. a 480x480 frame gives 478x458, or 478x478 without
			// a session.
			if (mPlayBack != null) {
				mSurfaceText.setVisibility(View.VISIBLE);
				mSurfaceView.setLayoutParams(new RelativeLayout.LayoutParams(
						mSurfaceBackWidth - 2, mSurfaceBackHeight
								- TEXTHEIGHT - 2));
			} else {
				mSurfaceText.setVisibility(View.GONE);
				mSurfaceView.setLayoutParams(new RelativeLayout.LayoutParams(
						mSurfaceBackWidth - 2, mSurfaceBackHeight - 2));
			}
		}

	}

	private void getSeekBarLayout() {
		if (mIsPortrait) {
			getHeightSeekBar();
		} else {
			getWidthSeekBar();
		}
	}

	/**
	 * Landscape: the panel floats at the bottom, left of the side menu, and starts hidden until
	 * the video is tapped.
	 */
	private void getWidthSeekBar() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.LEFT_OF, R.id.push_playBack_menu);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.bottomMargin = 20;
		params.leftMargin = 10;
		params.rightMargin = 10;
		mSeekBarPanel.setLayoutParams(params);
		mSeekBarPanel.setVisibility(View.GONE);

		mSeekBarPanel.setBackgroundResource(R.drawable.seekbar_bg);
	}

	/**
	 * Portrait: the panel is always shown between the frame and the bottom menu, with no
	 * background.
	 */
	private void getHeightSeekBar() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ABOVE, R.id.push_playBack_menu);
		params.addRule(RelativeLayout.BELOW, R.id.push_playBack_SurfaceBack);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mSeekBarPanel.setLayoutParams(params);
		mSeekBarPanel.setVisibility(View.VISIBLE);

		mSeekBarPanel.setBackgroundResource(0);
	}

	private void getMenuLayout() {
		if (mIsPortrait) {
			getHeightMenu();
		} else {
			getWidthMenu();
		}
	}

	private void getWidthMenu() {

		LayoutParams params = new LayoutParams(MENUHEIGHT, LayoutParams.FILL_PARENT);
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
		mMenuSwitch.setImageResource(R.drawable.menu_width_image);
		mMenuChannge.setImageResource(R.drawable.menu_width_live);
		mMenuBack.setImageResource(R.drawable.menu_width_back);

		// Sizes the sound button to a fifth of the frame height, e.g. a 480-pixel frame gives 96;
		// only the sound button gets this size.
		int height = (mSurfaceBackHeight + 2) / 5;

		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, height);
		param.gravity = Gravity.CENTER;
		mMenuSound.setLayoutParams(param);
	}

	private void getHeightMenu() {
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT,
				MENUHEIGHT);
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
		mMenuSwitch.setImageResource(R.drawable.menu_height_image);
		mMenuChannge.setImageResource(R.drawable.menu_height_live);
		mMenuBack.setImageResource(R.drawable.menu_height_back);

		// A fifth of the frame width, e.g. 480 gives 96, applied to the sound button only.
		int width = (mSurfaceBackWidth + 2) / 5;

		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(width,
				LayoutParams.WRAP_CONTENT);
		param.gravity = Gravity.CENTER;
		mMenuSound.setLayoutParams(param);
	}

	/**
	 * Flips mIsSoundOn and the icon for the current orientation; the SDK audio call is made only
	 * while a playback handle exists, otherwise the choice waits for openPush or onResume.
	 */
	private void channgeSound(View v) {
		if (mIsSoundOn) {
			if (mIsPortrait) {
				((ImageView) v).setImageResource(R.drawable.menu_height_soundoff);
			} else {
				((ImageView) v).setImageResource(R.drawable.menu_width_soundoff);
			}
			mIsSoundOn = false;

			if (mPlayBack != null) {
				AVNetSDK.AV_CloseAudio(mPlayBack);
			}
		} else {
			if (mIsPortrait) {
				((ImageView) v).setImageResource(R.drawable.menu_height_soundon);
			} else {
				((ImageView) v).setImageResource(R.drawable.menu_width_soundon);
			}
			mIsSoundOn = true;

			if (mPlayBack != null) {
				AVNetSDK.AV_OpenAudio(mPlayBack);
			}
		}
	}

	private void snapShot() {
		// Needs a session whose resolution was accepted; otherwise the tap does nothing.
		if (mPlayBack != null && mBPlaying) {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				// When paused, rendering is switched off before the picture is taken.
				if (!mIsPlaying) {
					mSurfaceView.enableRender(false);
				}

				Date now = new Date();
				SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
				// The file is named by the time to the second, so two shots in the same second
				// share a name.
				String strFileName = PICTUREPATH + df.format(now) + ".jpg";

				// On failure the player's last error is mapped to a string resource through
				// MsgHelper; the capture sound plays either way.
				if (!mSurfaceView.snapPicture(strFileName, IMAGEQUALITY)) {
					int res = mHelper.getMsg(AVPlaySDK.getLastError());
					Toast.makeText(mActivity, res, Toast.LENGTH_SHORT).show();
				}

				mMusicCapture.playSound(0, 0);
			} else {
				Toast.makeText(mActivity, R.string.no_sdcard,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Each tick takes one shot on the UI thread until count shots are done, then the next tick
	 * cancels task and timer. Mode 1 shoots at 0, 1 and 2 seconds and cancels at 3; a mode other
	 * than 1 or 2 leaves count at 0 and cancels on the first tick.
	 */
	private class CaptureTimerTask extends TimerTask {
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
						snapShot();
					}
				});
				index += 1;
			}
		}
	}

	/**
	 * A running burst blocks a new one, because mCaptureTimerTask stays non-null until the task
	 * cancels itself.
	 */
	private void multiCapture(int mode) {
		if (mPlayBack != null && mBPlaying) {
			if (mCaptureTimerTask == null) {
				mCaptureTimer = new Timer();
				mCaptureTimerTask = new CaptureTimerTask(mode);
				mCaptureTimer.scheduleAtFixedRate(mCaptureTimerTask, 0, 1000);
			}
		}
	}

	/**
	 * Counts seconds while mIsHideBar is set and asks the handler to slide the panel away when the
	 * count reaches 5; startHide and resetHide zero the count to restart the wait.
	 */
	private class HideControlBarThread extends Thread {
		public void run() {
			while (mIsHideBar) {
				mShowSecond += 1;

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
	 * Ends the countdown: clearing mIsHideBar lets the thread's loop exit, and dropping the
	 * reference lets startHide create a fresh thread.
	 */
	private void stopHide() {
		if (!mIsPortrait) {
			mIsHideBar = false;
			mShowSecond = 0;
			mSeekBarPanel.clearAnimation();
			mHideThread = null;
		}

	}

	/**
	 * Restarts the wait without a new thread, showing the panel again if it was hidden and
	 * resetting the slide animation.
	 */
	private void resetHide() {
		if (!mIsPortrait) {
			if (mSeekBarPanel.getVisibility() == View.GONE) {
				mSeekBarPanel.setVisibility(View.VISIBLE);
			}
			mAnimation.reset();
			mShowSecond = 0;
		}
	}

	/**
	 * Only landscape hides the bar; a thread is created only when none is held.
	 */
	private void startHide() {
		if (!mIsPortrait) {
			mShowSecond = 0;
			mIsHideBar = true;

			if (mHideThread == null) {
				mHideThread = new HideControlBarThread();
				mHideThread.start();
			}
		}
	}

	// 打开回放
	private void openPush(final String msg) {
		// Tears down any previous session, then runs parsing, lookup, login and playback on a
		// worker thread, reporting back through mHandler or runOnUiThread.
		mCurrentMsg = msg;
		mProgressDialog = ProgressDialog.show(mActivity, mActivity
				.getString(R.string.wait), mActivity
				.getString(R.string.connect));
		mProgressDialog.setCancelable(false);
		close();
		getSurfaceLayout();

		new Thread() {

			@Override
			public void run() {
				// The message is split on "::": field 1 is the device id, field 2 the channel
				// number and field 4 the alarm time as yyyy-MM-dd HH:mm:ss.
				String[] pushMsg = msg.split("::");
				AV_IN_Login inLoginParm = null;
				AV_OUT_Login outLoginParam = null;
				String deviceName = null;
				String channelName = null;

				String strDevID = pushMsg[1];
				String strChnNum = pushMsg[2];
				String strDateTime = pushMsg[4];

				SimpleDateFormat format = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				Date date = null;
				try {
					date = format.parse(strDateTime);
				} catch (ParseException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(mActivity,
									R.string.exception_error, Toast.LENGTH_LONG)
									.show();
						}
					});
					mProgressDialog.dismiss();
					return;
				}

				Calendar ca = Calendar.getInstance();
				ca.setTime(date);

				int year = ca.get(Calendar.YEAR);
				// Calendar months start at 0, so 1 is added for AV_Time.
				int month = ca.get(Calendar.MONTH) + 1;
				int day = ca.get(Calendar.DAY_OF_MONTH);
				int hour = ca.get(Calendar.HOUR_OF_DAY);
				int minute = ca.get(Calendar.MINUTE);
				int seconds = ca.get(Calendar.SECOND);

				String sql = "select ip, port, username, password, devicename from devices where id = ?";
				Cursor cursor = mDataBase.rawQuery(sql,
						new String[] { strDevID });
				// If several rows match, the last one wins for both the login data and the channel
				// name.
				while (cursor.moveToNext()) {
					inLoginParm = new AV_IN_Login();
					outLoginParam = new AV_OUT_Login();

					inLoginParm.strDevIP = cursor.getString(0);
					inLoginParm.nDevPort = Integer.parseInt(cursor
							.getString(1));
					inLoginParm.strUsername = cursor.getString(2);
					inLoginParm.strPassword = cursor.getString(3);
					inLoginParm.nSpecCap = 0;
					inLoginParm.connStatusListener = PushPlayBackActivity.this;

					deviceName = cursor.getString(4);

					String cSql = "select id,name from channels where did = ? and num = ?";
					Cursor c = mDataBase.rawQuery(cSql, new String[] {
							strDevID, strChnNum });
					while (c.moveToNext()) {
						channelName = c.getString(1);
					}
					c.close();
				}
				cursor.close();

				// No device row means nothing to log in to; the dialog is dismissed and no session
				// starts.
				if (inLoginParm == null) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(mActivity,
									R.string.exception_error, Toast.LENGTH_LONG)
									.show();
						}
					});
					mProgressDialog.dismiss();
					return;
				}

				mDevice = AVNetSDK.AV_Login(inLoginParm, outLoginParam);
				if (mDevice == null) {
					// On login failure the error code in the output parameter picks the toast
					// message.
					final AV_OUT_Login outParam = outLoginParam;
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(
									mActivity,
									mHelper.getMsg(outParam.emErrorCode),
									Toast.LENGTH_LONG).show();
						}
					});
					mProgressDialog.dismiss();
					return;
				}
				
				// Devices rejected by UIUtility.filtrateDevice get a blocking dialog whose button
				// dismisses the progress dialog.
				if(UIUtility.filtrateDevice(mDevice)){
					showMyDialog(R.string.not_support_device);
					return;
				}
				
				AV_IN_QueryUserInfo inParam = new AV_IN_QueryUserInfo();
				inParam.nChanneID = Integer.parseInt(strChnNum);
				// Asks whether the user has replay rights on the channel before starting playback.
				inParam.authTpe = AuthType.REPLAY;

				AV_OUT_QueryUserInfo outParam = new AV_OUT_QueryUserInfo();

				boolean ret = AVNetSDK.AV_QuerryUserInfo(mDevice, inParam,
						outParam);

				if (ret == false) {
					Message m = mHandler.obtainMessage();
					Bundle b = new Bundle();
					m.what = PLAYBACKFAILED;
					b.putInt("resId", R.string.device_login_failed);
					m.setData(b);
					mHandler.sendMessage(m);

					mProgressDialog.dismiss();
					return;
				}

				// Without replay permission the user is told and sent to live view with noRecord
				// true.
				if (outParam.bHasPermission == false) {
					Message m = mHandler.obtainMessage();
					Bundle b = new Bundle();
					m.what = PLAYBACKFAILED;
					b.putInt("resId", R.string.no_operate);
					m.setData(b);
					mHandler.sendMessage(m);

					mProgressDialog.dismiss();

					pushRealPlay(mCurrentMsg, true);
					return;
				}

				AV_IN_PlayBackByTime refInParam = new AV_IN_PlayBackByTime();
				refInParam.nChannelID = Integer.parseInt(strChnNum);
				refInParam.nRecordType = 0;
				refInParam.nSubType = STREAM_TYPE;
				refInParam.playerEventListener = PushPlayBackActivity.this;
				refInParam.netWorkListener = PushPlayBackActivity.this;
				refInParam.pUserParam = 0;

				try {

					// The window runs from 60 seconds before to 60 seconds after the alarm, e.g.
					// an alarm at 10:00:00 plays 09:59:00 to 10:01:00.
					long nAlarmSec =  ProtocolDefine.getSeconds(new AV_Time(year, month, day, hour, minute, seconds, 0));
					long nPBStartSec = nAlarmSec-60;
					long nPBEndSec = nAlarmSec+60;
					
					refInParam.stuStartTime = ProtocolDefine.getAV_Time(nPBStartSec);
					refInParam.stuEndTime = ProtocolDefine.getAV_Time(nPBEndSec);

				} catch (Exception e) {
					e.printStackTrace();
				}
				
				refInParam.playView = mSurfaceView;

				mPlayBack = AVNetSDK.AV_PlayBackByTime(mDevice, refInParam,
						null);

				// A null handle means playback failed; the SDK's last error picks the toast and
				// live view opens instead.
				if (mPlayBack == null) {
					Message m = mHandler.obtainMessage();
					Bundle b = new Bundle();
					m.what = PLAYBACKFAILED;
					b.putInt("resId", mHelper.getMsg(AVNetSDK
							.AV_GetLastError()));
					m.setData(b);
					mHandler.sendMessage(m);

					mProgressDialog.dismiss();

					pushRealPlay(mCurrentMsg, true);

					return;
				}

				String textName = deviceName + "-" + channelName;

				// Success goes through PLAYBACKSUCCESS so the label, layout and play state change
				// on the main thread.
				Message m = mHandler.obtainMessage();
				Bundle b = new Bundle();
				m.what = PLAYBACKSUCCESS;
				b.putString("textName", textName);
				m.setData(b);
				mHandler.sendMessage(m);

				mProgressDialog.dismiss();

				// Applies a sound choice made before the session existed.
				if (mIsSoundOn && mPlayBack != null) {
					AVNetSDK.AV_OpenAudio(mPlayBack);
				}
			}

		}.start();
	}
	
	/**
	 * Shows a non-cancelable alert on the UI thread; confirming only dismisses the progress dialog
	 * if it is still showing.
	 */
	private void showMyDialog(final int resId){
		runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(mActivity).setTitle(R.string.dahua)
						.setMessage(resId).setCancelable(false).setPositiveButton(
								R.string.confirm,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										if (mProgressDialog != null
												&& mProgressDialog
														.isShowing()) {
											mProgressDialog.dismiss();
										}
									}
								}).show();
			}
		});
	}

	// 实时播放
	private void pushRealPlay(String msg, boolean noRecord) {
		// Reuses this activity's launching intent with the message, type 0 and the noRecord flag,
		// then exits so this session is released.
		Intent i = getIntent();
		i.putExtra("msg", msg);
		i.putExtra("type", 0);
		i.putExtra("noRecord", noRecord);
		i.setClass(mActivity, PushRealPlayActivity.class);
		startActivity(i);
		overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
		exit();
	}

	// 图片推送
	private void pushImage(String msg) {
		// Opening images needs mounted external storage with more than 30 MB free; otherwise a
		// toast names the failed check.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			if (checkSDCard()) {
				Intent i = getIntent();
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

	private boolean checkSDCard() {
		File path = Environment.getExternalStorageDirectory();
		StatFs statFs = new StatFs(path.getPath());
		long blockSize = statFs.getBlockSize();
		long blockCount = statFs.getAvailableBlocks();
		// Free space is computed in long, e.g. 10000 blocks of 4096 bytes gives 40960000 bytes,
		// above the 31457280-byte limit.
		long blank = blockCount * blockSize;

		return blank > 30 * 1024 * 1024;
	}

	private void close() {
		// Releases audio, then playback, then the login, nulling each handle so a repeat call
		// skips it.
		clearSeekBar();
		if (mPlayBack != null) {

			AVNetSDK.AV_CloseAudio(mPlayBack);

			AVNetSDK.AV_StopPlayBack(mPlayBack);

			mPlayBack = null;
		}
		if (mDevice != null) {
			AVNetSDK.AV_Logout(mDevice);
			mDevice = null;
		}
		// Snapshots stay blocked until the next accepted resolution.
		mBPlaying = false;

	}

	// 退出activity
	private void exit() {
		clear();
		mActivity.finish();
	}

	private void clear() {
		// The null checks let this run again from onDestroy after exit without repeating any
		// release.
		close();
		if (mDataBase != null && mDataBase.isOpen()) {
			mDataBase.close();
			mDataBase = null;
		}

		if (mSurfaceView != null) {
			mSurfaceView.uninit();
			mSurfaceView = null;
		}

	}

	private void sendExceptionMessage(int resId) {
		// Posted through mHandler so the close runs on the main thread whichever thread reports
		// the problem.
		Message msg = new Message();
		msg.what = EXCEPZTIONCLOSE;
		msg.arg1 = resId;
		mHandler.sendMessage(msg);
	}

	/**
	 * Joins neighbouring records where one ends exactly when the next starts, working on copies so
	 * the input entries keep their fields. E.g. 10:00-10:05, 10:05-10:07 and 10:09-10:10 become
	 * 10:00-10:07 and 10:09-10:10; an empty list gives an empty list.
	 */
	private List<RecordInfo> mergeRecordInfo(List<RecordInfo> lstRecordInfo) {
		List<RecordInfo> nlstRecordInfo = new ArrayList<RecordInfo>();

		for (RecordInfo info : lstRecordInfo) {
			if (nlstRecordInfo.size() == 0) {
				nlstRecordInfo.add(new RecordInfo(info));
				continue;
			}

			RecordInfo lastRI = nlstRecordInfo.get(nlstRecordInfo.size() - 1);
			if (0 == ProtocolDefine.timeCmp(lastRI.m_endTime, info.m_startTime)) {
				lastRI.m_endTime = info.m_endTime;
			} else {
				nlstRecordInfo.add(new RecordInfo(info));
			}
		}

		return nlstRecordInfo;
	}

	private void updateSeek(AV_Time startTime, AV_Time endTime,
			List<RecordInfo> lstRecordInfo) {

		// Sets the bar's range to the window length and marks each record as a clip in offsets
		// from the window start, e.g. a 10:00:00-10:02:00 window gives max 120 and a
		// 10:00:30-10:01:00 record a clip from 30 to 60.
		long mStartTime = ProtocolDefine.getSeconds(startTime);
		long mEndTime = ProtocolDefine.getSeconds(endTime);
		final long maxPro = mEndTime - mStartTime;
		final String sTime = String.format("%02d:%02d:%02d", startTime.nHour, startTime.nMinute, startTime.nSecond);
		final String eTime = String.format("%02d:%02d:%02d", endTime.nHour, endTime.nMinute, endTime.nSecond);
		
		mSeekBar.setMax(maxPro);

		ArrayList<ClipRect> clips = new ArrayList<ClipRect>();
		for (int i = 0; i < lstRecordInfo.size(); i++) {
			int start = (int) (ProtocolDefine.getSeconds(lstRecordInfo.get(i).m_startTime) - mStartTime);
			int end = (int) (ProtocolDefine.getSeconds(lstRecordInfo.get(i).m_endTime) - mStartTime);

			ClipRect cp = new ClipRect(start, end);
			clips.add(cp);
		}
		mSeekBar.setClipRects(clips);

		// Labels and the reset progress go through runOnUiThread, so they run on the main thread
		// whichever thread delivers the record info.
		this.runOnUiThread(new Runnable() {
			public void run() {
				mSeekBar.setProgress(0.0F);
				mStartTimeView.setText(sTime);
				mEndTimeView.setText(eTime);
				mCurrentTimeView.setText(sTime);
				mSeekBar.invalidate();
			}
		});
	}

	private void clearSeekBar() {
		// Posted to mHandler so close can call it from the worker and callback paths.
		mHandler.post(new Runnable() {
			public void run() {
				mSeekBar.clear();
				mStartTimeView.setText("00:00:00");
				mEndTimeView.setText("00:00:00");
				mCurrentTimeView.setText("00:00:00");
				mSeekBar.invalidate();
			}
		});
	}

	@Override
	public void onViewMessage(int nMsgType, SurfaceView view, int nUser2) {
		if (nMsgType == 1) // outOfMemory
		{
			sendExceptionMessage(R.string.outofmemory);
		}
	}

	@Override
	public void onResolutionChange(AV_HANDLE hHandle, int nWidth, int nHeight) {
		// Only streams up to 704x576 are played; an accepted size enables snapshots.
		if (nWidth <= 704 && nHeight <= 576) {
			mBPlaying = true;
		} else {
			sendExceptionMessage(R.string.resolutionNotSupport);
		}
	}

	@Override
	public void onFrameRateChange(AV_HANDLE hHandle, int nFrameRate) {

	}

	@Override
	public void onFrameLost(AV_HANDLE hHandle) {
	}

	@Override
	public void onNotSupportedEncode(AV_HANDLE hHandle) {
		sendExceptionMessage(R.string.streamNotSupport);
	}

	@Override
	public int onPlayPos(AV_HANDLE hPlayBackHandle, AV_PlayPosInfo pPlayPos,
			Object objUserParam) {
		// Ignored while the user drags, so the thumb stays under the finger.
		if (!mIsTouchSeekBar) {
			final AV_Time time = pPlayPos.curTime;
			this.runOnUiThread(new Runnable() {
				public void run() {
					try {
						long nCurTime = ProtocolDefine.getSeconds(time);
						long nStartTime = ProtocolDefine
								.getSeconds(mStartTime);
						// Progress is the offset from mStartTime, matching the range set in
						// updateSeek.
						mSeekBar.setProgress((int) (nCurTime - nStartTime));

						String curTime = String.format("%02d:%02d:%02d",
								time.nHour, time.nMinute, time.nSecond);
						mCurrentTimeView.setText(curTime);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}

		return 0;
	}

	@Override
	public void onRecordInfo(Object nParam, AV_Time startTime, AV_Time endTime,
			List<RecordInfo> lstRecordInfo) {

		mRecordList = mergeRecordInfo(lstRecordInfo);
		
		// Stored before updateSeek so later play-position and seek math has its base.
		mStartTime = startTime;
		
		updateSeek(startTime, endTime, mRecordList);

	}

	@Override
	public void playBackFinish(final AV_HANDLE hHandle) {
		final AV_HANDLE nHandle = hHandle;
		// At the end of the window, seeks back to mStartTime and toggles pause from the current
		// state, so running playback stops paused at the start with the thumb at zero.
		mHandler.post(new Runnable() {
			public void run() {
				if (mPlayBack != null) {
					AV_IN_Seek inSeek = new AV_IN_Seek();
					inSeek.nSeekType = 0;
					inSeek.stuPlayPos = mStartTime;
					
					AVNetSDK.AV_SeekPlayBack(nHandle, inSeek, null);
					
					AV_IN_Pause refInParam = new AV_IN_Pause();

					refInParam.bPause = mIsPlaying;
					AVNetSDK.AV_PausePlayBack(mPlayBack, refInParam, null);

					mIsPlaying = !mIsPlaying;

					mHandler.sendEmptyMessage(REFRESHPALYVIEW);

					mSeekBar.setProgress(0.0F);
				}
			}
		});
	}

	@Override
	public int onConnectStatus(AV_HANDLE hLoginID, boolean bOnline, String strDevIp,
			int devPort, Object refUserParam) {
		// Login-level status changes are ignored.
		return 0;
	}

	@Override
	public int onConnectStatus(AV_HANDLE hHandle, boolean bOnline,
			AV_HANDLE hLoginID, Object pUserParam) {
		// Every call closes the session with the disconnect message, whatever bOnline reports.
		sendExceptionMessage(R.string.disconnect);
		return 0;
	}

}
