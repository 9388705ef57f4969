/*
 * Live preview screen: a grid of up to sixteen GL video windows, each able to play one channel
 * from the local SQLite database "devicechannel.db". Opening runs on a worker thread. openChannels
 * walks the requested ids, and openRealPlay reads the channel and device rows, logs in through
 * loginDevice (one login per IP and port, shared via mDeviceList), checks the monitor right and
 * starts the stream. It then posts PLAYSUCCESS so mHandler labels the window on the UI thread.
 * Closing a window, stopping talk and a dropped stream all lead to checkForHasChannel, which logs
 * a device out once no window and no talk uses it. exit saves the layout, stops everything and
 * nulls the window slots, so code that may run after it checks for null.
 */
package com.mm.android.direct.hdxpadLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_Audio_Format;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_IN_QueryUserInfo;
import com.mm.android.avnetsdk.param.AV_IN_RealPlay;
import com.mm.android.avnetsdk.param.AV_IN_Talk;
import com.mm.android.avnetsdk.param.AV_IN_TalkFormat;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.AV_OUT_QueryUserInfo;
import com.mm.android.avnetsdk.param.AV_OUT_TalkFormat;
import com.mm.android.avnetsdk.param.AV_PlayPosInfo;
import com.mm.android.avnetsdk.param.AV_Time;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.param.IAV_NetWorkListener;
import com.mm.android.avnetsdk.param.IAV_PlayerEventListener;
import com.mm.android.avnetsdk.param.RecordInfo;
import com.mm.android.avnetsdk.protocolstack.AuthType;
import com.mm.android.avplaysdk.IViewListener;
import com.mm.android.avplaysdk.render.BasicGLSurfaceView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Live view with up to WINDOWCOUNT (16) video windows. It opens the channels it is given under
 * "preId" (one channel id per window, -1 for an empty one), keeps the open windows as the layout
 * the next start restores (channels.isplay and playNum) and hosts two-way talk and the e-map
 * popup.
 */
public class LivePreviewActivity extends Activity implements IViewListener, IAV_NetWorkListener, IAV_PlayerEventListener, ConnectStatusListener {
	/**
	 * Message codes for mHandler: PLAYSUCCESS carries "num" and "textName", OPENFAILED a string
	 * resource under "resId".
	 */
	private static final int PLAYSUCCESS = 107;
	private static final int OPENFAILED = 105;
	/**
	 * Request codes for startActivityForResult, told apart in onActivityResult.
	 */
	private static final int GROUPNAME = 101;
	private static final int TALKDEVICE = 102;
	/**
	 * Passed as nSubType to AV_RealPlay for every window.
	 */
	private static final int STREAM_TYPE = 1;
	private static final int WINDOWCOUNT = 16;
	/**
	 * Container view of window i at index i; changeLayout places windows by this index, so the
	 * order fixes grid positions.
	 */
	private static final int[] mSurfaceWidowRes = {
		R.id.preview1_layout, R.id.preview2_layout,
		R.id.preview3_layout, R.id.preview4_layout,
		R.id.preview5_layout, R.id.preview6_layout,
		R.id.preview7_layout, R.id.preview8_layout,
		R.id.preview9_layout, R.id.preview10_layout,
		R.id.preview11_layout, R.id.preview12_layout,
		R.id.preview13_layout, R.id.preview14_layout,
		R.id.preview15_layout, R.id.preview16_layout
	};

	private RelativeLayout mRootView;
	/**
	 * Filled in onCreate and set back to null by exit.
	 */
	private SurfaceWindow[] mSurfaceWindows = new SurfaceWindow[WINDOWCOUNT];
	private SQLiteDatabase mDataBase;
	private MsgHelper mHelper;
	private LinearLayout mMenuHeightLayout;
	private LinearLayout mSwitchHeightPanel;
	private ImageView mTalkView;
	/**
	 * Index of the window with the green frame; chooseWindow keeps this and the frames in step.
	 */
	private int mCurrentChooseId = 0;
	/**
	 * Only used to give each worker thread a distinct name.
	 */
	private int mThreadIndex = 0;
	/**
	 * Set by measureParent; used for cell sizes in changeLayout and for the popup sizes.
	 */
	private int mParentWidth;
	private int mParentHeight;
	/**
	 * mTalk is non-null while talk runs; mTalkDevice is the login it uses, which
	 * checkForHasChannel will not log out.
	 */
	private AV_HANDLE mTalk;
	private AV_HANDLE mTalkDevice;
	/**
	 * Device row id of the running talk, -1 without one; passed to DeviceTalkActivity as "talkId".
	 */
	private int mTalkDeviceId = -1;
	private WindowMode mWindowMode = WindowMode.Four;

	/**
	 * Shared by worker threads and connection callbacks, so every access locks the list.
	 */
	private ArrayList<CDevice> mDeviceList = new ArrayList<CDevice>();

	private enum WindowMode {
		Four, Six, Nine, SixTeen
	}

	/**
	 * Created on the UI thread, so it runs there; worker threads post here because only that
	 * thread may touch the views.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			final Bundle data = msg.getData();
			switch (msg.what) {
			case OPENFAILED:
				showToastCenter(data.getInt("resId"));
				break;
			case PLAYSUCCESS:
				int num = data.getInt("num");
				// Swaps the "choose channel" icon for the "device-channel" label of the new
				// stream.
				mSurfaceWindows[num].SurfaceIcon.setVisibility(View.GONE);
				mSurfaceWindows[num].SurfaceText.setVisibility(View.VISIBLE);
				mSurfaceWindows[num].SurfaceText.setText(data.getString("textName"));
				break;
			}
			super.handleMessage(msg);
		}
	};

	private void showToastCenter(int resId) {
		Toast toast = Toast.makeText(this, resId, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Safe to call from worker threads: the toast is shown later by mHandler on the UI thread.
	 */
	private void sendToast(int resId) {
		Message m = mHandler.obtainMessage();
		Bundle b = new Bundle();
		m.what = OPENFAILED;
		b.putInt("resId", resId);
		m.setData(b);
		mHandler.sendMessage(m);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		UIUtility.checkInit(this);
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.live_preview);

		mHelper = MsgHelper.instance();
		// Mode 0 is MODE_PRIVATE.
		mDataBase = openOrCreateDatabase("devicechannel.db", 0, null);
		// Runs before changeLayout, which needs mParentWidth and mParentHeight.
		measureParent();
		mRootView = (RelativeLayout) findViewById(R.id.livePreview_parent);
		for (int i = 0; i < WINDOWCOUNT; i++) {
			mSurfaceWindows[i] = new SurfaceWindow();
			mSurfaceWindows[i].Init(findViewById(mSurfaceWidowRes[i]));
		}
		// mCurrentChooseId starts at 0, so window 0 gets the chosen frame.
		mSurfaceWindows[0].choose();
		InitMenu();

		// Assumed to hold at least WINDOWCOUNT entries, one per window.
		int[] preIds = getIntent().getIntArrayExtra("preId");
		if (preIds != null) {
			// The smallest mode that shows the last preset window: window 10 needs 16 windows.
			int last = -1;
			for (int i = 0; i < WINDOWCOUNT; i++) {
				if (preIds[i] != -1) {
					last = i;
				}
			}
			// Worked cases: last 5 gives 5 >= 4, Six; last 8 gives Nine; an all -1 array leaves
			// last -1, Four, and opens nothing.
			mWindowMode = last >= 9 ? WindowMode.SixTeen : last >= 6 ? WindowMode.Nine
					: last >= 4 ? WindowMode.Six : WindowMode.Four;
			if (last != -1) {
				openChannels(preIds);
			}
		}
		// Runs after the open thread starts; that thread only sets play views and handles, and
		// sizing is done here.
		changeLayout();
	}

	private void InitMenu() {
		mMenuHeightLayout = (LinearLayout) findViewById(R.id.menu_height_layout);
		mSwitchHeightPanel = (LinearLayout) findViewById(R.id.menu_height_function_panel);
		findViewById(R.id.menu_height_close).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Acts on the chosen window, whether or not it plays.
				close(mCurrentChooseId);
			}
		});
		findViewById(R.id.menu_height_favorite).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveGroup();
			}
		});
		findViewById(R.id.menu_height_mode).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeMode();
			}
		});
		mTalkView = (ImageView) findViewById(R.id.menu_height_talk);
		mTalkView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onTalk();
			}
		});
		findViewById(R.id.menu_height_emap).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showEmapList(v);
			}
		});
		// One listener shared by two views.
		OnClickListener switchPanel = new OnClickListener() {
			@Override
			public void onClick(View v) {
				channgeHeightSwitchPanel();
			}
		};
		findViewById(R.id.menu_height_function).setOnClickListener(switchPanel);
		// This screen is already live preview, so its entry only toggles the panel back.
		findViewById(R.id.menu_height_function_livepreview).setOnClickListener(switchPanel);
		// funcs[i] leads to screens[i], so both arrays must keep the same length and order.
		int[] funcs = { R.id.menu_height_function_playback, R.id.menu_height_function_eventlist,
				R.id.menu_height_function_emap, R.id.menu_height_function_setting };
		final Class<?>[] screens = { PlayBackActivity.class, EventListActivity.class,
				EMapGridtActivity.class, ConfigActivity.class };
		for (int i = 0; i < funcs.length; i++) {
			// Copied into a final local so each inner listener keeps its own screen.
			final Class<?> screen = screens[i];
			View func = findViewById(funcs[i]);
			func.setOnTouchListener(UIUtility.TouchLight);
			func.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					goScreen(screen);
				}
			});
		}
	}

	/**
	 * Exactly one of the menu bar and the function panel is visible after each call.
	 */
	private void channgeHeightSwitchPanel() {
		if (mMenuHeightLayout.getVisibility() == View.VISIBLE) {
			mMenuHeightLayout.setVisibility(View.GONE);
			mSwitchHeightPanel.setVisibility(View.VISIBLE);
		} else {
			mMenuHeightLayout.setVisibility(View.VISIBLE);
			mSwitchHeightPanel.setVisibility(View.GONE);
		}
	}

	/**
	 * Cycles 4, 6, 9, 16 and back to 4 windows. A chosen window the new mode hides gives way to
	 * the first one.
	 */
	private void changeMode() {
		// Example: SixTeen has ordinal 3, (3 + 1) % 4 = 0, so the next mode is Four.
		mWindowMode = WindowMode.values()[(mWindowMode.ordinal() + 1) % WindowMode.values().length];
		changeLayout();
		// Example: window 7 chosen in Sixteen mode, then Four: 7 >= 4, so window 0 is chosen.
		// Hidden windows keep their streams and logins.
		if (mCurrentChooseId >= getShowWindowCount()) {
			chooseWindow(0);
		}
	}

	private int getShowWindowCount() {
		// Indexed by ordinal, so the order must match the WindowMode declaration.
		int[] counts = { 4, 6, 9, 16 };
		return counts[mWindowMode.ordinal()];
	}

	/**
	 * Places the windows of the current mode on a grid of side 2, 3 or 4 cells. In Six mode the
	 * grid is 3 cells wide: window 0 takes 2x2 cells at the top left, windows 1 and 2 the right
	 * column and windows 3 to 5 the bottom row. Windows past the mode's count are removed.
	 */
	/** The windows share the screen width and the height above the 64dp bar, no higher than wide. */
	private void measureParent() {
		Display display = getWindowManager().getDefaultDisplay();
		// Falls back to 48 px when nothing is stored under "height".
		int statusBarHeight = getSharedPreferences("statusBarHeight", 0).getInt("height", 48);
		mParentWidth = display.getWidth();
		// Example: 1280x800 display, density 1.5, stored 48: 800 - 48 - 96 = 656, min(1280, 656) =
		// 656.
		mParentHeight = Math.min(mParentWidth, display.getHeight() - statusBarHeight
				- (int) (64 * getResources().getDisplayMetrics().density));
	}

	/** A turn of the tablet keeps the open windows (configChanges): only their sizes change. */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		measureParent();
		changeLayout();
	}

	private void changeLayout() {
		int count = getShowWindowCount();
		// Six needs side 3 because (int) Math.sqrt(6) would give 2; for Nine, sqrt(9) gives 3.
		int side = mWindowMode == WindowMode.Six ? 3 : (int) Math.sqrt(count);
		// Integer division: 1280 / 3 = 426 px per cell, leaving 2 px unused.
		int width = mParentWidth / side;
		int height = mParentHeight / side;
		for (int i = 0; i < WINDOWCOUNT; i++) {
			if (i >= count) {
				mSurfaceWindows[i].remove();
				continue;
			}
			int x = i % side;
			int y = i / side;
			int span = 1;
			if (mWindowMode == WindowMode.Six) {
				span = i == 0 ? 2 : 1;
				// Traced: i 1 gives (2, 0), i 2 gives (2, 1), i 3 to 5 give (0, 2) to (2, 2).
				x = i == 0 ? 0 : i < 3 ? 2 : i - 3;
				y = i == 0 ? 0 : i < 3 ? i - 1 : 2;
			}
			mSurfaceWindows[i].SurfaceBack.setLayoutParams(new AbsoluteLayout.LayoutParams(
					width * span, height * span, x * width, y * height));
			// add and remove turn GL rendering on and off together with visibility.
			mSurfaceWindows[i].add();
		}
	}

	private void chooseWindow(int index) {
		// The old window is unmarked before the index changes; reversing these steps would leave
		// two green frames.
		mSurfaceWindows[mCurrentChooseId].unChoose();
		mCurrentChooseId = index;
		mSurfaceWindows[index].choose();
	}

	private boolean checkIsOpen(int localChannelId) {
		// Shows the toast itself, so it must run on the UI thread.
		for (int i = 0; i < WINDOWCOUNT; i++) {
			if (mSurfaceWindows[i].realplay != null && mSurfaceWindows[i].localChannelId == localChannelId) {
				showToastCenter(R.string.channel_is_open);
				return true;
			}
		}
		return false;
	}

	/**
	 * The device and channel tree; a channel opens in the chosen window, or a group's channel in
	 * the window the group keeps for it when the mode shows that window.
	 */
	private void showDeviceList() {
		DevicePopWindow popWindow = new DevicePopWindow(this, mDataBase, null);
		popWindow.setDevicePopListener(new DevicePopWindow.DevicePopListener() {
			@Override
			public void onDismiss() {
			}

			@Override
			public void onClick(ListElement element) {
				if (checkIsOpen(element.getId())) {
					return;
				}
				int index = mCurrentChooseId;
				// Example: a group that keeps a channel in window 7 while Six mode is shown gives
				// 7 >= 6, so the chosen window is used instead.
				if (element.getGroupId() != -1 && element.previewNum < getShowWindowCount()) {
					index = element.previewNum;
				}
				openChannel(element.getId(), index);
			}
		});
		// The popup is 300 px wide and as tall as the window area.
		popWindow.showPopWindow(mRootView, 300, mParentHeight, 0, 0);
	}

	/**
	 * The e-maps by name; the one picked opens in EmapPopWindow, where a marker opens its channel in
	 * the chosen window.
	 */
	private void showEmapList(final View v) {
		final List<String[]> emaps = new ArrayList<String[]>();
		// Columns 0 to 2 are name, path and desc; names keeps the row order, so "which" indexes
		// emaps directly.
		Cursor c = mDataBase.rawQuery("SELECT name,path,desc FROM emap", null);
		while (c.moveToNext()) {
			emaps.add(new String[] { c.getString(0), c.getString(1), c.getString(2) });
		}
		c.close();
		String[] names = new String[emaps.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = emaps.get(i)[0];
		}
		new AlertDialog.Builder(this).setTitle(R.string.emap_config)
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Channels already playing, handed to EmapPopWindow.
						ArrayList<Integer> openList = new ArrayList<Integer>();
						for (int i = 0; i < WINDOWCOUNT; i++) {
							if (mSurfaceWindows[i].realplay != null) {
								openList.add(mSurfaceWindows[i].localChannelId);
							}
						}
						final EmapPopWindow emapPopWindow = new EmapPopWindow(LivePreviewActivity.this, mDataBase, openList,
								emaps.get(which)[1], emaps.get(which)[2]);
						emapPopWindow.setEmapPopListener(new EmapPopWindow.EmapPopListener() {
							@Override
							public void onClick(int channelId, int channelNum, String devicename, String channelname) {
								// A marker goes to the chosen window without the checkIsOpen test
								// used by the tree.
								openChannel(channelId, mCurrentChooseId);
								emapPopWindow.dismiss();
							}

							@Override
							public void onDismiss() {
							}
						});
						emapPopWindow.showPopWindow(v, mParentWidth, mParentHeight);
					}
				}).show();
	}

	private void openChannel(int localChannelId, int index) {
		// A one-window request through the same worker path as a full restore.
		int[] ids = new int[WINDOWCOUNT];
		Arrays.fill(ids, -1);
		ids[index] = localChannelId;
		openChannels(ids);
	}

	/**
	 * Opens channelIds[i] in window i for every entry that is not -1, one after the other on one
	 * thread, so windows of the same device share its login.
	 */
	private void openChannels(final int[] channelIds) {
		// Not cancellable; the worker thread dismisses it once every window has been tried.
		final ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.wait), getString(R.string.connect));
		progressDialog.setCancelable(false);
		// Each call starts its own thread, so two quick requests can run at once; mDeviceList is
		// locked for this.
		new Thread("LivePreviewThread_" + (++mThreadIndex)) {
			public void run() {
				for (int i = 0; i < WINDOWCOUNT; i++) {
					if (channelIds[i] != -1) {
						openRealPlay(channelIds[i], i);
					}
				}
				progressDialog.dismiss();
			}
		}.start();
	}

	/**
	 * Logs in to the channel's device and, when the device check passes and the user may monitor
	 * the channel, plays its live video in window index. Runs on a worker thread.
	 */
	private void openRealPlay(int localChannelId, int index) {
		AV_IN_Login inLoginParm = null;
		int channelNum = 0;
		String textName = null;
		String sql = "SELECT d.ip,d.port,d.username,d.password,c.num,d.devicename,c.name FROM channels c,devices d WHERE c.id = ? AND d.id = c.did";
		// Joins the channel with its device; with no row the method returns with no toast.
		Cursor cursor = mDataBase.rawQuery(sql, new String[] { String.valueOf(localChannelId) });
		if (cursor.moveToNext()) {
			inLoginParm = newLoginParam(cursor);
			channelNum = cursor.getInt(4);
			// Window label in the form "devicename-channelname".
			textName = cursor.getString(5) + "-" + cursor.getString(6);
		}
		cursor.close();
		if (inLoginParm == null) {
			return;
		}
		AV_OUT_Login outLoginParam = new AV_OUT_Login();
		AV_HANDLE device = loginDevice(inLoginParm, outLoginParam);
		if (device == null) {
			sendToast(mHelper.getMsg(outLoginParam.emErrorCode));
			return;
		}
		// A true result stops here with a dialog instead of a toast.
		if (UIUtility.filtrateDevice(device)) {
			showMyDialog(R.string.not_support_device);
			return;
		}
		// channelNum is zero-based: with channelcount 4, channels 0 to 3 pass and 4 is refused.
		if (channelNum >= ((CDevice) device).getDevInfo().channelcount) {
			sendToast(R.string.out_of_channelCount);
			return;
		}
		AV_IN_QueryUserInfo inParam = new AV_IN_QueryUserInfo();
		inParam.nChanneID = channelNum;
		inParam.authTpe = AuthType.MONITOR;
		AV_OUT_QueryUserInfo outParam = new AV_OUT_QueryUserInfo();
		// Asks the device for the MONITOR right on this channel; a failed query is reported as a
		// time-out.
		if (!AVNetSDK.AV_QuerryUserInfo(device, inParam, outParam)) {
			sendToast(R.string.getAuthTimeOut);
			return;
		}
		if (!outParam.bHasPermission) {
			sendToast(R.string.no_operate);
			return;
		}
		AV_IN_RealPlay refInParam = new AV_IN_RealPlay();
		refInParam.nChannelID = channelNum;
		refInParam.nSubType = STREAM_TYPE;
		refInParam.playerEventListener = this;
		refInParam.netWorkListener = this;
		refInParam.playView = mSurfaceWindows[index].SurfaceView;
		// A window holds one stream, so the one it plays is stopped first.
		AV_HANDLE oldDevice = mSurfaceWindows[index].device;
		if (mSurfaceWindows[index].realplay != null) {
			AVNetSDK.AV_StopRealPlay(mSurfaceWindows[index].realplay);
			mSurfaceWindows[index].close();
		}
		AV_HANDLE realplay = AVNetSDK.AV_RealPlay(device, refInParam, null);
		if (realplay != null) {
			mSurfaceWindows[index].open(device, realplay, localChannelId);
		}
		// Runs after open(), so this window already counts for the new device; the old one is
		// logged out only if nothing else uses it.
		if (oldDevice != null && oldDevice != device) {
			checkForHasChannel(oldDevice);
		}
		// close touches views, so it is posted to the UI thread; the window holds no stream here,
		// so it only resets the icon and label.
		if (realplay == null) {
			sendToast(mHelper.getMsg(AVNetSDK.AV_GetLastError()));
			final int window = index;
			runOnUiThread(new Runnable() {
				public void run() {
					close(window);
				}
			});
			return;
		}
		// Success is reported through mHandler so the label is set on the UI thread.
		Message m = mHandler.obtainMessage();
		Bundle b = new Bundle();
		m.what = PLAYSUCCESS;
		b.putInt("num", index);
		b.putString("textName", textName);
		m.setData(b);
		mHandler.sendMessage(m);
	}

	/**
	 * The login parameters from a cursor whose first four columns are ip, port, username and
	 * password.
	 */
	private AV_IN_Login newLoginParam(Cursor cursor) {
		AV_IN_Login inLoginParm = new AV_IN_Login();
		inLoginParm.strDevIP = cursor.getString(0);
		inLoginParm.nDevPort = cursor.getInt(1);
		inLoginParm.strUsername = cursor.getString(2);
		inLoginParm.strPassword = cursor.getString(3);
		inLoginParm.nSpecCap = 0;
		// Connection events of this login come back to this activity.
		inLoginParm.connStatusListener = this;
		return inLoginParm;
	}

	/**
	 * A device already logged in with the same IP and port is reused; a new login is kept in
	 * mDeviceList.
	 */
	private AV_HANDLE loginDevice(AV_IN_Login inLoginParm, AV_OUT_Login outLoginParam) {
		// The SDK login runs outside the lock, so other threads are not held while it waits.
		synchronized (mDeviceList) {
			for (CDevice nDevice : mDeviceList) {
				// Matches on IP and port only; the username is not compared.
				if (inLoginParm.strDevIP.equals(nDevice.getDevIp()) && inLoginParm.nDevPort == nDevice.getDevPort()) {
					return nDevice;
				}
			}
		}
		AV_HANDLE device = AVNetSDK.AV_Login(inLoginParm, outLoginParam);
		if (device != null) {
			synchronized (mDeviceList) {
				// Handles from AV_Login are kept as CDevice, as openRealPlay also assumes.
				mDeviceList.add((CDevice) device);
			}
		}
		return device;
	}

	private void showMyDialog(final int resId) {
		// Posted to the UI thread, so worker threads may call it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(LivePreviewActivity.this)
				.setTitle(R.string.dahua)
				.setMessage(resId)
				.setCancelable(false)
				.setPositiveButton(R.string.confirm, null)
				.show();
			}
		});
	}

	/**
	 * Must run on the UI thread; on an empty window it only resets the icon and label.
	 */
	private void close(int index) {
		mSurfaceWindows[index].SurfaceIcon.setVisibility(View.VISIBLE);
		mSurfaceWindows[index].SurfaceText.setVisibility(View.GONE);
		if (mSurfaceWindows[index].realplay != null) {
			AVNetSDK.AV_StopRealPlay(mSurfaceWindows[index].realplay);
			// Read before close() clears it.
			AV_HANDLE device = mSurfaceWindows[index].device;
			mSurfaceWindows[index].close();
			checkForHasChannel(device);
		}
	}

	private void closeAll() {
		for (int i = 0; i < WINDOWCOUNT; i++) {
			// The null test lets this loop skip slots already cleared.
			if (mSurfaceWindows[i] != null && mSurfaceWindows[i].realplay != null) {
				close(i);
			}
		}
	}

	/**
	 * Logs out the device when no window plays from it and no talk runs on it.
	 */
	private void checkForHasChannel(AV_HANDLE device) {
		for (int i = 0; i < WINDOWCOUNT; i++) {
			// Counts every playing window, hidden ones included.
			if (mSurfaceWindows[i].realplay != null && mSurfaceWindows[i].device == device) {
				return;
			}
		}
		if (device == mTalkDevice) {
			return;
		}
		AVNetSDK.AV_Logout(device);
		synchronized (mDeviceList) {
			mDeviceList.remove(device);
		}
	}

	/**
	 * Asks DialogActivity for a unique group name; onActivityResult stores the open windows under
	 * it.
	 */
	private void saveGroup() {
		// Asks for a name only when some window plays.
		for (int i = 0; i < WINDOWCOUNT; i++) {
			if (mSurfaceWindows[i].realplay != null) {
				Intent intent = new Intent();
				intent.putExtra("type", 0);
				intent.setClass(this, DialogActivity.class);
				startActivityForResult(intent, GROUPNAME);
				return;
			}
		}
		showToastCenter(R.string.no_channel);
	}

	/**
	 * channelMap lists "channelId&window" for each open window, comma separated, the form
	 * DevicePopWindow and FavoriteManageFragment read.
	 */
	private void insertGroup(String groupName) {
		StringBuilder channelMap = new StringBuilder();
		for (int i = 0; i < WINDOWCOUNT; i++) {
			if (mSurfaceWindows[i].realplay != null) {
				if (channelMap.length() > 0) {
					channelMap.append(",");
				}
				// Example: channel 12 in window 0 and 7 in window 3 give "12&0,7&3".
				channelMap.append(mSurfaceWindows[i].localChannelId).append("&").append(i);
			}
		}
		mDataBase.execSQL("INSERT INTO groups(name,channelMap) VALUES(?,?)", new Object[] { groupName, channelMap.toString() });
	}

	/**
	 * Marks the channels of the open windows as the layout the next start restores: isplay 1 and
	 * playNum the window.
	 */
	private void saveLayout() {
		// Clears every mark first, so channels closed since the last save are no longer restored.
		mDataBase.execSQL("UPDATE channels SET isplay = 0");
		for (int i = 0; i < WINDOWCOUNT; i++) {
			if (mSurfaceWindows[i].realplay != null) {
				mDataBase.execSQL("UPDATE channels SET isplay = 1, playNum = ? WHERE id = ?",
						new Object[] { i, mSurfaceWindows[i].localChannelId });
			}
		}
	}

	/**
	 * A talk that runs is stopped; otherwise DeviceTalkActivity picks the device to talk with.
	 */
	private void onTalk() {
		// The same button starts and stops talk.
		if (mTalk != null) {
			stopTalk();
			return;
		}
		Intent i = new Intent();
		i.putExtra("talkId", mTalkDeviceId);
		i.setClass(this, DeviceTalkActivity.class);
		startActivityForResult(i, TALKDEVICE);
	}

	/**
	 * Works on a worker thread; the talk fields are set only on the UI thread through
	 * runOnUiThread.
	 */
	private void openTalk(final int deviceId) {
		new Thread("LivePreviewThread_" + (++mThreadIndex)) {
			public void run() {
				AV_IN_Login inLoginParm = null;
				Cursor cursor = mDataBase.rawQuery("SELECT ip,port,username,password FROM devices WHERE id = ?",
						new String[] { String.valueOf(deviceId) });
				if (cursor.moveToNext()) {
					inLoginParm = newLoginParam(cursor);
				}
				cursor.close();
				// An unknown id, such as the -1 default, returns here silently.
				if (inLoginParm == null) {
					return;
				}
				AV_OUT_Login outLoginParam = new AV_OUT_Login();
				final AV_HANDLE device = loginDevice(inLoginParm, outLoginParam);
				if (device == null) {
					sendToast(mHelper.getMsg(outLoginParam.emErrorCode));
					return;
				}
				if (UIUtility.filtrateDevice(device)) {
					showMyDialog(R.string.not_support_device);
					return;
				}
				final AV_HANDLE talk = startTalk(device);
				runOnUiThread(new Runnable() {
					public void run() {
						if (talk != null) {
							mTalk = talk;
							mTalkDevice = device;
							mTalkDeviceId = deviceId;
							mTalkView.setImageResource(R.drawable.menu_talkon);
						} else {
							// A failed talk releases a login that no window uses; with no talk
							// running, mTalkDevice is null and does not hold it.
							checkForHasChannel(device);
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Talks in the first of the local formats (8000 Hz, 16 bits; encodings 2, 3, 1) that the
	 * device lists. Returns null with a toast when the query fails, the device lists none, none
	 * fits or the start fails.
	 */
	private AV_HANDLE startTalk(AV_HANDLE device) {
		AV_OUT_TalkFormat outParam = new AV_OUT_TalkFormat();
		outParam.lstAudioFormat = new LinkedList<AV_Audio_Format>();
		if (!AVNetSDK.AV_QueryTalkFormat(device, new AV_IN_TalkFormat(), outParam)) {
			sendToast(R.string.talk_time_out);
			return null;
		}
		if (outParam.lstAudioFormat.size() == 0) {
			sendToast(R.string.talk_not_support);
			return null;
		}
		// The outer loop runs over this list, so it sets the preference: encoding 2 wins even when
		// the device lists 3 first.
		AV_Audio_Format[] localSupported = { new AV_Audio_Format(2, 8000, 16),
				new AV_Audio_Format(3, 8000, 16), new AV_Audio_Format(1, 8000, 16) };
		for (AV_Audio_Format encodeFormat : localSupported) {
			for (AV_Audio_Format format : outParam.lstAudioFormat) {
				if (format.equals(encodeFormat)) {
					AV_IN_Talk inTalk = new AV_IN_Talk();
					// Talk always uses channel 0.
					inTalk.nChannelID = 0;
					inTalk.nEncodeType = format.nEncodeType;
					inTalk.nBitsPerSample = format.nBitsPerSample;
					inTalk.nSamplesPerSecond = format.nSamplesPerSecond;
					AV_HANDLE talk = AVNetSDK.AV_StartTalk(device, inTalk, null);
					if (talk == null) {
						sendToast(R.string.talk_failed);
					}
					// The first match decides: a failed start returns null instead of trying the
					// next format.
					return talk;
				}
			}
		}
		sendToast(R.string.talk_format_not_support);
		return null;
	}

	/**
	 * Does nothing without a running talk.
	 */
	private void stopTalk() {
		if (mTalk != null) {
			AVNetSDK.AV_StopTalk(mTalk);
			mTalk = null;
			AV_HANDLE device = mTalkDevice;
			// Cleared before checkForHasChannel, so that check no longer keeps the login for talk.
			mTalkDevice = null;
			mTalkDeviceId = -1;
			mTalkView.setImageResource(R.drawable.menu_talk);
			checkForHasChannel(device);
		}
	}

	/**
	 * Leaves for another screen with the open windows under "preId" and "preName"; ConfigActivity
	 * and EMapGridtActivity also get "type" 0, the screen to come back to.
	 */
	private void goScreen(Class<?> screen) {
		// Snapshot taken before exit, which empties and nulls the windows.
		int[] nowIds = new int[WINDOWCOUNT];
		String[] nowNames = new String[WINDOWCOUNT];
		for (int i = 0; i < WINDOWCOUNT; i++) {
			nowIds[i] = mSurfaceWindows[i].realplay != null ? mSurfaceWindows[i].localChannelId : -1;
			nowNames[i] = mSurfaceWindows[i].realplay != null ? mSurfaceWindows[i].SurfaceText.getText().toString() : null;
		}
		exit();
		Intent i = new Intent();
		i.setClass(this, screen);
		i.putExtra("preId", nowIds);
		i.putExtra("preName", nowNames);
		if (screen == ConfigActivity.class || screen == EMapGridtActivity.class) {
			i.putExtra("type", 0);
		}
		startActivity(i);
		// This screen finishes after starting the next; overridePendingTransition is called after
		// both.
		finish();
		overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
	}

	/**
	 * Saves the layout, then stops talk and every window and releases the database and the GL
	 * views. After this every slot in mSurfaceWindows is null.
	 */
	private void exit() {
		if (mDataBase != null && mDataBase.isOpen()) {
			// Runs before closeAll, because the layout is read from windows that closeAll empties.
			saveLayout();
		}
		// A null slot 0 means exit already ran, so a second call, such as onDestroy after
		// goScreen, skips this part.
		if (mSurfaceWindows[0] != null) {
			stopTalk();
			closeAll();
		}
		if (mDataBase != null && mDataBase.isOpen()) {
			mDataBase.close();
			mDataBase = null;
		}
		for (int i = 0; i < WINDOWCOUNT; i++) {
			if (mSurfaceWindows[i] != null) {
				// Releases each GL view before its slot is dropped.
				mSurfaceWindows[i].SurfaceView.uninit();
				mSurfaceWindows[i] = null;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results that arrive after exit closed the database are ignored.
		if (resultCode != RESULT_OK || mDataBase == null) {
			return;
		}
		if (requestCode == GROUPNAME) {
			insertGroup(data.getStringExtra("groupName"));
		} else if (requestCode == TALKDEVICE) {
			// A missing extra gives -1, which openTalk finds no row for.
			openTalk(data.getIntExtra("talkId", -1));
		}
	}

	// on back, ask before leaving the app
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Other keys keep their default handling.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		new AlertDialog.Builder(this).setMessage(R.string.main_dialog_mess)
				.setTitle(R.string.dahua).setCancelable(false)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						exit();
						LivePreviewActivity.this.finish();
						// SDK cleanup comes after exit has stopped streams and talk.
						AVNetSDK.AV_Cleanup();
						// Leaving the app locks it again: the next pushed message asks for the password.
						getSharedPreferences("dss_password", MODE_PRIVATE).edit().putBoolean("IsLogin", false).commit();
						System.exit(0);
					}
				}).setNegativeButton(R.string.cancel, null).show();
		return true;
	}

	@Override
	protected void onDestroy() {
		exit();
		synchronized (mDeviceList) {
			// Logs out every login still listed, including ones kept for hidden windows or talk.
			for (int i = 0; i < mDeviceList.size(); i++) {
				AVNetSDK.AV_Logout(mDeviceList.get(i));
			}
			mDeviceList.clear();
		}
		super.onDestroy();
	}

	@Override
	public int onConnectStatus(AV_HANDLE hLoginID, boolean bOnline, String strDevIp, int nDevPort, Object pUserParam) {
		// A device that goes off line leaves the list, so the next open logs in again.
		if (!bOnline) {
			synchronized (mDeviceList) {
				mDeviceList.remove(hLoginID);
			}
		}
		return 0;
	}

	/**
	 * A stream that goes off line closes its window.
	 */
	@Override
	public int onConnectStatus(final AV_HANDLE hHandle, boolean bOnline, AV_HANDLE hLoginID, Object pUserParam) {
		if (!bOnline) {
			runOnUiThread(new Runnable() {
				public void run() {
					for (int i = 0; i < WINDOWCOUNT; i++) {
						// Slots may be null if exit ran before this posted work; a stream sits in
						// one window, so the loop stops at the first match.
						if (mSurfaceWindows[i] != null && mSurfaceWindows[i].realplay == hHandle) {
							close(i);
							break;
						}
					}
				}
			});
		}
		return 0;
	}

	/**
	 * These callbacks are required by the listener interfaces and do nothing here.
	 */
	@Override
	public void onViewMessage(int nMsgType, SurfaceView nParam1, int nParam2) {
	}

	@Override
	public void onResolutionChange(AV_HANDLE hHandle, int nWidth, int nHeight) {
	}

	@Override
	public void onFrameRateChange(AV_HANDLE hHandle, int nFrameRate) {
	}

	@Override
	public void onFrameLost(AV_HANDLE hHandle) {
	}

	@Override
	public void onNotSupportedEncode(AV_HANDLE hHandle) {
	}

	@Override
	public int onPlayPos(AV_HANDLE hPlayBackHandle, AV_PlayPosInfo pPlayPos, Object objUserParam) {
		return 0;
	}

	@Override
	public void onRecordInfo(Object outParam, AV_Time startTime, AV_Time endTime, List<RecordInfo> lstRecordInfo) {
	}

	@Override
	public void playBackFinish(AV_HANDLE hHandle) {
	}

	/**
	 * One grid cell. device, realplay and localChannelId are set together by open() and cleared
	 * together by close(); a non-null realplay is what the rest of the code treats as a playing
	 * window.
	 */
	class SurfaceWindow {
		public AV_HANDLE device;
		public AV_HANDLE realplay;
		/**
		 * -1 while the window is empty.
		 */
		public int localChannelId = -1;

		public BasicGLSurfaceView SurfaceView;
		public ImageView SurfaceIcon;
		public TextView SurfaceText;
		public RelativeLayout SurfaceBack;

		public void Init(View v) {
			SurfaceBack = (RelativeLayout) v;
			// The background shows as a one-pixel frame: green for the chosen window.
			SurfaceBack.setPadding(1, 1, 1, 1);
			SurfaceView = (BasicGLSurfaceView) v.findViewById(R.id.preview_surface);
			SurfaceIcon = (ImageView) v.findViewById(R.id.preview_icon);
			SurfaceText = (TextView) v.findViewById(R.id.preview_text);
			SurfaceView.init(LivePreviewActivity.this);
			// Tapping a window chooses it; tapping the icon of an empty one also opens the tree.
			SurfaceView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					chooseWindow(indexOf());
				}
			});
			SurfaceIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					chooseWindow(indexOf());
					showDeviceList();
				}
			});
			unChoose();
		}

		private int indexOf() {
			// SurfaceWindow keeps Object.equals, so this finds the instance itself.
			return Arrays.asList(mSurfaceWindows).indexOf(this);
		}

		public void choose() {
			SurfaceBack.setBackgroundColor(Color.GREEN);
			SurfaceIcon.setImageResource(R.drawable.dh_select_channel_h);
		}

		public void unChoose() {
			SurfaceBack.setBackgroundColor(Color.GRAY);
			SurfaceIcon.setImageResource(R.drawable.dh_select_channel_n);
		}

		/**
		 * Only hides the cell and stops rendering; the stream and its handles stay.
		 */
		public void remove() {
			SurfaceBack.setVisibility(View.GONE);
			SurfaceView.enableRender(false);
		}

		public void add() {
			SurfaceBack.setVisibility(View.VISIBLE);
			SurfaceView.enableRender(true);
		}

		/**
		 * Clears the handles only; callers stop the stream and reset the views.
		 */
		public void close() {
			device = null;
			realplay = null;
			localChannelId = -1;
		}

		public void open(AV_HANDLE device, AV_HANDLE realplay, int localChannelId) {
			this.device = device;
			this.realplay = realplay;
			this.localChannelId = localChannelId;
		}
	}
}
