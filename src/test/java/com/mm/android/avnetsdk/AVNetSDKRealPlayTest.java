package com.mm.android.avnetsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.view.SurfaceView;

import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_IN_RealPlay;
import com.mm.android.avnetsdk.param.AV_IN_StartRecord;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.AV_OUT_RealPlay;
import com.mm.android.avnetsdk.param.AV_OUT_StartRecord;
import com.mm.android.avnetsdk.param.AV_PlayPosInfo;
import com.mm.android.avnetsdk.param.AV_Time;
import com.mm.android.avnetsdk.param.IAV_NetWorkListener;
import com.mm.android.avnetsdk.param.IAV_PlayerEventListener;
import com.mm.android.avnetsdk.param.RecordInfo;
import com.mm.android.avplaysdk.IViewListener;
import com.mm.android.avplaysdk.render.BasicGLSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import recorder.LiveHandlers;
import recorder.StandInRecorder;

/**
 * Live view through AVNetSDK against the stand-in recorder, into the app's BasicGLSurfaceView:
 * pictures, sound, recording and stop, on each connection path (main connection, protocol-5
 * sub-connection per channel, protocol-6 session and connection per stream).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AVNetSDKRealPlayTest {

	/** What the app's listeners of one live view hear. */
	private static class Events implements IAV_PlayerEventListener, IAV_NetWorkListener {
		/**
		 * Synchronized because resolution callbacks may arrive off the test thread while
		 * waitForSize polls and reads the list.
		 */
		final List<int[]> sizes = Collections.synchronizedList(new ArrayList<int[]>());
		/**
		 * Counted down on the first offline report; later reports leave it at zero.
		 */
		final CountDownLatch offline = new CountDownLatch(1);
		/**
		 * Written before the latch counts down, so after await these hold the handles of an
		 * offline report; a later report would overwrite them.
		 */
		volatile AV_HANDLE offlineHandle = null;
		volatile AV_HANDLE offlineDevice = null;

		@Override
		public void onResolutionChange(AV_HANDLE hHandle, int nWidth, int nHeight) {
			sizes.add(new int[] { nWidth, nHeight });
		}

		@Override
		public void onFrameRateChange(AV_HANDLE hHandle, int nFrameRate) {
		}

		@Override
		public void onFrameLost(AV_HANDLE hHandle) {
		}

		@Override
		public void onNotSupportedEncode(AV_HANDLE hHandle) {
		}

		@Override
		public int onPlayPos(AV_HANDLE hPlayBackHandle, AV_PlayPosInfo pPlayPos, Object objUserParam) {
			return 0;
		}

		@Override
		public void onRecordInfo(Object outParam, AV_Time startTime, AV_Time endTime, List<RecordInfo> lstRecordInfo) {
		}

		@Override
		public void playBackFinish(AV_HANDLE hHandle) {
		}

		@Override
		public int onConnectStatus(AV_HANDLE hHandle, boolean bOnline, AV_HANDLE hLoginID, Object pUserParam) {
			// Only offline reports are recorded; online reports return without touching any state.
			if (!bOnline) {
				offlineHandle = hHandle;
				offlineDevice = hLoginID;
				offline.countDown();
			}
			return 0;
		}
	}

	/**
	 * Lets a polled condition call code that throws, such as File.length, without wrapping it.
	 */
	private interface Condition {
		boolean holds() throws Exception;
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Filled by the helpers below and released in tearDown, so a failing assertion still leaves no
	 * live view, login or recorder behind.
	 */
	private final List<StandInRecorder> recorders = new ArrayList<StandInRecorder>();
	private final List<AV_HANDLE> logins = new ArrayList<AV_HANDLE>();
	private final List<AV_HANDLE> realplays = new ArrayList<AV_HANDLE>();

	@Before
	public void setUp() {
		// The SDK state is static and can outlive one test, so AV_Startup runs only when
		// AV_SDKInit reports false, and that startup must succeed.
		if (!AVNetSDK.AV_SDKInit()) {
			assertTrue(AVNetSDK.AV_Startup(null));
		}
	}

	@After
	public void tearDown() {
		// Live views stop before their devices log out, and recorders stop last. Handles a test
		// already stopped are stopped again and the result is ignored;
		// twoChannelsReachTwoViewsUntilStopped shows a repeated stop returns false.
		for (AV_HANDLE realplay : realplays) {
			AVNetSDK.AV_StopRealPlay(realplay);
		}
		for (AV_HANDLE login : logins) {
			AVNetSDK.AV_Logout(login);
		}
		for (StandInRecorder recorder : recorders) {
			recorder.stop();
		}
	}

	private StandInRecorder startRecorder(String... settings) throws Exception {
		// Port 0 is read back through getPort in login. Four channels make 0 to 3 valid, which is
		// why channel 4 fails in aChannelTheDeviceLacksFails. Test settings are appended after
		// these defaults.
		List<String> args = new ArrayList<String>(Arrays.asList("--port", "0", "--channels", "4"));
		args.addAll(Arrays.asList(settings));
		StandInRecorder recorder = new StandInRecorder(args.toArray(new String[0]));
		recorder.start();
		recorders.add(recorder);
		return recorder;
	}

	private CDevice login(StandInRecorder recorder) {
		AV_IN_Login in = new AV_IN_Login();
		in.strDevIP = "127.0.0.1";
		in.nDevPort = recorder.getPort();
		in.strUsername = "admin";
		in.strPassword = "admin";
		AV_HANDLE handle = AVNetSDK.AV_Login(in, new AV_OUT_Login());
		assertNotNull(handle);
		logins.add(handle);
		// The cast gives tests access to getSubTcpSocket for checking connections per channel or
		// stream.
		return (CDevice) handle;
	}

	private static BasicGLSurfaceView newView() {
		BasicGLSurfaceView view = new BasicGLSurfaceView(RuntimeEnvironment.getApplication());
		// The view must report a successful init with a listener before it is handed to
		// AV_RealPlay.
		assertTrue(view.init(new IViewListener() {
			@Override
			public void onViewMessage(int nMsgType, SurfaceView view, int nParam2) {
			}
		}));
		return view;
	}

	private AV_HANDLE realPlay(CDevice device, int nChannel, int nSubType, BasicGLSurfaceView view, Events events) {
		AV_IN_RealPlay in = new AV_IN_RealPlay();
		in.nChannelID = nChannel;
		in.nSubType = nSubType;
		in.playView = view;
		in.playerEventListener = events;
		in.netWorkListener = events;
		AV_HANDLE handle = AVNetSDK.AV_RealPlay(device, in, new AV_OUT_RealPlay());
		// A failed live view returns null and is not recorded, so tearDown stops only real
		// handles.
		if (handle != null) {
			realplays.add(handle);
		}
		return handle;
	}

	private static void waitFor(String what, Condition condition) throws Exception {
		// The condition is checked before the deadline, so one that already holds never fails.
		// Otherwise it is retried every 20 ms until five seconds pass.
		long nEnd = System.currentTimeMillis() + 5000;
		while (!condition.holds()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < nEnd);
			Thread.sleep(20);
		}
	}

	private static void waitForSize(final Events events, int nWidth, int nHeight) throws Exception {
		waitFor("the picture size", new Condition() {
			public boolean holds() {
				return !events.sizes.isEmpty();
			}
		});
		// Only the first reported size is compared; later size changes are ignored.
		assertArrayEquals(new int[] { nWidth, nHeight }, events.sizes.get(0));
	}

	private static void waitForStreams(final StandInRecorder recorder, final String... streams) throws Exception {
		waitFor("the recorder's streams " + Arrays.toString(streams), new Condition() {
			public boolean holds() {
				// The running streams are copied and sorted, so callers must list the expected
				// streams in sorted order. An empty list waits until no stream is left.
				List<String> running = new ArrayList<String>(LiveHandlers.getStreams(recorder));
				Collections.sort(running);
				return running.equals(Arrays.asList(streams));
			}
		});
	}

	/** The centre colour of a snapshot of the view, taken once the view has a picture. */
	private int snapshotColour(final BasicGLSurfaceView view) throws Exception {
		// snapPicture is retried until it returns true, which is taken as the view having a
		// picture to save at quality 90.
		final File jpeg = folder.newFile();
		waitFor("a snapshot", new Condition() {
			public boolean holds() {
				return view.snapPicture(jpeg.getPath(), 90);
			}
		});
		BufferedImage image = ImageIO.read(jpeg);
		assertNotNull("not a JPEG", image);
		// Masking drops the alpha byte, leaving 0xRRGGBB.
		return image.getRGB(image.getWidth() / 2, image.getHeight() / 2) & 0xFFFFFF;
	}

	private static boolean near(int nRgb, int nExpected) {
		// Shifts 0, 8 and 16 compare blue, green and red, each within 12 to allow for JPEG loss.
		// For example, 0xF40A05 against 0xFF0000 differs by 11, 10 and 5 and counts as near.
		for (int nShift = 0; nShift <= 16; nShift += 8) {
			if (Math.abs(((nRgb >> nShift) & 0xFF) - ((nExpected >> nShift) & 0xFF)) > 12) {
				return false;
			}
		}
		return true;
	}

	@Test
	public void twoChannelsReachTwoViewsUntilStopped() throws Exception {
		StandInRecorder recorder = startRecorder("--protocol", "4");
		CDevice device = login(recorder);
		BasicGLSurfaceView view0 = newView();
		BasicGLSurfaceView view1 = newView();
		Events events0 = new Events();
		Events events1 = new Events();

		// Both live views use subtype 0 on channels 0 and 1.
		AV_HANDLE live0 = realPlay(device, 0, 0, view0, events0);
		AV_HANDLE live1 = realPlay(device, 1, 0, view1, events1);
		assertNotNull(live0);
		assertNotNull(live1);

		// Below protocol 5 both streams come on the main connection.
		waitForStreams(recorder, "0 main main", "1 main main");
		waitForSize(events0, 704, 576);
		waitForSize(events1, 704, 576);
		// Each channel's picture has its own colour, so views fed from the wrong channel would
		// fail here.
		assertTrue(near(snapshotColour(view0), 0xFF0000));
		assertTrue(near(snapshotColour(view1), 0x00FF00));

		// Stopping one view must remove only its stream, and a second stop of an already stopped
		// handle returns false.
		assertTrue(AVNetSDK.AV_StopRealPlay(live0));
		waitForStreams(recorder, "1 main main");
		assertTrue(AVNetSDK.AV_StopRealPlay(live1));
		waitForStreams(recorder);
		assertFalse(AVNetSDK.AV_StopRealPlay(live1));
	}

	@Test
	public void soundPlaysOnlyWhileTheAudioIsOpen() throws Exception {
		StandInRecorder recorder = startRecorder("--protocol", "4");
		CDevice device = login(recorder);
		Events events = new Events();
		// The shadow listener counts bytes written to any AudioTrack and keeps the tracks that
		// received them.
		final AtomicLong written = new AtomicLong();
		final List<AudioTrack> tracks = Collections.synchronizedList(new ArrayList<AudioTrack>());
		ShadowAudioTrack.OnAudioDataWrittenListener listener = new ShadowAudioTrack.OnAudioDataWrittenListener() {
			@Override
			public void onAudioDataWritten(AudioTrack audioTrack, byte[] audioData, AudioFormat format) {
				written.addAndGet(audioData.length);
				tracks.add(audioTrack);
			}
		};
		ShadowAudioTrack.addAudioDataListener(listener);
		try {
			AV_HANDLE live = realPlay(device, 2, 0, newView(), events);
			assertNotNull(live);
			waitForSize(events, 704, 576);
			// A 300 ms pause gives sound a chance to arrive before checking that none was written
			// while the audio is closed.
			Thread.sleep(300);
			assertEquals(0, written.get());

			assertTrue(AVNetSDK.AV_OpenAudio(live));
			waitFor("sound", new Condition() {
				public boolean holds() {
					return written.get() > 0;
				}
			});

			assertTrue(AVNetSDK.AV_CloseAudio(live));
			// After close, 200 ms lets in-flight writes settle. The count must then stay flat over
			// the next 500 ms.
			Thread.sleep(200);
			long nAfterClose = written.get();
			Thread.sleep(500);
			assertEquals(nAfterClose, written.get());
			// Closing the audio releases the track it played on.
			assertEquals(AudioTrack.STATE_UNINITIALIZED, tracks.get(0).getState());
		} finally {
			// The shadow listener is registered statically, so it is removed even on failure to
			// keep it out of later tests.
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
	}

	@Test
	public void recordingWritesTheLiveStreamToAFile() throws Exception {
		StandInRecorder recorder = startRecorder("--protocol", "4");
		CDevice device = login(recorder);
		Events events = new Events();
		AV_HANDLE live = realPlay(device, 3, 0, newView(), events);
		assertNotNull(live);
		waitForSize(events, 704, 576);

		// CRealPlay creates the directories relative to the working directory.
		final File file = new File("target/live-record/" + folder.getRoot().getName() + "/ch3.dav");
		AV_IN_StartRecord in = new AV_IN_StartRecord();
		in.filePath = file.getPath();
		assertTrue(AVNetSDK.AV_StartRecord(live, in, new AV_OUT_StartRecord()));
		waitFor("five recorded frames", new Condition() {
			public boolean holds() throws Exception {
				// The threshold is 5 × 1643 = 8215 bytes, with 20 matching the per-frame header
				// size parsed below.
				return file.length() > 5 * (20 + 3 + 20 + 1600);
			}
		});
		assertTrue(AVNetSDK.AV_StopRecord(live));
		// With no recording running, a second stop reports false.
		assertFalse(AVNetSDK.AV_StopRecord(live));
		long nLength = file.length();
		// An unchanged length after 300 ms shows that writing stopped with the recording.
		Thread.sleep(300);
		assertEquals(nLength, file.length());

		// The file is the stream's frames back to back: yellow 704x576 pictures and 8 kHz audio.
		byte[] data = Files.readAllBytes(file.toPath());
		int nVideo = 0;
		int nAudio = 0;
		int nPos = 0;
		while (nPos < data.length) {
			// Each frame starts with a 20-byte header. Bytes 0 to 3 are "SFRM", byte 4 is 'A' for
			// audio, and bytes 6 and 7 hold a little-endian sample rate or picture width.
			assertEquals("SFRM", new String(data, nPos, 4, "US-ASCII"));
			// Bytes 16 to 18 hold a 24-bit little-endian payload length. For example, 0x40 0x06
			// 0x00 gives 1600.
			int nPayload = (data[nPos + 16] & 0xFF) | (data[nPos + 17] & 0xFF) << 8 | (data[nPos + 18] & 0xFF) << 16;
			if (data[nPos + 4] == 'A') {
				assertEquals(8000, (data[nPos + 6] & 0xFF) | (data[nPos + 7] & 0xFF) << 8);
				nAudio++;
			} else {
				assertEquals(704, (data[nPos + 6] & 0xFF) | (data[nPos + 7] & 0xFF) << 8);
				// The first three payload bytes of a video frame read as big-endian RGB.
				assertEquals(0xFFFF00, (data[nPos + 20] & 0xFF) << 16 | (data[nPos + 21] & 0xFF) << 8 | (data[nPos + 22] & 0xFF));
				nVideo++;
			}
			nPos += 20 + nPayload;
		}
		// An exact match shows the file ends on a frame boundary, with no partial frame.
		assertEquals(data.length, nPos);
		assertTrue(nVideo >= 5);
		assertTrue(nAudio >= 4);
		// The file lies under target rather than the temporary folder, so it is removed by hand.
		// The parent delete succeeds only once the folder is empty.
		file.delete();
		file.getParentFile().delete();

		// An absolute path into folders not made yet, and one with a doubled '/'.
		File nested = new File(folder.getRoot(), "a/b/ch3.dav");
		in.filePath = nested.getAbsolutePath();
		assertTrue(AVNetSDK.AV_StartRecord(live, in, new AV_OUT_StartRecord()));
		assertTrue(AVNetSDK.AV_StopRecord(live));
		assertTrue(nested.exists());
		in.filePath = folder.getRoot().getAbsolutePath() + "/c//ch3.dav";
		assertTrue(AVNetSDK.AV_StartRecord(live, in, new AV_OUT_StartRecord()));
		assertTrue(AVNetSDK.AV_StopRecord(live));
		assertTrue(new File(folder.getRoot(), "c/ch3.dav").exists());
	}

	@Test
	public void protocol5QuickConfigStreamsEachChannelOnItsSubConnection() throws Exception {
		// Protocol 5 with quick-config 1 is the case where each channel gets its own
		// sub-connection.
		StandInRecorder recorder = startRecorder("--protocol", "5", "--quick-config", "1");
		CDevice device = login(recorder);
		Events events = new Events();
		BasicGLSurfaceView view = newView();

		AV_HANDLE live = realPlay(device, 2, 1, view, events);
		assertNotNull(live);
		// Subtype 1 gives the extra stream, here on the sub-connection numbered 2 for channel 2,
		// at 352x288.
		waitForStreams(recorder, "2 extra sub 2");
		waitForSize(events, 352, 288);
		assertTrue(near(snapshotColour(view), 0x0000FF));

		// The channel's sub-connection stays for the next live view of that channel.
		assertTrue(AVNetSDK.AV_StopRealPlay(live));
		waitForStreams(recorder);
		// The same connection object must serve the channel's next live view, this time the main
		// stream.
		assertNotNull(device.getSubTcpSocket(2));
		Object subConnection = device.getSubTcpSocket(2);
		Events again = new Events();
		assertNotNull(realPlay(device, 2, 0, newView(), again));
		waitForStreams(recorder, "2 main sub 2");
		waitForSize(again, 704, 576);
		assertSame(subConnection, device.getSubTcpSocket(2));
	}

	@Test
	public void protocol6OpensASessionAndAConnectionPerStream() throws Exception {
		// Video standard 1 gives 704x480 and 352x240 instead of the 576- and 288-line sizes used
		// elsewhere.
		final StandInRecorder recorder = startRecorder("--protocol", "6", "--video-standard", "1");
		CDevice device = login(recorder);
		Events mainEvents = new Events();
		Events extraEvents = new Events();
		BasicGLSurfaceView extraView = newView();

		AV_HANDLE mainLive = realPlay(device, 1, 0, newView(), mainEvents);
		AV_HANDLE extraLive = realPlay(device, 1, 1, extraView, extraEvents);
		assertNotNull(mainLive);
		assertNotNull(extraLive);
		waitFor("two streams", new Condition() {
			public boolean holds() {
				return LiveHandlers.getStreams(recorder).size() == 2;
			}
		});
		List<String> streams = new ArrayList<String>(LiveHandlers.getStreams(recorder));
		Collections.sort(streams);
		// Connection numbers are not fixed, so they are matched by pattern; after sorting, "extra"
		// comes before "main".
		assertTrue(streams.get(0), streams.get(0).matches("1 extra sub \\d+"));
		assertTrue(streams.get(1), streams.get(1).matches("1 main sub \\d+"));
		// The numbers are parsed from the stream strings, and each stream must have its own.
		int nExtraID = Integer.parseInt(streams.get(0).substring("1 extra sub ".length()));
		int nMainID = Integer.parseInt(streams.get(1).substring("1 main sub ".length()));
		assertNotEquals(nMainID, nExtraID);
		waitForSize(mainEvents, 704, 480);
		waitForSize(extraEvents, 352, 240);
		assertTrue(near(snapshotColour(extraView), 0x00FF00));

		// Stopping one stream closes its connection and leaves the other playing.
		assertTrue(AVNetSDK.AV_StopRealPlay(mainLive));
		waitForStreams(recorder, "1 extra sub " + nExtraID);
		// Connections are looked up by stream number; the stopped stream's connection is gone
		// while the other's remains.
		assertNull(device.getSubTcpSocket(nMainID));
		assertNotNull(device.getSubTcpSocket(nExtraID));
		assertTrue(AVNetSDK.AV_StopRealPlay(extraLive));
		waitForStreams(recorder);
		assertNull(device.getSubTcpSocket(nExtraID));
	}

	@Test
	public void aChannelTheDeviceLacksFails() throws Exception {
		CDevice device = login(startRecorder("--protocol", "4"));
		// Channel 4 lies outside the recorder's channels 0 to 3, so AV_RealPlay returns null and
		// sets AV_Illegal_Param.
		assertNull(realPlay(device, 4, 0, newView(), new Events()));
		assertEquals(AVNetSDK.AV_Illegal_Param, AVNetSDK.AV_GetLastError());

		// Protocol 6 asks the recorder for a session first, and the recorder refuses it.
		StandInRecorder recorder6 = startRecorder("--protocol", "6");
		CDevice device6 = login(recorder6);
		assertNull(realPlay(device6, 7, 0, newView(), new Events()));
		// The 300 ms wait gives a stray stream time to appear before checking that none did.
		Thread.sleep(300);
		assertTrue(LiveHandlers.getStreams(recorder6).isEmpty());
	}

	@Test
	public void theRecorderGoingAwayTellsTheNetworkListener() throws Exception {
		StandInRecorder recorder = startRecorder("--protocol", "4");
		CDevice device = login(recorder);
		Events events = new Events();
		AV_HANDLE live = realPlay(device, 0, 0, newView(), events);
		assertNotNull(live);
		waitForSize(events, 704, 576);

		// The recorder is stopped mid-play; tearDown stops it again afterwards.
		recorder.stop();

		assertTrue(events.offline.await(5, TimeUnit.SECONDS));
		// Identity checks show the report names this live view and the device it was opened on.
		assertSame(live, events.offlineHandle);
		assertSame(device, events.offlineDevice);
	}
}
