/*
 * errorCode takes one of the values ParamHelper.accountErrorConvert returns, with AV_ModifyPW_OK
 * for success.
 */
package com.mm.android.avnetsdk.param;

public class AV_OUT_OperateAccount {
	public AV_ModifyPW_ErrorCode errorCode;
}
