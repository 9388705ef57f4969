/*
 * Maps SDK error results to string resource ids for messages shown to the user. A single, lazily
 * created instance holds two fixed tables that are filled in the constructor: one keyed by integer
 * error codes, one by AV_Login_ErrorCode login results. Callers get that instance through
 * instance() and pass either kind of code to the matching getMsg overload. Any code missing from a
 * table gives error_not_deal.
 */
package com.mm.android.direct.hdxpadLite;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.param.AV_Login_ErrorCode;

import java.util.HashMap;

public class MsgHelper {

	private static MsgHelper mInstance;
	private HashMap<Integer, Integer> mErrorMap = new HashMap<Integer, Integer>();
	private HashMap<AV_Login_ErrorCode, Integer> mLoginMap;

	/**
	 * The constructor is private, so both tables are built once, the first time instance() is
	 * called.
	 */
	private MsgHelper() {
		mErrorMap.put(AVNetSDK.AV_NET_WAIT_TIMEOUT, R.string.device_login_failed);
		mErrorMap.put(AVNetSDK.AV_Unsupport_Error, R.string.not_support_device);
		mErrorMap.put(AVNetSDK.AV_NO_PERMISSION, R.string.no_operate);
		mErrorMap.put(-5,
				R.string.resolutionNotSupport);
		mErrorMap.put(-6,
				R.string.streamNotSupport);
		mErrorMap.put(-7,
				R.string.playBack_fileError);
		mErrorMap.put(AVNetSDK.AV_NO_Record, R.string.noRecord);
		mErrorMap.put(AVNetSDK.AV_ALARM_OUT_NULL,
				R.string.alarm_out_null);
		mErrorMap.put(AVNetSDK.AV_ALARM_NOT_SUPPORT,
				R.string.alarm_out_support);
		mErrorMap.put(-9,
				R.string.snapshot_failed);
		// -2 is mapped explicitly, but it gives the same resource as the fallback for unmapped
		// codes.
		mErrorMap.put(-2, R.string.error_not_deal);

		mLoginMap = new HashMap<AV_Login_ErrorCode, Integer>();
		mLoginMap.put(AV_Login_ErrorCode.AV_Login_Error_Connect,
				R.string.device_login_failed);
		mLoginMap.put(AV_Login_ErrorCode.AV_Login_Error_Password,
				R.string.login_PASSWORD_INVALID);
		mLoginMap.put(AV_Login_ErrorCode.AV_Login_Error_UserName,
				R.string.login_DATABASE_NO_RECORD);
		// A timeout gives the same message as a connect failure, so users can't tell these two
		// apart.
		mLoginMap.put(AV_Login_ErrorCode.AV_Login_Error_Timeout,
				R.string.device_login_failed);
		mLoginMap.put(AV_Login_ErrorCode.AV_Login_Error_ReLogin,
				R.string.login_USER_EXIT);
		mLoginMap.put(AV_Login_ErrorCode.AV_Login_Error_Locked,
				R.string.login_USER_LOCKED);
		mLoginMap.put(AV_Login_ErrorCode.AV_Login_Error_Blacklist,
				R.string.LOGIN_ERROR_USER_BLACK);
		mLoginMap.put(AV_Login_ErrorCode.AV_Login_Error_DeviceBusy,
				R.string.LOGIN_ERROR_SYS_NORESOURCE);
		mLoginMap.put(AV_Login_ErrorCode.AV_Login_Error_ExceedMaxUserNum,
				R.string.LOGIN_ERROR_SYS_OUT_MAX);
		mLoginMap.put(AV_Login_ErrorCode.AV_Login_Error_Wrong_Version,
				R.string.LOGIN_ERROR_SYS_VERSION_ERROR);
	}

	public static MsgHelper instance() {
		// The instance is created on first use and reused on every later call.
		if (mInstance == null) {
			mInstance = new MsgHelper();
		}
		return mInstance;
	}

	/**
	 * For example, AVNetSDK.AV_NO_PERMISSION returns R.string.no_operate, and any code not in the
	 * table returns R.string.error_not_deal.
	 */
	public int getMsg(int errorCode) {
		if (mErrorMap.containsKey(errorCode)) {
			return mErrorMap.get(errorCode);
		}
		return R.string.error_not_deal;
	}

	/**
	 * Login results use their own table, so a login code never falls into the integer table;
	 * unmapped values also give error_not_deal.
	 */
	public int getMsg(AV_Login_ErrorCode errorCode) {
		if (mLoginMap.containsKey(errorCode)) {
			return mLoginMap.get(errorCode);
		}
		return R.string.error_not_deal;

	}
}
