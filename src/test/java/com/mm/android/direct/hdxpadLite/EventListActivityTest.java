/*
 * Drives EventListActivity under Robolectric against alarm messages written straight into the
 * "pushMessage" preferences before the activity starts. store writes each message under its key
 * field and sets the "first" and "last" counters. Rows are then read back through the list
 * adapter, and taps go through performItemClick so the next started intent can be inspected.
 * Dialog buttons are pressed on the latest alert dialog, and the main looper is idled so their
 * handlers have run before anything is asserted.
 */
package com.mm.android.direct.hdxpadLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The alarm messages as C2DMReceiver stores them (with its "first" and "last" counters beside
 * them): the list, read state, deleting, the push screen each opens, and the bar.
 */
@RunWith(RobolectricTestRunner.class)
public class EventListActivityTest {

	/** name::deviceId::channel::alarm type::time::push row id::push type::key::read */
	private static String message(int key, int pushType, int read) {
		// Fields are split on "::", and the key sits in both the channel and key positions, so
		// message(2, 0, 0) gives "Hall 2::1::2::1::…03 10:00:00::7::0::2::0". The day digit is key
		// + 1, which keeps the times rising with the key; keys 0 to 8 keep that day a single
		// digit.
		return "Hall " + key + "::1::" + key + "::1::2024-05-0" + (key + 1) + " 10:00:00::7::" + pushType + "::" + key + "::" + read;
	}

	private static SharedPreferences messages() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("pushMessage", Context.MODE_PRIVATE);
	}

	private static void store(String... msgs) {
		SharedPreferences.Editor edit = messages().edit();
		for (String msg : msgs) {
			// Index 7 is the key field, so message(2, …) is stored under "2", the name the read
			// and delete checks look up.
			edit.putString(msg.split("::")[7], msg);
		}
		edit.putInt("first", 0);
		// "first" 0 and "last" the message count, so three messages give first 0 and last 3.
		edit.putInt("last", msgs.length);
		edit.commit();
	}

	private static EventListActivity start(Intent intent) {
		// setup() takes the activity through create, start and resume, so the list is filled
		// before the helpers read it.
		return Robolectric.buildActivity(EventListActivity.class, intent).setup().get();
	}

	private static ListView list(EventListActivity events) {
		return (ListView) events.findViewById(R.id.push_message_list);
	}

	private static View row(EventListActivity events, int position) {
		ListView list = list(events);
		// A null convertView makes the adapter build a new row on each call, so a row read after
		// an open or a delete shows the current state.
		return list.getAdapter().getView(position, null, list);
	}

	private static String device(EventListActivity events, int position) {
		return ((TextView) row(events, position).findViewById(R.id.push_device)).getText().toString();
	}

	private static Intent open(EventListActivity events, int position) {
		list(events).performItemClick(row(events, position), position, position);
		// getNextStartedActivity removes the intent it returns, so each open sees only the screen
		// its own tap started.
		return shadowOf(events).getNextStartedActivity();
	}

	private static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// The click handlers may post work to the main looper; idling runs it before the caller
		// checks the list or the preferences.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void messagesShowNewestFirstKeepTheirReadStateAndAreDeleted() {
		// Keys 0 to 2, with only key 0 already read; newest first puts key 2 at row 0 and key 0 at
		// row 2.
		store(message(0, 0, 1), message(1, 0, 0), message(2, 0, 0));
		EventListActivity events = start(new Intent());
		assertEquals(3, list(events).getAdapter().getCount());
		// The row shows the channel field plus one, so key 2 with channel 2 reads "Channel 3".
		assertEquals("Hall 2 - Channel 3", device(events, 0));
		assertEquals("Hall 0 - Channel 1", device(events, 2));
		TextView unread = (TextView) row(events, 0).findViewById(R.id.push_device);
		assertEquals(Typeface.BOLD, unread.getTypeface().getStyle());

		// Opened, a message is kept as read.
		open(events, 0);
		assertTrue(messages().getString("2", null).endsWith("::1"));
		TextView read = (TextView) row(events, 0).findViewById(R.id.push_device);
		// A normal style may leave the typeface null, so null counts as NORMAL here.
		assertEquals(Typeface.NORMAL, read.getTypeface() == null ? Typeface.NORMAL : read.getTypeface().getStyle());

		// Delete one: the delete marks show in edit mode.
		events.findViewById(R.id.alter_push).performClick();
		View mark = row(events, 1).findViewById(R.id.push_img);
		assertEquals(View.VISIBLE, mark.getVisibility());
		// Row 1 is key 1; its mark asks for confirmation, and the positive button removes it from
		// the list and from the preferences.
		mark.performClick();
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, list(events).getAdapter().getCount());
		assertEquals(null, messages().getString("1", null));

		// Delete all, once confirmed.
		events.findViewById(R.id.delete_push).performClick();
		// Cancelling delete-all must leave both remaining rows.
		click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, list(events).getAdapter().getCount());
		events.findViewById(R.id.delete_push).performClick();
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, list(events).getAdapter().getCount());
		// Deleting all leaves no entries at all, which includes the counters.
		assertTrue(messages().getAll().isEmpty());
	}

	@Test
	public void eachMessageOpensThePushScreenOfItsType() {
		String live = message(0, 0, 0);
		String playback = message(1, 1, 0);
		String pictures = message(2, 2, 0);
		store(live, playback, pictures);
		EventListActivity events = start(new Intent());

		// With newest first, the rows run opposite to the keys: row 2 is key 0, the live message
		// (push type 0), and row 0 is key 2, the pictures one (push type 2).
		Intent i = open(events, 2);
		assertEquals(PushRealPlayActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(live, i.getStringExtra("msg"));
		assertEquals(0, i.getIntExtra("type", -1));
		i = open(events, 1);
		assertEquals(PushPlayBackActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(playback, i.getStringExtra("msg"));
		i = open(events, 0);
		assertEquals(PushImageActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(pictures, i.getStringExtra("msg"));
	}

	@Test
	public void aTappedNotificationOpensItsMessageAtOnce() {
		String msg = message(0, 2, 0);
		store(msg);
		// A boolean "type" true together with the message and its push type is how the activity is
		// opened from a notification; push type 2 leads to PushImageActivity.
		Intent intent = new Intent().putExtra("type", true).putExtra("msg", msg).putExtra("pushType", 2);
		EventListActivity events = start(intent);
		Intent i = shadowOf(events).getNextStartedActivity();
		assertEquals(PushImageActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(msg, i.getStringExtra("msg"));
		// Opening it at once still lists the message.
		assertEquals(1, list(events).getAdapter().getCount());
	}

	@Test
	public void aTappedNotificationWaitsForTheAppPassword() {
		// A password is set and switched on (isOpen 1) while IsLogin is false, so the notification
		// must wait for the password.
		RuntimeEnvironment.getApplication().getSharedPreferences("dss_password", Context.MODE_PRIVATE).edit()
				.putString("password", "1234").putInt("isOpen", 1).putBoolean("IsLogin", false).commit();
		String msg = message(0, 1, 0);
		store(msg);
		EventListActivity events = start(new Intent().putExtra("type", true).putExtra("msg", msg).putExtra("pushType", 1));
		Intent ask = shadowOf(events).getNextStartedActivityForResult().intent;
		assertEquals(DialogActivity.class.getName(), ask.getComponent().getClassName());
		// The dialog is all that started: no push screen before the password.
		assertEquals(DialogActivity.class.getName(), shadowOf(events).getNextStartedActivity().getComponent().getClassName());
		assertEquals(null, shadowOf(events).getNextStartedActivity());

		DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, ask).setup().get();
		((EditText) dialog.findViewById(R.id.enter_password_edit)).setText("1234");
		dialog.findViewById(R.id.group_confirm).performClick();
		// Hands the dialog's result code and intent back to the list screen, which only then opens
		// the playback screen for push type 1.
		shadowOf(events).receiveResult(ask, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		Intent i = shadowOf(events).getNextStartedActivity();
		assertEquals(PushPlayBackActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(msg, i.getStringExtra("msg"));
	}

	@Test
	public void theBarPassesTheWindowsOnToEachScreen() {
		// Window 1 is empty: id -1 with a null name. Only window 0 is checked on the far side.
		int[] ids = { 5, -1 };
		String[] names = { "Hall-Channel 01", null };
		int[] buttons = { R.id.menu_height_function_livepreview, R.id.menu_height_function_playback,
				R.id.menu_height_function_emap, R.id.menu_height_function_setting };
		Class<?>[] screens = { LivePreviewActivity.class, PlayBackActivity.class, EMapGridtActivity.class, ConfigActivity.class };
		for (int b = 0; b < buttons.length; b++) {
			// PlayBackActivity sends an int "type" 1; only PushRecivierActivity's boolean opens a message.
			EventListActivity events = start(new Intent().putExtra("preId", ids).putExtra("preName", names).putExtra("type", 1));
			assertEquals(null, shadowOf(events).getNextStartedActivity());
			events.findViewById(buttons[b]).performClick();
			Intent i = shadowOf(events).getNextStartedActivity();
			assertEquals(screens[b].getName(), i.getComponent().getClassName());
			assertEquals(5, i.getIntArrayExtra("preId")[0]);
			assertEquals("Hall-Channel 01", i.getStringArrayExtra("preName")[0]);
			// ConfigActivity and EMapGridtActivity come back here: "type" 2.
			assertEquals(b >= 2 ? 2 : -1, i.getIntExtra("type", -1));
			// Each bar tap also finishes the list screen.
			assertTrue(events.isFinishing());
		}
	}
}
