/*
 * Shows a drop-down list of a device's alarm output channels and lets the user switch each one on
 * or off on the device. The constructor loads the cached channel rows for the device from the
 * local alarmchannel table. showPopWindow builds the list and then queries the device, which
 * rewrites that table and reloads the list. Tapping a row or its icon flips that row's state in
 * both the list and the state map returned by the query, then sends the whole map back to the
 * device. Query or send failures show a dialog whose confirm button closes the popup.
 */
package com.mm.android.direct.hdxpadLite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_IOControl;
import com.mm.android.avnetsdk.param.AV_IN_QueryIOControlState;
import com.mm.android.avnetsdk.param.AV_OUT_QueryIOControlState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*
 * popwindow for alarm out selected
*/

public class AlarmPopWindow {
    /**
     * Notified whenever the popup window closes, whether through dismiss() or by the window
     * itself.
     */
    public interface PopDismissListener {
        void onDismiss(); //pop window dismiss
    }

    /**
     * Channel count reported by the last successful device query.
     */
    private int mAlarmCount;
    /**
     * Control type the last query succeeded with, 7 or 2; SendIOState sends it, and IconClick uses
     * it to pick the value written for off.
     */
    private int mAlarmType;
    private int mDeviceId;
    private PopupWindow mPopWindow;
    private Context mContext;
    /**
     * Rows shown by the list, always reloaded from the alarmchannel table; a row's position in
     * this list is the key IconClick uses in mAlarmMap.
     */
    private List<AlarmBean> mAlarmList = new ArrayList<AlarmBean>();
    private myAdapter mAdapter;
    private SQLiteDatabase mDataBase;
    private PopDismissListener mListener;
    /**
     * Channel-to-state map taken from the device query, edited in place by IconClick and sent
     * whole by SendIOState; null until a query succeeds.
     */
    private HashMap<Integer, Integer> mAlarmMap;
    private MsgHelper mHelper;
    private AV_HANDLE mDevice;
    
    /**
     * Reads the cached rows at once, so db must already be open; the device is not contacted until
     * showPopWindow runs.
     */
    public AlarmPopWindow(Context context, SQLiteDatabase db, MsgHelper help, AV_HANDLE device, int deviceId){
        mContext = context;
        mDataBase = db;
        mHelper = help;
        mDevice = device;
        mDeviceId = deviceId;
        getAlarmLocal();
    }
    
    public void setDismissListener(PopDismissListener listener){
        mListener = listener;
    }
    
    /**
     * Returns false without showing anything when no context was given. Each call inflates a new
     * view and PopupWindow and runs a fresh device query inside InitUI before the window appears.
     */
    public boolean showPopWindow(View view, int width, int height){
        if(mContext == null){
            return false;
        }
        LayoutInflater mLayoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popView = mLayoutInflater.inflate(R.layout.list, null);
        popView.setBackgroundResource(R.drawable.popwindow_bg);
        InitUI(popView);
        mPopWindow = new PopupWindow(popView, width, height);
        Drawable drawable = mContext.getResources().getDrawable(R.drawable.dh_background);
        mPopWindow.setBackgroundDrawable(drawable);
        mPopWindow.setFocusable(true);
        mPopWindow.update();
        mPopWindow.showAsDropDown(view);
        // The listener field is read when the dismissal fires, so setDismissListener works whether
        // it is called before or after showing.
        mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            
            @Override
            public void onDismiss() {
                if(mListener != null)
                    mListener.onDismiss();
            }
        });
        return true;
    }
    
    /**
     * Does nothing if the window was never shown or is already closed; the error dialog's confirm
     * button calls this.
     */
    public void dismiss(){
        if(mPopWindow != null && mPopWindow.isShowing()){
            mPopWindow.dismiss();
        }
    }
    
    /*
     * get alarm out channel information from local DB
    */
    private void getAlarmLocal(){
        // Cleared first so a reload replaces the rows instead of appending to them.
        mAlarmList.clear();
        String getAlarmChananelSql = "SELECT id,name,num,state FROM alarmchannel WHERE did = "+ mDeviceId;
        Cursor cc = mDataBase.rawQuery(getAlarmChananelSql, null);
        while(cc.moveToNext()){
            // The bean constructor takes id, num, device id, state, name, which differs from the
            // query's column order: column 2 is num, 3 is state and 1 is name.
            AlarmBean bean = new AlarmBean(cc.getInt(0), cc.getInt(2), mDeviceId, cc.getInt(3), cc.getString(1));
            mAlarmList.add(bean);
        }
        cc.close();
    }
    
    /**
     * The adapter is created before QueryIOState runs, so updateLocal finds it non-null and
     * refreshes the list with the device's answer.
     */
    private void InitUI(View view){
        mAdapter = new myAdapter(mContext, R.layout.device_push_item, mAlarmList);
        ListView listView = (ListView)view.findViewById(R.id.item_list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Row clicks go to the same toggle as icon clicks, passing the row's icon view so
                // its tag gives the current state.
                RelativeLayout r = (RelativeLayout) view;
                ImageView img = (ImageView) r.findViewById(R.id.device_push_icon);
                IconClick(img, position);
            }
        });
        QueryIOState();
    }
    
    /**
     * Sends the current type together with the complete state map, not only the changed channel. A
     * false result or any exception shows the failure dialog; nothing is sent when no device
     * handle was given.
     */
    private void SendIOState(){
        if(mDevice != null){
            AV_IN_IOControl paramIn = new AV_IN_IOControl();
            paramIn.emType = mAlarmType;
            paramIn.states = mAlarmMap;
            
            try {
                boolean result = AVNetSDK.AV_IOControl(mDevice, paramIn);
                
                if(!result){
                    showMyDialog(R.string.alarm_out_failed, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
                showMyDialog(R.string.alarm_out_failed, true);
            }
        }
    }
    
    /**
     * The icon's tag holds the on/off state set by getView. Going off writes 2, or 0 when the
     * device answered the type 2 query; going on writes 1. Both the bean and the map entry keyed
     * by the list position are updated before sending, so a later redraw shows the new state.
     */
    private void IconClick(ImageView img, int position){
        if(img.getTag().equals("on")){
            img.setTag("off");
            img.setImageResource(R.drawable.grid_check_off);
            
            int state = 2;
            if(mAlarmType == 2){
                state = 0;
            }
            mAlarmList.get(position).state = state;
            if(mAlarmMap != null){
                mAlarmMap.put(position, state);
            }
        }
        else{
            img.setTag("on");
            img.setImageResource(R.drawable.grid_check_on);
            mAlarmList.get(position).state = 1;
            if(mAlarmMap != null){
                mAlarmMap.put(position, 1);
            }
        }
        
        SendIOState();
    }
    
    /**
     * Tries type 7 first, and mAlarmType is set with each attempt so later sends use the type that
     * answered. Any error other than not-supported, or a failure of the fallback, shows the
     * device's error message and empties the list.
     */
    private void QueryIOState(){
        AV_IN_QueryIOControlState paramIn = new AV_IN_QueryIOControlState();
        paramIn.emType = 7;
        mAlarmType = 7;
        AV_OUT_QueryIOControlState paramOut = new AV_OUT_QueryIOControlState();
        boolean result = AVNetSDK.AV_QueryIOControlState(mDevice, paramIn, paramOut);
        if(!result){
            int lastError = CManager.instance().getLastError();
            if (lastError != AVNetSDK.AV_ALARM_NOT_SUPPORT) {
                showMyDialog(mHelper.getMsg(lastError), true);
                mAlarmList.clear();
                mAdapter.notifyDataSetChanged();
                return;
            }
            else {
                // fall back to querying the alarm output type
                paramIn.emType = 2;
                mAlarmType = 2;
                paramOut = new AV_OUT_QueryIOControlState();
                result = AVNetSDK.AV_QueryIOControlState(mDevice, paramIn, paramOut);
                if(!result){
                    showMyDialog(mHelper.getMsg(CManager.instance().getLastError()), true);
                    mAlarmList.clear();
                    mAdapter.notifyDataSetChanged();
                    return;
                }
            }
        }
        // On success the reported count and per-channel states replace this device's cached rows.
        mAlarmCount = paramOut.maxAlarmChannelCout;
        mAlarmMap = paramOut.modes;
        updateLocal(mAlarmCount,mAlarmMap);
    }
    
    /**
     * Rows with num at or above count are deleted, then nums 0 to count-1 are written. Example:
     * count 4 with 2 rows left after the delete updates the states of nums 0 and 1 and inserts
     * nums 2 and 3, named with the channel_id string plus 03 and 04.
     */
    private void updateLocal(int count, HashMap<Integer, Integer> modes){
        
       mDataBase.delete("alarmchannel", "did=? and num >=?", 
               new String[]{String.valueOf(mDeviceId), String.valueOf(count)});
        
        String insertSql = "INSERT INTO alarmchannel(did,num,name,state) VALUES(?,?,?,?)";
        String updateSql = "UPDATE alarmchannel SET state =? " +" WHERE did = ? and num = ?";
        String getCountSql = "SELECT count(*) FROM alarmchannel WHERE did = "+ mDeviceId;
        Cursor cur = mDataBase.rawQuery(getCountSql, null);
        int previous = 0;
        while(cur.moveToNext()){
            previous = cur.getInt(0);
        }
        cur.close();
        // Nums below the remaining row count are treated as existing rows and keep their names;
        // only their state is rewritten.
        for(int i = 0; i < count; i++){
            if(i < previous){
                mDataBase.execSQL(updateSql, new Object[]{modes.get(i),mDeviceId,i});
            }
            else {
                String id = mContext.getString(R.string.channel_id);
                // Name numbers are one-based and zero-padded to two digits, so i = 0 gives 01.
                String name = id + " " + String.format("%02d",(i+1));
                mDataBase.execSQL(insertSql, new Object[]{mDeviceId,i,name,modes.get(i)});
            }
        }
        // The list is reloaded from the table so it shows exactly what was just written.
        if(mAdapter != null){
            getAlarmLocal();
            mAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Binds AlarmBean rows; getCount reads mAlarmList directly, the same list handed to super.
     */
    private class myAdapter extends ArrayAdapter<Object>{
        private LayoutInflater mInflater;
        private int mResouce;
        
        class ViewHolder {
            TextView deviceName;
            ImageView deviceIcon;
        }
        
        public myAdapter(Context context, int textViewResourceId,
                @SuppressWarnings("rawtypes") List objects) {
            super(context, textViewResourceId, objects);
            mInflater = LayoutInflater.from(context);
            mResouce = textViewResourceId;
        }

        @Override
        public int getCount() {
            return mAlarmList.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if(convertView == null){
                holder = new ViewHolder();
                convertView = mInflater.inflate(mResouce, null);
                holder.deviceName = (TextView)convertView.findViewById(R.id.device_push_desc);
                holder.deviceIcon = (ImageView)convertView.findViewById(R.id.device_push_icon);
                convertView.setTag(holder);
            }
            else{
                holder = (ViewHolder) convertView.getTag();
            }
            // Clears any background the reused row view may still carry.
            convertView.setBackgroundResource(0);
            
            holder.deviceName.setText(mAlarmList.get(position).name);
            // The channel number travels in the hint of the name view.
            holder.deviceName.setHint(String.valueOf(mAlarmList.get(position).num));
            
            // Only state 1 shows as on; 0, 2 and any other value show as off. The tag is set here
            // because IconClick reads it to decide the next state.
            if(mAlarmList.get(position).state == 1){
                holder.deviceIcon.setTag("on");
                holder.deviceIcon.setImageResource(R.drawable.grid_check_on);
    
            }
            else{
                holder.deviceIcon.setTag("off");
                holder.deviceIcon.setImageResource(R.drawable.grid_check_off);
            }
            
            // A new listener is attached on each bind because a reused view may now stand for a
            // different position.
            holder.deviceIcon.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    IconClick((ImageView) v, position);
                }
            });
            
            return convertView;
        }
    }
    
    /**
     * Shows a modal dialog that cannot be cancelled by back; confirming it also closes the popup.
     */
    private void showMyDialog(int stringID, boolean finished){
        new AlertDialog.Builder(mContext).setTitle(R.string.dahua)
        .setMessage(stringID).setCancelable(false)
        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        })
        .show();
    }
    
    /**
     * One cached row of the alarmchannel table; state holds the values written by IconClick or
     * reported by the device query.
     */
    class AlarmBean{
        int dId;
        int id;
        private int num;
        String name;
        private int state;
        
        public AlarmBean(int id, int num,int did,int state,String name) {
            this.id = id;
            this.num = num;
            this.dId = did;
            this.state = state;
            this.name = name;
        }
    }
}
