/*
 * Drives the settings' relay page against a StandInRecorder on a free port, with one four-channel
 * device "Gate" in AppDb. openDevice opens ConfigActivity on menu 8 (the device list), openOutputs
 * taps the device and waits for both outputs to be listed, and reopen goes back and in again so
 * the page reads the outputs anew. Each output row's push icon carries "on" or "off" as its tag
 * and switches the output when clicked. The test checks that state against ControlHandlers for the
 * recorder and the alarmchannel table. Every test calls openDevice first, which sets recorder so
 * that tearDown can stop it.
 */
package com.mm.android.direct.hdxpadLite;

import static com.mm.android.direct.hdxpadLite.AppRun.allowRecorder;
import static com.mm.android.direct.hdxpadLite.AppRun.idleUntil;
import static com.mm.android.direct.hdxpadLite.ConfigActivityTest.list;
import static com.mm.android.direct.hdxpadLite.ConfigActivityTest.menu;
import static com.mm.android.direct.hdxpadLite.ConfigActivityTest.open;
import static com.mm.android.direct.hdxpadLite.ConfigActivityTest.row;
import static com.mm.android.direct.hdxpadLite.ConfigActivityTest.rowText;
import static com.mm.android.direct.hdxpadLite.ConfigActivityTest.shown;
import static com.mm.android.direct.hdxpadLite.ConfigActivityTest.tap;
import static com.mm.android.direct.hdxpadLite.ConfigActivityTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.mm.android.avnetsdk.AVNetSDK;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import recorder.ControlHandlers;
import recorder.StandInRecorder;

/**
 * The recorder's alarm (relay) outputs in the settings' relay page (EditAlarmOutFragment),
 * switched against the stand-in recorder, which has two outputs.
 */
@RunWith(RobolectricTestRunner.class)
public class EditAlarmOutFragmentTest {

	private StandInRecorder recorder;
	/**
	 * The device's AppDb id, used to select its alarmchannel rows.
	 */
	private int gate;

	@After
	public void tearDown() {
		recorder.stop();
		AVNetSDK.AV_Cleanup();
	}

	/** The relay page's first device, once the recorder's outputs are listed. */
	private ConfigActivity openOutputs(boolean bTriggerModes) throws Exception {
		ConfigActivity activity = openDevice();
		// Set before the device row is tapped, so the page sees the setting when it first asks the
		// recorder.
		ControlHandlers.of(recorder).setTriggerModeSupported(bTriggerModes);
		// The refused test calls shippedMacList here instead and gets not_support_device.
		allowRecorder();
		tapRow(list(activity), 0);
		assertTrue(shown(activity) instanceof EditAlarmOutFragment);
		waitListed(activity);
		return activity;
	}

	/** The relay page's device list, with the device on a new recorder. */
	private ConfigActivity openDevice() throws Exception {
		recorder = new StandInRecorder("--port", "0");
		recorder.start();
		gate = AppDb.addDevice("Gate", "127.0.0.1", recorder.getPort(), 4);
		UIUtility.checkInit(RuntimeEnvironment.getApplication());
		ConfigActivity activity = open(new Intent());
		assertTrue(menu(activity, 8) instanceof ChannelManageFragment);
		assertEquals(activity.getString(R.string.relayout), ((TextView) activity.findViewById(R.id.right_title)).getText().toString());
		return activity;
	}

	private static void waitListed(final ConfigActivity activity) throws Exception {
		idleUntil("the outputs", 10000, new AppRun.Condition() {
			public boolean holds() {
				// Two rows means both of the recorder's outputs have been listed.
				return list(activity).getCount() == 2;
			}
		});
	}

	private static Object mark(ConfigActivity activity, int output) {
		return row(list(activity), output).findViewById(R.id.device_push_icon).getTag();
	}

	private static void switchOutput(ConfigActivity activity, int output) {
		// The click updates the icon's tag at once, but the recorder is reached in the background,
		// so waitOutput polls for up to 10 s.
		row(list(activity), output).findViewById(R.id.device_push_icon).performClick();
	}

	private void waitOutput(final int output, final boolean bOn) throws Exception {
		idleUntil("output " + output + (bOn ? " on" : " off"), 10000, new AppRun.Condition() {
			public boolean holds() {
				return ControlHandlers.of(recorder).isAlarmOutOn(output) == bOn;
			}
		});
	}

	/** Back to the device list and in again: the page reads the outputs from the recorder anew. */
	private static void reopen(ConfigActivity activity) throws Exception {
		tap(activity, R.id.left_button);
		assertTrue(shown(activity) instanceof ChannelManageFragment);
		tapRow(list(activity), 0);
		waitListed(activity);
	}

	@Test
	public void anOutputSwitchesOnAndOffByTriggerMode() throws Exception {
		ConfigActivity activity = openOutputs(true);
		String name = activity.getString(R.string.channel_id);
		// Outputs are named channel_id plus a two-digit number starting at 1, so output 1 is "
		// 02".
		assertEquals(name + " 02", rowText(list(activity), 1, R.id.device_push_desc));
		assertEquals("off", mark(activity, 1));
		// Listing the outputs writes one row per output, each with state 0 while off.
		assertEquals("2", AppDb.value("SELECT count(*) FROM alarmchannel WHERE did = ?", gate));
		assertEquals("0", AppDb.value("SELECT state FROM alarmchannel WHERE did = ? AND num = 1", gate));

		switchOutput(activity, 1);
		assertEquals("on", mark(activity, 1));
		waitOutput(1, true);
		// Switching output 1 leaves output 0 off.
		assertFalse(ControlHandlers.of(recorder).isAlarmOutOn(0));

		reopen(activity);
		// The switched state is stored in alarmchannel as 1 and shown again after the reread.
		assertEquals("1", AppDb.value("SELECT state FROM alarmchannel WHERE did = ? AND num = 1", gate));
		assertEquals("on", mark(activity, 1));
		assertEquals("off", mark(activity, 0));

		switchOutput(activity, 1);
		waitOutput(1, false);
		// After switching off, the recorder holds trigger mode 2 for the output.
		assertEquals(2, ControlHandlers.of(recorder).getTriggerMode(1));
		reopen(activity);
		assertEquals("off", mark(activity, 1));
	}

	@Test
	public void withoutTriggerModesTheOutputIsSwitchedDirectly() throws Exception {
		ConfigActivity activity = openOutputs(false);
		assertEquals("off", mark(activity, 0));
		switchOutput(activity, 0);
		waitOutput(0, true);
		assertFalse(ControlHandlers.of(recorder).isAlarmOutOn(1));
		reopen(activity);
		assertEquals("1", AppDb.value("SELECT state FROM alarmchannel WHERE did = ? AND num = 0", gate));
		assertEquals("on", mark(activity, 0));
		switchOutput(activity, 0);
		waitOutput(0, false);
	}

	@Test
	public void aDeviceTheDeviceListLacksIsRefused() throws Exception {
		ConfigActivity activity = openDevice();
		AppRun.shippedMacList();
		tapRow(list(activity), 0);
		// The refusal comes as an alert. confirm() dismisses it and returns to the device list,
		// and no alarmchannel rows are written.
		assertEquals(activity.getString(R.string.not_support_device), EditChannelFragmentTest.answer());
		ConfigActivityTest.confirm();
		assertTrue(shown(activity) instanceof ChannelManageFragment);
		assertEquals("0", AppDb.value("SELECT count(*) FROM alarmchannel"));
	}
}
