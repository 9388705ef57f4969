/*
 * Each test starts a recorder on a free port with an admin and a guest user and four channels,
 * starts the SDK when AV_SDKInit reports it is not running, and logs in over loopback. login keeps
 * every handle it gets so tearDown can log them out before the recorder stops and the SDK is
 * cleaned up; the next test then starts the SDK again. hasRight and changePassword assert that the
 * SDK call itself went through, so each test's own assertions judge only the recorder's answer.
 */
package com.mm.android.avnetsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_IN_ModifyPW;
import com.mm.android.avnetsdk.param.AV_IN_OperateAccount;
import com.mm.android.avnetsdk.param.AV_IN_QueryUserInfo;
import com.mm.android.avnetsdk.param.AV_Login_ErrorCode;
import com.mm.android.avnetsdk.param.AV_ModifyPW_ErrorCode;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.AV_OUT_OperateAccount;
import com.mm.android.avnetsdk.param.AV_OUT_QueryUserInfo;
import com.mm.android.avnetsdk.param.E_AccountType;
import com.mm.android.avnetsdk.protocolstack.AuthType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import recorder.StandInRecorder;

/**
 * Rights and password changes through AVNetSDK against the stand-in recorder, where admin has
 * every right and other users may not play back the last channel nor manage accounts. Robolectric
 * runs it because the SDK logs while reading the user list.
 */
@RunWith(RobolectricTestRunner.class)
public class AVNetSDKAccountTest {

	private StandInRecorder recorder;
	private final List<AV_HANDLE> handles = new ArrayList<AV_HANDLE>();

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the recorder choose a free port; login reads it back with getPort.
		recorder = new StandInRecorder("--port", "0", "--user", "admin:secret", "--user", "guest:guest", "--channels", "4");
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
		AVNetSDK.AV_Cleanup();
	}

	private AV_HANDLE login(String user, String password, AV_OUT_Login out) {
		AV_IN_Login in = new AV_IN_Login();
		in.strDevIP = "127.0.0.1";
		in.nDevPort = recorder.getPort();
		in.strUsername = user;
		in.strPassword = password;
		AV_HANDLE handle = AVNetSDK.AV_Login(in, out);
		// A refused login gives null and is not kept, so tearDown only logs out sessions that
		// exist.
		if (handle != null) {
			handles.add(handle);
		}
		return handle;
	}

	private static boolean hasRight(AV_HANDLE device, AuthType type, int nChannel) {
		AV_IN_QueryUserInfo in = new AV_IN_QueryUserInfo();
		in.nChanneID = nChannel;
		in.authTpe = type;
		AV_OUT_QueryUserInfo out = new AV_OUT_QueryUserInfo();
		assertTrue(AVNetSDK.AV_QuerryUserInfo(device, in, out));
		return out.bHasPermission;
	}

	private static AV_ModifyPW_ErrorCode changePassword(AV_HANDLE device, String oldPassword, String newPassword, String checkPassword) {
		AV_IN_ModifyPW pw = new AV_IN_ModifyPW();
		pw.oldPassword = oldPassword;
		pw.newPassword = newPassword;
		pw.checkPassword = checkPassword;
		AV_IN_OperateAccount in = new AV_IN_OperateAccount();
		in.accountTpe = E_AccountType.MODIFY_PASSWORD;
		in.value = pw;
		AV_OUT_OperateAccount out = new AV_OUT_OperateAccount();
		// A refused change still returns true here; the reason comes back in out.errorCode.
		assertTrue(AVNetSDK.AV_OperateAccount(device, in, out));
		return out.errorCode;
	}

	@Test
	public void rightsAreCheckedPerUserAndChannel() {
		AV_HANDLE admin = login("admin", "secret", new AV_OUT_Login());
		AV_HANDLE guest = login("guest", "guest", new AV_OUT_Login());
		assertNotNull(admin);
		assertNotNull(guest);

		for (int nChannel = 0; nChannel < 4; nChannel++) {
			assertTrue(hasRight(admin, AuthType.MONITOR, nChannel));
			assertTrue(hasRight(admin, AuthType.REPLAY, nChannel));
			assertTrue(hasRight(guest, AuthType.MONITOR, nChannel));
		}
		assertTrue(hasRight(admin, AuthType.ACCOUNT, 0));

		// Of the four channels, the guest may replay 0 and 2 but not 3, the last; the account
		// right is the admin's only.
		assertTrue(hasRight(guest, AuthType.REPLAY, 0));
		assertTrue(hasRight(guest, AuthType.REPLAY, 2));
		assertFalse(hasRight(guest, AuthType.REPLAY, 3));
		assertFalse(hasRight(guest, AuthType.ACCOUNT, 0));
	}

	@Test
	public void passwordChangesNeedTheOldPasswordAndTwoEqualNewOnes() {
		AV_HANDLE guest = login("guest", "guest", new AV_OUT_Login());
		assertNotNull(guest);

		// Every refused attempt leaves the guest's password as it was, so each later line still
		// passes the original as the old password; the checks run wrong old password, unequal new
		// ones, empty, unchanged, then a valid change.
		assertEquals(AV_ModifyPW_ErrorCode.AV_ModifyPW_Error_Password, changePassword(guest, "wrong", "n3wpass", "n3wpass"));
		assertEquals(AV_ModifyPW_ErrorCode.AV_ModifyPW_Password_NotMatched, changePassword(guest, "guest", "n3wpass", "n3wpas"));
		assertEquals(AV_ModifyPW_ErrorCode.AV_ModifyPW_Error_Numbers, changePassword(guest, "guest", "", ""));
		assertEquals(AV_ModifyPW_ErrorCode.AV_ModifyPW_Error_Intension, changePassword(guest, "guest", "guest", "guest"));
		assertEquals(AV_ModifyPW_ErrorCode.AV_ModifyPW_OK, changePassword(guest, "guest", "n3wpass", "n3wpass"));

		// The change holds for new sessions: the old password now fails with
		// AV_Login_Error_Password and the new one logs in.
		AV_OUT_Login out = new AV_OUT_Login();
		assertNull(login("guest", "guest", out));
		assertEquals(AV_Login_ErrorCode.AV_Login_Error_Password, out.emErrorCode);
		assertNotNull(login("guest", "n3wpass", new AV_OUT_Login()));
	}
}
