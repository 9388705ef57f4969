/*
 * Robolectric tests for PlayBackActivity against a StandInRecorder, which each test starts on a
 * free port and stops afterwards. openPlayBack registers the recorder as device "Gate" in AppDb
 * and builds the activity, optionally carrying a pushed alarm message. openChannel drives window
 * 0's device popup through the time pickers and list rows. The tests then poll the screen with
 * idleUntil, because recorder replies arrive on other threads. Snapshot files present before a
 * test are recorded so that only new ones are found and deleted. Every activity controller opened
 * is kept and destroyed in teardown.
 */
package com.mm.android.direct.hdxpadLite;

import static com.mm.android.direct.hdxpadLite.AppRun.allowRecorder;
import static com.mm.android.direct.hdxpadLite.AppRun.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

import com.mm.android.avnetsdk.param.AV_PlayPosInfo;
import com.mm.android.avnetsdk.param.AV_Time;

import recorder.PlaybackHandlers;
import recorder.StandInRecorder;

/**
 * The playback screen as the live preview's bar opens it, against the stand-in recorder: a
 * channel from the device tree plays the records of the time picked, the bar seeks, the play
 * button pauses and resumes, and the capture button takes a snapshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayBackActivityTest {
	/**
	 * Where the capture button writes its JPEG. It is listed before and after a test to find the
	 * new file.
	 */
	private static final File SNAPSHOTS = new File("/sdcard/snapshot/");

	private StandInRecorder recorder;
	/**
	 * Every controller openPlayBack builds, so that teardown can pause, stop and destroy each one.
	 */
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * Names already in the snapshot folder at setup. The capture test subtracts them to find its
	 * one new file, and teardown keeps them.
	 */
	private final List<String> before = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		// With port 0 the recorder takes whatever port it is given; getPort reads it back for the
		// device entry.
		recorder = new StandInRecorder("--port", "0");
		recorder.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SNAPSHOTS.mkdirs();
		before.addAll(Arrays.asList(SNAPSHOTS.list()));
	}

	@After
	public void tearDown() {
		for (ActivityController<? extends Activity> screen : screens) {
			screen.pause().stop().destroy();
		}
		recorder.stop();
		// Deletes only names not present at setup, so earlier snapshots survive the test.
		for (String name : SNAPSHOTS.list()) {
			if (!before.contains(name)) {
				new File(SNAPSHOTS, name).delete();
			}
		}
	}

	/**
	 * The playback screen with the recorder as device "Gate" (channels "Cam 1".."Cam 4"), opened
	 * as the live preview's bar opens it, here with no window open.
	 */
	private PlayBackActivity openPlayBack() {
		return openPlayBack(null);
	}

	/** The same, opened for the pushed alarm message pushMsg as a notification opens it. */
	private PlayBackActivity openPlayBack(String pushMsg) {
		AppDb.addDevice("Gate", "127.0.0.1", recorder.getPort(), 4);
		int[] preId = new int[16];
		Arrays.fill(preId, -1);
		Intent go = new Intent(RuntimeEnvironment.getApplication(), PlayBackActivity.class)
				.putExtra("preId", preId).putExtra("preName", new String[16]);
		if (pushMsg != null) {
			go.putExtra("type", true).putExtra("msg", pushMsg);
		}
		ActivityController<PlayBackActivity> playBack = Robolectric.buildActivity(PlayBackActivity.class, go).setup();
		screens.add(playBack);
		return playBack.get();
	}

	/**
	 * Taps window 0's icon, sets the search range in the device list that pops up to the day
	 * before at the hours and minutes given, and taps the recorder and the channel.
	 */
	private void openChannel(PlayBackActivity playBack, String channel, int fromHour, int fromMinute, int toHour, int toMinute) {
		playBack.findViewById(R.id.playback1_layout).findViewById(R.id.preview_icon).performClick();
		View devices = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		pickTime(devices.findViewById(R.id.playback_stime), fromHour, fromMinute);
		pickTime(devices.findViewById(R.id.playback_etime), toHour, toMinute);
		ListView list = (ListView) devices.findViewById(R.id.playback_list);
		AppRun.clickRow(list, "Gate");
		AppRun.clickRow(list, channel);
	}

	/**
	 * Opens the time dialog from the button, sets the date and time pickers found under the
	 * dialog's root view, and confirms with the positive button. Idling the main looper lets the
	 * chosen time reach the screen.
	 */
	private static void pickTime(View button, int hour, int minute) {
		button.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		setPickers(dialog.findViewById(R.id.playback_date).getRootView(), hour, minute);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The same in landscape, where the pickers pop up and apply when the popup closes. */
	private static void pickTimeInPopup(View button, int hour, int minute) {
		button.performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		setPickers(popup.getContentView(), hour, minute);
		popup.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sets the pickers to the day before at that hour and minute. */
	private static void setPickers(View pickers, int hour, int minute) {
		// Yesterday, because the recorder's records used by these tests lie on the day before.
		// Calendar.MONTH is zero-based, as updateDate expects.
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, -1);
		((DatePicker) pickers.findViewById(R.id.playback_date)).updateDate(day.get(Calendar.YEAR),
				day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		TimePicker time = (TimePicker) pickers.findViewById(R.id.playback_time);
		time.setHour(hour);
		time.setMinute(minute);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * A plain string compare works because the label is zero-padded "HH:mm:ss", so "10:00:02"
	 * compares at or above "10:00:01". Waits at most 10 s.
	 */
	private static void waitForTime(final PlayBackActivity playBack, final String time) throws Exception {
		idleUntil("the position " + time, 10000, new AppRun.Condition() {
			public boolean holds() {
				return text(playBack, R.id.playBackCurrentTime).compareTo(time) >= 0;
			}
		});
	}

	/** Lets the app run for that long. */
	private static void pass(long nMs) throws Exception {
		final long end = System.currentTimeMillis() + nMs;
		idleUntil("a while", nMs + 1000, new AppRun.Condition() {
			public boolean holds() {
				return System.currentTimeMillis() > end;
			}
		});
	}

	/** A tap on the seek bar at that part of its width. */
	private static void tapSeekBar(DVRSeekBar bar, float part) {
		// The x position is a fraction of the bar's laid-out width; for example a 800 px bar at
		// 0.25 gives x = 200. The y coordinate is 5 px, inside the bar.
		float x = bar.getWidth() * part;
		long now = SystemClock.uptimeMillis();
		// Down and up at the same x, 50 ms apart, make a tap rather than a drag.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 5, 0));
	}

	@Test
	public void aChannelPlaysTheRecordsOfThePickedTimeSeeksPausesAndSnaps() throws Exception {
		final PlayBackActivity playBack = openPlayBack();
		allowRecorder();
		// 10:00 to 10:01 yesterday holds the 10:00:00 record of the recorder's channel 1, four
		// seconds long.
		openChannel(playBack, "Cam 2", 10, 0, 10, 1);
		// Playback has started once window 0's label reads device name, a dash and the channel
		// name.
		idleUntil("the channel in window 0", 20000, new AppRun.Condition() {
			public boolean holds() {
				return "Gate-Cam 2".equals(((TextView) playBack.findViewById(R.id.playback1_layout)
						.findViewById(R.id.preview_text)).getText().toString());
			}
		});
		assertEquals("10:00:00", text(playBack, R.id.playBackStartTime));
		assertEquals("10:00:04", text(playBack, R.id.playBackEndTime));
		final DVRSeekBar bar = (DVRSeekBar) playBack.findViewById(R.id.playback_seekbar);
		// The bar's maximum equals the record's length in seconds, 10:00:00 to 10:00:04, checked
		// with zero delta.
		assertEquals(4, bar.getMax(), 0);
		waitForTime(playBack, "10:00:01");
		assertTrue(bar.getProgress() >= 1);

		// Paused, the position stays.
		playBack.findViewById(R.id.playback_play).performClick();
		// The 300 ms wait lets the pause take hold before the position is read. The 1.5 s after it
		// would move a playing position by at least one second.
		pass(300);
		String paused = text(playBack, R.id.playBackCurrentTime);
		pass(1500);
		assertEquals(paused, text(playBack, R.id.playBackCurrentTime));

		// Resumed, it goes on.
		playBack.findViewById(R.id.playback_play).performClick();
		waitForTime(playBack, "10:00:02");

		// A tap a quarter along the bar goes back to 10:00:01 and plays from there.
		tapSeekBar(bar, 0.25f);
		idleUntil("the position back at 10:00:01", 10000, new AppRun.Condition() {
			public boolean holds() {
				return "10:00:01".equals(text(playBack, R.id.playBackCurrentTime));
			}
		});

		playBack.findViewById(R.id.menu_height_capture).performClick();
		// Listing the folder minus the names from setup leaves only what the capture wrote.
		List<String> taken = new ArrayList<String>(Arrays.asList(SNAPSHOTS.list()));
		taken.removeAll(before);
		assertEquals(1, taken.size());
		assertTrue(taken.get(0).endsWith(".jpg"));
		// The record's picture: its red and green say channel 1 at 10 o'clock.
		BufferedImage image = ImageIO.read(new File(SNAPSHOTS, taken.get(0)));
		// The centre pixel is compared with the recorder's colour for channel 1 at 10:00. Shifts 8
		// and 16 select the green and red bytes, and a difference under 24 allows for JPEG loss.
		// Blue is not checked.
		int rgb = image.getRGB(image.getWidth() / 2, image.getHeight() / 2);
		int colour = PlaybackHandlers.videoColour(1, 10, 0);
		for (int shift = 8; shift <= 16; shift += 8) {
			assertTrue(Math.abs(((rgb >> shift) & 0xFF) - ((colour >> shift) & 0xFF)) < 24);
		}
	}

	@Test
	public void aTimeWithoutRecordsSaysSo() throws Exception {
		final PlayBackActivity playBack = openPlayBack();
		allowRecorder();
		// 10:10 to 10:20 yesterday has no records. The toast appears, window 0 keeps its empty
		// icon, and the start time stays 00:00:00.
		openChannel(playBack, "Cam 1", 10, 10, 10, 20);
		final String message = playBack.getString(R.string.noRecord);
		idleUntil("the message " + message, 10000, new AppRun.Condition() {
			public boolean holds() {
				return message.equals(ShadowToast.getTextOfLatestToast());
			}
		});
		View window = playBack.findViewById(R.id.playback1_layout);
		assertEquals(View.VISIBLE, window.findViewById(R.id.preview_icon).getVisibility());
		assertEquals("00:00:00", text(playBack, R.id.playBackStartTime));
	}

	@Test
	public void withoutTheRecorderInTheDeviceListTheDeviceCheckRefusesIt() throws Exception {
		final PlayBackActivity playBack = openPlayBack();
		// Loads a device check list without the recorder, so the channel is refused and a dialog
		// is shown instead of playback.
		AppRun.shippedMacList();
		openChannel(playBack, "Cam 1", 10, 0, 10, 1);
		final String message = playBack.getString(R.string.not_support_device);
		idleUntil("the message " + message, 20000, new AppRun.Condition() {
			public boolean holds() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				// The shadow's message may be a CharSequence, so String.valueOf turns it into text
				// for the compare.
				return dialog != null && dialog.isShowing()
						&& message.equals(String.valueOf(((ShadowAlertDialog) shadowOf(dialog)).getMessage()));
			}
		});
		assertEquals(View.VISIBLE, playBack.findViewById(R.id.playback1_layout).findViewById(R.id.preview_icon).getVisibility());
	}
	@Test
	public void aPushWhoseTimeCannotBeReadClosesItsProgressAndSaysSo() throws Exception {
		// The message's fields are separated by "::". Its date field is not in the "yyyy-MM-dd
		// HH:mm:ss" form the push-list test stores. The activity must then close its progress
		// dialog and show the error toast.
		final PlayBackActivity playBack = openPlayBack("Gate::1::0::1::01.05.2024 10:00::1::1::0::1");
		final String message = playBack.getString(R.string.exception_error);
		idleUntil("the message " + message, 10000, new AppRun.Condition() {
			public boolean holds() {
				return message.equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void positionsAndViewMessagesAfterLeavingForTheSettingsAreDropped() throws Exception {
		PlayBackActivity playBack = openPlayBack();
		// Leaving for the settings comes first. The position and view callbacks then arrive with
		// null arguments. After the looper runs, the activity is finishing, and no exception
		// escapes.
		playBack.findViewById(R.id.menu_height_function_setting).performClick();
		AV_PlayPosInfo pos = new AV_PlayPosInfo();
		pos.curTime = new AV_Time(2024, 5, 1, 10, 0, 1, 0);
		playBack.onPlayPos(null, pos, null);
		playBack.onViewMessage(1, null, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(playBack.isFinishing());
	}

	/** A long click on the landscape tree's row at that position and a drop at that point of the screen. */
	private static void drag(ListView list, int position, int x, int y) {
		View row = list.getAdapter().getView(position, null, list);
		list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
	public void aDropOutsideTheWindowsAfterOneOnAnOpenChannelOpensNothing() throws Exception {
		final PlayBackActivity playBack = openPlayBack();
		allowRecorder();
		View devices = playBack.findViewById(R.id.device_width_layout);
		final ListView list = (ListView) devices.findViewById(R.id.playback_list);
		// The tree's adapter arrives only after the device list loads, so the pickers wait for it.
		idleUntil("the device list", 10000, new AppRun.Condition() {
			public boolean holds() {
				return list.getAdapter() != null;
			}
		});
		pickTimeInPopup(devices.findViewById(R.id.playback_stime), 10, 0);
		pickTimeInPopup(devices.findViewById(R.id.playback_etime), 10, 1);
		AppRun.clickRow(list, "Gate");
		AppRun.clickRow(list, "Cam 2");
		idleUntil("the channel in window 0", 20000, new AppRun.Condition() {
			public boolean holds() {
				return "Gate-Cam 2".equals(((TextView) playBack.findViewById(R.id.playback1_layout)
						.findViewById(R.id.preview_text)).getText().toString());
			}
		});
		// Rows 2 and 3 are Cam 2 and Cam 3. Windows start 300 px from the left; window 1 is the
		// top right one.
		drag(list, 2, 300 + 600, 100);
		// Cam 2 already plays in window 0, so the drop is refused with a toast.
		assertEquals(playBack.getString(R.string.channel_is_open), ShadowToast.getTextOfLatestToast());
		// The latest dialog is saved so the next drop can be shown to open none. At x = 100 the
		// drop is left of the windows, which start at 300 px.
		Dialog last = ShadowDialog.getLatestDialog();
		drag(list, 3, 100, 100);
		assertSame(last, ShadowDialog.getLatestDialog());
	}
}
