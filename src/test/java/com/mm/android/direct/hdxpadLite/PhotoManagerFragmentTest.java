/*
 * Robolectric tests for the snapshot grid that ConfigActivity shows as menu item 5. They run
 * against three JPEGs that setup writes into the snapshot folder. Each test counts the grid first
 * and then checks counts relative to that number, so files already in the folder do not upset the
 * result. Deleting a picture must shrink the gallery or grid and the folder listing by the same
 * amount. Teardown deletes the test's own files and cleans up the SDK.
 */
package com.mm.android.direct.hdxpadLite;

import static com.mm.android.direct.hdxpadLite.ConfigActivityTest.confirm;
import static com.mm.android.direct.hdxpadLite.ConfigActivityTest.idle;
import static com.mm.android.direct.hdxpadLite.ConfigActivityTest.menu;
import static com.mm.android.direct.hdxpadLite.ConfigActivityTest.open;
import static com.mm.android.direct.hdxpadLite.ConfigActivityTest.shown;
import static com.mm.android.direct.hdxpadLite.ConfigActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.GridView;

import com.mm.android.avnetsdk.AVNetSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/**
 * Menu item 5: the snapshots in /sdcard/snapshot/.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoManagerFragmentTest {
	/**
	 * Setup writes into this folder, and the tests count its listing after each delete to prove
	 * the file itself went.
	 */
	private static final File FOLDER = new File("/sdcard/snapshot/");
	private final ArrayList<File> mShots = new ArrayList<File>();

	/**
	 * Marks external storage as mounted before writing, then writes three 400x300 RGB images as
	 * JPEG. Each file is remembered so teardown removes exactly these three.
	 */
	@Before
	public void takeSnapshots() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		FOLDER.mkdirs();
		for (String name : new String[] { "u10-a.jpg", "u10-b.jpg", "u10-c.jpg" }) {
			File file = new File(FOLDER, name);
			ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", file);
			mShots.add(file);
		}
	}

	/**
	 * Deletes only the files setup made, so files that were already in the folder stay. A file the
	 * test already deleted just fails to delete again.
	 */
	@After
	public void removeSnapshots() {
		for (File file : mShots) {
			file.delete();
		}
		AVNetSDK.AV_Cleanup();
	}

	/**
	 * The grid has no child views until it is measured and laid out, so it is given a fixed
	 * 900x1200 box first. The child index is position minus the first visible position, and the
	 * click goes through the adapter view's item-click path.
	 */
	private static void tapCell(AdapterView<?> grid, int position) {
		grid.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 900, 1200);
		grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, position);
		idle();
	}

	@Test
	public void viewOneSnapshotAndDeleteIt() {
		ConfigActivity activity = open(new Intent());
		menu(activity, 5);
		GridView grid = (GridView) activity.findViewById(R.id.photo_grid);
		// The count is taken before any tap, so every later check is relative to it, for example 3
		// then 2 then 1 with only the three generated files.
		int shown = grid.getCount();
		tapCell(grid, 0);
		assertTrue(shown(activity) instanceof EditPhotoFragment);
		Gallery gallery = (Gallery) activity.findViewById(R.id.gallery);
		assertEquals(shown, gallery.getCount());

		tap(activity, R.id.right_button);
		// Picks the item at index 1 of the dialog that the right button raised. After the looper
		// runs, both the gallery and the folder hold one picture fewer.
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		assertEquals(shown - 1, gallery.getCount());
		assertEquals(shown - 1, FOLDER.listFiles().length);

		// The left button returns to the grid, which must now show the shrunken count too.
		tap(activity, R.id.left_button);
		assertTrue(shown(activity) instanceof PhotoManagerFragment);
		assertEquals(shown - 1, ((GridView) activity.findViewById(R.id.photo_grid)).getCount());
	}

	@Test
	public void selectSeveralToShareOrDelete() {
		ConfigActivity activity = open(new Intent());
		menu(activity, 5);
		GridView grid = (GridView) activity.findViewById(R.id.photo_grid);
		int shown = grid.getCount();
		// The right button switches the grid into a mode where taps select cells. The left button
		// becomes visible in that mode.
		tap(activity, R.id.right_button);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.left_button).getVisibility());
		tapCell(grid, 0);
		tapCell(grid, 1);
		tapCell(grid, 2);
		// Tapping cell 2 a second time deselects it, leaving cells 0 and 1. That is why the share
		// below carries two streams.
		tapCell(grid, 2);
		// The popup's content view is kept and reused later for the delete entry.
		View menu = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();

		menu.findViewById(R.id.photo_menu_email).performClick();
		// The app starts a chooser, so the actual send intent is read from its EXTRA_INTENT.
		Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		ArrayList<Uri> sent = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, sent.size());

		tap(activity, R.id.right_button);
		tapCell(grid, 0);
		tapCell(grid, 1);
		// Cells 0 and 1 are chosen again before delete. Confirming the delete removes two pictures
		// from both the grid and the folder.
		menu.findViewById(R.id.photo_menu_delete).performClick();
		idle();
		confirm();
		assertEquals(shown - 2, grid.getCount());
		assertEquals(shown - 2, FOLDER.listFiles().length);
	}
}
