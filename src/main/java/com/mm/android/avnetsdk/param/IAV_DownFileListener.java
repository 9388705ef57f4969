package com.mm.android.avnetsdk.param;

import java.util.List;

/**
 * Reports the progress of a playback that downloads to files, and the record files it found.
 */
public interface IAV_DownFileListener {
	/**
	 * index counts from 1.
	 */
	int onDownPos(int count, int index);

	void onRecordInfo(Object outParam, AV_Time startTime, AV_Time endTime, List<RecordFileInfo> lstRecordInfo);
}
