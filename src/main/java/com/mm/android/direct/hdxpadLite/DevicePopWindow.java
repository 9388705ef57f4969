/*
 * Shows a focusable popup holding a collapsible tree of favorites, groups, devices and their
 * channels, read from a SQLite database, and reports the picked channel to a DevicePopListener.
 * InitDeviceData loads every node once into mAllList and seeds mParentList, the rows actually
 * shown, with the top-level nodes. The click handler expands or collapses nodes by copying rows
 * between the two lists, and TreeViewAdapter draws mParentList indented by level. Picking a leaf
 * calls onClick and closes the popup. Any dismissal calls onDismiss and then clear(); after that
 * mContext is null and showPopWindow returns false, so an instance can be shown only once.
 */
package com.mm.android.direct.hdxpadLite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class DevicePopWindow {
    private PopupWindow mPopupWindow;
    private SQLiteDatabase mDataBase;
    private Context mContext;
    /**
     * Rows currently visible, in display order; the adapter and the click handler both index into
     * this list by position.
     */
    private ArrayList<ListElement> mParentList = new ArrayList<ListElement>();
    /**
     * Every node loaded from the database, in load order; expansion copies children out of it, so
     * this order decides the order of inserted rows.
     */
    private ArrayList<ListElement> mAllList = new ArrayList<ListElement>();
    private TreeViewAdapter mAdapter;

    private ListElement mCurrentElement;

    private DevicePopListener mListener = null;

    /**
     * Ids of the two synthetic nodes, the favorites root and the plain-favorites node under it;
     * the click handler and adapter compare ids and parent values against these.
     */
    private static final int FAVID = -3;
    private static final int SIMPLEID = -4;

    /**
     * Channel ids already open elsewhere; picking one of these shows a toast instead of reporting
     * it. A null list skips the check.
     */
    private ArrayList<Integer> mOpenList = null;

    public interface DevicePopListener {
        void onDismiss();

        void onClick(ListElement listElement);
    }

    /**
     * Only stores references; no query runs until showPopWindow.
     */
    public DevicePopWindow(Context context,SQLiteDatabase db,ArrayList<Integer> openList){
        mContext = context;
        mDataBase = db;
        mOpenList = openList;
    }

    public void setDevicePopListener(DevicePopListener listener){
        mListener  = listener;
    }

    /**
     * Builds the list content before creating the window, so the adapter is in place when it first
     * shows. Returns false without showing anything once clear() has run, because clear() nulls
     * mContext.
     */
    public boolean showPopWindow(View root,int w,int h, int x,int y){
        if (mContext == null){
            return false;
        }

        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popView = inflater.inflate(R.layout.livepreview_list, null);
        popView.setBackgroundResource(R.drawable.popwindow_bg);

        InitDeviceData(popView);

        mPopupWindow = new PopupWindow(popView, w, h);

        // The background drawable together with setFocusable lets the popup take key events and
        // close on back or an outside touch, which goes through the dismiss listener below.
        Drawable bgDrawable = mContext.getResources().getDrawable(R.drawable.dh_background);

        mPopupWindow.setBackgroundDrawable(bgDrawable);

         mPopupWindow.setFocusable(true);
         mPopupWindow.update();

        mPopupWindow.showAtLocation(root, Gravity.TOP| Gravity.LEFT, x,y);
        // Every dismissal, whether from hidePopWindow or from the user, notifies the listener
        // first and only then releases the data.
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
            	if(mListener!=null){
            		mListener.onDismiss();
            	}
                clear();
            }
        });

        return true;
    }

    public void dismiss(){
        hidePopWindow();
    }

    private void  clear(){
        mParentList.clear();
        mParentList = null;
        mAllList.clear();
        mAllList = null;

        mContext = null;
        mDataBase = null;
        mAdapter = null;

        mListener = null;

    }

    /**
     * Dismisses only when showing, then drops the window; the dismiss listener then runs clear().
     * A second call finds mPopupWindow null and does nothing.
     */
    private void hidePopWindow(){
        if (mPopupWindow != null){
            if(mPopupWindow.isShowing()){
                mPopupWindow.dismiss();
                mPopupWindow = null;
            }

        }
    }

    /**
     * Loads the whole tree in one pass: favorites root, the plain-favorites node and its favorite
     * channels, each group with its channels, then each device with its channels. Only the
     * favorites root and the devices go into mParentList, so the tree opens fully collapsed.
     */
    private void InitDeviceData(View root){
        mParentList.clear();
        mAllList.clear();

        ListElement tempFav = new ListElement(FAVID,-1,mContext.getString(R.string.favorite),false,true,-2,null,0, false,1,0, -1);
        mParentList.add(tempFav );
        mAllList.add(tempFav);

        // Joins each favorite channel to its device to get the device name shown beside it.
        String sql = "SELECT c.id,c.num,c.name,d.devicename FROM channels c,devices d WHERE c.isfavorite = 1  AND d.id = c.did";
        Cursor channelC = mDataBase.rawQuery(sql, null);

        // The -3 and -4 passed here and for the favorite channels below equal FAVID and SIMPLEID;
        // the click handler matches these values against node ids to find each node's children.
        tempFav = new ListElement(SIMPLEID,-1,mContext.getString(R.string.favorite_simple),true,true,-3,null,1, false,1,0, -1);
        mAllList.add(tempFav);
        while (channelC.moveToNext()) {
            tempFav = new ListElement(channelC.getInt(0),channelC.getInt(1),channelC.getString(2),true,false,-4,channelC.getString(3),1, false,1,1,-1);
            mAllList.add(tempFav);
        }
        channelC.close();

        sql = "SELECT id,name,channelMap FROM groups";
        Cursor groupC = mDataBase.rawQuery(sql, null);

        while (groupC.moveToNext()) {
            int id = groupC.getInt(0);
            String gName = groupC.getString(1);
            tempFav = new ListElement(id,-1,gName,true,true,-3,null,1, false,1,0, -1);
            mAllList.add(tempFav);
            String map = groupC.getString(2);
            // channelMap holds comma-separated entries of the form channel&previewNumber; for
            // "12&0,15&3" channel 12 is added with previewNum 0 and channel 15 with previewNum 3.
            // Each entry needs the part after &, since ids[1] is read.
            String[] maps = map.split(",");
            for (int i = 0;i < maps.length;i++){
                String[] ids = maps[i].split("&");
                String cid = ids[0];
                // One query per map entry; a channel id with no matching row adds nothing.
                sql = "SELECT c.id,c.name,d.devicename,c.num FROM channels c,devices d WHERE d.id = c.did AND c.id = " + cid;
                Cursor channelForGroupC = mDataBase.rawQuery(sql, null);
                while (channelForGroupC.moveToNext()) {
                    // Group channels carry the group id as the last argument, where other nodes
                    // pass -1; group expansion matches it through getGroupId and the adapter uses
                    // it to tell group channels apart.
                    ListElement temEle = new ListElement(channelForGroupC.getInt(0),channelForGroupC.getInt(3),channelForGroupC.getString(1),true,false,-2,channelForGroupC.getString(2),2, false,1,0,id);
                    temEle.previewNum = Integer.valueOf(ids[1]);
                    mAllList.add(temEle);
                }
                channelForGroupC.close();

            }

        }
        groupC.close();

        sql = "SELECT id,devicename FROM devices";
        Cursor deviceC = mDataBase.rawQuery(sql, null);

        while (deviceC.moveToNext()) {
            int deviceid = deviceC.getInt(0);
            String deviceName = deviceC.getString(1);
            ListElement element = new ListElement(deviceid,-1,deviceName,false,true,-2,null,0, false,1,0, -1);
            mParentList.add(element);
            mAllList.add(element);
            sql = "SELECT id,num,name,isfavorite FROM channels WHERE did = " + deviceid;
            Cursor channelCC = mDataBase.rawQuery(sql, null);
            while (channelCC.moveToNext()) {
                // Device channels carry the device id, which getParent() matches when that device
                // is expanded.
                element = new ListElement(channelCC.getInt(0),channelCC.getInt(1),channelCC.getString(2),true,false,deviceid,deviceName,1, false,1,channelCC.getInt(3), -1);
                mAllList.add(element);
            }
            channelCC.close();
        }
        deviceC.close();


        // With a null root only the two lists are filled.
        if (root != null)
            InitDeviceList(root);
    }

    //deviceTree list
    private ListView mDeviceTreeList;

    private void InitDeviceList(View root) {
        mDeviceTreeList = (ListView) root.findViewById(R.id.livePreview_list);
        mAdapter = new TreeViewAdapter(mContext);
        mDeviceTreeList.setAdapter(mAdapter);
        mDeviceTreeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {

                // position indexes mParentList because the adapter shows exactly that list.
                mCurrentElement = mParentList.get(position);

                // Rows without children are channels: one already in mOpenList is refused with a
                // toast and the popup stays open; otherwise it is reported and the popup closes.
                if(!mCurrentElement.isMhasChild()){
                    if (mOpenList !=  null){
                        int length = mOpenList.size();
                        for(int i = 0; i<length;i++){
                            int openID = mOpenList.get(i);
                            if (openID == mCurrentElement.getId()){
                                String text = mContext.getString(R.string.channel_is_bind);
                                Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    }

                    if(mListener!=null){
                        mListener.onClick(mCurrentElement);
                    }
                    hidePopWindow();
                    return;
                }

                ArrayList<ListElement> temp = new ArrayList<ListElement>();

                // Collapsing removes the run of rows below with a greater level, i.e. the whole
                // visible subtree: for a level-0 device at position 2 with channels at 3 and 4 and
                // another device at 5, rows 3 and 4 are removed.
                if (mCurrentElement.isExpanded()) {
                    mCurrentElement.setExpanded(false);
                    int nextPosition = position + 1;
                    while (nextPosition < mParentList.size()) {
                        if (mCurrentElement.getLevel() < mParentList
                                .get(nextPosition).getLevel())
                            temp.add(mParentList.get(nextPosition));
                        else
                            break;
                        nextPosition++;
                    }
                    mParentList.removeAll(temp);
                    mAdapter.notifyDataSetChanged();
                    return;
                }
                // Top-level nodes (the favorites root and devices) find their children by
                // getParent() equal to their id.
                if(!mCurrentElement.isMhasParent()){
                    mCurrentElement.setExpanded(true);
                    int curLevel = mCurrentElement.getLevel();
                    int addLevel = curLevel + 1;
                    int nextPos = mAllList.size() - 1;
                    // walking backwards and always inserting right below the parent keeps the original order
                    while (nextPos > 0) {
                        if (mCurrentElement.getId() == mAllList.get(nextPos).getParent()) {
                            int rleve;
                            rleve = addLevel;
                            // Children go one level below the clicked row and start collapsed, so
                            // an expanded flag left over from an earlier open does not show the
                            // wrong arrow.
                            mAllList.get(nextPos).setLevel(rleve);
                            mAllList.get(nextPos).setExpanded(false);
                            mParentList.add(position + 1, mAllList.get(nextPos));
                        }
                        nextPos--;
                    }
                }else{
                    // Nodes that are themselves children (the plain-favorites node and groups)
                    // match by group id, or, for the plain-favorites node, by a parent value equal
                    // to SIMPLEID, which its favorite channels carry.
                    mCurrentElement.setExpanded(true);
                    int curLevel = mCurrentElement.getLevel();
                    int addLevel = curLevel + 1;
                    int nextPos = mAllList.size() - 1;
                    while (nextPos > 0) {
                        if (mCurrentElement.getId() == mAllList.get(nextPos).getGroupId() || (mCurrentElement.getId()==SIMPLEID&&mAllList.get(nextPos).getParent()==SIMPLEID))  {
                            int rleve;
                            rleve = addLevel;
                            mAllList.get(nextPos).setLevel(rleve);
                            mAllList.get(nextPos).setExpanded(false);
                            mParentList.add(position + 1, mAllList.get(nextPos));
                        }
                        nextPos--;
                    }
                }
                // The adapter reads mParentList directly, so it must be told after each insert or
                // removal.
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * List Adapter
     */
    private class TreeViewAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        /**
         * Arrow icons for collapsed and expanded rows.
         */
        private int mIconCollapse = R.drawable.list_header_fold;
        private int mIconExpand = R.drawable.list_header_unfold;

        public TreeViewAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mParentList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the element; the click handler reads mParentList
            // itself.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class  ViewHolder{
            ImageView Expandicon;
            ImageView deviceIcon;
            TextView deviceName;
            TextView channelName;
            ImageView channelIcon;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.changel_item, null);
                holder = new ViewHolder();
                holder.Expandicon = (ImageView) convertView.findViewById(R.id.changel_id);
                holder.deviceIcon = (ImageView) convertView.findViewById(R.id.changel_icon);
                holder.deviceName = (TextView) convertView.findViewById(R.id.changel_item_dname);
                holder.channelName = (TextView) convertView.findViewById(R.id.changel_item_cname);
                holder.channelIcon = (ImageView) convertView.findViewById(R.id.change_item_icon);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Every property some branch changes is reset below, because a recycled row keeps the
            // look of whatever it showed last.
            convertView.setVisibility(View.VISIBLE);

            int level = mParentList.get(position).getLevel();
            // Indents 35 pixels per level; a level-2 row gets 70.
            holder.Expandicon.setPadding(35 * level, holder.Expandicon.getPaddingTop(),
                    0, holder.Expandicon.getPaddingBottom());

            ListElement l = mParentList.get(position);
            holder.channelIcon.setVisibility(View.GONE);
            holder.channelName.setTextSize(13);
            holder.channelName.setTypeface(null, Typeface.NORMAL);
            holder.deviceIcon.setVisibility(View.GONE);
            convertView.setBackgroundResource(R.drawable.item_background);

            // Top-level rows get a bold 18sp title, an arrow, and the favorites icon for FAVID or
            // the device icon otherwise.
            if(!l.isMhasParent()){
                holder.channelName.setVisibility(View.VISIBLE);
                holder.channelName.setText(l.getName());
                holder.channelName.setTextSize(18);
                holder.channelName.setTypeface(null, Typeface.BOLD);
                holder.deviceName.setVisibility(View.GONE);
                holder.Expandicon.setVisibility(View.VISIBLE);
                holder.deviceIcon.setVisibility(View.VISIBLE);
                if(l.isExpanded()){
                    holder.Expandicon.setImageResource(mIconExpand);
                }else{
                    holder.Expandicon.setImageResource(mIconCollapse);
                }
                if(l.getId()==FAVID){
                    holder.deviceIcon.setImageResource(R.drawable.list_favorite);
                }else{
                    holder.deviceIcon.setImageResource(R.drawable.device_normal);
                }
            }else{
                // Middle rows (the plain-favorites node and groups) show their name in the device
                // field next to an arrow.
                if(l.isMhasChild()){
                    holder.deviceName.setVisibility(View.VISIBLE);
                    holder.deviceName.setText(l.getName());
                    holder.channelName.setVisibility(View.GONE);
                    holder.Expandicon.setVisibility(View.VISIBLE);
                    if(!l.isExpanded()){
                        holder.Expandicon.setImageResource(mIconCollapse);
                    }else{
                        holder.Expandicon.setImageResource(mIconExpand);
                    }
                }else{
                    // Channel rows drop the row background and pull the indent back one level, so
                    // a level-2 channel gets 35 pixels; the arrow is INVISIBLE rather than GONE so
                    // it still takes its space.
                    convertView.setBackgroundResource(0);
                    holder.Expandicon.setPadding(35 * (level - 1), holder.Expandicon.getPaddingTop(),
                            0, holder.Expandicon.getPaddingBottom());
                    holder.Expandicon.setVisibility(View.INVISIBLE);
                    holder.deviceIcon.setVisibility(View.VISIBLE);
                    holder.deviceIcon.setImageResource(R.drawable.channel);
                    holder.deviceName.setVisibility(View.VISIBLE);
                    holder.deviceName.setText(l.getName());
                    holder.channelName.setVisibility(View.VISIBLE);
                    holder.channelName.setText(l.getParentName());
                    // The parent name, set at load to the channel's device name, shows only under
                    // favorites or groups; under a device it is hidden because the device row
                    // above already names it.
                    if(l.getParent()==SIMPLEID||l.getGroupId()!=-1){

                    }else{
                        holder.channelName.setVisibility(View.GONE);
                    }
                }
            }

            return convertView;
        }
    }

}
