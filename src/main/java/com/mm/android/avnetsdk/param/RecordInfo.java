package com.mm.android.avnetsdk.param;

/**
 * One record found by a playback search. m_fileName is set only when the playback downloads to
 * files.
 */
public class RecordInfo {
	public AV_Time m_startTime;
	public AV_Time m_endTime;
	public String m_fileName;

	public RecordInfo(AV_Time startTime, AV_Time endTime) {
		m_startTime = startTime;
		m_endTime = endTime;
	}

	/**
	 * The copy shares the two AV_Time objects with the original.
	 */
	public RecordInfo(RecordInfo info) {
		m_startTime = info.m_startTime;
		m_endTime = info.m_endTime;
		m_fileName = info.m_fileName;
	}
}
