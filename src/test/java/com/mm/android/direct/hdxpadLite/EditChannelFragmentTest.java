/*
 * Edits a channel's name and extra stream in the settings' channel page (menu 2) against a
 * StandInRecorder started with the given arguments, then checks the result through a second SDK
 * login (reader) that reads the recorder directly. The page has loaded when the name field shows
 * the recorder's name for the channel. Spinner entries are picked by their values, and saving is
 * confirmed by the next non-progress alert. Binary encode options come from config 127, and the
 * JSON "Encode" document is read for protocol 6 recorders. Recorder answers are shaped with
 * setHandler and PlaybackHandlers' system information answers before the page loads. tearDown logs
 * the reader out before stopping the recorder and cleaning up the SDK.
 */
package com.mm.android.direct.hdxpadLite;

import static com.mm.android.direct.hdxpadLite.AppRun.allowRecorder;
import static com.mm.android.direct.hdxpadLite.AppRun.idleUntil;
import static com.mm.android.direct.hdxpadLite.ConfigActivityTest.list;
import static com.mm.android.direct.hdxpadLite.ConfigActivityTest.menu;
import static com.mm.android.direct.hdxpadLite.ConfigActivityTest.open;
import static com.mm.android.direct.hdxpadLite.ConfigActivityTest.shown;
import static com.mm.android.direct.hdxpadLite.ConfigActivityTest.tap;
import static com.mm.android.direct.hdxpadLite.ConfigActivityTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Config;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_IN_NewConfig;
import com.mm.android.avnetsdk.param.AV_OUT_Config;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.AV_OUT_NewConfig;
import com.mm.android.avnetsdk.param.E_ConfigType;
import com.mm.android.avnetsdk.protocolstack.NativeProtocolHelper;
import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;
import com.mm.android.avnetsdk.protocolstack.classstruct.ClassEncodeOption;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import recorder.PlaybackHandlers;
import recorder.StandInRecorder;

/**
 * A channel's name and extra stream, edited in the settings' channel list (EditChannelFragment)
 * against the stand-in recorder, and read back from the recorder.
 */
@RunWith(RobolectricTestRunner.class)
public class EditChannelFragmentTest {

	private StandInRecorder recorder;
	/**
	 * The test's own login, separate from the app's, used only to read the recorder's settings.
	 */
	private AV_HANDLE reader;
	private int gate;

	@After
	public void tearDown() {
		// Only tests that called logIn have a session to close.
		if (reader != null) {
			AVNetSDK.AV_Logout(reader);
		}
		recorder.stop();
		AVNetSDK.AV_Cleanup();
	}

	/** The channel list's first device, opened for editing once its settings have loaded. */
	private ConfigActivity openChannels(String... args) throws Exception {
		// openDevice leaves the device list showing, so custom recorder answers can be set before
		// loadChannels taps the device.
		return loadChannels(openDevice(args));
	}

	private ConfigActivity loadChannels(ConfigActivity activity) throws Exception {
		// Without this, the device is refused, as the refused test shows with shippedMacList.
		allowRecorder();
		tapRow(list(activity), 0);
		assertTrue(shown(activity) instanceof EditChannelFragment);
		waitLoaded(activity, "Channel 1");
		return activity;
	}

	/** The channel list, with the device on a new recorder. */
	private ConfigActivity openDevice(String... args) throws Exception {
		recorder = new StandInRecorder(args);
		recorder.start();
		gate = AppDb.addDevice("Gate", "127.0.0.1", recorder.getPort(), 4);
		UIUtility.checkInit(RuntimeEnvironment.getApplication());
		ConfigActivity activity = open(new Intent());
		menu(activity, 2);
		return activity;
	}

	private static void waitLoaded(final ConfigActivity activity, final String name) throws Exception {
		idleUntil("the channel's settings", 10000, new AppRun.Condition() {
			public boolean holds() {
				// Waits up to 10 s, since the form is filled only after the recorder answers.
				return name.equals(text(activity, R.id.channel_config_name));
			}
		});
	}

	private static String text(ConfigActivity activity, int id) {
		return ((EditText) shown(activity).getView().findViewById(id)).getText().toString();
	}

	private static Spinner spinner(ConfigActivity activity, int id) {
		return (Spinner) shown(activity).getView().findViewById(id);
	}

	/** Selects the spinner entry showing this text. */
	private static void choose(ConfigActivity activity, int id, Object entry) {
		Spinner spinner = spinner(activity, id);
		for (int i = 0; i < spinner.getCount(); i++) {
			// equals is used, so a frame rate must be passed as an Integer (12) and a resolution
			// as a String ("QCIF").
			if (entry.equals(spinner.getItemAtPosition(i))) {
				spinner.setSelection(i);
				ConfigActivityTest.idle();
				return;
			}
		}
		// Fails with the entry count when the value is not offered.
		throw new AssertionError("no " + entry + " in " + spinner.getCount() + " entries");
	}

	/** Renames channel 1, gives its extra stream QCIF, 12 fps, VBR quality 5 and 96 kbit/s, and saves. */
	private void editAndSave(final ConfigActivity activity) throws Exception {
		((EditText) shown(activity).getView().findViewById(R.id.channel_config_name)).setText("Front door");
		choose(activity, R.id.spinner_resolution, "QCIF");
		choose(activity, R.id.spinner_frame_rate, 12);
		// Position 1 is read back as BitRateControl 1 and "VBR", and position 4 of the quality
		// spinner is read back as quality 5.
		spinner(activity, R.id.spinner_bit_rate_type).setSelection(1);
		spinner(activity, R.id.spinner_ime_quality).setSelection(4);
		((EditText) shown(activity).getView().findViewById(R.id.channel_bit_rate)).setText("96");
		tap(activity, R.id.right_button);
		assertEquals(activity.getString(R.string.channel_config_success), answer());
	}

	/** The message of the next dialog that is no progress dialog. */
	static String answer() throws Exception {
		idleUntil("an answer", 10000, new AppRun.Condition() {
			public boolean holds() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				// ProgressDialog is an AlertDialog, so it is skipped so that a wait dialog is not
				// taken as the answer.
				return dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing();
			}
		});
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private void logIn() {
		AV_IN_Login in = new AV_IN_Login();
		in.strDevIP = "127.0.0.1";
		in.nDevPort = recorder.getPort();
		in.strUsername = "admin";
		in.strPassword = "admin";
		// Logs in as admin/admin on the recorder's port. A null handle fails the test.
		reader = AVNetSDK.AV_Login(in, new AV_OUT_Login());
		assertNotNull(reader);
	}

	private String[] recorderNames() {
		AV_IN_Config in = new AV_IN_Config();
		AV_OUT_Config out = new AV_OUT_Config();
		in.type = E_ConfigType.CHANNEL_NAME;
		assertTrue(AVNetSDK.AV_GetDeviceConfig(reader, in, out));
		return (String[]) out.value;
	}

	/** The recorder's encode options of its four channels (config 127). */
	private ClassEncodeOption[] recorderEncodeOptions() {
		AV_IN_Config in = new AV_IN_Config();
		AV_OUT_Config out = new AV_OUT_Config();
		in.type = E_ConfigType.NORMAL_CFG;
		in.nNormalCfgType = 127;
		in.nNormalCfgSubType = 0;
		assertTrue(AVNetSDK.AV_GetDeviceConfig(reader, in, out));
		// Decodes four channels' options starting at offset 0 of the config body.
		return NativeProtocolHelper.getAssiOption((byte[]) out.value, 0, 4);
	}

	@Test
	public void renameAndExtraStreamAreSavedToTheRecorder() throws Exception {
		ConfigActivity activity = openChannels("--port", "0");
		// Opening the device put the recorder's names in place of the table's "Cam n".
		assertEquals("Channel 2", AppDb.value("SELECT name FROM channels WHERE did = ? AND num = 1", gate));
		assertEquals(4, spinner(activity, R.id.spinner_channel).getCount());
		// The form's starting values: CIF, 25 fps and 512 kbit/s.
		assertEquals("CIF", spinner(activity, R.id.spinner_resolution).getSelectedItem());
		assertEquals(25, spinner(activity, R.id.spinner_frame_rate).getSelectedItem());
		assertEquals("512", text(activity, R.id.channel_bit_rate));

		editAndSave(activity);

		logIn();
		String[] names = recorderNames();
		assertEquals("Front door", names[0]);
		assertEquals("Channel 2", names[1]);
		ClassEncodeOption[] options = recorderEncodeOptions();
		// QCIF is stored as ImageSize 4, while the untouched channel 2 keeps 3 (CIF) at 25 fps.
		assertEquals(4, options[0].ImageSize);
		assertEquals(12, options[0].Frames);
		assertEquals(1, options[0].BitRateControl);
		assertEquals(5, options[0].ImgQlty);
		// The interval of 24 is not entered in the form. The JSON test also reads GOP 24.
		assertEquals(24, options[0].IFrameInterval);
		assertEquals(96, options[0].usBitRate);
		assertEquals(3, options[1].ImageSize);
		assertEquals(25, options[1].Frames);

		// Cancel, then the same device again: the channels table and the form have what was saved.
		tap(activity, R.id.left_button);
		assertTrue(shown(activity) instanceof ChannelManageFragment);
		tapRow(list(activity), 0);
		waitLoaded(activity, "Front door");
		assertEquals("Front door", AppDb.value("SELECT name FROM channels WHERE did = ? AND num = 0", gate));
		assertEquals("QCIF", spinner(activity, R.id.spinner_resolution).getSelectedItem());
		assertEquals(12, spinner(activity, R.id.spinner_frame_rate).getSelectedItem());
		assertEquals("96", text(activity, R.id.channel_bit_rate));
	}

	@Test
	public void aBitRateOutOfRangeIsRefusedAndNothingIsSent() throws Exception {
		ConfigActivity activity = openChannels("--port", "0");
		choose(activity, R.id.spinner_resolution, "QCIF");
		choose(activity, R.id.spinner_frame_rate, 12);
		((EditText) shown(activity).getView().findViewById(R.id.channel_bit_rate)).setText("4000");
		tap(activity, R.id.right_button);
		// At QCIF and 12 fps, 4000 kbit/s falls outside 24 to 128, and the alert gives that range.
		assertEquals(activity.getString(R.string.channel_bit_rate_area) + " 24~128",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		logIn();
		// ImageSize 3 (CIF) remains, so not even the resolution reached the recorder.
		assertEquals(3, recorderEncodeOptions()[0].ImageSize);
	}

	@Test
	public void aProtocol6RecorderTakesTheEncodeDocument() throws Exception {
		ConfigActivity activity = openChannels("--port", "0", "--protocol", "6");
		// This recorder takes no binary encode options, so only the JSON write can succeed.
		recorder.setHandler(ProtocolDefine.CMD_CONFIG_SET, new StandInRecorder.CommandHandler() {
			public void handle(StandInRecorder.Connection conn, byte[] packet) throws IOException {
				// The reply's status is 1 where the other handlers send 0, which makes every
				// binary encode write fail.
				conn.send(StandInRecorder.packet(ProtocolDefine.CMD_CONFIG_SET_ACK, packet[8], 1, new byte[0]));
			}
		});
		editAndSave(activity);

		logIn();
		assertEquals("Front door", recorderNames()[0]);
		AV_IN_NewConfig in = new AV_IN_NewConfig();
		AV_OUT_NewConfig out = new AV_OUT_NewConfig();
		in.strCfgName = "Encode";
		in.nChannelID = 0;
		assertTrue(AVNetSDK.AV_GetNewDeviceConfig(reader, in, out));
		JSONObject encode = new JSONObject(new String(out.retBuffer, "utf-8")).getJSONObject("Encode");
		assertEquals("Front door", encode.getString("Name"));
		JSONObject video = encode.getJSONArray("ExtraFormat").getJSONObject(0).getJSONObject("Video");
		// 176x144 is QCIF.
		assertEquals(176, video.getInt("Width"));
		assertEquals(144, video.getInt("Height"));
		assertEquals(12, video.getInt("FPS"));
		assertEquals("VBR", video.getString("BitRateControl"));
		assertEquals(5, video.getInt("Quality"));
		assertEquals(96, video.getInt("BitRate"));
		assertEquals(24, video.getInt("GOP"));
	}

	@Test
	public void aDeviceTheDeviceListLacksIsRefused() throws Exception {
		ConfigActivity activity = openDevice("--port", "0");
		AppRun.shippedMacList();
		tapRow(list(activity), 0);
		assertEquals(activity.getString(R.string.not_support_device), answer());
		ConfigActivityTest.confirm();
		assertTrue(shown(activity) instanceof ChannelManageFragment);
		// The refused device's names were never read, so the table still has "Cam 1".
		assertEquals("Cam 1", AppDb.value("SELECT name FROM channels WHERE did = ? AND num = 0", gate));
	}

	/** A system information answer of these ints. */
	private static PlaybackHandlers.SysInfoAnswer ints(final int... values) {
		return new PlaybackHandlers.SysInfoAnswer() {
			public byte[] answer(StandInRecorder r, StandInRecorder.Connection conn, int nSubType) {
				// Each value becomes four bytes through putInt. For example, ints(4) gives a
				// 4-byte body and ints(power, 2, 2) a 12-byte body. The subtype is ignored.
				byte[] body = new byte[values.length * 4];
				for (int i = 0; i < values.length; i++) {
					ProtocolDefine.putInt(body, i * 4, values[i]);
				}
				return body;
			}
		};
	}

	/** The recorder's capture takes 25 frames at D1, CIF and QVGA, and 12 at QCIF. */
	private static void qcifCapturesTwelve() {
		// Read as pairs of size code and frames: 0→25, 3→25, 4→12 and 6→25, where code 4 is QCIF
		// as in the ImageSize checks.
		PlaybackHandlers.setSysInfoAnswer(ProtocolDefine.SYSINFO_FRONT_CAPTURE, ints(0, 25, 3, 25, 4, 12, 6, 25));
	}

	/** Picks the channel as the spinner's list does, and waits until it is shown. */
	private static void pickChannel(ConfigActivity activity, int position) throws Exception {
		// Selects without animation, and waits for the name of the next channel, e.g. position 1
		// shows "Channel 2".
		spinner(activity, R.id.spinner_channel).setSelection(position, false);
		waitLoaded(activity, "Channel " + (position + 1));
	}

	@Test
	public void anotherChannelIsAskedForWhileTheScreenGoesOnAndAnUnreadableOneIsReported() throws Exception {
		ConfigActivity activity = openChannels("--port", "0", "--protocol", "6");
		final CountDownLatch release = new CountDownLatch(1);
		final AtomicBoolean answered = new AtomicBoolean();
		recorder.setHandler(ProtocolDefine.CMD_NEW_CONFIG_GET, new StandInRecorder.CommandHandler() {
			public void handle(StandInRecorder.Connection conn, byte[] packet) throws IOException {
				try {
					// Holds the answer for up to 20 s, so the test can check the screen while the
					// request is still open.
					release.await(20, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				// The body stops after {"Encode": and cannot be parsed, so the page reports
				// channel_config_getfailed.
				byte[] reply = StandInRecorder.packet(ProtocolDefine.CMD_NEW_CONFIG_GET_ACK, packet[8], 0, "{\"Encode\":".getBytes("utf-8"));
				System.arraycopy(packet, 12, reply, 12, 4);
				conn.send(reply);
				answered.set(true);
			}
		});
		spinner(activity, R.id.spinner_channel).setSelection(1, false);
		// The UI thread keeps running while the handler waits, so a progress dialog is showing and
		// no answer has been sent.
		ConfigActivityTest.idle();
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shown instanceof ProgressDialog && shown.isShowing());
		assertFalse(answered.get());
		release.countDown();
		assertEquals(activity.getString(R.string.channel_config_getfailed), answer());
	}

	private void secondChannelTakesQcif(int frames, String... args) throws Exception {
		ConfigActivity activity = openDevice(args);
		// The capture table is set before the channel is loaded, so the page reads it with the
		// settings.
		qcifCapturesTwelve();
		loadChannels(activity);
		pickChannel(activity, 1);
		choose(activity, R.id.spinner_resolution, "QCIF");
		// The number of frame-rate entries equals the frames limit: 12 for the DHIPC camera and 25
		// for the eight-channel DH_DVR_N51.
		assertEquals(frames, spinner(activity, R.id.spinner_frame_rate).getCount());
	}

	@Test
	public void aNewerCameraOffersTheFramesOfTheResolutionChosenOnItsSecondChannel() throws Exception {
		secondChannelTakesQcif(12, "--port", "0", "--protocol", "6", "--device-type", "DHIPC");
	}

	@Test
	public void aNewerEightChannelN51TakesAResolutionOnItsSecondChannel() throws Exception {
		secondChannelTakesQcif(25, "--port", "0", "--protocol", "6", "--device-type", "DH_DVR_N51", "--channels", "8");
	}

	@Test
	public void inCaptureModeTheFramesFollowTheResolution() throws Exception {
		ConfigActivity activity = openDevice("--port", "0");
		qcifCapturesTwelve();
		// Without the QCIF limit applied here, the frame spinner would not be cut to 12 entries.
		PlaybackHandlers.setSysInfoAnswer(ProtocolDefine.SYSINFO_VIDEO_PROPERTY, ints(4));
		loadChannels(activity);
		choose(activity, R.id.spinner_resolution, "QCIF");
		assertEquals(12, spinner(activity, R.id.spinner_frame_rate).getCount());
	}

	@Test
	public void aChannelOfTheSecondGroupIsCheckedAgainstItsOwnGroup() throws Exception {
		ConfigActivity activity = openDevice("--port", "0");
		// Groups of two channels, with power for two D1 main streams at 25 fps, one CIF extra
		// stream at 25 and one QCIF at 12: the first group's stored extra streams exceed it.
		final int power = 2 * 25 * 704 * 576 + 25 * 352 * 288 + 12 * 176 * 144;
		@SuppressWarnings("unchecked")
		final StandInRecorder.CommandHandler get = ((Map<Integer, StandInRecorder.CommandHandler>) ReflectionHelpers
				.getField(recorder, "m_handlers")).get(ProtocolDefine.CMD_CONFIG_GET);
		recorder.setHandler(ProtocolDefine.CMD_CONFIG_GET, new StandInRecorder.CommandHandler() {
			public void handle(StandInRecorder.Connection conn, byte[] packet) throws IOException {
				// The request's config type sits at the first int after the header.
				if (ProtocolDefine.getInt(packet, ProtocolDefine.HEADER_SIZE) == ProtocolDefine.CONFIG_DSP_CAP) {
					conn.send(StandInRecorder.packet(ProtocolDefine.CMD_CONFIG_GET_ACK, packet[8], 0,
							ints(power, 2, 2).answer(recorder, conn, 0)));
				} else {
					get.handle(conn, packet);
				}
			}
		});
		loadChannels(activity);
		// Position 2 is the third channel, the first of the second group of two. Its QCIF at 12
		// fps fits that group's power, so saving succeeds.
		pickChannel(activity, 2);
		choose(activity, R.id.spinner_resolution, "QCIF");
		choose(activity, R.id.spinner_frame_rate, 12);
		((EditText) shown(activity).getView().findViewById(R.id.channel_bit_rate)).setText("96");
		tap(activity, R.id.right_button);
		assertEquals(activity.getString(R.string.channel_config_success), answer());
	}
}
