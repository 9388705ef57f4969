package com.mm.android.avplaysdk;

import android.view.SurfaceView;

/**
 * Messages from a play view to its owner. nMsgType 1 means the view ran out of memory.
 */
public interface IViewListener {
	public void onViewMessage(int nMsgType, SurfaceView view, int nParam2);
}
