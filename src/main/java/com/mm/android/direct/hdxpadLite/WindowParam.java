package com.mm.android.direct.hdxpadLite;

import android.graphics.Point;

/**
 * Where an e-map marker sits: its place on the map as a share of the map's width and height from
 * the map's centre, and its corners and centre on the screen.
 */
class WindowParam {
	public double xInParent;
	public double yInParent;
	public Point start;
	public Point center;
	public Point end;

	public WindowParam(double xInParent, double yInParent, Point start, Point center, Point end) {
		this.xInParent = xInParent;
		this.yInParent = yInParent;
		this.start = start;
		this.center = center;
		this.end = end;
	}
}
