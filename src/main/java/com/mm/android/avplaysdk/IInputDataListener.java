package com.mm.android.avplaysdk;

/**
 * Told by a playback player when it can take input again; nRemainTime is what it still holds
 * buffered (0 or less when it has run dry).
 */
public interface IInputDataListener {
	public void notifyInputData(int nRemainTime);
}
