/*
 * Input of a talk on one channel; encoding, sample rate and sample size give the format, in the
 * same three values that AV_Audio_Format compares.
 */
package com.mm.android.avnetsdk.param;

public class AV_IN_Talk {
	public int nChannelID;
	public int nEncodeType;
	public int nBitsPerSample;
	public int nSamplesPerSecond;
	public IAV_DataListener dataListener;
	public Object pUserParam;
	public IAV_NetWorkListener netWorkListener;
}
