/*
 * Shows the devices stored in a local SQLite database as a list, and lets the user add, edit or
 * delete them. onCreateView opens the database, loads id and name rows into devData through
 * setData, and binds them through DeviceAdapter. Tapping a row opens EditDeviceFragment in mode 1
 * (edit), and the activity's right button opens it in mode 0 (add). Deleting a device with rows in
 * pushs first runs a worker thread. That thread logs in through loginDevice and asks the SDK to
 * stop push alarms for the stored registration id. It removes the device only if that succeeds.
 * The shared database handle is opened in onCreateView and closed in onDestroyView.
 */
package com.mm.android.direct.hdxpadLite;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_IN_PushAlarmStop;
import com.mm.android.avnetsdk.param.AV_OUT_Login;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceListFragment extends Fragment {

	/**
	 * The database file is opened private to the app and shared by every query and delete in this
	 * class.
	 */
	private static final String DATABASENAME = "devicechannel.db";
	/**
	 * Only id and name are loaded for the list; the connection fields are read separately by
	 * loginDevice.
	 */
	private static final String SQL = "select id,devicename from devices";

	private DeviceAdapter adapter;
	/**
	 * Each entry maps "id" to an Integer and "name" to a String; setData refills this same list in
	 * place, so the adapter keeps a valid reference.
	 */
	private List<Map<String, Object>> devData;
	private SQLiteDatabase mDB;
	private ProgressDialog mProgressDialog;
	/**
	 * The registration id is read on the UI thread just before the worker thread starts, and the
	 * worker reads it afterwards.
	 */
	private String REGISITERID = null;

	/**
	 * This preferences file and key hold the push registration id; a missing key yields null.
	 */
	private static final String PREFERENCE = "com.google.android.c2dm";
	private static final String PREKEY = "dm_registration";
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		UIUtility.checkInit(getActivity());
		
		devData = new ArrayList<Map<String, Object>>();
		// The database must be open before setData, which queries it immediately.
		mDB = getActivity().openOrCreateDatabase(DATABASENAME,
				Context.MODE_PRIVATE, null);
		setData();

		View view = inflater.inflate(R.layout.list, container, false);
		ListView listView = (ListView) view.findViewById(R.id.item_list);
		((View) listView.getParent()).setBackgroundColor(Color.TRANSPARENT);
		adapter = new DeviceAdapter(getActivity(), R.layout.device_item,
				devData);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View view, int position,
					long id) {
				
				RelativeLayout r = (RelativeLayout)view;
				// The lookup relies on the child order of the device_item layout: index 3 holds
				// the id text and index 1 the name. parseInt throws if the id text is not numeric.
				TextView idText = (TextView) r.getChildAt(3);
				int deviceID = Integer.parseInt((String)idText.getText());
				
				TextView nameText = (TextView) r.getChildAt(1);
				String title = nameText.getText().toString();
				
				// mode 1: edit an existing device
				Fragment mAddDeviceFragment = EditDeviceFragment.newInstance(1, deviceID, title);
				// Replacing this fragment in the container destroys its view, which closes the
				// database in onDestroyView.
				FragmentManager fm = getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.device_list_frage, mAddDeviceFragment);
				ft.commit();
			}

		});

		((TextView)getActivity().findViewById(R.id.right_title)).setText(R.string.device_manager);
		((Button)getActivity().findViewById(R.id.left_button)).setVisibility(View.INVISIBLE);
		Button add = (Button)getActivity().findViewById(R.id.right_button);
		add.setText(R.string.add);
		add.setTextColor(Color.WHITE);
		add.setVisibility(View.VISIBLE);
		add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// mode 0: add a new device
				Fragment mAddDeviceFragment = EditDeviceFragment.newInstance(0, -1, null);
				FragmentManager fm = getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.device_list_frage, mAddDeviceFragment);
				ft.commit();
			}
		});
		
		return view;
	}

	/**
	 * Clears and refills devData from the devices table; an empty table leaves an empty list and
	 * no rows are shown.
	 */
	private void setData() {
		Cursor cursor = mDB.rawQuery(SQL, null);
		devData.clear();
		while (cursor.moveToNext()) {
			Map<String, Object> devMap = new HashMap<String, Object>();
			devMap.put("id", cursor.getInt(0));
			devMap.put("name", cursor.getString(1));
			devData.add(devMap);
		}
		cursor.close();
	}

	private class DeviceAdapter extends ArrayAdapter<Object> {

		private LayoutInflater mInflater;
		private int mResouce;

		public DeviceAdapter(Context context, int textViewResourceId,
				List objects) {
			super(context, textViewResourceId, objects);
			mInflater = LayoutInflater.from(context);
			mResouce = textViewResourceId;
		}

		@Override
		public int getCount() {
			// Reads devData directly; it is the same list that was passed to the superclass.
			return devData.size();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A new row is inflated only when no recycled view is offered; the holder is cached in
			// the view's tag so later binds skip findViewById.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(mResouce, null);
				holder.deviceId = (TextView) convertView
						.findViewById(R.id.device_item_id);
				holder.deviceName = (TextView) convertView
						.findViewById(R.id.device_item_desc);
				holder.deviceIcon = (ImageView) convertView
						.findViewById(R.id.device_delete_icon);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The Integer id becomes text, for example 7 becomes "7"; that string is then used as
			// the SQL argument in every delete.
			String deviceId = ((Map)devData.get(position)).get("id").toString();
			String name = String.valueOf(((Map) devData.get(position)).get("name"));
			holder.deviceId.setText(deviceId);
			holder.deviceName.setText(name);
			// The id is copied into a final local for the listeners, and the listener is
			// reattached on every bind. A recycled row therefore deletes the device it currently
			// shows.
			final String tempId = deviceId;
			holder.deviceIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(getActivity())
							.setMessage(R.string.device_delete)
							.setTitle(R.string.dahua)
							.setCancelable(false)
							.setPositiveButton(R.string.confirm,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// Push rows for the device decide the path: any rows
											// mean the device must stop push alarms before it is
											// deleted locally.
											String pushSql = "select id from pushs where deviceId = ?";
											Cursor c = mDB.rawQuery(pushSql,
													new String[] { String
															.valueOf(tempId) });
											if (c.getCount() > 0) {
												mProgressDialog = ProgressDialog
														.show(getActivity(),
																getActivity()
																		.getString(R.string.wait),
																getActivity()
																		.getString(R.string.connect));
												mProgressDialog
														.setCancelable(false);
												SharedPreferences preference = getActivity()
														.getSharedPreferences(
																PREFERENCE,
																Context.MODE_PRIVATE);
												REGISITERID = preference
														.getString(PREKEY, null);

												// The login and SDK calls run off the UI thread; the
												// database deletes, the list refresh and the toasts
												// are posted back with runOnUiThread.
												new Thread() {
													public void run() {
														// log in, stop the push alarm, then delete the device
														AV_HANDLE nDevice = loginDevice(Integer
																.parseInt(tempId));
														// A null handle means no row matched or the login
														// failed; loginDevice has already shown an alert for
														// a failed login.
														if (nDevice != null) {
															// For an unsupported device, the progress dialog is
															// dismissed when the user confirms showMyDialog's
															// alert, because this return skips the dismissal
															// further down.
															if (UIUtility.filtrateDevice(nDevice)) {
																showMyDialog(R.string.not_support_device);
																AVNetSDK.AV_Logout(nDevice);
																return;
															}
															AV_IN_PushAlarmStop inParam = new AV_IN_PushAlarmStop();
															inParam.strRegisterID = REGISITERID;
															final boolean bStop = AVNetSDK.AV_StopPushAlarm(
																			nDevice,
																			inParam);
															getActivity()
																	.runOnUiThread(new Runnable() {
																		public void run() {
																			if (bStop) {
																				// All three deletes commit together or not at all,
																				// so no channel or push rows are left without their
																				// device.
																				mDB.beginTransaction();
																				try {
																					mDB.delete(
																							"devices",
																							"id=?",
																							new String[] { tempId });
																					mDB.delete(
																							"channels",
																							"did=?",
																							new String[] { tempId });
																					mDB.delete(
																							"pushs",
																							"deviceId=?",
																							new String[] { tempId });
																					mDB.setTransactionSuccessful();
																				} finally {
																					mDB.endTransaction();
																				}
																				// The list is reloaded from the database so that the
																				// adapter reflects the removed row.
																				setData();
																				adapter.notifyDataSetChanged();
																				Toast.makeText(
																						getActivity(), // 彈出提示訊息
																						R.string.cancel_push,
																						Toast.LENGTH_SHORT)
																						.show();
																			} else {
																				Toast.makeText(
																						getActivity(), // 彈出提示訊息
																						R.string.delete_device_with_push,
																						Toast.LENGTH_SHORT)
																						.show();
																			}
																		}
																	});
															// The logout runs on the worker thread right after
															// the UI work is posted, not after that work has
															// run.
															AVNetSDK.AV_Logout(nDevice);
														}
														// This dismissal covers both the stop result and a
														// null login handle.
														if (mProgressDialog != null
																&& mProgressDialog
																		.isShowing()) {
															mProgressDialog
																	.dismiss();
														}
													};
												}.start();
											} else {
												// Without push rows no network step is needed, so
												// the same transactional delete runs directly on the
												// UI thread.
												mDB.beginTransaction();
												try {
													mDB.delete("devices",
															"id=?",
															new String[] { tempId });
													mDB.delete("channels",
															"did=?",
															new String[] { tempId });
													mDB.delete("pushs",
															"deviceId=?",
															new String[] { tempId });
													mDB.setTransactionSuccessful();
												} finally {
													mDB.endTransaction();
												}
												setData();
												adapter.notifyDataSetChanged();
											}
											// The cursor is used only for its count, so it can be
											// closed after either branch starts; the worker thread
											// never touches it.
											c.close();
										}
									})
							.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									}).show();
				}
			});
			return convertView;
		}

		/**
		 * Posts an alert to the UI thread, which lets the worker thread call it; confirming the
		 * alert dismisses the progress dialog.
		 */
		private void showMyDialog(final int resId) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new AlertDialog.Builder(getActivity())
							.setTitle(R.string.dahua)
							.setMessage(resId)
							.setCancelable(false)
							.setPositiveButton(R.string.confirm,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											if (mProgressDialog != null
													&& mProgressDialog
															.isShowing()) {
												mProgressDialog.dismiss();
											}
										}
									}).show();
				}
			});
		}

		class ViewHolder {
			TextView deviceId;
			TextView deviceName;
			ImageView deviceIcon;
		}
	}

	/**
	 * Reads the connection fields for the id and tries a login for each matching row. It returns
	 * the handle from the last row, or null when no row matches or the last login fails. Each
	 * failed login shows an alert and dismisses the progress dialog on the UI thread.
	 */
	private AV_HANDLE loginDevice(int deviceId) {
		final String sql = "select ip,port,username,password from devices where id = "
				+ deviceId;
		AV_HANDLE nDevice = null;
		Cursor c = mDB.rawQuery(sql, null);
		while (c.moveToNext()) {
			AV_IN_Login inLoginParm = new AV_IN_Login();
			AV_OUT_Login outLoginParam = new AV_OUT_Login();
			inLoginParm.strDevIP = c.getString(0);
			inLoginParm.nDevPort = c.getInt(1);
			inLoginParm.strUsername = c.getString(2);
			inLoginParm.strPassword = c.getString(3);
			inLoginParm.nSpecCap = 0;

			nDevice = AVNetSDK.AV_Login(inLoginParm, outLoginParam);
			if (nDevice == null) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						new AlertDialog.Builder(getActivity())
								.setTitle(R.string.dahua)
								.setMessage(R.string.delete_device_with_push)
								.setCancelable(false)
								.setPositiveButton(R.string.confirm,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {

											}
										}).show();
						mProgressDialog.dismiss();
					}
				});
			}
		}
		c.close();
		return nDevice;
	}
	
	@Override
	public void onDestroyView() {
		// The handle is closed and cleared when the view is torn down; the next onCreateView
		// reopens it.
		if (mDB != null && mDB.isOpen()) {
			mDB.close();
			mDB = null;
		}
		super.onDestroyView();
	}
}
