/*
 * Drives ConfigActivity in Robolectric through its device list, device form, channel list,
 * favourites and help page, and checks both the views and the rows left in the database. Each test
 * seeds rows with AppDb, opens the screen with open, then acts through helpers. menu, tapRow, tap
 * and confirm each drain the main looper after acting, so fragment changes and dialogs are in
 * place before the next assertion. Database checks go through AppDb.value, which returns text, so
 * counts are compared as strings.
 */
package com.mm.android.direct.hdxpadLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

/**
 * The settings screen through its menu: devices, channels and favourites.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {

	@After
	public void stopSdk() {
		// Calls AV_Cleanup after each test, so SDK state does not carry from one test into the
		// next.
		AVNetSDK.AV_Cleanup();
	}

	static ConfigActivity open(Intent intent) {
		// Opening and closing the database creates the tables before the activity reads them; no
		// rows are added here.
		AppDb.open().close();
		// setClass keeps the caller's extras, such as type and preId, and only points the intent
		// at ConfigActivity.
		intent.setClass(RuntimeEnvironment.getApplication(), ConfigActivity.class);
		ConfigActivity activity = Robolectric.buildActivity(ConfigActivity.class, intent).setup().get();
		// Drains what setup posted to the main looper before the test looks at the screen.
		idle();
		return activity;
	}

	static void idle() {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks the menu item with this id, as a tap on it would. */
	static Fragment menu(ConfigActivity activity, int itemId) {
		ListView list = (ListView) activity.findViewById(R.id.list);
		for (int i = 0; i < list.getCount(); i++) {
			// Each menu entry is a map whose id key holds the item id. equals with the int boxes
			// it, so 2 matches an entry whose id is 2.
			if (((Map<?, ?>) list.getItemAtPosition(i)).get("id").equals(itemId)) {
				// performItemClick with a null view reaches the list's item click listener with
				// this position, as a tap would.
				list.performItemClick(null, i, i);
				idle();
				return shown(activity);
			}
		}
		// Fails the test when no entry carries this id.
		throw new AssertionError("no menu item " + itemId);
	}

	static Fragment shown(ConfigActivity activity) {
		// The fragment in this container is the page being shown, and the tests read it again
		// after each step.
		return activity.getFragmentManager().findFragmentById(R.id.device_list_frage);
	}

	static ListView list(ConfigActivity activity) {
		return (ListView) shown(activity).getView().findViewById(R.id.item_list);
	}

	static View row(ListView list, int position) {
		// A ListView creates child rows only once it is laid out. It is measured and laid out at
		// 800 by 4000 pixels, tall enough for the rows these tests use.
		list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 800, 4000);
		// Children are indexed from the first visible position, so the adapter position is shifted
		// by it; with nothing scrolled the shift is 0.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static void tapRow(ListView list, int position) {
		// Passes the laid-out row and its adapter id, as a real tap would.
		list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
		idle();
	}

	static String rowText(ListView list, int position, int id) {
		return ((TextView) row(list, position).findViewById(id)).getText().toString();
	}

	static void tap(ConfigActivity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	static void confirm() {
		// Taps the positive button of the most recent AlertDialog, so it must follow the action
		// that opened that dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void fill(ConfigActivity activity, String name, String ip, String port, String channels) {
		// Overwrites all six fields of the form on screen. Username and password are always admin
		// and secret, which lets the test find the saved row by its password.
		View form = shown(activity).getView();
		((EditText) form.findViewById(R.id.device_edit_name)).setText(name);
		((EditText) form.findViewById(R.id.device_edit_address)).setText(ip);
		((EditText) form.findViewById(R.id.device_edit_port)).setText(port);
		((EditText) form.findViewById(R.id.device_edit_user_name)).setText("admin");
		((EditText) form.findViewById(R.id.device_edit_password)).setText("secret");
		((EditText) form.findViewById(R.id.device_edit_channel)).setText(channels);
	}

	private static CharSequence error(ConfigActivity activity, int id) {
		// Reads the error the form set on that field, or null if it set none.
		return ((EditText) shown(activity).getView().findViewById(id)).getError();
	}

	@Test
	public void addDeviceRefusesEmptyNameBadPortAndDuplicates() {
		AppDb.addDevice("Hall", "127.0.0.1", 37777, 2);
		ConfigActivity activity = open(new Intent());
		assertTrue(shown(activity) instanceof DeviceListFragment);
		tap(activity, R.id.right_button);
		assertTrue(shown(activity) instanceof EditDeviceFragment);

		fill(activity, " ", "127.0.0.1", "37778", "4");
		tap(activity, R.id.right_button);
		assertEquals(activity.getString(R.string.device_name_null), error(activity, R.id.device_edit_name));
		fill(activity, "Gate", "127.0.0.1", "65536", "4");
		tap(activity, R.id.right_button);
		assertEquals(activity.getString(R.string.device_port_invalid), error(activity, R.id.device_edit_port));
		fill(activity, "Hall", "127.0.0.1", "37778", "4");
		tap(activity, R.id.right_button);
		assertEquals(activity.getString(R.string.device_exsit), error(activity, R.id.device_edit_name));
		fill(activity, "Gate", "127.0.0.1", "37777", "4");
		tap(activity, R.id.right_button);
		assertEquals(activity.getString(R.string.device_exsit), error(activity, R.id.device_edit_address));
		fill(activity, "Gate", "127.0.0.1", "37778", "129");
		tap(activity, R.id.right_button);
		assertEquals(activity.getString(R.string.device_channelcount_failed), error(activity, R.id.device_edit_channel));
		// One device after all five refusals proves that none of them was saved.
		assertEquals("1", AppDb.value("SELECT count(*) FROM devices"));

		fill(activity, "Gate", "127.0.0.1", "37778", "4");
		tap(activity, R.id.right_button);
		assertTrue(shown(activity) instanceof DeviceListFragment);
		assertEquals(2, list(activity).getCount());
		// The new device is the second row, after Hall.
		assertEquals("Gate", rowText(list(activity), 1, R.id.device_item_desc));
		String id = AppDb.value("SELECT id FROM devices WHERE devicename = 'Gate' AND port = 37778 AND password = 'secret'");
		assertEquals("4", AppDb.value("SELECT count(*) FROM channels WHERE did = ?", id));
		// The four channels are stored with num 0 to 3, and num 3 is named with the channel_id
		// string plus the number 4 padded to two digits.
		assertEquals(activity.getString(R.string.channel_id) + " 04", AppDb.value("SELECT name FROM channels WHERE did = ? AND num = 3", id));
	}

	@Test
	public void editDeviceKeepsItsOwnNameAndAddressAndItsChannels() {
		AppDb.addDevice("Hall", "127.0.0.1", 37777, 2);
		int gate = AppDb.addDevice("Gate", "127.0.0.1", 37778, 3);
		ConfigActivity activity = open(new Intent());
		// Row 1 is Gate, the second device added.
		tapRow(list(activity), 1);
		assertTrue(shown(activity) instanceof EditDeviceFragment);
		assertEquals("Gate", ((TextView) activity.findViewById(R.id.right_title)).getText().toString());
		View form = shown(activity).getView();
		assertEquals("37778", ((EditText) form.findViewById(R.id.device_edit_port)).getText().toString());

		((EditText) form.findViewById(R.id.device_edit_name)).setText("Hall");
		tap(activity, R.id.right_button);
		assertEquals(activity.getString(R.string.device_exsit), error(activity, R.id.device_edit_name));
		((EditText) form.findViewById(R.id.device_edit_name)).setText("Gate");
		((EditText) form.findViewById(R.id.device_edit_user_name)).setText("operator");
		((EditText) form.findViewById(R.id.device_edit_channel)).setText("8");
		tap(activity, R.id.right_button);

		assertTrue(shown(activity) instanceof DeviceListFragment);
		assertEquals("operator", AppDb.value("SELECT username FROM devices WHERE id = ?", gate));
		assertEquals("8", AppDb.value("SELECT channelcount FROM devices WHERE id = ?", gate));
		assertEquals("3", AppDb.value("SELECT count(*) FROM channels WHERE did = ?", gate));
	}

	@Test
	public void deleteDeviceRemovesItAndItsChannels() {
		int hall = AppDb.addDevice("Hall", "127.0.0.1", 37777, 2);
		AppDb.addDevice("Gate", "127.0.0.1", 37778, 3);
		ConfigActivity activity = open(new Intent());
		row(list(activity), 0).findViewById(R.id.device_delete_icon).performClick();
		idle();
		// The negative button must leave both devices; only the later, confirmed delete removes
		// Hall.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(2, list(activity).getCount());
		row(list(activity), 0).findViewById(R.id.device_delete_icon).performClick();
		idle();
		confirm();
		assertEquals(1, list(activity).getCount());
		assertEquals("Gate", rowText(list(activity), 0, R.id.device_item_desc));
		// Hall's channel rows go with it; hall is bound as text by AppDb.value.
		assertEquals("0", AppDb.value("SELECT count(*) FROM channels WHERE did = ?", hall));
	}

	@Test
	public void channelListShowsTheDevices() {
		AppDb.addDevice("Hall", "127.0.0.1", 37777, 2);
		AppDb.addDevice("Gate", "127.0.0.1", 37778, 3);
		ConfigActivity activity = open(new Intent());
		// Menu item 2 opens the channel list, with one row per device and no right button.
		assertTrue(menu(activity, 2) instanceof ChannelManageFragment);
		assertEquals(activity.getString(R.string.channel_manager), ((TextView) activity.findViewById(R.id.right_title)).getText());
		assertEquals(View.GONE, activity.findViewById(R.id.right_button).getVisibility());
		assertEquals(2, list(activity).getCount());
		assertEquals("Gate", rowText(list(activity), 1, R.id.device_item_desc));
	}

	@Test
	public void starChannelsThenRemoveOneAndAll() {
		int hall = AppDb.addDevice("Hall", "127.0.0.1", 37777, 4);
		ConfigActivity activity = open(new Intent());
		menu(activity, 4);
		assertEquals(0, list(activity).getCount());
		tap(activity, R.id.right_button);
		assertTrue(shown(activity) instanceof EditFavoriteFragment);
		tapRow(list(activity), 0);
		assertEquals(5, list(activity).getCount());
		tapRow(list(activity), 2);
		tapRow(list(activity), 4);
		tapRow(list(activity), 3);
		tapRow(list(activity), 3);
		tap(activity, R.id.right_button);

		assertTrue(shown(activity) instanceof FavoriteManageFragment);
		assertEquals("2", AppDb.value("SELECT count(*) FROM channels WHERE isfavorite = 1"));
		assertEquals("1", AppDb.value("SELECT num FROM channels WHERE did = ? AND isfavorite = 1 ORDER BY num", hall));
		ListView favourites = list(activity);
		// The favourites page starts with one collapsed row; tapping it adds the two favourite
		// channels, giving 3.
		assertEquals(1, favourites.getCount());
		tapRow(favourites, 0);
		assertEquals(3, favourites.getCount());
		tapRow(favourites, 1);
		row(favourites, 1).findViewById(R.id.change_item_icon).performClick();
		idle();
		confirm();
		assertEquals("1", AppDb.value("SELECT count(*) FROM channels WHERE isfavorite = 1"));
		// After the confirm only one favourite is left, and the list drops to 2 rows.
		assertEquals(2, favourites.getCount());

		tapRow(favourites, 0);
		// The icon on the head row removes every favourite under it once confirmed.
		View removeAll = row(favourites, 0).findViewById(R.id.change_item_icon);
		assertEquals(View.VISIBLE, removeAll.getVisibility());
		removeAll.performClick();
		idle();
		confirm();
		assertEquals("0", AppDb.value("SELECT count(*) FROM channels WHERE isfavorite = 1"));
		assertEquals(0, favourites.getCount());
	}

	@Test
	public void deleteAGroupKeepsItsChannels() {
		int hall = AppDb.addDevice("Hall", "127.0.0.1", 37777, 2);
		// channelMap joins Hall's id and channel 0 with &, giving "1&0" when Hall is the first
		// device.
		AppDb.open().execSQL("INSERT INTO groups(name,channelMap) VALUES(?,?)", new Object[] { "Night", hall + "&0" });
		ConfigActivity activity = open(new Intent());
		menu(activity, 4);
		ListView favourites = list(activity);
		assertEquals(1, favourites.getCount());
		tapRow(favourites, 0);
		assertEquals(2, favourites.getCount());
		assertEquals("Hall", rowText(favourites, 1, R.id.changel_item_cname));
		row(favourites, 0).findViewById(R.id.change_item_icon).performClick();
		idle();
		confirm();
		assertEquals(0, favourites.getCount());
		assertEquals("0", AppDb.value("SELECT count(*) FROM groups"));
		// Deleting the group removes only its groups row; both of Hall's channel rows stay.
		assertEquals("2", AppDb.value("SELECT count(*) FROM channels"));
	}

	@Test
	public void backReturnsToTheCallerWithTheWindowLayout() {
		// preId and preName are 16-slot arrays with only slot 0 filled. With type 1, back starts
		// PlayBackActivity and passes both arrays on.
		int[] ids = new int[16];
		ids[0] = 7;
		String[] names = new String[16];
		names[0] = "Hall-Cam 1";
		ConfigActivity activity = open(new Intent().putExtra("type", 1).putExtra("preId", ids).putExtra("preName", names));
		tap(activity, R.id.back);
		Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(PlayBackActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(7, next.getIntArrayExtra("preId")[0]);
		assertEquals("Hall-Cam 1", next.getStringArrayExtra("preName")[0]);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void helpOpensTheHelpPage() throws Exception {
		ConfigActivity activity = open(new Intent());
		// Menu item 7 shows a WebView fragment loading the bundled English help page. Reading one
		// byte checks that the asset exists and is not empty.
		Fragment help = menu(activity, 7);
		assertTrue(help instanceof WebViewFragment);
		assertEquals(activity.getString(R.string.help), ((TextView) activity.findViewById(R.id.right_title)).getText());
		assertEquals(View.GONE, activity.findViewById(R.id.right_button).getVisibility());
		android.webkit.WebView web = (android.webkit.WebView) help.getView().findViewById(R.id.myWebView);
		assertEquals("file:///android_asset/htmls/help_en.html", Shadows.shadowOf(web).getLastLoadedUrl());
		assertTrue(activity.getAssets().open("htmls/help_en.html").read() > 0);
	}
}
