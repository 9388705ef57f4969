/*
 * Runs LivePreviewActivity with native graphics against a StandInRecorder started for each test,
 * entering through AppRun.startFromSplash so the intent carries what SplashActivity passes on
 * launch. Every controller started is kept in screens, so tearDown pauses, stops and destroys each
 * one before stopping the recorder and clearing the ShadowAudioRecord source. Playback is checked
 * in two waits: first for the window's text to name the channel, then for the GL surface to give a
 * snapshot whose centre pixel must match the channel's colour. Dialogs and popups that appear
 * later are found by polling through AppRun.idleUntil.
 */
package com.mm.android.direct.hdxpadLite;

import static com.mm.android.direct.hdxpadLite.AppRun.allowRecorder;
import static com.mm.android.direct.hdxpadLite.AppRun.channelId;
import static com.mm.android.direct.hdxpadLite.AppRun.idleUntil;
import static com.mm.android.direct.hdxpadLite.AppRun.openFromTree;
import static com.mm.android.direct.hdxpadLite.AppRun.startFromSplash;
import static com.mm.android.direct.hdxpadLite.AppRun.window;
import static com.mm.android.direct.hdxpadLite.AppRun.windowText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mm.android.avplaysdk.render.BasicGLSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import recorder.ControlHandlers;
import recorder.StandInRecorder;

/**
 * The live preview against the stand-in recorder, reached from SplashActivity as the app starts:
 * windows and modes, channels from the device tree, the device check, the layout kept for the next
 * start, favourite groups, talk, the e-map popup, the bar and Back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LivePreviewActivityTest {
	/**
	 * Holds the snapshot files and the e-map picture, and removes them after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private StandInRecorder recorder;
	/**
	 * Every activity controller a test starts; tearDown takes each one through pause, stop and
	 * destroy, and a test that destroys one early removes it first so that it is not torn down
	 * twice.
	 */
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();

	@Before
	public void setUp() throws Exception {
		// Port 0 is passed; the port in use is read back through recorder.getPort() wherever a
		// start needs it.
		recorder = new StandInRecorder("--port", "0");
		recorder.start();
	}

	@After
	public void tearDown() {
		for (ActivityController<? extends Activity> screen : screens) {
			screen.pause().stop().destroy();
		}
		// The talk test installs an audio source; clearing it keeps later tests from reading that
		// fake microphone.
		ShadowAudioRecord.clearSource();
		recorder.stop();
	}

	private LivePreviewActivity start(Intent intent) {
		ActivityController<LivePreviewActivity> controller = Robolectric.buildActivity(LivePreviewActivity.class, intent).setup();
		screens.add(controller);
		return controller.get();
	}

	/** The live preview as the app opens it, with the demo device on this test's recorder. */
	private LivePreviewActivity startApp() throws Exception {
		return start(startFromSplash(recorder.getPort()));
	}

	/** Waits until the window shows the channel's name and its picture has the channel's colour. */
	private void waitPlaying(final LivePreviewActivity live, final int window, final String name, int colour) throws Exception {
		idleUntil(name + " in window " + window, 10000, new AppRun.Condition() {
			public boolean holds() {
				return name.equals(windowText(live, window));
			}
		});
		final File snap = folder.newFile();
		final BasicGLSurfaceView view = (BasicGLSurfaceView) window(live, window).findViewById(R.id.preview_surface);
		idleUntil("a picture in window " + window, 10000, new AppRun.Condition() {
			public boolean holds() {
				// snapPicture writes a JPEG-quality-90 image to snap and is polled until it
				// reports success, that is, until a frame has been drawn.
				return view.snapPicture(snap.getPath(), 90);
			}
		});
		BufferedImage image = ImageIO.read(snap);
		int rgb = image.getRGB(image.getWidth() / 2, image.getHeight() / 2) & 0xFFFFFF;
		// Shifts of 0, 8 and 16 give blue, green and red. For 0x00FF00 the green byte must be
		// above 231 and the red and blue bytes below 24.
		for (int shift = 0; shift <= 16; shift += 8) {
			assertTrue(Math.abs(((rgb >> shift) & 0xFF) - ((colour >> shift) & 0xFF)) < 24);
		}
	}

	/**
	 * Polls every shown dialog for one still showing whose message is the given string, because
	 * the dialogs here come from work that finishes later. The one-element array carries the match
	 * out of the anonymous Condition.
	 */
	private AlertDialog waitDialog(final int resId) throws Exception {
		final String message = RuntimeEnvironment.getApplication().getString(resId);
		final AlertDialog[] found = new AlertDialog[1];
		idleUntil("the message " + message, 10000, new AppRun.Condition() {
			public boolean holds() {
				for (Dialog dialog : ShadowDialog.getShownDialogs()) {
					if (dialog instanceof AlertDialog && dialog.isShowing()
							&& message.equals(String.valueOf(((ShadowAlertDialog) shadowOf(dialog)).getMessage()))) {
						found[0] = (AlertDialog) dialog;
						return true;
					}
				}
				return false;
			}
		});
		return found[0];
	}

	/** The drawable a menu icon shows. */
	private static int image(ImageView icon) {
		// The resource id the icon's drawable was created from, so a tap can be checked against
		// R.drawable.menu_talk or menu_talkon.
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	private static int background(View window) {
		// Window backgrounds are plain colour drawables. The chosen window is GREEN.
		return ((ColorDrawable) window.getBackground()).getColor();
	}

	@Test
	public void firstStartShowsFourEmptyWindows() throws Exception {
		// Port 0 with no recorder behind it; on a first start all 16 preId entries are -1.
		Intent intent = startFromSplash(0);
		int[] none = new int[16];
		Arrays.fill(none, -1);
		assertArrayEquals(none, intent.getIntArrayExtra("preId"));

		LivePreviewActivity live = start(intent);
		// Four windows show with no channel name, window 4 is hidden, and window 0 is chosen.
		for (int i = 0; i < 4; i++) {
			assertEquals(View.VISIBLE, window(live, i).getVisibility());
			assertNull(windowText(live, i));
		}
		assertEquals(View.GONE, window(live, 4).getVisibility());
		assertEquals(Color.GREEN, background(window(live, 0)));
	}

	@Test
	public void windowModesCycleFourSixNineSixteen() throws Exception {
		LivePreviewActivity live = start(startFromSplash(0));
		View mode = live.findViewById(R.id.menu_height_mode);
		// Each tap on the mode button moves to the next layout: four, six, nine, sixteen, then
		// back to four.
		mode.performClick();
		assertEquals(View.VISIBLE, window(live, 5).getVisibility());
		assertEquals(View.GONE, live.findViewById(R.id.preview7_layout).getVisibility());
		// Six: window 0 takes two cells each way.
		ViewGroup.LayoutParams big = window(live, 0).getLayoutParams();
		ViewGroup.LayoutParams small = window(live, 1).getLayoutParams();
		// In six-window mode, window 0 spans two cells in width and height.
		assertEquals(2 * small.width, big.width);
		assertEquals(2 * small.height, big.height);

		mode.performClick();
		assertEquals(View.VISIBLE, live.findViewById(R.id.preview9_layout).getVisibility());
		assertEquals(View.GONE, live.findViewById(R.id.preview10_layout).getVisibility());
		// Tapping a window's surface makes it the chosen one.
		window(live, 5).findViewById(R.id.preview_surface).performClick();
		assertEquals(Color.GREEN, background(window(live, 5)));

		mode.performClick();
		assertEquals(View.VISIBLE, live.findViewById(R.id.preview16_layout).getVisibility());
		// Back to four: the chosen window 5 is hidden, so window 0 is chosen.
		mode.performClick();
		assertEquals(View.GONE, window(live, 5).getVisibility());
		assertEquals(Color.GREEN, background(window(live, 0)));
	}

	@Test
	public void aChannelFromTheDeviceTreePlaysFromTheRecorder() throws Exception {
		LivePreviewActivity live = startApp();
		// Called before a channel opens; the device check test calls AppRun.shippedMacList instead
		// and is refused with not_support_device.
		allowRecorder();
		openFromTree(live, 1, "Demo Site", "Channel 02");
		// Channel 02 is the recorder's channel 1, which it shows in green.
		waitPlaying(live, 1, "Demo Site-Channel 02", 0x00FF00);

		// The same channel cannot open twice.
		openFromTree(live, 0, "Demo Site", "Channel 02");
		assertEquals(live.getString(R.string.channel_is_open), ShadowToast.getTextOfLatestToast());
		assertNull(windowText(live, 0));
	}

	@Test
	public void withoutTheRecorderInTheDeviceListTheDeviceCheckRefusesIt() throws Exception {
		LivePreviewActivity live = startApp();
		AppRun.shippedMacList();
		openFromTree(live, 0, "Demo Site", "Channel 01");
		waitDialog(R.string.not_support_device);
		assertNull(windowText(live, 0));
		// When refused, the window keeps its empty-state icon.
		assertEquals(View.VISIBLE, window(live, 0).findViewById(R.id.preview_icon).getVisibility());
	}

	@Test
	public void theLayoutComesBackOnTheNextStart() throws Exception {
		LivePreviewActivity live = startApp();
		allowRecorder();
		// Six windows are needed so that window 5 exists.
		live.findViewById(R.id.menu_height_mode).performClick();
		openFromTree(live, 5, "Demo Site", "Channel 03");
		waitPlaying(live, 5, "Demo Site-Channel 03", 0x0000FF);
		// The controller is removed from screens before being destroyed, so tearDown does not
		// destroy it again. The next startFromSplash runs after this destroy.
		screens.remove(0).pause().stop().destroy();

		Intent next = startFromSplash(0);
		int[] preId = next.getIntArrayExtra("preId");
		// The id of the channel in window 5 comes back in slot 5, and the other windows stay -1.
		assertEquals(channelId("Channel 03"), preId[5]);
		assertEquals(-1, preId[0]);
		live = start(next);
		// Six windows, so window 5 shows, and the channel plays in it again.
		waitPlaying(live, 5, "Demo Site-Channel 03", 0x0000FF);
	}

	@Test
	public void theOpenWindowsAreSavedAsAGroupAndFoundInTheFavourites() throws Exception {
		LivePreviewActivity live = startApp();
		allowRecorder();
		// With no window open there is nothing to save.
		live.findViewById(R.id.menu_height_favorite).performClick();
		assertEquals(live.getString(R.string.no_channel), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(live).getNextStartedActivity());

		openFromTree(live, 1, "Demo Site", "Channel 01");
		waitPlaying(live, 1, "Demo Site-Channel 01", 0xFF0000);
		live.findViewById(R.id.menu_height_favorite).performClick();
		Intent ask = shadowOf(live).getNextStartedActivity();
		assertEquals(DialogActivity.class.getName(), ask.getComponent().getClassName());
		// DialogActivity is asked for a group name with "type" 0; receiveResult then answers as if
		// "Lobby" were entered.
		assertEquals(0, ask.getIntExtra("type", -1));
		shadowOf(live).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("groupName", "Lobby"));

		SQLiteDatabase db = AppRun.database();
		Cursor c = db.rawQuery("SELECT channelMap FROM groups WHERE name = ?", new String[] { "Lobby" });
		assertTrue(c.moveToNext());
		// channelMap holds the channel id, then "&", then its window index, so Channel 01 in
		// window 1 gives "<id>&1".
		assertEquals(channelId("Channel 01") + "&1", c.getString(0));
		c.close();
		db.close();

		// Closed and picked again from the group, the channel goes back to the group's window 1,
		// not to the chosen window 0.
		window(live, 1).findViewById(R.id.preview_surface).performClick();
		live.findViewById(R.id.menu_height_close).performClick();
		assertNull(windowText(live, 1));
		window(live, 0).findViewById(R.id.preview_surface).performClick();
		// The tree path runs through the favourites node, then the group, then the channel.
		openFromTree(live, 0, live.getString(R.string.favorite), "Lobby", "Channel 01");
		waitPlaying(live, 1, "Demo Site-Channel 01", 0xFF0000);
		assertNull(windowText(live, 0));
	}

	@Test
	public void talkRunsWithTheDevicePickedUntilTappedAgain() throws Exception {
		// Every read fills the requested span with 1000 and reports it full, so talk always has
		// non-silent audio to send.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int nOffset, int nSize, boolean bBlocking) {
				Arrays.fill(audioData, nOffset, nOffset + nSize, (short) 1000);
				return nSize;
			}
		});
		LivePreviewActivity live = startApp();
		allowRecorder();
		ImageView talk = (ImageView) live.findViewById(R.id.menu_height_talk);
		talk.performClick();
		Intent pick = shadowOf(live).getNextStartedActivity();
		assertEquals(DeviceTalkActivity.class.getName(), pick.getComponent().getClassName());
		// talkId -1: no device is talking yet.
		assertEquals(-1, pick.getIntExtra("talkId", 0));
		SQLiteDatabase db = AppRun.database();
		// The picker answers with the device's row id from the app database, looked up by name.
		Cursor c = db.rawQuery("SELECT id FROM devices WHERE devicename = ?", new String[] { "Demo Site" });
		c.moveToNext();
		int deviceId = c.getInt(0);
		c.close();
		db.close();
		shadowOf(live).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("talkId", deviceId));

		final ControlHandlers device = ControlHandlers.of(recorder);
		idleUntil("the microphone's audio at the recorder", 10000, new AppRun.Condition() {
			public boolean holds() {
				// Waits both for bytes to reach the recorder and for the icon to switch to
				// menu_talkon.
				return device.getHeardBytes() > 0 && image(talk) == R.drawable.menu_talkon;
			}
		});

		// While talking, a second tap stops talk, starts no picker and sets the icon back.
		talk.performClick();
		assertNull(shadowOf(live).getNextStartedActivity());
		assertEquals(R.drawable.menu_talk, image(talk));
		// 300 ms lets in-flight audio arrive; the count must then stay the same over the next 500
		// ms.
		Thread.sleep(300);
		long heard = device.getHeardBytes();
		Thread.sleep(500);
		assertEquals(heard, device.getHeardBytes());
	}

	@Test
	public void aMarkerOfTheEmapPopupOpensItsChannel() throws Exception {
		LivePreviewActivity live = startApp();
		allowRecorder();
		File map = folder.newFile("floor.png");
		// A 200 by 100 PNG is the map. The emap row's desc holds Channel 04's id followed by
		// 0.1,0.1.
		Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		FileOutputStream out = new FileOutputStream(map);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		SQLiteDatabase db = AppRun.database();
		db.execSQL("INSERT INTO emap(name,path,desc) VALUES(?,?,?)",
				new Object[] { "Floor", map.getPath(), channelId("Channel 04") + ",0.1,0.1" });
		db.close();

		live.findViewById(R.id.menu_height_emap).performClick();
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Floor", ((ShadowAlertDialog) shadowOf(list)).getItems()[0].toString());
		((ShadowAlertDialog) shadowOf(list)).clickOnItem(0);
		final ViewGroup emap = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// The map comes first, then one marker for the channel.
		idleUntil("the marker", 5000, new AppRun.Condition() {
			public boolean holds() {
				// Child 0 is the map and child 1 is the single marker for Channel 04.
				return emap.getChildCount() == 2;
			}
		});
		emap.getChildAt(1).performClick();
		// The channel opens in the chosen window 0.
		waitPlaying(live, 0, "Demo Site-Channel 04", 0xFFFF00);
	}

	@Test
	public void theBarLeadsToEachScreenWithTheOpenWindowsAndBack() throws Exception {
		Intent first = startFromSplash(recorder.getPort());
		allowRecorder();
		int id = channelId("Channel 01");
		int[] preId = first.getIntArrayExtra("preId");
		preId[0] = id;
		// Channel 01 is placed in window 0 of the start intent, so every start in the loop plays
		// it without using the tree.
		first.putExtra("preId", preId);
		int[] buttons = { R.id.menu_height_function_playback, R.id.menu_height_function_eventlist,
				R.id.menu_height_function_emap, R.id.menu_height_function_setting };
		Class<?>[] screenClasses = { PlayBackActivity.class, EventListActivity.class, EMapGridtActivity.class, ConfigActivity.class };
		// The control on each screen that leads back: the bar's live preview button on the first
		// two screens, title_left on EMapGridtActivity and back on ConfigActivity.
		int[] backs = { R.id.menu_height_function_livepreview, R.id.menu_height_function_livepreview, R.id.title_left, R.id.back };
		for (int i = 0; i < buttons.length; i++) {
			LivePreviewActivity live = start(first);
			waitPlaying(live, 0, "Demo Site-Channel 01", 0xFF0000);
			// The function menu must be opened before its buttons are tapped.
			live.findViewById(R.id.menu_height_function).performClick();
			live.findViewById(buttons[i]).performClick();
			assertTrue(live.isFinishing());
			Intent go = shadowOf(live).getNextStartedActivity();
			assertEquals(screenClasses[i].getName(), go.getComponent().getClassName());
			assertEquals(id, go.getIntArrayExtra("preId")[0]);
			assertEquals("Demo Site-Channel 01", go.getStringArrayExtra("preName")[0]);
			// ConfigActivity and EMapGridtActivity come back to the screen "type" names: 0, this one.
			assertEquals(i >= 2 ? 0 : -1, go.getIntExtra("type", -1));

			ActivityController<? extends Activity> screen = Robolectric.buildActivity(
					screenClasses[i].asSubclass(Activity.class), go).setup();
			screens.add(screen);
			screen.get().findViewById(backs[i]).performClick();
			Intent back = shadowOf(screen.get()).getNextStartedActivity();
			assertEquals(LivePreviewActivity.class.getName(), back.getComponent().getClassName());
			assertEquals(id, back.getIntArrayExtra("preId")[0]);
		}
	}

	@Test
	public void backAsksBeforeLeavingTheApp() throws Exception {
		LivePreviewActivity live = startApp();
		// Calls onKeyDown directly with a Back key-down rather than sending a key event through
		// the window.
		live.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = waitDialog(R.string.main_dialog_mess);
		// Cancelling closes the question and leaves the activity running.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ask.isShowing());
		assertFalse(live.isFinishing());
	}
}
