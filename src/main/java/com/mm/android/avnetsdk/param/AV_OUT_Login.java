/*
 * Login result: an AV_Login_ErrorCode, plus what the device reported about itself.
 */
package com.mm.android.avnetsdk.param;

public class AV_OUT_Login {
	public AV_Login_ErrorCode emErrorCode;
	public int nChannelCount;
	public int nProtocolVersion;
	public int nVideoStandard;
	public String strDeviceType;
}
