/*
 * Checks the alarm-message list in PlayBackActivity, which reads pushed messages from the
 * "pushMessage" preferences. Two messages are stored under keys "0" and "1", beside the "first"
 * and "last" counters. The test expects the counters to be left out of the list and the newer
 * message on top.
 */
package com.mm.android.direct.hdxpadLite;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mm.android.avnetsdk.AVNetSDK;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The alarm messages in playback, stored by C2DMReceiver beside its "first" and "last" counters.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayBackPushListTest {

	@After
	public void stopSdk() {
		AVNetSDK.AV_Cleanup();
	}

	@Test
	public void messageListSkipsTheCountersAndShowsNewestFirst() {
		// Opening and closing AppDb once before the activity is built makes the database exist
		// first.
		AppDb.open().close();
		// commit() writes synchronously, so the activity sees both messages and both counters as
		// it starts.
		RuntimeEnvironment.getApplication().getSharedPreferences("pushMessage", Context.MODE_PRIVATE).edit()
				.putString("0", "Gate::1::0::1::2024-05-01 10:00:00::1::1::0::1")
				.putString("1", "Hall::2::3::2::2024-05-02 11:30:00::2::1::1::0")
				.putInt("first", 0).putInt("last", 2).commit();
		PlayBackActivity playBack = Robolectric.buildActivity(PlayBackActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PlayBackActivity.class)).setup().get();
		// Idles the looper after building and again after the tap, so the queued work finishes and
		// the popup exists before it is read.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		playBack.findViewById(R.id.menu_height_push).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();

		ListView list = (ListView) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.push_message_list);
		// Two rows from four stored entries: the "first" and "last" ints are not shown as
		// messages.
		assertEquals(2, list.getCount());
		// Rows exist only after measure and layout. Child 0 is then the top row, and its first
		// text view holds the raw message as its hint. The "Hall" message, dated later, comes
		// first.
		list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 400, 1000);
		TextView newest = (TextView) ((android.view.ViewGroup) list.getChildAt(0)).getChildAt(0);
		assertEquals("Hall::2::3::2::2024-05-02 11:30:00::2::1::1::0", newest.getHint().toString());
	}
}
