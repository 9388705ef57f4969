package com.mm.android.avnetsdk.protocolstack.classstruct;

public class ClassDevInfo {
    public int EncodeCap;

	/**
	 * An array of masks, whereas ImageSizeMask holds a single int mask.
	 */
	public int[] ImageSizeMask_Assi;

    public int ImageSizeMask;
	
	public int VideoStandardMask;

    public int StreamCap;

	//The max support number of channels.
	public int MaxSupportChannel;
	//The max set number of sync channels.
	public int ChannelMaxSetSync;
	//The max number of encode power.
	public int MaxEncodePower;
	//The max number of frames of a image size.
	public int MaxFrameOfImageSize;
	//Bit mask of encode modes.
	public int EncodeModeMask;

}
