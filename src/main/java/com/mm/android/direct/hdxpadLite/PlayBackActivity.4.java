package com.mm.android.direct.hdxpadLite;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.param.AV_Time;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.param.IAV_NetWorkListener;
import com.mm.android.avnetsdk.param.IAV_PlayerEventListener;
import com.mm.android.avnetsdk.param.RecordInfo;
import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;
import com.mm.android.avplaysdk.AVPlaySDK;
import com.mm.android.avplaysdk.IViewListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

// Playback screen: menu setup, snapshot and multi-capture handling, sound toggling,
// and the window and time mode switching.
public class PlayBackActivity extends Activity implements IViewListener,
		IAV_NetWorkListener, IAV_PlayerEventListener, ConnectStatusListener {

	private enum TimeMode {
		Five, Thirty, Sixty
	};

	private enum WindowMode {
		Four, Six, Nine, SixTeen
	};

	private Timer mCaptureTimer;
	private TimerTask mCaptureTimerTask;

	private LinearLayout mMenuHeightParent;
	private LinearLayout mMenuWidthParent;
	private LinearLayout mMenuHeightLayout;
	private LinearLayout mMenuWidthLayout;
	private RelativeLayout mDeviceWidthPanel; // 设备目录
	private LinearLayout mSwitchHeightPanel; // 设备功能切换（竖屏）
	private LinearLayout mSwitchWidthPanel; // 设备功能切换（横屏）

	private ImageView mSoundWidth; // 手机横屏音频开关
	private ImageView mSoundHeight; // 手机竖屏音频开关

	private MusicTool mMusicCapture; // 抓拍音效

	private MsgHelper mHelper; // 消息辅助类

	private SurfaceWindow[] mSurfaceWindows = new SurfaceWindow[16]; // 显示窗口
	private int mCurrentChooseId = 0; // 当前选中窗口
	/**
	 * Length of the seek window in seconds. It starts at 3600 to match the initial Sixty time
	 * mode.
	 */
	private int mPlayTime = 3600; // 进度条长度（5分钟，30分钟，1个小时）
	private int mCaptureMode = 0;

	private int mScreenWidth;
	private int mScreenHeight;

	private boolean mIsPortrait = true; // 是否竖屏
	private boolean mIsFullScreen = false;
	private boolean mSoundOn = false;

	/**
	 * One slot per window, indexed like mSurfaceWindows.
	 */
	private boolean[] mPlayStates = new boolean[16];

	private int mStatusBarHeight;

	private WindowMode mWindowMode = WindowMode.Four; // 窗口显示模式（4个窗口，6个窗口，9个窗口，16个窗口）

	private TimeMode mTimeMode = TimeMode.Sixty; // 进度条显示时间（1个小时，30分钟，5分钟）

	/**
	 * One slot per window, indexed like mSurfaceWindows.
	 */
	private PlayTime[] mPlayTimes = new PlayTime[16];

	private ImageView mPlayModeView;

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
				close(mCurrentChooseId, 108);
			}
		});
		// Returning false leaves the long press unconsumed, so the click listener also runs on
		// release.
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
				// A capture mode above zero starts a timed burst; zero takes a single snapshot.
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
		// This screen is already playback, so this entry only toggles the function panel.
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
				close(mCurrentChooseId, 108);
			}
		});
		// Returning false leaves the long press unconsumed, so the click listener also runs on
		// release.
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

		// mDeviceWidthPanel is used here but not assigned in this method, so it must be set before
		// InitMenu runs. Only the menu for the current orientation is left visible.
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

	class WindowParam {
		int width;
		int height;
		Point start;
		Point center;
		Point end;

		public WindowParam(int width, int height, Point start, Point center,
				Point end) {
			this.width = width;
			this.height = height;
			this.start = start;
			this.center = center;
			this.end = end;
		}
	}

	/**
	 * Rebuilds the seek window of window "current" around "time". The window is aligned to
	 * mPlayTime seconds and clipped to the recorded range. Example with mPlayTime 3600 and time at
	 * 7300 s: the window is 7200 to 10800, then raised to the first file start and lowered to the
	 * last file end. mPlayTimes[current] must be set and its allRecordList must not be empty.
	 */
	private void updateNextOrPre(AV_Time time, int current) {
		long nFirstFileStartTime = ProtocolDefine.getSeconds(time);
		// mPlayTime is the divisor here, so it must stay above zero.
		long nSeekHour = nFirstFileStartTime - nFirstFileStartTime % mPlayTime;
		long nFirstTime = ProtocolDefine.getSeconds(mPlayTimes[current].startTime);

		mPlayTimes[current].seekStartTime = ProtocolDefine.getAV_Time(Math.max(nSeekHour,
				nFirstTime));

		// When time is exactly on a boundary, this gives time plus one full mPlayTime.
		long nNextHour = nFirstFileStartTime
				+ (mPlayTime - nFirstFileStartTime % mPlayTime);
		// get(size() - 1) throws on an empty record list, so callers must only call this once
		// records exist.
		RecordInfo lastRecordFile = mPlayTimes[current].allRecordList
				.get(mPlayTimes[current].allRecordList.size() - 1);
		long nLastFileEndTime = ProtocolDefine.getSeconds(lastRecordFile.m_endTime);

		mPlayTimes[current].seekEndTime = ProtocolDefine.getAV_Time(Math.min(nNextHour,
				nLastFileEndTime));
		List<RecordInfo> nSeekRecordList = new ArrayList<RecordInfo>();
		// Each record is cut to the seek window. Records wholly inside are kept as they are. A
		// record covering the whole window becomes the window itself. A record overlapping one
		// edge is cut at that edge.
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
				// The record starts at or before the window start. It is kept, cut at the window
				// start, only if it ends inside the window. Records ending at or before the start
				// are dropped.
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
				// At this point the record starts after the window start and ends after the window
				// end. It is dropped if it starts at or after the window end; otherwise it is cut
				// at the window end.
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
		// Only the selected window drives the seek bar; the other windows just store their new
		// range.
		if (current == mCurrentChooseId) {
			updateSeek(mPlayTimes[current].seekStartTime,
					mPlayTimes[current].currentPlayTime,
					mPlayTimes[current].seekEndTime,
					mPlayTimes[current].seekRecordList);
		}
	}

	/**
	 * Turning sound off closes audio on every window that has a playback. Turning it on opens
	 * audio only on the selected window. The icon set follows the current orientation.
	 */
	private void channgeSound(View v) {
		if (mSoundOn) {
			if (mIsPortrait) {
				((ImageView) v).setImageResource(R.drawable.menu_height_soundoff);
			} else {
				((ImageView) v).setImageResource(R.drawable.menu_width_soundoff);
			}
			for (int i = 0; i < 16; i++) {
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

	private void snapShot(int index) {
		if (mSurfaceWindows[index].playback != null
				&& mSurfaceWindows[index].bPlaying) {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				// Rendering is switched off for a window whose play state flag is false. It is not
				// switched back on here.
				if (!mPlayStates[index]) {
					mSurfaceWindows[index].SurfaceView.enableRender(false);
				}

				Date now = new Date();
				SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
				// The name has one-second resolution, so two shots in the same second share a
				// path.
				String strFileName = "/sdcard/snapshot/" + df.format(now)
						+ ".jpg";
				if (!mSurfaceWindows[index].SurfaceView.snapPicture(strFileName, 100)) {
					int res = mHelper.getMsg(AVPlaySDK.getLastError());
					showToastCenter(res);
				}
				// The capture sound plays even when snapPicture failed.
				mMusicCapture.playSound(0, 0);
			} else {
				showToastCenter(R.string.no_sdcard);
			}
		}
	}

	private void multiCapture(int mode, int index) {
		if (mSurfaceWindows[index].playback != null
				&& mSurfaceWindows[index].bPlaying && mCaptureTimerTask == null) {
			mCaptureTimer = new Timer();
			mCaptureTimerTask = new CaptureTimerTask(mode, index);
			// Zero delay takes the first shot at once, then one shot each 1000 ms.
			mCaptureTimer.scheduleAtFixedRate(mCaptureTimerTask, 0, 1000);
		}
	}

	/**
	 * Cycles 4, 6, 9, 16 and back to 4 windows, and always leaves full screen.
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
	 * Takes one snapshot per timer tick and stops itself after count shots. Mode 1 gives 3 shots
	 * and mode 2 gives 5; any other mode gives 0, so the first tick only cancels. Timer runs this
	 * on its own background thread, not the UI thread.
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
			// With count 3, ticks at 0, 1 and 2 s take shots and the tick at 3 s clears both
			// fields. This lets multiCapture start a new burst.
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
				snapShot(current);
				++index;
			}
		}
	};

	/**
	 * Cycles Sixty to Five to Thirty and back to Sixty. mPlayTime is set in seconds to match the
	 * mode. After that, every window that has playback recomputes its seek window around its
	 * current play time.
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

		for (int i = 0; i < 16; i++) {
			if (mPlayTimes[i] == null || mSurfaceWindows[i].playback == null)
				continue;
			updateNextOrPre(mPlayTimes[i].currentPlayTime, i);
		}
	}

	/**
	 * count must be a perfect square (4, 9 or 16), since the grid side is its truncated square
	 * root. Slots at or past count are removed.
	 */
	private void normalMode(int count, boolean show) {
		int sqrt = (int) Math.sqrt(count);
		int nWindowWidth;
		int nWindowHeight;
		if (mIsPortrait) {
			// Portrait cells are square and sized from the width. For example, width 1080 with 9
			// windows gives 360 x 360.
			nWindowWidth = mScreenWidth / sqrt;
			nWindowHeight = mScreenWidth / sqrt;
		} else {
			// In landscape, 382 px are taken off the width and the status bar height off the
			// height. For example, 1280 x 800 with a 40 px bar and 4 windows gives 449 x 380.
			nWindowWidth = (mScreenWidth - 382) / sqrt;
			nWindowHeight = (mScreenHeight - mStatusBarHeight) / sqrt;
		}
		for (int i = 0; i < 16; ++i) {
			if (i < count) {
				// Row-major placement: with sqrt 4, slot 5 sits at column 1, row 1.
				int x = i % sqrt * nWindowWidth;
				int y = i / sqrt * nWindowHeight;
				Point startPoint = new Point(x, y);
				Point centerPoint = new Point(x + nWindowWidth / 2, y
						+ nWindowHeight / 2);
				Point endPoint = new Point(x + nWindowWidth, y + nWindowHeight);
				WindowParam nViewchar = new WindowParam(nWindowWidth,
						nWindowHeight, startPoint, centerPoint, endPoint);
				mSurfaceWindows[i].WindowParam = nViewchar;
				if (show) {
					mSurfaceWindows[i].add();
				}
				mSurfaceWindows[i].SurfaceBack
						.setLayoutParams(new AbsoluteLayout.LayoutParams(
								nWindowWidth, nWindowHeight, x, y));
				// The view is one pixel smaller than its cell. It is a further 20 px shorter while
				// the window's text is visible.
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
}
