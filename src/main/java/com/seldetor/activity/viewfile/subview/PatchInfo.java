/*
 * Pairs a view size with a rectangle; the constructor stores both references as given.
 */
package com.seldetor.activity.viewfile.subview;

import android.graphics.Point;
import android.graphics.Rect;

public class PatchInfo {
	public Point patchViewSize;
	public Rect patchArea;

	public PatchInfo(Point viewSize, Rect area) {
		patchViewSize = viewSize;
		patchArea = area;
	}
}
