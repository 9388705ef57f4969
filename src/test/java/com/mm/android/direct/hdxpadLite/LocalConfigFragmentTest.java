/*
 * Checks menu item 6 of ConfigActivity, using ConfigActivityTest's open, menu, tap and idle
 * helpers, by what it writes to the "dss_config" and "dss_password" preferences and to the
 * maclist.xml file. The seek bar only takes touches once it has a size, so layout measures and
 * lays out the decor view at 1280 by 2000 before touching it and again after a change. The device
 * list update is run against a closed local port and against a local HttpServer.
 * AVNetSDK.AV_Cleanup runs after each test, and inside the served-list test, after which CheckMac
 * no longer accepts the served MAC until the list is loaded again.
 */
package com.mm.android.direct.hdxpadLite;

import static com.mm.android.direct.hdxpadLite.ConfigActivityTest.idle;
import static com.mm.android.direct.hdxpadLite.ConfigActivityTest.menu;
import static com.mm.android.direct.hdxpadLite.ConfigActivityTest.open;
import static com.mm.android.direct.hdxpadLite.ConfigActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.utilty.CheckMac;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

/**
 * Menu item 6: PTZ step, capture mode, picture channels, the app password and the device list
 * update.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalConfigFragmentTest {

	private static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * A fixed size gives the seek bar a width to aim touches at; idle then runs whatever the
	 * layout posted.
	 */
	private static void layout(ConfigActivity activity) {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1280, 2000);
		idle();
	}

	private static void type(ConfigActivity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static CharSequence error(ConfigActivity activity, int id) {
		return ((EditText) activity.findViewById(id)).getError();
	}

	private static String waitForToast() throws InterruptedException {
		// Polls up to 500 times, 20 ms apart, which is about 10 seconds. It returns null if no
		// toast appeared, and the assertEquals then fails.
		for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(20);
			idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	@After
	public void stopSdk() {
		AVNetSDK.AV_Cleanup();
	}

	@Test
	public void settingsAreKeptInPreferences() {
		ConfigActivity activity = open(new Intent());
		menu(activity, 6);
		layout(activity);
		SeekBar seek = (SeekBar) activity.findViewById(R.id.seek);
		// The PTZ step starts at 5 when nothing is stored.
		assertEquals("5", ((TextView) activity.findViewById(R.id.progress)).getText().toString());
		// A press and release at the last pixel drive the bar to its top value, which is stored as
		// 8.
		float x = seek.getWidth() - 1;
		long now = SystemClock.uptimeMillis();
		seek.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, seek.getHeight() / 2, 0));
		seek.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, seek.getHeight() / 2, 0));
		((Spinner) activity.findViewById(R.id.capture_mode)).setSelection(2);
		// The spinner delivers its new selection on layout, so laying out again is what stores
		// captureMode 2.
		layout(activity);
		activity.findViewById(R.id.toggleButton_pic).performClick();

		SharedPreferences config = prefs("dss_config");
		assertEquals(8, config.getInt("ptz", 0));
		assertEquals(2, config.getInt("captureMode", 0));
		assertTrue(config.getBoolean("pic_channel", false));

		// Switching to item 1 and back rebuilds item 6, so the values shown must come from the
		// preferences.
		menu(activity, 1);
		menu(activity, 6);
		assertEquals("8", ((TextView) activity.findViewById(R.id.progress)).getText().toString());
		assertEquals(2, ((Spinner) activity.findViewById(R.id.capture_mode)).getSelectedItemPosition());
		assertTrue(((ToggleButton) activity.findViewById(R.id.toggleButton_pic)).isChecked());
	}

	@Test
	public void setChangeAndRemoveThePassword() {
		ConfigActivity activity = open(new Intent());
		menu(activity, 6);
		SharedPreferences password = prefs("dss_password");
		// Switching the password on only shows the entry table; isOpen stays 0 until a password is
		// saved.
		activity.findViewById(R.id.toggleButton1).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.password_confirm_table).getVisibility());
		assertEquals(0, password.getInt("isOpen", 0));

		type(activity, R.id.new_password_edit, "1234");
		type(activity, R.id.password_confirm_edit, "12");
		tap(activity, R.id.password_save);
		// A confirmation that does not match puts confirm_failed on the field and stores nothing.
		assertEquals(activity.getString(R.string.confirm_failed), error(activity, R.id.password_confirm_edit));
		assertNull(password.getString("password", null));
		type(activity, R.id.password_confirm_edit, "1234");
		tap(activity, R.id.password_save);
		// After a successful save, the dialog that follows is dismissed with its negative button;
		// the password and isOpen 1 are already stored, and the table hides.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("1234", password.getString("password", null));
		assertEquals(1, password.getInt("isOpen", 0));
		assertEquals(View.GONE, activity.findViewById(R.id.password_confirm_table).getVisibility());

		tap(activity, R.id.edit_password);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.old_password_row).getVisibility());
		type(activity, R.id.old_password_edit, "0000");
		type(activity, R.id.new_password_edit, "5678");
		type(activity, R.id.password_confirm_edit, "5678");
		tap(activity, R.id.password_save);
		// Changing the password checks the old one: "0000" fails with old_password_error, and
		// "1234" lets "5678" be saved.
		assertEquals(activity.getString(R.string.old_password_error), error(activity, R.id.old_password_edit));
		type(activity, R.id.old_password_edit, "1234");
		tap(activity, R.id.password_save);
		assertEquals("5678", password.getString("password", null));

		activity.findViewById(R.id.toggleButton1).performClick();
		// Switching off stores isOpen 0 and hides the edit button; switching on again stores
		// isOpen 1 at once.
		assertEquals(0, password.getInt("isOpen", 1));
		assertEquals(View.GONE, activity.findViewById(R.id.edit_password).getVisibility());
		activity.findViewById(R.id.toggleButton1).performClick();
		assertEquals(1, password.getInt("isOpen", 0));
	}

	@Test
	public void unreachableDeviceListAddressShowsTheError() throws Exception {
		int port;
		// The socket is bound only to learn a free local port; it closes when the block exits, so
		// nothing is listening there when the update runs.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = closed.getLocalPort();
		}
		prefs("dss_config").edit().putString("macUrl", "http://127.0.0.1:" + port + "/maclist").commit();
		ConfigActivity activity = open(new Intent());
		menu(activity, 6);
		tap(activity, R.id.update_mac);
		assertEquals(activity.getString(R.string.exception_error), waitForToast());
		// A failed download leaves no maclist.xml behind.
		assertFalse(activity.getFileStreamPath("maclist.xml").exists());
	}

	@Test
	public void servedDeviceListIsSavedAndLoadedFromThenOn() throws Exception {
		// A list with one MAC, served at /maclist with its exact length.
		final byte[] list = "<config><mac>00AABBCCDDEE</mac></config>".getBytes(StandardCharsets.UTF_8);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/maclist", exchange -> {
			exchange.sendResponseHeaders(200, list.length);
			exchange.getResponseBody().write(list);
			exchange.close();
		});
		server.start();
		try {
			AVNetSDK.AV_Cleanup();
			prefs("dss_config").edit()
					.putString("macUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/maclist").commit();
			ConfigActivity activity = open(new Intent());
			// Before the update CheckMac refuses the MAC; afterwards it accepts it, and the list
			// is kept as maclist.xml.
			assertFalse(CheckMac.CheckMacValid("00AABBCCDDEE"));
			menu(activity, 6);
			tap(activity, R.id.update_mac);
			assertEquals(activity.getString(R.string.update_success), waitForToast());
			assertTrue(CheckMac.CheckMacValid("00AABBCCDDEE"));
			assertTrue(activity.getFileStreamPath("maclist.xml").exists());

			AVNetSDK.AV_Cleanup();
			assertFalse(CheckMac.CheckMacValid("00AABBCCDDEE"));
			// After a cleanup the MAC is refused again until UIUtility.checkInit loads the saved
			// file.
			UIUtility.checkInit(activity);
			assertTrue(CheckMac.CheckMacValid("00AABBCCDDEE"));
		} finally {
			// Stops the server with no delay, in finally, so a failed assertion does not leave it
			// running.
			server.stop(0);
		}
	}
}
