/*
 * Collects the key-frame index entries the native indexer reports through onAddOneIndex, in
 * arrival order, and maps a play time to one of them. setPlayPos picks a list position from the
 * entries' nDateTime values, and getOneIndex returns the entry at that position and moves the
 * position forward, so repeated calls walk the list. The position is guarded by m_indexPosLock.
 */
package com.mm.android.avplaysdk.indexer;

import com.mm.android.avplaysdk.nativeplayer.DHPlayer;

import java.util.ArrayList;

public class PlayFileIndex extends Indexer implements IIndexListener {
	private ArrayList<IndexInfo> m_listIndexInfo = null;
	private int m_nIndexPos = 0;
	private byte[] m_indexPosLock = new byte[0];

	public PlayFileIndex(String strFilePath) {
		super(strFilePath);
		m_listIndexInfo = new ArrayList<IndexInfo>();
		// Registering this object as listener makes the native indexer's callbacks fill
		// m_listIndexInfo while bytes are fed to it.
		DHPlayer.setIndexListener(m_indexer, this);
	}

	@Override
	public boolean onAddOneIndex(IndexInfo indexInfo) {
		return m_listIndexInfo.add(indexInfo);
	}


	public IndexInfo getOneIndex() {
		IndexInfo indexInfo = null;

		synchronized (m_indexPosLock) {
			if (m_nIndexPos >= 0 && m_nIndexPos < m_listIndexInfo.size()) {
				indexInfo = m_listIndexInfo.get(m_nIndexPos);
			}
			// Advances even when out of range, so calls past the end keep returning null.
			m_nIndexPos++;
			return indexInfo;
		}
	}

	public  int getIndexCount() {
		return m_listIndexInfo.size();
	}

	public void cleanAll() {
		m_listIndexInfo.clear();
	}

	public int getStartTime() {
		return (0 == m_listIndexInfo.size() ? 0 : m_listIndexInfo.get(0).nDateTime);
	}

	public int getEndTime() {
		int nListSize = m_listIndexInfo.size();
		return (0 == nListSize ? 0 : m_listIndexInfo.get(nListSize - 1).nDateTime);
	}

	public boolean setPlayPos(int nPlayTime) {
		// 确定列表中的位置
		int nListSize = m_listIndexInfo.size();
		if (nPlayTime <= getStartTime()) {// 从文件头开始
			synchronized (m_indexPosLock) {
				m_nIndexPos = 0;
			}
		} else if (nPlayTime >= getEndTime()) {// 播放位置在文件结尾
			synchronized (m_indexPosLock) {
				m_nIndexPos = nListSize - 1;
			}
		} else {// 找到对应的索引位置
			// Linear scan over adjacent pairs: with times 10, 20, 30 and nPlayTime 25, the pair
			// (20, 30) matches at i = 1, selecting the entry at time 20.
			for (int i = 0; i < nListSize - 1; i++) {
				IndexInfo indexInfoPre = m_listIndexInfo.get(i);
				IndexInfo indexInfoNow = m_listIndexInfo.get(i + 1);
				if (nPlayTime >= indexInfoPre.nDateTime && nPlayTime <= indexInfoNow.nDateTime) {
					synchronized (m_indexPosLock) {
						m_nIndexPos = i;
					}
					break;
				}
			}
		}
		return true;
	}
}
