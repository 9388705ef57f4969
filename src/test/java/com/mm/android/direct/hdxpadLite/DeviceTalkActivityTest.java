/*
 * Tests DeviceTalkActivity, the list of devices a talk can be moved to. start writes two devices,
 * so in a fresh database Hall gets id 1 and Gate id 2. It then opens the activity with the current
 * talkId, and click lays out the list and taps a row. Picking another device finishes with
 * RESULT_OK and that device's id; picking the device named by talkId only shows a toast.
 */
package com.mm.android.direct.hdxpadLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class DeviceTalkActivityTest {

	private DeviceTalkActivity start(int talkId) {
		Context context = RuntimeEnvironment.getApplication();
		SQLiteDatabase db = context.openOrCreateDatabase("devicechannel.db", Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS devices(id INTEGER PRIMARY KEY autoincrement,"
				+ "ip VARCHAR,port INTEGER,username VARCHAR,password VARCHAR,devicename VARCHAR,channelcount INTEGER)");
		db.execSQL("INSERT INTO devices(ip,port,username,password,devicename,channelcount) VALUES(?,?,?,?,?,?)",
				new Object[] {"127.0.0.1", 37777, "admin", "admin", "Hall", 4});
		db.execSQL("INSERT INTO devices(ip,port,username,password,devicename,channelcount) VALUES(?,?,?,?,?,?)",
				new Object[] {"127.0.0.1", 37778, "admin", "admin", "Gate", 8});
		db.close();
		// talkId names the device whose talk is open. Rows follow insertion order, so position 0
		// is Hall and position 1 is Gate.
		Intent intent = new Intent(context, DeviceTalkActivity.class).putExtra("talkId", talkId);
		ActivityController<DeviceTalkActivity> controller = Robolectric.buildActivity(DeviceTalkActivity.class, intent);
		return controller.setup().get();
	}

	private void click(DeviceTalkActivity activity, int position) {
		ListView list = activity.getListView();
		// The ListView has no child rows until it is measured and laid out, so this is done at 800
		// by 600 before getChildAt.
		list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 800, 600);
		View row = list.getChildAt(position);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	@Test
	public void choosingAnotherDeviceReturnsItsIdAsTalkId() {
		DeviceTalkActivity activity = start(1);
		assertEquals(2, activity.getListView().getCount());
		click(activity, 1);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
		// -1 is returned only when the extra is missing, so a missing id fails the check instead
		// of matching.
		assertEquals(2, Shadows.shadowOf(activity).getResultIntent().getIntExtra("talkId", -1));
	}

	@Test
	public void choosingTheDeviceAlreadyTalkingOnlyTellsSo() {
		DeviceTalkActivity activity = start(1);
		click(activity, 0);
		assertFalse(activity.isFinishing());
		// The activity stays open and only the talk_opend toast appears.
		assertEquals(activity.getString(R.string.talk_opend), ShadowToast.getTextOfLatestToast());
	}
}
