/*
 * The video surface AVPlayer drives: attached and started by play, rendered on each timer tick,
 * stopped by stop.
 */
package com.mm.android.avplaysdk;

public interface IPlayView
{
	boolean init(IViewListener viewListener);
	void uninit();
	void setPlayer(AVPlayer player);
	boolean start();
	boolean stop();
	void render();
	void enableRender(boolean bRender);
	boolean snapPicture(String strFileName, int nQuality);
}
