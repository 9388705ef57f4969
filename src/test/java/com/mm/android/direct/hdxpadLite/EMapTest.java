/*
 * Runs the e-map screens under Robolectric, driving the map grid (EMapGridtActivity) and the map
 * editor (EMapManagerActivity) with clicks, list taps and hand-built touch events, then checks the
 * views, private fields and the AppDb tables. The main looper is paused, so every step is followed
 * by idle() to run what the step posted. The open helpers build the activity intent as the grid
 * would, with the "add", "name", "path" and "desc" extras. The cleanup removes the sdcard folder
 * only when a test created it. Pictures are black 640x480 JPEG temp files, and markers are bound
 * to channels of devices added straight to AppDb.
 */
package com.mm.android.direct.hdxpadLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.GridView;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import recorder.StandInRecorder;

/**
 * The e-maps: made from a picture, markers placed and bound to channels, saved, opened again and
 * deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class EMapTest {
	/** Where the app keeps its pictures, relative to the working folder as on the device. */
	private static final File SDCARD = new File("sdcard");
	/**
	 * JUnit makes a new instance for each test, so this records whether the folder existed before
	 * that test ran.
	 */
	private final boolean mHadSdcard = SDCARD.exists();

	@After
	public void removePictures() {
		// A folder that was there before the test is left in place, so only pictures this test
		// created are removed.
		if (!mHadSdcard) {
			UIUtility.DeleteFolder(SDCARD.getPath());
		}
	}

	private static void idle(long millis) {
		// Advances the paused main looper's clock by millis and runs every task that falls due,
		// including delayed posts.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start, resume and visible. The 600 ms idle
		// then runs the loading the screens post after a delay.
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle(600);
		return activity;
	}

	/** Adds a marker and binds it, in the channel list that pops up, to the device's channel. */
	private static void addMarker(EMapManagerActivity map, int channel) {
		// The click opens the channel tree as a popup window, which is then read back from the
		// application shadow.
		map.findViewById(R.id.emap_addBtn).performClick();
		idle(10);
		ListView tree = (ListView) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.livePreview_list);
		// Row 1 is tapped first and then row 2 + channel, so channel 0 is row 2 and channel 1 is
		// row 3.
		tap(tree, 1);
		tap(tree, 2 + channel);
	}

	private static View row(ListView list, int position) {
		// A list that was never laid out has no children, so it is measured and laid out at
		// 350x2000 first. Child index equals adapter position as long as the list is not scrolled.
		list.measure(View.MeasureSpec.makeMeasureSpec(350, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 350, 2000);
		return list.getChildAt(position);
	}

	private static void tap(ListView list, int position) {
		// The position is passed as both the position and the row id.
		list.performItemClick(row(list, position), position, position);
		idle(10);
	}

	/** Drags the view by dx, dy with one finger. */
	private static void drag(View view, int dx, int dy) {
		// All three events share one down time, which is what marks them as a single gesture.
		// Coordinates are relative to the view, so dx = 40 ends the finger at x = 50.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 10 + dx, 10 + dy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10 + dx, 10 + dy, 0));
		idle(10);
	}

	/** Holds a finger on the view's child for a long press, then lifts it. */
	private static void longPress(ViewGroup view, View child) {
		long now = SystemClock.uptimeMillis();
		// Integer halving of the child's size puts the touch at the child's centre, in the
		// parent's coordinates.
		float x = child.getLeft() + child.getWidth() / 2;
		float y = child.getTop() + child.getHeight() / 2;
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// The looper is held past the tap timeout plus the long-press timeout, so the long-press
		// callback fires before the finger lifts.
		idle(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100);
		view.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		idle(10);
	}

	/** Touches the view with one finger and lifts it without moving. */
	private static void press(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		idle(10);
	}

	/** Two fingers on the view, spread apart by each width in turn, then lifted. */
	private static void pinch(View view, int... spreads) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
		// Puts pointer index 1 into the action bits, so the POINTER_DOWN and POINTER_UP events
		// refer to the second finger.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		for (int i = 0; i < spreads.length; i++) {
			// The first spread puts the second finger down, and each later spread moves it. For
			// pinch(layout, 100, 200) the finger lands at x = 120 and then moves to 220. A single
			// spread gives a down and an up with no move.
			view.dispatchTouchEvent(twoFingers(now, i == 0 ? MotionEvent.ACTION_POINTER_DOWN | second : MotionEvent.ACTION_MOVE, spreads[i]));
		}
		// The second finger lifts before the first, in the order a real two-finger gesture ends.
		view.dispatchTouchEvent(twoFingers(now, MotionEvent.ACTION_POINTER_UP | second, spreads[spreads.length - 1]));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 20, 20, 0));
		idle(10);
	}

	private static MotionEvent twoFingers(long now, int action, int spread) {
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		// The first pointer keeps id 0 from the default constructor, and the second gets id 1.
		ids[1].id = 1;
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		at[0].x = 20;
		at[0].y = 20;
		at[1].x = 20 + spread;
		at[1].y = 20;
		// Two pointers, no meta or button state, x and y precision of 1, and no flags.
		return MotionEvent.obtain(now, now, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private static File picture() throws Exception {
		// deleteOnExit removes the temp file when the JVM exits.
		File picture = File.createTempFile("floor", ".jpg");
		picture.deleteOnExit();
		ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", picture);
		return picture;
	}

	/** Opens, as the grid does, a map named Floor of a 640x480 picture with the markers in desc. */
	private static EMapManagerActivity openSaved(String path, String desc) throws Exception {
		// With "add" false the editor opens the given picture and markers instead of asking for a
		// picture.
		return open(EMapManagerActivity.class, new Intent(RuntimeEnvironment.getApplication(), EMapManagerActivity.class)
				.putExtra("add", false).putExtra("name", "Floor").putExtra("path", path).putExtra("desc", desc));
	}

	/** A map with a marker at its centre on the only channel of a new device on this port. */
	private static EMapManagerActivity openWithMarker(int port) throws Exception {
		// A device with a single channel. Its channel id, followed by offsets 0.0,0.0, becomes the
		// only marker's desc entry.
		int hall = AppDb.addDevice("Hall", "127.0.0.1", port, 1);
		// Each marker is written in desc as "channelId,x,y", and markers are joined by "::", as
		// the save test reads back.
		return openSaved(picture().getPath(), AppDb.value("SELECT id FROM channels WHERE did = ?", hall) + ",0.0,0.0");
	}

	private static View lastMarker(EMapManagerActivity map) {
		// Markers are added after the picture and the drop zone, so the last child is the most
		// recently added marker.
		ViewGroup layout = (ViewGroup) map.findViewById(R.id.emap_layout);
		return layout.getChildAt(layout.getChildCount() - 1);
	}

	private static int markers(EMapManagerActivity map) {
		// The map picture and the drop zone, then the markers.
		return ((ViewGroup) map.findViewById(R.id.emap_layout)).getChildCount() - 2;
	}

	@Test
	public void createPlaceSaveReopenAndDeleteAnEmap() throws Exception {
		// The device has two channels, so markers can be bound to channel 0 and channel 1.
		int hall = AppDb.addDevice("Hall", "127.0.0.1", 37777, 2);
		File picture = File.createTempFile("floor", ".jpg");
		picture.deleteOnExit();
		ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", picture);

		EMapGridtActivity grid = open(EMapGridtActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), EMapGridtActivity.class));
		GridView maps = (GridView) grid.findViewById(R.id.emap_grid);
		assertEquals(0, maps.getCount());
		// The title's right button on the grid starts the editor for a result with "add" set to
		// true.
		grid.findViewById(R.id.title_right).performClick();
		ShadowActivity.IntentForResult add = Shadows.shadowOf(grid).getNextStartedActivityForResult();
		assertTrue(add.intent.getBooleanExtra("add", false));

		EMapManagerActivity map = open(EMapManagerActivity.class, add.intent);
		// A new map first asks for a picture with ACTION_GET_CONTENT. The test answers with the
		// temp file's Uri.
		ShadowActivity.IntentForResult pick = Shadows.shadowOf(map).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		Shadows.shadowOf(map).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		idle(10);

		addMarker(map, 0);
		addMarker(map, 1);
		assertEquals(2, markers(map));
		ViewGroup layout = (ViewGroup) map.findViewById(R.id.emap_layout);
		// Only the second marker is moved, so its saved offsets differ from 0.0,0.0 while the
		// first marker's stay at 0.0,0.0.
		drag(layout.getChildAt(layout.getChildCount() - 1), 40, 30);

		// Saving asks for a name through DialogActivity of type 4. Answering with "emapName"
		// stores the row and sets the title.
		map.findViewById(R.id.title_right).performClick();
		ShadowActivity.IntentForResult name = Shadows.shadowOf(map).getNextStartedActivityForResult();
		assertEquals(DialogActivity.class.getName(), name.intent.getComponent().getClassName());
		assertEquals(4, name.intent.getIntExtra("type", -1));
		Shadows.shadowOf(map).receiveResult(name.intent, Activity.RESULT_OK, new Intent().putExtra("emapName", "Floor 1"));
		idle(10);
		assertEquals("Floor 1", ((TextView) map.findViewById(R.id.title_center)).getText().toString());
		String path = AppDb.value("SELECT path FROM emap WHERE name = 'Floor 1'");
		assertTrue(new File(path).exists());
		String[] placed = AppDb.value("SELECT desc FROM emap WHERE name = 'Floor 1'").split("::");
		assertEquals(2, placed.length);
		String first = AppDb.value("SELECT id FROM channels WHERE did = ? AND num = 0", hall);
		String second = AppDb.value("SELECT id FROM channels WHERE did = ? AND num = 1", hall);
		// startsWith is used because each entry may carry more after the offsets.
		assertTrue(placed[0].startsWith(first + ",0.0,0.0"));
		assertTrue(placed[1].startsWith(second + ","));
		assertFalse(placed[1].equals(second + ",0.0,0.0"));

		map.findViewById(R.id.title_left).performClick();
		idle(10);
		assertTrue(map.isFinishing());
		// The grid reloads its list only on the result, which is fed to it by hand here.
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(map).getResultCode());
		Shadows.shadowOf(grid).receiveResult(add.intent, Activity.RESULT_OK, null);
		assertEquals(1, maps.getCount());

		maps.performItemClick(null, 0, 0);
		ShadowActivity.IntentForResult reopen = Shadows.shadowOf(grid).getNextStartedActivityForResult();
		assertFalse(reopen.intent.getBooleanExtra("add", true));
		map = open(EMapManagerActivity.class, reopen.intent);
		// A saved map opens without asking for a picture.
		assertNull(Shadows.shadowOf(map).getNextStartedActivityForResult());
		assertEquals("Floor 1", ((TextView) map.findViewById(R.id.title_center)).getText().toString());
		assertEquals(2, markers(map));
		map.findViewById(R.id.title_left).performClick();
		idle(10);

		maps.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		maps.layout(0, 0, 800, 800);
		// The grid must be laid out so that the cell has a position to press. A long press asks
		// for confirmation instead of opening the map.
		longPress(maps, maps.getChildAt(0));
		assertNull(Shadows.shadowOf(grid).getNextStartedActivityForResult());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		assertEquals(0, maps.getCount());
		// Deleting removes the emap row and the saved picture file.
		assertNull(AppDb.value("SELECT id FROM emap"));
		assertFalse(new File(path).exists());
	}

	@Test
	public void aMapDeletedWhileTheThumbnailsAreMadeLeavesTheGridWorking() throws Exception {
		// The first map's picture is a pipe: making its thumbnail waits until the pipe is written.
		File pipe = File.createTempFile("pipe", ".jpg");
		// createTempFile only reserves a unique name. The file is deleted so mkfifo can create a
		// named pipe at that path, which needs a system with mkfifo.
		pipe.delete();
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
		pipe.deleteOnExit();
		SQLiteDatabase db = AppDb.open();
		db.execSQL("INSERT INTO emap(name,path,desc) VALUES(?,?,?)", new Object[] { "Pipe", pipe.getPath(), null });
		db.execSQL("INSERT INTO emap(name,path,desc) VALUES(?,?,?)", new Object[] { "Floor", picture().getPath(), null });
		db.close();
		// An exception thrown on a background thread would not fail the test by itself, so the
		// default handler records it.
		final AtomicReference<Throwable> crash = new AtomicReference<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				crash.set(e);
			}
		});
		try {
			EMapGridtActivity grid = open(EMapGridtActivity.class,
					new Intent(RuntimeEnvironment.getApplication(), EMapGridtActivity.class));
			GridView maps = (GridView) grid.findViewById(R.id.emap_grid);
			maps.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			maps.layout(0, 0, 800, 800);
			// Cell 1 ("Floor") is deleted while the thumbnail work is still blocked on reading the
			// pipe of cell 0.
			longPress(maps, maps.getChildAt(1));
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle(10);
			assertEquals(1, maps.getCount());
			// Writing 16 zero bytes opens and fills the pipe, which lets the blocked read finish.
			FileOutputStream out = new FileOutputStream(pipe);
			out.write(new byte[16]);
			out.close();
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				// Waits up to 10 s for each thread whose class is nested in EMapGridtActivity, so
				// any crash from the thumbnail work lands before the check.
				if (t.getClass().getName().startsWith(EMapGridtActivity.class.getName() + "$")) {
					t.join(10000);
				}
			}
			assertNull(crash.get());
		} finally {
			// Restores the previous handler even when an assertion fails, so later tests are not
			// affected.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void aTapOnTheMapAfterAPinchOrADragMovesNothing() throws Exception {
		EMapManagerActivity map = openWithMarker(37777);
		View layout = map.findViewById(R.id.emap_layout);
		// The finger moves from 100 to 200 apart, doubling the spread and changing mCurrentScale.
		pinch(layout, 100, 200);
		float scale = ReflectionHelpers.getField(map, "mCurrentScale");
		// A single spread means a pointer down and up with no move, so the scale must not change.
		pinch(layout, 100);
		assertEquals(scale, (Float) ReflectionHelpers.getField(map, "mCurrentScale"), 0.0001f);
		drag(layout, 30, 0);
		// The Point is copied, so a later change inside the field's own object still shows up as a
		// difference.
		Point centre = new Point((Point) ReflectionHelpers.getField(map, "mEmapViewCenter"));
		// A down and up without movement after a drag must leave the view centre where the drag
		// put it.
		press(layout);
		assertEquals(centre, ReflectionHelpers.getField(map, "mEmapViewCenter"));
		map.findViewById(R.id.title_left).performClick();
	}

	@Test
	public void aMarkerOfARefusedDeviceSaysSoAndFreesTheScreen() throws Exception {
		// Port 0 lets the recorder take any free port, which getPort() then reports.
		StandInRecorder recorder = new StandInRecorder("--port", "0");
		recorder.start();
		try {
			UIUtility.checkInit(RuntimeEnvironment.getApplication());
			// The device list is set to the shipped one, which does not include this recorder, so
			// connecting to it is refused.
			AppRun.shippedMacList();
			final EMapManagerActivity map = openWithMarker(recorder.getPort());
			// The map connects only from a visible window, which Robolectric does not report by itself.
			ReflectionHelpers.callInstanceMethod(map.getWindow().getDecorView().getParent(), "handleAppVisibility",
					ReflectionHelpers.ClassParameter.from(boolean.class, true));
			idle(10);
			lastMarker(map).performClick();
			// Clicking the marker shows a wait dialog while the connection is tried. The test
			// waits up to 10 s for the dialog to close.
			final Dialog wait = ShadowDialog.getLatestDialog();
			assertTrue(wait.isShowing());
			AppRun.idleUntil("the wait to end", 10000, new AppRun.Condition() {
				public boolean holds() {
					return !wait.isShowing();
				}
			});
			String caption = ((TextView) map.findViewById(R.id.emap_SurfaceText)).getText().toString();
			// The video caption ends with the refusal message once the wait is over.
			assertTrue(caption, caption.endsWith(map.getString(R.string.not_support_device)));
			map.findViewById(R.id.title_left).performClick();
			map.findViewById(R.id.title_left).performClick();
		} finally {
			recorder.stop();
			// Stops the recorder and cleans up the SDK whether or not the test passed.
			AVNetSDK.AV_Cleanup();
		}
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
	public void inLandscapeAMovedMarkerIsSavedWhereItWasDropped() throws Exception {
		EMapManagerActivity map = openWithMarker(37777);
		View edit = map.findViewById(R.id.emap_editBtn_hor);
		// The first click enters edit mode so the marker can be moved.
		edit.performClick();
		View marker = lastMarker(map);
		drag(marker, 0, 30);
		int dropped = ((AbsoluteLayout.LayoutParams) marker.getLayoutParams()).y;
		// The second click leaves edit mode and asks for a name to save under.
		edit.performClick();
		ShadowActivity.IntentForResult name = Shadows.shadowOf(map).getNextStartedActivityForResult();
		Shadows.shadowOf(map).receiveResult(name.intent, Activity.RESULT_OK, new Intent().putExtra("emapName", "Floor 2"));
		idle(10);
		map.findViewById(R.id.title_left).performClick();

		map = openSaved(AppDb.value("SELECT path FROM emap WHERE name = 'Floor 2'"),
				AppDb.value("SELECT desc FROM emap WHERE name = 'Floor 2'"));
		// Allows one pixel of difference, since the position passes through the stored decimal
		// offsets.
		assertEquals(dropped, ((AbsoluteLayout.LayoutParams) lastMarker(map).getLayoutParams()).y, 1);
		map.findViewById(R.id.title_left).performClick();
	}
}
