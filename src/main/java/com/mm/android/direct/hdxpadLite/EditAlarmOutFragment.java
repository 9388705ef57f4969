/*
 * Shows a device's alarm output channels in a list and lets the user switch them, keeping a local
 * SQLite copy in step with the device. On creation it loads the saved channels for the device id
 * in its arguments and builds the list. It then logs in on a worker thread and asks the device for
 * its channel count and per-channel states. The reply rewrites the alarmchannel rows, and a posted
 * runnable reloads the list on the main thread. Tapping a row's icon flips its state and sends the
 * whole state map back, while tapping the row opens a rename activity; the database and login are
 * released together when leaving.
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
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_IOControl;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_IN_QueryIOControlState;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.AV_OUT_QueryIOControlState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EditAlarmOutFragment extends Fragment {
	
	private myAdapter mAdapter;
	/**
	 * Rows shown by the adapter; getAlarmLocal refills this same object in place, so the adapter
	 * keeps seeing it.
	 */
	private List<AlarmBean> mAlarmList = new ArrayList<AlarmBean>();
	private SQLiteDatabase mDataBase;
	private int mDeviceId;
	private String mDeviceTitle;
	private MsgHelper mHelper;
	/**
	 * Login handle from AV_Login; null until the worker thread logs in and again after clear, and
	 * SendIOState sends nothing while it is null.
	 */
	private AV_HANDLE mDevice;
	private int mAlarmCount;
	/**
	 * Channel number to state map returned by the device query; IconClick writes into it by list
	 * position and SendIOState sends it as the full set of states.
	 */
	private HashMap<Integer,Integer> mAlarmMap;
	/**
	 * Query type that answered, 7 or 2; it is also the type sent back and picks the off value in
	 * IconClick.
	 */
	private int mAlarmType;
	/**
	 * Blocks a second rename activity from starting before onActivityResult runs.
	 */
	private boolean mIsOpenDialog = false;
	private Activity mActivity;
	private static final String DATABASENAME = "devicechannel.db";
	private static final int BASECOUNT = 100;
	/**
	 * Request code for the rename activity, 101.
	 */
	private static final int OPENNAMEDIALOG = BASECOUNT +1;

	
	private ProgressDialog mProgressDialog = null;		
	/**
	 * Created on the main thread, so runnables posted from worker threads run their UI work there.
	 */
	private Handler mHandler = new Handler();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		UIUtility.checkInit(getActivity());
		View v = inflater.inflate(R.layout.list, container, false);	
		
		initData();

		initUIView(v);
	 	
		QueryIOState();

		return v;
	}
	
	@Override
	public void onDestroyView() {
		// exit may already have called clear; its null checks make this second call do nothing.
		clear();
		super.onDestroyView();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Rebuilds the list from the database and redraws it.
		getAlarmLocal();
		mAdapter.notifyDataSetChanged();
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cleared for any result, so a cancelled rename still lets the next tap open the dialog.
		mIsOpenDialog = false;
		// 当子Activity退出的时候
        if(requestCode == OPENNAMEDIALOG && resultCode == Activity.RESULT_OK){
        	// Only an OK result for the rename request rereads the rows.
        	getAlarmLocal();
        	mAdapter.notifyDataSetChanged();
			
		}
        super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Stores the device id and title under the keys id and title, which initData reads back;
	 * without arguments the id stays 0 and the title null.
	 */
	public static EditAlarmOutFragment newInstance(int deviceId, String title) {
        EditAlarmOutFragment f = new EditAlarmOutFragment();
        Bundle args = new Bundle();
        args.putInt("id", deviceId);
        args.putString("title", title);
        f.setArguments(args);
        return f;
    }
	
	private void initData(){
		
		mActivity = getActivity();
		
		// The database stays open until clear closes it.
		mDataBase = mActivity.openOrCreateDatabase(DATABASENAME, Context.MODE_PRIVATE, null);
		mHelper  = MsgHelper.instance();
		
		Bundle mBundle = getArguments();   
        if(mBundle!=null){   
        	mDeviceId = mBundle.getInt("id");
        	mDeviceTitle = mBundle.getString("title");
        } 	
        
		// Fills mAlarmList before initUIView builds the adapter, so saved channels show while the
		// device query runs.
		getAlarmLocal();	  
	    
	}
	
	private void initUIView(View rootView){
		
		// The header button and title live in the host activity's layout, not in this fragment's
		// view.
		Button left = (Button) mActivity.findViewById(R.id.left_button);
		left.setVisibility(View.VISIBLE);
		left.setTextColor(Color.WHITE);
		left.setText(R.string.cancel);
	    left.setOnClickListener(new View.OnClickListener(){
	    	public void onClick(View v) {
				exit();				
			}	    	
	    });
	    
	    TextView mTxtTitle = (TextView) mActivity.findViewById(R.id.right_title);
	    mTxtTitle.setText(mDeviceTitle);
	    
	    ListView list = (ListView) rootView.findViewById(R.id.item_list);
		mAdapter = new myAdapter(getActivity(), R.layout.device_push_item, mAlarmList);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				openNameDialog(position);
			}
			
		});
	    
	}
	
	/**
	 * 打开输入通道名称对话框
	 * @param position 列表选项条目
	 */
	private void openNameDialog(int position){
		// Passes type 3, the device id and the row position as num to DialogActivity.
		if(!mIsOpenDialog){
			Intent intent = new Intent();
			intent.putExtra("type", 3);
			intent.putExtra("deviceId", mDeviceId);
			intent.putExtra("num", position);
			intent.setClass(mActivity.getApplicationContext(), DialogActivity.class);
			startActivityForResult(intent,OPENNAMEDIALOG);
			mIsOpenDialog = true;
		}	
	}
	
	/**
	 * 从本地数据库读取警告入列表
	 */
	private void getAlarmLocal(){
		if(mDataBase != null && mDataBase.isOpen()){
			Cursor cursor = null;
			try{
				// Cleared first so a reload replaces rather than appends; on a query error the
				// list may be left partly filled.
				mAlarmList.clear();
				String alSql = "SELECT id,name,num,state FROM alarmchannel WHERE did = " + mDeviceId;
				cursor= mDataBase.rawQuery(alSql, null);
				while(cursor.moveToNext()){
					// Column indexes follow the SELECT: 0 id, 1 name, 2 num, 3 state.
					AlarmBean bean = new AlarmBean(cursor.getInt(0),cursor.getInt(2),
							mDeviceId,
							cursor.getInt(3),
							cursor.getString(1));
					mAlarmList.add(bean);
				}
			}catch (Exception e) {
				e.printStackTrace();
			} finally{
				if(cursor != null && !cursor.isClosed()){
					cursor.close();
				}
			}
		}
	}
	
	/**
	 * Reads the current on/off from the tag set in getView. Turning off stores 2, or 0 when the
	 * device answered query type 2; turning on stores 1. The same value goes into the list and the
	 * map by position, then the whole map is sent.
	 */
	private void IconClick(ImageView view,int position){
		if(view.getTag().equals("on")){
			view.setTag("off");
			view.setImageResource(R.drawable.grid_check_off);
			int state = 2;
			if(mAlarmType == 2){
				state = 0;
			}
			mAlarmList.get(position).state = state;
			if(mAlarmMap != null){
				mAlarmMap.put(position, state);
			}
		}else{
			view.setTag("on");
			view.setImageResource(R.drawable.grid_check_on);
			mAlarmList.get(position).state = 1;
			if(mAlarmMap != null){
				mAlarmMap.put(position, 1);
			}
		}	
		SendIOState();
	}
	
	private void QueryIOState(){
		// The progress dialog cannot be cancelled; it is dismissed by the worker on success or by
		// the error dialog's button.
		mProgressDialog = ProgressDialog.show(mActivity,
				mActivity.getString(R.string.wait),
				mActivity.getString(R.string.connect));
		mProgressDialog.setCancelable(false);	
		new Thread(){
			@Override
			public void run() {
				// Logs in only once; a handle kept from an earlier call is reused.
				if(mDevice == null){
					String sql2 = "SELECT ip,port,username,password FROM devices WHERE id = " + mDeviceId;
					Cursor cursor2 = mDataBase.rawQuery(sql2, null);
					AV_IN_Login mInLoginParam = null;
					AV_OUT_Login mOutLoginParam = null;
					// If several rows match, the last row's credentials are used.
					while(cursor2.moveToNext()){
						mInLoginParam = new AV_IN_Login();
						mOutLoginParam = new AV_OUT_Login();
						mInLoginParam.strDevIP = cursor2.getString(0);
						mInLoginParam.nDevPort = cursor2.getInt(1);
						mInLoginParam.strUsername = cursor2.getString(2);
						mInLoginParam.strPassword = cursor2.getString(3);
						mInLoginParam.nSpecCap =  0;
					}
					cursor2.close();
					mDevice = AVNetSDK.AV_Login(mInLoginParam, mOutLoginParam);
					if(mDevice == null){
						showMyDialog(mHelper.getMsg(mOutLoginParam.emErrorCode),true);
						return;
					}else{
						// A logged-in device that filtrateDevice rejects ends the screen with an
						// unsupported message.
						if(UIUtility.filtrateDevice(mDevice)){
							showMyDialog(R.string.not_support_device,true);
							return;
						}
					}
				}
				
				// 先查询报警联动状态，不支持时改查报警输出
				AV_IN_QueryIOControlState in = new AV_IN_QueryIOControlState();
				// Tries type 7 first. Only AV_ALARM_NOT_SUPPORT triggers a retry with type 2; any
				// other error, or a failed retry, shows its message and exits. mAlarmType is set
				// alongside so later sends use the type that answered.
				in.emType = 7;
				mAlarmType = 7;
				AV_OUT_QueryIOControlState out = new AV_OUT_QueryIOControlState();
				
				boolean result = AVNetSDK.AV_QueryIOControlState(mDevice, in, out);
				
				if(!result){
					int errorCode = CManager.instance().getLastError();
					if(errorCode == AVNetSDK.AV_ALARM_NOT_SUPPORT){
						in.emType = 2; 
						mAlarmType = 2;
						out = new AV_OUT_QueryIOControlState();
						result = AVNetSDK.AV_QueryIOControlState(mDevice, in, out);
						if(!result){
							showMyDialog(mHelper.getMsg(CManager.instance().getLastError()),true);
							return;
						}
					}else{
						showMyDialog(mHelper.getMsg(errorCode),true);
						return;
					}	
				}			
				
				mAlarmCount = out.maxAlarmChannelCout;
				mAlarmMap = out.modes;
				// Database writes run here on the worker thread; updateLocal posts the list reload
				// to the main thread.
				updateLocal(mAlarmCount,mAlarmMap);
				mProgressDialog.dismiss();			
			}			
		}.start();
	}
	
	private void updateLocal(int num,HashMap<Integer,Integer> states){
		if(mDataBase != null && mDataBase.isOpen()){
			try {
				// Drops stored channels numbered at or above the device's count. The remaining row
				// count is taken as channels 0 to preCount-1, whose state is updated; higher
				// numbers get new rows named from channel_id plus a two-digit number. Example:
				// count 4 with 2 stored rows updates 0 and 1 and inserts 2 and 3 as "<channel_id>
				// 03" and "<channel_id> 04".
				mDataBase.delete("alarmchannel", "did=? and num >=?", new String[]{String.valueOf(mDeviceId),String.valueOf(num)});
				String isql = "INSERT INTO alarmchannel(did,num,name,state) VALUES(?,?,?,?)";
				String sql = "UPDATE alarmchannel SET state =?  WHERE did = ? and num = ?";
				String maxSql = "SELECT count(*) FROM alarmchannel WHERE did = " + mDeviceId;
				int preCount = 0;
				Cursor c = mDataBase.rawQuery(maxSql, null);
				while(c.moveToNext()){
					preCount = c.getInt(0);
				}
				c.close();
				for(int i = 0; i<num;i++){
					if(i<preCount){
						mDataBase.execSQL(sql, new Object[]{states.get(i),mDeviceId,i});
					}else{
						String s = mActivity.getString(R.string.channel_id);
						String channelName = new StringBuilder(s).append(" ").append(String.format("%02d", i+1)).toString();
						mDataBase.execSQL(isql,new Object[]{mDeviceId,i,channelName,states.get(i)});
					}
				}
				
				// Posted so getAlarmLocal and notifyDataSetChanged run on the main thread; the
				// adapter check skips the reload if the view was never built.
				mHandler.post(new Runnable() {
					public void run() {
						if(mAdapter != null){
							getAlarmLocal();
							mAdapter.notifyDataSetChanged();	
						}	
					}
				});							
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void SendIOState(){
		// Without a login nothing is sent, though IconClick has already changed the list and the
		// map.
		if(mDevice != null){
			new Thread(){  
				@Override
				public void run() {			
					try{
						AV_IN_IOControl in = new AV_IN_IOControl();
						// Sends the full map with the type that answered the query; a failure
						// shows a message and leaves the screen.
						in.emType = mAlarmType;
						in.states = mAlarmMap;					
						boolean result = AVNetSDK.AV_IOControl(mDevice, in);
						if(!result){
							showMyDialog(R.string.alarm_out_failed,true);							
						}
					}catch (Exception e) {
						e.printStackTrace();
					}				
				}			
			}.start();
		}		
	}
	
	private void showMyDialog(final int msg,final boolean isExit){
		// Posted because callers run on worker threads. The button also dismisses a progress
		// dialog that is still showing, and isExit leaves the screen.
		mHandler.post(new Runnable() {   
            public void run() {    			
    			new AlertDialog.Builder(mActivity)
    			.setTitle(R.string.dahua)
    			.setMessage(msg)
    			.setCancelable(false)
    			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					if(mProgressDialog != null && mProgressDialog.isShowing()){
    						mProgressDialog.dismiss();
    					}
    					
    					if(isExit){
    						exit();
    					}	
    				}				
    			}).show();
            }
        }); 
		
	}
	
	private class myAdapter extends ArrayAdapter<Object> {

		private LayoutInflater mInflater;
		private int mResouce;

		public myAdapter(Context context, int viewRecource, List objects) {
			super(context, viewRecource, objects);
			mInflater = LayoutInflater.from(context);
			mResouce = viewRecource;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {	

			ViewHolder holder;
			// A recycled row keeps its views in its tag, so findViewById runs only when a row is
			// first inflated.
			if(convertView == null){
				holder = new ViewHolder();
				convertView = mInflater.inflate(mResouce, null);
				holder.deviceName = (TextView)convertView.findViewById(R.id.device_push_desc);
				holder.deviceIcon = (ImageView)convertView.findViewById(R.id.device_push_icon);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}			
			
			convertView.setBackgroundResource(R.drawable.favorite_list_backgroud);			
			
			holder.deviceName.setText(mAlarmList.get(position).name);
			// The channel number is kept as the hint on the name view.
			holder.deviceName.setHint(String.valueOf(mAlarmList.get(position).num));
			// Only state 1 shows as on; 0 and 2 both show off. The tag written here is what
			// IconClick reads.
			if(mAlarmList.get(position).state == 1){
				holder.deviceIcon.setTag("on");
				holder.deviceIcon.setImageResource(R.drawable.grid_check_on);
			}else{
				holder.deviceIcon.setTag("off");
				holder.deviceIcon.setImageResource(R.drawable.grid_check_off);
			}			
			
			int index = position;
			// The listener is set again on every bind, so a recycled row reports its current
			// position.
			holder.deviceIcon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					IconClick((ImageView)v,index);
				}
			});
			return convertView;
		}

		@Override
		public int getCount() {
			// Counts straight from mAlarmList, the same list the adapter was given.
			return mAlarmList.size();
		}
		
	    class ViewHolder {
			ImageView deviceIcon;
			TextView deviceName;
		}
	}
	
	 private void exit() {
		// Releases the database and login before swapping in ChannelManageFragment, created with
		// argument 1, in the device_list_frage container.
		clear();
		
		ChannelManageFragment newFragment = ChannelManageFragment.newInstance(1);	   
	    FragmentManager fm = getFragmentManager();
	   	FragmentTransaction ft = fm.beginTransaction(); 
	   	ft.replace(R.id.device_list_frage, newFragment);   	
	    ft.commit();
	    
	}
	 
	 private void clear(){
		 // Fields are nulled after release, so a repeated call skips both steps.
		 if(mDataBase != null && mDataBase.isOpen()){
			mDataBase.close();
			mDataBase = null;
  		 }
	  	 if(mDevice != null){
	  		AVNetSDK.AV_Logout(mDevice);
	  		mDevice = null;
	  	 }
	 }
	 
	/**
	 * One alarmchannel row: database id, channel num, device id, state and name.
	 */
	class AlarmBean{
		int id;
		private int num;
		int dId;
		private int state;
		private String name;

		public AlarmBean(int id,int num,int did,int state,String name){
			this.id = id;
			this.num = num;
			this.dId = did;
			this.state = state;
			this.name = name;
		}
	}
}
