/*
 * Shows a splash screen while a background thread prepares the local SQLite store, then sends the
 * user on to live preview. onCreate parses the bundled demo login from an XML resource, opens
 * devicechannel.db and starts sqlThread. That thread creates the tables, applies the schema
 * upgrades, adds the demo device once, and fills the preIds/preNames slot arrays from channels
 * marked as playing. Two seconds later a posted task stores a status bar height, checks
 * connectivity, and then checkPassword either opens the password dialog or calls insert, which
 * hands the slot arrays to LivePreviewActivity. The arrays are shared between the background
 * thread and the main thread under a lock on preIds.
 */
package com.mm.android.direct.hdxpadLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;
import android.view.Display;
import android.view.Window;
import android.widget.LinearLayout;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SplashActivity extends Activity {
	/**
	 * Device name written into the demo device row that InitDemoDevice inserts.
	 */
	private static final String NAME = "Demo Site";
	/**
	 * These schemas lack the uid, period and pushtype columns; upgradeToVersion100 and
	 * upgradeToVersion101 add them afterwards with ALTER TABLE.
	 */
	private static final String DEVICE_SQL = "CREATE TABLE IF NOT EXISTS devices(id INTEGER PRIMARY KEY autoincrement,"
			+ "ip VARCHAR,port INTEGER,username VARCHAR,password VARCHAR,devicename VARCHAR,channelcount INTEGER)";
	private static final String CHANNEL_SQL = "CREATE TABLE IF NOT EXISTS channels(id INTEGER PRIMARY KEY autoincrement,"
			+ "did INTEGER,num INTEGER,name VARCHAR,isplay INTEGER DEFAULT 0,playNum INTEGER DEFAULT 0,isfavorite INTEGER DEFAULT 0)";
	private static final String GROUP_SQL = "CREATE TABLE IF NOT EXISTS groups(id INTEGER PRIMARY KEY autoincrement,"
			+ "name VARCHAR,channelMap VARCHAR)";
	private static final String PUSH_SQL = "CREATE TABLE IF NOT EXISTS pushs(id INTEGER PRIMARY KEY autoincrement,"
			+ "channelId INTEGER,deviceId INTEGER,type VARCHAR)";
	private static final String ALARM_SQL = "CREATE TABLE IF NOT EXISTS alarmchannel(id INTEGER PRIMARY KEY autoincrement,"
			+ "name VARCHAR,did INTEGER,num INTEGER,state INTEGER)";
	private static final String EMAP_SQL = "CREATE TABLE IF NOT EXISTS emap(id INTEGER PRIMARY KEY autoincrement,"
			+ "name VARCHAR,path VARCHAR,desc VARCHAR)";
	/**
	 * Result columns are read by index in sqlThread: 0 channel id, 1 device name, 2 channel name,
	 * 3 playNum (the preview slot).
	 */
	private static final String PRE_SQL = "SELECT c.id,d.devicename,c.name,c.playNum FROM (SELECT id ,did,name,playnum FROM channels WHERE isplay = 1 )c ,devices d WHERE c.did = d.id";
	
	
    private LinearLayout layout;
    
    private SQLiteDatabase mDB;
    private Map<String, Object> demoConfig;
    
    /**
     * Number of preview slots, and the length of both preIds and preNames.
     */
    private static final int WINDOWCOUNT = 16;
    
    /**
     * Channel id per preview slot, with -1 for an empty slot; this array is also the lock that
     * guards both slot arrays.
     */
    private int[] preIds = new int[WINDOWCOUNT];
    
    /**
     * Slot label in the form "devicename-channelname"; an empty slot stays null.
     */
    private String[] preNames = new String[WINDOWCOUNT];
    
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// A window feature has to be requested before setContentView, so this call comes first.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题 
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        // Parsed on the main thread before sqlThread starts, because InitDemoDevice reads
        // demoConfig from that thread; a parse failure throws out of onCreate.
        demoConfig = parseDemosXml();
        
        layout = (LinearLayout)findViewById(R.id.splash_layout);
        
        //计算出屏幕高与宽的大小。哪个大就让splash显示哪个图片
        Display display = getWindowManager().getDefaultDisplay();
        int h = display.getHeight();
        int w = display.getWidth();
        // Picks the splash image by aspect, e.g. 1280x800 is wider than tall and gets the
        // landscape image.
        if (w > h)
        	layout.setBackgroundResource(R.drawable.splash_1280x765);
        else
        	layout.setBackgroundResource(R.drawable.splash_800x1245);
        
        //打开数据库
        mDB = openOrCreateDatabase("devicechannel.db", MODE_PRIVATE, null);
        
        synchronized (preIds) {
		    // Marks every slot empty before sqlThread can fill any of them.
		    Arrays.fill(preIds, -1);
		}
        UIUtility.checkInit(this);
        mHandler.postDelayed(new Runnable() {
            public void run() {
            	LinearLayout linear = (LinearLayout) findViewById(R.id.splash_layout);
            	Rect rect = new Rect();
            	linear.getWindowVisibleDisplayFrame(rect);
            	Display display = getWindowManager().getDefaultDisplay();
    			int h = display.getHeight();
    			// Screen height minus the layout height minus the visible frame's top, e.g. 1280 -
    			// 1200 - 50 = 30, stored as "height" in statusBarHeight.
    			int height = h-linear.getHeight()-rect.top;
            	SharedPreferences preferences = getSharedPreferences("statusBarHeight", 0);
            	SharedPreferences.Editor editor = preferences.edit();
            	editor.putInt("height", height);
            	editor.commit();
            	// When this returns false, a dialog has been shown and its buttons carry the flow
            	// on to checkPassword.
            	if (checkNetworkInfo())
            		checkPassword();
            }
          }, 2000);
        // All database work, including closing mDB, happens on this thread.
        new sqlThread().start();
    }
    
    /**
	 * 初始化uid，用于push register
	 */
	private void InitDeviceUID() {
		SharedPreferences sp = getSharedPreferences(
				"demoDevice", MODE_PRIVATE);
		// The pushId is generated only once; after that it keeps its first value.
		String pushId = sp.getString("pushId", null);
		if (pushId == null) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("pushId", UUID.randomUUID()
					.toString());
			editor.commit();
		}

	}
    class sqlThread extends Thread {

		@Override
		public void run() {
			// IF NOT EXISTS lets this run on every launch without touching existing tables or
			// rows.
			mDB.execSQL(DEVICE_SQL);
			mDB.execSQL(CHANNEL_SQL);
			mDB.execSQL(GROUP_SQL);
			mDB.execSQL(PUSH_SQL);
			mDB.execSQL(ALARM_SQL);
			mDB.execSQL(EMAP_SQL);
			// The upgrades must run before InitDemoDevice, whose INSERT names the uid column that
			// upgradeToVersion100 adds.
			upgradeToVersion100(mDB);
			InitDeviceUID();
			InitDemoDevice();
			Cursor c = mDB.rawQuery(PRE_SQL, null);
			while(c.moveToNext()) {
				synchronized (preIds) {
					// playNum picks the preview window slot, so only rows with playNum from 0 up
					// to WINDOWCOUNT - 1 fit the arrays; other values are skipped. If two
					// channels share a slot, the row read last wins.
					if(c.getInt(3) >= 0 && c.getInt(3) < WINDOWCOUNT) {
						preIds[c.getInt(3)] = c.getInt(0);
						preNames[c.getInt(3)] = c.getString(1)+"-"+c.getString(2);
					}
				}
			}
			c.close();
			// mDB is set to null after closing, so no code may use the database once this thread
			// has finished.
			mDB.close();
			mDB = null;
		}
    	
    }
    /**
     * Init demoDevice information
     */
    private void InitDemoDevice() {
    	SharedPreferences sp = getSharedPreferences("demoDevice", MODE_PRIVATE);
    	// The "init" flag in demoDevice means the demo device and its channels are inserted only
    	// until one run succeeds.
    	boolean init = sp.getBoolean("init", false);
    	if(!init) {
    		mDB.beginTransaction();
    		try {
    			int did = -1;
    			int channelCount = 4;
    			UUID uid = UUID.randomUUID();
    			String sql = "INSERT INTO devices(ip,port,username,password,devicename,channelcount,uid) VALUES(?,?,?,?,?,?,?)";
        		String ip = (String)demoConfig.get("ip");
        		// A missing or non-numeric port throws here; the catch below then ends the
        		// transaction without success and leaves "init" unset, so the next launch tries
        		// again.
        		int port = Integer.valueOf((String)demoConfig.get("port"));
        		String userName = (String)demoConfig.get("username");
        		String password = (String)demoConfig.get("password");
        		mDB.execSQL(sql, new Object[] {ip,port,userName,password,
        			NAME,channelCount, uid.toString()});
        		// sqlite_sequence holds the last AUTOINCREMENT id handed out for devices, which is
        		// the id of the row just inserted.
        		String sql2 = "SELECT seq FROM  sqlite_sequence WHERE name = ?";
        		Cursor c = mDB.rawQuery(sql2, new String[] {"devices"});
        		
        		while(c.moveToNext()) {
        			did = c.getInt(0);
        		}
        		c.close();
        		
        		// If no sequence row was found, did stays -1 and no channels are added.
        		if (did != -1) {
        			String insertSql = "INSERT INTO channels(did,num,name) VALUES(?,?,?)";
        			for(int i = 0; i< channelCount; i++) {
        				String channel = getString(R.string.channel_id);
        				// Builds names like "<channel_id> 01" to "<channel_id> 04" for num 0 to 3.
        				channel = channel + " "+ String.format("%02d", i+1);
        				mDB.execSQL(insertSql, new Object[] {did,i,channel});
        			}
        		}
        		// The flag is written only after the transaction is marked successful, so a failed
        		// insert never sets it.
        		mDB.setTransactionSuccessful();
        		SharedPreferences.Editor editor = sp.edit();
        		editor.putBoolean("init", true);
        		editor.commit();
    		}catch(Exception e) {
    			e.printStackTrace();
    		}finally {
    			mDB.endTransaction();
    		}
    	}else {
    		// When the demo data is already set up, only makes sure that a pushId exists.
    		String pushId = sp.getString("pushId", null);
			if (pushId == null) {
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("pushId", UUID
						.randomUUID().toString());
				editor.commit();
			}
    	}
    }
    /**
     * Check the password setting
     */
    private void checkPassword() {
    	SharedPreferences sp = getSharedPreferences("dss_password", MODE_PRIVATE);
    	String pwd = sp.getString("password", null);
    	int isOpen = sp.getInt("isOpen", 0);
    	// Any isOpen value other than 1 skips the password step.
    	if(isOpen == 1) {
    		// Locked until the password is entered (PlayBackActivity reads IsLogin).
    		sp.edit().putBoolean("IsLogin", false).commit();
    		Intent i = new Intent();
    		i.putExtra("type", 1);
    		i.putExtra("password", pwd);
    		i.setClass(getApplicationContext(), com.mm.android.direct.hdxpadLite.DialogActivity.class);
    		startActivityForResult(i, 1);
    	}else {
    		insert();
    	}
    	
    }
    
    private Map<String, Object> parseDemosXml() {
    	final Map<String, Object> config = new HashMap<String, Object>();
    	// Expects items/item/{ip,port,username,password}; if there are several item elements, each
    	// later value overwrites the earlier one in config.
    	RootElement root = new RootElement("items");
    	Element items = root.getChild("item");
    	Element ip = items.getChild("ip");
    	ip.setEndTextElementListener(new EndTextElementListener() {
    		
    		@Override
    		public void end(String body) {
    			config.put("ip", body);
    		}
    	});
    	
    	Element port = items.getChild("port");
    	port.setEndTextElementListener(new EndTextElementListener() {
    		
    		@Override
    		public void end(String body) {
    			config.put("port", body);
    		}
    	});
    	
    	Element userName = items.getChild("username");
    	userName.setEndTextElementListener(new EndTextElementListener() {
    		
    		@Override
    		public void end(String body) {
    			config.put("username", body);
    		}
    	});
    	
    	Element pwd = items.getChild("password");
    	pwd.setEndTextElementListener(new EndTextElementListener() {
    		
    		@Override
    		public void end(String body) {
    			config.put("password", body);
    		}
    	});
    	
    	try {
			// Every error while reading or parsing is rethrown unchecked, so a bad democonfig
			// resource stops the splash screen.
			Xml.parse(this.getResources().openRawResource(R.raw.democonfig), Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// An element that is absent leaves its key out of the map, so a later get returns null.
		return config;
    }
    
    /**
  	 * 将原先版本的数据库更新到状态１００
  	 * 
  	 * @param db
  	 */
  	private void upgradeToVersion100(SQLiteDatabase db) {
  		
  		// 获取当前数据库版本
  		int oldVerison = db.getVersion();
  		// Databases already at 100 or above skip the uid step and go straight to the 101 check.
  		if (oldVerison >= 100) {
  			upgradeToVersion101(db);
  			return;
  		}
  		// The three ALTERs and the uid backfill run in one transaction, so a failure rolls them
  		// all back and the version stays below 100.
  		db.beginTransaction();
  		try {
  			// 添加uid字段
  			String deviceAlertSqlStatement = "ALTER TABLE devices ADD uid VARCHAR";
  			String pushAlertSqlStatement = "ALTER TABLE pushs ADD uid VARCHAR";
  			String alterSqlStatement = "ALTER TABLE pushs ADD period bigint";
  			db.execSQL(deviceAlertSqlStatement);
  			db.execSQL(pushAlertSqlStatement);
  			db.execSQL(alterSqlStatement);
  			
  			
  			String sqlStatement = "UPDATE devices SET uid = ? WHERE id = ?";
  			SQLiteStatement statement = db.compileStatement(sqlStatement);
  			String selectSql = "SELECT id FROM devices";
  			Cursor c = db.rawQuery(selectSql, null);
  			while(c.moveToNext()) {
  				// Every existing device row gets its own random UUID.
  				statement.bindString(1, UUID.randomUUID().toString());
  				statement.bindLong(2, c.getInt(0));
  				statement.execute();
  			}
  			c.close();
  			db.setTransactionSuccessful();
  			// The version is set inside the transaction, so it is kept only when endTransaction
  			// commits.
  			db.setVersion(100);
  		} catch (Exception e) {
  			e.printStackTrace();
  		} finally {
  			db.endTransaction();
  		}
  		// Runs whether or not the step above succeeded; it checks the version again on its own.
  		upgradeToVersion101(db);
  	}
  	/**
  	 * 将push的type字段进行修改
  	 * @param db
  	 */
  	private void upgradeToVersion101(SQLiteDatabase db) {
  		int oldVerison = db.getVersion();
  		// The pushtype column is added only once, guarded by the version number.
  		if (oldVerison < 101) {
  			db.beginTransaction();
  			try {
  				String alertSql = "ALTER TABLE pushs ADD pushtype INTEGER";
  				db.execSQL(alertSql);
  				String SqlStatement = "UPDATE pushs SET type = ? WHERE id = ?";
  				SQLiteStatement statement = db.compileStatement(SqlStatement);
  				String selectSql = "SELECT id FROM pushs";
  				Cursor c = db.rawQuery(selectSql, null);
  				while(c.moveToNext()) {
  					// Sets type to 0 on every existing push row.
  					statement.bindLong(1, 0);
  					statement.bindLong(2, c.getInt(0));
  					statement.execute();
  				}
  				c.close();
  				db.setTransactionSuccessful();
  				db.setVersion(101);
  			}catch(Exception e) {
  				e.printStackTrace();
  			} finally {
  				db.endTransaction();
  			}
  		}
  	}
    
    private void insert() {
    	
    	Intent i = new Intent();
    	synchronized (preIds) {
    		// Both arrays are read under the same lock that sqlThread uses to fill them.
    		i.putExtra("preId", preIds);
		    i.putExtra("preName", preNames);
		}
    	i.setClass(this, com.mm.android.direct.hdxpadLite.LivePreviewActivity.class);
    	startActivity(i);
    	// Finishing closes the splash so that Back from the preview does not return to it.
    	this.finish();
    	overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Request 1 is the password dialog: OK unlocks and moves on, any other result closes the
    	// app's splash.
    	if(requestCode == 1) {
    		if(resultCode == RESULT_OK) {
    			getSharedPreferences("dss_password", MODE_PRIVATE).edit().putBoolean("IsLogin", true).commit();
    			insert();
    		}else {
    			finish();
    		}
    	}else if(requestCode == 2) {
    		// Request 2 is the wireless settings screen; on return the flow goes on to the
    		// password check without testing the network again.
    		checkPassword();
    	}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) 
			layout.setBackgroundResource(R.drawable.splash_1280x765);
		else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
			layout.setBackgroundResource(R.drawable.splash_800x1245);
	}
	
	private boolean checkNetworkInfo(){
		
        // Network type 0 is mobile and type 1 is Wi-Fi in ConnectivityManager.
        ConnectivityManager conMan=(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo.State mobile=null;
        if(conMan.getNetworkInfo(0) != null)
            mobile = conMan.getNetworkInfo(0).getState();//获取手机3g/2g网络连接状态
        NetworkInfo.State wifi = conMan.getNetworkInfo(1).getState();//获取wifi网络连接状 
        
        // With mobile data, either mobile or Wi-Fi being connected or connecting counts as online.
        if (mobile != null) {
        	
            if( mobile==NetworkInfo.State.CONNECTED || mobile==NetworkInfo.State.CONNECTING )
            	return true;
            else if(wifi==NetworkInfo.State.CONNECTED || wifi==NetworkInfo.State.CONNECTING)
            	return true;
            else {
            	AlertDialog.Builder b = new AlertDialog.Builder(this);
        		b.setMessage(R.string.no_network).setCancelable(false)
        		.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int id) {
							// Result code 2 sends the return from settings to checkPassword in
							// onActivityResult.
							startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 2);
        			}
        		})
        		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int id) {
        				dialog.cancel();
        				// Cancel goes on without a network.
        				checkPassword();
        			}
        		}).show();
            	return false;
            }
        }else {
        	// Devices that report no mobile network depend on Wi-Fi alone.
        	if(wifi==NetworkInfo.State.CONNECTED || wifi==NetworkInfo.State.CONNECTING)
				return true;
			else {
				AlertDialog.Builder b = new AlertDialog.Builder(this);
				b.setMessage(R.string.no_network).setCancelable(false)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 2);

							}
						}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								checkPassword();
							}
						}).show();
				return false;
			}
        }
    }
}
