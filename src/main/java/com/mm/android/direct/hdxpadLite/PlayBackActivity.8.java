package com.mm.android.direct.hdxpadLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Pause;
import com.mm.android.avnetsdk.param.AV_IN_Seek;
import com.mm.android.avnetsdk.param.AV_PlayPosInfo;
import com.mm.android.avnetsdk.param.AV_Time;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.param.IAV_NetWorkListener;
import com.mm.android.avnetsdk.param.IAV_PlayerEventListener;
import com.mm.android.avnetsdk.param.RecordInfo;
import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;
import com.mm.android.avplaysdk.AVPlaySDK;
import com.mm.android.avplaysdk.IViewListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PlayBackActivity extends Activity implements IViewListener, IAV_NetWorkListener, IAV_PlayerEventListener,
		ConnectStatusListener {

    private ArrayList<CDevice> mDeviceList = new ArrayList<CDevice>();
	private DVRSeekBar mSeekBar;
	private TextView mStartTimeView;
	private TextView mEndTimeView;
	private TextView mCurrentTimeView;
	private Button sTime;
	private Button eTime;
	private MsgHelper mHelper;
	private ImageView mPlayView;
	private Timer mCaptureTimer;
	private TimerTask mCaptureTimerTask;
	private TreeViewAdapter mAdapter;
	private int mScreenWidth;
	private int mScreenHeight;
	
	/**
	 * Time ranges for one window: the full record span, the one-hour seek window shown on the bar,
	 * and the last reported position. clear() nulls all of them, after which onPlayPos ignores the
	 * window.
	 */
	private class PlayTime {
		public void clear() {
			currentPlayTime = null;
			startTime = null;
			endTime = null;
			seekStartTime = null;
			seekEndTime = null;
			seekRecordList = null;
			allRecordList = null;
		}
		
		public AV_Time currentPlayTime;
		public AV_Time seekStartTime;
		public AV_Time seekEndTime;
		public AV_Time startTime;
		public AV_Time endTime;
		public List<RecordInfo> allRecordList;
		public List<RecordInfo> seekRecordList;
	}
	
	/**
	 * mPlayTimes, mSurfaceWindows and mPlayStates are parallel arrays indexed by window slot
	 * 0..15. Any slot may be null.
	 */
	private PlayTime[] mPlayTimes = new PlayTime[16];
	
	private void updateSeek(AV_Time startTime, AV_Time currentTime,
			AV_Time endTime, List<RecordInfo> lstRecordInfo) {
		if (startTime != null) {
			// Seek bar units are seconds from startTime. With startTime 10:00:00 and endTime
			// 11:00:00, max is 3600, and a record from 10:05:00 to 10:20:00 becomes clip
			// 300..1200. endTime must be set whenever startTime is.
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

	private boolean mbTrackSeekbar = false;

	private enum WindowMode {
		Four, Six, Nine, SixTeen
	}

	private SurfaceWindow[] mSurfaceWindows = new SurfaceWindow[16];
	private PictureChannel mPictureChannel = null;

	private int mCurrentChooseId = 0;
	private int mShowSecond = 0;
	/**
	 * Length of the seek window in seconds.
	 */
	private int mPlayTime = 60 * 60; // min * s

	private String mPictureChannelPath = null;

	private boolean mIsPortrait = true;
	private boolean mIsFullScreen = false;
	private boolean mSoundOn = false;

	private boolean mbHideBar = false;
	private boolean mIsPicChannel = false;

	private boolean[] mPlayStates = new boolean[16];

	private WindowMode mWindowMode = WindowMode.Four;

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

	@Override
	public void onNotSupportedEncode(AV_HANDLE hHandle) {
		final AV_HANDLE handleTmp = hHandle;
		runOnUiThread(new Runnable() {
			public void run() {
				for (int i = 0; i < 16; i++) {
					if (mSurfaceWindows[i] != null
							&& mSurfaceWindows[i].playback == handleTmp) {
						close(i, 113);
						break;
					}
				}
			}
		});
	}

	@Override
    public int onPlayPos(AV_HANDLE hPlayBackHandle, AV_PlayPosInfo pPlayPos, Object objUserParam)
    {
	    final AV_Time time = pPlayPos.curTime;
	    // Positions for every window are dropped while the chosen window has no playback handle.
	    if (mSurfaceWindows[mCurrentChooseId].playback != null) {
	        int temp = -1;
	        for (int i = 0; i < 16; i++) {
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
	        
	        // A window whose PlayTime was never filled, or was cleared, is skipped here.
	        if(time == null || mPlayTimes[currtentId] == null || mPlayTimes[currtentId].seekStartTime == null || mPlayTimes[currtentId].seekEndTime == null){
	            return 0;
	        }
	        
	        // A position inside the current seek window only moves the seek bar. A position
	        // outside it but inside startTime..endTime makes updateNextOrPre shift the window.
	        // Positions outside both are ignored.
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
                            // currentPlayTime is stored for every window. The shared seek bar and
                            // clock follow only the chosen window, and not while the user is
                            // dragging the bar.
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

	@Override
	public void onRecordInfo(Object outParam, final AV_Time startTime,
			final AV_Time endTime, final List<RecordInfo> inLstRecordInfo) {
		channgeRecordInfo((Integer) outParam, startTime, endTime, inLstRecordInfo,
				true);
	}

	WindowParam nTempParam = null;

	@Override
	public void playBackFinish(AV_HANDLE hHandle) {
        final AV_HANDLE nHandle = hHandle;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
                Log.d("aa", "HD play back finish");
                int index = -1;
                for (int i = 0; i < 16; i++) {
                    if (mSurfaceWindows[i] != null
                            && mSurfaceWindows[i].playback == nHandle) {
                        index = i;
                        break;
                    }
                }
                if(index == -1 || !mPlayStates[index]){
                    return;
                }
                // After the last file ends, playback rewinds to startTime and pauses. mPlayStates
                // is cleared, so a repeated finish callback for the same handle returns early at
                // the check above.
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
                long nFirstFileStartTime = ProtocolDefine.getSeconds(mPlayTimes[index].seekStartTime);
                // mPlayTime is 3600, so this rounds up to the next whole hour. For example, a
                // start of 7325 s (02:02:05) gives 7325 + (3600 - 125) = 10800 (03:00:00). A start
                // already on the hour, such as 7200, gives 10800, a full hour later rather than
                // 7200.
                long nNextHour = nFirstFileStartTime + (mPlayTime - nFirstFileStartTime % mPlayTime);
                // allRecordList must hold at least one record here. The seek window ends at the
                // next hour or at the end of the last file, whichever comes first.
                RecordInfo lastRecordFile = mPlayTimes[index].allRecordList.get(mPlayTimes[index].allRecordList.size()-1);
                long nLastFileEndTime = ProtocolDefine.getSeconds(lastRecordFile.m_endTime);
                mPlayTimes[index].seekEndTime = ProtocolDefine.getAV_Time(Math.min(nNextHour, nLastFileEndTime));
                List<RecordInfo> nSeekRecordList = new ArrayList<RecordInfo>();
                // Records that end by seekEndTime are kept whole. A record that straddles
                // seekEndTime is cut to end there. Records starting at or after it are left out.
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

    @Override
    public void onResolutionChange(AV_HANDLE hHandle, int nWidth, int nHeight) {
        // Streams larger than 704x576 close their window with code 116. Smaller ones mark the
        // window as playing.
        if (nWidth <= 704 && nHeight <= 576) {
            for (int i = 0; i < 16; i++) {
                if (mSurfaceWindows[i] != null
                        && mSurfaceWindows[i].playback == hHandle) {
                    mSurfaceWindows[i].bPlaying = true;
                    final int index = i;
                    if (!mIsPortrait && mIsPicChannel) {
                        // The picture-channel snapshot waits 500 ms and is taken only in landscape
                        // with the picture channel on. It also needs external storage to be
                        // mounted.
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
                    for (int i = 0; i < 16; i++) {
                        if (mSurfaceWindows[i] != null
                                && mSurfaceWindows[i].playback == handleTmp) {
                            close(i, 116);
                            break;
                        }
                    }
                }
            });
        }
    }

	/**
	 * Besides dropping the login, this overload closes the window playing hHandle with code 112.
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
					for (int i = 0; i < 16; i++) {
						if (mSurfaceWindows[i] != null
								&& handleTmp == mSurfaceWindows[i].playback) {
							close(i, 112);
							break;
						}
					}
				}
			});
		}
		return 0;
	}

	@Override
	public void onViewMessage(int nMsgType, SurfaceView nParam1, int nParam2) {
		if (nMsgType == 1) {
			final SurfaceView nSurfaceView = nParam1;
			runOnUiThread(new Runnable() {
				public void run() {
					for (int i = 0; i < 16; i++) {
						if (nSurfaceView == mSurfaceWindows[i].SurfaceView) {
							close(i, 114);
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
		if (keyCode == 4) {
			AlertDialog.Builder menu = new AlertDialog.Builder(this);
			menu.setMessage(R.string.main_dialog_mess)
					.setTitle(R.string.dahua).setCancelable(false)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// exit() runs first, then the SDK is cleaned up. System.exit ends the
							// process, so nothing after it runs.
							exit();
							PlayBackActivity.this.finish();
							AVNetSDK.AV_Cleanup();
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

	/**
	 * Counts seconds while mbHideBar is true and sends message 109 only when the count equals 5.
	 * Resetting mShowSecond restarts the countdown. mbHideBar is checked once per second, so
	 * stopping can lag by up to a second.
	 */
	private class HideControlBarThread extends Thread {
		public void run() {
			while (mbHideBar) {
				mShowSecond++;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (mShowSecond == 5) {
					mHandler.sendEmptyMessage(109);
				}
			}
		}
	}

	private Activity mActivity = null;

	class Point {
		int x;
		int y;

		public Point(int x, int y) {
			this.x = x;
			this.y = y;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Skip rebuilding the layout for an activity that is going away.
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

			// Six mode has its own layout. Every other mode is laid out by the visible window
			// count.
			if (mWindowMode == WindowMode.Six) {
				sixMode(false);
			} else {
				normalMode(getShowWindowCount(), false);
			}
			// Resized after the grid is rebuilt, so the chosen window keeps its full-screen size.
			if (mIsFullScreen) {
				resertSurfaceViewSize(mSurfaceWindows[mCurrentChooseId], mCurrentChooseId);
			}
			
			// Any pending window parameters are dropped once the layout has been rebuilt.
			nTempParam = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	@Override
	protected void onPause() {
		// Only visible windows stop rendering. Audio is closed on each one if sound was on.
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

	@Override
	protected void onResume() {
		// In full screen only the chosen window resumes rendering, and audio reopens only for that
		// window.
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

	protected void onDestroy() {
	    mActivity = null;
		// The task is cancelled before the timer. Both fields are nulled so a late tick finds
		// nothing to cancel.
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
			// The list is walked under its lock so a disconnect callback cannot remove entries
			// mid-loop.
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
	 * Takes a burst of snapshots of one window, one per timer tick. Mode 1 gives 3 shots and mode
	 * 2 gives 5. Any other mode leaves count at 0, so the first tick only cancels.
	 */
	private class CaptureTimerTask extends TimerTask {
		/**
		 * This counter is separate from the constructor's index argument, which is stored in
		 * current.
		 */
		int index = 0;
		int count = 0;
		int current = 0;

		public CaptureTimerTask(int mode, int index) {
			current = index;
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
			// The tick after the last shot cancels the task held in mCaptureTimerTask and then the
			// timer.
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
			}
			else
			{
				snapShot(current);
				index++;
			}
		}
	}
}
