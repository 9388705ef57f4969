/*
 * Builds and fills the app's SQLite database for Robolectric tests, so a screen can start without
 * running the splash screen. open creates any missing tables in devicechannel.db and hands back an
 * open handle. addDevice and value each get their own handle through open and close it before
 * returning, so a test can call them between its steps.
 */
package com.mm.android.direct.hdxpadLite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

/**
 * The app's database as SplashActivity leaves it, for tests that start a later screen directly.
 */
final class AppDb {

	/**
	 * Each CREATE uses IF NOT EXISTS, so calling open again neither fails nor drops rows. The
	 * caller owns the returned handle and must close it.
	 */
	static SQLiteDatabase open() {
		Context context = RuntimeEnvironment.getApplication();
		SQLiteDatabase db = context.openOrCreateDatabase("devicechannel.db", Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS devices(id INTEGER PRIMARY KEY autoincrement,"
				+ "ip VARCHAR,port INTEGER,username VARCHAR,password VARCHAR,devicename VARCHAR,channelcount INTEGER,uid VARCHAR)");
		db.execSQL("CREATE TABLE IF NOT EXISTS channels(id INTEGER PRIMARY KEY autoincrement,"
				+ "did INTEGER,num INTEGER,name VARCHAR,isplay INTEGER DEFAULT 0,playNum INTEGER DEFAULT 0,isfavorite INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE IF NOT EXISTS groups(id INTEGER PRIMARY KEY autoincrement,name VARCHAR,channelMap VARCHAR)");
		db.execSQL("CREATE TABLE IF NOT EXISTS pushs(id INTEGER PRIMARY KEY autoincrement,"
				+ "channelId INTEGER,deviceId INTEGER,type VARCHAR,uid VARCHAR,period bigint,pushtype INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS alarmchannel(id INTEGER PRIMARY KEY autoincrement,"
				+ "name VARCHAR,did INTEGER,num INTEGER,state INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS emap(id INTEGER PRIMARY KEY autoincrement,name VARCHAR,path VARCHAR,desc VARCHAR)");
		return db;
	}

	/** Adds a device with channels named "Cam 1".."Cam n" and returns its id. */
	static int addDevice(String name, String ip, int port, int channels) {
		SQLiteDatabase db = open();
		// Username and password are always admin, and the uid column gets the device name.
		db.execSQL("INSERT INTO devices(ip,port,username,password,devicename,channelcount,uid) VALUES(?,?,?,?,?,?,?)",
				new Object[] { ip, port, "admin", "admin", name, channels, name });
		// The new row's id is read back as the largest id. For example, the first device in an
		// empty table gets 1.
		int id = (int) longOf(db, "SELECT max(id) FROM devices");
		for (int i = 0; i < channels; i++) {
			// num counts from 0 while the name counts from 1, so channels = 3 gives (0, Cam 1),
			// (1, Cam 2), (2, Cam 3).
			db.execSQL("INSERT INTO channels(did,num,name) VALUES(?,?,?)", new Object[] { id, i, "Cam " + (i + 1) });
		}
		db.close();
		return id;
	}

	/** The first column of the first row of a query. */
	static String value(String sql, Object... args) {
		SQLiteDatabase db = open();
		// Every argument is bound as text through String.valueOf, so an int id such as 3 becomes
		// "3".
		String[] strings = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			strings[i] = String.valueOf(args[i]);
		}
		Cursor c = db.rawQuery(sql, strings);
		// An empty result gives null. count(*) comes back as text, such as "1".
		String value = c.moveToNext() ? c.getString(0) : null;
		c.close();
		db.close();
		return value;
	}

	/**
	 * The caller's db stays open; only the cursor is closed here.
	 */
	private static long longOf(SQLiteDatabase db, String sql) {
		Cursor c = db.rawQuery(sql, null);
		c.moveToNext();
		long n = c.getLong(0);
		c.close();
		return n;
	}
}
