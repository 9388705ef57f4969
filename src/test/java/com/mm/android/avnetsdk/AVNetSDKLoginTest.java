/*
 * Checks AVNetSDK's login lifecycle against a local recorder set up with two accounts, eight
 * channels and a 3 s keep-alive. The login helper records every handle it gets so that tearDown
 * can log them out. StatusListener releases a latch on the first offline notice, so tests can wait
 * for that notice with a timeout. The SDK is started in setUp when AV_SDKInit says it is not
 * running, and it is cleaned up after the class.
 */
package com.mm.android.avnetsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_Login_ErrorCode;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.ConnectStatusListener;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import recorder.StandInRecorder;

/**
 * Start-up, login, heartbeat, disconnect and logout through AVNetSDK against the stand-in
 * recorder, which drops a login that stays silent for its keep-alive time (3 s here).
 */
public class AVNetSDKLoginTest {

	/** Records what a ConnectStatusListener hears. */
	private static class StatusListener implements ConnectStatusListener {
		/**
		 * Each notice is stored as "online ip:port". The list is synchronized because the SDK
		 * calls the listener from its own thread.
		 */
		final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
		/**
		 * Released by the first offline notice. offlineHandle is set just before the countdown, so
		 * a test that has waited on the latch sees the handle.
		 */
		final CountDownLatch offline = new CountDownLatch(1);
		volatile AV_HANDLE offlineHandle = null;

		@Override
		public int onConnectStatus(AV_HANDLE hLoginID, boolean bOnline, String strDevIp, int devPort, Object refUserParam) {
			calls.add(bOnline + " " + strDevIp + ":" + devPort);
			if (!bOnline) {
				offlineHandle = hLoginID;
				offline.countDown();
			}
			return 0;
		}
	}

	private StandInRecorder recorder;
	/**
	 * Handles to log out at the end of a test; a test that logs out by itself removes its handle.
	 */
	private final List<AV_HANDLE> handles = new ArrayList<AV_HANDLE>();

	@Before
	public void setUp() throws Exception {
		recorder = new StandInRecorder("--port", "0", "--user", "admin:secret", "--user", "guest:guest",
				"--channels", "8", "--protocol", "6", "--video-standard", "1", "--device-type", "NVR",
				"--mac", "00:11:22:aa:bb:cc", "--keepalive", "3");
		recorder.start();
		if (!AVNetSDK.AV_SDKInit()) {
			assertTrue(AVNetSDK.AV_Startup(null));
		}
	}

	@After
	public void tearDown() {
		for (AV_HANDLE handle : handles) {
			AVNetSDK.AV_Logout(handle);
		}
		recorder.stop();
	}

	@AfterClass
	public static void cleanUp() {
		AVNetSDK.AV_Cleanup();
	}

	/**
	 * A failed login returns null and is not recorded; the caller reads the reason from out.
	 */
	private AV_HANDLE login(int port, String user, String password, ConnectStatusListener listener, AV_OUT_Login out) {
		AV_IN_Login in = new AV_IN_Login();
		in.strDevIP = "127.0.0.1";
		in.nDevPort = port;
		in.strUsername = user;
		in.strPassword = password;
		in.connStatusListener = listener;
		AV_HANDLE handle = AVNetSDK.AV_Login(in, out);
		if (handle != null) {
			handles.add(handle);
		}
		return handle;
	}

	/**
	 * Scans the stack of every live thread for a frame in CManager.run and takes that as the
	 * heartbeat thread being alive.
	 */
	private static boolean heartbeatThreadRunning() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().equals(CManager.class.getName()) && frame.getMethodName().equals("run")) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void loginAfterStartupReturnsTheDeviceFacts() {
		assertTrue(AVNetSDK.AV_SDKInit());
		AV_OUT_Login out = new AV_OUT_Login();
		AV_HANDLE handle = login(recorder.getPort(), "admin", "secret", null, out);

		assertNotNull(handle);
		assertEquals(8, out.nChannelCount);
		assertEquals(6, out.nProtocolVersion);
		assertEquals(1, out.nVideoStandard);
		assertEquals("NVR", out.strDeviceType);
		CDevice device = (CDevice) handle;
		assertEquals(8, device.getDevInfo().channelcount);
		// The recorder's MAC 00:11:22:aa:bb:cc comes back without colons and in upper case.
		assertEquals("001122AABBCC", device.getDevInfo().mac);
		assertEquals("admin", device.getUsername());
		assertEquals(Collections.singletonList("admin"), recorder.getLoggedInUsers());
	}

	@Test
	public void refusedLoginsReportWhy() {
		AV_OUT_Login out = new AV_OUT_Login();
		// A known user with a wrong password and an unknown user each get their own error code,
		// and neither leaves a login on the recorder.
		assertNull(login(recorder.getPort(), "admin", "guest", null, out));
		assertEquals(AV_Login_ErrorCode.AV_Login_Error_Password, out.emErrorCode);

		out = new AV_OUT_Login();
		assertNull(login(recorder.getPort(), "nobody", "secret", null, out));
		assertEquals(AV_Login_ErrorCode.AV_Login_Error_UserName, out.emErrorCode);

		assertTrue(recorder.getLoggedInUsers().isEmpty());
	}

	@Test
	public void noListenerGivesTheConnectErrorAndTheLastErrorOnce() throws Exception {
		// Binding port 0 and closing the socket right away yields a port with nothing listening on
		// it.
		ServerSocket probe = new ServerSocket(0);
		int freePort = probe.getLocalPort();
		probe.close();

		AV_OUT_Login out = new AV_OUT_Login();
		assertNull(login(freePort, "admin", "secret", null, out));
		assertEquals(AV_Login_ErrorCode.AV_Login_Error_Connect, out.emErrorCode);
		// The first read returns the connect error and the second returns 0, so reading the last
		// error clears it.
		assertEquals(AVNetSDK.AV_Connect_Error, AVNetSDK.AV_GetLastError());
		assertEquals(0, AVNetSDK.AV_GetLastError());
	}

	@Test
	public void heartbeatsKeepTheLoginAlive() throws Exception {
		StatusListener listener = new StatusListener();
		AV_HANDLE handle = login(recorder.getPort(), "guest", "guest", listener, new AV_OUT_Login());
		assertNotNull(handle);

		// More than twice the recorder's keep-alive time.
		assertFalse(listener.offline.await(7, TimeUnit.SECONDS));
		// After 7 s, more than twice the keep-alive, the recorder still holds the login, so the
		// heartbeats must be reaching it.
		assertEquals(Collections.singletonList("guest"), recorder.getLoggedInUsers());
		assertFalse(((CDevice) handle).isDisConnect());
	}

	@Test
	public void stoppingTheRecorderTellsTheListenerOffline() throws Exception {
		StatusListener listener = new StatusListener();
		AV_HANDLE handle = login(recorder.getPort(), "admin", "secret", listener, new AV_OUT_Login());
		assertNotNull(handle);

		// The handle stays in handles, so tearDown logs it out after the recorder has gone.
		recorder.stop();

		assertTrue(listener.offline.await(5, TimeUnit.SECONDS));
		assertSame(handle, listener.offlineHandle);
		// The extra 300 ms let any further notice arrive. Exactly one notice, the offline one, is
		// expected, and getPort still gives the port after stop.
		Thread.sleep(300);
		assertEquals(Collections.singletonList("false 127.0.0.1:" + recorder.getPort()), listener.calls);
		assertTrue(((CDevice) handle).isDisConnect());
	}

	@Test
	public void logoutEndsTheLoginWithoutAnOfflineNotice() throws Exception {
		StatusListener listener = new StatusListener();
		AV_HANDLE handle = login(recorder.getPort(), "admin", "secret", listener, new AV_OUT_Login());
		assertNotNull(handle);

		// Removed from handles so tearDown does not log it out twice. The recorder is then polled
		// for up to 3 s until its login list is empty.
		AVNetSDK.AV_Logout(handle);
		handles.remove(handle);

		long deadline = System.currentTimeMillis() + 3000;
		while (!recorder.getLoggedInUsers().isEmpty() && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		assertTrue(recorder.getLoggedInUsers().isEmpty());
		// A logout the test asked for raises no offline notice.
		assertFalse(listener.offline.await(500, TimeUnit.MILLISECONDS));
	}

	@Test
	public void cleanupEndsTheHeartbeatThread() throws Exception {
		StatusListener listener = new StatusListener();
		assertNotNull(login(recorder.getPort(), "admin", "secret", listener, new AV_OUT_Login()));
		assertTrue(heartbeatThreadRunning());

		// After cleanup AV_SDKInit reads false, which makes the next setUp start the SDK again.
		AVNetSDK.AV_Cleanup();

		assertFalse(AVNetSDK.AV_SDKInit());
		assertFalse(heartbeatThreadRunning());
		// With no heartbeat the recorder drops the silent login after its keep-alive time.
		assertTrue(listener.offline.await(6, TimeUnit.SECONDS));
	}
}
