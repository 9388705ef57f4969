/*
 * Holds one record file entry: the fields of DIRINFO plus record type, HInt and important record
 * ID. NativeProtocolHelper's getDirInfo and getDirInfo3 take arrays of it.
 */
package com.mm.android.avnetsdk.protocolstack.classstruct;

public class DIRINFO2 {
	public int nSYear;                    // 开始时间
	public int nSMonth;
	public int nSDay;
	
	public int nSHour;
	public int nSMin;
	public int nSSec;
	
	public int nEYear;                    // 结束时间 
	public int nEMonth;
	public int nEDay;
	
	public int nEHour;	
	public int nEMin;
	public int nESec;

	public byte alarm;	                  // 报警类型
	public byte nAudioOrVideo;            // 0-video, 1-audio
	public byte nDriveNo;                 // 驱动器号
	public byte nCardNo;                  // 卡号

	public int nStartCluster;// 此录像文件开始簇号
	public int nFileSize;	// 此录像文件大小(单位:簇)

	public byte RecType;             // 录像文件类型
	public byte HInt;                // 当前录像文件是否高清片段
	public byte ImportantRecID;      // 重要录像id号
	
	@Override
	public String toString() {
		// Shows only the type and the two times, padding each to fixed width; alarm, drive, card,
		// cluster and size are left out.
		String s = String.format("Type:%d STime=%04d-%02d-%02d %02d:%02d:%02d, ETime=%04d-%02d-%02d %02d:%02d:%02d", RecType, nSYear, nSMonth, nSDay, nSHour, nSMin, nSSec, nEYear, nEMonth, nEDay, nEHour, nEMin, nESec);
		return s;
	}
}
