/*
 * Lets a user pick a picture as a background image, place channel markers on it, bind each marker
 * to a row of the local channels table and save the result as a row of the emap table. In view
 * mode, tapping a bound marker logs in to that channel's device through AVNetSDK and shows its
 * live video in a popup surface. Marker positions live in mChannelList twice: as screen points,
 * and as fractions of the scaled image size. Only the fractions are written to the
 * "id,x,y::id,x,y" desc string. EmapTouchListener pans and pinches the image matrix and moves
 * every marker with it. When the activity is destroyed without exit(), the image stays in a temp
 * file and the desc, id, name and path go into static UIUtility fields, which InitData reads back
 * so the next instance resumes; live video is set up on a worker thread that reports to the UI
 * through mHandler.
 */
package com.mm.android.direct.hdxpadLite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_IN_QueryUserInfo;
import com.mm.android.avnetsdk.param.AV_IN_RealPlay;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.AV_OUT_QueryUserInfo;
import com.mm.android.avnetsdk.param.AV_PlayPosInfo;
import com.mm.android.avnetsdk.param.AV_Time;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.param.IAV_NetWorkListener;
import com.mm.android.avnetsdk.param.IAV_PlayerEventListener;
import com.mm.android.avnetsdk.param.RecordInfo;
import com.mm.android.avnetsdk.protocolstack.AuthType;
import com.mm.android.avplaysdk.IViewListener;
import com.mm.android.avplaysdk.render.BasicGLSurfaceView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implements the AVNetSDK player, network and connection listeners so stream events arrive in the
 * callbacks near the end, and IViewListener for messages from the GL render surface.
 */
public class EMapManagerActivity extends Activity implements IViewListener,
		IAV_PlayerEventListener, ConnectStatusListener, IAV_NetWorkListener {

	/**
	 * Local SQLite file holding the devices, channels and emap tables that this activity reads and
	 * writes.
	 */
	private static final String DATABASENAME = "devicechannel.db";

	/**
	 * Request code for the gallery pick. It is matched in onActivityResult together with
	 * OPENDEVICE and OPENNAMEDIALOG; the two REALPLAY values are message kinds for mHandler
	 * instead.
	 */
	private static final int PHOTO_PICKED_WITH_DATA = 3021;
	private static final int OPENDEVICE = 101;
	private static final int OPENNAMEDIALOG = 102;
	private static final int REALPLAYSUCESS = 103;
	private static final int REALPLAYFAILED = 104;
	/**
	 * Marker images come in bound and unbound variants, each with a normal and a selected look;
	 * the selected marker is the one at mCurrentId.
	 */
	private static final int BINDRES_NOR = R.drawable.emap_bind_nor;
	private static final int BINDRES_CHOOSE = R.drawable.emap_bind_chose;
	private static final int UNBINDRES_NOR = R.drawable.emap_unbind_nor;
	private static final int UNBINDRES_CHOSE = R.drawable.emap_unbind_chose;
	/**
	 * Stream sub type requested from AV_RealPlay.
	 */
	private static final int SUBTYPE = 1;
	private static final int BASECOUNT = 100;
	/**
	 * Space reserved under the video for the caption: the surface is 2 px narrower than its square
	 * container and TEXTHEIGHT + 2 px shorter.
	 */
	private static final int TEXTHEIGHT=20;

	private ProgressDialog mProgressDialog;
	private Activity mActivity;
	/**
	 * Marker size in pixels, read from the icon drawable's bitmap. Zero means not measured yet,
	 * and clearBitmap resets both values so they are measured again.
	 */
	private int mChannelViewWidth;
	private int mChannelViewHeight;

	private AbsoluteLayout mEmapLayout;
	private LinearLayout mMenuLayout;
	private LinearLayout mMenuLayoutHor;
	private ImageButton mChooseBtn;
	private ImageButton mAddBtn;
	private ImageButton mDeleteBtn;
	private ImageButton mEditBtn;
	private ImageButton mChooseBtnHor;
	private ImageButton mAddBtnHor;
	private ImageButton mDeleBtnHor;
	private ImageView mDeleteView;
	private Button mRightButton;
	private TextView mTitleText;

	/**
	 * Decoded background image. Its width and height times mCurrentScale give the displayed map
	 * size used in all marker position maths.
	 */
	private Bitmap mBitmap;
	private SQLiteDatabase mDataBase;

	private MsgHelper mHelper;

	/**
	 * Worker thread started by openPush to open a stream; onDestroy joins it before closing the
	 * stream.
	 */
	private Thread mThread;

	/**
	 * Screen point of the displayed map's centre. makeImgSuitSize sets it, and pans and zooms move
	 * it. It is null until an image is shown, and EmapTouchListener ignores touches while it is
	 * null.
	 */
	private Point mEmapViewCenter;
	/**
	 * Index in mChannelList of the selected marker, used by delete, device binding and dragging.
	 */
	private int mCurrentId;
	/**
	 * Fit-to-screen matrix built by makeImgSuitSize, restored when a pinch ends below the fit
	 * scale.
	 */
	private Matrix mEmapViewMatrix;
	/**
	 * mScale is the fit scale. mCurrentScale is the scale after later pinches, and it converts
	 * between screen positions and stored fractions.
	 */
	private float mScale;
	private float mCurrentScale;

	private String mCurrentName = null;
	/**
	 * File path of the image, written into emap.path and replaced when a new picture is chosen for
	 * an existing map.
	 */
	private String mCurrentPathName = null;
	private boolean mIsPortrait = true;
	/**
	 * True for a new map (intent extra "add"); false when an existing map or a saved temp session
	 * is loaded through InsertEditEmap.
	 */
	private boolean mIsAdd = true;
	/**
	 * True while the delete target is shown in place of the menu.
	 */
	private boolean mIsLongClick = false;
	/**
	 * Set by exit(); onDestroy then skips saving the session into UIUtility.
	 */
	private boolean mAPPExit = false;
	/**
	 * True while the video popup is shown; most button handlers then only close it.
	 */
	private boolean mIsOpenSurface = false;
	/**
	 * Keeps a second device list or name dialog from opening while one is already up.
	 */
	private boolean mIsOpenDialog;
	/**
	 * True from a marker's touch down to its release. While it is set, the map touch listener
	 * ignores events, so the map does not pan under a dragged marker.
	 */
	private boolean mMoveChannel;
	/**
	 * Set once an image is inserted and cleared when the image is replaced or released; the add
	 * buttons do nothing while it is false.
	 */
	private boolean mCanAddChannel;

	/**
	 * Row id in the emap table, or -1 for a map not yet saved; saveEMap updates the row when it is
	 * set and inserts a new one otherwise.
	 */
	private int mEmapId = -1;
	private ImageView mEmapView;
	/**
	 * Display size, read once in getScreenMode.
	 */
	private int mScreenHeight = 0;
	private int mScreenWidth = 0;
	/**
	 * Side of the square video popup, recomputed by getSurfaceLayout.
	 */
	private int mSurfaceWidth = 300;
	/**
	 * Pixels taken off the layout's vertical span before halving it for the map centre;
	 * getScreenMode sets it to 80 in portrait only.
	 */
	private int mExtHeight = 0;

	private RelativeLayout mTitleLayout;
	private RelativeLayout mSurfaceBack;
	private TextView mSurfaceText;
	private BasicGLSurfaceView mSurfaceView;
	/**
	 * AVNetSDK handles for the live stream and the logged-in device. Non-null means open;
	 * closeSurface releases both and sets them to null.
	 */
	private AV_HANDLE mRealPlay;
	private AV_HANDLE mDevice;

	/**
	 * View plays video when a marker is tapped; Edit allows adding, moving, deleting and binding
	 * markers.
	 */
	private Mode mMode = Mode.Edit;

	private enum Mode {
		View, Edit
	};

	/**
	 * One entry per marker in the order added. An index here is what mCurrentId holds, and this
	 * order is the order of entries in the saved desc string.
	 */
	private ArrayList<EmapChannelElement> mChannelList = new ArrayList<EmapChannelElement>();

	/**
	 * Popup listing channels for the selected marker to bind to.
	 */
	private DevicePopWindow mDeviceWindow;

	/**
	 * For an existing map, the wait dialog is shown and InsertEditEmap runs 500 ms later through
	 * mHandler. The delay lets the view hierarchy lay out first, because makeImgSuitSize reads
	 * mEmapLayout's measured size and screen rectangle.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.emap_manager);
		InitData();
		InitEmapView();
		if (!mIsAdd) {
			if (mProgressDialog == null || !mProgressDialog.isShowing()) {
				mProgressDialog = ProgressDialog.show(mActivity,
						mActivity.getString(R.string.wait), mActivity.getString(R.string.wait));
				mProgressDialog.setCancelable(false);
			}
			mHandler.postDelayed(new Runnable() {
				public void run() {
					InsertEditEmap();
				}
			}, 500);
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		dismissDialog();
		// Waits for any stream-opening thread to finish, so closeSurface below sees the handles
		// that thread stored.
		if (mThread != null) {
			try {
				mThread.join();
				mThread = null;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Log.d("aa", "destory");
		closeSurface();
		Log.d("aa", "destory finish");
		if (mDeviceWindow != null) {
			mDeviceWindow.dismiss();
			mDeviceWindow = null;
		}

		// Unless the user left through exit(), the session is kept: the image is written to the
		// temp file if it is not already there, and the markers and map identity go into static
		// UIUtility fields that InitData reads on the next create. Example: marker 5 at (0.1,
		// -0.2) and marker 7 at (0, 0) give "5,0.1,-0.2::7,0.0,0.0".
		if (!mAPPExit) {
			String fileName = "sdcard/temp/temp.jpg";
			File file = new File(fileName);
			if (file != null && file.exists()
					|| UIUtility.saveBitmapToSDCard(mBitmap, fileName)) {
				String desc = null;
				// desc stays null when there are no markers.
				for (int i = 0; i < mChannelList.size(); i++) {
					EmapChannelElement channel = mChannelList.get(i);
					if (i == 0) {
						desc = channel.channelId + ","
								+ channel.channelParam.xInParent + ","
								+ channel.channelParam.yInParent;
					} else {
						desc += "::" + channel.channelId + ","
								+ channel.channelParam.xInParent + ","
								+ channel.channelParam.yInParent;
					}
				}
				UIUtility.mDesc = desc;
				UIUtility.mId = mEmapId;
				UIUtility.mName = mCurrentName;
				UIUtility.mPathName=mCurrentPathName;
				if (mMode == Mode.Edit) {
					UIUtility.mBEdit = true;
				} else {
					UIUtility.mBEdit = false;
				}
			}
		}
		// Closes the database and releases the image and marker views.
		clear();
		mActivity = null;
		super.onDestroy();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mIsOpenSurface) {
				dismiss();
			} else {
				exit();
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PHOTO_PICKED_WITH_DATA:
			if (data != null) {
				// Drops the current image view and recycles the old bitmap before decoding, so two
				// full images are not held at once; the marker list is kept.
				channgeBitmap();
				final Uri uri = data.getData();
				ContentResolver cr = getContentResolver();
				try {
					mBitmap = BitmapFactory.decodeStream(cr.openInputStream(uri));
					if (mBitmap == null) {
						Toast.makeText(mActivity, R.string.emap_back_null, Toast.LENGTH_SHORT)
								.show();
						break;
					}
					// An image wider or taller than 1920 px is decoded again from a fresh stream
					// with inSampleSize 3, which reduces it. The first stream is already consumed.
					if (mBitmap.getWidth() > 1920 || mBitmap.getHeight() > 1920) {
						mBitmap.recycle();
						BitmapFactory.Options option = new BitmapFactory.Options();
						option.inSampleSize = 3;
						try {
							mBitmap = BitmapFactory.decodeStream(cr.openInputStream(uri), null,
									option);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
					}
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					if (mBitmap != null) {
						mBitmap.recycle();
					}
					BitmapFactory.Options option = new BitmapFactory.Options();
					option.inSampleSize = 5;
					try {
						mBitmap = BitmapFactory.decodeStream(cr.openInputStream(uri), null, option);
					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
					} catch (OutOfMemoryError e1) {
						e1.printStackTrace();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}

				if (mBitmap == null) {
					Toast.makeText(mActivity, R.string.emap_back_null, Toast.LENGTH_SHORT).show();
					break;
				}

				// When editing an existing map, the file at its stored path is replaced by the new
				// image, so the saved row keeps pointing at it. The temp session copy is deleted
				// in either case before the image is shown.
				if (mCurrentPathName != null) {
					UIUtility.DeleteFolder(mCurrentPathName);
					UIUtility.saveBitmapToSDCard(mBitmap, mCurrentPathName);
				}
				UIUtility.DeleteFolder("sdcard/temp/temp.jpg");
				InsertEmap();
			}
			break;
		case OPENDEVICE:
			mIsOpenDialog = false;
			// OK binds the selected marker to the returned channel id and shows it as bound. Any
			// result other than OK or 1 removes the selected marker if it is still unbound, as the
			// popup dismiss path does.
			if (resultCode == RESULT_OK) {
				int channelId = data.getIntExtra("channelId", -1);
				if(!mChannelList.isEmpty()){
					mChannelList.get(mCurrentId).channelId=channelId;
					mChannelList.get(mCurrentId).channelView.setImageResource(BINDRES_CHOOSE);
				}
			} else if(resultCode!=1){
				EmapChannelElement ele=mChannelList.get(mCurrentId);
				if(ele!=null && ele.channelId==-1){
					deleteChannelView(false);
				}
			}
			break;
		case OPENNAMEDIALOG:
			mIsOpenDialog = false;
			// A confirmed name saves the map, hides the landscape edit controls and resets the
			// edit button's tag to "0". channgeMode then toggles out of Edit, the only mode that
			// opens this dialog.
			if (resultCode == RESULT_OK) {
				if (data != null) {
					String name = data.getStringExtra("emapName");
					saveEMap(name);
				}
				mEditBtn.setTag("0");
				mChooseBtnHor.setVisibility(View.INVISIBLE);
				mAddBtnHor.setVisibility(View.INVISIBLE);
				mDeleBtnHor.setVisibility(View.INVISIBLE);
				mEditBtn.setImageResource(R.drawable.emap_edit);
				channgeMode();
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void InitData() {
		mActivity = this;
		mHelper = MsgHelper.instance();
		mDataBase = openOrCreateDatabase(DATABASENAME,
				Context.MODE_PRIVATE, null);
		getScreenMode();
		// A temp session left by an earlier onDestroy (UIUtility.mDesc set, or a temp image
		// present) turns an add into a load, so InsertEditEmap restores it.
		mIsAdd = getIntent().getBooleanExtra("add", true);
		mEmapId = (Integer) mActivity.getIntent().getIntExtra("id", -1);
		mCurrentName = mActivity.getIntent().getStringExtra("name");
		File file = new File("sdcard/temp/temp.jpg");
		if ((UIUtility.mDesc != null || (file != null && file.exists()))
				&& mIsAdd) {
			mIsAdd = false;
		}

		// Saved session values override the intent extras for id, name and path.
		if (UIUtility.mId != -1) {
			mEmapId = UIUtility.mId;
		}

		if (UIUtility.mName != null) {
			mCurrentName = UIUtility.mName;
		}
		
		if(UIUtility.mPathName!=null){
			mCurrentPathName=UIUtility.mPathName;
		}

		// Marker size is measured before any marker is placed, because the add buttons and
		// InsertEditEmap use it to centre markers.
		if (mChannelViewWidth == 0) {
			int[] channelViewSize = getIconSize(R.drawable.icon);
			mChannelViewWidth = channelViewSize[0];
			mChannelViewHeight = channelViewSize[1];
		}
	}

	/**
	 * Counts as portrait when width <= height, so a square screen is portrait. In portrait the 80
	 * px mExtHeight is subtracted from the layout's vertical span before halving it, which lifts
	 * the map centre by 40 px.
	 */
	private void getScreenMode() {
		Display display = getWindowManager().getDefaultDisplay();
		mScreenWidth = display.getWidth();
		mScreenHeight = display.getHeight();
		mIsPortrait = mScreenWidth <= mScreenHeight;
		if (mIsPortrait) {
			mExtHeight = 80;
		}
	}

	private void InitEmapView() {
		mTitleLayout = (RelativeLayout) findViewById(R.id.emap_title);
		// A named map opens in View mode unless the saved session was in Edit; a new map keeps the
		// default Edit mode.
		if (mCurrentName != null) {
			if(UIUtility.mBEdit){
				mMode = Mode.Edit;
			}else{
				mMode = Mode.View;
			}
		}

		ImageButton backButton = (ImageButton) findViewById(R.id.title_left);
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (mIsOpenSurface) {
					dismiss();
				} else {
					exit();
				}
			}
		});

		mTitleText = (TextView) findViewById(R.id.title_center);
		mRightButton = (Button) findViewById(R.id.title_right);
		mRightButton.setVisibility(View.VISIBLE);
		if (mMode == Mode.View) {
			mTitleText.setText(mCurrentName);
			mRightButton.setText(R.string.edit);
		} else {
			mTitleText.setText(R.string.emap_title_null);
			mRightButton.setText(R.string.save);
		}

		// In Edit this asks for a name and saves; in View, openNameDialog only switches to Edit.
		mRightButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (mIsOpenSurface) {
					dismiss();
				} else {
					openNameDialog(mCurrentName);
				}
			}
		});

		mEmapLayout = (AbsoluteLayout) findViewById(R.id.emap_layout);
		EmapTouchListener listener = new EmapTouchListener();
		mEmapLayout.setOnTouchListener(listener);
		mEmapLayout.setLongClickable(true);

		mMenuLayout = (LinearLayout) findViewById(R.id.emap_function);
		mChooseBtn = (ImageButton) findViewById(R.id.emap_chooseBtn);
		mChooseBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsOpenSurface) {
					dismiss();
				} else {
					doPickPhotoFromGallery();
				}
			}
		});

		mAddBtn = (ImageButton) findViewById(R.id.emap_addBtn);
		mAddBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsOpenSurface) {
					dismiss();
				} else {
					// A new marker is placed so its bottom-centre sits on the map centre. Example:
					// centre (400, 300) and a 40x50 marker give top-left (380, 250). It starts
					// unbound, so addChannelView opens the device list.
					if (mCanAddChannel) {
						if(!mIsOpenDialog){
							addChannelView(mEmapViewCenter.x
									- mChannelViewWidth / 2, mEmapViewCenter.y
									- mChannelViewHeight, -1, 0, 0,
									UNBINDRES_CHOSE);
						}
					}
				}
			}
		});

		mDeleteBtn = (ImageButton) findViewById(R.id.emap_deleteBtn);
		mDeleteBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsOpenSurface) {
					dismiss();
				} else {
					deleteChannelView(false);
				}
			}
		});
		mDeleteView = (ImageView) findViewById(R.id.emap_delete);

		mMenuLayoutHor = (LinearLayout) findViewById(R.id.emap_function_hor);
		mEditBtn = (ImageButton) findViewById(R.id.emap_editBtn_hor);
		mEditBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsOpenSurface) {
					dismiss();
				} else {
					// The tag holds the button's state: "0" shows the edit controls and switches
					// mode, and any other value asks for a name to save.
					if (v.getTag().equals("0")) {
						v.setTag("1");
						mChooseBtnHor.setVisibility(View.VISIBLE);
						mAddBtnHor.setVisibility(View.VISIBLE);
						mDeleBtnHor.setVisibility(View.VISIBLE);
						mEditBtn.setImageResource(R.drawable.emap_save);
						channgeMode();
					} else {
						openNameDialog(mCurrentName);
					}
				}
			}
		});

		mChooseBtnHor = (ImageButton) findViewById(R.id.emap_chooseBtn_hor);
		mChooseBtnHor.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsOpenSurface) {
					dismiss();
				} else {
					doPickPhotoFromGallery();
				}
			}
		});

		mAddBtnHor = (ImageButton) findViewById(R.id.emap_addBtn_hor);
		mAddBtnHor.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsOpenSurface) {
					dismiss();
				} else {
					if (mCanAddChannel) {
						if(!mIsOpenDialog){
						addChannelView(mEmapViewCenter.x
								- mChannelViewWidth / 2, mEmapViewCenter.y
								- mChannelViewHeight, -1, 0, 0, UNBINDRES_CHOSE);
						}
					}
				}
			}
		});

		mDeleBtnHor = (ImageButton) findViewById(R.id.emap_deleteBtn_hor);
		mDeleBtnHor.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsOpenSurface) {
					dismiss();
				} else {
					deleteChannelView(false);
				}
			}
		});

		// Portrait uses the bottom menu and title bar. Landscape hides the title and uses the side
		// menu, whose edit buttons are shown only in Edit mode.
		if (mIsPortrait) {
			mMenuLayout.setVisibility(View.VISIBLE);
			mMenuLayoutHor.setVisibility(View.GONE);
		} else {
			mMenuLayout.setVisibility(View.GONE);
			mMenuLayoutHor.setVisibility(View.VISIBLE);
			mTitleLayout.setVisibility(View.GONE);
			if (mMode == Mode.Edit) {
				mChooseBtnHor.setVisibility(View.VISIBLE);
				mAddBtnHor.setVisibility(View.VISIBLE);
				mDeleBtnHor.setVisibility(View.VISIBLE);
				mEditBtn.setImageResource(R.drawable.emap_save);
				mEditBtn.setTag("1");
			}
		}

		if (mMode == Mode.View) {
			mMenuLayout.setVisibility(View.GONE);
		} else {
			// A new map with no saved session opens the gallery picker 500 ms after creation.
			File file = new File("sdcard/temp/temp.jpg");
			if ((UIUtility.mDesc == null || (file != null && !file.exists()))
					&& mIsAdd) {
				mHandler.postDelayed(new Runnable() {
					public void run() {
						doPickPhotoFromGallery();
					}
				}, 500);
			}
		}
		initSurfaceView();
	}

	private void initSurfaceView() {
		mSurfaceBack = (RelativeLayout) findViewById(R.id.emap_SurfaceBack);
		mSurfaceText = (TextView) findViewById(R.id.emap_SurfaceText);
		mSurfaceView = (BasicGLSurfaceView) findViewById(R.id.emap_Surface);
		// The surface consumes every touch, so taps on the video never reach the map underneath.
		mSurfaceView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		// init receives this activity, which implements IViewListener, before getSurfaceLayout
		// sizes the popup.
		mSurfaceView.init(this);
		getSurfaceLayout();
	}

	/**
	 * Closes the stream and hides the popup; tap handlers call it whenever the popup is open.
	 */
	private void dismiss() {
		closeSurface();
		mSurfaceBack.setVisibility(View.INVISIBLE);
		mIsOpenSurface = false;
	}

	private void closeSurface() {
		try {
			// Audio and the stream are stopped before logout. Rendering is turned off only when
			// the popup is already hidden. Both handles are set to null, so a second call does
			// nothing; exceptions are only logged.
			if (mRealPlay != null) {
				Log.d("aa", "close mRealPlay");
				if (mSurfaceBack != null
						&& mSurfaceBack.getVisibility() != View.VISIBLE) {
					if (mSurfaceView != null) {
						mSurfaceView.enableRender(false);
					}
				}
				AVNetSDK.AV_CloseAudio(mRealPlay);
				AVNetSDK.AV_StopRealPlay(mRealPlay);
				mRealPlay = null;
			}
			if (mDevice != null) {
				AVNetSDK.AV_Logout(mDevice);
				mDevice = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The popup is a square half the shorter screen side wide. Example: a 800x1280 portrait screen
	 * gives 400, with the video inside at 398 wide and 400 - 20 - 2 = 378 tall, leaving the
	 * caption strip below.
	 */
	private void getSurfaceLayout() {
		if (mIsPortrait) {
			mSurfaceWidth = mScreenWidth / 2;
		} else {
			mSurfaceWidth = mScreenHeight / 2;
		}
		if (!mActivity.isFinishing()) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mSurfaceWidth, mSurfaceWidth);
			mSurfaceBack.setLayoutParams(params);
			mSurfaceView.setLayoutParams(new RelativeLayout.LayoutParams(mSurfaceWidth - 2,
					(mSurfaceWidth - TEXTHEIGHT - 2)));
			mSurfaceView.setBackgroundResource(0);
		}
	}

	/**
	 * The image view goes in at child index 0 so markers added later draw above it; clearBitmap
	 * relies on this when it removes children from index 1 on. makeImgSuitSize then fits the image
	 * and sets the centre.
	 */
	private void InsertEmap() {
		mEmapView = new ImageView(this);
		mEmapView.setScaleType(ScaleType.MATRIX);
		AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
				AbsoluteLayout.LayoutParams.FILL_PARENT, AbsoluteLayout.LayoutParams.FILL_PARENT, 0, 0);
		mEmapView.setLayoutParams(params);
		mEmapView.setImageBitmap(mBitmap);
		mEmapLayout.addView(mEmapView, 0);
		mCanAddChannel = true;

		makeImgSuitSize(mEmapLayout.getMeasuredWidth(),
				mEmapLayout.getMeasuredHeight());
	}

	private void InsertEditEmap() {

		// A null intent path means a temp session is being restored: the image comes from the temp
		// file and the path from UIUtility.
		String path = mActivity.getIntent().getStringExtra("path");
		mCurrentPathName=path;
		if (path == null) {
			path = "sdcard/temp/temp.jpg";
			
			 if(UIUtility.mPathName!=null){
				 mCurrentPathName=UIUtility.mPathName;
			 }
		}
		
		try {
			// On out of memory, the decode is retried once with inSampleSize 5.
			mBitmap = BitmapFactory.decodeFile(path);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			if (mBitmap != null) {
				mBitmap.recycle();
			}
			BitmapFactory.Options option = new BitmapFactory.Options();
			option.inSampleSize = 5;
			mBitmap = BitmapFactory.decodeFile(path, option);
		}

		// Without an image only the wait dialog is closed, and the map stays empty.
		if (mBitmap == null) {
			dismissDialog();
		} else {
			InsertEmap();
			// Markers come from the saved session desc if present, otherwise from the intent's
			// "desc". Each "id,x,y" entry is used only if that id still exists in the channels
			// table.
			String desc = UIUtility.mDesc;
			try {
				if (desc == null) {
					desc = mActivity.getIntent().getStringExtra("desc");
					if (desc != null) {
						String[] channels = desc.split("::");
						for (int i = 0; i < channels.length; i++) {
							String[] elements = channels[i].split(",");
							int channelId = Integer.parseInt(elements[0]);
							if (checkChannelId(channelId)) {
								double xInParent = Double.parseDouble(elements[1]);
								double yInParent = Double.parseDouble(elements[2]);
								// Reverses the stored fraction. Example: bitmap width 1000, scale
								// 0.5, x 0.06, centre x 400 and a 40 px marker give 30 + 400 - 20
								// = 410. y uses the full marker height, plus 40 in landscape.
								int sX = (int) (mBitmap.getWidth() * xInParent
										* mCurrentScale + mEmapViewCenter.x
										- mChannelViewWidth / 2);
								int extY = 0;
								if (!mIsPortrait) {
									extY = 40;
								}
								int sY = (int) (mBitmap.getHeight() * yInParent
										* mCurrentScale + mEmapViewCenter.y
										- mChannelViewHeight + extY);
								addChannelView(sX, sY, channelId, xInParent,
										yInParent, BINDRES_CHOOSE);
							}
						}
					}
				}else {
					String[] channels = desc.split("::");
					for (int i = 0; i < channels.length; i++) {
						String[] elements = channels[i].split(",");
						int channelId = Integer.parseInt(elements[0]);
						if (checkChannelId(channelId)) {
							double xInParent = Double.parseDouble(elements[1]);
							double yInParent = Double.parseDouble(elements[2]);
							int sX = (int) (mBitmap.getWidth() * xInParent
									* mCurrentScale + mEmapViewCenter.x
									- mChannelViewWidth / 2);
							int extY = 0;
							if (!mIsPortrait) {
								extY = 40;
							}
							int sY = (int) (mBitmap.getHeight() * yInParent
									* mCurrentScale + mEmapViewCenter.y
									- mChannelViewHeight + extY);
							addChannelView(sX, sY, channelId, xInParent,
									yInParent, BINDRES_CHOOSE);
						}
					}
				}
			} catch (Exception e) {
				Log.d("aa", "EMap finish dialog exception");
			} finally {
				dismissDialog();
			}
		}
	}

	/**
	 * True when at least one channels row has this id; false when the database is closed or the
	 * query fails.
	 */
	private boolean checkChannelId(int channelId) {
		boolean valid = false;
		if (mDataBase != null) {
			String sql = "SELECT count(*) FROM channels WHERE id = " + channelId;
			Cursor c = null;
			try {
				c = mDataBase.rawQuery(sql, null);
				while (c.moveToNext()) {
					if (c.getInt(0) > 0) {
						valid = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (c != null && !c.isClosed()) {
					c.close();
				}
			}
		}
		return valid;
	}

	private void openDeviceList(View v, int x, int y) {
		if(!mIsOpenDialog){
		// Collects the channel ids already bound to markers and passes them to the popup along
		// with the database.
		ArrayList<Integer> openChannelList = new ArrayList<Integer>();
		for (int i = 0; i < mChannelList.size(); i++) {
			if (mChannelList.get(i) != null
					&& mChannelList.get(i).channelId != -1) {
				openChannelList.add(mChannelList.get(i).channelId);
			}
		}

		mDeviceWindow = new DevicePopWindow(getApplicationContext(),
				mDataBase, openChannelList);
		// The popup is 350 wide, two thirds of the screen tall in portrait and four fifths in
		// landscape, and raised by a third of its height. Example: height 1280 in portrait gives
		// 853 tall, moved up by 284.
		int height = mScreenHeight * 2 / 3;
		if (mIsPortrait) {
			y -= height / 3;
		} else {
			height = mScreenHeight * 4 / 5;
			y -= height / 3;
		}
		mDeviceWindow.showPopWindow(v, 350, height, x, y);
		mDeviceWindow.setDevicePopListener(new DevicePopWindow.DevicePopListener() {

			@Override
			public void onDismiss() {
				// Closing without a choice removes the selected marker if it is still unbound, so
				// a cancelled pick drops a newly added marker.
				mIsOpenDialog = false;
				EmapChannelElement ele=mChannelList.get(mCurrentId);
				if(ele!=null && ele.channelId==-1){
					deleteChannelView(false);
				}
			}

			@Override
			public void onClick(ListElement element) {
				// Binds the selected marker to the tapped channel and shows it as bound.
				if(!mChannelList.isEmpty()){
					mChannelList.get(mCurrentId).channelId=element.getId();
					mChannelList.get(mCurrentId).channelView.setImageResource(BINDRES_CHOOSE);
				}
			}
		});
		// Set after the popup is shown and cleared in onDismiss above.
		mIsOpenDialog = true;
		}
	}

	/**
	 * The popup square's top-left is (x, y), shifted back inside the screen. Example: screen 800
	 * wide, side 400 and x 600 give r 1000, clamped to 800, so l becomes 400. openPush then starts
	 * the stream.
	 */
	private void openSurfaceWindow(View v, int x, int y, String msg) {
		if (!mIsOpenSurface) {
			int l = x;
			int b = y + mSurfaceWidth;
			int r = x + mSurfaceWidth;
			int t = y;
			if (l < 0) {
				l = 0;
				r = mSurfaceWidth;
			}
			if (t < 0) {
				t = 0;
				b = mSurfaceWidth;
			}
			if (r > mScreenWidth) {
				r = mScreenWidth;
				l = r - mSurfaceWidth;
			}
			if (b > mScreenHeight) {
				b = mScreenHeight;
				t = b - mSurfaceWidth;
			}
			mSurfaceBack.setVisibility(View.VISIBLE);
			mSurfaceBack.bringToFront();
			mSurfaceBack.layout(l, t, r, b);
			mSurfaceBack.postInvalidate();
			openPush(msg);
			mIsOpenSurface = true;
		}
	}

	/**
	 * The picked image comes back in onActivityResult under PHOTO_PICKED_WITH_DATA; a toast
	 * appears if no app handles the request.
	 */
	private void doPickPhotoFromGallery() {
		try {
			Intent intent = getPhotoPickIntent();
			startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getApplicationContext(), "no gallery", Toast.LENGTH_LONG).show();
		}
	}

	private Intent getPhotoPickIntent() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		return intent;
	}

	/**
	 * An existing map gets its name, desc and path updated in its row. A new map first writes the
	 * image under sdcard/, a folder from the package name, and /emap/<name>.jpg, then inserts a
	 * row; if the file save fails, only a toast is shown.
	 */
	private void saveEMap(String name) {
		if (mEmapId != -1) {
			String updateSql = "update emap set name = ?, desc = ? ,path = ? where id = ?";
			SQLiteStatement insert = mDataBase.compileStatement(updateSql);
			String desc = null;
			// Same desc format as onDestroy: "id,x,y" entries joined by "::", null when there are
			// no markers.
			for (int i = 0; i < mChannelList.size(); i++) {
				EmapChannelElement channel = mChannelList.get(i);
				if (i == 0) {
					desc = channel.channelId + ","
							+ channel.channelParam.xInParent + ","
							+ channel.channelParam.yInParent;
				} else {
					desc += "::" + channel.channelId + ","
							+ channel.channelParam.xInParent + ","
							+ channel.channelParam.yInParent;
				}
			}
			insert.bindString(1, name);
			insert.bindString(2, desc);
			insert.bindString(3, mCurrentPathName);
			insert.bindLong(4, mEmapId);
			insert.executeInsert();
		} else {
			String path=mActivity.getPackageName();
			// The substring keeps the leading dot, so for a package x.y.z the image goes to
			// "sdcard/.z/emap/".
			path=path.substring(path.lastIndexOf("."));
			mCurrentPathName="sdcard/"+path+"/emap/"+name+".jpg";
			if(UIUtility.saveBitmapToSDCard(mBitmap, mCurrentPathName)){
				String insertSql = "insert into emap(name,path,desc) values(?,?,?)";
				SQLiteStatement insert = mDataBase.compileStatement(insertSql);
				String desc = null;
				for (int i = 0; i < mChannelList.size(); i++) {
					EmapChannelElement channel = mChannelList.get(i);
					if (i == 0) {
						desc = channel.channelId + ","
								+ channel.channelParam.xInParent + ","
								+ channel.channelParam.yInParent;
					} else {
						desc += "::" + channel.channelId + ","
								+ channel.channelParam.xInParent + ","
								+ channel.channelParam.yInParent;
					}
				}
				insert.bindString(1, name);
				insert.bindString(2, mCurrentPathName);
				insert.bindString(3, desc);
				insert.executeInsert();
				// 获取新插入数据的id
				String getAutoIncrementSql = "SELECT seq FROM  "
						+ "sqlite_sequence" + " WHERE name = ?";
				// Reads the emap entry of sqlite_sequence, which SQLite keeps for AUTOINCREMENT
				// tables as the largest id handed out. That is the new row's id, and it is kept so
				// later saves update this row.
				Cursor cursor = mDataBase.rawQuery(getAutoIncrementSql,
						new String[] { "emap" });
				while (cursor.moveToNext()) {
					mEmapId = cursor.getInt(0);
				}
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}else{
				Toast.makeText(mActivity, R.string.emap_save_failed, Toast.LENGTH_SHORT).show();
			}
		}
		// With a null name the title keeps the previous name on screen, yet mCurrentName still
		// becomes null below.
		if(name==null){
			mTitleText.setText(mCurrentName);
		}else{
			mTitleText.setText(name);
		}
		mCurrentName = name;
	}

	private void openNameDialog(String name) {
		// In Edit, saving needs an image, at least one marker and every marker bound. Only then
		// does DialogActivity, with type 4, ask for the name returned under OPENNAMEDIALOG. In
		// View this only switches to Edit.
		if (mMode == Mode.Edit) {
			for (EmapChannelElement channel : mChannelList) {
				if (channel.channelId == -1) {
					Toast.makeText(mActivity, R.string.emap_channel_notbind,
							Toast.LENGTH_SHORT).show();
					return;
				}
			}

			if (mBitmap == null || mChannelList.isEmpty()) {
				Toast.makeText(mActivity, R.string.emap_channel_notbind,
						Toast.LENGTH_SHORT).show();
				return;
			}
			
			if(!mIsOpenDialog){
			Intent i = new Intent();
			i.putExtra("type", 4);
			i.putExtra("name", name);
			i.setClass(getApplicationContext(), DialogActivity.class);
			startActivityForResult(i, OPENNAMEDIALOG);
			mIsOpenDialog = true;
			}
		} else if (mMode == Mode.View) {
			channgeMode();
		}
	}

	/**
	 * Toggles between View and Edit and sets the right button's label; the bottom menu is shown or
	 * hidden only in portrait.
	 */
	private void channgeMode() {
		if (mMode == Mode.View) {
			mRightButton.setText(R.string.save);
			mMode = Mode.Edit;
			if (mIsPortrait) {
				mMenuLayout.setVisibility(View.VISIBLE);
			}
		} else {
			mRightButton.setText(R.string.edit);
			mMode = Mode.View;
			if (mIsPortrait) {
				mMenuLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Removes the selected marker from the layout and the list. Selection moves to the first
	 * remaining marker, drawn in its selected look. hide is true on the drag-to-delete path, where
	 * the menu must also come back.
	 */
	private void deleteChannelView(boolean hide) {
		if(!mChannelList.isEmpty()){
		try {
			mEmapLayout.removeView(mChannelList.get(mCurrentId).channelView);
			mChannelList.remove(mCurrentId);
			if(!mChannelList.isEmpty()){
				mCurrentId=0;
				int i = mChannelList.get(mCurrentId).channelId == -1 ? UNBINDRES_CHOSE
						: BINDRES_CHOOSE;
				mChannelList.get(mCurrentId).channelView.setImageResource(i);
			}
			if(hide){
				showHideDelete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		}
	}

	private void showRealPlay(EmapChannelElement element) {
		int channelId = element.channelId;
		// Builds "deviceId::channelNumber" from the channel row, in the form openPush splits; if
		// several rows match, the last one wins.
		String sql = "select did,num from channels where id = " + channelId;
		String msg = null;
		Cursor c = mDataBase.rawQuery(sql, null);
		while (c.moveToNext()) {
			msg = c.getInt(0) + "::" + c.getInt(1);
		}
		c.close();
		if (msg != null) {
			// The popup opens at the marker's right edge and vertical centre.
			int x = element.channelParam.end.x;
			int y = element.channelParam.center.y;
			openSurfaceWindow(element.channelView, x, y, msg);
		}
	}

	private void showHideDelete() {
		// Toggles the delete target. Hiding it brings the menu back and resets the target's red
		// "1" state. Showing it places a strip: in portrait across the bottom, title height + 10
		// tall at y = screen height - 10 - 2 × title height (e.g. 1280 and 60 give 70 tall at y
		// 1150); in landscape an 80 px column at the right edge.
		if (mIsLongClick) {
			mDeleteView.setVisibility(View.GONE);
			if (mIsPortrait) {
				mMenuLayout.setVisibility(View.VISIBLE);
			} else {
				mMenuLayoutHor.setVisibility(View.VISIBLE);
			}
			mIsLongClick = false;
			if (mDeleteView.getTag().equals("1")) {
				mDeleteView.setTag("0");
				mDeleteView.setBackgroundResource(R.drawable.popwindow_bg);
			}
		} else {
			AbsoluteLayout.LayoutParams params;
			if (mIsPortrait) {
				params = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.FILL_PARENT,
						mTitleLayout.getHeight() + 10, 0, mScreenHeight - 10
								- mTitleLayout.getHeight() * 2);
				mMenuLayout.setVisibility(View.GONE);
			} else {
				params = new AbsoluteLayout.LayoutParams(80,
						AbsoluteLayout.LayoutParams.FILL_PARENT, mScreenWidth
								- 80, 0);
				mMenuLayoutHor.setVisibility(View.GONE);
			}
			mDeleteView.setLayoutParams(params);
			mDeleteView.setVisibility(View.VISIBLE);
			mDeleteView.bringToFront();
			mIsLongClick = true;

		}
	}

	/**
	 * Creates a marker view, pushes its top-left inside the displayed image with a 5 px margin,
	 * wires its listeners, adds it to the layout and list, and opens the device list when
	 * channelId is -1.
	 */
	private void addChannelView(int startX, int startY, int channelId,
			double xInParent, double yInParent, int res) {

		ImageView channelView = new ImageView(this);
		channelView.setPadding(1, 1, 1, 1);
		channelView.setImageResource(res);
		if (mChannelViewWidth == 0) {
			int[] channelViewSize = getIconSize(R.drawable.icon);
			mChannelViewWidth = channelViewSize[0];
			mChannelViewHeight = channelViewSize[1];
		}
		float width = mBitmap.getWidth() * mCurrentScale;
		float height = mBitmap.getHeight() * mCurrentScale;
		int left = (int) (mEmapViewCenter.x - width / 2);
		int right = (int) (mEmapViewCenter.x + width / 2);
		int top = (int) (mEmapViewCenter.y - height / 2);
		int bottom = (int) (mEmapViewCenter.y + height / 2);

		// Example: a 500x375 image centred at (400, 300) spans x 150..650; a 40 px marker asked at
		// x 660 exceeds 610 and is moved to 605.
		if (startX < left) {
			startX = left + 5;
		}
		if (startX > right - mChannelViewWidth) {
			startX = right - mChannelViewWidth - 5;
		}

		if (startY > bottom - mChannelViewHeight) {
			startY = bottom - mChannelViewHeight - 5;
		}

		if (startY < top) {
			startY = top + 5;
		}

		channelView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taps play video only in View mode; the tapped marker's entry is found by its
				// view.
				if (mMode == Mode.View) {
					for (int i = 0; i < mChannelList.size(); i++) {
						if (mChannelList.get(i).channelView == v) {
							showRealPlay(mChannelList.get(i));
							break;
						}
					}

				}
			}
		});

		channelView.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// In Edit a long press toggles the delete target; returning false leaves later
				// handling unchanged.
				if (mMode != Mode.View) {
					showHideDelete();
				}
				return false;
			}
		});

		channelView.setOnTouchListener(new OnTouchListener() {

			// Raw screen point of the touch down, and the last top-left the marker was dragged to.
			int clickX = 0;
			int clickY = 0;
			int destX;
			int destY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mMode != Mode.View) {
					switch ((event.getAction() & MotionEvent.ACTION_MASK)) {
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_POINTER_UP:
						// On release, a marker over the red delete target is removed. Otherwise
						// the delete target is hidden, and the drop is kept only if it lies
						// strictly inside the image bounds read from the matrix's translate and
						// scale values, with the bottom bound raised by one marker height; failing
						// that, the marker returns to its stored start.
						if (mMoveChannel) {
							mMoveChannel = false;
							if (mDeleteView.getTag().equals("1")) {
								deleteChannelView(true);
							} else {
								if (mIsLongClick) {
									showHideDelete();
								}
								float[] values = new float[9];
								mEmapView.getImageMatrix().getValues(values);
								int startX =(int) (values[2]);
								int endX = (int) (values[2] + mBitmap.getWidth() * values[0]);
								int startY =(int) (values[5]);
								Drawable d = getResources().getDrawable(UNBINDRES_CHOSE);
								int endY = (int) (values[5] + mBitmap.getHeight() * values[4]) - d.getIntrinsicHeight();
								if(!(destX <=startX || destX>=endX || destY<=startY || destY>=endY)){
								mChannelList.get(mCurrentId).channelParam.start.x=destX;
								mChannelList.get(mCurrentId).channelParam.start.y=destY;
								// All three stored points move with the drop, so later pans and
								// zooms start from the new place.
								mChannelList.get(mCurrentId).channelParam.center.x=destX+mChannelViewWidth/2;
								mChannelList.get(mCurrentId).channelParam.center.y=destY+mChannelViewHeight/2;
								mChannelList.get(mCurrentId).channelParam.end.x=destX+mChannelViewWidth;
								mChannelList.get(mCurrentId).channelParam.end.y=destY+mChannelViewHeight;
								mChannelList.get(mCurrentId).channelView.setLayoutParams(new AbsoluteLayout.LayoutParams(
										mChannelViewWidth, mChannelViewHeight, destX, destY));
								destX=0;
								destY=0;
								double extX=(mChannelList.get(mCurrentId).channelParam.start.x+mChannelList.get(mCurrentId).channelParam.end.x)/2-mEmapViewCenter.x;
								int ext = 0;
								if (!mIsPortrait) {
									ext = 40;
								}
								// The stored position is the marker's bottom-centre relative to
								// the map centre, in units of the scaled map size. Example: start
								// 410..end 450 gives centre x 430; with map centre 400, bitmap
								// width 1000 and scale 0.5, xInParent = 30/500 = 0.06. Landscape
								// subtracts 40 here, which the restores add back.
								double extY=mChannelList.get(mCurrentId).channelParam.end.y-mEmapViewCenter.y-ext;
								mChannelList.get(mCurrentId).channelParam.xInParent = extX/(mBitmap.getWidth()*mCurrentScale);
								mChannelList.get(mCurrentId).channelParam.yInParent = extY/(mBitmap.getHeight()*mCurrentScale);
								}else{
								int x = mChannelList.get(mCurrentId).channelParam.start.x;
								int y = mChannelList.get(mCurrentId).channelParam.start.y;
								mChannelList.get(mCurrentId).channelView.setLayoutParams(new AbsoluteLayout.LayoutParams(mChannelViewWidth, mChannelViewHeight,x,y));
								}
							}
						}
						break;
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_POINTER_DOWN:
						
						// A second finger does not start a marker drag.
						if(event.getPointerCount()>1){
							break;
						}
						clickX = (int) event.getRawX();
						clickY = (int) event.getRawY();
						mMoveChannel = true;
						if (mIsOpenSurface) {
							dismiss();
						} else {
							// Touching another marker swaps the selection: the old one gets its
							// normal look, the touched one its selected look, and it becomes
							// mCurrentId.
							if (v != mChannelList.get(mCurrentId).channelView) {
								int res = mChannelList.get(mCurrentId).channelId == -1 ? UNBINDRES_NOR
										: BINDRES_NOR;
								mChannelList.get(mCurrentId).channelView.setImageResource(res);
								for (int i = 0; i < mChannelList.size(); i++) {
									if (mChannelList.get(i).channelView == v) {
										res = mChannelList.get(i).channelId == -1 ? UNBINDRES_CHOSE
												: BINDRES_CHOOSE;
										mChannelList.get(i).channelView.setImageResource(res);
										mCurrentId = i;
										break;
									}
								}
							}
						}
						
						break;
					case MotionEvent.ACTION_MOVE:
						// The marker follows the finger from its stored start and is drawn 1.5
						// times larger while dragged, e.g. 40x50 becomes 60x75. Stored points
						// change only on release.
						if (mMoveChannel) {
							int dx = (int) (event.getRawX() - clickX);
							int dy = (int) (event.getRawY() - clickY);
							destX = mChannelList.get(mCurrentId).channelParam.start.x + dx;
							destY = mChannelList.get(mCurrentId).channelParam.start.y + dy;
							mChannelList.get(mCurrentId).channelView.setLayoutParams(new AbsoluteLayout.LayoutParams(
									(int)(mChannelViewWidth*1.5), (int)(mChannelViewHeight*1.5), destX, destY));
							// While the delete target is shown, crossing a threshold turns it red
							// with tag "1". In portrait the threshold is the target's top minus
							// the icon height; in landscape it is screen width - 70 - icon width.
							if (mIsLongClick) {
								Drawable d = getResources().getDrawable(UNBINDRES_CHOSE);
							
								if (mIsPortrait) {
									int deleteY = mScreenHeight-10-mTitleLayout.getHeight()*2-d.getIntrinsicHeight();
									if (destY >= deleteY) {
										if (mDeleteView.getTag().equals("0")) {
											mChannelList.get(mCurrentId).channelView.bringToFront();
											mDeleteView.setTag("1");
											mDeleteView.setBackgroundResource(R.drawable.popwindow_bg_red);
										}
									} else {
										if (mDeleteView.getTag().equals("1")) {
											mDeleteView.setTag("0");
											mDeleteView.setBackgroundResource(R.drawable.popwindow_bg);
										}
									}
								} else {
									int deleteX = mScreenWidth-70-d.getIntrinsicWidth();
									if (destX >= deleteX) {
										if (mDeleteView.getTag().equals("0")) {
											mChannelList.get(mCurrentId).channelView.bringToFront();
											mDeleteView.setTag("1");
											mDeleteView.setBackgroundResource(R.drawable.popwindow_bg_red);
										}
									} else {
										if (mDeleteView.getTag().equals("1")) {
											mDeleteView.setTag("0");
											mDeleteView.setBackgroundResource(R.drawable.popwindow_bg);
										}
									}
								}
							}
						}
						break;
					}
				}
				// Returning false lets the view's own handling run, so the click and long-click
				// listeners above still fire.
				return false;
			}
		});

		// 设置当前Id
		int lastIndex = mEmapLayout.getChildCount();
		// Taken as the new marker's index in mChannelList. The child count before adding, minus 2,
		// matches mChannelList.size() when the layout holds two children besides the markers.
		mCurrentId = lastIndex - 2;
		// Every existing marker is drawn unselected, since the new one becomes the selection.
		for (int i = 0; i < mChannelList.size(); i++) {
			int res1 = mChannelList.get(i).channelId == -1 ? UNBINDRES_NOR
					: BINDRES_NOR;
			mChannelList.get(i).channelView.setImageResource(res1);
		}

		AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(mChannelViewWidth,
				mChannelViewHeight, startX, startY);
		mEmapLayout.addView(channelView, lastIndex, params);
		if (channelId == -1) {
			channelView.setImageResource(UNBINDRES_CHOSE);
			// The device list opens beside the new marker's right edge.
			openDeviceList(channelView, mChannelViewWidth + startX, startY);
		} else {
			channelView.setImageResource(BINDRES_CHOOSE);
		}

		EmapChannelElement element = new EmapChannelElement();
		element.channelView = channelView;
		Point start = new Point(startX, startY);
		Point end = new Point(mChannelViewWidth + startX, mChannelViewHeight
				+ startY);
		Point center = new Point(mChannelViewWidth / 2 + startX,
				mChannelViewHeight / 2 + startY);
		// New markers pass fractions 0, 0; the real fractions are computed when the marker is
		// first dropped after a drag.
		WindowParam channelParam = new WindowParam(xInParent, yInParent, start, center,
				end);
		element.channelParam = channelParam;
		element.channelId = channelId;
		mChannelList.add(element);
	}

	/**
	 * Decodes the drawable only to read its pixel size; the result is {0, 0} if decoding fails.
	 */
	private int[] getIconSize(int id) {
		int[] size = new int[2];
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), id);
		if (bitmap != null) {
			size[0] = bitmap.getWidth();
			size[1] = bitmap.getHeight();
		}
		return size;
	}

	/**
	 * The fit scale is the smaller of the width and height ratios, and the image is centred.
	 * Example: a 800x600 layout and a 1600x900 image give ratios 0.5 and 0.667, scale 0.5, a
	 * displayed 800x450 image and a translation of (0, 75).
	 */
	private void makeImgSuitSize(int parentWidth, int parentHeight) {
		float imgh = mEmapView.getDrawable().getIntrinsicHeight();
		float imgw = mEmapView.getDrawable().getIntrinsicWidth();
		float wscalera = parentWidth / imgw;
		float hscalera = parentHeight / imgh;
		mScale = wscalera < hscalera ? wscalera : hscalera;
		mCurrentScale = mScale;
		float suitw = mScale * imgw;
		float suith = mScale * imgh;
		mEmapViewMatrix = null;
		mEmapViewMatrix = new Matrix();
		mEmapViewMatrix.postScale(mScale, mScale, 0.5f, 0.5f);
		mEmapViewMatrix.postTranslate((parentWidth - suitw) / 2,
				(parentHeight - suith) / 2);
		mEmapView.setImageMatrix(mEmapViewMatrix);
		Rect rect = new Rect();
		// The map centre is taken from the layout's on-screen rectangle, with mExtHeight removed
		// before halving the vertical span.
		mEmapLayout.getGlobalVisibleRect(rect);
		int x = (rect.left + rect.right) / 2;
		int y = (rect.top + rect.bottom - mExtHeight) / 2;
		mEmapViewCenter = new Point(x, y);
	}

	/**
	 * Pans and pinches the image. savedMatrix is the image matrix at gesture start and matrix is
	 * the working copy; desx and desy are the pan delta, midX and midY the pinch centre, and
	 * Zoomscale the finger distance ratio.
	 */
	class EmapTouchListener implements OnTouchListener {
		private Matrix savedMatrix = new Matrix();
		private Matrix matrix = new Matrix();
		int mode = NONE;
		float startX;
		float startY;
		float midX;
		float midY;
		float desx;
		float desy;
		float ZoomStartdis;
		float ZoomEnddis;
		float Zoomscale;

		static final int NONE = 0;
		static final int DRAG = 1;
		static final int ZOOM = 2;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Any touch on the map closes an open video popup.
			if (mIsOpenSurface) {
				dismiss();
			}

			// Touches are ignored during a marker drag and before an image has been placed.
			if (mMoveChannel || mEmapViewCenter == null) {
				return true;
			}
			ImageView view = mEmapView;
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				// One pointer starts a pan; a second pointer going down turns the gesture into a
				// pinch.
				if(event.getPointerCount()<=1){
					mode = DRAG;
				}else{
					mode=ZOOM;
				}
				// A gesture starts with no delta and no zoom, so a tap that never moves commits
				// nothing on release.
				if (mode == DRAG) {
					savedMatrix.set(view.getImageMatrix());
					startX = event.getX();
					startY = event.getY();
					desx = 0;
					desy = 0;
				} else if (mode == ZOOM) {
					ZoomStartdis = spacing(event);
					midPoint(event);
					savedMatrix.set(view.getImageMatrix());
					Zoomscale = 1;
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (mBitmap != null) {
					desx = event.getX() - startX;
					desy = event.getY() - startY;
					// The pan delta is capped so the image edges do not pull past the layout.
					// Example: translate x -100 and desx 150 cap desx at 100, putting the left
					// edge at 0. In landscape, an image narrower than the layout does not move
					// sideways.
					if (mode == DRAG) {
						matrix.set(savedMatrix);
						float[] values = new float[9];
						savedMatrix.getValues(values);
						if (!mIsPortrait && mBitmap.getWidth()
								* values[Matrix.MSCALE_X] < mEmapLayout
								.getWidth()) {
							desx = 0;
						}
						if (values[Matrix.MTRANS_X] <= 1 && desx >= 0) {
							desx = desx > -values[Matrix.MTRANS_X] ? -values[Matrix.MTRANS_X]
									: desx;
							if (values[Matrix.MTRANS_X] >= mEmapLayout
									.getLeft()) {
								desx = 0;
							}
						} else if (desx <= 0) {
							desx = -desx > (values[Matrix.MTRANS_X] + mBitmap
									.getWidth()
									* values[Matrix.MSCALE_X] - mEmapLayout
									.getWidth()) ? mEmapLayout.getWidth()
									- mBitmap.getWidth()
									* values[Matrix.MSCALE_X]
											- values[Matrix.MTRANS_X] : desx;
							if (values[Matrix.MTRANS_X]
									+ mBitmap.getWidth()
									* values[Matrix.MSCALE_X] <= mEmapLayout
									.getRight()) {
								desx = 0;
							}
						}

						// Vertical delta is zero when the top already sits at or below the layout
						// top and the move is downward, or the bottom sits at or above the layout
						// bottom and the move is upward; otherwise it is capped.
						if ((values[Matrix.MTRANS_Y] >= mEmapLayout.getTop() && desy >= 0)
								|| (values[Matrix.MTRANS_Y]
										+ mBitmap.getHeight()
										* values[Matrix.MSCALE_Y] <= mEmapLayout
											.getBottom() && desy <= 0)) {
							desy = 0;
						} else if (values[Matrix.MTRANS_Y] <= 0 && desy >= 0) {
							desy = desy > -values[Matrix.MTRANS_Y] ? -values[Matrix.MTRANS_Y]
									: desy;
						} else if (desy <= 0) {
							desy = -desy > (values[Matrix.MTRANS_Y]
									+ mBitmap.getHeight()
									* values[Matrix.MSCALE_Y] - mEmapLayout
									.getHeight()) ? mEmapLayout.getHeight()
									- mBitmap.getHeight()
									* values[Matrix.MSCALE_Y]
											- values[Matrix.MTRANS_Y] : desy;
						}

						// Markers are shifted by the same delta from their stored starts; stored
						// points are updated on release.
						matrix.postTranslate(desx, desy);
						int len = mChannelList.size();
						for (int i = 0; i < len; i++) {
							int destX = (int) (mChannelList.get(i).channelParam.start.x + desx);
							int destY = (int) (mChannelList.get(i).channelParam.start.y + desy);
							mChannelList.get(i).channelView
									.setLayoutParams(new AbsoluteLayout.LayoutParams(
											mChannelViewWidth, mChannelViewHeight, destX,
											destY));
						}
					} else if (mode == ZOOM) {
						// Scale is current finger distance over start distance, e.g. 200 growing
						// to 300 gives 1.5. The extra terms keep each marker's bottom-centre
						// tracking the image while the marker keeps its size.
						ZoomEnddis = spacing(event);
						Zoomscale = ZoomEnddis / ZoomStartdis;
						matrix.set(savedMatrix);
						matrix.postScale(Zoomscale, Zoomscale, midX, midY);
						int len = mChannelList.size();
						for (int i = 0; i < len; i++) {
							int zoomDesX = (int) (((mChannelList.get(i).channelParam.start.x - midX)
									* Zoomscale + midX + (mChannelViewWidth
									* (Zoomscale - 1) / 2)));
							int zoomDesY = (int) (((mChannelList.get(i).channelParam.start.y - midY)
									* Zoomscale + midY + (mChannelViewHeight * (Zoomscale - 1))));
							mChannelList.get(i).channelView
									.setLayoutParams(new AbsoluteLayout.LayoutParams(
											mChannelViewWidth, mChannelViewHeight, zoomDesX,
											zoomDesY));
						}
					}
					view.setImageMatrix(matrix);
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				// A pinch that ends below the fit scale resets to the fit matrix, recomputes the
				// centre, and rebuilds every marker from its stored fractions with the same 5 px
				// clamping.
				if (mode == ZOOM) {
					float[] values = new float[9];
					matrix.getValues(values);
					if (mScale > values[Matrix.MSCALE_X]) {
						matrix.set(mEmapViewMatrix);

						Rect rect = new Rect();
						mEmapLayout.getGlobalVisibleRect(rect);
						int x = (rect.left + rect.right) / 2;
						int y = (rect.top + rect.bottom - mExtHeight) / 2;
						mEmapViewCenter.x = x;
						mEmapViewCenter.y = y;

						int len = mChannelList.size();
						float width = mBitmap.getWidth() * mScale;
						float height = mBitmap.getHeight() * mScale;
						int left = (int) (x - width / 2);
						int right = (int) (x + width / 2);
						int top = (int) (y - height / 2);
						int bottom = (int) (y + height / 2);

						for (int i = 0; i < len; i++) {
							int sX = (int) (mChannelList.get(i).channelParam.xInParent
									* width + mEmapViewCenter.x - mChannelViewWidth / 2);
							int extY = 0;
							if (!mIsPortrait) {
								extY = 40;
							}
							int sY = (int) (mChannelList.get(i).channelParam.yInParent
									* height + mEmapViewCenter.y
									- mChannelViewHeight + extY);

							if (sX < left) {
								sX = left + 5;
							}
							if (sX > right - mChannelViewWidth) {
								sX = right - mChannelViewWidth - 5;
							}

							if (sY > bottom - mChannelViewHeight) {
								sY = bottom - mChannelViewHeight - 5;
							}

							if (sY < top) {
								sY = top + 5;
							}

							mChannelList.get(i).channelParam.start.x = sX;
							mChannelList.get(i).channelParam.start.y = sY;
							mChannelList.get(i).channelParam.center.x = mChannelViewWidth
									/ 2 + sX;
							mChannelList.get(i).channelParam.center.y = mChannelViewHeight
									/ 2 + sY;
							mChannelList.get(i).channelParam.end.x = mChannelViewWidth + sX;
							mChannelList.get(i).channelParam.end.y = mChannelViewHeight
									+ sY;
							mChannelList.get(i).channelView
									.setLayoutParams(new AbsoluteLayout.LayoutParams(
											mChannelViewWidth, mChannelViewHeight, sX,
											sY));
						}
						mCurrentScale = mScale;
					} else {
						// Otherwise the scale accumulates and the centre moves about the pinch
						// point. Example: scale 0.5 × 1.5 = 0.75; centre x 400 with mid 300
						// becomes 100 × 1.5 + 300 = 450. Marker points are then committed with the
						// same anchoring as during the move.
						mCurrentScale = mCurrentScale * Zoomscale;
						mEmapViewCenter.x = (int) ((mEmapViewCenter.x - midX)
								* Zoomscale + midX);
						mEmapViewCenter.y = (int) ((mEmapViewCenter.y - midY)
								* Zoomscale + midY);

						int len = mChannelList.size();
						for (int i = 0; i < len; i++) {
							int zoomDesX = (int) (((mChannelList.get(i).channelParam.start.x - midX)
									* Zoomscale + midX + (mChannelViewWidth
									* (Zoomscale - 1) / 2)));
							int zoomDesY = (int) (((mChannelList.get(i).channelParam.start.y - midY)
									* Zoomscale + midY + (mChannelViewHeight * (Zoomscale - 1))));
							mChannelList.get(i).channelParam.start.x = zoomDesX;
							mChannelList.get(i).channelParam.start.y = zoomDesY;
							mChannelList.get(i).channelParam.center.x = mChannelViewWidth
									/ 2 + zoomDesX;
							mChannelList.get(i).channelParam.center.y = mChannelViewHeight
									/ 2 + zoomDesY;
							mChannelList.get(i).channelParam.end.x = mChannelViewWidth
									+ zoomDesX;
							mChannelList.get(i).channelParam.end.y = mChannelViewHeight
									+ zoomDesY;
						}
					}
				}
				// A pan commits its delta to the map centre and to all stored marker points.
				if (mode == DRAG) {
					matrix.set(view.getImageMatrix());
					mEmapViewCenter.x += desx;
					mEmapViewCenter.y += desy;
					int len = mChannelList.size();
					for (int i = 0; i < len; i++) {
						mChannelList.get(i).channelParam.start.x += desx;
						mChannelList.get(i).channelParam.center.x += desx;
						mChannelList.get(i).channelParam.end.x += desx;
						mChannelList.get(i).channelParam.start.y += desy;
						mChannelList.get(i).channelParam.center.y += desy;
						mChannelList.get(i).channelParam.end.y += desy;
					}
				}
				mode = NONE;
				view.setImageMatrix(matrix);
				break;
			}
			return true;
		}

		/**
		 * Distance between the first two pointers.
		 */
		private float spacing(MotionEvent event) {
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			return FloatMath.sqrt(x * x + y * y);
		}

		/**
		 * Midpoint of the first two pointers, stored as the pinch centre.
		 */
		private void midPoint(MotionEvent event) {
			midX = (event.getX(0) + event.getX(1));
			midY = (event.getY(0) + event.getY(1));
			midX /= 2;
			midY /= 2;
		}
	}

	/**
	 * Clears the shared session fields and the temp image, and sets mAPPExit so onDestroy saves
	 * nothing before finishing with RESULT_OK.
	 */
	private void exit() {
		mAPPExit = true;
		UIUtility.mDesc = null;
		UIUtility.mId = -1;
		UIUtility.mName = null;
		UIUtility.mPathName=null;
		UIUtility.mBEdit = false;
		UIUtility.DeleteFolder("sdcard/temp/temp.jpg");
		setResult(RESULT_OK);
		mActivity.finish();
	}

	/**
	 * Closes the database, then releases the image and markers.
	 */
	private void clear() {
		if (mDataBase != null && mDataBase.isOpen()) {
			mDataBase.close();
			mDataBase = null;
		}

		clearBitmap();
	}

	/**
	 * Removes every layout child from index 1 on, releases the image, and resets geometry and
	 * marker size so they are measured again.
	 */
	private void clearBitmap() {
		if (mEmapLayout != null) {
			int len = mEmapLayout.getChildCount();
			mEmapLayout.removeViews(1, len - 1);
		}

		if (mEmapView != null) {
			mEmapView.setImageResource(0);
			mEmapView.setImageBitmap(null);
			mEmapView = null;
		}

		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}

		mEmapViewMatrix = null;

		mMoveChannel = false;
		mCanAddChannel = false;
		mScale = 0;
		mCurrentScale = 0;
		mEmapViewCenter = null;
		mChannelViewWidth = 0;
		mChannelViewHeight = 0;
		mCurrentId = 0;
		
		if(mChannelList!=null){
			mChannelList.clear();
		}
		System.gc();
	}

	/**
	 * Releases the current image before a new pick but keeps the marker list and marker size.
	 */
	private void channgeBitmap() {
		if (mEmapView != null) {
			mEmapLayout.removeView(mEmapView);
			mEmapView.setImageResource(0);
			mEmapView.setImageBitmap(null);
			mEmapView = null;
		}

		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}

		mEmapViewMatrix = null;

		mMoveChannel = false;
		mCanAddChannel = false;
		mScale = 0;
		mCurrentScale = 0;
		mEmapViewCenter = null;
	}

	@Override
	public void onViewMessage(int message, SurfaceView surfaceView, int position) {
		if (message == 1) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (!isFinishing()) {
						closeSurface();
						String text = mSurfaceText.getText().toString()
								+ " "
								+ mActivity.getString(R.string.outofmemory);
						sendMessage(REALPLAYFAILED, text);
					}
				}
			});
		}
	}

	@Override
	public int onConnectStatus(AV_HANDLE hHandle, boolean bOnline,
			AV_HANDLE hLoginID, Object pUserParam) {
		Log.d("aa", "disconn handle " + hHandle);
		Log.d("aa", "my handle " + mRealPlay);
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (!isFinishing()) {
					try {
						Log.d("aa", "disconnect");
						closeSurface();
						String text = mSurfaceText.getText().toString()
								+ " " + mActivity.getString(R.string.disconnect);
						sendMessage(REALPLAYFAILED, text);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		return 0;
	}

	@Override
	public int onConnectStatus(AV_HANDLE hLoginID, boolean bOnline,
			String strDevIp, int devPort, Object refUserParam) {
		return 0;
	}

	@Override
	public void onResolutionChange(AV_HANDLE hHandle, int nWidth, int nHeight) {
		if (nWidth > 704 || nHeight > 576) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (!isFinishing()) {
						closeSurface();
						String text = mSurfaceText.getText().toString()
								+ " "
								+ mActivity.getString(R.string.resolutionNotSupport);
						sendMessage(REALPLAYFAILED, text);
					}
				}
			});
		}
	}

	@Override
	public void onFrameRateChange(AV_HANDLE hHandle, int nFrameRate) {
		return;
	}

	@Override
	public void onFrameLost(AV_HANDLE hHandle) {

	}

	@Override
	public void onNotSupportedEncode(AV_HANDLE hHandle) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (!isFinishing()) {
					closeSurface();
					String text = mSurfaceText.getText().toString()
							+ " "
							+ mActivity.getString(R.string.streamNotSupport);
					sendMessage(REALPLAYFAILED, text);
				}
			}
		});
	}

	@Override
	public int onPlayPos(AV_HANDLE hPlayBackHandle, AV_PlayPosInfo pPlayPos,
			Object objUserParam) {
		return 0;
	}

	@Override
	public void onRecordInfo(Object outParam, AV_Time beginTime,
			AV_Time endtime, List<RecordInfo> lstRecordInfo) {

	}

	@Override
	public void playBackFinish(AV_HANDLE hHandle) {

	}

	/**
	 * Skips the dismiss while the activity is finishing; any failure is only logged.
	 */
	private void dismissDialog() {
		try {
			if (isFinishing()) {
				Log.d("aa", "activity is finish while dismiss");
			} else {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closes any previous stream and shows a connecting dialog. A worker thread then logs in to
	 * the device, rejects devices UIUtility.filtrateDevice flags, checks MONITOR permission on the
	 * channel, starts the stream into mSurfaceView and opens audio. Each failure sends a "device -
	 * channel" text plus the reason as REALPLAYFAILED and closes the dialog.
	 */
	private void openPush(final String msg) {
		closeSurface();

		View v = mActivity.getWindow().getDecorView();
		// Work starts only while the window is visible.
		if (v != null && v.getWindowVisibility() == View.VISIBLE) {
			try {
				if (isFinishing()) {
					Log.d("aa", "activity is finish");
					return;
				} else {
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
					mProgressDialog = ProgressDialog.show(mActivity,
							mActivity.getString(R.string.wait),
							mActivity.getString(R.string.connect));
					mProgressDialog.setCancelable(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			mThread = new Thread() {
				@Override
				public void run() {
					try {
						// msg is the "deviceId::channelNumber" pair built by showRealPlay.
						String[] pushMsg = msg.split("::");
						AV_IN_Login inLoginParm = null;
						AV_OUT_Login outLoginParam = null;
						String deviceName = null;
						String channelName = null;
						String strDevID = pushMsg[0];// Device Id
						String strChnNum = pushMsg[1];// Device Channel
						int mChannelId = Integer.parseInt(strChnNum);
						String sql = "select ip, port, username, password, devicename from devices where id = ?";
						Cursor cursor = mDataBase.rawQuery(sql, new String[] { strDevID });
						// Login data comes from the devices row with that id, and the channel name
						// from the matching channels row; for several matches, the last one wins.
						while (cursor.moveToNext()) {
							inLoginParm = new AV_IN_Login();
							outLoginParam = new AV_OUT_Login();
							inLoginParm.strDevIP = cursor.getString(0);
							inLoginParm.nDevPort = Integer.parseInt(cursor.getString(1));
							inLoginParm.strUsername = cursor.getString(2);
							inLoginParm.strPassword = cursor.getString(3);
							inLoginParm.nSpecCap = 0;
							inLoginParm.connStatusListener = EMapManagerActivity.this;
							deviceName = cursor.getString(4);
							String cSql = "select id,name from channels where did = ? and num = ?";
							Cursor c = mDataBase.rawQuery(cSql, new String[] { strDevID,
									strChnNum });
							while (c.moveToNext()) {
								channelName = c.getString(1);
							}
						}
						if (cursor != null && !cursor.isClosed()) {
							cursor.close();
							cursor = null;
						}

						// Without a devices row, nothing is logged in and the failure text is
						// built from null names.
						if (inLoginParm == null) {
							String text = deviceName
									+ " - "
									+ channelName
									+ mActivity
											.getString(R.string.exception_error);
							sendMessage(REALPLAYFAILED, text);
							dismissDialog();
							return;
						}
						mDevice = AVNetSDK.AV_Login(inLoginParm, outLoginParam);
						if (mDevice == null) {
							AV_OUT_Login outParam = outLoginParam;
							String text = deviceName
									+ " - "
									+ channelName
									+ mActivity.getString(mHelper.getMsg(outParam.emErrorCode));
							sendMessage(REALPLAYFAILED, text);
							dismissDialog();
							return;
						}

						if (UIUtility.filtrateDevice(mDevice)) {
							String text = deviceName + " - " + channelName
									+ mActivity.getString(R.string.not_support_device);
							sendMessage(REALPLAYFAILED, text);
							dismissDialog();
							return;
						}

						AV_IN_QueryUserInfo inParam = new AV_IN_QueryUserInfo();
						inParam.nChanneID = mChannelId;
						inParam.authTpe = AuthType.MONITOR;
						AV_OUT_QueryUserInfo outParam = new AV_OUT_QueryUserInfo();
						boolean operate = AVNetSDK.AV_QuerryUserInfo(mDevice, inParam, outParam);
						if (!operate) {
							String text = deviceName
									+ " - "
									+ channelName
									+ mActivity
											.getString(R.string.device_login_failed);
							sendMessage(REALPLAYFAILED, text);
							dismissDialog();
							return;
						}

						// Real play starts only when the query succeeded and the user has
						// permission on this channel.
						if (operate && outParam.bHasPermission) {
							AV_IN_RealPlay refInParam = new AV_IN_RealPlay();
							refInParam.nChannelID = mChannelId;
							refInParam.nSubType = SUBTYPE;
							refInParam.playerEventListener = EMapManagerActivity.this;
							refInParam.netWorkListener=EMapManagerActivity.this;
							refInParam.playView=mSurfaceView;
							mRealPlay = AVNetSDK.AV_RealPlay(mDevice, refInParam, null);
							if (mRealPlay == null) {
								String text = deviceName
										+ " - "
										+ channelName
										+ mActivity
												.getString(mHelper.getMsg(AVNetSDK.AV_GetLastError()));
								sendMessage(REALPLAYFAILED, text);
								dismissDialog();
								return;
							}

							String textName = deviceName + " - " + channelName;
							// The success message shows the caption and turns on rendering on the
							// UI thread; audio is opened afterwards.
							sendMessage(REALPLAYSUCESS, textName);
							AVNetSDK.AV_OpenAudio(mRealPlay);
							dismissDialog();
						} else {
							String text = deviceName
									+ " - "
									+ channelName
									+ mActivity
											.getString(R.string.no_operate);
							sendMessage(REALPLAYFAILED, text);
							dismissDialog();
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			mThread.start();
		} else{
			Log.d("aa","exception");
		}
	}

	/**
	 * Wraps the text under "text" and posts it to mHandler, so the worker thread can update views
	 * on the UI thread.
	 */
	private void sendMessage(int what, String text) {
		Message m = mHandler.obtainMessage();
		Bundle b = new Bundle();
		m.what = what;
		b.putString("text", text);
		m.setData(b);
		mHandler.sendMessage(m);
	}

	/**
	 * Created as a field, so it is bound to the main thread's looper. Success sets the caption,
	 * shows the surface and turns on rendering; failure only sets the caption, leaving the popup
	 * open with the message.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			switch (msg.what) {
			case REALPLAYSUCESS: {
				String textName = b.getString("text");
				mSurfaceText.setText(textName);
				mSurfaceView.setVisibility(View.VISIBLE);
				mSurfaceView.enableRender(true);
				break;
			}
			case REALPLAYFAILED:
				try {
					String text = b.getString("text");
					mSurfaceText.setText(text);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
}
