/*
 * Robolectric tests for the push settings pages of ConfigActivity against a StandInRecorder. Setup
 * starts the recorder with the test MAC, writes the app's tables and one device "Gate", and loads
 * a device check list that accepts only that MAC. Each test swaps PushManageFragment into the
 * device-list slot, drives it and EditPushFragment through rows, spinner and buttons, and polls
 * with waitFor while recorder and registration replies arrive. It then checks the recorder's
 * subscriptions through ControlHandlers, the pushs table and the row's "on"/"off" icon tag. A
 * registration id in the C2DM preferences lets a save subscribe at once; without one, a save first
 * registers.
 */
package com.mm.android.direct.hdxpadLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;
import com.mm.android.direct.c2dm.C2DMBaseReceiver;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;

import recorder.ControlHandlers;
import recorder.StandInRecorder;

/**
 * Alarm pushes of a device in the settings' push page (PushManageFragment, EditPushFragment)
 * against the stand-in recorder, which holds the subscriptions by registration id.
 */
@RunWith(RobolectricTestRunner.class)
public class PushManageFragmentTest {

	/**
	 * Stored as the device's uid. Expected back as DevID in the recorder's subscription and as uid
	 * in each pushs row.
	 */
	private static final String UID = "4f1d-uid";
	/**
	 * The recorder's --mac without colons. loadMac puts it in the device check list so the device
	 * passes.
	 */
	private static final String MAC = "001122334455";
	private Application app;
	private StandInRecorder recorder;
	private ConfigActivity activity;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Four channels and four alarm inputs. That is why the edit page lists four inputs.
		recorder = new StandInRecorder("--port", "0", "--user", "admin:admin", "--channels", "4", "--alarm-in", "4",
				"--mac", "00:11:22:33:44:55");
		recorder.start();
		// Tables are created only if missing, in the shape the test queries. In this database
		// "Gate" becomes device id 1, which the tests' did = 1 and deviceId 1 checks rely on.
		SQLiteDatabase db = app.openOrCreateDatabase("devicechannel.db", Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS devices(id INTEGER PRIMARY KEY autoincrement,"
				+ "ip VARCHAR,port INTEGER,username VARCHAR,password VARCHAR,devicename VARCHAR,channelcount INTEGER,uid VARCHAR)");
		db.execSQL("CREATE TABLE IF NOT EXISTS channels(id INTEGER PRIMARY KEY autoincrement,"
				+ "did INTEGER,num INTEGER,name VARCHAR,isplay INTEGER DEFAULT 0,playNum INTEGER DEFAULT 0,isfavorite INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE IF NOT EXISTS pushs(id INTEGER PRIMARY KEY autoincrement,"
				+ "channelId INTEGER,deviceId INTEGER,type VARCHAR,uid VARCHAR,period bigint,pushtype INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS alarmchannel(id INTEGER PRIMARY KEY autoincrement,"
				+ "name VARCHAR,did INTEGER,num INTEGER,state INTEGER)");
		db.execSQL("INSERT INTO devices(ip,port,username,password,devicename,channelcount,uid) VALUES(?,?,?,?,?,?,?)",
				new Object[] {"127.0.0.1", recorder.getPort(), "admin", "admin", "Gate", 4, UID});
		db.close();
		UIUtility.checkInit(app);
		loadMac(MAC);
	}

	@After
	public void tearDown() {
		recorder.stop();
	}

	/**
	 * The SDK is cleaned up once after all tests, while the recorder is stopped after each.
	 */
	@AfterClass
	public static void cleanUp() {
		AVNetSDK.AV_Cleanup();
	}

	/** The device check's list, as the test's own: only this MAC passes. */
	private static void loadMac(String mac) {
		String xml = "<config><mac>" + mac + "</mac></config>";
		AVNetSDK.AV_LoadMAC(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Polls for up to 10 s, idling the main looper and sleeping 20 ms between calls. When the
	 * deadline passes, the assertion fails the test with "timed out".
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private Fragment shown() {
		return activity.getFragmentManager().findFragmentById(R.id.device_list_frage);
	}

	private void showPushPage() throws Exception {
		// commit() only queues the fragment swap, so the test waits until the fragment and its
		// view exist.
		activity = Robolectric.buildActivity(ConfigActivity.class).setup().get();
		activity.getFragmentManager().beginTransaction().replace(R.id.device_list_frage, new PushManageFragment()).commit();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shown() instanceof PushManageFragment && shown().getView() != null;
			}
		});
	}

	/**
	 * Without measure and layout at 800x1200 the list has no child views. Position then indexes
	 * the children from the top.
	 */
	private static View row(View page, int position) {
		ListView list = (ListView) page.findViewById(R.id.item_list);
		list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 800, 1200);
		return list.getChildAt(position);
	}

	private static void clickRow(View page, int position) {
		ListView list = (ListView) page.findViewById(R.id.item_list);
		// The item id comes from the list's adapter, as a real tap would pass it.
		list.performItemClick(row(page, position), position, list.getItemIdAtPosition(position));
	}

	/** The push icon of the device row: tagged "on" or "off". */
	private Object pushIcon() {
		return row(shown().getView(), 0).findViewById(R.id.device_push_icon).getTag();
	}

	private void openEditPush() throws Exception {
		row(shown().getView(), 0).findViewById(R.id.device_push_icon).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shown() instanceof EditPushFragment && shown().getView() != null;
			}
		});
	}

	/** Inputs 0 and 2, push type 1 (playback), 7 days, then save. */
	private void choose(String days) {
		View page = shown().getView();
		assertEquals(View.VISIBLE, page.findViewById(R.id.period_layout).getVisibility());
		// Four rows, one per alarm input of the recorder. The period field must be visible before
		// days are typed.
		assertEquals(4, ((ListView) page.findViewById(R.id.item_list)).getCount());
		clickRow(page, 0);
		clickRow(page, 2);
		((Spinner) page.findViewById(R.id.spinner_pushType)).setSelection(1);
		((EditText) page.findViewById(R.id.periodDay)).setText(days);
		activity.findViewById(R.id.right_button).performClick();
	}

	private void waitForPushPage() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shown() instanceof PushManageFragment && shown().getView() != null;
			}
		});
	}

	private int channelId(SQLiteDatabase db, int num) {
		Cursor c = db.rawQuery("SELECT id FROM channels WHERE did = 1 AND num = ?", new String[] {String.valueOf(num)});
		// Returns 0 when channel num of device 1 has no row.
		int id = c.moveToNext() ? c.getInt(0) : 0;
		c.close();
		return id;
	}

	/** The recorder answers a request for channel names half a second late. */
	@SuppressWarnings("unchecked")
	private void slowChannelNames() throws Exception {
		Field handlers = StandInRecorder.class.getDeclaredField("m_handlers");
		handlers.setAccessible(true);
		final StandInRecorder.CommandHandler names = ((Map<Integer, StandInRecorder.CommandHandler>) handlers.get(recorder))
				.get(ProtocolDefine.CMD_CHANNEL_NAME_GET);
		recorder.setHandler(ProtocolDefine.CMD_CHANNEL_NAME_GET, new StandInRecorder.CommandHandler() {
			public void handle(final StandInRecorder.Connection conn, final byte[] packet) {
				new Thread() {
					public void run() {
						try {
							Thread.sleep(500);
							names.handle(conn, packet);
						} catch (Exception e) {
							// The login ended meanwhile.
						}
					}
				}.start();
			}
		});
	}

	private void setRegistrationId(String id) {
		// commit() writes the id synchronously, before the page reads it on save.
		app.getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE).edit().putString("dm_registration", id).commit();
	}

	@Test
	public void pushesTurnOnForTheChosenInputsAndOffAgain() throws Exception {
		setRegistrationId("reg-1");
		showPushPage();
		assertEquals("off", pushIcon());
		openEditPush();
		// Taken before the save so the stored expiry can be bounded from both sides.
		long before = System.currentTimeMillis();
		choose("7");
		waitForPushPage();

		Map<String, String> subscription = ControlHandlers.of(recorder).getPushSubscriptions().get("reg-1");
		assertNotNull(subscription);
		// Inputs 0 and 2 were ticked, and they come back as "0=0,2" in the subscription.
		assertEquals("0=0,2", subscription.get("PushList"));
		assertEquals("7", subscription.get("PeriodOfValidity"));
		assertEquals(UID, subscription.get("DevID"));
		assertEquals("Gate", subscription.get("DevName"));

		SQLiteDatabase db = app.openOrCreateDatabase("devicechannel.db", Context.MODE_PRIVATE, null);
		Cursor c = db.rawQuery("SELECT channelId,deviceId,type,uid,period,pushtype FROM pushs ORDER BY channelId", null);
		assertEquals(2, c.getCount());
		int[] nums = {0, 2};
		for (int num : nums) {
			assertTrue(c.moveToNext());
			assertEquals(channelId(db, num), c.getInt(0));
			assertEquals(1, c.getInt(1));
			// Every row stores type "0", device id 1 and push type 1, the spinner's second entry.
			assertEquals("0", c.getString(2));
			assertEquals(UID, c.getString(3));
			// The expiry is save time plus 7 days, 7 * 86400000 = 604800000 ms. Subtracting that
			// must give a time between before and now.
			long period = c.getLong(4) - 7 * 86400000L;
			assertTrue(period >= before && period <= System.currentTimeMillis());
			assertEquals(1, c.getInt(5));
		}
		c.close();
		assertEquals(app.getString(R.string.push_success), ShadowToast.getTextOfLatestToast());
		assertEquals("on", pushIcon());

		// Opening the device again shows what is pushed.
		clickRow(shown().getView(), 0);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shown() instanceof EditPushFragment && shown().getView() != null;
			}
		});
		assertEquals(1, ((Spinner) shown().getView().findViewById(R.id.spinner_pushType)).getSelectedItemPosition());
		for (int i = 0; i < 4; i++) {
			ImageView mark = (ImageView) row(shown().getView(), i).findViewById(R.id.device_push_icon);
			assertEquals(i == 0 || i == 2 ? R.drawable.grid_check_on : R.drawable.grid_check_off,
					Shadows.shadowOf(mark.getDrawable()).getCreatedFromResId());
		}
		assertEquals(app.getString(R.string.cancel), ((TextView) activity.findViewById(R.id.left_button)).getText().toString());
		activity.findViewById(R.id.left_button).performClick();
		waitForPushPage();

		// Off: the recorder forgets the subscription and the rows go. The channel names, which the
		// recorder sends late, are still taken before the device is logged out.
		db.execSQL("UPDATE channels SET name = 'Old' WHERE did = 1 AND num = 0");
		slowChannelNames();
		row(shown().getView(), 0).findViewById(R.id.device_push_icon).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		// Taken after the confirm and the idle, so this is the progress dialog of the turn-off. It
		// closes when the recorder work ends.
		final Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !progress.isShowing();
			}
		});
		Cursor names = db.rawQuery("SELECT name FROM channels WHERE did = 1 AND num = 0", null);
		assertTrue(names.moveToNext());
		assertEquals("Channel 1", names.getString(0));
		names.close();
		final SQLiteDatabase pushs = db;
		// The rows go away asynchronously, so the test polls the table rather than asserting once.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Cursor c = pushs.rawQuery("SELECT id FROM pushs", null);
				int n = c.getCount();
				c.close();
				return n == 0;
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "off".equals(pushIcon());
			}
		});
		assertNull(ControlHandlers.of(recorder).getPushSubscriptions().get("reg-1"));
		db.close();
	}

	@Test
	public void withoutARegistrationIdItRegistersWithC2DMFirst() throws Exception {
		// No registration id is set, so saving must start the C2DM REGISTER service with the app's
		// sender id instead of subscribing.
		showPushPage();
		openEditPush();
		choose("30");
		Intent request = Shadows.shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
		assertEquals(C2DMReceiver.SENDER_ID, request.getStringExtra("sender"));

		// C2DM answers through the manifest's receiver.
		Intent reply = new Intent(C2DMBaseReceiver.REGISTRATION_CALLBACK_INTENT).putExtra("registration_id", "reg-2");
		// The category is the app's package name, so the manifest's receiver picks up the
		// broadcast.
		reply.addCategory(app.getPackageName());
		app.sendBroadcast(reply);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		// The receiver hands the reply to the C2DMReceiver service. The test builds that service
		// and calls onHandleIntent itself to run it.
		Intent started = Shadows.shadowOf(app).getNextStartedService();
		assertEquals(new ComponentName(app, C2DMReceiver.class), started.getComponent());
		Robolectric.buildIntentService(C2DMReceiver.class, started).create().get().onHandleIntent(started);

		waitForPushPage();
		assertEquals("reg-2", app.getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE)
				.getString("dm_registration", null));
		assertEquals("0=0,2", ControlHandlers.of(recorder).getPushSubscriptions().get("reg-2").get("PushList"));
		assertEquals("on", pushIcon());
	}

	@Test
	public void aFailedRegistrationOrABadPeriodOrAnUnknownDeviceSubscribesNothing() throws Exception {
		showPushPage();
		openEditPush();
		// Both 0 and 400 days are refused with the period_out error. With 0, no registration
		// service is started either.
		choose("0");
		EditText period = (EditText) shown().getView().findViewById(R.id.periodDay);
		assertEquals(app.getString(R.string.period_out), period.getError().toString());
		assertNull(Shadows.shadowOf(app).getNextStartedService());

		period.setText("400");
		activity.findViewById(R.id.right_button).performClick();
		assertEquals(app.getString(R.string.period_out), period.getError().toString());

		period.setText("5");
		activity.findViewById(R.id.right_button).performClick();
		// The error reply makes the registration fail, and a dialog with regisiter_failed is
		// expected.
		Intent reply = new Intent(C2DMBaseReceiver.REGISTRATION_CALLBACK_INTENT).putExtra("error", "ACCOUNT_MISSING");
		reply.addCategory(app.getPackageName());
		app.sendBroadcast(reply);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		// The first started service on the queue is discarded. The second one goes to
		// C2DMReceiver.
		Shadows.shadowOf(app).getNextStartedService();
		Intent started = Shadows.shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(C2DMReceiver.class, started).create().get().onHandleIntent(started);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.regisiter_failed),
				Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// A device the device check refuses.
		setRegistrationId("reg-3");
		// Swaps the check list for another MAC, so the recorder's own MAC is now refused even with
		// a registration id present.
		loadMac("AABBCCDDEEFF");
		activity.findViewById(R.id.right_button).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return app.getString(R.string.not_support_device).equals(
						Shadows.shadowOf(dialog).getMessage().toString());
			}
		});
		// Neither failure subscribed anything: the recorder holds nothing, the pushs table is
		// empty, and the edit page stays shown.
		assertTrue(ControlHandlers.of(recorder).getPushSubscriptions().isEmpty());
		SQLiteDatabase db = app.openOrCreateDatabase("devicechannel.db", Context.MODE_PRIVATE, null);
		Cursor c = db.rawQuery("SELECT id FROM pushs", null);
		assertEquals(0, c.getCount());
		c.close();
		db.close();
		assertTrue(shown() instanceof EditPushFragment);
	}

	@Test
	public void anExpiredSubscriptionIsDroppedWhenThePageOpens() throws Exception {
		// "Gate" (device 1) gets a row that expired a second ago; "Yard" (device 2) gets one valid
		// for a day. Opening the page deletes only the expired row, so Gate's icon reads off,
		// Yard's reads on, and one row for device 2 is left.
		SQLiteDatabase db = app.openOrCreateDatabase("devicechannel.db", Context.MODE_PRIVATE, null);
		db.execSQL("INSERT INTO devices(ip,port,username,password,devicename,channelcount,uid) VALUES(?,?,?,?,?,?,?)",
				new Object[] {"127.0.0.1", recorder.getPort(), "admin", "admin", "Yard", 4, "yard-uid"});
		db.execSQL("INSERT INTO pushs(channelId,deviceId,type,uid,period,pushtype) VALUES(?,?,?,?,?,?)",
				new Object[] {0, 1, "0", UID, System.currentTimeMillis() - 1000, 0});
		db.execSQL("INSERT INTO pushs(channelId,deviceId,type,uid,period,pushtype) VALUES(?,?,?,?,?,?)",
				new Object[] {0, 2, "0", "yard-uid", System.currentTimeMillis() + 86400000L, 0});
		showPushPage();
		assertEquals("off", pushIcon());
		assertEquals("on", row(shown().getView(), 1).findViewById(R.id.device_push_icon).getTag());
		Cursor c = db.rawQuery("SELECT deviceId FROM pushs", null);
		assertEquals(1, c.getCount());
		assertTrue(c.moveToNext());
		assertEquals(2, c.getInt(0));
		c.close();
		db.close();
	}
}
