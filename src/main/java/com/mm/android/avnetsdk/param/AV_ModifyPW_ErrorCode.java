package com.mm.android.avnetsdk.param;

/**
 * Outcome of a password change; AV_ModifyPW_OK is the only success value.
 */
public enum AV_ModifyPW_ErrorCode {
	AV_ModifyPW_OK, 				//修改成功
	AV_ModifyPW_Error,				//修改密码未知失败，可能为服务器未知错误 
	AV_ModifyPW_Error_Password, 		//密码不正确 
	AV_ModifyPW_Password_NotMatched, 	//密码不匹配 
	AV_ModifyPW_NotAllowed_Modify, 		//不能修改该用户密码 
	AV_ModifyPW_Error_Numbers, 			//密码长度非法 
	AV_ModifyPW_Error_Intension, 		//密码强度不满足要求
}
