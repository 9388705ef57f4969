/*
 * Drives C2DM registration replies and alarm messages through the app as Robolectric broadcasts
 * and checks what they leave behind. That means the registration id in shared preferences,
 * listener calls, stored message lines, notifications and the activity opened on a tap. deliver
 * pushes each intent through the manifest's receiver and runs the started C2DMReceiver service on
 * the test thread. subscribe builds the device database a message is matched against: one device
 * with UID, two channels and one push subscription.
 */
package com.mm.android.direct.c2dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.mm.android.direct.hdxpadLite.C2DMReceiver;
import com.mm.android.direct.hdxpadLite.C2DMReciveListenter;
import com.mm.android.direct.hdxpadLite.EventListActivity;
import com.mm.android.direct.hdxpadLite.PushRecivierActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

/**
 * C2DM's intents reaching the app: the manifest's receiver hands them to C2DMReceiver, which
 * stores registration ids and alarm messages; tapping the notification marks the message read.
 */
@RunWith(RobolectricTestRunner.class)
public class C2DMReceiverTest {

	private static final String UID = "0c6b1c1e-uid";
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	/** Sends a C2DM broadcast as the C2DM service does and runs the service it starts. */
	private void deliver(Intent intent) {
		// The package category addresses the broadcast to this app.
		intent.addCategory(app.getPackageName());
		app.sendBroadcast(intent);
		// Runs the receiver, which must start C2DMReceiver; the service is then built and
		// onHandleIntent is called directly, so all its work is done when deliver returns.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		Intent started = Shadows.shadowOf(app).getNextStartedService();
		assertNotNull(started);
		assertEquals(new ComponentName(app, C2DMReceiver.class), started.getComponent());
		Robolectric.buildIntentService(C2DMReceiver.class, started).create().get().onHandleIntent(started);
	}

	private static Intent reply(String key, String value) {
		return new Intent(C2DMBaseReceiver.REGISTRATION_CALLBACK_INTENT).putExtra(key, value);
	}

	private String storedId() {
		// Returns null when no id is stored.
		return app.getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE).getString("dm_registration", null);
	}

	@Test
	public void registrationAsksC2DMAndItsReplyStoresTheIdAndTellsTheListener() {
		final List<String> told = new ArrayList<String>();
		C2DMReciveListenter listenter = new C2DMReciveListenter() {
			public void getRegisiterId(String regisiterId) {
				told.add(regisiterId);
			}
		};
		assertTrue(C2DMBaseReceiver.register(app, C2DMReceiver.SENDER_ID, listenter));
		// Taking register's request here leaves the next started service for deliver to find.
		Intent request = Shadows.shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
		assertEquals("com.google.android.gsf", request.getPackage());
		assertEquals(C2DMReceiver.SENDER_ID, request.getStringExtra("sender"));
		assertNotNull(request.getParcelableExtra("app"));

		deliver(reply("registration_id", "reg-1"));
		assertEquals("reg-1", storedId());
		assertEquals(1, told.size());
		assertEquals("reg-1", told.get(0));

		// Unregistering forgets the id; the listener was told once and is not told again.
		deliver(reply("unregistered", "com.mm.android.direct.hdxpadLite"));
		assertNull(storedId());
		assertEquals(1, told.size());
	}

	@Test
	public void anErrorReplyStoresNothingAndTellsTheListenerNull() {
		final List<String> told = new ArrayList<String>();
		C2DMBaseReceiver.register(app, C2DMReceiver.SENDER_ID, new C2DMReciveListenter() {
			public void getRegisiterId(String regisiterId) {
				told.add(regisiterId);
			}
		});
		// Discards the registration request so deliver finds the service its broadcast starts.
		Shadows.shadowOf(app).getNextStartedService();
		deliver(reply("error", "SERVICE_NOT_AVAILABLE"));
		assertNull(storedId());
		assertEquals(1, told.size());
		assertNull(told.get(0));
	}

	private int subscribe(int pushType) {
		SQLiteDatabase db = app.openOrCreateDatabase("devicechannel.db", Context.MODE_PRIVATE, null);
		// IF NOT EXISTS lets these run whether or not the app has already made the tables.
		db.execSQL("CREATE TABLE IF NOT EXISTS devices(id INTEGER PRIMARY KEY autoincrement,"
				+ "ip VARCHAR,port INTEGER,username VARCHAR,password VARCHAR,devicename VARCHAR,channelcount INTEGER,uid VARCHAR)");
		db.execSQL("CREATE TABLE IF NOT EXISTS channels(id INTEGER PRIMARY KEY autoincrement,"
				+ "did INTEGER,num INTEGER,name VARCHAR,isplay INTEGER DEFAULT 0,playNum INTEGER DEFAULT 0,isfavorite INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE IF NOT EXISTS pushs(id INTEGER PRIMARY KEY autoincrement,"
				+ "channelId INTEGER,deviceId INTEGER,type VARCHAR,uid VARCHAR,period bigint,pushtype INTEGER)");
		db.execSQL("INSERT INTO devices(ip,port,username,password,devicename,channelcount,uid) VALUES(?,?,?,?,?,?,?)",
				new Object[] {"127.0.0.1", 37777, "admin", "admin", "Gate", 2, UID});
		// These rows get ids 1 and 2 in a fresh table; the push row names channel id 2, the one
		// numbered 1, and device id 1.
		db.execSQL("INSERT INTO channels(did,num,name) VALUES(1,0,'Door')");
		db.execSQL("INSERT INTO channels(did,num,name) VALUES(1,1,'Yard')");
		db.execSQL("INSERT INTO pushs(channelId,deviceId,type,uid,period,pushtype) VALUES(?,?,?,?,?,?)",
				new Object[] {2, 1, "0", UID, System.currentTimeMillis() + 86400000L, pushType});
		db.close();
		// The only pushs row in a fresh table gets id 1.
		return 1;
	}

	private static Intent message(String msg) {
		return new Intent(C2DMBaseReceiver.C2DM_INTENT).putExtra("msg", msg);
	}

	@Test
	public void aMessageForASubscribedInputIsStoredNotifiedAndMarkedReadWhenOpened() {
		int pushRowId = subscribe(2);
		// The accepted message form; its uid matches the device row.
		deliver(message("DVR-1::" + UID + "::1::0::2024-05-01 10:20:30"));

		SharedPreferences messages = app.getSharedPreferences("pushMessage", Context.MODE_PRIVATE);
		// Starts with the device's name from the database and carries the push row id and push
		// type; the last field is 0 until the message is opened.
		String expected = "Gate::1::1::0::2024-05-01 10:20:30::" + pushRowId + "::2::0::0";
		assertEquals(expected, messages.getString("0", null));
		// The first message goes in slot "0" and last becomes 1, one past the newest slot.
		assertEquals(1, messages.getInt("last", 0));

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = Shadows.shadowOf(nm).getAllNotifications();
		assertEquals(1, posted.size());
		Intent open = Shadows.shadowOf(posted.get(0).contentIntent).getSavedIntent();
		assertEquals(PushRecivierActivity.class.getName(), open.getComponent().getClassName());

		// Opening the notification's intent marks the stored line read by turning its last field
		// to 1, and clears the notification.
		PushRecivierActivity tapped = Robolectric.buildActivity(PushRecivierActivity.class, open).setup().get();
		assertEquals(expected.substring(0, expected.length() - 1) + "1", messages.getString("0", null));
		assertTrue(Shadows.shadowOf(nm).getAllNotifications().isEmpty());
		Intent list = Shadows.shadowOf(tapped).getNextStartedActivity();
		assertEquals(EventListActivity.class.getName(), list.getComponent().getClassName());
		assertTrue(list.getBooleanExtra("type", false));
		// The list gets the line as it was before being marked read.
		assertEquals(expected, list.getStringExtra("msg"));
		assertEquals(2, list.getIntExtra("pushType", -1));
		assertTrue(tapped.isFinishing());
	}

	@Test
	public void messagesOfAnotherInputTypeOrDeviceAreDropped() {
		subscribe(0);
		// Each of these differs from the accepted form in one place: the third field, the fourth
		// field, or the device uid.
		deliver(message("DVR-1::" + UID + "::0::0::2024-05-01 10:20:30"));
		deliver(message("DVR-1::" + UID + "::1::1::2024-05-01 10:20:30"));
		deliver(message("DVR-2::other-uid::1::0::2024-05-01 10:20:30"));
		assertTrue(app.getSharedPreferences("pushMessage", Context.MODE_PRIVATE).getAll().isEmpty());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(Shadows.shadowOf(nm).getAllNotifications().isEmpty());
	}

	@Test
	public void aFullStoreDropsItsOldestMessage() {
		subscribe(0);
		SharedPreferences.Editor edit = app.getSharedPreferences("pushMessage", Context.MODE_PRIVATE).edit();
		// Fills slots 0 to 47; first and last say they run from 0 to one past 47.
		for (int i = 0; i < 48; i++) {
			edit.putString(String.valueOf(i), "Gate::1::1::0::2024-04-01 08:00:00::1::0::" + i + "::0");
		}
		edit.putInt("first", 0).putInt("last", 48).commit();

		deliver(message("DVR-1::" + UID + "::1::0::2024-05-01 10:20:30"));

		SharedPreferences messages = app.getSharedPreferences("pushMessage", Context.MODE_PRIVATE);
		// With 48 stored, the new message goes in slot 48, slot 0 is removed, and first and last
		// move up by one; 48 messages plus the two counters make 50 entries.
		assertFalse(messages.contains("0"));
		assertEquals(1, messages.getInt("first", 0));
		assertEquals(49, messages.getInt("last", 0));
		assertTrue(messages.getString("48", "").startsWith("Gate::1::1::0::2024-05-01 10:20:30"));
		assertEquals(50, messages.getAll().size());
	}
}
