package com.mm.android.direct.hdxpadLite;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Pause;
import com.mm.android.avnetsdk.param.AV_IN_Seek;
import com.mm.android.avnetsdk.param.AV_Time;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.param.IAV_NetWorkListener;
import com.mm.android.avnetsdk.param.IAV_PlayerEventListener;
import com.mm.android.avnetsdk.param.RecordInfo;
import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;
import com.mm.android.avplaysdk.IViewListener;

public class PlayBackActivity extends Activity implements IViewListener, IAV_NetWorkListener, IAV_PlayerEventListener,ConnectStatusListener{
	
	/**
	 * The window, play-state and play-time arrays share the size 16 and are all indexed by
	 * mCurrentChooseId.
	 */
	private SurfaceWindow[] mSurfaceWindows = new SurfaceWindow[16];
	private int mCurrentChooseId = 0;
	private RelativeLayout mRootView;
	private RelativeLayout mSeekBarPanel;
	private DVRSeekBar mSeekBar;
	private ImageView mPlayView;
	private TextView mCurrentPopTimeView;
	private PopupWindow mPlayTimeWindow;
	/**
	 * Seconds the "previous" button steps back: 60 * 60 = 3600, one hour.
	 */
	private int mPlayTime = 60 * 60;
	private boolean mbTrackSeekbar = false;
	private boolean []mPlayStates = new boolean[16];
	
	private ImageView mPlayModeView;
	private TextView mStartTimeView;
	private TextView mCurrentTimeView;
	private TextView mEndTimeView;

	private enum TimeMode {Five, Thirty, Sixty};
	private TimeMode mTimeMode = TimeMode.Sixty;
	
	private PlayTime[] mPlayTimes = new PlayTime[16];
	
	/**
	 * Uses findViewById, so it must run after the content view is set. Wires the play, previous,
	 * next, seek bar and time-mode controls.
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
	    mPlayTimeWindow = new PopupWindow(mCurrentPopTimeView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);  // 创建一个PopuWidow对象 
	    mPlayTimeWindow.setOutsideTouchable(true);
        //回放
		mPlayView = (ImageView)findViewById(R.id.playback_play);
		mPlayView.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Acts only on a chosen window that has an open playback handle.
				if (mSurfaceWindows[mCurrentChooseId].playback != null)
				{
					AV_IN_Pause refInParam = new AV_IN_Pause();
					// Toggles playback. The current play state is passed as the pause flag, then
					// inverted: a playing window (true) is paused and becomes false, and a paused
					// one resumes and becomes true.
					refInParam.bPause = mPlayStates[mCurrentChooseId];
					AVNetSDK.AV_PausePlayBack(mSurfaceWindows[mCurrentChooseId].playback,refInParam, null);
					mPlayStates[mCurrentChooseId] = !refInParam.bPause;
					// Rendering follows the play state, so a paused window stops drawing frames.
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
                    // Sixty mode uses a different seek type from the other modes. "Next" uses its
                    // own value for the same mode.
                    if (mTimeMode == TimeMode.Sixty)
                    {
                        inSeek.nSeekType = 2;
                    }
                    else
                    {
                        inSeek.nSeekType = 0;
                    }

                    // Stepping back is allowed only while the window start is later than the
                    // overall start. Otherwise there is nothing earlier, and only a toast is
                    // shown.
                    if (ProtocolDefine.timeCmp(mPlayTimes[mCurrentChooseId].seekStartTime,
                    		mPlayTimes[mCurrentChooseId].startTime) > 0)
                    {
                    	// Steps back one mPlayTime from the window start. For example, a start of
                    	// 10:00:00 minus 3600 gives 09:00:00.
                    	long seekStart = ProtocolDefine.getSeconds(mPlayTimes[mCurrentChooseId].seekStartTime) - mPlayTime;
                    	AV_Time seekTime = ProtocolDefine.getAV_Time(seekStart);
            			AV_Time startPos = null;
            			int len = mPlayTimes[mCurrentChooseId].allRecordList.size();
            			// prefer a record that contains the target time
            			for (int i = 0; i < len; i++)
            			{
            				RecordInfo info = mPlayTimes[mCurrentChooseId].allRecordList.get(i);
        					// Both ends are inclusive: the record matches when its start <= target
        					// <= its end.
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

                        ret = AVNetSDK.AV_SeekPlayBack(hPlayback, inSeek, null);
                        switch (ret)
                        {
                            // Only a result of 0 moves the displayed window. 1 is ignored
                            // silently, and -1 and 2 show a toast.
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
		mSeekBar.setOnSeekBarChangeListener(new DVRSeekBar.OnDVRSeekBarChangeListener()
				{
					// y, popWidth and location are filled in onStartTrackingTouch and reused by
					// onProgressChanged, so the popup follows the thumb without measuring again.
					int y = 0;
					int popWidth = 0;
					int[] location = new int[2];
					
					public void onProgressChanged(DVRSeekBar seekBar, float xPosition, float yPosition) {
						if (mPlayTimes[mCurrentChooseId].seekStartTime != null)
						{
							// The 40 px left shift must match the one in onStartTrackingTouch, or
							// the popup jumps when dragging begins.
							int x = (int)xPosition + location[0] - 40;
							// Progress is seconds elapsed since seekStartTime. For example, a
							// start of 09:00:00 with progress 90 shows 09:01:30.
							long nPassTime = seekBar.getProgress();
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
						
							seekBar.getLocationOnScreen(location);
							int x = (int)xPosition + location[0] - 40;
							// The thumb width is read from the drawable once and cached for later
							// drags.
							if (popWidth == 0)
							{							
								Drawable d2 = getResources().getDrawable(R.drawable.thumb );
								popWidth = d2.getIntrinsicWidth();
							}
							// Places the popup above the bar, 26 px plus the thumb width above its
							// top edge.
							y = location[1] - 26 - popWidth;
							mPlayTimeWindow.showAtLocation(mRootView, Gravity.LEFT | Gravity.TOP, popWidth/2+x, y);
						}
					}

					@Override
					public void onStopTrackingTouch(DVRSeekBar seekBar) 
					{
						if (mPlayTimes[mCurrentChooseId].seekStartTime != null)
						{
							long nPassTime = seekBar.getProgress();
							long nStartTime = ProtocolDefine.getSeconds(mPlayTimes[mCurrentChooseId].seekStartTime);
							final long nCurTime = nStartTime + nPassTime;
							// The seek runs on a worker thread, and the icon and render changes
							// are posted back with runOnUiThread. mCurrentChooseId is read when
							// the thread runs, so a window chosen in the meantime is the one that
							// gets seeked.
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
										// The tracking flag is cleared on the worker thread, after
										// the seek call returns.
										mbTrackSeekbar = false;
									}
							    }
							}.start();  
							
							// Auto-hide restarts and the popup closes right away, without waiting
							// for the seek to finish.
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
                    if (mTimeMode == TimeMode.Sixty)
                    {
                        inSeek.nSeekType = 1;
                    }
                    else
                    {
                        inSeek.nSeekType = 0;
                    }
                    
                	// When the window end already reaches the overall end, there is no later
                	// segment to move to.
                	if (ProtocolDefine.timeCmp(mPlayTimes[mCurrentChooseId].seekEndTime, mPlayTimes[mCurrentChooseId].endTime) >= 0)
                	{
                        Toast.makeText(PlayBackActivity.this, R.string.seek_next_none, Toast.LENGTH_LONG).show();
                        return;
                	}
                	else
                	{
            			AV_Time startPos = null;
                		// Reads the last entry of seekRecordList, so that list must be non-empty
                		// whenever this button is pressed.
                		AV_Time seekBarFileEndTime = mPlayTimes[mCurrentChooseId].seekRecordList.get(mPlayTimes[mCurrentChooseId].seekRecordList.size()-1).m_endTime;
            			
            			int len = mPlayTimes[mCurrentChooseId].allRecordList.size();
            			// Looks for the first record starting at or after the window end. If there
            			// is none, the seek goes to that end time itself.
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
	
}
