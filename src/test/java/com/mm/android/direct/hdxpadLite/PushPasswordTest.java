package com.mm.android.direct.hdxpadLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mm.android.avnetsdk.AVNetSDK;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import recorder.StandInRecorder;

/**
 * A pushed alarm message opening in PlayBackActivity while the app password is on: the password
 * is asked first (DialogActivity), and the right one opens the playback around the alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class PushPasswordTest {

	private Application app;
	private StandInRecorder recorder;
	private String msg;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Port 0 lets the recorder take any free port; getPort() then gives that port to the
		// device row, so the app connects to this recorder and to no fixed port.
		recorder = new StandInRecorder("--port", "0", "--user", "admin:admin", "--channels", "4",
				"--mac", "00:11:22:33:44:55");
		recorder.start();
		SQLiteDatabase db = app.openOrCreateDatabase("devicechannel.db", Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS devices(id INTEGER PRIMARY KEY autoincrement,"
				+ "ip VARCHAR,port INTEGER,username VARCHAR,password VARCHAR,devicename VARCHAR,channelcount INTEGER,uid VARCHAR)");
		db.execSQL("CREATE TABLE IF NOT EXISTS channels(id INTEGER PRIMARY KEY autoincrement,"
				+ "did INTEGER,num INTEGER,name VARCHAR,isplay INTEGER DEFAULT 0,playNum INTEGER DEFAULT 0,isfavorite INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE IF NOT EXISTS groups(id INTEGER PRIMARY KEY autoincrement,name VARCHAR,channelMap VARCHAR)");
		db.execSQL("CREATE TABLE IF NOT EXISTS pushs(id INTEGER PRIMARY KEY autoincrement,"
				+ "channelId INTEGER,deviceId INTEGER,type VARCHAR,uid VARCHAR,period bigint,pushtype INTEGER)");
		db.execSQL("INSERT INTO devices(ip,port,username,password,devicename,channelcount,uid) VALUES(?,?,?,?,?,?,?)",
				new Object[] {"127.0.0.1", recorder.getPort(), "admin", "admin", "Gate", 4, "gate-uid"});
		// The names the recorder reports, so the name sync after login keeps them.
		db.execSQL("INSERT INTO channels(did,num,name) VALUES(1,0,'Channel 1')");
		db.execSQL("INSERT INTO channels(did,num,name) VALUES(1,1,'Channel 2')");
		db.close();
		UIUtility.checkInit(app);
		// The MAC given here is the recorder's --mac with the colons taken out.
		AVNetSDK.AV_LoadMAC(new ByteArrayInputStream("<config><mac>001122334455</mac></config>".getBytes(StandardCharsets.UTF_8)));
		// An alarm of input 1 half a minute into the last hour, as C2DMReceiver stores it; the
		// recorder has a record at the top of each hour.
		String time = new SimpleDateFormat("yyyy-MM-dd HH:00:30").format(new Date(System.currentTimeMillis() - 3600000));
		msg = "Gate::1::1::0::" + time + "::1::1::0::1";
		app.getSharedPreferences("dss_password", Context.MODE_PRIVATE).edit()
				.putString("password", "1234").putInt("isOpen", 1).commit();
	}

	@After
	public void tearDown() {
		recorder.stop();
	}

	@AfterClass
	public static void cleanUp() {
		AVNetSDK.AV_Cleanup();
	}

	private PlayBackActivity openPushed() {
		Intent intent = new Intent(app, PlayBackActivity.class).putExtra("type", true).putExtra("msg", msg);
		// setup() runs create, start and resume, so the password request has already been made
		// when this returns.
		return Robolectric.buildActivity(PlayBackActivity.class, intent).setup().get();
	}

	/**
	 * Depth-first search of the view tree for a TextView whose text matches exactly; it stops at
	 * the first match.
	 */
	private static boolean shows(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	private static void waitForPlayback(final Activity activity) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shows(activity.getWindow().getDecorView(), "Gate-Channel 2");
			}
		});
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		// The condition is checked before the deadline, so one already true returns at once
		// without running the looper.
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			// Runs the UI work that background threads have posted; the sleep then gives those
			// threads time to go on.
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Types the password into the DialogActivity the request starts and returns its result. */
	private static DialogActivity answer(Intent ask, String password) {
		// Each call builds a new dialog from the same request, so a wrong answer and a right one
		// never share a dialog.
		DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, ask).setup().get();
		((EditText) dialog.findViewById(R.id.enter_password_edit)).setText(password);
		dialog.findViewById(R.id.group_confirm).performClick();
		return dialog;
	}

	@Test
	public void thePushedPlaybackAsksForThePasswordFirstAndOpensAfterIt() throws Exception {
		PlayBackActivity playBack = openPushed();
		ShadowActivity.IntentForResult ask = Shadows.shadowOf(playBack).getNextStartedActivityForResult();
		assertEquals(DialogActivity.class.getName(), ask.intent.getComponent().getClassName());
		assertEquals(1, ask.intent.getIntExtra("type", 0));
		// The looper is run before checking the recorder, so a login started by the playback would
		// have had its chance to happen.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertTrue(recorder.getLoggedInUsers().isEmpty());

		// A wrong password leaves the dialog open.
		assertFalse(answer(ask.intent, "4321").isFinishing());

		DialogActivity right = answer(ask.intent, "1234");
		assertTrue(right.isFinishing());
		// The dialog's result code and intent are delivered to the playback only through this
		// call.
		Shadows.shadowOf(playBack).receiveResult(ask.intent, Shadows.shadowOf(right).getResultCode(),
				Shadows.shadowOf(right).getResultIntent());
		waitForPlayback(playBack);
		// The right password leaves IsLogin set, and the second push depends on that flag.
		assertTrue(app.getSharedPreferences("dss_password", Context.MODE_PRIVATE).getBoolean("IsLogin", false));

		// Unlocked, the next pushed message opens at once.
		PlayBackActivity next = openPushed();
		// No request for result means no password was asked this time.
		assertNull(Shadows.shadowOf(next).getNextStartedActivityForResult());
		waitForPlayback(next);
	}

	@Test
	public void aCancelledPasswordOpensNothing() throws Exception {
		PlayBackActivity playBack = openPushed();
		ShadowActivity.IntentForResult ask = Shadows.shadowOf(playBack).getNextStartedActivityForResult();
		DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, ask.intent).setup().get();
		dialog.findViewById(R.id.group_cancel).performClick();
		// The cancel result is passed with no data intent.
		Shadows.shadowOf(playBack).receiveResult(ask.intent, Shadows.shadowOf(dialog).getResultCode(), null);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		// Gives any login started in the background time to reach the recorder before it is
		// checked.
		Thread.sleep(300);
		assertTrue(recorder.getLoggedInUsers().isEmpty());
		assertFalse(app.getSharedPreferences("dss_password", Context.MODE_PRIVATE).getBoolean("IsLogin", false));
	}
}
