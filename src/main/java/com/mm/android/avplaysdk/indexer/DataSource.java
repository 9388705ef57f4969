package com.mm.android.avplaysdk.indexer;

import com.mm.android.avplaysdk.IInputDataListener;

/**
 * Source of a play group's stream. Its play indexer holds the frames the engine moves to the
 * player; the engine calls notifyInputData when that indexer runs low.
 */
public abstract class DataSource implements IInputDataListener {
	protected Indexer m_indexPlay = null;

	public DataSource() {
		m_indexPlay = new Indexer(null);
	}

	public Indexer getIndexer() {
		return m_indexPlay;
	}

	public void destroy() {
		m_indexPlay.destroy();
	}
}
