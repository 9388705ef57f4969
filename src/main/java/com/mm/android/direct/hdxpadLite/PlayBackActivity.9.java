package com.mm.android.direct.hdxpadLite;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.param.IAV_NetWorkListener;
import com.mm.android.avnetsdk.param.IAV_PlayerEventListener;
import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;
import com.mm.android.avplaysdk.IViewListener;
import com.mm.android.avplaysdk.render.BasicGLSurfaceView;
import java.util.ArrayList;

public class PlayBackActivity extends Activity implements IViewListener,
									IAV_NetWorkListener,
                                    IAV_PlayerEventListener,
                                    ConnectStatusListener {

	private DVRSeekBar  mSeekBar;
	private RelativeLayout mSeekBarPanel;
	
	/****************************************************************************
	 * 播放器成员
	 ****************************************************************************/
	private SurfaceWindow[] mSurfaceWindows = new SurfaceWindow[16];
	/* 播放窗体布局 */
	private AbsoluteLayout mSurfaceParentLayout;
	/* 选中的surfaceView */
	private int mCurrentChooseId = 0;
	/* 是否竖屏 */
	private boolean mIsPortrait = true;
	/* 是否全屏 */
	private boolean mIsFullScreen = false;
	/* 防止快速切换SurfaceView */
	private boolean mCanMove = true;
	/* 选中的surfaceView */
	private View mCurrentMoveView;
	/*是否打开声音*/
	private boolean mSoundOn = false;
	private boolean mbHideBar = false;
	


	/**
	 * Slot geometry in the coordinates of the parent AbsoluteLayout: start is the top-left corner,
	 * end the bottom-right, and center is used for swap detection.
	 */
	class WindowParam {
		int width;
		int height;
		Point start;
		Point center;
		Point end;
		
		public WindowParam(int width, int height, Point start, Point center,Point end) {
			this.width = width;
			this.height = height;
			this.start = start;
			this.center = center;
			this.end = end;
		}
	}
	
	class SurfaceWindow {
		
		/* 窗口播放句柄 */
		public AV_HANDLE device;
		public AV_HANDLE playback;
		public int channelNum = -1;
		public int localChannelId = -1;
		public boolean bPlaying = false;
		
		/* 窗口 */
		public BasicGLSurfaceView SurfaceView;
		public ImageView SurfaceIcon;
		public TextView SurfaceText;
		public ImageView SurfaceTalk;
		public RelativeLayout SurfaceBack;
		
		/* 窗口排列参数 */
		public WindowParam WindowParam;

		public void Init(View v) {
			
			/* 初始化窗口 */
			SurfaceBack = (RelativeLayout) v;
			SurfaceView = (BasicGLSurfaceView) v.findViewById(R.id.preview_surface);
			SurfaceIcon = (ImageView) v.findViewById(R.id.preview_icon);
			SurfaceIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the icon first selects its window. Only in portrait does it also
					// open the device list popup.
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
			// RGBA 8 bits each with a 16-bit depth buffer and no stencil, paired with a
			// translucent holder format.
			SurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
			SurfaceView.init(PlayBackActivity.this);
			SurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);

			/* 设置双击以及滑动事件，类型102的窗口支持拖动 */
			mGestureListener listener = new mGestureListener(102);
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

			// Every window starts unselected, with a gray background and the normal icon.
			unChoose();
		}
		
		private void surfaceClick(View v)
		{
			/* 是否切换选中窗口 */
			if (mSurfaceWindows[mCurrentChooseId] != null
					&& v != mSurfaceWindows[mCurrentChooseId].SurfaceView) {
				for (int i = 0; i < 16; i++) {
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
							
							// The seek bar position is counted in seconds from the search start.
							// For example, a start of 10:00:00 and a current time of 10:05:30 give
							// a progress of 330.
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

						// With sound on, audio is closed on every window and reopened only on the
						// newly selected one, so at most one window is heard.
						if (mSoundOn) {
							for (int j = 0; j < 16; j++) {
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
			
			// The seek bar panel is shown, or its hide timer reset, only when the selected window
			// has a playback handle.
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
		 * A value of -1 marks a window with no channel. open() leaves bPlaying unchanged, so it
		 * must be set separately.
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

	class Point {
		int x;
		int y;

		public Point(int x, int y) {
			this.x = x;
			this.y = y;
		}
	}

	private enum TimeMode {
		Five,
		Thirty,
		Sixty
	}

	private enum WindowMode {
		Four,
		Six,
		Nine,
		SixTeen
	}
	
	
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
	
	private class  mDoubleTapListener implements GestureDetector.OnDoubleTapListener{
		public boolean onDoubleTap(MotionEvent e) {
			
			// mCanMove blocks repeated toggles and drags until 500 ms after a toggle. Touches on
			// views other than BasicGLSurfaceView reset it to true earlier.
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
					// In full screen the other windows are hidden and those with playback stop
					// rendering. Leaving full screen re-adds them and turns rendering back on for
					// windows with playback.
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

		/**
		 * Drag handling. Only one view owns a drag at a time: mCurrentMoveView is set on
		 * ACTION_DOWN and cleared on ACTION_UP or a double-tap, and while it is set every other
		 * view returns false here.
		 */
		public boolean onTouch(View v, MotionEvent event) {
			
			// 非播放窗口，恢复可滑动状态
			if (!(v instanceof BasicGLSurfaceView)) {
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
				if(!mIsFullScreen && mType == 102)
				{
					
					// In landscape the raw X is shifted left by 300 so touch points share the
					// coordinate space of WindowParam. For example, a raw X of 450 becomes a
					// clickX of 150.
					if (!mIsPortrait)
					{
						transX = 300;
					}else
						transX = 0;
					
					showWindowCount = getShowWindowCount();
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
					{				
						clickX = (int) (event.getRawX()  - transX);
						clickY = (int) (event.getRawY());
					
						nTempParam = null;	
						for (int i =0;i<showWindowCount;i++)
						{
							WindowParam tempParam = mSurfaceWindows[i].WindowParam;
							if(tempParam == null)
								continue;
							// The hit test uses strict inequalities, so a touch exactly on a slot
							// edge matches no window and nothing is dragged.
							if (tempParam.start.x < clickX && clickX < tempParam.end.x
									&& tempParam.start.y < clickY
									&& clickY < tempParam.end.y){
								nTempParam = tempParam;
								currentId = i;
								centerX = tempParam.center.x;
								centerY = tempParam.center.y;
								mSurfaceParentLayout.bringChildToFront(mSurfaceWindows[i].SurfaceBack);	
								mCurrentMoveView = v;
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
								
								// The window follows the finger by the offset from the down point.
								// For example, with start.x 100, a click at 150 and the finger now
								// at 180, dx is 30 and destX is 130.
								int dx = (int) (event.getRawX() - transX - clickX);
								int dy = (int) (event.getRawY() - clickY);
								int destX = mSurfaceWindows[currentId].WindowParam.start.x + dx;
								int destY = mSurfaceWindows[currentId].WindowParam.start.y + dy;
								int width = mSurfaceWindows[currentId].SurfaceBack.getWidth();
								int height = mSurfaceWindows[currentId].SurfaceBack.getHeight();
								AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(
										width, height, destX, destY);
								mSurfaceWindows[currentId].SurfaceBack.setLayoutParams(lp);

								// The center moves by the same offset. When it enters another
								// shown window, the two slots are swapped only if channgeLayout
								// returns true. nTempParam then holds the slot the dragged window
								// will take on release.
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
							// If no slot was picked during the drag, the window is laid out again
							// in its own WindowParam and so snaps back.
							if (nTempParam != null) {		
								channgeLayout(mSurfaceWindows[currentId],nTempParam);
								mSurfaceWindows[currentId].WindowParam = nTempParam;
							}
							else {
								channgeLayout(mSurfaceWindows[currentId],mSurfaceWindows[currentId].WindowParam);
							}
							
						}
						// All drag state is cleared so the next ACTION_DOWN starts from a fresh
						// hit test.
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
			
			return onTouchEvent(event);
		}
	}

	
	/**
	 * mPlayTimes and mPlayStates are indexed the same way as mSurfaceWindows.
	 */
	private PlayTime[] mPlayTimes = new PlayTime[16];
	private boolean[] mPlayStates = new boolean[16];
	private ImageView mPlayView;
	/**
	 * This is the slot the dragged window will occupy on release. It is null when no drag is in
	 * progress.
	 */
	WindowParam nTempParam = null;
	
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
			// This returns the position itself rather than the list element.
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

			// Recycled rows keep their old state, so visibility, text size, typeface and
			// background are reset before each kind of row is styled.
			convertV.setVisibility(View.VISIBLE);

			int level  = mParentList.get(position).getLevel();
			// Rows are indented by 35 px per level. For example, level 2 gives 70 px, and a leaf
			// row at level 2 uses level-1 and gets 35 px.
			holder.Expandicon.setPadding(level* 35, holder.Expandicon.getPaddingTop(),0, holder.Expandicon.getPaddingBottom());	
			ListElement l = mParentList.get(position);
			holder.channelIcon.setVisibility(View.GONE);
			holder.channelName.setTextSize(13);
			holder.channelName.setTypeface(null, 0);
			holder.deviceIcon.setVisibility(View.GONE);
			convertV.setBackgroundResource(R.drawable.item_background);

			// Rows with no parent are bold 18-size headers with an expand icon. Rows with children
			// are expandable. All other rows are channel leaves without an expand icon.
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
				holder.Expandicon.setPadding((level-1)* 35, holder.Expandicon.getPaddingTop(),0, holder.Expandicon.getPaddingBottom());	
				holder.Expandicon.setVisibility(View.INVISIBLE);
				holder.deviceIcon.setVisibility(View.VISIBLE);
				holder.deviceIcon.setImageResource(R.drawable.channel);
				holder.deviceName.setVisibility(View.VISIBLE);
				holder.deviceName.setText(l.getName());				
				holder.channelName.setVisibility(View.VISIBLE);
				holder.channelName.setText(l.getParentName());	
				
				if(l.getParent() != -4 && l.getGroupId() == -1)
				{
					holder.channelName.setVisibility(View.GONE);
				}
			}

			return convertV;
		}

	}
	
	private ArrayList<ListElement> mParentList = new ArrayList<ListElement>();	
}
