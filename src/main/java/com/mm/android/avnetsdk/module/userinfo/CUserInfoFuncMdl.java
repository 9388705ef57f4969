/*
 * Checks a logged-in user's rights and changes that user's password on a connected device, sending
 * each user-account request through the inherited pushOperate. For a permission check, the code
 * first fetches the device's auth list, which maps auth types to auth IDs. It then fetches the
 * user map, which maps user names to granted auth IDs. Permission is granted when the user's list
 * holds the needed ID. The private checks return 0 for granted, -1 for denied and -2 when the auth
 * list could not be fetched.
 */
package com.mm.android.avnetsdk.module.userinfo;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.CFuncMdl;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.operate.OpType;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_ModifyPW;
import com.mm.android.avnetsdk.param.AV_IN_OperateAccount;
import com.mm.android.avnetsdk.param.AV_IN_QueryUserInfo;
import com.mm.android.avnetsdk.param.AV_OUT_OperateAccount;
import com.mm.android.avnetsdk.param.AV_OUT_QueryUserInfo;
import com.mm.android.avnetsdk.param.E_AccountType;
import com.mm.android.avnetsdk.param.ParamHelper;
import com.mm.android.avnetsdk.protocolstack.AuthType;
import com.mm.android.avnetsdk.protocolstack.UAAuthListResponse;
import com.mm.android.avnetsdk.protocolstack.UAModifyUserPWRequest;
import com.mm.android.avnetsdk.protocolstack.UAModifyUserPWResponse;
import com.mm.android.avnetsdk.protocolstack.UARequest;
import com.mm.android.avnetsdk.protocolstack.UAUserAccountResponse;

import java.util.List;
import java.util.Map;

public class CUserInfoFuncMdl extends CFuncMdl {
	/**
	 * Name looked up in the string-keyed auth map for the ACCOUNT check.
	 */
	private static final String AUTH_NAME_ACCOUNT = "Account";

	/**
	 * True means a check ran and its verdict is in outParam.bHasPermission; false comes from bad
	 * input, a disconnected device, an unhandled auth type or a failed auth-list fetch.
	 */
	public boolean hasPermission(AV_HANDLE hLoginID,
			AV_IN_QueryUserInfo inParam, AV_OUT_QueryUserInfo outParam) {
		if (hLoginID == null || !(hLoginID instanceof CDevice)
				|| inParam == null || outParam == null) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return false;
		}

		CDevice device = (CDevice) hLoginID;
		if (device.isDisConnect()) {
			CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
			return false;
		}

		// When the switch matches no case, -2 stays, so an unhandled auth type returns false
		// without setting a last error.
		int nRet = -2;

		switch (inParam.authTpe) {
		case MONITOR:
		case REPLAY:
			nRet = hasChannelAuth(device, inParam.nChanneID, inParam.authTpe,
					device.getUsername());
			break;

		case ACCOUNT:
			nRet = hasAuth(device, inParam.authTpe, device.getUsername(),
					AUTH_NAME_ACCOUNT);
			break;
		}

		// Only a failed auth-list fetch gives -2; a failed user-account fetch gives -1, so it
		// returns true with no permission.
		if (-2 == nRet) {
			return false;
		}
		outParam.bHasPermission = (0 == nRet);
		return true;
	}
	
	/**
	 * Only MODIFY_PASSWORD is acted on; any other account type returns false without setting a
	 * last error.
	 */
	public boolean operateUser(AV_HANDLE hLoginID, AV_IN_OperateAccount inParam, AV_OUT_OperateAccount outParam)
	{
		if (hLoginID == null || !(hLoginID instanceof CDevice)
				|| inParam == null || outParam == null) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return false;
		}
		
		CDevice device = (CDevice) hLoginID;
		if (device.isDisConnect()) {
			CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
			return false;
		}
		
		boolean ret = false;
		
		if (inParam.accountTpe == E_AccountType.MODIFY_PASSWORD) {
			// For this account type, value must hold an AV_IN_ModifyPW, or the cast throws
			// ClassCastException.
			AV_IN_ModifyPW modifyPW = (AV_IN_ModifyPW)inParam.value;
			
			ret = modifyUserPW(device, modifyPW, outParam);
		}
		
		return ret;
	}

	/**
	 * nConnectID is the channel number used as a key in the per-type channel-to-auth-ID map; each
	 * call makes two device round trips.
	 */
	private int hasChannelAuth(CDevice device, int nConnectID,
			AuthType authType, String strUsername) {
		Map<AuthType, Map<Integer, Integer>> mapAuth = getAuthMap(device);

		if (null == mapAuth) {
			return -2;
		}

		if (!mapAuth.containsKey(authType)) {
			return -1;
		}

		int nAllChannelAuthID = -1;
		Map<Integer, Integer> mointorAuth = mapAuth.get(authType);
		if (null == mointorAuth) {
			return -1;
		}

		// key -1 holds the auth ID that covers all channels
		if (mointorAuth.containsKey(-1)) {
			nAllChannelAuthID = mointorAuth.get(-1);
		}

		Map<String, List<Integer>> mapAllUserInfo = getUserAccountInfo(device);
		if (null == mapAllUserInfo) {
			return -1;
		}

		List<Integer> lstAuthIDs = mapAllUserInfo.get(strUsername);
		if (null == lstAuthIDs) {
			return -1;
		}

		// Example: with the map {-1: 5, 2: 9} and user IDs [9], channel 2 fails on 5, then matches
		// 9 and returns 0; channel 3 has no entry and returns -1.
		if (lstAuthIDs.contains(nAllChannelAuthID)) {
			return 0;
		}

		if (!mointorAuth.containsKey(nConnectID)) {
			return -1;
		}

		if (lstAuthIDs.contains(mointorAuth.get(nConnectID).intValue())) {
			return 0;
		} else {
			return -1;
		}
	}

	/**
	 * Returns the same codes as hasChannelAuth, but finds the auth ID by name, with no all-channel
	 * shortcut.
	 */
	private int hasAuth(CDevice device, AuthType authType,
			String strUsername, String authName) {
		Map<AuthType, Map<String, Integer>> mapAuth = getStrAuthMap(device);
		
		if (null == mapAuth) {
			return -2;
		}
		
		if (!mapAuth.containsKey(authType)) {
			return -1;
		}
		
		Map<String,Integer> accountAuth = mapAuth.get(authType);
		
		if (null == accountAuth) {
			return -1;
		}
		
		Map<String, List<Integer>> mapAllUserInfo = getUserAccountInfo(device);
		if (null == mapAllUserInfo) {
			return -1;
		}
		
		List<Integer> lstAuthIDs = mapAllUserInfo.get(strUsername);
		if (null == lstAuthIDs) {
			return -1;
		}
		
		// If authName has no entry, get returns null, which matches only if the user's list holds
		// null.
		if (lstAuthIDs.contains(accountAuth.get(authName))) {
			return 0;
		} else {
			return -1;
		}
	}

	/**
	 * Any nonzero pushOperate result is recorded as AV_NET_WAIT_TIMEOUT and returns null.
	 */
	private Map<AuthType, Map<Integer, Integer>> getAuthMap(CDevice device) {
		UARequest pdu = new UARequest((byte) 1);
		UAAuthListResponse pduRep = new UAAuthListResponse();

		COperate authIDOp = new COperate(OpType.REQ_UA_AUTH_LIST);
		authIDOp.setSendPDU(pdu);
		authIDOp.setRecvPDU(pduRep);

		int nRet = super.pushOperate(device, authIDOp, CManager.instance()
				.getNetWorkParam().nWaitTime);
		if (0 != nRet) {
			CManager.instance().setLastError(AVNetSDK.AV_NET_WAIT_TIMEOUT);
			return null;
		}
		
		return pduRep.m_mapIntAuth;
	}
	
	/**
	 * Sends the same request as getAuthMap but returns the reply's string-keyed map.
	 */
	private Map<AuthType, Map<String,Integer>> getStrAuthMap(CDevice device) {
		UARequest uaReq = new UARequest((byte) 1);
		UAAuthListResponse uaRep = new UAAuthListResponse();
		
		COperate authIDOp = new COperate(OpType.REQ_UA_AUTH_LIST);
		authIDOp.setSendPDU(uaReq);
		authIDOp.setRecvPDU(uaRep);
		
		int nRet = super.pushOperate(device, authIDOp, CManager.instance().getNetWorkParam().nWaitTime);
		
		if (0 != nRet) {
			CManager.instance().setLastError(AVNetSDK.AV_NET_WAIT_TIMEOUT);
			return null;
		}
		
		return uaRep.m_mapStrAuth;
	}

	private Map<String, List<Integer>> getUserAccountInfo(CDevice device) {
		UARequest uaReq = new UARequest((byte) 9);
		UAUserAccountResponse uaRep = new UAUserAccountResponse();

		COperate authOp = new COperate(OpType.REQ_UA_USER_ACCOUNT);
		authOp.setSRPDU(uaReq, uaRep);

		int nRet = super.pushOperate(device, authOp, CManager.instance()
				.getNetWorkParam().nWaitTime);
		if (0 != nRet) {
			CManager.instance().setLastError(AVNetSDK.AV_NET_WAIT_TIMEOUT);
			return null;
		}

		return uaRep.mMapAllUser;
	}
	
	/**
	 * The account name comes from the login. Only a failed exchange returns false; a refused
	 * change still returns true, so callers must read outParam.errorCode.
	 */
	private boolean modifyUserPW(CDevice device, AV_IN_ModifyPW inParam, AV_OUT_OperateAccount outParam)
	{
		UAModifyUserPWRequest uaReq = new UAModifyUserPWRequest(10);
		
		uaReq.accountName = device.getUsername();
		uaReq.oldPassword = inParam.oldPassword;
		uaReq.newPassword = inParam.newPassword;
		uaReq.checkPassword = inParam.checkPassword;
		
		UAModifyUserPWResponse uaRep = new UAModifyUserPWResponse();
		
		COperate authOp = new COperate(OpType.REQ_UA_USER_MODIFYPW);
		authOp.setSRPDU(uaReq, uaRep);
		
		int nRet = super.pushOperate(device, authOp, CManager.instance().getNetWorkParam().nWaitTime);
		
		if (0 != nRet) {
			CManager.instance().setLastError(AVNetSDK.AV_NET_WAIT_TIMEOUT);
			return false;
		}
		
		int reslutCode = uaRep.resultCode;
		outParam.errorCode = ParamHelper.accountErrorConvert(reslutCode);
		
		return true;
	}
}
