/*
 * Lets the user pick favorite channels from a two-level list of devices and their channels read
 * from devicechannel.db. initData puts every device into mParentList, the rows actually shown, and
 * every device and channel into mAllList; tapping a device row expands or collapses it by copying
 * its channels from mAllList into mParentList or removing them again. Tapping a channel row
 * toggles a check icon: new picks are collected in tempList and written as isfavorite = 1 only
 * when the title-bar confirm button is pressed, while unchecking a channel that is already a
 * favorite asks first and clears the flag at once. TreeViewAdapter draws mParentList, and the
 * database opened in onCreateView is closed in onDestroyView.
 */
package com.mm.android.direct.hdxpadLite;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class EditFavoriteFragment extends Fragment {
    
    /**
     * Rows currently displayed, in display order; adapter positions index straight into it, and it
     * starts with device rows only.
     */
    private ArrayList<ListElement> mParentList = new ArrayList<ListElement>();
    /**
     * Every device followed by its channels, filled once by initData and used as the source when a
     * device is expanded.
     */
    private ArrayList<ListElement> mAllList = new ArrayList<ListElement>();
    private SQLiteDatabase mDB;
    private TreeViewAdapter mAdapter = null;
    /**
     * Row last tapped; the confirm handler of the unfavorite dialog reads it after the tap has
     * returned.
     */
    private ListElement current;
    /**
     * Check icon of the last tapped channel row, hidden again by the unfavorite dialog.
     */
    private View iconView;
    /**
     * Channels checked in this session and not yet saved; confirm marks each of them as favorite.
     */
    private ArrayList<ListElement> tempList = new ArrayList<ListElement>();
    

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
    {       
    	// initData queries the database right away, so the database is opened before the list is
    	// built.
    	mDB = this.getActivity().openOrCreateDatabase("devicechannel.db", 0, null);    		
    	View view = inflater.inflate(R.layout.list, container, false);
    	initData();
    	getViewElement(view);  	
        return view;
    }
    
    /**
     * Device elements are built with parent -1 and channel elements with their device's id as
     * parent, which is how the expand step finds a device's channels. Each channel's isfavorite
     * value comes from the database, and one channels query runs per device.
     */
    private void initData()
    {
    	String deviceSQL = "SELECT id,devicename FROM devices";
        Cursor deviceCursor = mDB.rawQuery(deviceSQL, null);
        while (deviceCursor.moveToNext())
		{  
        	int deviceId = deviceCursor.getInt(0);
        	String deviceName = deviceCursor.getString(1);
        	ListElement deviceEle = new ListElement(deviceId, -1, deviceName, false, true, -1, null, 0, false, 1, 0, -1);
        	mParentList.add(deviceEle);
        	mAllList.add(deviceEle);
        	
        	String channelSQL = "SELECT id,num,name,isfavorite FROM channels WHERE did = " + deviceId;
        	Cursor channelCursor = mDB.rawQuery(channelSQL, null);
        	while (channelCursor.moveToNext())
           	{	
        		ListElement channelEle = new ListElement(channelCursor.getInt(0), channelCursor.getInt(1), channelCursor.getString(2), true, false, deviceId, deviceName, 1, false, 1, channelCursor.getInt(3), -1);
        		mAllList.add(channelEle);
        	}
        	channelCursor.close();
		}
		deviceCursor.close();
     }
    
    private void getViewElement(View view)
    {   	
    	final ListView listView = (ListView)view.findViewById(R.id.item_list);
    	// Back pops the back stack without saving anything held in tempList.
    	Button backButton = (Button)getActivity().findViewById(R.id.left_button);
    	backButton.setText(R.string.back);
        backButton.setTextColor(Color.WHITE);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{				
				FragmentManager fm = getFragmentManager();
    	        fm.popBackStack();
			}
		});

    	TextView titleView = (TextView)getActivity().findViewById(R.id.right_title);
    	titleView.setText(R.string.favorite);
    	
    	// These title-bar buttons belong to the activity and are reconfigured here for this
    	// screen.
    	Button editBtn = (Button)getActivity().findViewById(R.id.right_button);
		editBtn.setText(R.string.confirm);
		editBtn.setTextColor(Color.WHITE);
		editBtn.setVisibility(View.VISIBLE);
		editBtn.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{	
				// Each pending pick gets its own UPDATE; existing favorites never enter tempList
				// because their icon starts visible, so tapping them takes the dialog path
				// instead.
				int len = tempList.size();
				for(int i = 0;i < len;i++)
				{
					String updateSQL = "UPDATE channels SET isfavorite = 1 WHERE id = " + tempList.get(i).getId();
					mDB.execSQL(updateSQL);					
				}	
			    FavoriteManageFragment favoriteManageFragment = new FavoriteManageFragment();
			    FragmentManager fm = getFragmentManager();
			    FragmentTransaction ft = fm.beginTransaction();
			    ft.replace(R.id.device_list_frage, favoriteManageFragment);
			    ft.commit();    
			}
		});
		
    	mAdapter = new TreeViewAdapter(getActivity());
    	listView.setAdapter(mAdapter);
    	((View)listView.getParent()).setBackgroundColor(0);
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
    	{
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id)
			{
				// position indexes mParentList because getCount returns its size.
				current = null;
				current = mParentList.get(position);
				if (current.isMhasChild()) 
				{
					if (current.isExpanded()) 
					{
						current.setExpanded(false);
						ArrayList<ListElement> temp = new ArrayList<ListElement>();
						// Collapsing removes the rows after the device whose level is deeper than
						// its own, stopping at the next row of the same or lower level; a device
						// at row 0 with three channels loses rows 1 to 3.
						for (int i = position + 1; i < mParentList.size() && current.getLevel() < mParentList.get(i).getLevel(); i ++) 
						{
							temp.add(mParentList.get(i));
						}
						mParentList.removeAll(temp);
						mAdapter.notifyDataSetChanged();
					} 
					else 
					{
						current.setExpanded(true);
						int level = current.getLevel();
						int iLevel = level + 1;
						// Expanding scans mAllList from the end and inserts each child at position
						// + 1 (i is reset to 1 for each j), so later channels are pushed down and
						// channels A, B, C end up shown as A, B, C. Each child's level becomes the
						// device's level plus one. The scan stops before index 0, which initData
						// always fills with the first device.
						for (int j = mAllList.size() - 1; j > 0; j--) 
						{
							int i = 1;
							if (current.getId() == mAllList.get(j).getParent() )
							{
								mAllList.get(j).setLevel(iLevel);
								mAllList.get(j).setExpanded(false);
								mParentList.add(position + i,mAllList.get(j));
								i ++;
							}
						}
						mAdapter.notifyDataSetChanged();
					}
				} 
				else
				{
					// For a channel row, the visibility of the row's check icon decides whether
					// the tap adds or removes the selection.
					RelativeLayout r =  (RelativeLayout)v;
					iconView = r.findViewById(R.id.change_item_icon);
					if(iconView.getVisibility() == View.INVISIBLE)
					{
						// Flagged with setShow so the adapter keeps the icon visible when the row
						// is redrawn or recycled.
						tempList.add(current);
						iconView.setVisibility(View.VISIBLE);
						current.setShow(true);
						v.invalidate();
					}
					else
					{
						// A visible icon on a stored favorite means unfavoriting, which is written
						// to the database as soon as it is confirmed.
						if(current.getIsFavorite() == 1)
						{
							final int channelId = current.getId();
							new AlertDialog.Builder(getActivity())
		    			        .setTitle(R.string.dahua)
		    			        .setMessage(R.string.cancel_channel_favorite)
		    			        .setCancelable(false)
		    			        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() 
		    			        {
		    			            @Override
		    			            public void onClick(DialogInterface dialog, int id) 
		    			            {
		    			            	String sql = "UPDATE channels SET isfavorite = 0 WHERE id = " + channelId;
		    							mDB.execSQL(sql);
		    							current.setIsFavorite(0);
		    							iconView.setVisibility(View.INVISIBLE);
		    						}
		    			        })
		    			        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
		    			        {
		    			            public void onClick(DialogInterface dialog, int which) 
		    			            {
		    			                 dialog.cancel();
		    			            }
		    			        })
		    			        .show();
						}
						else
						{
							// A pick not yet saved is simply dropped from the pending list.
							tempList.remove(current);
							iconView.setVisibility(View.INVISIBLE);
							current.setShow(false);				
						}
					}
				}
			}
        });
    }
    
    /**
     * Draws the rows of mParentList with one layout for both kinds: device rows use the
     * channelName text view in bold at size 18 with an expand arrow, and channel rows use the
     * deviceName text view with no arrow plus a check icon.
     */
    private class TreeViewAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;
        private int mIconCollapse = R.drawable.list_header_fold;
        private int mIconExpand = R.drawable.list_header_unfold;
        class ViewHolder
        {
        	ImageView Expandicon;
        	ImageView deviceIcon;
            TextView deviceName;
            TextView channelName;
            ImageView channelIcon;
        }
        
        public TreeViewAdapter(Context context) 
        {
            mInflater = LayoutInflater.from(context);
        }
        
        @Override
        public int getCount() 
        {
            return mParentList.size();
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            if (convertView == null) 
            {
                // Child views are looked up once per inflated row and kept in the tag, so recycled
                // rows reuse them.
                convertView = mInflater.inflate(R.layout.changel_item, null);
                holder = new ViewHolder();               
                holder.Expandicon = (ImageView)convertView.findViewById(R.id.changel_id);
                holder.deviceIcon = (ImageView)convertView.findViewById(R.id.changel_icon);
                holder.deviceName = (TextView)convertView.findViewById(R.id.changel_item_dname);
                holder.channelName = (TextView)convertView.findViewById(R.id.changel_item_cname);
                holder.channelIcon = (ImageView)convertView.findViewById(R.id.change_item_icon);          
                convertView.setTag(holder);
            } 
            else 
            {
                holder = (ViewHolder) convertView.getTag();
            }     	
            convertView.setBackgroundResource(R.drawable.item_background);
            int level = mParentList.get(position).getLevel();
            // Indents by 35 pixels per level: a level 0 device gets no left padding and a level 1
            // channel gets 35.
            holder.Expandicon.setPadding(35 * level, holder.Expandicon.getPaddingTop(), 0,holder.Expandicon.getPaddingBottom());
            ListElement l = mParentList.get(position);
            // Reset on every bind because convertView may come from another row whose icon was
            // shown.
            holder.channelIcon.setVisibility(View.INVISIBLE);
            if (!l.isMhasParent()) 
            {
            	holder.deviceIcon.setVisibility(View.VISIBLE);
            	holder.deviceIcon.setImageResource(R.drawable.device_normal);
            	holder.channelName.setVisibility(View.VISIBLE);
            	holder.channelName.setText(l.getName());
            	holder.channelName.setTextSize(18);
            	holder.channelName.setTypeface(null, Typeface.BOLD);
            	holder.deviceName.setVisibility(View.GONE);
            	holder.Expandicon.setVisibility(View.VISIBLE);
                if (l.isExpanded())
                {
                	holder.Expandicon.setImageResource(mIconExpand);
                } 
                else
                {
                	holder.Expandicon.setImageResource(mIconCollapse);
                }
            } 
            else 
            {
            	convertView.setBackgroundResource(R.drawable.favorite_list_backgroud);
            	holder.Expandicon.setVisibility(View.INVISIBLE);
            	holder.deviceIcon.setVisibility(View.VISIBLE);
            	holder.deviceIcon.setImageResource(R.drawable.channel);
            	holder.deviceName.setVisibility(View.VISIBLE);
            	holder.deviceName.setText(l.getName());
            	holder.channelName.setVisibility(View.GONE);
            	// The check icon is shown for stored favorites and for pending picks alike.
            	if(l.getIsFavorite() == 1)
            	{
            		holder.channelIcon.setVisibility(View.VISIBLE);
            	}
            	
            	if (l.isShow())
            	{
            		holder.channelIcon.setVisibility(View.VISIBLE);
            	}
            }
            return convertView;
        }
        
        @Override
        public Object getItem(int position) 
        {
            // Returns the position itself, not the element; the click listener reads mParentList
            // directly.
            return position;
        }
        
        @Override
        public long getItemId(int position) 
        {
            return position;
        }       
    }
	
	@Override
	public void onDestroyView() 
	{
		// Closes the handle opened in onCreateView; picks left in tempList without confirm are
		// never written.
		if (mDB != null && mDB.isOpen())
    	{
    		mDB.close();
    		mDB = null;
    	} 
		super.onDestroyView();
	}
}
