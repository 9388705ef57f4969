package com.mm.android.avplaysdk.indexer;

/**
 * Receives the index entries found while a file is indexed.
 */
public interface IIndexListener {
	public boolean onAddOneIndex(IndexInfo indexInfo);
}
