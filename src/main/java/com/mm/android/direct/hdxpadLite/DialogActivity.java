/*
 * Shows one small input dialog whose fields and checks depend on the integer extra "type" (default
 * 0): 0 asks for a group name, 1 checks a password, 2 reads a number, 3 names an alarm channel and
 * 4 names an e-map. onCreate wires the confirm and cancel buttons for the chosen mode. Confirm
 * returns RESULT_OK, with the entered value in an extra for modes 0, 2, 3 and 4, and cancel
 * returns RESULT_CANCELED. Modes 0, 3 and 4 open devicechannel.db to check that the name is not
 * already taken, and onDestroy closes it. Type values outside 0 to 4 leave both buttons without
 * listeners.
 */
package com.mm.android.direct.hdxpadLite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class DialogActivity extends Activity {

	/**
	 * Main-thread handler that runs setResult and finish 200 ms after a button click in modes 0, 3
	 * and 4.
	 */
	private Handler mHandler = new Handler();
	private EditText mTextName;
	private InputMethodManager mInputManager;
	/**
	 * Opened only in modes 0, 3 and 4 and null otherwise, which onDestroy checks for.
	 */
	private SQLiteDatabase mDB;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.group_name);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,android.R.drawable.ic_dialog_alert);
		final int type = getIntent().getIntExtra("type",0);
		
		mTextName = (EditText) findViewById(R.id.groupname_edit);
		mInputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		
		Button confirmBtn = (Button) findViewById(R.id.group_confirm);
		Button cancelBtn = (Button) findViewById(R.id.group_cancel);
	
		if (type == 0) {
			//组名
			mDB = openOrCreateDatabase("devicechannel.db", Context.MODE_PRIVATE, null);	
			
			confirmBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(final View v) {
					// The text is trimmed, so input of only spaces counts as empty and gets the
					// null-name error. A non-empty name is rejected when the groups table already
					// has a row with it.
					final String groupName = mTextName.getText().toString().trim();
					if (groupName != null && groupName.length() != 0) {
						boolean result = volidateGroupName(groupName);
						
						if (!result) {
							mTextName.setError(getString(R.string.group_name_exit));
							return;
						}
						// Reached only after both checks pass: the keyboard is hidden now, and the
						// result carrying "groupName" is set 200 ms later.
						mInputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
						mHandler.postDelayed(new Runnable() {
							public void run() {
								Intent data = new Intent();
								data.putExtra("groupName", groupName);
								setResult(RESULT_OK,data);
								finish();
							}
						},200);

					}else {
						mTextName.setError(getString(R.string.group_name_null));
					}
		
				}
			});
			
			cancelBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(final View v) {
					mInputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					mHandler.postDelayed(new Runnable() {
						public void run() {
							setResult(RESULT_CANCELED);
							finish();
						}
					},200);
				}
			});
			
			
		}else if (type == 1) {
			//密码
			mTextName.setVisibility(View.GONE);
			// Mode 1 hides the name field and uses the separate password field instead.
			final EditText passText = (EditText)findViewById(R.id.enter_password_edit);
			passText.setVisibility(View.VISIBLE);
			setTitle(getString(R.string.enter_password));
			TextView text = (TextView)findViewById(R.id.dialog_text);
			text.setText(R.string.password);
			// Expected password supplied by the caller. If the extra is absent it is null, and no
			// entry can match.
			final String password = getIntent().getStringExtra("password");
			
			confirmBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(final View v) {
					// The text is not trimmed, so the match is exact, spaces included. Success
					// returns RESULT_OK with no data and no delay.
					final String nPassword = passText.getText().toString();
					if (nPassword != null && nPassword.equals(password)) {
						mInputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
						setResult(RESULT_OK);
						finish();
					}else {
						passText.setError(getString(R.string.login_PASSWORD_INVALID));

					}
	
				}
			});
			
			cancelBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(final View v) {
					mInputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					setResult(RESULT_CANCELED);
					finish();
				}
			});
			
		}else if (type == 2) {
			//云台点数
			setTitle(getString(R.string.cloud_point_input));
			final TextView text = (TextView)findViewById(R.id.dialog_text);
			// This only sets a numeric keyboard; the value is still parsed and range-checked on
			// confirm.
			mTextName.setInputType(InputType.TYPE_CLASS_NUMBER);
			text.setText(R.string.cloud_point);
			confirmBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(final View v) {
					int point ;
					
					try {
						// Blank or non-numeric text, or a value outside int range, throws and
						// shows the error. Example: "abc" fails to parse, "0" and "128" parse but
						// fail the 1 to 127 check, and "5" is returned as the extra "point".
						point = Integer.parseInt(mTextName.getText().toString().trim());
						
					} catch (Exception e) {
						mTextName.setError(getString(R.string.cloud_point_error));
						return;
					}
			
					if (point < 1 || point > 127) {
						mTextName.setError(getString(R.string.cloud_point_error));
						return;
					}else {
						Intent data = new Intent();
						data.putExtra("point", point);
						setResult(RESULT_OK,data);
						finish(); 
					}
					
				}
			});
			
			cancelBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(final View v) {
					mInputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					setResult(RESULT_CANCELED);
					finish();
				}
			});
			
		}else if (type == 3) {
			//报警输入名
			setTitle(getString(R.string.alarm_name_input));
			TextView text = (TextView)findViewById(R.id.dialog_text);
			text.setText(R.string.alarm_name);
			
			mDB = openOrCreateDatabase("devicechannel.db", Context.MODE_PRIVATE, null);
			
			// These select which alarm channel to name. Both default to -1 when the caller omits
			// them and are used as given in the lookup and the update.
			final int deviceId = getIntent().getIntExtra("deviceId", -1);
			final int num = getIntent().getIntExtra("num", -1);
			
			confirmBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final String groupName = mTextName.getText().toString().trim();
					if (groupName != null && groupName.length() != 0) {
						
						// Names that UIUtility.stringFilter rejects are refused before any
						// database access.
						if(!UIUtility.stringFilter(groupName)){
							mTextName.setError(getString(R.string.alarm_name_invalid));
							return;
						}
						
						// This call also writes the name into the channel row, so the database
						// already holds it by the time the result is sent.
						boolean result = volidateAlarmName(groupName,deviceId,num);
						if (!result) {
							mTextName.setError(getString(R.string.group_name_exit));
							return;
						}

						mInputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
						mHandler.postDelayed(new Runnable() {
							public void run() {
								Intent data = new Intent();
								data.putExtra("AlarmName", groupName);
								setResult(RESULT_OK,data);
								finish();
							}
						},200);
					}else {
						mTextName.setError(getString(R.string.group_name_null));
					}
				}
			});
			
			cancelBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(final View v) {
					mInputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					
					mHandler.postDelayed(new Runnable() {
						public void run() {
							setResult(RESULT_CANCELED);
							finish();
						}
					},200);
				}
			});
		}else if (type == 4) {
			//电子地图命名
			setTitle(getString(R.string.emap_name));
			final TextView text = (TextView)findViewById(R.id.dialog_text);
			text.setText(R.string.emap_name);
			
			// Current name of the map being renamed, shown for editing; it is null when naming a
			// new one.
			final String preName = getIntent().getStringExtra("name");
			if (preName != null) {
				mTextName.setText(preName);
			}
			
			mDB = openOrCreateDatabase("devicechannel.db", Context.MODE_PRIVATE, null);	
			
		confirmBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final String groupName = mTextName.getText().toString().trim();
					if (groupName != null && groupName.length() != 0) {
						
						if(!UIUtility.stringFilter(groupName)){
							mTextName.setError(getString(R.string.alarm_name_invalid));
							return;
						}
						
						// Keeping the current name skips the duplicate lookup, since that name's
						// own row would otherwise count as a clash.
						if (!groupName.equals(preName)) {
							boolean result = volidateEMapName(groupName);
							if (!result) {
								mTextName.setError(getString(R.string.emap_name_exsit));
								return;
							}
						}
						
						mInputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
						mHandler.postDelayed(new Runnable() {
							public void run() {
								Intent data = new Intent();
								data.putExtra("emapName", groupName);
								setResult(RESULT_OK,data);
								finish();
							}
						},200);
					}else {
						mTextName.setError(getString(R.string.emap_name_null));
					}
				}
			});
			
			cancelBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(final View v) {
					mInputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					mHandler.postDelayed(new Runnable() {
						public void run() {
							setResult(RESULT_CANCELED);
							finish();
						}
					},200);
				}
			});
		}
	}
	
	/**
	 * Returns true when no row in groups has this name, and false when one or more rows do.
	 */
	private boolean volidateGroupName(final String name){
		
		String sql = "select id from groups where name = ?";
		
		Cursor cursor = mDB.rawQuery(sql, new String[]{name});
		if(cursor.getCount() > 0){
			cursor.close();
			return false;
		}else{
			cursor.close();
			return true;
		}
	}
	
	/**
	 * Returns false if any alarmchannel row of the same device (did) already has this name.
	 * Otherwise it sets the name on the row for that device and channel number (num) and returns
	 * true, so it both checks and saves.
	 */
	private boolean volidateAlarmName(final String name,final int deviceId,final int num){
		
		String sql = "SELECT id FROM alarmchannel WHERE did = ? and name = ?";
		Cursor cursor = mDB.rawQuery(sql, new String[]{String.valueOf(deviceId),name});
		
		if(cursor.getCount() > 0){
			return false;
		}else{
			sql = "UPDATE alarmchannel SET name = ? WHERE did = ? and num = ?";
				mDB.execSQL(sql, new Object[]{name,deviceId,num});
			return true;
		}
	
	}
	
	/**
	 * Returns true only when no emap row has this name; it reads and never writes.
	 */
	private boolean volidateEMapName(final String name){
		
		String sql = "SELECT id FROM emap WHERE name = ?";
		Cursor cursor = mDB.rawQuery(sql, new String[]{name});
		
		if(cursor.getCount() > 0){
			return false;
		}else{
			return true;
		}
	
	}
	
	@Override
	protected void onDestroy() {
		// Closes the database only when one of the modes opened it.
		if (mDB != null && mDB.isOpen()) {
			mDB.close();
			mDB = null;
		}
		super.onDestroy();
	}
}
