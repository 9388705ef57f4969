/*
 * The fragment gets its device through newInstance's arguments, which onCreateView reads before
 * opening the database and building the list. Tapping a row only flips that input's isPush flag in
 * mInputList, which the adapter and startPush share. save checks the period, keeps mDays and
 * mType, and either pushes at once or goes through C2DM registration, which comes back on
 * getRegisiterId. startPush does the device login, push request and pushs rewrite on its own
 * thread, then posts the return to PushManageFragment to the UI thread. Failures on any path end
 * in showMyDialog.
 */
package com.mm.android.direct.hdxpadLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_IN_PushAlarm;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.AV_OUT_PushAlarm;
import com.mm.android.direct.c2dm.C2DMBaseReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Alarm push subscription of one device: the alarm inputs to push, what a pushed alarm opens
 * (R.array.push_type, stored as pushs.pushtype) and for how many days. Saving asks the device to
 * push those inputs' alarms to this app's registration id (registering with C2DM first if there
 * is none yet) and then keeps one pushs row per input, which C2DMReceiver matches messages against.
 */
public class EditPushFragment extends Fragment implements C2DMReciveListenter {

	/**
	 * Holds the devices, channels and pushs tables this screen reads and writes; it is opened in
	 * onCreateView and closed in onDestroy.
	 */
	private static final String DATABASENAME = "devicechannel.db";
	/**
	 * These must match the file and key C2DMBaseReceiver stores the registration id under, or save
	 * would find no id and register again each time.
	 */
	private static final String PREFERENCE = "com.google.android.c2dm";
	private static final String PREKEY = "dm_registration";
	/** Alarm type code of an alarm input, as in the push messages (R.array.alarm_type). */
	private static final int ALARM_INPUT = 0;
	/**
	 * The period field must hold 1 to 365 days; save rejects 0, which an empty field also becomes.
	 */
	private static final int MAXDAYS = 365;
	/**
	 * One day in milliseconds, as a long so that nDays * DAY is long math: 365 days is
	 * 31,536,000,000 ms, past the int range.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	private Activity mActivity;
	private SQLiteDatabase mDataBase;
	private int mDeviceId;
	private String mDeviceName;
	private String mUid;
	/**
	 * The number of alarm inputs, and so the number of rows in mInputList.
	 */
	private int mAlarmInCount;
	/** Per alarm input: its channels row id (0 if it has none), name and whether it is chosen. */
	private List<InputBean> mInputList = new ArrayList<InputBean>();
	private InputAdapter mAdapter;
	private EditText mPeriodDay;
	private Spinner mPushType;
	private ProgressDialog mProgressDialog;
	/** Days and push type of the save in progress, read before any wait for C2DM. */
	private int mDays;
	private int mType;

	/**
	 * The keys "id", "title", "uid" and "count" must match the ones onCreateView reads back.
	 */
	public static Fragment newInstance(int deviceId, String deviceName, String uid, int alarmInCount) {
		EditPushFragment f = new EditPushFragment();
		Bundle args = new Bundle();
		args.putInt("id", deviceId);
		args.putString("title", deviceName);
		args.putString("uid", uid);
		args.putInt("count", alarmInCount);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		UIUtility.checkInit(getActivity());
		mActivity = getActivity();
		// A fresh handle each time the view is made; onDestroy closes it.
		mDataBase = mActivity.openOrCreateDatabase(DATABASENAME, Context.MODE_PRIVATE, null);
		Bundle args = getArguments();
		mDeviceId = args.getInt("id");
		mDeviceName = args.getString("title");
		mUid = args.getString("uid");
		mAlarmInCount = args.getInt("count");

		View v = inflater.inflate(R.layout.list, container, false);
		v.findViewById(R.id.period_layout).setVisibility(View.VISIBLE);
		mPeriodDay = (EditText) v.findViewById(R.id.periodDay);
		mPushType = (Spinner) v.findViewById(R.id.spinner_pushType);
		ArrayAdapter<CharSequence> typeAdapter = ArrayAdapter.createFromResource(mActivity,
				R.array.push_type, android.R.layout.simple_spinner_item);
		typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mPushType.setAdapter(typeAdapter);
		// The spinner's adapter is set first because getInputLocal selects the stored push type in
		// it.
		getInputLocal();

		ListView list = (ListView) v.findViewById(R.id.item_list);
		mAdapter = new InputAdapter(mActivity, R.layout.device_push_item, mInputList);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the flag changes; nothing is stored until save succeeds.
				mInputList.get(position).isPush = !mInputList.get(position).isPush;
				mAdapter.notifyDataSetChanged();
			}
		});

		// The title and both buttons live in the activity's own bar, not in this fragment's view.
		TextView title = (TextView) mActivity.findViewById(R.id.right_title);
		title.setText(mDeviceName);

		Button left = (Button) mActivity.findViewById(R.id.left_button);
		left.setVisibility(View.VISIBLE);
		left.setTextColor(Color.WHITE);
		left.setText(R.string.cancel);
		left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				exit();
			}
		});

		Button save = (Button) mActivity.findViewById(R.id.right_button);
		save.setVisibility(View.VISIBLE);
		save.setTextColor(Color.WHITE);
		save.setText(R.string.save);
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
		return v;
	}

	/**
	 * One row per alarm input 0..count-1, named after the device's channel of the same number
	 * (the channel a push message of that input is matched to). Inputs with a pushs row start
	 * chosen, and the push type starts at the stored one.
	 */
	private void getInputLocal() {
		mInputList.clear();
		for (int i = 0; i < mAlarmInCount; i++) {
			InputBean bean = new InputBean();
			bean.name = getString(R.string.channel_id) + " " + String.format("%02d", i + 1);
			mInputList.add(bean);
		}
		// num < count keeps c.getInt(1) inside mInputList, so the channel numbered n names input
		// n.
		Cursor c = mDataBase.rawQuery("SELECT id,num,name FROM channels WHERE did = ? AND num < ?",
				new String[] { String.valueOf(mDeviceId), String.valueOf(mAlarmInCount) });
		while (c.moveToNext()) {
			InputBean bean = mInputList.get(c.getInt(1));
			bean.channelId = c.getInt(0);
			bean.name = c.getString(2);
		}
		c.close();
		c = mDataBase.rawQuery("SELECT channelId,pushtype FROM pushs WHERE deviceId = ?",
				new String[] { String.valueOf(mDeviceId) });
		// Every pushs row of the device marks its input chosen, and the spinner moves to each
		// row's pushtype in turn, so the last row wins; startPush writes one pushtype to all rows,
		// so they agree.
		while (c.moveToNext()) {
			for (InputBean bean : mInputList) {
				if (bean.channelId == c.getInt(0)) {
					bean.isPush = true;
				}
			}
			mPushType.setSelection(c.getInt(1));
		}
		c.close();
	}

	private void save() {
		String day = mPeriodDay.getText().toString().trim();
		// An empty field becomes 0 and so fails the range check below.
		mDays = day.length() == 0 ? 0 : Integer.parseInt(day);
		if (mDays < 1 || mDays > MAXDAYS) {
			mPeriodDay.setError(getString(R.string.period_out));
			return;
		}
		mType = mPushType.getSelectedItemPosition();
		// The progress dialog stays up until showMyDialog or the success runnable dismisses it.
		mProgressDialog = ProgressDialog.show(mActivity, getString(R.string.wait),
				getString(R.string.connect), true, true);
		String regisiterId = mActivity.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE)
				.getString(PREKEY, null);
		if (regisiterId == null) {
			// The push continues in getRegisiterId once C2DM has answered.
			if (!C2DMBaseReceiver.register(mActivity, C2DMReceiver.SENDER_ID, this)) {
				showMyDialog(R.string.regisiter_failed);
			}
		} else {
			startPush(regisiterId);
		}
	}

	/**
	 * Told the registration id by C2DMBaseReceiver (on its service thread), or null when
	 * registering failed.
	 */
	public void getRegisiterId(String regisiterId) {
		// Runs on the service thread, which is why both branches only post UI work or start a
		// thread.
		if (regisiterId == null) {
			showMyDialog(R.string.regisiter_failed);
		} else {
			startPush(regisiterId);
		}
	}

	private void startPush(final String regisiterId) {
		// Copied so the thread uses this save's values even if the fields change meanwhile.
		final int nDays = mDays;
		final int pushType = mType;
		final List<InputBean> inputs = new ArrayList<InputBean>();
		List<Integer> channels = new ArrayList<Integer>();
		// channels holds the 0-based input numbers the device should push, and inputs the beans
		// that get rows; with inputs 0 and 2 chosen, pushList is {0: [0, 2]}.
		for (int i = 0; i < mInputList.size(); i++) {
			if (mInputList.get(i).isPush) {
				inputs.add(mInputList.get(i));
				channels.add(i);
			}
		}
		final Map<Integer, List<Integer>> pushList = new HashMap<Integer, List<Integer>>();
		pushList.put(ALARM_INPUT, channels);

		new Thread() {
			public void run() {
				AV_IN_Login inLogin = new AV_IN_Login();
				AV_OUT_Login outLogin = new AV_OUT_Login();
				// With no devices row the login fields keep their defaults and AV_Login is given
				// those.
				Cursor c = mDataBase.rawQuery("SELECT ip,port,username,password FROM devices WHERE id = ?",
						new String[] { String.valueOf(mDeviceId) });
				while (c.moveToNext()) {
					inLogin.strDevIP = c.getString(0);
					inLogin.nDevPort = c.getInt(1);
					inLogin.strUsername = c.getString(2);
					inLogin.strPassword = c.getString(3);
					inLogin.nSpecCap = 0;
				}
				c.close();
				// The login blocks on the network, which is why all of this runs off the UI
				// thread.
				AV_HANDLE device = AVNetSDK.AV_Login(inLogin, outLogin);
				if (device == null) {
					showMyDialog(R.string.device_login_failed);
					return;
				}
				// A device that UIUtility.filtrateDevice flags is logged out before the message,
				// like every other path past login.
				if (UIUtility.filtrateDevice(device)) {
					AVNetSDK.AV_Logout(device);
					showMyDialog(R.string.not_support_device);
					return;
				}
				AV_IN_PushAlarm inParam = new AV_IN_PushAlarm();
				inParam.strRegisterId = regisiterId;
				inParam.nPeriodOfValidity = nDays;
				inParam.mapPushList = pushList;
				inParam.strDevName = mDeviceName;
				inParam.strDevID = mUid;
				boolean bPush = AVNetSDK.AV_StartPushAlarm(device, inParam, new AV_OUT_PushAlarm());
				// Logged out before the result is checked, so the session is closed whether the
				// push worked or not.
				AVNetSDK.AV_Logout(device);
				if (!bPush) {
					showMyDialog(R.string.push_failed);
					return;
				}
				// The device now pushes exactly these inputs, so the rows are replaced as a whole.
				long period = System.currentTimeMillis() + nDays * DAY;
				mDataBase.beginTransaction();
				try {
					// The delete and the inserts share one transaction, so a failure leaves the
					// old rows in place.
					mDataBase.delete("pushs", "deviceId = ?", new String[] { String.valueOf(mDeviceId) });
					for (InputBean bean : inputs) {
						// type is stored as the string "0", the alarm input code.
						mDataBase.execSQL("INSERT INTO pushs(channelId,deviceId,type,uid,period,pushtype) VALUES(?,?,?,?,?,?)",
								new Object[] { bean.channelId, mDeviceId, String.valueOf(ALARM_INPUT), mUid, period, pushType });
					}
					mDataBase.setTransactionSuccessful();
				} finally {
					mDataBase.endTransaction();
				}
				// Dialog, toast and fragment change must happen on the UI thread.
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						mProgressDialog.dismiss();
						Toast.makeText(mActivity, R.string.push_success, Toast.LENGTH_SHORT).show();
						exit();
					}
				});
			}
		}.start();
	}

	/**
	 * Posts a one-button alert to the UI thread; it also closes the progress dialog.
	 */
	private void showMyDialog(final int resId) {
		// Callers include the service thread and the push thread, so all of the work is posted to
		// the UI thread.
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				new AlertDialog.Builder(mActivity).setTitle(R.string.dahua)
				.setMessage(resId)
				.setCancelable(false)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
			}
		});
	}

	/**
	 * Replaces this fragment with PushManageFragment in R.id.device_list_frage; the change is not
	 * added to the back stack.
	 */
	private void exit() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.device_list_frage, new PushManageFragment());
		ft.commit();
	}

	@Override
	public void onDestroy() {
		if (mDataBase != null && mDataBase.isOpen()) {
			mDataBase.close();
			mDataBase = null;
		}
		super.onDestroy();
	}

	/**
	 * Rows read mInputList directly by position, not through getItem.
	 */
	private class InputAdapter extends ArrayAdapter<Object> {
		private LayoutInflater mInflater;
		private int mResouce;

		public InputAdapter(Context context, int viewRecource, List objects) {
			super(context, viewRecource, objects);
			mInflater = LayoutInflater.from(context);
			mResouce = viewRecource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row view is refilled, not inflated again.
			if (convertView == null) {
				convertView = mInflater.inflate(mResouce, null);
			}
			TextView name = (TextView) convertView.findViewById(R.id.device_push_desc);
			ImageView icon = (ImageView) convertView.findViewById(R.id.device_push_icon);
			name.setText(mInputList.get(position).name);
			icon.setImageResource(mInputList.get(position).isPush ? R.drawable.grid_check_on : R.drawable.grid_check_off);
			return convertView;
		}
	}

	/**
	 * channelId stays 0 when the input has no channels row, and that 0 is what startPush stores
	 * for it.
	 */
	private class InputBean {
		int channelId = 0;
		String name;
		boolean isPush = false;
	}
}
