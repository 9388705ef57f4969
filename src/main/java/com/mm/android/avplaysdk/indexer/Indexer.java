package com.mm.android.avplaysdk.indexer;

import com.mm.android.avplaysdk.nativeplayer.DHPlayer;

/**
 * Owns a native indexer, which splits stream bytes given by DHPlayer.inputStream into frames.
 */
public class Indexer {
	protected long m_indexer = 0;

	/**
	 * strFilePath names the stream the indexer is made for; the native indexer itself needs only
	 * the bytes.
	 */
	public Indexer(String strFilePath) {
		m_indexer = DHPlayer.createIndexer();
	}

	public long getIndexer() {
		return m_indexer;
	}

	public void destroy() {
		if (0 != m_indexer) {
			DHPlayer.destroyIndexer(m_indexer);
			m_indexer = 0;
		}
	}
}
