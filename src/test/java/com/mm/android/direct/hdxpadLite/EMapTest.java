package com.mm.android.direct.hdxpadLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

/**
 * The e-maps: made from a picture, markers placed and bound to channels, saved, opened again and
 * deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class EMapTest {
	/** Where the app keeps its pictures, relative to the working folder as on the device. */
	private static final File SDCARD = new File("sdcard");
	private final boolean mHadSdcard = SDCARD.exists();

	@After
	public void removePictures() {
		if (!mHadSdcard) {
			UIUtility.DeleteFolder(SDCARD.getPath());
		}
	}

	private static void idle(long millis) {
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle(600);
		return activity;
	}

	/** Adds a marker and binds it, in the channel list that pops up, to the device's channel. */
	private static void addMarker(EMapManagerActivity map, int channel) {
		map.findViewById(R.id.emap_addBtn).performClick();
		idle(10);
		ListView tree = (ListView) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.livePreview_list);
		tap(tree, 1);
		tap(tree, 2 + channel);
	}

	private static View row(ListView list, int position) {
		list.measure(View.MeasureSpec.makeMeasureSpec(350, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 350, 2000);
		return list.getChildAt(position);
	}

	private static void tap(ListView list, int position) {
		list.performItemClick(row(list, position), position, position);
		idle(10);
	}

	/** Drags the view by dx, dy with one finger. */
	private static void drag(View view, int dx, int dy) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 10 + dx, 10 + dy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10 + dx, 10 + dy, 0));
		idle(10);
	}

	private static int markers(EMapManagerActivity map) {
		// The map picture and the drop zone, then the markers.
		return ((ViewGroup) map.findViewById(R.id.emap_layout)).getChildCount() - 2;
	}

	@Test
	public void createPlaceSaveReopenAndDeleteAnEmap() throws Exception {
		int hall = AppDb.addDevice("Hall", "127.0.0.1", 37777, 2);
		File picture = File.createTempFile("floor", ".jpg");
		picture.deleteOnExit();
		ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", picture);

		EMapGridtActivity grid = open(EMapGridtActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), EMapGridtActivity.class));
		GridView maps = (GridView) grid.findViewById(R.id.emap_grid);
		assertEquals(0, maps.getCount());
		grid.findViewById(R.id.title_right).performClick();
		ShadowActivity.IntentForResult add = Shadows.shadowOf(grid).getNextStartedActivityForResult();
		assertTrue(add.intent.getBooleanExtra("add", false));

		EMapManagerActivity map = open(EMapManagerActivity.class, add.intent);
		ShadowActivity.IntentForResult pick = Shadows.shadowOf(map).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		Shadows.shadowOf(map).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		idle(10);

		addMarker(map, 0);
		addMarker(map, 1);
		assertEquals(2, markers(map));
		ViewGroup layout = (ViewGroup) map.findViewById(R.id.emap_layout);
		drag(layout.getChildAt(layout.getChildCount() - 1), 40, 30);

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
		assertTrue(placed[0].startsWith(first + ",0.0,0.0"));
		assertTrue(placed[1].startsWith(second + ","));
		assertFalse(placed[1].equals(second + ",0.0,0.0"));

		map.findViewById(R.id.title_left).performClick();
		idle(10);
		assertTrue(map.isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(map).getResultCode());
		Shadows.shadowOf(grid).receiveResult(add.intent, Activity.RESULT_OK, null);
		assertEquals(1, maps.getCount());

		maps.performItemClick(null, 0, 0);
		ShadowActivity.IntentForResult reopen = Shadows.shadowOf(grid).getNextStartedActivityForResult();
		assertFalse(reopen.intent.getBooleanExtra("add", true));
		map = open(EMapManagerActivity.class, reopen.intent);
		assertNull(Shadows.shadowOf(map).getNextStartedActivityForResult());
		assertEquals("Floor 1", ((TextView) map.findViewById(R.id.title_center)).getText().toString());
		assertEquals(2, markers(map));
		map.findViewById(R.id.title_left).performClick();
		idle(10);

		maps.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		maps.layout(0, 0, 800, 800);
		maps.showContextMenuForChild(maps.getChildAt(0));
		idle(10);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		assertEquals(0, maps.getCount());
		assertNull(AppDb.value("SELECT id FROM emap"));
		assertFalse(new File(path).exists());
	}
}
