/*
 * Plain holder for one record file: its start and end times, alarm, audio-or-video flag, drive and
 * card numbers, start cluster and size.
 */
package com.mm.android.avnetsdk.protocolstack.classstruct;

public class DIRINFO {

	public int nSYear;
	public int nSMonth;
	public int nSDay;
	
	public int nSHour;
	public int nSMin;
	public int nSSec;
	
	public int nEYear;
	public int nEMonth;
	public int nEDay;
	

	public int nEHour;	
	public int nEMin;
	public int nESec;

	public byte alarm;	
	public byte nAudioOrVideo;
	public byte nDriveNo;
	public byte nCardNo;

	public int nStartCluster;// 此录像文件开始簇号
	public int nFileSize;	// 此录像文件大小(单位:簇)

}
