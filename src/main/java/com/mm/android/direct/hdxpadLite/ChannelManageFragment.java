/*
 * Lists every row of the local devices table and, on a tap, replaces the device_list_frage
 * container with an editor for that device: a channel editor for type 0, an alarm output editor
 * for type 1. The type travels through the fragment arguments set by newInstance. The database is
 * opened in onCreateView and closed in onDestroyView, and the list is filled from it once per
 * view. It also sets the host activity's title and hides its left and right buttons, so the host
 * layout must provide those views.
 */
package com.mm.android.direct.hdxpadLite;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * fragment shows device list
*/

public class ChannelManageFragment extends Fragment{
    /**
     * Open only between onCreateView and onDestroyView.
     */
    private SQLiteDatabase mDB;
    /**
     * One map per device, holding the id as an Integer under id and the name under name.
     */
    private List<Map<String, Object>> devData;
    private static final String DATABASENAME = "devicechannel.db";
    private static final String SQL = "select id,devicename from devices";
    private DeviceAdapter adapter;
    /**
     * 0 selects channel editing and 1 alarm output editing; stays 0 when no arguments were set.
     */
    private int mType;
    
    /**
     * Puts the type in the arguments bundle so the framework keeps it when it recreates the
     * fragment.
     */
    public static ChannelManageFragment newInstance(int type){
        ChannelManageFragment frag = new ChannelManageFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        frag.setArguments(bundle);
        return frag;
    }
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        devData = new ArrayList<Map<String, Object>>();
        mDB = getActivity().getBaseContext().openOrCreateDatabase(DATABASENAME, Context.MODE_PRIVATE, null);
        Bundle b = getArguments();
        if(b != null){
            mType = b.getInt("type");
        }
        // Loaded before the adapter is built, so the first draw already shows every device.
        setData();
        View view = inflater.inflate(R.layout.list, container, false);
        ListView devList = (ListView)view.findViewById(R.id.item_list);
        ((View)devList.getParent()).setBackgroundColor(Color.TRANSPARENT);
        adapter = new DeviceAdapter(getActivity(), R.layout.channel_list, devData);
        devList.setAdapter(adapter);
        devList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                RelativeLayout r=(RelativeLayout) view;
                // Reads the row's children by index: child 3 must be the id text and child 1 the
                // name, in the channel_list layout order, and the id text must parse as an
                // integer.
                TextView textid =(TextView) r.getChildAt(3);
                int mDeviceID= Integer.parseInt((String) textid.getText());
                TextView textName = (TextView)r.getChildAt(1);
                String showName = textName.getText().toString();
                
                FragmentManager manager = ChannelManageFragment.this.getFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                // Any other type commits an empty transaction and the list stays in place.
                if(mType == 0){
                EditChannelFragment edit = EditChannelFragment.newInstance(mDeviceID,showName);
                transaction.replace(R.id.device_list_frage, edit);
                }else if (mType == 1){
                EditAlarmOutFragment edit = EditAlarmOutFragment.newInstance(mDeviceID,showName);
                transaction.replace(R.id.device_list_frage, edit);
                }
                transaction.commit();
            }
        });
        
        // These views belong to the hosting activity, not to this fragment's layout.
        TextView title = (TextView)getActivity().findViewById(R.id.right_title);
        if(mType == 0){
            title.setText(R.string.channel_manager);
        }else if (mType == 1){
            title.setText(R.string.relayout);
        }
        Button btnAdddevice = (Button) getActivity().findViewById(R.id.right_button);
        btnAdddevice.setVisibility(View.GONE);
        Button devScan = (Button)getActivity().findViewById(R.id.left_button);
        devScan.setVisibility(View.GONE);
        
        return view;
    }

    /**
     * Cleared first, so a repeated call does not list devices twice.
     */
    private void setData(){
        Cursor cursor = mDB.rawQuery(SQL, null);
        devData.clear();
        while(cursor.moveToNext()){
            Map<String, Object> devMap = new HashMap<String, Object>();
            devMap.put("id", cursor.getInt(0));
            devMap.put("name", cursor.getString(1));
            devData.add(devMap);
        }
        cursor.close();
    }
    
    @Override
    public void onDestroyView() {
        // After this the database is closed, so setData must not run again until the next
        // onCreateView.
        if(mDB != null && mDB.isOpen()){
            mDB.close();
            mDB = null;
        }
        super.onDestroyView();
    }
    
    private class DeviceAdapter extends ArrayAdapter<Object>{
        private LayoutInflater mInflater;
        private int mResouce;
        
        class ViewHolder {
            TextView deviceId;
            TextView deviceName;
        }
        
        public DeviceAdapter(Context context, int textViewResourceId,
                @SuppressWarnings("rawtypes") List objects) {
            super(context, textViewResourceId, objects);
            mInflater = LayoutInflater.from(context);
            mResouce = textViewResourceId;
        }

        @Override
        public int getCount() {
            // Counts devData directly, the same list given to super.
            return devData.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
        if(convertView==null){
            holder=new ViewHolder();
            convertView=mInflater.inflate(mResouce, null);
            holder.deviceId=(TextView) convertView.findViewById(R.id.device_item_id);
            holder.deviceName=(TextView) convertView.findViewById(R.id.device_item_desc);
            convertView.setTag(holder);
        }
        else{
            holder=(ViewHolder) convertView.getTag();
        }
        // A missing id throws here, while String.valueOf on the next line turns a missing name
        // into the text null.
        String deviceId=devData.get(position).get("id").toString();
        String deviceNameStr=String.valueOf(devData.get(position).get("name"));
        holder.deviceId.setText(deviceId);
        holder.deviceName.setText(deviceNameStr);
        return convertView;
        }
    }
}
