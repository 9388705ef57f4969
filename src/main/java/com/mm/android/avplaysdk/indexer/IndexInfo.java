package com.mm.android.avplaysdk.indexer;

/**
 * One index entry of a recorded file: the frame's time and its byte position in the file.
 */
public class IndexInfo {
	public int nDateTime;
	public long nFilePos;
}
