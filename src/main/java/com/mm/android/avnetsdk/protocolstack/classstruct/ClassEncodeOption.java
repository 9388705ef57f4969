package com.mm.android.avnetsdk.protocolstack.classstruct;

public class ClassEncodeOption {
    /**
     * Java bytes are signed, so values above 127 read as negative unless masked with 0xFF.
     */
    public byte VideoEnable;
    public byte AVEnable;

	public byte AudioEnable;		// 音频

	// 以下为通道属性
	
	public byte ImageSize;		// 图像大小
	public byte Frames;			// 表示对应采集图像大小的帧率
    public byte BitRateControl; // 表示对应采集图像大小的码率控制
	public byte ImgQlty;		// 表示对应采集图像大小的图像质量

	public byte mainImageSize; // 主码流图像大小
	public byte mainFrames;    // 主码流帧率
	
	public int IFrameInterval; // 帧间隔
	public int usBitRate;      // 码率大小,单位为KBit/S.
}
