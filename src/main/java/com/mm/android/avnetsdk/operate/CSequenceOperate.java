package com.mm.android.avnetsdk.operate;

/**
 * An operate whose reply is matched by the sequence ID the request carries (header bytes
 * 12..15) rather than by OpType.
 */
public class CSequenceOperate extends COperate {
	private int m_nSequenceID = 0;

	public CSequenceOperate() {
	}

	public void setSequenceID(int nSequenceID) {
		m_nSequenceID = nSequenceID;
	}

	public int getSequenceID() {
		return m_nSequenceID;
	}
}
