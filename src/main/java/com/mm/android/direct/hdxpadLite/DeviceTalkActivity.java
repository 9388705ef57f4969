/*
 * Lists every device from the local devicechannel.db and marks the one whose id came in as the
 * talkId extra. A different device that is clicked is returned to the caller as talkId with
 * RESULT_OK, while clicking the marked one only shows a toast. Each row keeps its device id as the
 * hint of its name TextView, and the click handler reads it back from there. The database opened
 * in InitData stays open until onDestroy.
 */
package com.mm.android.direct.hdxpadLite;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceTalkActivity extends ListActivity {
    private List<Map<String, Object>> mDeviceList;
    private SQLiteDatabase mDB;
    private static final String SQL = "select id,devicename from devices";
    private int mTalkDeviceId;

    private myAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, or the feature request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_manager);

        // Data before UI, because the adapter is built on mDeviceList.
        InitData();
        InitUI();
    }

    private void InitUI(){
        mAdapter = new myAdapter(this, R.layout.device_talk_item, mDeviceList);
        setListAdapter(mAdapter);
    }

    private void InitData(){
        Intent intent = getIntent();
        // -1 when the caller sends no talkId, so no row is marked unless a device id is -1.
        mTalkDeviceId = intent.getIntExtra("talkId", -1);

        mDB = openOrCreateDatabase("devicechannel.db", MODE_PRIVATE, null);
        mDeviceList = new ArrayList<Map<String, Object>>();

        // load all devices to show as list
        Cursor c = mDB.rawQuery(SQL, null);

        mDeviceList.clear();
        while (c.moveToNext()) {
            Map<String, Object> devMap = new HashMap<String, Object>();
            devMap.put("id", c.getInt(0));
            devMap.put("name", c.getString(1));

            mDeviceList.add(devMap);
        }
        c.close();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Intent intent = new Intent();
        // Relies on the row being a RelativeLayout whose second child is the name TextView, since
        // the device id is read from that view's hint; reordering the row layout breaks this cast.
        RelativeLayout r = (RelativeLayout)v;
        TextView tv = (TextView)r.getChildAt(1);
        int clickID = Integer.parseInt(tv.getHint().toString());
        // Picking the current device keeps the activity open.
        if (clickID == mTalkDeviceId){
            Toast.makeText(this, R.string.talk_opend, Toast.LENGTH_SHORT).show();
        }
        else {
            intent.putExtra("talkId", clickID);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private class myAdapter extends ArrayAdapter<Object> {

        private LayoutInflater mInflater;
        private int mResouce;
        class ViewHolder{
            TextView deviceName;
            ImageView deviceIcon;
        }
        @Override
        public int getCount() {
            // Counts mDeviceList itself, the same list handed to the superclass.
            return mDeviceList.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null){
                holder = new ViewHolder();

                convertView = mInflater.inflate(mResouce,null);
                holder.deviceName = (TextView)convertView.findViewById(R.id.device_talk_desc);
                holder.deviceIcon = (ImageView)convertView.findViewById(R.id.device_talk_icon);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder)convertView.getTag();
            }
            // The id is stored as the hint, where onListItemClick reads it back; a hint is only
            // drawn when the text is empty.
            String devid = mDeviceList.get(position).get("id").toString();
            String text = String.valueOf(mDeviceList.get(position).get("name"));
            holder.deviceName.setText(text);
            holder.deviceName.setHint(devid);
            // Hidden on every bind because rows are recycled; only the current talk device shows
            // the icon.
            holder.deviceIcon.setVisibility(View.GONE);

            if (mTalkDeviceId == Integer.parseInt(devid)){
                holder.deviceIcon.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        public myAdapter(Context context, int textViewResourceId,
                List objects) {
            super(context, textViewResourceId, objects);
            mInflater = LayoutInflater.from(context);
            mResouce = textViewResourceId;
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the database opened in InitData.
        if (mDB != null && mDB.isOpen()){
            mDB.close();
            mDB = null;
        }

        super.onDestroy();
    }

}
