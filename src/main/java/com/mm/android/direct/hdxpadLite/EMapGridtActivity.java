/*
 * Shows the rows of the emap table in devicechannel.db as a thumbnail grid, two columns in
 * portrait and three in landscape. getEmapData loads the rows into mEMapList and starts a worker
 * thread that decodes and scales each image, while ImageAdapter shows a shared placeholder until a
 * thumbnail exists. A tap opens EMapManagerActivity to edit that map, the title's add button opens
 * it empty, and a long press deletes the map after confirmation. An OK result from that screen
 * reloads the list. Back or the left title button opens the screen picked by the "type" extra,
 * carrying "preId" and "preName" along.
 */
package com.mm.android.direct.hdxpadLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EMapGridtActivity extends Activity {

	private SQLiteDatabase mDataBase;
	private GridView mGridView;
	private ImageAdapter mAdapter;
	private Handler mHandler = new Handler();
	private boolean mIsPortrait;
	private int mWidth;
	private int mHeight;
	private Bitmap mTempBitmap;
	private Activity mActivity;
	/**
	 * Copy of the "type" extra that chooses where exit goes: 0 live preview, 1 playback, 2 event
	 * list.
	 */
	private int mCallRes = 0;
	/**
	 * Request code for EMapManagerActivity; only a result with this code and RESULT_OK triggers a
	 * reload.
	 */
	private static final int OPENEMAP = 101;
	private BitmapFactory.Options mOptions;
	/**
	 * Passed unchanged from the starting intent to whichever screen exit opens.
	 */
	private int[] nowIds;
	private String[] nowNames;
	
	private List<EMap> mEMapList = new ArrayList<EMap>();
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.emap_grid_list);
		// Order matters. InitData sets mWidth and mHeight before starting the decode thread that
		// scales to them. InitUI creates mAdapter before any refresh the thread posts can run,
		// because posted runnables wait until onCreate returns on the main thread. getTempBitmap
		// also needs the size, so it comes after InitData.
		InitData();
		InitUI();
		getTempBitmap();
	}
	
	@Override
	protected void onDestroy() {
		clear();
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		// When this is called the activity handles the change itself instead of being recreated,
		// so it recomputes the cell size and column count for the new orientation.
		getImageSize();
		setGridNum();
		super.onConfigurationChanged(newConfig);
	}
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean isHandle;
		// Back is always consumed. For a type other than 0, 1 or 2, exit opens nothing and the
		// screen stays.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			isHandle = true;
			exit();
		} else {
			isHandle = super.onKeyDown(keyCode, event);
		}
		
		return isHandle;
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode == OPENEMAP && resultCode == RESULT_OK) {
			getEmapData();
			mAdapter.notifyDataSetChanged();
		}
	}
	
	private void getTempBitmap() {
		// Placeholder shown for maps whose image is not decoded yet; it is scaled to the same cell
		// size as the thumbnails.
		mTempBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.picture_channel);
		mTempBitmap = Bitmap.createScaledBitmap(mTempBitmap,mWidth,mHeight,false);
	} 
	
	/**
	 * Runs on a worker thread, over a copy of the list taken when the thread started, since the main
	 * thread may shrink or refill mEMapList meanwhile. The adapter refresh is posted to the main
	 * thread because views may only be touched there.
	 */
	private void createBitmaps(final List<EMap> maps)
	{
		// A file that cannot be decoded gives null and keeps the placeholder. Each success posts
		// its own refresh, so thumbnails appear one at a time.
		if (!maps.isEmpty()) {
			final int len = maps.size();
			for (int i =0; i < len; i++) {
				Bitmap bitmap = BitmapFactory.decodeFile(maps.get(i).path,mOptions);
				if (bitmap != null) {
					bitmap = Bitmap.createScaledBitmap(bitmap,mWidth,mHeight,false);
					// This writes into the shared EMap object, so the main thread's list sees the
					// bitmap too, even though the list itself is a copy.
					maps.get(i).bitmap = bitmap;
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							mAdapter.notifyDataSetChanged();
						}
					});
				}
			}
		}
	}
	
	private void InitData() {
		mDataBase = openOrCreateDatabase("devicechannel.db", Context.MODE_PRIVATE, null);
		
		mOptions = new BitmapFactory.Options();
		// Each image file is decoded at reduced resolution before the final scaling, which lowers
		// the memory each decode uses.
		mOptions.inSampleSize = 3;
		
		getImageSize();
		
		mActivity = this;
		
		getEmapData();
		
		nowIds = mActivity.getIntent().getIntArrayExtra("preId");
		nowNames = mActivity.getIntent().getStringArrayExtra("preName");
		mCallRes = mActivity.getIntent().getIntExtra("type",0);
	}
	
	
	private void getEmapData() {
		// Old thumbnails are recycled before the list is rebuilt, so a reload does not keep
		// earlier bitmaps alive.
		for (EMap map : mEMapList) {
			if (map.bitmap != null) {
				map.bitmap.recycle();
				map.bitmap= null;
			}
		}
		mEMapList.clear();
		
		final String emapSql = "select id,name,path,desc from emap";
		Cursor c = mDataBase.rawQuery(emapSql, null);
		while(c.moveToNext()) {
			EMap emap = new EMap();
			emap.id = c.getInt(0);
			emap.name = c.getString(1);
			emap.path = c.getString(2);
			emap.desc = c.getString(3);
            mEMapList.add(emap);
		}
		c.close();
		final List<EMap> maps = new ArrayList<EMap>(mEMapList);
        new Thread(){

			@Override
			public void run() {
				createBitmaps(maps);
			}
        }.start();
	}
	
	private void getImageSize() {
		final Display display = getWindowManager().getDefaultDisplay();
    	final int screenWidth = display.getWidth();
    	final int screenHeight = display.getHeight();
    	// A square screen counts as portrait. Example: 800x1280 gives mWidth (800-48)/2 = 376 and
    	// mHeight 356, while 1280x800 gives (1280-48)/3 = 410 and 390, using integer division.
    	mIsPortrait = screenWidth <= screenHeight;
    	if (mIsPortrait) {
    		mWidth = (screenWidth - 48) / 2;
    		mHeight = mWidth - 20;
    	} else {
    		mWidth = (screenWidth - 48) / 3;
    		mHeight = mWidth - 20;
    	}
	}
	
	private void setGridNum() {
		if (mIsPortrait) {
			mGridView.setNumColumns(2);
		} else {
			mGridView.setNumColumns(3);
		}
	}
	
	private void InitUI() {
		final ImageButton leftBtn = (ImageButton) findViewById(R.id.title_left);
		leftBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				exit();
			}
		});

		((TextView) findViewById(R.id.title_center)).setText(R.string.emap_config);
		
		final Button rightBtn = (Button) findViewById(R.id.title_right);
		rightBtn.setText(R.string.add);
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				
				openEmap(null);
			}
		});
		
		mGridView = (GridView)findViewById(R.id.emap_grid);
		mAdapter = new ImageAdapter(mActivity, R.layout.emap_grid_item);
		mGridView.setAdapter(mAdapter);
		setGridNum();
		mGridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// The position indexes mEMapList directly, which matches the adapter because
				// getCount returns that list's size.
				openEmap(mEMapList.get(position));
			}
		});
		
		mGridView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				showDeleteDialog(position);	
				return true;
			}
		});
	}
	
	private class ImageAdapter extends BaseAdapter {
		
		private LayoutInflater mInflater;
		private int mRes;
		public ImageAdapter(final Context context, final int resId) {
			mInflater = LayoutInflater.from(context);
			mRes = resId;
		}
		
		@Override
		public int getCount() {
			return mEMapList.size();
		}

		@Override
		public Object getItem(final int position) {
			// Returns the position itself, not the EMap; callers here read mEMapList instead.
			return position;
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			ViewHolder holder ;
            if (convertView == null) {               
                convertView = mInflater.inflate(mRes, null);
                holder = new ViewHolder();
                
                holder.id = (TextView) convertView.findViewById(R.id.emap_item_id);
                holder.image = (ImageView) convertView.findViewById(R.id.emap_item_image);
                holder.text = (TextView) convertView.findViewById(R.id.emap_item_text);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

			// A null bitmap means decoding has not finished or has failed, so the placeholder is
			// shown.
			if (mEMapList.get(position).bitmap == null) {
				holder.image.setImageBitmap(mTempBitmap);
			}else {
				holder.image.setImageBitmap(mEMapList.get(position).bitmap);
			}
			
			holder.text.setText(mEMapList.get(position).name);
			// The id view shows the description as its text and keeps the row id as its hint.
			holder.id.setText(mEMapList.get(position).desc);
			holder.id.setHint(String.valueOf(mEMapList.get(position).id));
			return convertView;
		}
		
		class ViewHolder{
            TextView id;
            ImageView image;
            TextView text;
        }
		
	}
	
	
	private void showDeleteDialog(final int position) {
		
		new AlertDialog.Builder(mActivity)
		.setTitle(R.string.dahua)
		.setMessage(R.string.local_file_delete)	
		.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {
							
				// The position was captured at long-press time. The file is deleted, the thumbnail
				// recycled and the entry removed, then the row with that id is deleted from emap.
				final int id = mEMapList.get(position).id;
				final File file = new File(mEMapList.get(position).path);
				if (file.exists()) {
					file.delete();
				}
				if (mEMapList.get(position).bitmap != null) {
					mEMapList.get(position).bitmap.recycle();
					mEMapList.get(position).bitmap = null;
				}
				mEMapList.remove(position);
				mDataBase.delete("emap", "id = ?", new String[]{String.valueOf(id)});
				mAdapter.notifyDataSetChanged();
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				dialog.cancel();
			}
		})
		.show();
	}
	
	
	private void exit() {
		switch (mCallRes) {
		case 0:
			goLivePreivew();	
			break;
		case 1:
			goPlayBack();	
			break;
		case 2:
			goEventList();
			break;
		default:
			break;
		}
		
		System.gc();
	}
	
	private void goPlayBack() {
		Intent i = new Intent();
		i.putExtra("preId", nowIds);
		i.putExtra("preName", nowNames);
		i.setClass(mActivity, PlayBackActivity.class);
		startActivity(i);
		mActivity.finish();
		overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
	}
	
	private void goLivePreivew() {
		Intent i = new Intent();
		i.putExtra("preId", nowIds);
		i.putExtra("preName", nowNames);
		i.setClass(mActivity, LivePreviewActivity.class);
		startActivity(i);
		mActivity.finish();
		overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
	}

	
	private void goEventList() {
		Intent i = new Intent();
		i.putExtra("preId", nowIds);
		i.putExtra("preName", nowNames);
		i.setClass(mActivity, EventListActivity.class);
		startActivity(i);
		mActivity.finish();
		overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
	}
	
	private void clear() {
		// Runs from onDestroy: closes the database and recycles every thumbnail and the
		// placeholder.
		if (mDataBase != null && mDataBase.isOpen()) {
			mDataBase.close();
			mDataBase = null;
		}
		
		for (EMap map : mEMapList) {
			if (map.bitmap != null) {
				map.bitmap.recycle();
				map.bitmap= null;
			}
		}
		
		if (mTempBitmap != null) {
			mTempBitmap.recycle();
			mTempBitmap = null;
		}
		
	}
	
	private void openEmap(final EMap emap) {
		Intent i = new Intent();
		i.setClass(mActivity, EMapManagerActivity.class);
		// Null means add, so only add=true is sent. For an existing map, add is overwritten with
		// false and its id, name, path and desc go along.
		i.putExtra("add", true);
		
		if (emap != null) {
			i.putExtra("id", emap.id);
			i.putExtra("name", emap.name);
			i.putExtra("path", emap.path);
			i.putExtra("desc", emap.desc);
			i.putExtra("add", false);
		}
		startActivityForResult(i, OPENEMAP);
		overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
	}
	
	/**
	 * One emap row plus its decoded thumbnail, which the worker thread fills in and which is null
	 * until then.
	 */
	class EMap {
		public int id;
		public String name;
		public String path;
		public String desc;
		public Bitmap bitmap;
	}
}
