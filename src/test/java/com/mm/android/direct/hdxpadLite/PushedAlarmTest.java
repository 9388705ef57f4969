package com.mm.android.direct.hdxpadLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mm.android.avnetsdk.AVNetSDK;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import recorder.ControlHandlers;
import recorder.StandInRecorder;

/**
 * An alarm pushed through C2DM for a subscribed input, from the notification through the event
 * list to the screen its push type opens, which plays from the stand-in recorder.
 */
@RunWith(RobolectricTestRunner.class)
public class PushedAlarmTest {

	/**
	 * Matches the uid written into the device row and the one put in each pushed message and push
	 * subscription, so the message finds this device.
	 */
	private static final String UID = "gate-uid";
	/** The demo device's push id, the picture cache folder's name (under the working folder). */
	private static final String PUSHID = "pushed-alarm-test";
	private Application app;
	private StandInRecorder recorder;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Port 0 lets the recorder take any free port, and the device row then stores getPort().
		recorder = new StandInRecorder("--port", "0", "--user", "admin:admin", "--channels", "4",
				"--mac", "00:11:22:33:44:55");
		recorder.start();
		SQLiteDatabase db = app.openOrCreateDatabase("devicechannel.db", Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS devices(id INTEGER PRIMARY KEY autoincrement,"
				+ "ip VARCHAR,port INTEGER,username VARCHAR,password VARCHAR,devicename VARCHAR,channelcount INTEGER,uid VARCHAR)");
		db.execSQL("CREATE TABLE IF NOT EXISTS channels(id INTEGER PRIMARY KEY autoincrement,"
				+ "did INTEGER,num INTEGER,name VARCHAR,isplay INTEGER DEFAULT 0,playNum INTEGER DEFAULT 0,isfavorite INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE IF NOT EXISTS alarmchannel(id INTEGER PRIMARY KEY autoincrement,"
				+ "name VARCHAR,did INTEGER,num INTEGER,state INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS pushs(id INTEGER PRIMARY KEY autoincrement,"
				+ "channelId INTEGER,deviceId INTEGER,type VARCHAR,uid VARCHAR,period bigint,pushtype INTEGER)");
		db.execSQL("INSERT INTO devices(ip,port,username,password,devicename,channelcount,uid) VALUES(?,?,?,?,?,?,?)",
				new Object[] {"127.0.0.1", recorder.getPort(), "admin", "admin", "Gate", 4, UID});
		// The names the recorder reports, so the name sync after login keeps them.
		db.execSQL("INSERT INTO channels(did,num,name) VALUES(1,0,'Channel 1')");
		db.execSQL("INSERT INTO channels(did,num,name) VALUES(1,1,'Channel 2')");
		db.close();
		app.getSharedPreferences("demoDevice", Context.MODE_PRIVATE).edit().putString("pushId", PUSHID).commit();
		UIUtility.checkInit(app);
		// The MAC given here is the recorder's --mac with the colons taken out.
		AVNetSDK.AV_LoadMAC(new ByteArrayInputStream("<config><mac>001122334455</mac></config>".getBytes(StandardCharsets.UTF_8)));
	}

	@After
	public void tearDown() {
		recorder.stop();
		// Deletes the cached pictures first; the delete() calls below succeed only on folders
		// already empty.
		UIUtility.DeleteFolder("sdcard/.hdxpadLite/pushImage/" + PUSHID);
		// The folders above it go only when nothing else is in them.
		new File("sdcard/.hdxpadLite/pushImage").delete();
		new File("sdcard/.hdxpadLite").delete();
		new File("sdcard").delete();
	}

	@AfterClass
	public static void cleanUp() {
		AVNetSDK.AV_Cleanup();
	}

	/** Input 1 (channel 2) subscribed for alarm inputs, opening with pushType. */
	private void subscribe(int pushType) {
		SQLiteDatabase db = app.openOrCreateDatabase("devicechannel.db", Context.MODE_PRIVATE, null);
		// The subscription is for type "0" and runs out one day (86400000 ms) from now. The tests
		// use push type 0 for live video, 1 for playback and 2 for pictures.
		db.execSQL("INSERT INTO pushs(channelId,deviceId,type,uid,period,pushtype) VALUES(?,?,?,?,?,?)",
				new Object[] {2, 1, "0", UID, System.currentTimeMillis() + 86400000L, pushType});
		db.close();
	}

	/**
	 * C2DM delivers the alarm of input 1 at the time given; the notification is tapped and the
	 * event list opens the message. Returns the screen it started, created.
	 */
	private Activity pushAndOpen(String time, Class<? extends Activity> screen) {
		// The message names the device by UID; adding the package name as category targets this
		// app's receiver.
		Intent receive = new Intent(C2DMBaseReceiver.C2DM_INTENT).putExtra("msg", "DVR::" + UID + "::1::0::" + time);
		receive.addCategory(app.getPackageName());
		app.sendBroadcast(receive);
		// Running the looper lets the receiver handle the broadcast and start its service.
		// onHandleIntent is then called directly on the test thread, so the notification is posted
		// when it returns.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		Intent started = Shadows.shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(C2DMReceiver.class, started).create().get().onHandleIntent(started);

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = Shadows.shadowOf(nm).getAllNotifications();
		// Exactly one notification is expected, since only one message was sent.
		assertEquals(1, posted.size());
		// The saved intent behind the notification's PendingIntent is what a tap would start.
		Intent tap = Shadows.shadowOf(posted.get(0).contentIntent).getSavedIntent();
		PushRecivierActivity receiver = Robolectric.buildActivity(PushRecivierActivity.class, tap).setup().get();
		Intent list = Shadows.shadowOf(receiver).getNextStartedActivity();
		assertEquals(EventListActivity.class.getName(), list.getComponent().getClassName());
		String msg = list.getStringExtra("msg");
		// The stored message under key "0" is checked only for its ending.
		assertTrue(app.getSharedPreferences("pushMessage", Context.MODE_PRIVATE).getString("0", "").endsWith("::1"));

		EventListActivity events = Robolectric.buildActivity(EventListActivity.class, list).setup().get();
		Intent open = Shadows.shadowOf(events).getNextStartedActivity();
		assertEquals(screen.getName(), open.getComponent().getClassName());
		// The event list must pass the message on unchanged to the screen it opens.
		assertEquals(msg, open.getStringExtra("msg"));
		return Robolectric.buildActivity(screen, open).setup().get();
	}

	/** A time in the last hour at minute:second, in the messages' format. */
	private static String lastHourAt(String minuteSecond) {
		// One hour ago, cut to the hour, then the given minute and second are added, so at 14:20
		// lastHourAt("30:05") ends in 13:30:05.
		return new SimpleDateFormat("yyyy-MM-dd HH:").format(new Date(System.currentTimeMillis() - 3600000)) + minuteSecond;
	}

	/**
	 * Depth-first search of the view tree for a TextView whose text matches exactly.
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

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Fifteen seconds, longer than in the other tests, for connecting, streaming and
		// downloads.
		long deadline = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			// The condition is checked first, so one already true returns at once; otherwise the
			// looper runs and the thread sleeps 20 ms between checks.
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private static void waitForText(final Activity activity, final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shows(activity.getWindow().getDecorView(), text);
			}
		});
	}

	/** A one-finger swipe of dx, dy px on the view, in 10 ms. */
	private static void swipe(View view, float dx, float dy) {
		// All three events start at (200, 200). Their times step by 10 ms, so the up comes 20 ms
		// after the down and lands on the same point as the move.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200 + dx, 200 + dy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200 + dx, 200 + dy, 0));
	}

	@Test
	public void aLiveViewPushOpensTheChannelsLiveVideo() throws Exception {
		subscribe(0);
		app.getSharedPreferences("dss_config", Context.MODE_PRIVATE).edit().putInt("captureMode", 1).commit();
		final Activity live = pushAndOpen(lastHourAt("00:30"), PushRealPlayActivity.class);
		waitForText(live, "Gate - Channel 2");

		// A short flick moves nothing; a swipe to the left then pans the camera.
		View surface = live.findViewById(R.id.preview_surface);
		// The 30 px swipe comes first; the camera is checked only after the 120 px one.
		swipe(surface, -30, 0);
		Thread.sleep(700);
		swipe(surface, -120, 0);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Polled until the recorder's camera 1 has any pan; a swipe with dy 0 must leave
				// tilt at 0.
				return ControlHandlers.of(recorder).getCamera(1).pan != 0;
			}
		});
		assertEquals(0, ControlHandlers.of(recorder).getCamera(1).tilt);

		// A burst of three: each shot that cannot be saved says so.
		ShadowToast.reset();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The button is tapped on every poll, because capture may not run until video has
				// started.
				live.findViewById(R.id.push_realplay_menucamera).performClick();
				return ShadowToast.shownToastCount() > 0;
			}
		});
		assertEquals(app.getString(R.string.no_sdcard), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backDuringAPicturesDownloadAsksFirst() {
		PushImageActivity images = Robolectric.buildActivity(PushImageActivity.class).setup().get();
		// The first of two pictures has arrived.
		images.onDownPos(2, 1);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		images.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		images.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// The first back press, down and up, asks first and does not close the screen.
		assertFalse(images.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The negative answer keeps the screen open.
		assertFalse(images.isFinishing());
		// Only the key-down is sent this time before the positive answer is clicked.
		images.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertTrue(images.isFinishing());
	}

	@Test
	public void aPlaybackPushPlaysTheRecordAroundTheAlarm() throws Exception {
		subscribe(1);
		// Three shots a tap, as the settings' capture mode 1 takes them.
		app.getSharedPreferences("dss_config", Context.MODE_PRIVATE).edit().putInt("captureMode", 1).commit();
		Activity playBack = pushAndOpen(lastHourAt("00:30"), PushPlayBackActivity.class);
		waitForText(playBack, "Gate-Channel 2");

		// Without a memory card each shot of the burst says so. Capture waits for the first
		// frame, so the button is tapped until the burst runs.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		final View camera = playBack.findViewById(R.id.push_hor_menucamera);
		final String noCard = app.getString(R.string.no_sdcard);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				camera.performClick();
				return noCard.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void aPicturesPushWhoseTimeCannotBeReadSaysSo() throws Exception {
		// The time is not in the yyyy-MM-dd HH:mm:ss form the other messages use.
		Intent open = new Intent(app, PushImageActivity.class).putExtra("msg", "DVR::1::1::0::01.05.2024 10:00::1");
		Robolectric.buildActivity(PushImageActivity.class, open).setup();
		final String message = app.getString(R.string.exception_error);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return message.equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// Whatever dialog was last shown must be closed once the error toast is up.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aPicturesPushDownloadsThePicturesAroundTheAlarm() throws Exception {
		subscribe(2);
		String time = lastHourAt("30:05");
		pushAndOpen(time, PushImageActivity.class);
		// The time's dashes, spaces and colons are removed, so a time ending 13:30:05 gives a
		// folder ending in 133005, under the push id and input 1.
		String folder = "sdcard/.hdxpadLite/pushImage/" + PUSHID + "/1/" + time.replaceAll("[- :]", "") + "/";
		// down.txt is the file the test waits for before it checks the pictures.
		final File done = new File(folder + "down.txt");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return done.exists();
			}
		});
		String[] pictures = new File(folder).list();
		assertNotNull(pictures);
		boolean picture = false;
		for (String name : pictures) {
			// One .jpg among the files is enough.
			picture |= name.endsWith(".jpg");
		}
		assertTrue(picture);
	}
}
