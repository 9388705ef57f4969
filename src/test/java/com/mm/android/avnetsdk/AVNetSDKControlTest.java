/*
 * Drives AVNetSDK's control calls against a local StandInRecorder and reads each effect back from
 * the recorder through ControlHandlers, because PTZ and alarm switches return nothing to check.
 * Each test gets a fresh recorder on a free port and a fresh login in setUp, and tearDown logs
 * that login out. The SDK is started once, when AV_SDKInit reports it is not running, and is
 * cleaned up only after the whole class. Small helpers fill the SDK's input structs. waitFor polls
 * a Condition because the recorder applies each command on its own thread after the call has
 * returned.
 */
package com.mm.android.avnetsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mm.android.avnetsdk.param.AV_GPSInfo;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Capture;
import com.mm.android.avnetsdk.param.AV_IN_GPS;
import com.mm.android.avnetsdk.param.AV_IN_IOControl;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_IN_PTZ;
import com.mm.android.avnetsdk.param.AV_IN_PushAlarm;
import com.mm.android.avnetsdk.param.AV_IN_PushAlarmStop;
import com.mm.android.avnetsdk.param.AV_IN_QueryIOControlState;
import com.mm.android.avnetsdk.param.AV_OUT_Capture;
import com.mm.android.avnetsdk.param.AV_OUT_GPS;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.AV_OUT_PTZ;
import com.mm.android.avnetsdk.param.AV_OUT_PushAlarm;
import com.mm.android.avnetsdk.param.AV_OUT_QueryIOControlState;
import com.mm.android.avnetsdk.param.IAV_CaptureDataListener;
import com.mm.android.avnetsdk.param.IAV_GPSListener;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import recorder.ControlHandlers;
import recorder.StandInRecorder;

/**
 * PTZ, alarm inputs and outputs, device snapshots, GPS reports and alarm-push subscriptions
 * through AVNetSDK against the stand-in recorder (4 channels, 4 alarm inputs, 2 outputs). PTZ
 * and alarm switches get no reply, so their effect is read from the recorder.
 */
public class AVNetSDKControlTest {

	/**
	 * Polled by waitFor; anonymous classes implement it in place of lambdas.
	 */
	private interface Condition {
		boolean holds();
	}

	private StandInRecorder recorder;
	private ControlHandlers device;
	/**
	 * The handle every helper uses. A test that logs out by itself sets it to null so that
	 * tearDown skips a second logout.
	 */
	private AV_HANDLE login;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the recorder take a free port, which login reads back through getPort.
		recorder = new StandInRecorder("--port", "0", "--channels", "4", "--alarm-in", "4", "--alarm-out", "2");
		recorder.start();
		device = ControlHandlers.of(recorder);
		// AV_SDKInit tells whether the SDK is already started, so Startup runs only for the first
		// test or after a cleanup.
		if (!AVNetSDK.AV_SDKInit()) {
			assertTrue(AVNetSDK.AV_Startup(null));
		}
		login = login(recorder);
	}

	@After
	public void tearDown() {
		if (login != null) {
			AVNetSDK.AV_Logout(login);
		}
		recorder.stop();
	}

	@AfterClass
	public static void cleanUp() {
		AVNetSDK.AV_Cleanup();
	}

	private static AV_HANDLE login(StandInRecorder recorder) {
		AV_IN_Login in = new AV_IN_Login();
		in.strDevIP = "127.0.0.1";
		in.nDevPort = recorder.getPort();
		in.strUsername = "admin";
		in.strPassword = "admin";
		AV_HANDLE handle = AVNetSDK.AV_Login(in, new AV_OUT_Login());
		assertNotNull(handle);
		return handle;
	}

	/**
	 * Rechecks the condition every 10 ms and fails the test with the given description once 5 s
	 * pass without it holding.
	 */
	private static void waitFor(String what, Condition condition) throws InterruptedException {
		long nEnd = System.currentTimeMillis() + 5000;
		while (!condition.holds()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < nEnd);
			Thread.sleep(10);
		}
	}

	/**
	 * Fills one AV_IN_PTZ and sends it on the shared login. The result only tells whether the SDK
	 * sent the command, so callers read the camera state from the recorder.
	 */
	private boolean ptz(int nChannel, int nType, int nParam1, int nParam2, boolean bStop) {
		AV_IN_PTZ in = new AV_IN_PTZ();
		in.nChannelID = nChannel;
		in.nType = nType;
		in.nParam1 = nParam1;
		in.nParam2 = nParam2;
		in.bStop = bStop;
		return AVNetSDK.AV_ControlPTZ(login, in, new AV_OUT_PTZ());
	}

	@Test
	public void ptzMovesTheCameraAndGoesBackToAPreset() throws Exception {
		// Held "up" and "right" buttons, a zoom click, then the stop the app sends on release.
		assertTrue(ptz(1, 0x00, 0, 5, false));
		// Two 0x00 steps of 5 add up to the tilt of 10 checked below.
		assertTrue(ptz(1, 0x00, 0, 5, false));
		assertTrue(ptz(1, 0x03, 0, 20, false));
		assertTrue(ptz(1, 0x04, 0, 3, false));
		// The zoom is set by the last of the four commands, so once it reads 4 the three earlier
		// commands have been applied as well.
		waitFor("the camera to move", new Condition() {
			public boolean holds() {
				return device.getCamera(1).zoom == 4;
			}
		});
		assertEquals(10, device.getCamera(1).tilt);
		assertEquals(20, device.getCamera(1).pan);
		assertEquals(0x04, device.getCamera(1).moving);
		// The stop repeats the type of the move it ends. Afterwards moving reads -1 and the zoom
		// stays at 4.
		assertTrue(ptz(1, 0x04, 0, 3, true));
		waitFor("the move to stop", new Condition() {
			public boolean holds() {
				return device.getCamera(1).moving == -1;
			}
		});
		assertEquals(4, device.getCamera(1).zoom);
		// Other channels stay where they are.
		assertEquals(0, device.getCamera(0).pan);

		// The camera stands at pan 20, tilt 10 and zoom 4 here, the same position the later 0x10
		// call for preset 3 brings back.
		assertTrue(ptz(1, 0x11, 0, 3, false));
		// A fling to the lower left (0x22) moves both axes.
		assertTrue(ptz(1, 0x22, 8, 30, false));
		// Worked numbers: pan 20 minus 30 gives -10, which is expected as 350, and tilt 10 minus 8
		// gives 2.
		waitFor("the diagonal move", new Condition() {
			public boolean holds() {
				return device.getCamera(1).pan == 350;
			}
		});
		assertEquals(2, device.getCamera(1).tilt);

		// The preset dialog's "go to preset 3".
		assertTrue(ptz(1, 0x10, 0, 3, false));
		waitFor("the preset", new Condition() {
			public boolean holds() {
				return device.getCamera(1).pan == 20;
			}
		});
		assertEquals(10, device.getCamera(1).tilt);
		assertEquals(4, device.getCamera(1).zoom);
	}

	@Test
	public void ptzOnALoggedOutDeviceFails() {
		// The handle is now stale. login is cleared so that tearDown does not log it out again.
		AVNetSDK.AV_Logout(login);
		AV_HANDLE gone = login;
		login = null;
		AV_IN_PTZ in = new AV_IN_PTZ();
		in.nType = 0x00;
		in.nParam2 = 5;
		assertFalse(AVNetSDK.AV_ControlPTZ(gone, in, new AV_OUT_PTZ()));
		assertEquals(AVNetSDK.AV_DEV_DISCONNECT, AVNetSDK.AV_GetLastError());
	}

	/**
	 * Asserts that the query succeeds and returns the filled struct, whose modes map is keyed by
	 * channel number.
	 */
	private AV_OUT_QueryIOControlState query(int nType) {
		AV_IN_QueryIOControlState in = new AV_IN_QueryIOControlState();
		in.emType = nType;
		AV_OUT_QueryIOControlState out = new AV_OUT_QueryIOControlState();
		assertTrue(AVNetSDK.AV_QueryIOControlState(login, in, out));
		return out;
	}

	/**
	 * Sends a whole channel-to-state map. The result only tells whether the request was sent.
	 */
	private boolean control(int nType, Map<Integer, Integer> states) {
		AV_IN_IOControl in = new AV_IN_IOControl();
		in.emType = nType;
		in.states = states;
		return AVNetSDK.AV_IOControl(login, in);
	}

	@Test
	public void alarmOutputSwitchedOnReadsBackOn() throws Exception {
		// Type 2 reads the alarm outputs: both configured outputs, each starting off.
		AV_OUT_QueryIOControlState out = query(2);
		assertEquals(2, out.maxAlarmChannelCout);
		assertEquals(Integer.valueOf(0), out.modes.get(1));

		// The pop-up sends its whole map with the tapped entry changed.
		HashMap<Integer, Integer> states = out.modes;
		// The map from the query is changed in place, so every other output is sent with its
		// current state.
		states.put(1, 1);
		assertTrue(control(2, states));
		waitFor("output 1 on", new Condition() {
			public boolean holds() {
				return device.isAlarmOutOn(1);
			}
		});
		// Only the named output changes; output 0 stays off.
		assertFalse(device.isAlarmOutOn(0));

		out = query(2);
		assertEquals(Integer.valueOf(1), out.modes.get(1));
		assertEquals(Integer.valueOf(0), out.modes.get(0));

		// The push screen reads the number of alarm inputs; all are armed.
		out = query(1);
		// Type 1 reads the alarm inputs: all four configured inputs, with input 3 reporting 1.
		assertEquals(4, out.maxAlarmChannelCout);
		assertEquals(Integer.valueOf(1), out.modes.get(3));
	}

	/** As EditAlarmOutFragment and AlarmPopWindow do: type 7, and type 2 when it is not supported. */
	private int queryLikeTheUi(AV_OUT_QueryIOControlState[] result) {
		// Tries type 7 first. Only AV_ALARM_NOT_SUPPORT leads to the type 2 retry; any other
		// failure returns its error code at once.
		AV_IN_QueryIOControlState in = new AV_IN_QueryIOControlState();
		in.emType = 7;
		AV_OUT_QueryIOControlState out = new AV_OUT_QueryIOControlState();
		if (!AVNetSDK.AV_QueryIOControlState(login, in, out)) {
			int nError = AVNetSDK.AV_GetLastError();
			if (nError != AVNetSDK.AV_ALARM_NOT_SUPPORT) {
				return nError;
			}
			in.emType = 2;
			// A fresh struct, so nothing from the failed query carries over.
			out = new AV_OUT_QueryIOControlState();
			if (!AVNetSDK.AV_QueryIOControlState(login, in, out)) {
				return AVNetSDK.AV_GetLastError();
			}
		}
		// On success the filled struct goes back through result[0], and the return value is the
		// type that answered.
		result[0] = out;
		return in.emType;
	}

	@Test
	public void triggerModesAreQueriedAndSetOrFallBackToOutputs() throws Exception {
		AV_OUT_QueryIOControlState[] out = new AV_OUT_QueryIOControlState[1];
		// A return of 7 means the trigger-mode query was answered: two outputs, with output 0 in
		// mode 0.
		assertEquals(7, queryLikeTheUi(out));
		assertEquals(2, out[0].maxAlarmChannelCout);
		assertEquals(Integer.valueOf(0), out[0].modes.get(0));

		// Output 0 forced on, output 1 forced off.
		HashMap<Integer, Integer> modes = out[0].modes;
		modes.put(0, 1);
		modes.put(1, 2);
		assertTrue(control(7, modes));
		// Waits on output 1. The mode and on state of output 0 are then checked directly.
		waitFor("the trigger modes", new Condition() {
			public boolean holds() {
				return device.getTriggerMode(1) == 2;
			}
		});
		assertEquals(1, device.getTriggerMode(0));
		assertTrue(device.isAlarmOutOn(0));

		assertEquals(7, queryLikeTheUi(out));
		assertEquals(Integer.valueOf(1), out[0].modes.get(0));
		assertEquals(Integer.valueOf(2), out[0].modes.get(1));

		// A map naming output 1 alone: output 0 goes back to auto and stays on.
		assertTrue(control(7, Collections.singletonMap(1, 2)));
		// An output left out of the map returns to mode 0, while output 1 keeps mode 2.
		waitFor("output 0 on auto", new Condition() {
			public boolean holds() {
				return device.getTriggerMode(0) == 0;
			}
		});
		assertEquals(2, device.getTriggerMode(1));

		// A recorder without trigger modes: the UI falls back to the outputs' on/off states.
		device.setTriggerModeSupported(false);
		// With trigger modes off the query falls back to type 2, whose values are on/off states:
		// output 0 is still on (1) and output 1 is off (0).
		assertEquals(2, queryLikeTheUi(out));
		assertEquals(2, out[0].maxAlarmChannelCout);
		assertEquals(Integer.valueOf(1), out[0].modes.get(0));
		assertEquals(Integer.valueOf(0), out[0].modes.get(1));
	}

	@Test
	public void withoutAlarmOutputsTriggerModesReportNoOutputs() throws Exception {
		// A separate recorder with no alarm outputs and its own login. The finally block logs out
		// and stops it even when an assertion fails.
		StandInRecorder bare = new StandInRecorder("--port", "0", "--alarm-out", "0");
		bare.start();
		AV_HANDLE handle = login(bare);
		try {
			AV_IN_QueryIOControlState in = new AV_IN_QueryIOControlState();
			in.emType = 7;
			assertFalse(AVNetSDK.AV_QueryIOControlState(handle, in, new AV_OUT_QueryIOControlState()));
			// The failure is AV_ALARM_OUT_NULL, not AV_ALARM_NOT_SUPPORT, so queryLikeTheUi would
			// return this code without trying type 2.
			assertEquals(AVNetSDK.AV_ALARM_OUT_NULL, AVNetSDK.AV_GetLastError());
		} finally {
			AVNetSDK.AV_Logout(handle);
			bare.stop();
		}
	}

	/** Pictures as the capture listener gets them: { channel, serial } and the bytes. */
	private static class Pictures implements IAV_CaptureDataListener {
		/**
		 * Both lists are written from the SDK's callback thread, so every access goes through a
		 * synchronized method. The bytes are cloned so each stored picture is its own copy.
		 */
		final List<int[]> ids = new ArrayList<int[]>();
		final List<byte[]> data = new ArrayList<byte[]>();

		@Override
		public synchronized void captureData(int channelId, int cmdSerial, byte[] bytes) {
			ids.add(new int[] { channelId, cmdSerial });
			data.add(bytes.clone());
		}

		synchronized int count() {
			return data.size();
		}
	}

	/**
	 * Builds a capture for one channel on the shared login. nMode 0 gives a single picture and
	 * nMode 1 gives timed pictures at nInterval; image size and quality stay fixed.
	 */
	private AV_HANDLE createCapture(int nChannel, int nMode, int nInterval, Pictures pictures) {
		AV_IN_Capture in = new AV_IN_Capture();
		in.channelId = nChannel;
		in.imageSize = 3;
		in.interSnap = nInterval;
		in.mode = nMode;
		in.quality = 6;
		in.captureListener = pictures;
		AV_HANDLE capture = AVNetSDK.AV_CreateCapture(login, in, new AV_OUT_Capture());
		assertNotNull(capture);
		return capture;
	}

	@Test
	public void deviceSnapshotArrivesAsOneJpeg() throws Exception {
		Pictures pictures = new Pictures();
		AV_HANDLE capture = createCapture(2, 0, 0, pictures);
		// This serial comes back in the listener together with the picture.
		int nSerial = AVNetSDK.AV_StartCapture(capture);
		assertTrue(nSerial > 0);

		waitFor("the picture", new Condition() {
			public boolean holds() {
				return pictures.count() == 1;
			}
		});
		assertTrue(Arrays.equals(new int[] { 2, nSerial }, pictures.ids.get(0)));
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(pictures.data.get(0)));
		assertNotNull(image);
		assertEquals(352, image.getWidth());
		assertEquals(288, image.getHeight());
		// JPEG is lossy, so each of the blue, green and red bytes (shifts 0, 8 and 16) only has to
		// be within 15 of the channel's colour.
		int nRgb = image.getRGB(2, 2) & 0xFFFFFF;
		int nExpected = ControlHandlers.channelColour(2);
		for (int nShift = 0; nShift <= 16; nShift += 8) {
			assertTrue(Math.abs(((nRgb >> nShift) & 0xFF) - ((nExpected >> nShift) & 0xFF)) < 16);
		}
		// A mode 0 capture sends exactly one picture: none more may arrive in the next 300 ms.
		Thread.sleep(300);
		assertEquals(1, pictures.count());
	}

	@Test
	public void timedSnapshotsStopWhenAsked() throws Exception {
		Pictures pictures = new Pictures();
		AV_HANDLE capture = createCapture(0, 1, 1, pictures);
		int nSerial = AVNetSDK.AV_StartCapture(capture);
		waitFor("two pictures", new Condition() {
			public boolean holds() {
				return pictures.count() >= 2;
			}
		});
		// Stopping takes the serial from the start. The 200 ms pause lets a picture already on its
		// way arrive before the count is taken.
		assertTrue(AVNetSDK.AV_StopCapture(capture, nSerial));
		Thread.sleep(200);
		int nCount = pictures.count();
		// No picture may arrive during the next 1.5 s.
		Thread.sleep(1500);
		assertEquals(nCount, pictures.count());

		// Started again on the same handle, the pictures come again.
		AVNetSDK.AV_StartCapture(capture);
		// The restarted handle must deliver two more pictures beyond the count taken at the stop.
		waitFor("two more pictures", new Condition() {
			public boolean holds() {
				return pictures.count() >= nCount + 2;
			}
		});
		// Every picture from both runs must decode as an image.
		for (byte[] jpeg : pictures.data) {
			assertNotNull(ImageIO.read(new ByteArrayInputStream(jpeg)));
		}
	}

	@Test
	public void gpsReportsArriveUntilStopped() throws Exception {
		// Both lists are guarded by reports because dealGPS runs on an SDK thread.
		final List<AV_GPSInfo> reports = new ArrayList<AV_GPSInfo>();
		final List<AV_HANDLE> from = new ArrayList<AV_HANDLE>();
		AV_IN_GPS in = new AV_IN_GPS();
		in.start = true;
		in.keepTime = 0;
		in.interlTime = 1;
		in.listener = new IAV_GPSListener() {
			@Override
			public void dealGPS(AV_HANDLE hLoginID, AV_GPSInfo gpsInfo) {
				synchronized (reports) {
					reports.add(gpsInfo);
					from.add(hLoginID);
				}
			}
		};
		AV_HANDLE gps = AVNetSDK.AV_SendGPSAlarm(login, in, new AV_OUT_GPS());
		assertNotNull(gps);
		waitFor("two reports", new Condition() {
			public boolean holds() {
				synchronized (reports) {
					return reports.size() >= 2;
				}
			}
		});

		AVNetSDK.AV_StopGPSAlarm(gps);
		// The 200 ms pause lets any report already under way land. nCount is then the baseline for
		// the 1.5 s quiet check below.
		Thread.sleep(200);
		int nCount;
		synchronized (reports) {
			nCount = reports.size();
			AV_GPSInfo first = reports.get(0);
			AV_GPSInfo second = reports.get(1);
			// The listener receives the login handle, not the handle returned by AV_SendGPSAlarm.
			assertEquals(login, from.get(0));
			// The first report lies near latitude 30.28 and longitude 120.15, and the second must
			// carry a different latitude.
			assertEquals(30.28, first.latidude, 0.01);
			assertEquals(120.15, first.longitude, 0.01);
			assertTrue(second.latidude != first.latidude);
			assertEquals(8, first.starCount);
			assertTrue(first.antennaState);
		}
		Thread.sleep(1500);
		synchronized (reports) {
			assertEquals(nCount, reports.size());
		}
	}

	/**
	 * Subscriptions built here differ only in their registration ID. The push list maps key 0 to
	 * the list 1, 3, which the recorder stores as the text "0=1,3".
	 */
	private AV_IN_PushAlarm pushParam(String registerId) {
		AV_IN_PushAlarm in = new AV_IN_PushAlarm();
		in.strRegisterId = registerId;
		in.nPeriodOfValidity = 86400;
		in.strDevName = "Hall";
		in.strDevID = "uid-1";
		in.strPushServerAddress = "localhost";
		in.nPushServerPort = 2195;
		in.mapPushList = new HashMap<Integer, List<Integer>>();
		in.mapPushList.put(0, Arrays.asList(1, 3));
		return in;
	}

	@Test
	public void pushesAreSubscribedAndUnsubscribedByRegistrationId() {
		// Two IDs give two subscriptions on the recorder, keyed by registration ID.
		assertTrue(AVNetSDK.AV_StartPushAlarm(login, pushParam("reg-1"), new AV_OUT_PushAlarm()));
		assertTrue(AVNetSDK.AV_StartPushAlarm(login, pushParam("reg-2"), new AV_OUT_PushAlarm()));
		Map<String, Map<String, String>> pushes = device.getPushSubscriptions();
		assertEquals(2, pushes.size());
		assertEquals("Hall", pushes.get("reg-1").get("DevName"));
		assertEquals("uid-1", pushes.get("reg-1").get("DevID"));
		assertEquals("0=1,3", pushes.get("reg-1").get("PushList"));

		// The stop request names only the registration ID and removes just that entry.
		AV_IN_PushAlarmStop stop = new AV_IN_PushAlarmStop();
		stop.strRegisterID = "reg-1";
		assertTrue(AVNetSDK.AV_StopPushAlarm(login, stop));
		assertNull(device.getPushSubscriptions().get("reg-1"));
		assertNotNull(device.getPushSubscriptions().get("reg-2"));

		// No registration ID: the recorder refuses it.
		assertFalse(AVNetSDK.AV_StartPushAlarm(login, pushParam(""), new AV_OUT_PushAlarm()));
		// An empty ID fails with AV_Unsupport_Error and adds no entry, which leaves reg-2 as the
		// only subscription.
		assertEquals(AVNetSDK.AV_Unsupport_Error, AVNetSDK.AV_GetLastError());
		assertEquals(1, device.getPushSubscriptions().size());
	}
}
