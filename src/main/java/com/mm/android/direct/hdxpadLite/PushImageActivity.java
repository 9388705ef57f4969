/*
 * Shows the snapshots recorded around an alarm as a slideshow with a seek bar, a play/pause button
 * and a menu to save a picture or switch to the playback or live view. openPush parses the push
 * message on a background thread. If a cache folder exists it loads those JPEGs, otherwise it logs
 * in through AVNetSDK and downloads the records from 15 seconds before to 15 seconds after the
 * alarm. The SDK reports back through onRecordInfo and onDownPos, which fill mListRecordInfo and
 * raise mDownIndex. Handler messages on the main thread then refresh the image, advance the
 * slideshow and hide the landscape control bar. Leaving goes through checkForDown, which warns
 * when a download has started but not finished.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_IN_PlayBackByTime;
import com.mm.android.avnetsdk.param.AV_IN_QueryUserInfo;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.AV_OUT_PlayBackByTime;
import com.mm.android.avnetsdk.param.AV_OUT_QueryUserInfo;
import com.mm.android.avnetsdk.param.AV_Time;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.param.IAV_DownFileListener;
import com.mm.android.avnetsdk.param.RecordFileInfo;
import com.mm.android.avnetsdk.protocolstack.AuthType;
import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;
import com.mm.android.direct.hdxpadLite.DVRSeekBar.OnDVRSeekBarChangeListener;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PushImageActivity extends Activity implements IAV_DownFileListener, ConnectStatusListener{
	 private SQLiteDatabase mDataBase;
	 private MsgHelper mHelper;
	 private ProgressDialog mProgressDialog = null;
	 private static final String DATABASENAME = "devicechannel.db";
	 private static final String PICTUREPATH = "/sdcard/snapshot/";
	 /**
	  * Half-width of the download window in seconds around the alarm time.
	  */
	 private static final int INTERVAL_TIME = 15;
	 
	 private static final int REFRESHGALLERY = 101;
	 private static final int	OPENPUSHMESSAGE = 102;
	 private static final int AUTOGALLERY = 103;
	 private static final int DOWNONE = 104;
	 private static final int HIDECONTROLBAR = 105;
	 
	 private static final int BASECOUNT = 100;
	 
	 private static final int STREAM_TYPE = 0;	//码流类型
	 
	 /**
	  * Marker file written into the image folder once a download completes; its presence tells
	  * openPush that the cached set is whole.
	  */
	 private static final String DOWNNAME = "down.txt";
	 
	 /**
	  * Read on the main thread but replaced or extended from the SDK callback thread; an index
	  * into it is valid only below size().
	  */
	 private List<RecordFileInfo>	mListRecordInfo = new ArrayList<RecordFileInfo>();
	 private ImageView	mImageView;						//图片大图
	 private Bitmap mBitmap;							//图片的实体
	 private RelativeLayout		mRootView;				//根布局
	 private RelativeLayout		mTitleLayout;			//标题栏
	 private LinearLayout		mMenuLayout;			//菜单栏的布局
	 private RelativeLayout		mSeekBarLayout;			//进度条的布局
	 private ImageView			mPlayView;				//设置播放开始和暂停的按钮
	 private TextView			mStartTimeView;			//回放的开始时间；
	 private TextView			mCurrentTimeView;		//当前时间；
	 private TextView			mCurrentPopTimeView;	//点击seekbar的时候显示的时间；
	 private TextView			mEndTimeView;			//回放的结束时间；
	 private DVRSeekBar			mSeekBar;				//进度条
	 private ImageView			mMenuCapture;			//截图按钮
	 private ImageView			mMenuPlayBack;			//切换到回放按钮
	 private ImageView			mMenuRealPlay;			//切换到预览按钮
	 private ImageView			mMenuBack;				//后退按钮
	 private PopupWindow		mPlayTimeWindow;		//拖动进度条，显示当前时间的window
	 private String				mCurrentMsg;			//当前推送信息
	 private Animation			mAnimation;
	 
	 private boolean			mIsPlaying = false;		//播放按钮是否正在播放
	 private boolean			mCanRefresh = true;		//拖动进度条时，通过拖动设置进度，不需要定时自动刷新
	 private boolean 			mIsPortrait = true;		//默认竖屏
	 /**
	  * Set by the first onDownPos call; with mDownOver it decides whether leaving the screen needs
	  * a confirmation dialog.
	  */
	 private boolean			mStartDown = false;		//是否已经开始了下载；
	 private boolean			mDownOver = false;		//是否下载完成；
	 /**
	  * Highest list index the slideshow may advance to, raised as files finish downloading.
	  */
	 private int				mDownIndex;				//下载的时候下载文件的下标
	 
	 private Timer				mTimer;							//定时刷新	
	 private int				mIndex;							//当前照片的下标
	 private GalleryTimerTask	mTimerTask;						//刷新定时器
	 private MusicTool			mMusicCapture; 
	 
	 private boolean			mIsHideBar = false;		//控制条是否消失
	 private int				mShowSecond = 0;		//控制条显示秒数
	 private HideControlBarThread	mHideThread;		//横屏时，生成一个线程来计数显示时间；
	 
	 /**
	  * Index of the last cached image when a partial download is being continued; onDownPos adds
	  * it to the SDK's count so mDownIndex stays in list positions.
	  */
	 private int				mContinueIndex = -1;	//续传时已有图片的最后下标
	 
	 private AV_HANDLE			mDevice;
	 
	 private int				mImageWidth = 0;
	 private int				mImageHeight = 0;
	 /**
	  * Used as the menu bar's height in portrait and as its width in landscape.
	  */
	 private static final int 	MENUHEIGHT = 70;		//菜单的高度

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		UIUtility.checkInit(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_image);
		InitData();
		InitUI();
		// A launching intent that carries a "msg" extra opens that push at once.
		String msg = getIntent().getStringExtra("msg");
		if(msg != null) {
			openPush(msg);
		}			
	}
	
	/**
	 * Created during construction on the main thread, so every case below runs on the UI thread
	 * and may touch views.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
				// Shows the first image (STREAM_TYPE is 0, so index 0 is loaded), then restarts
				// the two-second timer; stopping first keeps two timers from both posting
				// AUTOGALLERY.
				case REFRESHGALLERY:
						getBitmap(STREAM_TYPE);
						stopTimer();	//定时刷新
						startTimer();
						mIndex = 0;
						mSeekBar.setProgress(mIndex);
						mSeekBar.invalidate();
						mPlayView.setImageResource(R.drawable.playback_pause);
					break;
				// Skipped while the user drags the seek bar, so the timer does not fight the drag.
				case AUTOGALLERY:
					if(mCanRefresh) {
						// The slideshow never passes mDownIndex. For example, with six files
						// downloaded mDownIndex is 6, so it waits at index 6 until more arrive.
						if(mIndex < mDownIndex) {
							mIndex++;
							if(mIndex < mListRecordInfo.size()) {
								Log.d("aa","refrssh index: "+mIndex);
								if(getBitmap(mIndex)) {
									mSeekBar.setProgress(mIndex);
									mSeekBar.invalidate();
									AV_Time curTime = mListRecordInfo.get(mIndex).startTime;
									String text = String.format("%02d:%02d:%02d", 
													curTime.nHour, curTime.nMinute, curTime.nSecond);
									mCurrentTimeView.setText(text);
								} else{
									// Decode failed, so the step is undone and the next tick
									// retries the same index.
									mIndex--;
								}								
							} else if(mIndex == mListRecordInfo.size()){
								mIndex = 0;
								mPlayView.setImageResource(R.drawable.playback_play);
								mIsPlaying = false;
								getBitmap(mIndex);
								mSeekBar.setProgress(mIndex);
								mSeekBar.invalidate();
							} else{	
								mIndex--;
							}
						}
					}
					break;
				// The slide-out animation's end listener hides the bar and stops the countdown
				// thread; in portrait the bar always stays visible.
				case HIDECONTROLBAR:
					if(!mIsPortrait) {
						mSeekBarLayout.startAnimation(mAnimation);
					}
					break;
			}					 
			super.handleMessage(msg);
		}			
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a result carrying a new push message reloads the screen.
		if(requestCode == OPENPUSHMESSAGE && resultCode == RESULT_OK) {
			String msg = data.getStringExtra("msg");
			openPush(msg);
		}
	}
	
	//对于一些初始数据的初始化
	private void InitData(){
		// Sizes must be known before InitUI lays out the image view. The single empty entry keeps
		// the list non-empty until openPush resets it; the seek bar handlers need more than one
		// entry, so the placeholder alone is never shown.
		getImageSize();
		RecordFileInfo info = new RecordFileInfo();
		mListRecordInfo.add(info);
		mHelper = MsgHelper.instance();
		mDataBase = openOrCreateDatabase(DATABASENAME, MODE_PRIVATE, null);
		mMusicCapture = new MusicTool(this);
		mMusicCapture.SetRes(0, R.raw.capture);
		mAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.slide_top_to_bottom);
		// The animation only moves the bar; its end listener is what actually hides it, and only
		// in landscape.
		mAnimation.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				if(!mIsPortrait) {
					mSeekBarLayout.setVisibility(View.GONE);
					stopHide();
				}
			}
		});
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and routed through checkForDown so an unfinished download is confirmed
		// first.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			checkForDown(0);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	//获取图片的宽度和高度
	private void getImageSize(){
		// In portrait the image is a square the width of the screen, so 800x1280 gives 800x800. In
		// landscape 70 pixels, the menu width, are taken off the width, so 1280x800 gives
		// 1210x800.
		Display display = getWindowManager().getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
		mIsPortrait = (screenWidth <= screenHeight);
		if(mIsPortrait) {						//竖屏
			mImageWidth = screenWidth;
			mImageHeight = screenWidth;
		}else {									//横屏
			mImageWidth = screenWidth - 70;
			mImageHeight = screenHeight;
		}		
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Sizes are recomputed first because both layout methods build the image view's
		// LayoutParams from them.
		getImageSize();
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mIsPortrait = false;
			getWidthScreen();
		} else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			mIsPortrait = true;
			getHeightScreen();
		}
		super.onConfigurationChanged(newConfig);
	}
	
	
	private void startTimer() {
		mTimer = new Timer();
		mTimerTask = new GalleryTimerTask();
		// First tick after two seconds, then every two seconds; each tick posts AUTOGALLERY only
		// while mIsPlaying is true.
		mTimer.scheduleAtFixedRate(mTimerTask, 2000, 2000);
		mIsPlaying = true;
	}
	
	private void stopTimer() {
		// Both the task and the timer are nulled, so calling this twice or before startTimer is
		// harmless.
		if(mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
		if(mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}
	
	@Override
	protected void onDestroy() {		
		clear();
		clearBitmaps();
		super.onDestroy();
	}
	
	//释放打开的所有连接
	private void clear() {
		
		// Each resource is nulled after release, so exit followed by onDestroy does not close or
		// log out twice.
		if(mDataBase != null && mDataBase.isOpen()) {
			mDataBase.close();
			mDataBase = null;
		}
		
		if(mDevice != null) {
			AVNetSDK.AV_Logout(mDevice);
			mDevice = null;
		}
		stopTimer();	//停止定时刷新
	}
	
	//释放bitmap资源
	private void clearBitmaps() {
		if(mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}
	
	//截图保存至SD卡
	private boolean savePicture(int index){
		// Copies the downloaded source file rather than the scaled bitmap, keeping its name, into
		// PICTUREPATH. mkdir creates only the last folder, so a missing parent makes this return
		// false. The capture sound plays once both files are in place, even if the copy itself
		// fails.
		boolean result = false;
		File fPath = new File(PICTUREPATH);		
		if (!fPath.exists()) {
			if(!fPath.mkdir()) {
				return result;
			}
		}
		
		String oldFilePath = mListRecordInfo.get(index).m_fileName;
		File srcFile = new File(oldFilePath);
		if(!srcFile.exists()) {
			return result;
		}
		
		String newFileName = PICTUREPATH + oldFilePath.substring(oldFilePath.lastIndexOf("/")+1);
		File destFile = new File(newFileName);
		try
		{
			if(UIUtility.forTransfer(srcFile, destFile) > 0) {
				result = true;
			}
			
		}catch (Exception e) {
			e.printStackTrace();
		}
		mMusicCapture.playSound(0,0);
		return result; 
	}
	
	/**
	 * Looks up the views and wires their listeners. The seek bar listener keeps the popup position
	 * between callbacks, and the layout is finished by the portrait or landscape method that
	 * matches mIsPortrait.
	 */
	private void InitUI() {
		mRootView = (RelativeLayout)findViewById(R.id.push_image_root);
		mTitleLayout = (RelativeLayout)findViewById(R.id.push_image_title);
		ImageButton backButton = (ImageButton)findViewById(R.id.title_left);
		backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkForDown(0);
			}
		});
		TextView centerTitle = (TextView)findViewById(R.id.title_center);
		centerTitle.setText(R.string.push_image);
		mImageView = (ImageView)findViewById(R.id.push_image_gallery);
		mImageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// In landscape, a tap while the countdown runs restarts it; otherwise it shows the
				// hidden bar and starts a new countdown.
				if(!mIsPortrait) {
					if(mIsHideBar) {
						resetHide();
					} else {
						mSeekBarLayout.setVisibility(View.VISIBLE);
						startHide();
					}
				}
			}
			
		});
		mSeekBarLayout = (RelativeLayout)findViewById(R.id.push_image_seekbar);
		mPlayView = (ImageView)findViewById(R.id.seekbar_play);
		mPlayView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only flips the flag and icon; the timer keeps running and GalleryTimerTask
				// checks mIsPlaying on each tick.
				if(mIsPlaying) {
					mPlayView.setImageResource(R.drawable.playback_play);
					mIsPlaying = false;
					
				} else {
					mPlayView.setImageResource(R.drawable.playback_pause);
					mIsPlaying = true;
				}
			}
		});
		mCurrentPopTimeView = new TextView(getApplicationContext());
		mCurrentPopTimeView.setBackgroundResource(R.drawable.playtime);
		mCurrentPopTimeView.setGravity(Gravity.CENTER);
		mCurrentPopTimeView.setPadding(0, 0, 0, 20);
		mCurrentPopTimeView.setText("00:00:00");
		mPlayTimeWindow = new PopupWindow(mCurrentPopTimeView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); 
		mPlayTimeWindow.setOutsideTouchable(true);
		
		mStartTimeView = (TextView)findViewById(R.id.seekbar_startTime);
		mCurrentTimeView = (TextView)findViewById(R.id.seekbar_currentTime);
		mEndTimeView = (TextView)findViewById(R.id.seekbar_endTime);
		mSeekBar = (DVRSeekBar)findViewById(R.id.seekbar_bar);
		mSeekBar.setOnSeekBarChangeListener(new OnDVRSeekBarChangeListener() {
			// y, popWidth and location are filled in onStartTrackingTouch and reused by
			// onProgressChanged to move the popup along with the thumb.
			int y = 0;							//window的纵坐标
			int popWidth = 0;					//PopWindow显示的图标的宽度
			int thumbWidth = 40;
			int[] location = new int[2];		//Seekbar在屏幕中的位置，通过它来确定PopupWindow的位置		

			@Override
			public void onStopTrackingTouch(DVRSeekBar seekBar) {
				if(mPlayTimeWindow != null && mPlayTimeWindow.isShowing()) {
					mPlayTimeWindow.dismiss();
				}
				startHide();
				// Dragging ends, so the timer may advance the slideshow again from the index the
				// drag left in mIndex.
				mCanRefresh = true;	
			}
			
			@Override
			public void onStartTrackingTouch(DVRSeekBar seekBar, float xPosition, float yPosition) {
				mCanRefresh = false;
				if(mListRecordInfo.size() > 1) {
					stopHide();
					// Drawable widths are read once, on the first drag. popWidth comes from the
					// thumb image and thumbWidth from half the popup background.
					if(popWidth == 0) {									
						Drawable d2 = getResources().getDrawable(R.drawable.thumb);
						popWidth = d2.getIntrinsicWidth();
						Drawable d = getResources().getDrawable(R.drawable.playtime);
						thumbWidth = d.getIntrinsicWidth()/2;
					}			
					seekBar.getLocationOnScreen(location);
					// Converts the touch x, relative to the seek bar, to screen x using the bar's
					// on-screen position; the popup sits above the bar.
					int x = ((int)xPosition + location[0] - thumbWidth);
					y = location[1] - 26 - popWidth;
					mPlayTimeWindow.showAtLocation(mRootView, 
							Gravity.LEFT | Gravity.TOP, popWidth/2 + x, y);
				}				
			}
			
			@Override
			public void onProgressChanged(DVRSeekBar seekBar, float xPosition, float yPosition) {
				if(mListRecordInfo.size() > 1) {					
					// Progress maps one-to-one onto list indices because setMax is given the list
					// size.
					int curIndex = (int)seekBar.getProgress();
					if(curIndex < mListRecordInfo.size()) {
						// Decoding only when the index changes keeps small drags inside one step
						// from reloading the same file.
						if(curIndex != mIndex) {
							mIndex = curIndex;
							getBitmap(curIndex);
						}
						int x = ((int)xPosition + location[0] - thumbWidth);
						String msg = null;						
						AV_Time curTime = mListRecordInfo.get(curIndex).startTime;
						msg = String.format("%02d:%02d:%02d", 
								curTime.nHour, curTime.nMinute, curTime.nSecond);
						mCurrentPopTimeView.setText(msg);
						mCurrentTimeView.setText(msg);
						mPlayTimeWindow.update(popWidth/2 + x, y, -1, -1);
					}					
				}
			}
		});
		mMenuLayout = (LinearLayout)findViewById(R.id.push_image_menu);
		mMenuCapture = (ImageView)findViewById(R.id.push_image_save);
		//截图并保存至SD卡
		mMenuCapture.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A save needs a decoded image on screen; savePicture then copies the file at
				// mIndex.
				if(mListRecordInfo.size() > 0 && mBitmap != null) {
					if(savePicture(mIndex)) {
						Toast.makeText(PushImageActivity.this, R.string.snapshot, Toast.LENGTH_SHORT).show();
					} else{
						Toast.makeText(PushImageActivity.this, R.string.snapshot_failed, Toast.LENGTH_SHORT).show();
					}
				}				
			}
		});
		mMenuPlayBack = (ImageView)findViewById(R.id.push_image_switch);
		mMenuPlayBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pushPlayBack(mCurrentMsg);
			}
		});
		mMenuRealPlay = (ImageView)findViewById(R.id.push_image_channge);
		mMenuRealPlay.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pushRealPlay(mCurrentMsg);
			}
		});
		mMenuBack = (ImageView)findViewById(R.id.push_image_menuback);
		mMenuBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkForDown(0);
			}
		});
		
		// Applies the layout for the orientation that getImageSize detected at startup.
		if(mIsPortrait) {
			getHeightScreen();
		} else {
			getWidthScreen();
		}			
	}
	
	/***
	 * 设置布局，如果是竖屏，则显示标题，菜单栏在最下方,高度固定
	 * 显示进度条，长度自适应
	 */
	private void getHeightScreen() {
		// Portrait layout: title shown, horizontal menu pinned to the bottom at MENUHEIGHT, seek
		// bar between image and menu and always visible, and the image sized from getImageSize.
		mTitleLayout.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams menuParams = 
				new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, MENUHEIGHT);
		menuParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mMenuLayout.setOrientation(LinearLayout.HORIZONTAL);
		mMenuLayout.setLayoutParams(menuParams);
		mMenuLayout.setBackgroundResource(R.drawable.menu_bg_height);
		mMenuCapture.setImageResource(R.drawable.menu_capture);
		mMenuPlayBack.setImageResource(R.drawable.menu_height_playback);
		mMenuRealPlay.setImageResource(R.drawable.menu_height_live);
		mMenuBack.setImageResource(R.drawable.menu_height_back);
		
		RelativeLayout.LayoutParams params = 
				new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ABOVE, R.id.push_image_menu);
		params.addRule(RelativeLayout.BELOW, R.id.push_image_gallery);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.setMargins(20, 20, 20, 20);
		mSeekBarLayout.setLayoutParams(params);
		mSeekBarLayout.setBackgroundResource(0);
		mSeekBarLayout.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams gParams = 
				new RelativeLayout.LayoutParams(mImageWidth, mImageHeight);
		gParams.addRule(RelativeLayout.BELOW, R.id.push_image_title);
		mImageView.setLayoutParams(gParams);
	}
	
	/***
	 * 设置布局，如果是横屏， 则不显示标题，菜单栏在右侧，宽度为菜单栏固定宽度，高度为屏幕高度
	 * 进度条默认隐藏
	 */
	private void getWidthScreen() {
		// Landscape layout: no title, a vertical menu MENUHEIGHT wide on the right, and the seek
		// bar over the image bottom. The bar starts hidden until the image is tapped, and
		// bringToFront keeps it drawn above the image.
		mTitleLayout.setVisibility(View.GONE);
		RelativeLayout.LayoutParams menuParams = 
				new RelativeLayout.LayoutParams(MENUHEIGHT, LayoutParams.MATCH_PARENT);
		menuParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mMenuLayout.setLayoutParams(menuParams);
		mMenuLayout.setOrientation(LinearLayout.VERTICAL);
		mMenuLayout.setBackgroundResource(R.drawable.menu_bg_width);
		mMenuCapture.setImageResource(R.drawable.menu_width_capture);
		mMenuPlayBack.setImageResource(R.drawable.menu_width_playback);
		mMenuRealPlay.setImageResource(R.drawable.menu_width_live);
		mMenuBack.setImageResource(R.drawable.menu_width_back);
		
		RelativeLayout.LayoutParams gParams = 
			new RelativeLayout.LayoutParams(mImageWidth, mImageHeight);
		mImageView.setLayoutParams(gParams);
	
		RelativeLayout.LayoutParams params = 
				new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.LEFT_OF, R.id.push_image_menu);
		params.setMargins(20, 0, 20, 20);
		mSeekBar.invalidate();
		mSeekBarLayout.setLayoutParams(params);
		mSeekBarLayout.setBackgroundResource(R.drawable.seekbar_bg);
		mSeekBarLayout.setVisibility(View.GONE);
		mSeekBarLayout.bringToFront();		
	}
	
	/**
	 * Download progress callback from the SDK, where Index counts finished files out of count. For
	 * a fresh download mDownIndex equals Index. When continuing after 5 cached images,
	 * mContinueIndex is 4, so Index 3 gives mDownIndex 7.
	 */
	@Override
	public int onDownPos(int count, int Index) {
		Log.d("aa", "count: "+count+" Index: "+Index);
		int nIndex = Index;
		if(mContinueIndex != -1) {
			nIndex = mContinueIndex + Index;
		} 
		// On the last file, the marker is created in the folder of entry Index-1 so the next
		// openPush treats the cache as whole, and the device is logged out.
		if(Index == count) {	//下载完成的情况;
			mDownOver = true;
			String FilePath = mListRecordInfo.get(Index-1).m_fileName;
			String newFileName = FilePath.substring(0, FilePath.lastIndexOf("/")+1) + DOWNNAME;
			File srcFile = new File(newFileName);
			if(!srcFile.exists()) {
				try {
					srcFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
			AVNetSDK.AV_Logout(mDevice);
			mDevice = null;
		}
		
		mDownIndex = nIndex;
		// The first finished file of a fresh download starts the slideshow. A continued download
		// skips this because openPush already sent REFRESHGALLERY for the cached images.
		if(Index == 1) {
			mStartDown = true;
			if(mContinueIndex == -1) {
				mHandler.sendEmptyMessage(REFRESHGALLERY);
			}			
		} else {
			mHandler.sendEmptyMessage(DOWNONE);
		}
		return 0;
	}
	
	/**
	 * 设置图片，并在ImageView中显示，如果图片解码失败会显示一张诊断性的图片在ImageView中
	 * @param index 图片在列表中的下标
	 */
	private boolean getBitmap(int index) {
		// Decodes at half size first. If either side comes out under 400 pixels it decodes again
		// at full size, so a 600x800 file gives 300x400, fails the check and reloads at 600x800.
		boolean creatBitmap = false;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 2;
		try {
			mBitmap = BitmapFactory.decodeFile(mListRecordInfo.get(index).m_fileName, options);
			if(mBitmap != null) {
				int tempW = mBitmap.getWidth();
				int tempH = mBitmap.getHeight();
				if(tempW < 400 || tempH < 400) {
					mBitmap.recycle();
					mBitmap = BitmapFactory.decodeFile(mListRecordInfo.get(index).m_fileName, null);
				}
				mImageView.setImageBitmap(mBitmap);
				mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
				creatBitmap = true;
				Log.d("aa", "create index: "+index);
			} else {
				// A null decode, such as a missing or partial file, shows the sync icon centred
				// and returns false so AUTOGALLERY steps back.
				mImageView.setImageResource(R.drawable.ic_popup_sync_4);
				mImageView.setScaleType(ImageView.ScaleType.CENTER);
				mImageView.setAdjustViewBounds(false);
			}
			
		} catch (OutOfMemoryError e) {
			// Out of memory: retries at a quarter of the size and reports success without checking
			// that this decode returned a bitmap.
			if(mBitmap != null) {
				mBitmap.recycle();
				mBitmap = null;
			}
			options.inSampleSize = 4;
			mBitmap = BitmapFactory.decodeFile(mListRecordInfo.get(index).m_fileName, options);
			mImageView.setImageBitmap(mBitmap);
			mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
			creatBitmap = true;
			Log.d("aa", "create index: "+index);
			e.printStackTrace();
		} catch (Exception e) {
			// Other failures, such as an index outside the list, show the sync icon and return
			// false.
			if(mBitmap != null) {
				mBitmap.recycle();
				mBitmap = null;
			}
			mImageView.setImageResource(R.drawable.ic_popup_sync_4);
			mImageView.setScaleType(ImageView.ScaleType.CENTER);
			mImageView.setAdjustViewBounds(false);
			e.printStackTrace();
		}
		return creatBitmap;
	}
	
	/**
	 * The SDK hands over the file list for the requested span. An empty list means a fresh
	 * download, so the SDK's list is adopted and the start and end labels are set.
	 */
	@Override
	public void onRecordInfo(Object outParam, AV_Time startTime, AV_Time endTime, List<RecordFileInfo> lstRecordInfo) {
		if(mListRecordInfo.isEmpty()) {
			mListRecordInfo = lstRecordInfo;
			int size = lstRecordInfo.size();
			mSeekBar.setMax(size);
			final String sTime = String.format("%02d:%02d:%02d", 
												startTime.nHour, startTime.nMinute, startTime.nSecond);
			final String eTime = String.format("%02d:%02d:%02d", 
												endTime.nHour, endTime.nMinute, endTime.nSecond);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mStartTimeView.setText(sTime);
					mEndTimeView.setText(eTime);
					mCurrentTimeView.setText(sTime);
				}
			});
		} else {
			// Continuing a cached set: the last cached entry is dropped and the new list appended,
			// since the resumed download starts at that file's time and matches mContinueIndex =
			// len - 1.
			mListRecordInfo.remove(mListRecordInfo.size()-1);
			mListRecordInfo.addAll(lstRecordInfo);
			final String eTime = String.format("%02d:%02d:%02d", 
					endTime.nHour, endTime.nMinute, endTime.nSecond);
			// Labels and the seek bar maximum are updated through the handler because this
			// callback does not run on the UI thread.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mSeekBar.setMax(mListRecordInfo.size());
					mEndTimeView.setText(eTime);
				}
			});
		}		
	}
	
	//跳入实时监控界面
	private void pushRealPlay(String msg) {
		// Mode 2 leads to goRealPlay(false), after confirmation if a download is still running.
		checkForDown(2);
	}
	
	//跳入回放界面
	private void pushPlayBack(String msg) {
		// Playback needs mounted external storage with more than 30 MB free; otherwise a toast
		// explains which check failed.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			if(checkSDCard()){
				checkForDown(1);
			} else {
				Toast.makeText(PushImageActivity.this,R.string.playBack_sdcard_small, Toast.LENGTH_SHORT).show();
			}
		}else {
			Toast.makeText(PushImageActivity.this,R.string.playBack_noSDCard, Toast.LENGTH_SHORT).show();
		}
	}
	
	//是否无录像强制切换
	private void goRealPlay(boolean noRecord) {
		// Reuses the launching intent, so earlier extras travel with it. noRecord tells the live
		// view whether the switch was forced because no recording could be fetched.
		Intent i = getIntent();
		i.putExtra("msg", mCurrentMsg);
		i.putExtra("type", 1);
		i.putExtra("noRecord", noRecord);
		i.setClass(PushImageActivity.this, PushRealPlayActivity.class);
		startActivity(i);
		overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
		exit();
	}
	
	/**
	 * Hands the current push message to the playback screen, then releases this screen's database,
	 * device login and timer through exit.
	 */
	private void goPlayBack() {
		Intent i = getIntent();
		i.putExtra("msg", mCurrentMsg);
		i.setClass(PushImageActivity.this, PushPlayBackActivity.class);
		startActivity(i);
		overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
		exit();
	}
	
	//判断SD卡剩余空间是否大于30M
	private boolean checkSDCard()	
	{
		// Free space is available blocks times block size compared against 31,457,280 bytes. With
		// 4096-byte blocks, more than 7680 free blocks pass.
		boolean blnAvailable = true;
		File	sdcardDir = Environment.getExternalStorageDirectory();
		StatFs sf = new StatFs(sdcardDir.getPath());		
		long blockSize = sf.getBlockSize();
	    long availCount = sf.getAvailableBlocks();
	    if(availCount * blockSize > 30 * 1024 * 1024)
	    {
	    	blnAvailable = true;
	    }
	    else
	    {
	    	blnAvailable = false;
	    }
		return blnAvailable;
	}
	
	//在跳转时，如果还没下载完成
	private void checkForDown(final int mode) {
		// Mode 0 exits, 1 opens playback and 2 opens the live view. The dialog appears only
		// between the first and the last finished file; cancelling keeps the user here.
		if(mStartDown && !mDownOver) {
			new AlertDialog.Builder(PushImageActivity.this)
				.setTitle(R.string.dahua)
				.setMessage(R.string.push_image_notover)
				.setCancelable(false)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(mode) {
						case 0:
							exit();
							break;
						case 1:
							goPlayBack();
							break;
						case 2:
							goRealPlay(false);
							break;
						}
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
		} else {
			switch(mode) {
			case 0:
				exit();
				break;
			case 1:
				goPlayBack();
				break;
			case 2:
				goRealPlay(false);
				break;
			}
		}		
	}
	
	/**
	 * Connections are released before finish, so leaving for another screen also ends any login
	 * held here.
	 */
	private void exit() {		
		clear();
		finish();		
	}

	//通过路径获取当前路径下的所有的jpg文件
	private ArrayList<String> getFilePath(String path) {
		// Returns null for a null path or when listFiles fails, such as when the path is not a
		// directory. The .jpg match ignores case, and the result is sorted by numeric file name.
		if (path == null) {
			return null;
		}
		File file = new File(path);
		File[] fileList = file.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.getName().toLowerCase().endsWith(".jpg");
			}
		});
		if (fileList == null) {
			return null;
		}
		int length = fileList.length;
		ArrayList<String> paths = new ArrayList<String>();
		for (int i = 0; i < length; i++) {
			paths.add(fileList[i].getPath());
		}
		sort(paths);
		return paths;		
	}
	
	/**
	 * Bubble sort ascending by the file name parsed as a long, so 9.jpg comes before 10.jpg,
	 * unlike string order. A name that is not a number throws NumberFormatException.
	 */
	private void sort(ArrayList<String> list) {
		for(int i = 0; i < list.size(); i++) {
			for(int j = 0; j < list.size() - i - 1; j++) {
				String path1 = getFileNameByPath(list.get(j));
				String path2 = getFileNameByPath(list.get(j+1));
				Long key1 = Long.parseLong(path1);
				Long key2 = Long.parseLong(path2);
				if(key1 > key2) {
					String tempPath = list.get(j);
					list.set(j, list.get(j+1));
					list.set(j+1, tempPath);
				}
			}
		}
	}
	
	/**
	 * Strips the folder and the extension, leaving only the base name that sort and openPush
	 * parse.
	 */
	private String getFileNameByPath(String path){
		return path != null?
				path.substring(path.lastIndexOf("/")+1, path.lastIndexOf(".")) :
				null;
	}
	
	//初始所有数据
	private void resert(){
		// Runs before every push is opened. Emptying the list makes the next onRecordInfo take the
		// fresh-download branch, and mContinueIndex returns to -1 so onDownPos adds no offset.
		clearBitmaps();
		mListRecordInfo.clear();
		mStartTimeView.setText("00:00:00");
		mEndTimeView.setText("00:00:00");
		mCurrentTimeView.setText("00:00:00");
		mSeekBar.clear();
		mStartDown = false;
		mDownOver = false;
		mContinueIndex = -1;
	}
	
	//通过传入的时间字符串转成AV_Time类型的时间
	// Returns null when the string does not match the format.
	private AV_Time getTimeByString(String strDateTime, String strFormat) {
		SimpleDateFormat format = new SimpleDateFormat(strFormat);
		Date date = null;
		try {
			date = format.parse(strDateTime);
		} catch (ParseException e1) {
			e1.printStackTrace();
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		int year = calendar.get(Calendar.YEAR);
		// Calendar months start at 0, so one is added to give 1-12 in AV_Time; the last field is
		// set to 0.
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int seconds = calendar.get(Calendar.SECOND);
		AV_Time alarmTime = new AV_Time(year, month, day, hour, minute, seconds, 0);	
		return alarmTime;
	}
	
	/**
	 * 
	 * @param msg 推送的信息
	 */
	private void openPush(final String msg) {
		
		// The dialog stays up until the cache is loaded or the download path ends. resert runs
		// here on the UI thread before the worker starts, so the worker fills an empty list.
		mCurrentMsg = msg;
		mProgressDialog = ProgressDialog.show(this, getString(R.string.wait), getString(R.string.connect));
		mProgressDialog.setCancelable(false);
		resert();
		new Thread() {
			@Override
			public void run() {
				// Fields are separated by "::". Index 1 is the device id, 2 the channel, 4 the
				// alarm time and 5 the push id, so a message with fewer than six fields throws
				// here.
				String[] pushMsg = msg.split("::");
				final String strDevID = pushMsg[1];
				final String strChnNum = pushMsg[2];
				String strDateTime = pushMsg[4];
				String pushId = pushMsg[5];
				final AV_Time alarmTime = getTimeByString(strDateTime, "yyyy-MM-dd HH:mm:ss");							
				if (alarmTime == null) {
					showToast(R.string.exception_error);
					mProgressDialog.dismiss();
					return;
				}
				long nAlarmSec = ProtocolDefine.getSeconds(alarmTime);
				// The window is the alarm second minus and plus INTERVAL_TIME, so an alarm at
				// second S requests S-15 through S+15.
				final long nPBStartSec = nAlarmSec - INTERVAL_TIME;
				final long nPBEndSec = nAlarmSec + INTERVAL_TIME;
				final AV_Time startTime = ProtocolDefine.getAV_Time(nPBStartSec);
				final AV_Time endTime = ProtocolDefine.getAV_Time(nPBEndSec);	
				
				SharedPreferences in_prefer = getSharedPreferences("demoDevice",
						Context.MODE_PRIVATE);
				String isInit = in_prefer.getString("pushId", null);
				String path = getPackageName();
				// The cache folder combines the package name's last segment (dot included), the
				// stored pushId preference, the message's push id and the alarm time.
				path = path.substring(path.lastIndexOf("."));
				String filePath = "sdcard/"+path+"/pushImage/"+isInit+"/"+pushId+"/"+alarmTime.toString()+"/";
				
				boolean direction = new File(filePath).exists();
				if(direction) {			//存在该文件在
					ArrayList<String> imagePaths = getFilePath(filePath);
					int len = imagePaths.size();
					if(len > 0) {										
						mSeekBar.setMax(len);
						for(int i = 0 ; i < len ; i++) {
							String fileName = imagePaths.get(i);
							// Each image's own name, parsed as yyyyMMddHHmmss, gives its
							// timestamp; the first and last set the start and end labels.
							final String strDateString = fileName.substring(fileName.lastIndexOf("/")+1,fileName.lastIndexOf("."));
							final AV_Time fileTime = getTimeByString(strDateString, "yyyyMMddHHmmss");
							RecordFileInfo info = new RecordFileInfo();
							info.startTime = fileTime;
							info.endTime = fileTime;
							info.m_fileName = fileName;
							mListRecordInfo.add(info);
							if(i == 0) {
								final String sTime = String.format("%02d:%02d:%02d", 
										fileTime.nHour, fileTime.nMinute, fileTime.nSecond);
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										mStartTimeView.setText(sTime);
										mCurrentTimeView.setText(sTime);
									}
								});
							}
							
							if(i == len - 1) {
								final String eTime = String.format("%02d:%02d:%02d", 
										fileTime.nHour, fileTime.nMinute, fileTime.nSecond);
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										mEndTimeView.setText(eTime);
									}
								});
							}
						}
						// Without the marker the cache is partial. If the last image is earlier
						// than the window end, the download resumes from that image's time to the
						// end.
						if(!new File(filePath+DOWNNAME).exists()) {
							String fileName = imagePaths.get(len-1);
							String strDateString = fileName.substring(fileName.lastIndexOf("/")+1,fileName.lastIndexOf("."));
							final AV_Time fileTime = getTimeByString(strDateString, "yyyyMMddHHmmss");
							if(ProtocolDefine.timeCmp(endTime, fileTime) > 0) {
								mContinueIndex = len - 1;
								downLoadByThread(strDevID, strChnNum, filePath, fileTime, endTime);
							}
						} else {
							// A complete cache lets the slideshow reach every image and wrap, as
							// AUTOGALLERY needs mDownIndex above the last index.
							mDownIndex = len + 1;
						}
						mHandler.sendEmptyMessage(REFRESHGALLERY);
					} else {
						// Toast只能在UI线程中显示
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(PushImageActivity.this, R.string.noRecord, Toast.LENGTH_SHORT).show();
							}
						});
					}	
					if(mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				} else {
					// No cache folder yet: download the whole window; the SDK callbacks then fill
					// the list and start the slideshow.
					downLoadByThread(strDevID, strChnNum, filePath, startTime, endTime);
				}				
			};
		}.start();		
	}
	
	
	/**
	 * Posts to the UI thread, so worker threads can call it.
	 */
	private void showToast(final int res) {
		PushImageActivity.this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(PushImageActivity.this, res, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	
	/**
	 * Runs on the openPush worker thread and blocks while logging in and starting the download.
	 * Device address and credentials come from the devices row whose id matches; if several match,
	 * the last row wins.
	 */
	private void downLoadByThread(String strDevID, String strChnNum, String filePath, AV_Time startTime, AV_Time endTime) {
		AV_IN_Login inLoginParm = null;
		AV_OUT_Login outLoginParam = null;
		String sql = "select ip, port, username, password, devicename from devices where id = ?";
		Cursor cursor = mDataBase.rawQuery(sql, 
				new String[] { strDevID });
		while (cursor.moveToNext()) {
			inLoginParm = new AV_IN_Login();
			outLoginParam = new AV_OUT_Login();
			inLoginParm.strDevIP = cursor.getString(0);
			// The port column is read as text and parsed, so a non-numeric value throws here.
			inLoginParm.nDevPort = Integer.parseInt(cursor.getString(1));
			inLoginParm.strUsername = cursor.getString(2);
			inLoginParm.strPassword = cursor.getString(3);
			inLoginParm.nSpecCap = 0;
			inLoginParm.connStatusListener = this;
		}
		cursor.close();
		// No matching device row: error toast, and the progress dialog is closed.
		if (inLoginParm == null) {
			PushImageActivity.this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(PushImageActivity.this, R.string.exception_error, Toast.LENGTH_LONG).show();
				}
			});
			if(mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		} else {
			// 登录设备
			mDevice = AVNetSDK.AV_Login(inLoginParm, outLoginParam);
			// Login failed: the SDK's error code is turned into a message by MsgHelper.
			if (mDevice == null) {
				final AV_OUT_Login outParam = outLoginParam;
				PushImageActivity.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(PushImageActivity.this, mHelper.getMsg(outParam.emErrorCode), Toast.LENGTH_LONG).show();
					}
				});
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}				
			} else {
				// A filtered device gets a dialog, and the login stays in mDevice until clear.
				if (UIUtility.filtrateDevice(mDevice)) {//过滤设备
					 showMyDialog(R.string.not_support_device);
				} else {
					// Checks replay permission on the alarm channel before downloading; without it
					// the live view opens with noRecord set to true.
					AV_IN_QueryUserInfo inParam1 = new AV_IN_QueryUserInfo();
					inParam1.nChanneID = Integer.parseInt(strChnNum);
					inParam1.authTpe = AuthType.REPLAY;			
					AV_OUT_QueryUserInfo outParam1 = new AV_OUT_QueryUserInfo();
					if (!AVNetSDK.AV_QuerryUserInfo(mDevice, inParam1, outParam1)) {
						showMyDialog(R.string.device_login_failed);
					} else {
						if (!outParam1.bHasPermission) {
							showToast(R.string.no_operate);
							if (mProgressDialog != null&& mProgressDialog.isShowing()) {
								try {
									mProgressDialog.dismiss();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							goRealPlay(true);
						} else {
							// 下载回放文件
							AV_IN_PlayBackByTime inParam = new AV_IN_PlayBackByTime();
							inParam.nChannelID = Integer.parseInt(strChnNum); // 通道号
							inParam.nSubType = 0; // 码流类型
							inParam.nRecordType = 9; // 录像类型
							inParam.FilePath = filePath; // 文件路径
							inParam.bOneFile = false; // 是否按文件下载
							// This activity receives onRecordInfo and onDownPos as the download
							// runs.
							inParam.downLoadListener = this; // 下载进度回调接口
							inParam.pUserParam = 1;
							inParam.stuStartTime = startTime;
							inParam.stuEndTime = endTime;
							
							// 输出参数
							AV_OUT_PlayBackByTime outParam = new AV_OUT_PlayBackByTime();
							// A null handle means nothing could be fetched, so the device is
							// logged out and the live view opens with noRecord set to true.
							if (null == AVNetSDK.AV_DownLoadFileByTime(mDevice, inParam, outParam)) {
								AVNetSDK.AV_Logout(mDevice);
								mDevice = null;
								showToast(R.string.noRecord);
								if (mProgressDialog != null && mProgressDialog.isShowing()) {
									try {
										mProgressDialog.dismiss();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								goRealPlay(true);
							}
							if (mProgressDialog != null && mProgressDialog.isShowing()) {
								try {
									mProgressDialog.dismiss();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Built on the UI thread; confirming only closes the progress dialog and leaves the user on
	 * this screen.
	 */
	private void showMyDialog(final int resId){
		PushImageActivity.this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				new AlertDialog.Builder(PushImageActivity.this)
				.setTitle(R.string.dahua)
				.setMessage(resId)
				.setCancelable(false)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(mProgressDialog != null && mProgressDialog.isShowing()) {
							try {
								mProgressDialog.dismiss();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}).show();
			}
		});		
	}
	
	/**
	 * Clearing mIsHideBar ends HideControlBarThread's loop, and dropping the reference lets the
	 * next startHide create a new thread.
	 */
	private void stopHide() {		
		if(!mIsPortrait) {
			mIsHideBar = false;
			mShowSecond = 0;
			mSeekBarLayout.clearAnimation();
			mHideThread = null;			
		}		
	}
	
	/**
	 * Restarts the five-second countdown and cancels a pending slide-out by resetting the
	 * animation, without starting a second thread.
	 */
	private void resetHide() {
		if(!mIsPortrait) {
			if(mSeekBarLayout.getVisibility() == View.GONE) {
				mSeekBarLayout.setVisibility(View.VISIBLE);
			}
			mAnimation.reset();
			mShowSecond = 0;
		}
	}
	/**
	 * Only one countdown thread runs at a time; a second call just zeroes the counter.
	 */
	private void startHide() {
		if(!mIsPortrait) {
			mShowSecond = 0;
			mIsHideBar = true;
			if(mHideThread == null) {
				mHideThread = new HideControlBarThread();
				mHideThread.start();			
			}
		}		
	}
	/**
	 * Runs on the Timer's own thread, so it only posts to the handler, and only while playing.
	 */
	private class GalleryTimerTask extends TimerTask {
		@Override
		public void run() {
			if(mIsPlaying) {
				mHandler.sendEmptyMessage(AUTOGALLERY);
			}						
		}
	}
	
	/**
	 * Counts seconds while mIsHideBar is true. Once the count reaches 5 it posts HIDECONTROLBAR
	 * once; the animation end then calls stopHide, which ends the loop.
	 */
	private class HideControlBarThread extends Thread {		
		@Override
		public void run() {
			while(mIsHideBar){
				mShowSecond++;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(mShowSecond == 5) {
					mHandler.sendEmptyMessage(HIDECONTROLBAR);
				}
			}			
		}
	}

	/**
	 * Connection status changes are ignored here.
	 */
	@Override
	public int onConnectStatus(AV_HANDLE hLoginID, boolean bOnline,
			String strDevIp, int devPort, Object refUserParam) {		
		return 0;
	}
}
