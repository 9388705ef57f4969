/*
 * Lists every saved device with a marker showing whether it still has an unexpired push
 * subscription, and lets the user open a device's push settings or cancel its push. setData loads
 * the devices and pushs tables into devData as maps whose "name" ends in ",1" or ",0";
 * DeviceAdapter splits that back into a label and an on/off icon. Opening and cancelling run on
 * worker threads: loginDevice signs in and starts mUpdateThread to refresh the stored channel
 * names, and joinUpdateThread must finish that thread before the handle is logged out. The
 * database opened in onCreateView is shared by the UI thread and these workers and is closed in
 * onDestroy.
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
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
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
import com.mm.android.avnetsdk.param.AV_IN_Config;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_IN_PushAlarmStop;
import com.mm.android.avnetsdk.param.AV_IN_QueryIOControlState;
import com.mm.android.avnetsdk.param.AV_OUT_Config;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.AV_OUT_QueryIOControlState;
import com.mm.android.avnetsdk.param.E_ConfigType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushManageFragment extends Fragment {
    /**
     * One map per device row, with keys "id" (Integer) and "name" (device name plus ",1" or ",0");
     * the adapter holds this same list, so setData refills it in place instead of replacing it.
     */
    private List<Map<String, Object>> devData;
    private DeviceAdapter adapter;

    /**
     * Progress dialog of the current open or cancel; each one reassigns it, and the failure
     * dialogs or the end of the worker's run dismiss it.
     */
    private ProgressDialog mProgressDialog;

    private Activity mActivity;
    /**
     * Channel-name refresh started by loginDevice; it must be joined before AV_Logout so
     * AV_GetDeviceConfig does not run on a logged-out handle.
     */
    private Thread mUpdateThread;
    private static final String SQL = "SELECT id,devicename FROM devices";
    private SQLiteDatabase mDB;
    /**
     * A device counts as pushed when this returns at least one row.
     */
    private static final String PUSH_SQL = "SELECT id FROM pushs WHERE deviceId = ?";

    /**
     * Push registration id, read again on every setData; sent to the device when cancelling, and
     * null if nothing is stored under PREKEY.
     */
    private String REGISITERID = null;
	private static final String PREFERENCE = "com.google.android.c2dm";
	private static final String PREKEY = "dm_registration";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		UIUtility.checkInit(getActivity());
		devData = new ArrayList<Map<String, Object>>();
        this.mActivity = getActivity();

        // The one handle used by the UI thread, the login workers and the refresh thread;
        // onDestroy closes it.
        mDB = mActivity.getBaseContext().openOrCreateDatabase(
                "devicechannel.db", Context.MODE_PRIVATE, null);
        // Needs both mActivity and mDB, so it runs after they are set and before the adapter is
        // built over devData.
        setData();

        View v = inflater.inflate(R.layout.list, container, false);
        ListView list = (ListView) v.findViewById(R.id.item_list);
        ((View) list.getParent()).setBackgroundColor(0x00000000);

        adapter = new DeviceAdapter(mActivity,
                R.layout.push_list, devData);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                // Index 1 is taken as the name TextView; its hint holds the device id that getView
                // stored, so a hint of "3" gives id2 = 3.
                RelativeLayout rl = (RelativeLayout) v;
                TextView tv = (TextView) rl.getChildAt(1);
                String name = tv.getText().toString();
                int id2 = Integer.parseInt((tv.getHint().toString()));
                openPushList(id2, name);
            }
        });

        // These views belong to the hosting activity's title bar, not to v, so they are looked up
        // through mActivity.
        TextView mRightTitle = (TextView) mActivity
                .findViewById(R.id.right_title);
        mRightTitle.setText(R.string.push);

        Button mRightButton = (Button) mActivity.findViewById(R.id.right_button);
        mRightButton.setVisibility(View.GONE);

        Button mLeftButton = (Button) mActivity.findViewById(R.id.left_button);
        mLeftButton.setVisibility(View.GONE);
        return v;
	}

    private void setData() {
    	SharedPreferences prefs = mActivity
				.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);

        REGISITERID = prefs.getString(PREKEY, null);
        Cursor cur = mDB.rawQuery(SQL, null);
        devData.clear();
        long nowTimes = System.currentTimeMillis();
        // Pushes whose period (a millisecond time) has passed are purged first, so the per-device
        // check below sees only live subscriptions.
        mDB.delete("pushs", "period < ?", new String[]{String.valueOf(nowTimes)});

        while (cur.moveToNext()) {
            int id = cur.getInt(0);
            String name = cur.getString(1);
            Cursor cur2 = mDB.rawQuery(PUSH_SQL, new String[]{String.valueOf(id)});
            // The push marker travels inside the name: device "Gate" with one live push becomes
            // "Gate,1", with none "Gate,0".
            if (cur2.getCount() > 0) {
                name += ",1";
            } else {
                name += ",0";
            }

            cur2.close();

            Map<String, Object> m = new HashMap<String, Object>();

            m.put("id", id);
            m.put("name", name);
            devData.add(m);
        }

        cur.close();
    }

    private void openPushList(final int id, final String name) {
        // Not cancelable, so the user waits for the worker; it is dismissed by the failure dialogs
        // or at the end of run.
        mProgressDialog = ProgressDialog.show(mActivity, mActivity.getString(R.string.wait),
                mActivity.getString(R.string.connect));
        mProgressDialog.setCancelable(false);

        new Thread() {
            public void run() {
                // loginDevice returns null when login fails (having already shown its own dialog)
                // or when no row matches, so only a live handle reaches this branch.
                AV_HANDLE device = loginDevice(id);
                if (device != null) {
                    String uid = null;
                    // The last matching row wins; uid stays null if the device row is gone.
                    String sql = "SELECT uid FROM devices WHERE id = " + id;
                    Cursor c = mDB.rawQuery(sql, null);
                    while (c.moveToNext()) {
                        uid = c.getString(0);
                    }
                    c.close();
                    AV_IN_QueryIOControlState in = new AV_IN_QueryIOControlState();
                    in.emType = 1;
                    AV_OUT_QueryIOControlState out = new AV_OUT_QueryIOControlState();
                    boolean query = AVNetSDK.AV_QueryIOControlState(device, in, out);
                    if (query) {
                        // The alarm input count from the query is handed to the editor, so editing
                        // is only reached after a successful query.
                        int alarmInCount = out.maxAlarmChannelCout;

                        // The refresh thread may still be using the handle, so it is joined before
                        // logout.
                        joinUpdateThread();
                        AVNetSDK.AV_Logout(device);
                        Fragment fragment = EditPushFragment.newInstance(id, name, uid, alarmInCount);
                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        // Swaps this list for the editor of the chosen device inside the
                        // device_list_frage container.
                        fragmentTransaction.replace(R.id.device_list_frage, fragment);
                        fragmentTransaction.commit();
                    } else {
                    	// Query failed: the same join-then-logout order, then the failure dialog
                    	// is shown on the UI thread.
                    	joinUpdateThread();
                        AVNetSDK.AV_Logout(device);
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                            	new AlertDialog.Builder(mActivity).setTitle(R.string.dahua)
                				.setMessage(R.string.device_login_failed)
                				.setCancelable(false)
                				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                					 public void onClick(DialogInterface dialog, int which) {

                     				}
                				}).show();
                                mProgressDialog.dismiss();
                            }
                        });
                    }
                }
                // Reached on every outcome, including a failed login, so the spinner does not stay
                // up.
                if (mProgressDialog != null && mProgressDialog.isShowing()){
                	mProgressDialog.dismiss();
                }
            }
        }.start();
    }

    /**
     * Reads the device's address and credentials and logs in. On success it starts mUpdateThread
     * with the new handle and returns that handle; on failure it posts a failure dialog and
     * returns null; with no matching row it returns null and shows nothing.
     */
    private AV_HANDLE loginDevice(final int deviceId) {
        String sql = "SELECT ip,port,username,password FROM devices WHERE id = " + deviceId;
        Cursor c = mDB.rawQuery(sql, null);
        AV_HANDLE nDevice = null;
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
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                    	new AlertDialog.Builder(mActivity).setTitle(R.string.dahua)
        				.setMessage(R.string.device_login_failed)
        				.setCancelable(false)
        				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
        					 public void onClick(DialogInterface dialog, int which) {

        					 }
        				}).show();
                        mProgressDialog.dismiss();
                    }
                });
            } else {
            	// A final copy lets the anonymous thread capture this login's handle.
            	final AV_HANDLE device = nDevice; 
            	// Runs alongside the caller's next steps; every caller calls joinUpdateThread
            	// before AV_Logout.
            	mUpdateThread = new Thread() {
                    public void run() {
                        AV_IN_Config inParam = new AV_IN_Config();
                        AV_OUT_Config outParam = new AV_OUT_Config();
                        inParam.type = E_ConfigType.CHANNEL_NAME;
                        boolean bGet = AVNetSDK.AV_GetDeviceConfig(device, inParam, outParam);
                        if (bGet) {
                        	// For CHANNEL_NAME the value is cast to one String per channel index;
                        	// if the read fails, the stored names stay as they are.
                        	updateLocalName((String[]) outParam.value, deviceId);
                        }
                    }
                };
                mUpdateThread.start();
            }
        }
        c.close();
        return nDevice;
    }

    /** Waits for the channel-name thread that loginDevice started, if one is left. */
    private void joinUpdateThread() {
        if(mUpdateThread != null){
        	try {
				mUpdateThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        	// Cleared so a later join, such as the one in onDestroy, is a no-op.
        	mUpdateThread = null;
        }
    }

    /**
     * Makes the device's channels rows match channelNames: rows with num at or past the new length
     * are deleted, the first preCount indices are updated, the rest inserted, and channelcount set
     * to the length. With 4 stored rows and 2 names, nums 2 and 3 are deleted, preCount becomes 2
     * and both names are updates; with 2 stored and 4 names, nums 0–1 are updated and 2–3
     * inserted.
     */
    private void updateLocalName(String[] channelNames, int deviceId) {
        // A null list leaves both tables untouched.
        if (channelNames != null) {
            int len = channelNames.length;
            mDB.delete("channels", "did=? and num >=?", new String[]{String.valueOf(deviceId), String.valueOf(len)});
            String insertChannelSql = "INSERT INTO channels(did,num,name) VALUES(?,?,?)";
            String sql = "UPDATE channels SET name =?  WHERE did = ? AND num = ?";

            String maxSql = "SELECT count(*) FROM channels WHERE did = " + deviceId;
            Cursor c = mDB.rawQuery(maxSql, null);
            int preCount = 0;
            while (c.moveToNext()) {
                preCount = c.getInt(0);
            }

            c.close();

            for (int i = 0; i < len; i++) {
                // Treats the rows left after the delete as numbered 0 to preCount-1, so index i
                // already has a row exactly when i < preCount.
                if (i < preCount) {
                    mDB.execSQL(sql, new Object[]{channelNames[i], deviceId, i});
                } else {
                    mDB.execSQL(insertChannelSql, new Object[]{deviceId, i, channelNames[i]});
                }
            }
            
            String sqlUpdate = "UPDATE devices SET channelcount = " + len + " WHERE id= " + deviceId;
            mDB.execSQL(sqlUpdate);
        }
    }

    /**
     * Binds each devData map to a push_list row and handles the on/off icon, which either opens
     * push settings or cancels push for that device.
     */
    private class DeviceAdapter extends ArrayAdapter<Object> {
        private LayoutInflater mInflater;
        private int mResouce;

        public DeviceAdapter(Context context, int textViewResourceId,
                             List objects) {
            super(context, textViewResourceId, objects);
            mInflater = LayoutInflater.from(context);
            mResouce = textViewResourceId;
        }


        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(mResouce, null);
                holder.deviceName = (TextView) convertView.findViewById(R.id.device_push_desc);
                holder.deviceIcon = (ImageView) convertView
                        .findViewById(R.id.device_push_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // "name" is split on commas: part 0 is the label, part 1 the "0"/"1" push marker from
            // setData.
            final String deviceId = devData.get(position).get("id")
                    .toString();
            final String[] pushs = String.valueOf(devData.get(position).get("name")).split(",");
            // The id rides in the hint so the list's item click handler can read it back from the
            // row.
            holder.deviceName.setHint(deviceId);
            holder.deviceName.setText(pushs[0]);

            if (pushs[1].equals("0")) {
                // The tag records the state the click listener checks, since a recycled view may
                // have shown another device before.
                holder.deviceIcon.setTag("off");
                holder.deviceIcon.setBackgroundResource(R.drawable.grid_check_off);
            } else {
                holder.deviceIcon.setTag("on");
                holder.deviceIcon.setBackgroundResource(R.drawable.grid_check_on);
            }

            final String tempId = deviceId;
            final String deviceName = pushs[0];

            // A new listener on each bind captures this row's id and name, so a recycled icon acts
            // for the device it now shows.
            holder.deviceIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // "off" opens push settings just as a row click does; "on" asks to confirm
                    // cancelling.
                    if (v.getTag().equals("off")) {
                        openPushList(Integer.parseInt(tempId), deviceName);
                    } else {
                        new AlertDialog.Builder(mActivity).setMessage(R.string.delete_push).setTitle(R.string.dahua).setCancelable(false).
                                setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        mProgressDialog = ProgressDialog.show(mActivity, mActivity.getString(R.string.wait),
                                                mActivity.getString(R.string.connect));
                                        mProgressDialog.setCancelable(false);

                                        new Thread() {
                                            public void run() {
                                                AV_HANDLE device = loginDevice(Integer.parseInt(tempId));
                                                if (device != null) {
                                                    // Joined before filtrateDevice and AV_StopPushAlarm
                                                    // use the handle.
                                                    joinUpdateThread();
                                                    // A device the filter rejects gets a dialog whose
                                                    // button dismisses the progress, and return skips
                                                    // the dismissal below.
                                                    if (UIUtility.filtrateDevice(device)) {
                                                        showMyDialog(R.string.not_support_device);
                                                        AVNetSDK.AV_Logout(device);
                                                        return;
                                                    }
                                                    AV_IN_PushAlarmStop inParam = new AV_IN_PushAlarmStop();
                                                    inParam.strRegisterID = REGISITERID;
                                                    Log.d("C2DM", "go to delete");
                                                    // Final so the UI runnable can read the result after
                                                    // this thread goes on to logout.
                                                    final boolean bStop = AVNetSDK.AV_StopPushAlarm(device, inParam);
                                                    mActivity.runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            if (bStop) {
                                                                // Local push rows are removed only after the device
                                                                // confirms the stop; the list is then rebuilt and
                                                                // the adapter notified on the UI thread.
                                                                mDB.delete("pushs", "deviceId = ?", new String[]{tempId});
                                                                setData();
                                                                adapter.notifyDataSetChanged();
                                                                Toast.makeText(mActivity, R.string.cancel_push, Toast.LENGTH_SHORT).show();
                                                            } else {
                                                                Toast.makeText(mActivity, R.string.cancel_push_failed, Toast.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                    });
                                                    AVNetSDK.AV_Logout(device);
                                                }
                                                if (mProgressDialog != null && mProgressDialog.isShowing()){
                                                	mProgressDialog.dismiss();
                                                }
                                            }
                                        }.start();
                                    }
                                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }).show();
                    }
                }
            });

            return convertView;
        }

        /**
         * Called from worker threads, so the dialog is posted to the UI thread; its OK button also
         * closes any progress still showing.
         */
        private void showMyDialog(final int resId) {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                	new AlertDialog.Builder(mActivity).setTitle(R.string.dahua)
    				.setMessage(resId)
    				.setCancelable(false)
    				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
    					 public void onClick(DialogInterface dialog, int which) {
    						 if (mProgressDialog != null && mProgressDialog.isShowing()){
    							 mProgressDialog.dismiss();
    						 }
    					 }
    				}).show();
                }
            });
        }

        @Override
        public int getCount() {
            // Reads devData directly, the same list passed to super, so the count follows every
            // refill by setData.
            return devData.size();
        }

        class ViewHolder {
            TextView deviceName;
            ImageView deviceIcon;
        }

    }

    @Override
    public void onDestroy() {
        // Waits for any refresh thread before closing the database that thread writes to.
        joinUpdateThread();
        if (mDB != null && mDB.isOpen()) {
            mDB.close();
            mDB = null;
        }
        super.onDestroy();
    }
}
