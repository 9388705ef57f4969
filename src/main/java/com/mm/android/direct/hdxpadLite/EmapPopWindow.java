/*
 * Shows a map image in a popup with clickable channel markers and reports the chosen channel to a
 * listener. showPopWindow builds and shows the popup, reads the marker icon size, and then, 500 ms
 * later and under a progress dialog, decodes the map file, fits it into the layout with a matrix,
 * and places a marker for each valid entry of the description string. Each marker is positioned
 * from ratios of the bitmap size, scaled by mCurrentScale and offset from the layout's on-screen
 * center, then clamped inside the drawn image. A marker click looks the channel up in the database
 * and calls the listener unless the channel is in the open list. Dismissing the popup notifies the
 * listener, and clear then drops the context, database, listener and bitmap; after that,
 * showPopWindow returns false.
 */
package com.mm.android.direct.hdxpadLite;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import java.util.ArrayList;

public class EmapPopWindow {
    private ProgressDialog mProgressDialog;
    private PopupWindow mPopupWindow;
    private AbsoluteLayout mEmapLayout;
    private Context mContext;
    private ImageView mEmapView;
    private Matrix mEmapViewMatrix;
    private SQLiteDatabase mDataBase;
    /**
     * Channel ids that are already open; clicking one of these shows a toast instead of calling
     * the listener.
     */
    private ArrayList<Integer> mOpenList = null;
    private EmapPopListener mListener = null;
    private String mFilePath;
    /**
     * Marker description string, parsed in InsertEditEmap.
     */
    private String mDesc;
    private Bitmap mBitmap;
    /**
     * Marker size in px, taken from the decoded size of the icon drawable; used both for the
     * marker layout size and for clamping.
     */
    private int mChannelViewWidth;
    private int mChannelViewHeight;
    private Handler mHandler;
    /**
     * Fit scale computed in makeImgSuitSize; mCurrentScale starts equal to it and is the value
     * that marker positions use.
     */
    private float mScale;
    private float mCurrentScale;
    /**
     * Center of the popup layout in screen coordinates, used as the image center when placing
     * markers.
     */
    private Point mEmapViewCenter;
    
    /**
     * Placed markers, searched by view identity on each click.
     */
    private ArrayList<EmapChannelElement> mChannelList;
    
    private static final int BINDRES_CHOOSE = R.drawable.emap_bind_chose;
    
    /**
     * onClick receives the channel's row id, number, device name and channel name; onDismiss fires
     * before clear drops the listener.
     */
    public interface EmapPopListener{
        void onClick(int channelId, int channelNum, String devicename, String channelname);
        void onDismiss();
    }
    
    /**
     * Only stores references; nothing is built until showPopWindow. The no-argument Handler runs
     * the delayed map loading on the calling thread's looper.
     */
    public EmapPopWindow(Context context, SQLiteDatabase dataBase,
            ArrayList<Integer> openList, String filePath, String desc) {
        mHandler = new Handler();
        mChannelList = new ArrayList<EmapChannelElement>();
        mContext = context;
        mDataBase = dataBase;   
        mOpenList = openList;
        mFilePath = filePath;
        mDesc = desc;
    }
    
    public void setEmapPopListener(EmapPopListener listener) {
        mListener = listener;
    }
    
    /**
     * Returns false once clear has run, because the context is gone. Otherwise it shows the popup
     * below sp, starts the delayed map load and returns true before the map appears.
     */
    public boolean showPopWindow(View sp, int width, int height) {
        if (mContext == null) {
            return false;
        }
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mEmapLayout = (AbsoluteLayout)inflater.inflate(R.layout.emap_pop_layout, null);
        mEmapLayout.setBackgroundResource(R.drawable.popwindow_bg);
        mPopupWindow = new PopupWindow(mEmapLayout, width, height);
        Drawable dr = mContext.getResources().getDrawable(R.drawable.dh_background);
        mPopupWindow.setBackgroundDrawable(dr);
        mPopupWindow.setFocusable(true);
        mPopupWindow.update();
        
        mPopupWindow.showAsDropDown(sp);

        // Any dismissal, including one from hidePopWindow, goes through here: the listener is told
        // first, and then clear releases everything.
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener(){
            public void onDismiss(){ 
                if (mListener != null) {
                    mListener.onDismiss();
                }
                clear(); 
            }   
        });
        initData();
        openEmap();
        return true;
    }
    
    public void dismiss() {
        hidePopWindow();
    }
    
    /**
     * After this runs, marker clicks no longer reach a listener, and database lookups find no
     * database and return their defaults.
     */
    private void clear() {
        mContext = null;
        mDataBase = null;
        mListener = null;
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
        hidePopWindow();
    }
    
    private void hidePopWindow() {
        if (mPopupWindow != null) {
            if (mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
                mPopupWindow = null;
            }
        }
    }
    
    private void initData() {
        int[] sizes = getIconSize(R.drawable.icon);
        mChannelViewWidth = sizes[0];
        mChannelViewHeight = sizes[1];
    }
    
    /**
     * Returns {width, height} of the decoded resource, or {0, 0} if it fails to decode.
     */
    private int[] getIconSize(int iconId) {
        int[] sizes = new int[2];
        Bitmap iconBitmap = BitmapFactory.decodeResource(mContext.getResources(), iconId);
        if (iconBitmap != null) {
            sizes[0] = iconBitmap.getWidth();
            sizes[1] = iconBitmap.getHeight();
        }
        return sizes;
    }
    
    /**
     * The map is loaded 500 ms later rather than immediately, because makeImgSuitSize reads the
     * layout's measured size and on-screen rect, which exist only after the popup has been laid
     * out.
     */
    private void openEmap(){
        mProgressDialog = ProgressDialog.show(mContext,
                mContext.getString(R.string.wait),
                mContext.getString(R.string.wait));
        mProgressDialog.setCancelable(false);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InsertEditEmap();
            }
        }, 500);
    }
    
    /**
     * Decodes the map and retries at 1/5 size if the full decode runs out of memory; with no
     * bitmap it only closes the progress dialog. A malformed entry throws out of the loop, so the
     * entries after it are not placed, and the finally block closes the progress dialog either
     * way.
     */
    private void InsertEditEmap() {   
        try {
            mBitmap = BitmapFactory.decodeFile(mFilePath);
        }
        catch (OutOfMemoryError e) {
            e.printStackTrace();
            if (mBitmap != null) {
                mBitmap.recycle();
            }
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inSampleSize = 5;
            mBitmap = BitmapFactory.decodeFile(mFilePath, option);
        }
        if (mBitmap == null) {
            dismissDialog();
            return;
        }
        else {
            InsertEmap();
        }
        
        try {
            if (mDesc != null)
            {
                // Each entry is "channelId,xRatio,yRatio", entries separated by "::"
                String[] strArray = mDesc.split("::");
                for (int i = 0; i < strArray.length; i++)
                {
                    String[] strArrayChannels = strArray[i].split(",");
                    int channelId = Integer.parseInt(strArrayChannels[0]);
                    if (!checkChannelId(channelId)) {
                        continue;
                    }
                    double xInParent = Double.parseDouble(strArrayChannels[1]);
                    double yInParent = Double.parseDouble(strArrayChannels[2]);
                    // The marker is centered horizontally on the point, and its bottom edge sits
                    // on the point vertically. Example: bitmap 1000 px wide, ratio 0.25, scale
                    // 0.5, center x 600 and a 48 px icon give 125 + 600 - 24 = 701.
                    int sX = (int)(mBitmap.getWidth() * xInParent * mCurrentScale + mEmapViewCenter.x - mChannelViewWidth / 2);
                    int sY = (int)(mBitmap.getHeight() * yInParent * mCurrentScale+ mEmapViewCenter.y - mChannelViewHeight);
                    addChannelView(sX, sY, channelId, xInParent, yInParent, BINDRES_CHOOSE);
                }
            }
        } catch (Exception e) {
            Log.d("aa", "EMap finish dialog exception");
        } finally {
            dismissDialog();
        }    
    }
    
    /**
     * The map view goes in at index 0 so markers added later draw above it.
     */
    private void InsertEmap(){
        mEmapView = new ImageView(mContext);
        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT, AbsoluteLayout.LayoutParams.MATCH_PARENT, 0, 0);
        mEmapView.setScaleType(ImageView.ScaleType.MATRIX);
        mEmapView.setLayoutParams(params);
        mEmapView.setImageBitmap(mBitmap);
        mEmapLayout.addView(mEmapView, 0);
        makeImgSuitSize(mEmapLayout.getMeasuredWidth(), mEmapLayout.getMeasuredHeight());
    }
    
    /**
     * Takes the smaller of the width and height ratios so the whole image fits, then centers it.
     * Example: a 800x600 view and a 1600x900 image give ratios 0.5 and 0.667, so the scale is 0.5,
     * the image is drawn at 800x450 and the offset is (0, 75).
     */
    private void makeImgSuitSize(int viewWidth, int viewHeight ) {
        float imgh = mEmapView.getDrawable().getIntrinsicHeight();
        float imgw = mEmapView.getDrawable().getIntrinsicWidth();
        float wscalera = viewWidth / imgw;
        float hscalera = viewHeight / imgh;
        mScale = wscalera < hscalera ? wscalera : hscalera;
        mCurrentScale = mScale;
        float suitw = imgw * mScale;
        float suith = imgh * mScale;

        mEmapViewMatrix = null;
        mEmapViewMatrix = new Matrix();
        mEmapViewMatrix.postScale(mScale, mScale, 0.5f, 0.5f);
        mEmapViewMatrix.postTranslate((viewWidth - suitw) / 2, (viewHeight -suith) / 2);
        mEmapView.setImageMatrix(mEmapViewMatrix);

        // The center comes from the layout's visible on-screen rect rather than from the image
        // offset, so marker placement treats the image as centered in that rect.
        Rect re = new Rect();
        mEmapLayout.getGlobalVisibleRect(re);
        int x = (re.left + re.right) / 2;
        int y = (re.top + re.bottom) / 2;
        mEmapViewCenter = new Point(x, y);
    }
    
    /**
     * True only if the channels table has a row with this id; a missing database or a query error
     * gives false, and the entry is skipped.
     */
    private boolean checkChannelId(int channelId) {
        boolean exist = false;
        if (mDataBase != null) {
            String sql = "SELECT count(*) FROM channels WHERE id = " + channelId;
            Cursor c = null;
            try {
                c = mDataBase.rawQuery(sql, null);
                while (c.moveToNext()) {
                    if (c.getInt(0) > 0){
                        exist = true;
                    } else {
                        continue;
                    }
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
            finally {
                if (c != null && !c.isClosed()){
                    c.close();
                }
            }
            
        }
        return exist;
    }
    
    /**
     * Clamps the marker to the image's drawn bounds with a 5 px inset, attaches a click handler
     * and records the marker in mChannelList. Example: an image drawn 800 wide around center 600
     * gives MinX 200 and MaxX 1000; with a 48 px icon, startX 990 becomes 1000 - 48 - 5 = 947.
     */
    private void addChannelView(int startX, int startY, int channelId, 
            double rateX, double rateY, int resId) {     
        ImageView view = new ImageView(mContext);
        view.setPadding(1, 1, 1, 1);
        view.setImageResource(resId);
        AbsoluteLayout.LayoutParams params;


        // The size is read again if initData got 0, for example when the icon failed to decode
        // then.
        if (mChannelViewWidth == 0)
        {
            int[] sizes = getIconSize(R.drawable.icon);
            mChannelViewWidth = sizes[0];
            mChannelViewHeight = sizes[1];
        }
        
        float imageWidth = mBitmap.getWidth() * mCurrentScale;
        float imageHeight = mBitmap.getHeight() * mCurrentScale;
         
        int MinX = (int)(mEmapViewCenter.x - imageWidth / 2);
        int MaxX = (int)(mEmapViewCenter.x + imageWidth / 2);
        int MinY = (int)(mEmapViewCenter.y - imageHeight / 2);
        int MaxY = (int)(mEmapViewCenter.y + imageHeight / 2);
        
        // For X the upper bound is applied last, and for Y the lower bound, so that bound decides
        // the position when the image is smaller than the icon plus the insets.
        if (startX < MinX) {
            startX = MinX+5;
        } 
        
        if (startX > MaxX - mChannelViewWidth) {
            startX = MaxX - mChannelViewWidth-5;
        }
        
        if (startY > MaxY - mChannelViewHeight) {
            startY = MaxY - mChannelViewHeight-5;
        } 
        
        if (startY < MinY) {
            startY = MinY+5;
        }
        
        view.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Finds the clicked view's channel by identity; -1 means the view is not
                // registered.
                int id = -1;
                for (int i = 0; i < mChannelList.size(); i++) {
                    if (v == mChannelList.get(i).channelView) {
                        id = mChannelList.get(i).channelId;
                        break;
                    }
                }
                if (id != -1) {
                    if (checkOpenId(id)) {
                        openSurface(id);
                    }
                }
            }
        });
        // Appended after all existing children so it draws above the map and the earlier markers.
        int lastindex = mEmapLayout.getChildCount();
        params = new AbsoluteLayout.LayoutParams(mChannelViewWidth, mChannelViewHeight, startX, startY);
        mEmapLayout.addView(view, lastindex, params);
        
        view.setImageResource(R.drawable.emap_bind_chose);
         
        EmapChannelElement ele = new EmapChannelElement();
        ele.channelView = view;
        Point startP = new Point(startX, startY);
        Point endP = new Point(startX+mChannelViewWidth, startY+mChannelViewHeight);
        Point centerP = new Point(startX+mChannelViewWidth/2, startY+mChannelViewHeight/2);
        // Records the ratios together with the marker's start, center and end points as placed in
        // the layout.
        WindowParam channelParam = new WindowParam(rateX, rateY, startP, centerP, endP);
        ele.channelParam = channelParam;
        ele.channelId = channelId;
        mChannelList.add(ele);
    }
    
    /**
     * Linear scan of the open list. Each Integer is unboxed before comparing, so ids match by
     * value; a match shows a centered toast and returns false.
     */
    private boolean checkOpenId(int id){
        for (Integer index : mOpenList){
            if (index == id) {
                Toast t = Toast.makeText(mContext, R.string.channel_is_open, Toast.LENGTH_SHORT);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
                return false;
            }
        }
        return true;
    }
    
    /**
     * Reads the channel number, channel name and device name by joining channels to devices. If
     * several rows come back the last one wins; if none match, Channelnum stays -1 and the
     * listener is not called.
     */
    private void openSurface(int id){
        String deviceName = null;
        String channelName = null;
        int Channelnum = -1;
        String sql = "SELECT channels.num,channels.name,devices.devicename FROM " +
        		"channels,devices WHERE channels.did = devices.id and channels.id = " + id;
        if (mDataBase != null) {
            Cursor c = null;
            try {
                c = mDataBase.rawQuery(sql, null);
                while (c.moveToNext()) {
                    Channelnum = c.getInt(0);
                    channelName = c.getString(1);
                    deviceName = c.getString(2);
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
            finally {
                if (c != null && !c.isClosed()){
                    c.close();
                }
            }
        }
        if (mListener != null) {
            if (Channelnum != -1) {
                mListener.onClick(id, Channelnum, deviceName, channelName);
            }
        }
    }
    
    /**
     * Clears the reference only after dismissing a dialog that is showing; errors from dismissing
     * are printed and ignored.
     */
    private void dismissDialog() {
        try {
            if (mProgressDialog != null) {
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
