/*
 * Fills a GridView with one 130x100 snapshot thumbnail per channel in mChannelList and lets the
 * user drag a thumbnail out of the grid to open it. The constructor first gives each element a
 * file path built from the package name, a stored push id and the channel's device id, then InitUI
 * attaches the adapter and listeners. A long press puts a floating copy of the thumbnail in a
 * PopupWindow and sets mLongTouch; the grid's touch listener then moves it with the finger and, on
 * release, passes the element, drop point and path to the OPenPicChannelListener. refresh redraws
 * after a new image is written, and close drops the held references.
 */
package com.mm.android.direct.hdxpadLite;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class PictureChannel {

	/**
	 * Subtracted from the raw drop x before it is passed to the listener.
	 */
	private static final int WIDTHCLOUDEXT = 300;
	private ImageAdapter mAdapter;
	private GridView mGridView;
	private Context mContext;
	private ArrayList<ListElement> mChannelList;
	private SQLiteDatabase mDataBase;
	private BitmapFactory.Options mOptions;
	private Bitmap mBitmap; 
	private OPenPicChannelListener mListener;
	private int mCurrentIndex;
	private PopupWindow mPopupWindow;
	/**
	 * Set by the long-click listener and cleared on ACTION_UP; while true, touch moves drag the
	 * floating thumbnail.
	 */
	private boolean mLongTouch = false;
	private View mMoveView;
	private View mRootView;
	public interface OPenPicChannelListener{
		public void open(ListElement element,int pointX, int pointY,String uri);
	}
	
	public PictureChannel(SQLiteDatabase sqlitedb,ArrayList<ListElement> list,Context context,GridView gview,View rootView){
		mDataBase = sqlitedb;
		mChannelList = list;
		mGridView = gview;
		mContext = context;
		mRootView = rootView;
		SharedPreferences sharedPreferences=mContext.getSharedPreferences("demoDevice", 0);
		String pushId = sharedPreferences.getString("pushId",null);
		String localPath = mContext.getPackageName();
		// Keeps the text from the last dot on, e.g. package x.y.z gives ".z", so device id 4 and
		// channel number 2 yield sdcard/.z/pictureChannel/<pushId>/4/2.jpg.
		localPath = localPath.substring(localPath.lastIndexOf("."));
		for (int i=0,len=mChannelList.size();i<len;i++){
			ListElement element = mChannelList.get(i);
			int did = element.getParent();
			// A non-negative parent is used as the device id; only otherwise is the channels table
			// queried, and an element whose lookup gives -1 gets no file path.
			if(did >= 0 || (did = getDeviceId(element.getId())) != -1){
				int num = element.getNum();
				String path = "sdcard/"+localPath+"/pictureChannel/"+pushId+"/"+did+"/";
				String uri = path+num+".jpg";
				element.setFilePath(uri);
				File file = new File(path);
				// Only the folder is checked and created, not the .jpg file itself.
				if(!file.exists()){
					UIUtility.createFilePath(null, path);
				}
			}
		}
		mOptions = new BitmapFactory.Options();
		// Thumbnails are decoded subsampled before being scaled to 130x100.
		mOptions.inSampleSize = 3;
		InitUI();
	}
	
	public void setListener(OPenPicChannelListener listener){
		mListener = listener;
	}
	private int getDeviceId(int id){
		Cursor c = null;
		int did = -1;
		// id is an int, so the query holds a plain numeric literal; if several rows match, the
		// last one read wins, and no match or a failed query returns -1.
		String sql ="SELECT did FROM channels WHERE id ="+id;
		try{
			c = mDataBase.rawQuery(sql,null);
			while (c.moveToNext()) {
				did = c.getInt(0);
			}
		}catch(Exception e){
			// a failed query leaves the device id as -1
		}finally{
			if (c != null) {
				c.close();
			}
		}
		return did;
	}
	
	/**
	 * Drops the list, listener, adapter and context and recycles the last decoded bitmap; the
	 * popup is dismissed and released only when it is showing.
	 */
	public void close(){
		if(mChannelList != null){
			mChannelList.clear();
			mChannelList = null;
		}
		if(mListener != null){
			mListener = null;
		}
		if(mAdapter != null){
			mAdapter = null;
		}
		if(mBitmap != null){
			mBitmap.recycle();
			mBitmap = null;
		}
		if(mContext != null){
			mContext = null;
		}
		if(mPopupWindow != null && mPopupWindow.isShowing()){
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}
	}
	/**
	 * num is used as a child index into the grid's current views and the image at uri is set
	 * straight on that child; notifyDataSetChanged then makes getView reload rows from each
	 * element's stored path. Returns true whenever num is below the list size, even if decoding
	 * failed.
	 */
	public boolean refresh(int num,String uri){
		if(mGridView != null && mChannelList != null && num < mChannelList.size()){
			try{
				RelativeLayout rl = (RelativeLayout)mGridView.getChildAt(num);
				ImageView iamge = (ImageView)rl.getChildAt(0);
				mBitmap = BitmapFactory.decodeFile(uri, mOptions);
				if (mBitmap != null) {
					mBitmap = Bitmap.createScaledBitmap(mBitmap, 130, 100, false);
					iamge.setImageBitmap(mBitmap);
				}
			}catch(OutOfMemoryError e){
				Log.d("aa", "picture channel refresh OutOfMemory");
			}catch(Exception e){
				e.printStackTrace();
			}
			if(mAdapter != null){
				mAdapter.notifyDataSetChanged();
			}
			return true;
		}
		return false;
	}
	private void InitUI(){
		mAdapter = new ImageAdapter(mContext);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemLongClickListener(new GridView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> object, View view,
					int index, long id) {
				ImageView moveView = new ImageView(mContext);
				RelativeLayout rl = (RelativeLayout)view;
				ImageView thumbnail = (ImageView)rl.getChildAt(0);
				Drawable drawable = thumbnail.getDrawable();
				moveView.setAdjustViewBounds(true);
				moveView.setScaleType(ImageView.ScaleType.FIT_XY);
				moveView.setImageDrawable(drawable);
				if(mPopupWindow != null && mPopupWindow.isShowing()){
					mPopupWindow.dismiss();
					mPopupWindow = null;
				}
				// The popup matches the 130x100 thumbnail size and opens over the thumbnail's
				// on-screen rectangle, while the original is hidden so it looks lifted out of the
				// grid.
				mPopupWindow = new PopupWindow(moveView,130,100);
				Rect rect = new Rect();
				thumbnail.getGlobalVisibleRect(rect);
				mPopupWindow.showAtLocation(mRootView, 51, rect.left, rect.top);
				mLongTouch = true;
				// Index and view are kept for the touch listener, which restores the view and
				// looks up the element on ACTION_UP.
				mCurrentIndex = index;
				thumbnail.setVisibility(View.INVISIBLE);
				mMoveView = thumbnail;
				return false;
			}
		});
		mGridView.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View view, MotionEvent event) {
				if(mLongTouch){
					switch (event.getAction()) {
					case MotionEvent.ACTION_MOVE:
						int mx = (int) event.getRawX();
						int my = (int) event.getRawY();
						// Offsets by half the popup size (130/2 = 65, 100/2 = 50) so the finger
						// stays at its center; -1 keeps the current width and height.
						mPopupWindow.update(mx-65,my-50,-1,-1);
						break;
					case MotionEvent.ACTION_UP:
						mLongTouch = false;
						mPopupWindow.dismiss();
						mMoveView.setVisibility(View.VISIBLE);
						mMoveView = null;
						int x = (int) event.getRawX() - WIDTHCLOUDEXT;
						int y = (int) event.getRawY();
						if(mListener != null){
							String uri = mChannelList.get(mCurrentIndex).getFilePath();
							mListener.open(mChannelList.get(mCurrentIndex), x, y, uri);
						}
						break;
					default:
						break;
					}
				}
				// Returning false lets the grid go on handling every touch itself.
				return false;
			}
		});
	}
	
	private class ImageAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		public ImageAdapter(Context context){
			mInflater=LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return mChannelList != null?mChannelList.size():0;
		}

		@Override
		public Object getItem(int index) {
			return index;	
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(int position, View convertview, ViewGroup parent) {
			ViewHolder viewHolder;
			if(convertview == null){
				convertview=mInflater.inflate(R.layout.image_text_item, null);
				viewHolder=new ViewHolder();
				viewHolder.image=(ImageView) convertview.findViewById(R.id.item_image);
				viewHolder.text=(TextView) convertview.findViewById(R.id.item_text);
				convertview.setTag(viewHolder);
			}else{
				viewHolder=(ViewHolder)convertview.getTag();
			}
			String name = mChannelList.get(position).getName();
			viewHolder.text.setText(name);
			String uri = mChannelList.get(position).getFilePath();
			try{
				// A missing or undecodable file falls back to the picture_channel drawable; an
				// OutOfMemoryError is only logged and the row keeps its previous image.
				mBitmap = BitmapFactory.decodeFile(uri, mOptions);
				if (mBitmap != null) {
					mBitmap = Bitmap.createScaledBitmap(mBitmap, 130, 100, false);
					viewHolder.image.setImageBitmap(mBitmap);
				}else{
					viewHolder.image.setImageResource(R.drawable.picture_channel);
				}
			}catch(OutOfMemoryError e){
				Log.d("aa", "picture channel refresh OutOfMemory");
			}
			return convertview;
		}		class ViewHolder{
			ImageView image;
			TextView text;
		}
	}
}
