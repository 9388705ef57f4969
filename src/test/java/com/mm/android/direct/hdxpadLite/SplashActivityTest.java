/*
 * Starts SplashActivity under Robolectric and checks what its first runs leave behind: the devices
 * and channels rows, the demo push id, and the screen it opens next with its extras. start builds
 * the activity, joins the background database thread and moves the main looper on two seconds, so
 * its work and its delayed start have both run. started drains the queue of started intents, so
 * each call sees only the screens started since the one before. Several starts in one test share
 * the same database, which is how the demo device is shown to be added once and not again after it
 * is deleted.
 */
package com.mm.android.direct.hdxpadLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.mm.android.avnetsdk.AVNetSDK;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;

/**
 * The app's start: the database, the demo device and the password.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	/** Starts the app and waits for its database work and its 2 s splash. */
	private static SplashActivity start() throws InterruptedException {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The background thread is found by its class name's ending and joined for up to 10 s, so
		// the database work is done before the looper is moved on.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().endsWith("SplashActivity$sqlThread")) {
				thread.join(10000);
			}
		}
		// Moves the looper's clock on by 2 s, which is enough for the splash's delayed start to
		// run.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return splash;
	}

	/** The screens started since the last call, by class name. */
	private static java.util.List<String> started(SplashActivity splash) {
		java.util.List<String> names = new java.util.ArrayList<String>();
		Intent intent;
		// getNextStartedActivity removes each intent as it returns it, so the queue ends empty.
		while ((intent = Shadows.shadowOf(splash).getNextStartedActivity()) != null) {
			names.add(intent.getComponent().getClassName());
		}
		return names;
	}

	@After
	public void stopSdk() {
		// Runs after every test, since each start may set up the SDK.
		AVNetSDK.AV_Cleanup();
	}

	@Test
	public void firstStartAddsTheDemoDeviceOnceAndOpensLivePreview() throws Exception {
		SplashActivity splash = start();
		assertEquals("1", AppDb.value("SELECT count(*) FROM devices"));
		String id = AppDb.value("SELECT id FROM devices WHERE devicename = 'Demo Site' AND ip = '127.0.0.1'"
				+ " AND port = 37777 AND username = 'admin' AND channelcount = 4 AND uid IS NOT NULL");
		assertNotNull(id);
		assertEquals("4", AppDb.value("SELECT count(*) FROM channels WHERE did = ?", id));
		assertEquals(splash.getString(R.string.channel_id) + " 01", AppDb.value("SELECT name FROM channels WHERE did = ? AND num = 0", id));
		// The first start also stores a push id for the demo device.
		assertNotNull(splash.getSharedPreferences("demoDevice", Context.MODE_PRIVATE).getString("pushId", null));

		Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
		assertEquals(LivePreviewActivity.class.getName(), next.getComponent().getClassName());
		// Only one screen is started, with no password set.
		assertNull(Shadows.shadowOf(splash).getNextStartedActivity());
		int[] empty = new int[16];
		Arrays.fill(empty, -1);
		// An empty layout is 16 slots, each -1.
		assertTrue(Arrays.equals(empty, next.getIntArrayExtra("preId")));
		assertTrue(splash.isFinishing());

		started(start());
		assertEquals("1", AppDb.value("SELECT count(*) FROM devices"));
		// Once the demo device is deleted, a later start must not add it again.
		AppDb.open().execSQL("DELETE FROM devices");
		started(start());
		assertEquals("0", AppDb.value("SELECT count(*) FROM devices"));
	}

	@Test
	public void theSavedLayoutIsPassedOnAndASlotPastTheWindowsIsSkipped() throws Exception {
		start();
		int id = AppDb.addDevice("Yard", "127.0.0.1", 37777, 2);
		SQLiteDatabase db = AppDb.open();
		// playNum 16 is past the last of the 16 slots (0 to 15), so this channel is left out.
		db.execSQL("UPDATE channels SET isplay = 1, playNum = 16 WHERE did = ? AND num = 0", new Object[] { id });
		db.execSQL("UPDATE channels SET isplay = 1, playNum = 2 WHERE did = ? AND num = 1", new Object[] { id });
		db.close();
		Intent next = Shadows.shadowOf(start()).getNextStartedActivity();
		// The channel with playNum 2 fills slot 2 of both the id and the name arrays.
		assertEquals(AppDb.value("SELECT id FROM channels WHERE did = ? AND num = 1", id), String.valueOf(next.getIntArrayExtra("preId")[2]));
		assertEquals("Yard-Cam 2", next.getStringArrayExtra("preName")[2]);
	}

	@Test
	public void passwordIsAskedAtStart() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("dss_password", Context.MODE_PRIVATE).edit()
				.putString("password", "1234").putInt("isOpen", 1).commit();
		SplashActivity splash = start();
		ShadowActivity shadow = Shadows.shadowOf(splash);
		ShadowActivity.IntentForResult ask = shadow.getNextStartedActivityForResult();
		assertEquals(DialogActivity.class.getName(), ask.intent.getComponent().getClassName());
		assertEquals(1, ask.intent.getIntExtra("type", -1));
		// The stored password is passed to the dialog in its extras.
		assertEquals("1234", ask.intent.getStringExtra("password"));
		assertEquals(Arrays.asList(DialogActivity.class.getName()), started(splash));
		shadow.receiveResult(ask.intent, Activity.RESULT_OK, null);
		assertEquals(Arrays.asList(LivePreviewActivity.class.getName()), started(splash));

		splash = start();
		shadow = Shadows.shadowOf(splash);
		ask = shadow.getNextStartedActivityForResult();
		// Drains the dialog's start so the check after the cancel sees only new screens.
		started(splash);
		shadow.receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
		assertTrue(started(splash).isEmpty());
		// A cancelled password starts nothing and closes the splash.
		assertTrue(splash.isFinishing());
	}
}
