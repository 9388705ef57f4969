/*
 * Shows a form for adding or editing one device record in the local devicechannel.db database, and
 * wires the activity's shared title-bar buttons to save or cancel. The arguments set by
 * newInstance choose the mode: type 0 inserts a new devices row plus one channels row per channel
 * inside a transaction, and type 1 preloads the row by id through getEdit and setEdit and then
 * updates it. Both save paths call validate first, which checks the fields in a fixed order and
 * queries the same database for duplicate names and address/port pairs. Each save or cancel that
 * leaves the form replaces the content of device_list_frage with a new DeviceListFragment, and
 * onDestroyView closes the database opened in onCreateView.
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
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.UUID;

public class EditDeviceFragment extends Fragment 
{
    /**
     * Form fields, found in the inflated device_edit layout, so they are only usable between
     * onCreateView and onDestroyView.
     */
    private EditText mNameView;
    private EditText mAddressView;
    private EditText mPortView;
    private EditText mUserNameView;
    private EditText mPassWordView;
    private EditText mChannelCountView;
    private InputMethodManager mInputManager;
    /**
     * Opened in onCreateView and closed in onDestroyView; every query here and in the click
     * listeners goes through this handle.
     */
    private SQLiteDatabase mDB;
    
    /**
     * Values loaded from the edited row by getEdit. They stay null in add mode, so the "unchanged"
     * comparisons in validate never match and the duplicate checks always run. Port and channel
     * count are held as the text of the stored integers, so they compare as text against the
     * trimmed field input.
     */
    private String mPreAddress;
    private String mPrePort;
    private String mPreUserName;
    private String mPrePassWord;
    private String mPreCount;
    private String mPreName;
    
    /**
     * Longest device name accepted after trimming; an 81-character name is rejected.
     */
    private final static int NAME_LENGHT = 80;
    /**
     * Highest accepted port; validate also rejects anything below 1.
     */
    private final static int PORT_MAX = 65535;
    
    /**
     * Packs the mode (0 add, 1 edit), the row id to edit and an optional title-bar text into the
     * arguments read back in onCreateView; id is only read in edit mode, and a null title falls
     * back to the device_manager string.
     */
    public static EditDeviceFragment newInstance(int type,int id,String title)
    {
    	EditDeviceFragment fragmentEdit = new EditDeviceFragment();  
        //set list args
        Bundle bundle = new Bundle();  
        bundle.putInt("type", type);  
        bundle.putInt("id", id);
        bundle.putString("title",title);
        fragmentEdit.setArguments(bundle);  
        return fragmentEdit;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
    {
    	// The database is opened before the views are set up so that getEdit, called further down
    	// in edit mode, can read from it.
    	mDB = this.getActivity().getBaseContext().openOrCreateDatabase("devicechannel.db", 0, null);
    	View view = inflater.inflate(R.layout.device_edit, container, false);
    	
    	mNameView = (EditText)view.findViewById(R.id.device_edit_name);
    	mAddressView = (EditText)view.findViewById(R.id.device_edit_address);
    	mPortView = (EditText)view.findViewById(R.id.device_edit_port);
    	mUserNameView = (EditText)view.findViewById(R.id.device_edit_user_name);
    	mPassWordView = (EditText)view.findViewById(R.id.device_edit_password);
    	mChannelCountView = (EditText)view.findViewById(R.id.device_edit_channel);
    	mInputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    	
    	// The title, save and cancel buttons belong to the activity's layout, not this fragment's,
    	// so each new fragment rewrites their text and replaces their click listeners.
    	TextView tv = (TextView)this.getActivity().findViewById(R.id.right_title);
        String title = getArguments().getString("title");
        if (title == null)  
    	{
        	tv.setText(R.string.device_manager);
    	} 
    	else 
    	{
    		tv.setText(title);
    	}
        
    	// Any type other than 0 or 1 sets up only the cancel button below.
    	int type = getArguments().getInt("type");
    	// 0: add a new device, 1: edit an existing one
    	if (type == 0)
    	{
    		Button saveBtn = (Button)this.getActivity().findViewById(R.id.right_button);
    		saveBtn.setText(R.string.save);
    		saveBtn.setVisibility(View.VISIBLE);
    		saveBtn.setTextColor(Color.WHITE);
    		
    		saveBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					if(validate())
					{					
						// The device insert, the id lookup and the channel inserts share one
						// transaction, so a failure anywhere rolls back the device row as well.
						mDB.beginTransaction();
						try
						{
							// Stays -1 if sqlite_sequence has no devices entry, in which case no
							// channel rows are written.
							int did = -1;
							// A random UUID string is stored in the uid column of each new device.
							UUID cdate = UUID.randomUUID();
					        String sql_insert = "INSERT INTO devices(ip,port,username,password,devicename,channelcount,uid) VALUES(?,?,?,?,?,?,?)";
					        String strDeviceName = mNameView.getText().toString().trim();
					        mDB.execSQL(sql_insert, new Object[]{
					        		mAddressView.getText().toString().trim(),
					        		mPortView.getText().toString().trim(),
					        		mUserNameView.getText().toString().trim(),
					        		mPassWordView.getText().toString().trim(),
					        		strDeviceName,
					        		mChannelCountView.getText().toString().trim(),
					        		cdate.toString()
					        });
					        
					        // SQLite's sqlite_sequence table keeps the last AUTOINCREMENT value
					        // issued per table; read inside the same transaction it gives the id
					        // of the row just inserted.
					        String sql_get_id = "SELECT seq FROM  sqlite_sequence WHERE name = ?";
					        Cursor cursor = mDB.rawQuery(sql_get_id, new String[]{"devices"});
					        while(cursor.moveToNext())
							{
					        	did = cursor.getInt(0);
							}
					        cursor.close();
					        
					        if (did != -1)
					        {
					        	String sql_insert_channel = "INSERT INTO channels(did,num,name) VALUES(?,?,?)";
					        	// validate has already parsed this text and limited it to 1..128,
					        	// so the parse succeeds here.
					        	int channelCount = Integer.valueOf(mChannelCountView.getText().toString().trim());
					        	for (int i = 0; i < channelCount; i++)
					        	{
					        		// Each channel name is the text of the channel_id resource
					        		// plus a space and a two-digit, one-based number: i = 0 gives
					        		// "01", i = 11 gives "12", while the num column keeps the
					        		// zero-based i.
					        		String strChannel = getActivity().getString(R.string.channel_id);
					        		strChannel += (" " + String.format("%02d", i + 1));
					        		mDB.execSQL(sql_insert_channel, new Object[]
					        		{
					        				did,
								    		i,
								    		strChannel
					        		});
					        	}
					        }
					        // Only reached when every statement succeeded; without it,
					        // endTransaction in finally rolls everything back.
					        mDB.setTransactionSuccessful();
						}
						catch(Exception e)
						{
							// On any failure the error dialog is shown and the return skips the
							// navigation below, so the form stays open; finally still ends the
							// transaction.
							new AlertDialog.Builder(getActivity())
						    .setMessage(R.string.device_insert_databaseerror)
						    .setTitle(R.string.dahua)
						    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){
						       @Override
						       public void onClick(DialogInterface dialog, int which) {
						     
						       }
						    })
						    .show();
							return;
						}	
						finally
						{
							mDB.endTransaction();
						}
						
						// Reached only after a committed insert; returns to the device list.
						DeviceListFragment fragmentList = new DeviceListFragment();
				    	FragmentManager fm = getFragmentManager();
				    	FragmentTransaction ft = fm.beginTransaction();
				    	ft.replace(R.id.device_list_frage, fragmentList);
				    	ft.commit();   
					}					
				}
			});
    		
    	} 
    	else if (type == 1)
    	{
    		Button saveBtn = (Button)this.getActivity().findViewById(R.id.right_button);
    		saveBtn.setText(R.string.save);
    		saveBtn.setTextColor(Color.WHITE);
    		// Captured as final so the save listener updates the same row that getEdit loaded.
    		final int id = this.getArguments().getInt("id");
    		// Fills the fields and the mPre* values before validate can run.
    		getEdit(id);
    		
    		saveBtn.setOnClickListener(new View.OnClickListener()
    		{

				@Override
				public void onClick(View arg0)
				{
					if(validate())
					{
						// Only the devices row is written on edit; the channels table is not
						// touched here.
						String editSql = "UPDATE devices SET ip=?,port=?,username=?,password=?,devicename=?,channelcount=? WHERE id=?";
			    		mDB.execSQL(editSql,new Object[]{
			    				mAddressView.getText().toString().trim(),
			    				mPortView.getText().toString().trim(),
			    				mUserNameView.getText().toString().trim(),
			    				mPassWordView.getText().toString().trim(),
			    				mNameView.getText().toString().trim(),
			    				mChannelCountView.getText().toString().trim(),
			    				id
			    		});
			    		
			    		DeviceListFragment fragmentList = new DeviceListFragment();
				    	FragmentManager fm = getFragmentManager(); 
				    	FragmentTransaction ft = fm.beginTransaction();
				    	ft.replace(R.id.device_list_frage, fragmentList);
				    	ft.commit();
		    		}
				}
    			
    		});		
        }
    	// Cancel leaves the form without validating or writing anything and shows a fresh device
    	// list.
    	Button cancelBtn = (Button)this.getActivity().findViewById(R.id.left_button);
		cancelBtn.setText(R.string.cancel);
		cancelBtn.setTextColor(Color.WHITE);
		cancelBtn.setVisibility(View.VISIBLE);
		
		cancelBtn.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{               		
				DeviceListFragment fragmentList = new DeviceListFragment();
		    	FragmentManager fm = getFragmentManager(); 
		    	FragmentTransaction ft = fm.beginTransaction();
		    	ft.replace(R.id.device_list_frage, fragmentList);
		    	ft.commit();
			}
		});    			
    	return view;
    }
    
    /**
     * Loads the row with the given id into the mPre* fields and copies them into the form through
     * setEdit, once per returned row; with no matching row nothing is set and the fields stay
     * empty.
     */
    private void getEdit(int id)
    {
    	String sql = "SELECT ip,port,username,password,devicename,channelcount FROM devices WHERE id = ?";
        Cursor cursor = mDB.rawQuery(sql, new String[]{String.valueOf(id)});
        while(cursor.moveToNext())
        {
        	mPreAddress = cursor.getString(0);
        	// Port and channel count are read as integers and turned back into text, so a stored
        	// 37777 becomes "37777".
        	mPrePort = String.valueOf(cursor.getInt(1));
        	mPreUserName = cursor.getString(2);
        	mPrePassWord = cursor.getString(3);
        	mPreName = cursor.getString(4);
        	mPreCount = String.valueOf(cursor.getInt(5));
        	setEdit();
        }
        cursor.close();
    }
    
    private void setEdit()
    {
    	mNameView.setText(mPreName);     
    	mAddressView.setText(mPreAddress);
    	mPortView.setText(mPrePort);
    	mUserNameView.setText(mPreUserName);
    	mPassWordView.setText(mPrePassWord);
    	mChannelCountView.setText(mPreCount);		
    }
    
    /**
     * Checks the form in the order name, duplicate name, port, address, duplicate address/port,
     * user name, channel count, putting an error on the first failing field and focusing it. Each
     * failure ends the checks, either by returning false at once or by skipping the later
     * branches; the password is never checked. The port and channel-count checks read untrimmed
     * text, the others trimmed text.
     */
    private boolean validate()
    {
    	boolean isSuccess = true;
    	if(mNameView.getText().toString().trim().length() == 0)
        {
        	mNameView.setError(getString(R.string.device_name_null));
        	mNameView.requestFocus();
        	isSuccess = false;
        }
    	else if (!UIUtility.stringFilter(mNameView.getText().toString().trim()))
    	{
    		mNameView.setError(getString(R.string.name_invalid));
        	mNameView.requestFocus();
        	isSuccess = false;
    		
    	}
    	else if (mNameView.getText().toString().trim().length() > NAME_LENGHT)
		{
			mNameView.setError(getString(R.string.channel_config_name_long));
        	mNameView.requestFocus();
        	isSuccess = false;
			
		}
        else
        {
        	// In edit mode an unchanged name skips the lookup, so a device is not reported as a
        	// duplicate of itself; in add mode mPreName is null and the lookup always runs.
        	if(!mNameView.getText().toString().trim().equals(mPreName))
        	{
        		String nameSql = "SELECT count(*) FROM devices WHERE devicename = ?";
            	Cursor cursor = mDB.rawQuery(nameSql, new String[]{mNameView.getText().toString().trim()});
            	while(cursor.moveToNext())
            	{
            		// count(*) returns exactly one row, so this body runs once.
            		if(cursor.getInt(0) > 0)
                	{
                		mNameView.setError(getString(R.string.device_exsit));
                		mNameView.requestFocus();
                		cursor.close();
                    	return false;
                	}
            	}
            	cursor.close();
        	}
        	
        	if(mPortView.getText().toString().length() == 0)
        	{
        		mPortView.setError(getString(R.string.device_port_null));
        		mPortView.requestFocus();
        		isSuccess = false;
        	}
        	else
        	{
        		try
        		{
        			// Out-of-range and unparsable input both return false at once: "0" and "65536"
        			// fail the range test, while "8o" throws and lands in the catch.
        			int port = Integer.parseInt(mPortView.getText().toString());
                	if (port > PORT_MAX || port < 1)
                	{
                		mPortView.setError(getString(R.string.device_port_invalid));
                		mPortView.requestFocus();
                		
                		return false;
                	}
        		}
        		catch(Exception e)
                {
        			e.printStackTrace();
        			mPortView.setError(getString(R.string.device_port_invalid));
            		mPortView.requestFocus();

            		return false;
                }
        		
        		if (mAddressView.getText().toString().trim().length() == 0)
        		{
        			mAddressView.setError(getString(R.string.device_ip_null));
        			mAddressView.requestFocus();
        			isSuccess = false;
        		}
        		else
        		{
        			// The pair is looked up only when the address or the port differs from the
        			// loaded values, so editing other fields of a device does not count its own
        			// pair as a clash.
        			if(!mAddressView.getText().toString().trim().equals(mPreAddress) || !mPortView.getText().toString().trim().equals(mPrePort))
                	{
        				String ip_sql = "SELECT count(*) FROM devices WHERE ip = ? AND port = ?";
                    	Cursor cursor_ip = mDB.rawQuery(ip_sql, new String[]{mAddressView.getText().toString().trim(),mPortView.getText().toString().trim()});
                    	while(cursor_ip.moveToNext()){
                    		if(cursor_ip.getInt(0) > 0){
                        		mAddressView.setError(getString(R.string.device_exsit));
                        		mAddressView.requestFocus();
                        		return false;
                        	}
                    	}	
                    	cursor_ip.close();
                	}
        			
        			if(mUserNameView.getText().toString().trim().length() == 0)
        			{
        				mUserNameView.setError(getString(R.string.device_username_null));
        				mUserNameView.requestFocus();
        				isSuccess = false;
        			}
	        		else if(mChannelCountView.getText().toString().length() == 0)
		        	{
		        		mChannelCountView.setError(getString(R.string.device_channelcount_null));
		        		mChannelCountView.requestFocus();
		        		isSuccess = false;
		        	}
		        	else
		        	{
		        		try
		        		{
		        			int channelCount = Integer.parseInt(mChannelCountView.getText().toString());
		                	// The accepted range is 1 to 128; the add path writes one channel row
		                	// per unit, so this also caps the rows inserted.
		                	if (channelCount < 1 || channelCount > 128)
		                	{
		                		mChannelCountView.setError(getString(R.string.device_channelcount_failed));
		                		mChannelCountView.requestFocus();
		                		isSuccess = false;
		                	}
		        		}
		        		catch(Exception e)
		                {
		        			e.printStackTrace();
		        			mChannelCountView.setError(getString(R.string.device_channelcount_failed));
		            		mChannelCountView.requestFocus();
		            		isSuccess = false;
		                }
		        	}
        		}
        	}
        }
    	return isSuccess;
    }

    @Override
    public void onDestroyView() 
    {
    	// Closes the handle opened in onCreateView; setting it to null lets a later check see that
    	// it is gone.
    	if (mDB != null && mDB.isOpen())
    	{
    		mDB.close();
    		mDB = null;
    	} 
    	// Hides any soft keyboard still open for the form, using the name field's window token.
    	mInputManager.hideSoftInputFromWindow(mNameView.getWindowToken(), 0);
    	super.onDestroyView();
    }
}
