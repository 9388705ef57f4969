package com.mm.android.direct.hdxpadLite;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.param.IAV_NetWorkListener;
import com.mm.android.avnetsdk.param.IAV_PlayerEventListener;
import com.mm.android.avplaysdk.IViewListener;
import com.mm.android.avplaysdk.render.BasicGLSurfaceView;
import java.util.ArrayList;

public class PlayBackActivity extends Activity implements IAV_NetWorkListener,IAV_PlayerEventListener, IViewListener, ConnectStatusListener{
	
    
    private SQLiteDatabase mDataBase;
    
    private String[] nowNames;
    private int[] nowIds; 
    
    private HideControlBarThread mHideThread;
    
    private int mScreenWidth;
    private int mScreenHeight;
    private int mStatusBarHeight;
    
    private boolean mIsFullScreen = false;
    
    private boolean mSoundOn = false;
    
    private LinearLayout mMenuHeightParent;
    private LinearLayout mMenuHeightLayout;
    private LinearLayout mSwitchHeightPanel;
    
    private RelativeLayout mDeviceWidthPanel;
    private LinearLayout mMenuWidthLayout;
    private LinearLayout mSwitchWidthPanel;
    private LinearLayout mMenuWidthParent;
    private RelativeLayout mSeekBarPanel;
    private Animation mAnimation;
    private ImageView mSoundWidth;
    private ImageView mSoundHeight;
    private AbsoluteLayout mSurfaceParentLayout;
    
    private PopupWindow mPlayTimeWindow;
    
    private TextView mStartTimeView;
    private TextView mEndTimeView;
    private TextView mCurrentTimeView;
    private TextView mCurrentPopTimeView;
    
    private ImageView mPlayView;
    
    private DVRSeekBar mSeekBar;
    
    /**
     * Counts seconds while mbHideBar is true and sends message 109 exactly once, when the count
     * reaches 5. Past 5 it keeps counting without sending again, so another 109 needs resetHide()
     * or startHide() to zero mShowSecond first. The thread ends at the next check after stopHide()
     * clears mbHideBar.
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
                if (mShowSecond == 5){
                    mHandler.sendEmptyMessage(109);
                }
            }
        }
    }
    
    private SurfaceWindow[] mSurfaceWindows = new SurfaceWindow[16];
    private int mCurrentChooseId = 0;
    private int mShowSecond = 0;          
    private boolean mIsPortrait = true;          
    private boolean mbHideBar = false;
    private boolean[] mPlayStates = new boolean[16];
    
    private ArrayList<CDevice> mDeviceList = new ArrayList<CDevice>();   
    private TreeViewAdapter mAdapter;
    
    private PlayTime[] mPlayTimes = new PlayTime[16];
    
    class WindowParam{
        int width;
        int height;
        Point start;
        Point center;
        Point end;
        
        public WindowParam(int nwidth, int nheight, Point strat, Point center, Point end){
            width = nwidth;
            height = nheight;
            this.start = strat;
            this.center = center;
            this.end = end;
        }
    }
    
    class Point{
        int x;
        int y;
        
        public Point(int x, int y){
            this.x = x;
            this.y = y;
        }
    }
    
    private WindowMode mWindowMode = WindowMode.Four;
    
    private enum WindowMode{
        Four,
        Six,
        Nine,
        SixTeen,
    }
    
    /**
     * Six-window layout: window 0 is a 2x2 cell at the top left, windows 1 and 2 stack in the
     * right column, and windows 3 to 5 fill the bottom row. Windows 6 to 15 are removed. For
     * example, a portrait width of 720 gives 240-pixel cells: window 0 is 480x480 at (0,0), 1 is
     * at (480,0), 2 is at (480,240), and 3, 4 and 5 are at x = 0, 240 and 480 with y = 480.
     */
    private void sixMode(boolean isAdd){
        int nWindowWidth;
        int nWindowHeight;
        if(mIsPortrait){
            nWindowWidth = mScreenWidth /3;
            nWindowHeight = nWindowWidth;
        }else{
            nWindowHeight = (mScreenHeight - mStatusBarHeight)/3;
            // In landscape, 382 pixels of width go to the side panels. For example, 1280 gives
            // (1280-382)/3 = 299 per cell. Cells here are not square.
            nWindowWidth = (mScreenWidth - 382)/3;
        }
        Point start; 
        Point center; 
        Point end; 
        for(int i = 0; i < 16; i++){
            if(i > 5){
                mSurfaceWindows[i].remove();
            }else{
                if(i == 0){
                    start = new Point(0, 0);
                    center = new Point(nWindowWidth, nWindowHeight);
                    end = new Point(nWindowWidth*2, nWindowHeight*2);
                    WindowParam nViewchar = new WindowParam(nWindowWidth * 2, nWindowHeight*2, 
                            start, center, end);
                    mSurfaceWindows[i].WindowParam = nViewchar;
                    mSurfaceWindows[i].SurfaceBack.setLayoutParams(new AbsoluteLayout.LayoutParams(nWindowWidth*2, 
                            nWindowHeight*2, 0, 0));
                    if(mSurfaceWindows[i].SurfaceText.getVisibility() == View.VISIBLE){
                        // The video is one pixel smaller than its frame, and another 20 pixels of
                        // height are left for the title label while it is visible.
                        mSurfaceWindows[i].SurfaceView.setLayoutParams(new RelativeLayout.LayoutParams(nWindowWidth*2 - 1, 
                                nWindowHeight*2 - 20 - 1));
                    }else{
                        mSurfaceWindows[i].SurfaceView.setLayoutParams(new RelativeLayout.LayoutParams(nWindowWidth*2 - 1, 
                                nWindowHeight*2 - 1));
                    }
                }else if(i == 1){
                    start = new Point(nWindowWidth*2, 0);
                    center = new Point(nWindowWidth*2 + nWindowWidth/2, nWindowHeight/2);
                    end = new Point(nWindowWidth*2 + nWindowWidth, nWindowHeight);
                    WindowParam nViewchar = new WindowParam(nWindowWidth, nWindowHeight*1, 
                            start, center, end);
                    mSurfaceWindows[i].WindowParam = nViewchar;
                    mSurfaceWindows[i].SurfaceBack.setLayoutParams(new AbsoluteLayout.LayoutParams(nWindowWidth, 
                            nWindowHeight*1, nWindowWidth*2, 0));
                    if(mSurfaceWindows[i].SurfaceText.getVisibility() == View.VISIBLE){
                        mSurfaceWindows[i].SurfaceView.setLayoutParams(new RelativeLayout.LayoutParams(nWindowWidth - 1, 
                                nWindowHeight*1 - 20 - 1));
                    }else{
                        mSurfaceWindows[i].SurfaceView.setLayoutParams(new RelativeLayout.LayoutParams(nWindowWidth - 1, 
                                nWindowHeight*1 - 1));
                    }
                }else if(i == 2){
                    start = new Point(nWindowWidth*2, nWindowHeight*1);
                    center = new Point(nWindowWidth*2 + nWindowWidth/2, nWindowHeight*1 + nWindowHeight/2);
                    end = new Point(nWindowWidth*2 + nWindowWidth, nWindowHeight*2);
                    WindowParam nViewchar = new WindowParam(nWindowWidth, nWindowHeight*1, 
                            start, center, end);
                    mSurfaceWindows[i].WindowParam = nViewchar;
                    mSurfaceWindows[i].SurfaceBack.setLayoutParams(new AbsoluteLayout.LayoutParams(nWindowWidth, 
                            nWindowHeight*1, nWindowWidth*2, nWindowHeight*1));
                    if(mSurfaceWindows[i].SurfaceText.getVisibility() == View.VISIBLE){
                        mSurfaceWindows[i].SurfaceView.setLayoutParams(new RelativeLayout.LayoutParams(nWindowWidth - 1, 
                                nWindowHeight*1 - 20 - 1));
                    }else{
                        mSurfaceWindows[i].SurfaceView.setLayoutParams(new RelativeLayout.LayoutParams(nWindowWidth - 1, 
                                nWindowHeight*1 - 1));
                    }
                }else{
                    // For i = 3, 4 and 5, i%3 gives columns 0, 1 and 2.
                    start = new Point((i%3)*nWindowWidth, nWindowHeight*2);
                    center = new Point((i%3)*nWindowWidth + nWindowWidth/2, nWindowHeight*2 + nWindowHeight/2);
                    end = new Point((i%3)*nWindowWidth + nWindowWidth, nWindowHeight*3);
                    WindowParam nViewchar = new WindowParam(nWindowWidth, nWindowHeight*1, 
                            start, center, end);
                    mSurfaceWindows[i].WindowParam = nViewchar;
                    mSurfaceWindows[i].SurfaceBack.setLayoutParams(new AbsoluteLayout.LayoutParams(nWindowWidth, 
                            nWindowHeight, (i%3)*nWindowWidth, nWindowHeight*2));
                    if(mSurfaceWindows[i].SurfaceText.getVisibility() == View.VISIBLE){
                        mSurfaceWindows[i].SurfaceView.setLayoutParams(new RelativeLayout.LayoutParams(nWindowWidth - 1, 
                                nWindowHeight - 20 - 1));
                    }else{
                        mSurfaceWindows[i].SurfaceView.setLayoutParams(new RelativeLayout.LayoutParams(nWindowWidth - 1, 
                                nWindowHeight - 1));
                    }
                }
                if(isAdd){
                    // Only when isAdd is set are windows 0 to 5 attached. Otherwise just their
                    // geometry is updated.
                    mSurfaceWindows[i].add();
                }
            }
        }
    }
    
    /**
     * Returns false without touching any view when there is no WindowParam. Only Six mode also
     * resizes the video view; other modes change the frame alone.
     */
    private boolean channgeLayout(SurfaceWindow nSurfaceWindow, WindowParam nWindowParam){
        if(nWindowParam == null){
            return false;
        }else{
            RelativeLayout SurfaceBack = nSurfaceWindow.SurfaceBack;
            BasicGLSurfaceView SurfaceView = nSurfaceWindow.SurfaceView;
            
            int x = nWindowParam.start.x;
            int y = nWindowParam.start.y;
            int nWindowWidth = nWindowParam.end.x - nWindowParam.start.x;
            int nWindowHeight = nWindowParam.end.y - nWindowParam.start.y;

            if(mWindowMode == WindowMode.Six){
                if(nSurfaceWindow.SurfaceText.getVisibility() == View.VISIBLE){
                    SurfaceView.setLayoutParams(new RelativeLayout.LayoutParams(nWindowWidth - 1, 
                            nWindowHeight - 20 - 1));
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
     * Releases one window's playback and resets its UI. Codes 112, 113, 114 and 116 append a
     * reason to the label. 108 hides the label at once, and any other code leaves it for 5
     * seconds. Exceptions are caught and only printed, so a failure part way leaves the remaining
     * steps undone.
     */
    private void close(int ii, int reason){
        mSurfaceWindows[ii].SurfaceIcon.setVisibility(View.VISIBLE);
        try {
            mPlayStates[ii] = false;
            // The shared seek bar and time fields follow the selected window only, so they are
            // cleared only when that window closes.
            if(ii == mCurrentChooseId){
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
                mSurfaceWindows[ii].SurfaceIcon.setImageResource(R.drawable.dh_select_channel_h);
                mPlayView.setImageResource(R.drawable.playback_play);
            }else{
                mSurfaceWindows[ii].SurfaceIcon.setImageResource(R.drawable.dh_select_channel_n);
            }
            switch (reason) {
                case 112:
                    mSurfaceWindows[ii].SurfaceText.setText(mSurfaceWindows[ii].SurfaceText.getText().toString() + " " + getString(R.string.disconnect));
                    break;
                case 116:
                    mSurfaceWindows[ii].SurfaceText.setText(mSurfaceWindows[ii].SurfaceText.getText().toString() + " " +getString(R.string.resolutionNotSupport));
                    break;
                case 113:
                	mSurfaceWindows[ii].SurfaceText.setText(mSurfaceWindows[ii].SurfaceText.getText().toString() + " " +getString(R.string.streamNotSupport));
                    break;
                case 114:
                	mSurfaceWindows[ii].SurfaceText.setText(mSurfaceWindows[ii].SurfaceText.getText().toString() + " " +getString(R.string.outofmemory));
                    break;
                case 108:
                    mSurfaceWindows[ii].SurfaceText.setVisibility(View.GONE);
                    resertSurfaceViewSize(mSurfaceWindows[ii], ii);
                    break;

                default:
                    break;
            }
            // Only reason 108 skips the delayed runnable. closeAll() passes 108, so exit() can
            // null mSurfaceWindows right after without a pending callback later reading a null
            // window.
            if(reason != 108){
                mHandler.postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        // Skipped once the activity is finishing, because the windows may already
                        // be released by then.
                        if(!isFinishing()){
                            mSurfaceWindows[ii].SurfaceText.setVisibility(View.GONE);
                            resertSurfaceViewSize(mSurfaceWindows[ii], ii);
                        }
                    }
                }, 5*1000);
            }
			if (mSurfaceWindows[ii].playback != null) {
					//关闭当前声音播放
				AVNetSDK.AV_CloseAudio(mSurfaceWindows[ii].playback);
				AVNetSDK.AV_StopPlayBack(mSurfaceWindows[ii].playback);//关闭回放
				// Reads mSurfaceWindows[ii].device, so it must run before this window is closed.
				// This window still has a playback, but the i != ii test leaves it out of the
				// search.
				checkForHasChannel(ii, null);
				mSurfaceWindows[ii].close();
				mPlayTimes[ii].clear();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void closeAll() {
        for (int i=0; i<16; i++) {
            if(mSurfaceWindows[i] != null && mSurfaceWindows[i].playback != null) {                
                close(i, 108);
            }
        }
    }
    
    /**
     * Logs out this window's device and drops it from mDeviceList unless another playing window
     * still uses it. Passing the window's own device handle as curDeviceHandl keeps the login.
     * Passing null keeps it only when the device is null too.
     */
    private void checkForHasChannel(int ii, AV_HANDLE curDeviceHandl) {
        AV_HANDLE device = mSurfaceWindows[ii].device;
        boolean hasChannel = false;
        for (int i=0; i<16; i++) {
            if (mSurfaceWindows[i].playback != null && i != ii && mSurfaceWindows[i].device == device) {
                hasChannel = true;
                break;
            }
            if (i == ii && device == curDeviceHandl) {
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
     * Logs out the device when no playing window uses it. Every slot in mSurfaceWindows must be
     * non-null here.
     */
    private void checkForHasChannel(AV_HANDLE device) {
        boolean hasChannel = false;
        for (int i=0; i<16; i++) {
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
     * Restores the frame from WindowParam, or fills the whole video area for the selected window
     * in full screen. For example, a 1280x800 landscape screen with a 50-pixel status bar gives
     * 898x750. In portrait the area is a square as wide as the screen.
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
                nWindowWidth = mScreenWidth - 382;
                nWindowHeight = mScreenHeight - mStatusBarHeight;
            }
        }
        SurfaceBack.setLayoutParams(new AbsoluteLayout.LayoutParams(nWindowWidth, 
                nWindowHeight, x, y));
        
        if(nSurfaceWindow.SurfaceText.getVisibility() == View.VISIBLE){
            // Applied after the frame is set, so only the video shrinks for the label, not its
            // frame.
            nWindowHeight -= 20;
        }
        SurfaceView.setLayoutParams(new RelativeLayout.LayoutParams(nWindowWidth - 1, 
                nWindowHeight - 1));
    }

    /**
     * Returns 0 for a mode not listed.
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
     * Makes mScreenWidth the longer side and mScreenHeight the shorter one, whatever order they
     * held. The video area loses 382 pixels of width and the status bar height, and is shifted 300
     * pixels to the right.
     */
    private void getWidthScreen(){
        int tmpHW = mScreenWidth;
        int tmpW = mScreenHeight;
        mScreenWidth = (tmpHW > tmpW)?tmpHW:tmpW;
        mScreenHeight = (tmpHW < tmpW)?tmpHW:tmpW;
        int height = mScreenHeight - mStatusBarHeight;
        int width = mScreenWidth - 382;
        mSurfaceParentLayout.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
        mSurfaceParentLayout.setTranslationX(300);
       
    	mMenuHeightLayout.setVisibility(View.GONE);
		mSwitchWidthPanel.setVisibility(View.GONE);
		mSwitchHeightPanel.setVisibility(View.GONE);
		
		mMenuHeightParent.setVisibility(View.GONE);
        mMenuWidthParent.setVisibility(View.VISIBLE);
        mDeviceWidthPanel.setVisibility(View.VISIBLE);
		mMenuWidthLayout.setVisibility(View.VISIBLE);			
		
		getWidthSeekBar();
		// The device tree is built once, on the first switch to landscape.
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
     * In landscape the seek bar sits between the device panel and the menu and starts hidden; the
     * hide timer shows it.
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
     * Makes mScreenWidth the shorter side. The video area becomes a square of that size with no
     * horizontal shift.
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
  
    private void channgeHeightSwitchPanel(){
        Animation nAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_top);
        if(mMenuHeightLayout.getVisibility() == View.VISIBLE){
            // Read while the menu is still visible, so the switch panel takes the menu's last
            // laid-out height.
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
     * the next screen starts. This target reads the ids under "preId" and "preName", while the
     * event list and e-map get "nowIds" and "nowNames".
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
    private void goEventList() {
        exit();
        Intent i = new Intent();
        i.setClass(PlayBackActivity.this, EventListActivity.class);
        i.putExtra("type", 1);
        i.putExtra("nowIds", nowIds);
        i.putExtra("nowNames", nowNames);
        startActivity(i);
        finish();
        // 动画效果
        overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
    }
    private void goEmap() {
        exit();
        Intent i = new Intent();
        i.setClass(PlayBackActivity.this, EMapGridtActivity.class);
        i.putExtra("type", 1);
        i.putExtra("nowIds", nowIds);
        i.putExtra("nowNames", nowNames);
        startActivity(i);
        finish();
        // 动画效果
        overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
    }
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
     * closeAll() must come before the views are uninitialised, because closing still updates each
     * window's views. After this, every slot in mSurfaceWindows is null.
     */
    private void exit() {
    	closeAll();
        if(mDataBase != null && mDataBase.isOpen()) {
            mDataBase.close();
            mDataBase = null;
        }
        for(int i = 0; i < 16; i ++){
            if(mSurfaceWindows[i] != null){               
                mSurfaceWindows[i].SurfaceView.uninit();
                mSurfaceWindows[i] = null;
            }
        }
        System.gc();
    }
    
    /**
     * 
     * 停止隐藏
     */
    private void stopHide() {
        // The auto-hide only applies in landscape; in portrait the seek bar stays visible.
        if (!mIsPortrait) {
            mbHideBar = false;
            mShowSecond = 0;
            mSeekBarPanel.clearAnimation();
            // Dropping the reference lets startHide() create a new thread. The old one ends once
            // it sees mbHideBar false.
            mHideThread = null;
        }
    }
    
    /**
     * 重置隐藏 
     */
    private void resetHide() {
        if (!mIsPortrait) {
            if (mSeekBarPanel.getVisibility() == View.GONE) {
                mSeekBarPanel.setVisibility(View.VISIBLE);
            }
            // Setting the counter to 0 restarts the 5-second wait before message 109.
            mAnimation.reset();
            mShowSecond = 0;
        }
    }
    
    /**
     * 启动隐藏
     */
    private void startHide() {
        if (!mIsPortrait) {
            mShowSecond = 0;
            mbHideBar = true;
            // A new thread is started only when none is held, so repeated calls share one counter.
            if (mHideThread == null) {
                mHideThread = new HideControlBarThread();
                mHideThread.start();
            }
        }
    }
}
