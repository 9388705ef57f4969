/*
 * Tests DialogActivity, one activity whose type extra picks the form it shows: 0 group name, 1
 * password, 2 preset, 3 alarm output name, 4 e-map name. Each test seeds the tables its check
 * reads, opens the dialog, then feeds values through enter, which returns the error left on the
 * field. A refused value leaves the activity open. An accepted one finishes it with RESULT_OK and
 * the chosen value in an extra, which result reads.
 */
package com.mm.android.direct.hdxpadLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/**
 * The naming dialogs: favourite group, PTZ preset, alarm output and e-map, and the app password.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest {

	private static DialogActivity open(Intent intent) {
		intent.setClass(RuntimeEnvironment.getApplication(), DialogActivity.class);
		return Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
	}

	/** Types text into the name field, presses OK and lets the 200 ms close run. */
	private static CharSequence enter(DialogActivity dialog, int field, String text) {
		EditText edit = (EditText) dialog.findViewById(field);
		edit.setText(text);
		// Clearing the old error first means a null return shows that this attempt passed.
		edit.setError(null);
		dialog.findViewById(R.id.group_confirm).performClick();
		// 300 ms leaves room past the close delay, so isFinishing is already true when checked.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		return edit.getError();
	}

	private static Intent result(DialogActivity dialog) {
		ShadowActivity shadow = Shadows.shadowOf(dialog);
		assertTrue(dialog.isFinishing());
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		return shadow.getResultIntent();
	}

	@Test
	public void groupNameMustBeGivenAndNew() {
		SQLiteDatabase db = AppDb.open();
		db.execSQL("INSERT INTO groups(name,channelMap) VALUES(?,?)", new Object[] { "Hall", "1&0" });
		db.close();
		DialogActivity dialog = open(new Intent().putExtra("type", 0));
		// A name of only spaces counts as empty and the existing Hall is refused; " Gate " is
		// accepted and returned trimmed.
		assertEquals(dialog.getString(R.string.group_name_null), enter(dialog, R.id.groupname_edit, "   "));
		assertEquals(dialog.getString(R.string.group_name_exit), enter(dialog, R.id.groupname_edit, "Hall"));
		assertFalse(dialog.isFinishing());
		assertNull(enter(dialog, R.id.groupname_edit, " Gate "));
		assertEquals("Gate", result(dialog).getStringExtra("groupName"));
	}

	@Test
	public void presetMustBeFrom1To127() {
		DialogActivity dialog = open(new Intent().putExtra("type", 2));
		String error = dialog.getString(R.string.cloud_point_error);
		// 0 and 128 fall outside 1 to 127, and an empty field gets the same message. 127, the top
		// of the range, comes back as an int.
		assertEquals(error, enter(dialog, R.id.groupname_edit, "0"));
		assertEquals(error, enter(dialog, R.id.groupname_edit, "128"));
		assertEquals(error, enter(dialog, R.id.groupname_edit, ""));
		assertFalse(dialog.isFinishing());
		enter(dialog, R.id.groupname_edit, "127");
		assertEquals(127, result(dialog).getIntExtra("point", -1));
	}

	@Test
	public void alarmOutputNameIsCheckedThenWrittenForItsDevice() {
		SQLiteDatabase db = AppDb.open();
		db.execSQL("INSERT INTO alarmchannel(name,did,num,state) VALUES('Siren',1,0,0)");
		db.execSQL("INSERT INTO alarmchannel(name,did,num,state) VALUES('Out 2',1,1,0)");
		db.execSQL("INSERT INTO alarmchannel(name,did,num,state) VALUES('Out 1',2,1,0)");
		// Output 1 of device 1 is being renamed. Siren, also on device 1, is taken, while Out 1
		// exists only on device 2 and is allowed. The dialog then writes it to the alarmchannel
		// row for device 1, num 1.
		DialogActivity dialog = open(new Intent().putExtra("type", 3).putExtra("deviceId", 1).putExtra("num", 1));
		// A slash is refused as an invalid character, before the name is checked against others.
		assertEquals(dialog.getString(R.string.alarm_name_invalid), enter(dialog, R.id.groupname_edit, "Door/Lock"));
		assertEquals(dialog.getString(R.string.group_name_exit), enter(dialog, R.id.groupname_edit, "Siren"));
		assertNull(enter(dialog, R.id.groupname_edit, "Out 1"));
		assertEquals("Out 1", result(dialog).getStringExtra("AlarmName"));
		// db is still open from the seeding, so this reads back the row the dialog wrote.
		Cursor c = db.rawQuery("SELECT name FROM alarmchannel WHERE did = 1 AND num = 1", null);
		assertTrue(c.moveToNext());
		assertEquals("Out 1", c.getString(0));
		c.close();
		db.close();
	}

	@Test
	public void emapNameMustBeNewUnlessUnchanged() {
		SQLiteDatabase db = AppDb.open();
		db.execSQL("INSERT INTO emap(name,path,desc) VALUES('Floor 1','x.jpg',NULL)");
		db.execSQL("INSERT INTO emap(name,path,desc) VALUES('Floor 2','y.jpg',NULL)");
		db.close();
		// Editing Floor 1: the field starts with that name and Floor 2 is taken. Keeping Floor 1
		// unchanged is allowed even though that row exists.
		DialogActivity dialog = open(new Intent().putExtra("type", 4).putExtra("name", "Floor 1"));
		assertEquals("Floor 1", ((EditText) dialog.findViewById(R.id.groupname_edit)).getText().toString());
		assertEquals(dialog.getString(R.string.emap_name_null), enter(dialog, R.id.groupname_edit, ""));
		assertEquals(dialog.getString(R.string.alarm_name_invalid), enter(dialog, R.id.groupname_edit, "a:b"));
		assertEquals(dialog.getString(R.string.emap_name_exsit), enter(dialog, R.id.groupname_edit, "Floor 2"));
		assertNull(enter(dialog, R.id.groupname_edit, "Floor 1"));
		assertEquals("Floor 1", result(dialog).getStringExtra("emapName"));
	}

	@Test
	public void passwordMustMatchExactly() {
		DialogActivity dialog = open(new Intent().putExtra("type", 1).putExtra("password", "1234"));
		// A trailing space makes the password differ, so the match is exact with no trimming.
		assertEquals(dialog.getString(R.string.login_PASSWORD_INVALID), enter(dialog, R.id.enter_password_edit, "1234 "));
		assertFalse(dialog.isFinishing());
		enter(dialog, R.id.enter_password_edit, "1234");
		result(dialog);
	}

	@Test
	public void cancelClosesWithoutAResult() {
		DialogActivity dialog = open(new Intent().putExtra("type", 0));
		dialog.findViewById(R.id.group_cancel).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(dialog.isFinishing());
		// Cancel finishes with RESULT_CANCELED and no value.
		assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(dialog).getResultCode());
	}
}
