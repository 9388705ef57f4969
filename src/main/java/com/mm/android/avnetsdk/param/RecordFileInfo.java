/*
 * Holds one recording file's metadata, including its name, start and end times, size, disk
 * location, type flags and channel, plus a flag marking its download finished.
 */
package com.mm.android.avnetsdk.param;

public class RecordFileInfo {
	public String m_fileName;
	
	public AV_Time	startTime		=	new AV_Time(); 					//文件开始时间
	public AV_Time	endTime			=	new AV_Time();
	public int nFileSize;//文件长度
	public int nStartCluster;//起始的簇号
	public byte nDriveNo;//磁盘号
	public byte alarm;	//报警全标志
	public byte HInt;//对于文件所以时间跨度大于2小时24分32秒的，hInt中的值没有意义nRecType是录像类型。TYPE_COMMON常规；TYPE_HANDIWORK事务；TYPE_MANUAL手动
	public byte nAudioOrVideo;//游录象标志：0：声音
	public byte RecType;//录像文件类型
	public byte ImportantRecID;//是否有重要录像
	public byte nCardNo;	//通道号
	public boolean bDownloadFinished;
}
