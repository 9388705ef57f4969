package com.mm.android.direct.hdxpadLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mm.android.avnetsdk.AVNetSDK;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Runs the app in Robolectric the way a user starts and uses it: SplashActivity first, then the
 * live preview it opens. Shared by the screen tests and StartApp.
 */
public class AppRun {
	static final int[] WINDOWS = { R.id.preview1_layout, R.id.preview2_layout, R.id.preview3_layout,
			R.id.preview4_layout, R.id.preview5_layout, R.id.preview6_layout };


	interface Condition {
		boolean holds() throws Exception;
	}

	/**
	 * Runs the main looper, where the app's threads post their results, until c holds. Its clock
	 * goes on with the real one, so delayed tasks run too.
	 */
	static void idleUntil(String what, long nTimeoutMs, Condition c) throws Exception {
		long end = System.currentTimeMillis() + nTimeoutMs;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
	}

	static SQLiteDatabase database() {
		return RuntimeEnvironment.getApplication().openOrCreateDatabase("devicechannel.db", Context.MODE_PRIVATE, null);
	}

	/**
	 * Starts SplashActivity and returns the intent it opens LivePreviewActivity with, after its
	 * database thread is done and its two seconds have passed. A demoPort other than 0 first moves
	 * the demo device to that port, where a test's recorder listens.
	 */
	static Intent startFromSplash(int demoPort) throws Exception {
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getName().endsWith("SplashActivity$sqlThread")) {
				t.join(10000);
			}
		}
		if (demoPort != 0) {
			SQLiteDatabase db = database();
			db.execSQL("UPDATE devices SET port = ? WHERE devicename = ?", new Object[] { demoPort, "Demo Site" });
			db.close();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(splash.get()).getNextStartedActivity();
		assertEquals(LivePreviewActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	/** The row id of a channel of the demo device, e.g. "Channel 01". */
	static int channelId(String name) {
		SQLiteDatabase db = database();
		Cursor c = db.rawQuery("SELECT c.id FROM channels c,devices d WHERE c.did = d.id AND d.devicename = ? AND c.name = ?",
				new String[] { "Demo Site", name });
		c.moveToNext();
		int id = c.getInt(0);
		c.close();
		db.close();
		return id;
	}

	/** Loads a device list naming the stand-in recorder's MAC, so the device check passes it. */
	static void allowRecorder() {
		AVNetSDK.AV_LoadMAC(new ByteArrayInputStream("<config><mac>001122334455</mac></config>".getBytes(StandardCharsets.UTF_8)));
	}

	/** Loads the shipped device list, which names no device. */
	static void shippedMacList() {
		AVNetSDK.AV_LoadMAC(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.maclist));
	}

	static View window(LivePreviewActivity live, int window) {
		return live.findViewById(WINDOWS[window]);
	}

	static String windowText(LivePreviewActivity live, int window) {
		TextView text = (TextView) window(live, window).findViewById(R.id.preview_text);
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
	}

	/** Taps the empty window's icon and, in the device tree that opens, each row named in turn. */
	static void openFromTree(LivePreviewActivity live, int window, String... rows) {
		window(live, window).findViewById(R.id.preview_icon).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = (ListView) popup.getContentView().findViewById(R.id.livePreview_list);
		for (String row : rows) {
			clickRow(list, row);
		}
	}

	static void clickRow(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			for (int id : new int[] { R.id.changel_item_dname, R.id.changel_item_cname }) {
				TextView text = (TextView) row.findViewById(id);
				if (text.getVisibility() == View.VISIBLE && name.equals(text.getText().toString())) {
					list.performItemClick(row, i, i);
					return;
				}
			}
		}
		fail("no row " + name + " in the device tree");
	}
}
