package com.mm.android.avnetsdk.param;

public class ParamHelper {

	/**
	 * Turns the result code of a device's account reply into AV_ModifyPW_ErrorCode. 0 is success
	 * and 1 to 6 follow the order of the enum; any other code is the unknown AV_ModifyPW_Error.
	 */
	public static AV_ModifyPW_ErrorCode accountErrorConvert(int resultCode) {
		switch (resultCode) {
		case 0:
			return AV_ModifyPW_ErrorCode.AV_ModifyPW_OK;
		case 2:
			return AV_ModifyPW_ErrorCode.AV_ModifyPW_Error_Password;
		case 3:
			return AV_ModifyPW_ErrorCode.AV_ModifyPW_Password_NotMatched;
		case 4:
			return AV_ModifyPW_ErrorCode.AV_ModifyPW_NotAllowed_Modify;
		case 5:
			return AV_ModifyPW_ErrorCode.AV_ModifyPW_Error_Numbers;
		case 6:
			return AV_ModifyPW_ErrorCode.AV_ModifyPW_Error_Intension;
		default:
			return AV_ModifyPW_ErrorCode.AV_ModifyPW_Error;
		}
	}
}
