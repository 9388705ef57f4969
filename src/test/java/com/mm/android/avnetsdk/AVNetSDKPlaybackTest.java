/*
 * Runs AVNetSDK's playback by time, record search, download and file playback under Robolectric,
 * which supplies the Android context that the GL views need. Each test gets a four-channel
 * recorder and a logged-in handle. Helpers register every playback and device handle, and tearDown
 * stops the playbacks before logging out the devices and stopping the recorder. Results arrive
 * through an Events listener on SDK threads, so tests wait on its latches or poll with waitFor.
 * Downloaded files are parsed with frames() and compared with recordFrames(), which rebuilds from
 * PlaybackHandlers' colour functions what the recorder sent.
 */
package com.mm.android.avnetsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.SurfaceView;

import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_IN_Pause;
import com.mm.android.avnetsdk.param.AV_IN_PlayBackByFile;
import com.mm.android.avnetsdk.param.AV_IN_PlayBackByTime;
import com.mm.android.avnetsdk.param.AV_IN_Seek;
import com.mm.android.avnetsdk.param.AV_IN_StartRecord;
import com.mm.android.avnetsdk.param.AV_IN_SysInfo;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.AV_OUT_PlayBackByFile;
import com.mm.android.avnetsdk.param.AV_OUT_PlayBackByTime;
import com.mm.android.avnetsdk.param.AV_OUT_Seek;
import com.mm.android.avnetsdk.param.AV_OUT_StartRecord;
import com.mm.android.avnetsdk.param.AV_OUT_SysInfo;
import com.mm.android.avnetsdk.param.AV_PlayPosInfo;
import com.mm.android.avnetsdk.param.AV_Time;
import com.mm.android.avnetsdk.param.IAV_DownFileListener;
import com.mm.android.avnetsdk.param.IAV_PlayerEventListener;
import com.mm.android.avnetsdk.param.RecordFileInfo;
import com.mm.android.avnetsdk.param.RecordInfo;
import com.mm.android.avnetsdk.protocolstack.Afk_dvrdevice_info;
import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;
import com.mm.android.avnetsdk.protocolstack.classstruct.RecordEnable;
import com.mm.android.avplaysdk.IViewListener;
import com.mm.android.avplaysdk.nativeplayer.DHPlayer;
import com.mm.android.avplaysdk.render.BasicGLSurfaceView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import recorder.PlaybackHandlers;
import recorder.StandInRecorder;

/**
 * Playback by time, search, download and local-file playback through AVNetSDK as the playback
 * screens call it, against the stand-in recorder: each channel has a 4-second video record at the
 * top of every hour (8 fps, a key frame a second) and a picture at half past.
 */
@RunWith(RobolectricTestRunner.class)
public class AVNetSDKPlaybackTest {
	private static final int CHANNEL = 1;
	/**
	 * The number of frames in one record: 8 fps times 4 seconds gives 32.
	 */
	private static final int FRAMES = PlaybackHandlers.FRAME_RATE * PlaybackHandlers.RECORD_SECONDS;
	/**
	 * A path relative to the working directory; setUp deletes it before each test.
	 */
	private static final File DOWNLOADS = new File("target/playback-test");

	/** Positions, finishes, record lists and download progress one playback reports. */
	private static class Events implements IAV_PlayerEventListener {
		/**
		 * Every position callback converted to seconds, repeats included; distinct() drops the
		 * repeats.
		 */
		final List<Long> positions = Collections.synchronizedList(new ArrayList<Long>());
		volatile AV_PlayPosInfo lastPos = null;
		volatile List<RecordInfo> records = null;
		volatile List<RecordFileInfo> files = null;
		final List<String> downPos = Collections.synchronizedList(new ArrayList<String>());
		/**
		 * finished is released by playBackFinish. downloaded is released when a download reports
		 * an index equal to its count.
		 */
		final CountDownLatch finished = new CountDownLatch(1);
		final CountDownLatch downloaded = new CountDownLatch(1);

		@Override
		public int onPlayPos(AV_HANDLE hPlayBackHandle, AV_PlayPosInfo pPlayPos, Object objUserParam) {
			lastPos = pPlayPos;
			positions.add(ProtocolDefine.getSeconds(pPlayPos.curTime));
			return 0;
		}

		@Override
		public void onRecordInfo(Object outParam, AV_Time startTime, AV_Time endTime, List<RecordInfo> lstRecordInfo) {
			records = lstRecordInfo;
		}

		@Override
		public void playBackFinish(AV_HANDLE hHandle) {
			finished.countDown();
		}

		/**
		 * A download listener that writes into this object's fields. Tests pass it as
		 * downLoadListener, either directly or wrapped.
		 */
		final IAV_DownFileListener download = new IAV_DownFileListener() {
			@Override
			public int onDownPos(int count, int index) {
				// Stored as "index/count", so a three-file download logs 1/3, 2/3 and 3/3.
				downPos.add(index + "/" + count);
				if (index == count) {
					downloaded.countDown();
				}
				return 0;
			}

			@Override
			public void onRecordInfo(Object outParam, AV_Time startTime, AV_Time endTime, List<RecordFileInfo> lstRecordInfo) {
				files = lstRecordInfo;
			}
		};

		@Override
		public void onResolutionChange(AV_HANDLE hHandle, int nWidth, int nHeight) {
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

		/**
		 * The latest position in seconds, or -1 before any report.
		 */
		long last() {
			synchronized (positions) {
				return positions.isEmpty() ? -1 : positions.get(positions.size() - 1);
			}
		}

		/** The positions reported, each once, in the order first reported. */
		List<Long> distinct() {
			List<Long> seen = new ArrayList<Long>();
			synchronized (positions) {
				for (Long pos : positions) {
					if (!seen.contains(pos)) {
						seen.add(pos);
					}
				}
			}
			return seen;
		}
	}

	private interface Condition {
		boolean holds();
	}

	private StandInRecorder recorder;
	private AV_HANDLE device;
	private final List<AV_HANDLE> playbacks = new ArrayList<AV_HANDLE>();
	private final List<AV_HANDLE> devices = new ArrayList<AV_HANDLE>();

	@Before
	public void setUp() throws Exception {
		if (!AVNetSDK.AV_SDKInit()) {
			assertTrue(AVNetSDK.AV_Startup("com.mm.android.direct.hdxpadLite"));
		}
		// The shared recorder uses protocol 5. protocolSixDownloadsOverItsOwnConnection starts a
		// second recorder with protocol 6.
		recorder = startRecorder("--protocol", "5");
		device = login(recorder);
		deleteAll(DOWNLOADS);
	}

	@After
	public void tearDown() {
		// Playbacks are stopped before the devices they run on are logged out.
		for (AV_HANDLE h : playbacks) {
			AVNetSDK.AV_StopPlayBack(h);
		}
		for (AV_HANDLE h : devices) {
			AVNetSDK.AV_Logout(h);
		}
		recorder.stop();
	}

	@AfterClass
	public static void cleanUp() {
		AVNetSDK.AV_Cleanup();
	}

	private StandInRecorder startRecorder(String... args) throws Exception {
		// The base arguments come first and the caller's arguments are appended after them.
		List<String> all = new ArrayList<String>(Arrays.asList("--port", "0", "--channels", "4"));
		all.addAll(Arrays.asList(args));
		StandInRecorder r = new StandInRecorder(all.toArray(new String[0]));
		r.start();
		return r;
	}

	private AV_HANDLE login(StandInRecorder r) {
		AV_IN_Login in = new AV_IN_Login();
		in.strDevIP = "127.0.0.1";
		in.nDevPort = r.getPort();
		in.strUsername = "admin";
		in.strPassword = "admin";
		AV_HANDLE h = AVNetSDK.AV_Login(in, new AV_OUT_Login());
		assertNotNull(h);
		devices.add(h);
		return h;
	}

	/**
	 * Every test uses the same day, so sec() values compare directly with the reported positions.
	 */
	private static AV_Time at(int nHour, int nMinute, int nSecond) {
		return new AV_Time(2024, 5, 6, nHour, nMinute, nSecond, 0);
	}

	private static long sec(int nHour, int nMinute, int nSecond) {
		return ProtocolDefine.getSeconds(at(nHour, nMinute, nSecond));
	}

	private static BasicGLSurfaceView newView() {
		BasicGLSurfaceView view = new BasicGLSurfaceView(RuntimeEnvironment.getApplication());
		assertTrue(view.init(new IViewListener() {
			@Override
			public void onViewMessage(int nMsgType, SurfaceView view, int nParam2) {
			}
		}));
		return view;
	}

	/**
	 * Sets the channel, stream and record type for a video search. Tests override fields to ask
	 * for pictures, to download or to use a missing channel.
	 */
	private static AV_IN_PlayBackByTime byTime(Events events, AV_Time start, AV_Time end) {
		AV_IN_PlayBackByTime in = new AV_IN_PlayBackByTime();
		in.nChannelID = CHANNEL;
		in.nSubType = 2;
		in.nRecordType = 0;
		in.stuStartTime = start;
		in.stuEndTime = end;
		in.playerEventListener = events;
		in.pUserParam = 0;
		return in;
	}

	/**
	 * Only a non-null handle is kept for tearDown; a refused playback leaves nothing to stop.
	 */
	private AV_HANDLE play(AV_HANDLE dev, AV_IN_PlayBackByTime in) {
		AV_HANDLE h = AVNetSDK.AV_PlayBackByTime(dev, in, new AV_OUT_PlayBackByTime());
		if (h != null) {
			playbacks.add(h);
		}
		return h;
	}

	private static void waitFor(String what, long nTimeoutMs, Condition condition) throws InterruptedException {
		long nEnd = System.currentTimeMillis() + nTimeoutMs;
		while (!condition.holds()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < nEnd);
			Thread.sleep(10);
		}
	}

	/** The wall time in ms until the position moves twice (the length of one played second). */
	private static long secondLength(final Events events) throws InterruptedException {
		// Counts from the list size on entry, so a report from before the call is not taken as
		// new. The clock starts at the first new report and stops at the one after it.
		final int nStart = events.positions.size();
		waitFor("a position", 5000, new Condition() {
			public boolean holds() {
				return events.positions.size() > nStart;
			}
		});
		long nFrom = System.currentTimeMillis();
		final int nNext = events.positions.size();
		waitFor("the next position", 5000, new Condition() {
			public boolean holds() {
				return events.positions.size() > nNext;
			}
		});
		return System.currentTimeMillis() - nFrom;
	}

	/** Frames of the DHPlayer stand-in's stream format as { time, colour } pairs. */
	private static List<int[]> frames(File file) throws Exception {
		byte[] data = Files.readAllBytes(file.toPath());
		List<int[]> frames = new ArrayList<int[]>();
		int nPos = 0;
		// Each frame is a header of FRAME_HEADER_LEN bytes beginning "SFRM", with the frame time
		// at offset 12 and the payload length at offset 16. The first three payload bytes are read
		// as an RGB colour.
		while (nPos + DHPlayer.FRAME_HEADER_LEN <= data.length) {
			assertEquals("SFRM", new String(data, nPos, 4, "US-ASCII"));
			int nLen = ProtocolDefine.getInt(data, nPos + 16);
			int nPayload = nPos + DHPlayer.FRAME_HEADER_LEN;
			frames.add(new int[] { ProtocolDefine.getInt(data, nPos + 12),
					(data[nPayload] & 0xFF) << 16 | (data[nPayload + 1] & 0xFF) << 8 | (data[nPayload + 2] & 0xFF) });
			nPos = nPayload + nLen;
		}
		// Ending exactly at the file's length shows that no partial frame is left over.
		assertEquals(data.length, nPos);
		return frames;
	}

	/** The frames of the channel's record of that hour, as the recorder made them. */
	private static List<int[]> recordFrames(int nHour) {
		List<int[]> frames = new ArrayList<int[]>();
		// i / FRAME_RATE turns a frame index into its second: frames 0–7 fall in second 0, frames
		// 8–15 in second 1, and so on up to frames 24–31 in second 3.
		for (int i = 0; i < FRAMES; i++) {
			frames.add(new int[] { (int) sec(nHour, 0, i / PlaybackHandlers.FRAME_RATE),
					PlaybackHandlers.videoColour(CHANNEL, nHour, i) });
		}
		return frames;
	}

	private static void assertFrames(List<int[]> expected, List<int[]> actual) {
		assertEquals(expected.size(), actual.size());
		for (int i = 0; i < expected.size(); i++) {
			// The index in the message points at the first frame that differs.
			assertEquals("time of frame " + i, expected.get(i)[0], actual.get(i)[0]);
			assertEquals("colour of frame " + i, expected.get(i)[1], actual.get(i)[1]);
		}
	}

	private static void deleteAll(File file) {
		// listFiles returns null for a missing path or a plain file, which ends the recursion. The
		// results of delete are ignored.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteAll(child);
			}
		}
		file.delete();
	}

	@Test
	public void searchListsTheRecordsOfTheRangePageByPage() {
		// A whole day holds 24 records, more than the 16 of one page.
		Events events = new Events();
		AV_IN_PlayBackByTime in = byTime(events, at(0, 0, 0), at(23, 59, 59));
		in.playView = newView();
		AV_HANDLE h = play(device, in);
		assertNotNull(h);
		assertEquals(24, events.records.size());
		for (int nHour = 0; nHour < 24; nHour++) {
			RecordInfo info = events.records.get(nHour);
			assertEquals(at(nHour, 0, 0).toString(), info.m_startTime.toString());
			// Each record spans four seconds, from hh:00:00 to hh:00:04.
			assertEquals(at(nHour, 0, 4).toString(), info.m_endTime.toString());
		}

		// A record cut by the range's start is listed; one cut by its end is not, nor any after.
		events = new Events();
		in = byTime(events, at(10, 0, 2), at(12, 0, 2));
		// For the range 10:00:02–12:00:02, the 10:00 record starts before the range and is listed,
		// the 11:00 record lies inside it, and the 12:00 record runs past its end and is left out.
		in.playView = newView();
		assertNotNull(play(device, in));
		assertEquals(2, events.records.size());
		assertEquals(at(10, 0, 0).toString(), events.records.get(0).m_startTime.toString());
		assertEquals(at(11, 0, 0).toString(), events.records.get(1).m_startTime.toString());
	}

	@Test
	public void aRangeWithoutRecordsOrAChannelTheDeviceLacksIsRefused() {
		Events events = new Events();
		AV_IN_PlayBackByTime in = byTime(events, at(10, 10, 0), at(10, 50, 0));
		in.playView = newView();
		// 10:10–10:50 holds no top-of-hour record. The call is refused before any record list is
		// delivered, so events.records stays null.
		assertNull(play(device, in));
		assertEquals(AVNetSDK.AV_NO_Record, AVNetSDK.AV_GetLastError());
		assertNull(events.records);

		in = byTime(events, at(0, 0, 0), at(23, 59, 59));
		// Channel 7 is beyond the recorder's four channels.
		in.nChannelID = 7;
		in.playView = newView();
		assertNull(play(device, in));
		assertEquals(AVNetSDK.AV_Illegal_Param, AVNetSDK.AV_GetLastError());
	}

	@Test
	public void playsEveryRecordOfTheRangeToTheFinishWhileRecording() throws Exception {
		Events events = new Events();
		AV_IN_PlayBackByTime in = byTime(events, at(9, 59, 0), at(12, 0, 30));
		in.playView = newView();
		AV_HANDLE h = play(device, in);
		assertNotNull(h);
		// 9:59:00–12:00:30 takes in the records at 10, 11 and 12.
		assertEquals(3, events.records.size());
		// Two steps up from level 0 give level 4, the 4x speed that the timing below relies on.
		assertTrue(AVNetSDK.AV_SetPlaySpeed(h, 1));
		assertTrue(AVNetSDK.AV_SetPlaySpeed(h, 1));
		DOWNLOADS.mkdirs();
		File record = new File(DOWNLOADS, "recorded.dav");
		AV_IN_StartRecord rec = new AV_IN_StartRecord();
		rec.filePath = record.getPath();
		// Recording starts while the first record may already be playing, so the file can lack
		// that record's first frames.
		assertTrue(AVNetSDK.AV_StartRecord(h, rec, new AV_OUT_StartRecord()));

		// 12 s of video at 4x speed. The player holds at most 10 s, so the stream is held back
		// and resumed on the way.
		assertTrue(events.finished.await(10, TimeUnit.SECONDS));
		AVNetSDK.AV_StopRecord(h);

		// Twelve seconds are expected in order: seconds 0 to 3 of each of the three records.
		List<Long> expected = new ArrayList<Long>();
		for (int nHour = 10; nHour <= 12; nHour++) {
			for (int s = 0; s < PlaybackHandlers.RECORD_SECONDS; s++) {
				expected.add(sec(nHour, 0, s));
			}
		}
		assertEquals(expected, events.distinct());

		// The recording holds what the player got after it started: an unbroken tail of the
		// three records, the whole of the last two at least.
		List<int[]> all = new ArrayList<int[]>();
		for (int nHour = 10; nHour <= 12; nHour++) {
			all.addAll(recordFrames(nHour));
		}
		List<int[]> recorded = frames(record);
		// Two whole records make 64 frames. The recorded frames are compared with the last
		// recorded.size() frames of all 96.
		assertTrue(recorded.size() >= 2 * FRAMES);
		assertFrames(all.subList(all.size() - recorded.size(), all.size()), recorded);
	}

	@Test
	public void pausesSeeksChangesSpeedAndStepsFrameByFrame() throws Exception {
		final Events events = new Events();
		AV_IN_PlayBackByTime in = byTime(events, at(9, 59, 0), at(13, 0, 30));
		in.playView = newView();
		AV_HANDLE h = play(device, in);
		assertNotNull(h);
		// Waits for 10:00:00 so that the pause falls inside the first record.
		waitFor("the first position", 5000, new Condition() {
			public boolean holds() {
				return events.last() == sec(10, 0, 0);
			}
		});

		AV_IN_Pause pause = new AV_IN_Pause();
		pause.bPause = true;
		assertTrue(AVNetSDK.AV_PausePlayBack(h, pause, null));
		// The 100 ms pause lets a report already under way land before the count is taken; then 1
		// s must pass with no new report.
		Thread.sleep(100);
		int nPaused = events.positions.size();
		Thread.sleep(1000);
		assertEquals(nPaused, events.positions.size());
		pause.bPause = false;
		assertTrue(AVNetSDK.AV_PausePlayBack(h, pause, null));
		// After resuming, playback must reach the next second within 2.5 s.
		waitFor("playing on after the pause", 2500, new Condition() {
			public boolean holds() {
				return events.last() == sec(10, 0, 1);
			}
		});

		// Into the next record, two seconds after its start.
		AV_IN_Seek seek = new AV_IN_Seek();
		// The first report at or past 11:00:02 must be exactly 11:00:02, so the seek lands on the
		// second it asked for.
		seek.stuPlayPos = at(11, 0, 2);
		assertEquals(0, AVNetSDK.AV_SeekPlayBack(h, seek, new AV_OUT_Seek()));
		waitFor("a position after the seek", 3000, new Condition() {
			public boolean holds() {
				return events.last() >= sec(11, 0, 2);
			}
		});
		assertEquals(sec(11, 0, 2), events.last());

		// One frame a call: 8 frames make one second of this record.
		AVNetSDK.AV_SetPlayOneFrameMode(h, true);
		// After 200 ms to settle, 400 ms with no report show that playback waits for each step.
		Thread.sleep(200);
		int nBefore = events.distinct().size();
		int nCount = events.positions.size();
		Thread.sleep(400);
		assertEquals(nCount, events.positions.size());
		// Eight steps, 60 ms apart, play one second's frames and must add exactly one new distinct
		// second.
		for (int i = 0; i < PlaybackHandlers.FRAME_RATE; i++) {
			AVNetSDK.AV_PlayOneFrame(h);
			Thread.sleep(60);
		}
		assertEquals(nBefore + 1, events.distinct().size());
		AVNetSDK.AV_SetPlayOneFrameMode(h, false);

		// Speed levels go by 2 from -4 to 4; each level scales the frame clock.
		assertEquals(0, AVNetSDK.AV_getPlaySpeed(h));
		// One step down from level 0 gives -2, half speed, where one played second must take at
		// least 1.5 s.
		assertTrue(AVNetSDK.AV_SetPlaySpeed(h, -1));
		assertEquals(-2, AVNetSDK.AV_getPlaySpeed(h));
		long nSlow = secondLength(events);
		assertTrue(AVNetSDK.AV_SetPlaySpeed(h, 1));
		assertTrue(AVNetSDK.AV_SetPlaySpeed(h, 1));
		assertTrue(AVNetSDK.AV_SetPlaySpeed(h, 1));
		// A fourth step up is refused because level 4 is the top.
		assertFalse(AVNetSDK.AV_SetPlaySpeed(h, 1));
		assertEquals(4, AVNetSDK.AV_getPlaySpeed(h));
		long nFast = secondLength(events);
		assertTrue("half speed took " + nSlow + " ms a second", nSlow >= 1500);
		assertTrue("4x speed took " + nFast + " ms a second", nFast <= 800);

		assertTrue(events.finished.await(10, TimeUnit.SECONDS));
		List<Long> seen = events.distinct();
		// Playback ends on 13:00:03, the last second of the last record in range. 11:00:00 and
		// 11:00:01, skipped by the seek, never appear.
		assertEquals(sec(13, 0, 3), (long) seen.get(seen.size() - 1));
		assertFalse(seen.contains(sec(11, 0, 0)));
		assertFalse(seen.contains(sec(11, 0, 1)));
	}

	@Test
	public void downloadsARecordToADavFileThatPlaysAsAFile() throws Exception {
		Events events = new Events();
		// With no playView and with a FilePath and a downLoadListener, the call downloads the
		// single record in 9:59:00–10:00:30 instead of showing it.
		AV_IN_PlayBackByTime in = byTime(events, at(9, 59, 0), at(10, 0, 30));
		in.FilePath = DOWNLOADS.getPath() + "/video/";
		in.downLoadListener = events.download;
		AV_HANDLE h = play(device, in);
		assertNotNull(h);
		assertTrue(events.downloaded.await(5, TimeUnit.SECONDS));
		assertEquals(Collections.singletonList("1/1"), events.downPos);
		// The file is named after the record's start time inside the requested folder, and the
		// listener's file list gives the same path.
		File dav = new File(DOWNLOADS, "video/" + at(10, 0, 0) + ".dav");
		assertEquals(dav.getPath(), events.files.get(0).m_fileName);
		// Stopped and removed from playbacks here so tearDown does not stop it a second time.
		AVNetSDK.AV_StopPlayBack(h);
		playbacks.remove(h);
		assertFrames(recordFrames(10), frames(dav));

		final Events fileEvents = new Events();
		AV_IN_PlayBackByFile byFile = new AV_IN_PlayBackByFile();
		byFile.FilePath = dav.getPath();
		byFile.playView = newView();
		byFile.playerEventListener = fileEvents;
		// File playback needs no login handle. Its position reports carry the file's first and
		// last seconds.
		final AV_HANDLE file = AVNetSDK.AV_PlayBackByFile(byFile, new AV_OUT_PlayBackByFile());
		assertNotNull(file);
		playbacks.add(file);
		// One step up sets level 2.
		assertTrue(AVNetSDK.AV_SetPlaySpeed(file, 1));
		waitFor("a position", 5000, new Condition() {
			public boolean holds() {
				return fileEvents.lastPos != null;
			}
		});
		assertEquals(at(10, 0, 0).toString(), fileEvents.lastPos.startTime.toString());
		assertEquals(at(10, 0, 3).toString(), fileEvents.lastPos.endTime.toString());

		// Back to the start once the third second plays.
		waitFor("the third second", 5000, new Condition() {
			public boolean holds() {
				return fileEvents.last() == sec(10, 0, 2);
			}
		});
		// Seeks back to the start once 10:00:02 has played. Playback then runs on to 10:00:03 and
		// reports its finish.
		AV_IN_Seek seek = new AV_IN_Seek();
		seek.stuPlayPos = at(10, 0, 0);
		assertEquals(0, AVNetSDK.AV_SeekPlayBack(file, seek, new AV_OUT_Seek()));
		waitFor("the first second again", 3000, new Condition() {
			public boolean holds() {
				return fileEvents.last() == sec(10, 0, 0);
			}
		});
		assertTrue(fileEvents.finished.await(5, TimeUnit.SECONDS));
		assertEquals(sec(10, 0, 3), fileEvents.last());
	}

	@Test
	public void downloadsThePicturesOfARangeAsJpegFiles() throws Exception {
		AV_IN_SysInfo sysIn = new AV_IN_SysInfo();
		// Query type 25 fills a RecordEnable whose isSupportNewA5Query flag must be 1 on this
		// recorder.
		sysIn.nType = 25;
		AV_OUT_SysInfo sysOut = new AV_OUT_SysInfo();
		assertTrue(AVNetSDK.AV_QuerrySystemInfo(device, sysIn, sysOut));
		assertEquals(1, ((RecordEnable) sysOut.val).isSupportNewA5Query);

		final Events events = new Events();
		AV_IN_PlayBackByTime in = byTime(events, at(9, 0, 0), at(11, 59, 59));
		// nSubType 0 with nRecordType 9 lists the half-past pictures in 9:00:00–11:59:59, three of
		// them. With bOneFile false each picture goes to its own file.
		in.nSubType = 0;
		in.nRecordType = 9;
		in.FilePath = DOWNLOADS.getPath() + "/pictures/";
		in.bOneFile = false;
		// Like the push-picture screen, the listener logs out when the last file is in.
		in.downLoadListener = new IAV_DownFileListener() {
			@Override
			public int onDownPos(int count, int index) {
				// The logout happens inside the SDK's callback, before the call is passed on to
				// events.download.
				if (index == count) {
					AVNetSDK.AV_Logout(device);
				}
				return events.download.onDownPos(count, index);
			}

			@Override
			public void onRecordInfo(Object outParam, AV_Time startTime, AV_Time endTime, List<RecordFileInfo> lstRecordInfo) {
				events.download.onRecordInfo(outParam, startTime, endTime, lstRecordInfo);
			}
		};
		in.pUserParam = 1;
		in.playerEventListener = null;
		// This handle is not added to playbacks.
		assertNotNull(AVNetSDK.AV_DownLoadFileByTime(device, in, new AV_OUT_PlayBackByTime()));
		assertTrue(events.downloaded.await(5, TimeUnit.SECONDS));
		// The three calls must arrive in order, and the recorder's login list must be empty within
		// 3 s of the last one.
		assertEquals(Arrays.asList("1/3", "2/3", "3/3"), events.downPos);
		waitFor("the logout", 3000, new Condition() {
			public boolean holds() {
				return recorder.getLoggedInUsers().isEmpty();
			}
		});
		// The search asked whether pictures can be listed, and the device keeps the answer.
		assertEquals(3, ((CDevice) device).getInfo(Afk_dvrdevice_info.afk_device_info_type.dit_recordprotocol_type));

		assertEquals(3, events.files.size());
		for (int i = 0; i < 3; i++) {
			int nHour = 9 + i;
			File jpg = new File(DOWNLOADS, "pictures/" + at(nHour, 30, 0) + ".jpg");
			assertEquals(jpg.getPath(), events.files.get(i).m_fileName);
			// Each file is named after its half-past time and reported with RecType 4.
			assertEquals(4, events.files.get(i).RecType);
			assertPictureOf(jpg, nHour);
		}
	}

	/** The file starts with a picture of CHANNEL taken at half past nHour. */
	private static void assertPictureOf(File file, int nHour) throws IOException {
		BufferedImage image = ImageIO.read(file);
		assertNotNull(image);
		// The centre pixel of the decoded image is compared with pictureColour, each byte within
		// 8.
		int nRgb = image.getRGB(image.getWidth() / 2, image.getHeight() / 2) & 0xFFFFFF;
		int nExpected = PlaybackHandlers.pictureColour(CHANNEL, nHour);
		for (int nShift = 0; nShift <= 16; nShift += 8) {
			assertTrue(Math.abs(((nRgb >> nShift) & 0xFF) - ((nExpected >> nShift) & 0xFF)) <= 8);
		}
	}

	@Test
	public void oneFileModeKeepsEveryPictureFromTheFirst() throws Exception {
		Events events = new Events();
		AV_IN_PlayBackByTime in = byTime(events, at(9, 0, 0), at(11, 59, 59));
		in.nSubType = 0;
		in.nRecordType = 9;
		in.FilePath = DOWNLOADS.getPath() + "/one/";
		// With bOneFile true everything goes into one .dav file named after the range start,
		// 09:00:00, and that file must begin with the 9:30 picture.
		in.bOneFile = true;
		in.downLoadListener = events.download;
		AV_HANDLE h = AVNetSDK.AV_DownLoadFileByTime(device, in, new AV_OUT_PlayBackByTime());
		assertNotNull(h);
		playbacks.add(h);
		assertTrue(events.downloaded.await(5, TimeUnit.SECONDS));
		assertPictureOf(new File(DOWNLOADS, "one/" + at(9, 0, 0) + ".dav"), 9);
	}

	@Test
	public void downloadsGoWhereAskedOrFail() throws Exception {
		// An absolute path into folders not made yet.
		Events events = new Events();
		AV_IN_PlayBackByTime in = byTime(events, at(9, 59, 0), at(10, 0, 30));
		// An absolute path whose folders do not exist yet; the download creates them.
		in.FilePath = DOWNLOADS.getAbsolutePath() + "/absolute/";
		in.downLoadListener = events.download;
		assertNotNull(play(device, in));
		assertTrue(events.downloaded.await(5, TimeUnit.SECONDS));
		assertFrames(recordFrames(10), frames(new File(DOWNLOADS, "absolute/" + at(10, 0, 0) + ".dav")));

		// A folder holds the file's name, so the file cannot be made.
		assertTrue(new File(DOWNLOADS, "taken/" + at(10, 0, 0) + ".dav").mkdirs());
		// A directory already has the .dav file's name, so the download cannot create its file and
		// the call returns null.
		in.FilePath = DOWNLOADS.getPath() + "/taken/";
		assertNull(play(device, in));
	}

	@Test
	public void protocolSixDownloadsOverItsOwnConnection() throws Exception {
		// A second recorder that speaks protocol 6. Its login joins devices so that tearDown logs
		// it out.
		StandInRecorder six = startRecorder("--protocol", "6");
		try {
			AV_HANDLE dev = login(six);
			Events events = new Events();
			AV_IN_PlayBackByTime in = byTime(events, at(13, 0, 0), at(14, 0, 30));
			in.FilePath = DOWNLOADS.getPath() + "/six/";
			in.downLoadListener = events.download;
			assertNotNull(play(dev, in));
			assertTrue(events.downloaded.await(5, TimeUnit.SECONDS));
			// 13:00:00–14:00:30 covers two records, each saved to its own file.
			assertEquals(Arrays.asList("1/2", "2/2"), events.downPos);
			assertFrames(recordFrames(13), frames(new File(DOWNLOADS, "six/" + at(13, 0, 0) + ".dav")));
			assertFrames(recordFrames(14), frames(new File(DOWNLOADS, "six/" + at(14, 0, 0) + ".dav")));
		} finally {
			// The playbacks are stopped and the list cleared before six stops, so tearDown finds
			// none left to stop.
			for (AV_HANDLE h : playbacks) {
				AVNetSDK.AV_StopPlayBack(h);
			}
			playbacks.clear();
			six.stop();
		}
	}
}
